/*
 * Process-wide setup: onCreate builds the shared Repository and a billing wrapper for the product
 * id stored in string resources. Other code reaches them through the getters.
 */
package cyledex.net.synctuneswirelessnew.application;

import android.app.Application;

import cyledex.net.synctuneswirelessnew.R;
import cyledex.net.synctuneswirelessnew.common.AndroidBillingClientWrapperEX;
import cyledex.net.synctuneswirelessnew.repo.Repository;

public class MyApplication extends Application {

    private AndroidBillingClientWrapperEX billingClientWrapper;
    /**
     * Static so getRepository works without an Application reference. It is null until onCreate
     * has run.
     */
    private static Repository repository;
    @Override
    public void onCreate() {
        super.onCreate();

        repository = Repository.getInstance(getApplicationContext());

        String myProductId = getString(R.string.product_id);
        // Constructing the wrapper starts the billing connection and schedules the periodic
        // subscription checks.
        billingClientWrapper = new AndroidBillingClientWrapperEX(this, myProductId);

    }

    public AndroidBillingClientWrapperEX getBillingClientWrapper() {
        return billingClientWrapper;
    }

    public static Repository getRepository() {
        return repository;
    }
}
