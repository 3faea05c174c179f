/*
 * Gates syncing for non-subscribers. canSyncMore allows everything when the shared billing wrapper
 * reports a subscription. Otherwise it compares the media counter's total with a fixed cap and, on
 * refusal, stores a message that reason() then returns.
 */
package cyledex.net.synctuneswirelessnew.service.subscription;

import android.content.Context;

import cyledex.net.synctuneswirelessnew.application.MyApplication;
import cyledex.net.synctuneswirelessnew.common.AndroidBillingClientWrapperEX;
import cyledex.net.synctuneswirelessnew.service.mediastore.ILiveMediaCounter;

public class SubscriptionAllowance implements ISubscriptionAllowance {

    /**
     * Empty until a refusal, because canSyncMore writes it only on the refusing path.
     */
    String strReason = "";
    private Context c;
    AndroidBillingClientWrapperEX billingClientWrapperEX;

    ILiveMediaCounter mediaCounter = null;

    /**
     * Takes the billing wrapper from the application object, so the context's application must be
     * a MyApplication or the cast throws.
     */
    public SubscriptionAllowance(Context context, ILiveMediaCounter mediaCounter) {
        MyApplication myApp = (MyApplication) context.getApplicationContext();
        billingClientWrapperEX = myApp.getBillingClientWrapper();
        this.mediaCounter = mediaCounter;
    }

    @Override
    public boolean canSyncMore() {
        //In case of the paid version there is no restriction.
        if (billingClientWrapperEX.isSubscribed())
            return true; //Premium version. no limits

        int mediaStoreCount = mediaCounter.getMediaCountInMediaStore();

        // The cap is strict: a count of 100 still passes, while 101 fails and puts 101 into the
        // stored message.
        if (mediaStoreCount > 100) {
            strReason = String.format("Your Android MediaStore contains %d items synced via Synctunes, " +
                    "which exceeds the limit for non-premium users.\n\n" +
                    "To enjoy unlimited syncing and premium support,\n" +
                    "please subscribe to the premium version of Synctunes for Android.", mediaStoreCount);
            return false;
        } else
            return true;
    }

    @Override
    public String reason() {
        return strReason;
    }
}
