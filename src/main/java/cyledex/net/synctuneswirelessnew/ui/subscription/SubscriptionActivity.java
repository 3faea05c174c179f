/*
 * Shows subscription status and price from the application's shared billing wrapper, and starts
 * the purchase flow when the button is tapped. A runnable on a main-looper handler rereads the
 * wrapper every three seconds. It updates the status text, enables the button only when not
 * subscribed, and rebuilds the price line. It reposts itself until onDestroy removes it.
 */
package cyledex.net.synctuneswirelessnew.ui.subscription;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cyledex.net.synctuneswirelessnew.R;
import cyledex.net.synctuneswirelessnew.application.MyApplication;
import cyledex.net.synctuneswirelessnew.common.AndroidBillingClientWrapperEX;
import cyledex.net.synctuneswirelessnew.common.Utils;

public class SubscriptionActivity extends AppCompatActivity {
    private static final String TAG = "SubscriptionActivity";

    /**
     * Bound to the main looper so the runnable may touch views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;

    private TextView appSubscriptionPrice;
    Button btnSubscribe;
    private TextView appSubscriptionStatus;

    AndroidBillingClientWrapperEX billingClientWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        setupActionBar();

        // Link to UI elements
        appSubscriptionPrice = findViewById(R.id.appSubscriptionPrice);
        btnSubscribe = findViewById(R.id.btnSubscribe);
        appSubscriptionStatus = findViewById(R.id.appSubscriptionStatus);

        MyApplication myApp = (MyApplication) getApplication();
        billingClientWrapper = myApp.getBillingClientWrapper();

        // Passes this activity to the billing flow; the next refresh disables the button once
        // isSubscribed reports true.
        btnSubscribe.setOnClickListener(v -> billingClientWrapper.launchBillingFlow(this));

        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("Timer", "Callback every 3 seconds");

                // fill status based on current subscription status
                if (billingClientWrapper.isSubscribed()) {
                    appSubscriptionStatus.setText("✅ You are subscribed!");
                    btnSubscribe.setEnabled(false);
                } else {
                    appSubscriptionStatus.setText("❌ Not Subscribed");
                    btnSubscribe.setEnabled(true);
                }

                // add 'price per period' based on billing library product details
                // Example: $1.99/month
                String strPeriod = Utils.convertBillingPeriod(billingClientWrapper.getSubscriptionPeriod());
                String subscription_text = String.format("%s/%s Subscription will auto renew, cancel anytime",
                        billingClientWrapper.getSubscriptionPrice(), strPeriod);
                appSubscriptionPrice.setText(subscription_text);

                // Rescheduling from inside run keeps the loop going; removeCallbacks in onDestroy
                // is the only thing that stops it.
                handler.postDelayed(this, 3000); // repeat after 3 seconds
            }
        };

        // Start the periodic refresh by posting the runnable through the handler
        handler.postDelayed(runnable, 3000); // 3 seconds delay
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupActionBar just finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            // Handle back button click
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Pending refreshes are cleared after the super call; otherwise the self-reposting
        // runnable, which holds this activity and its views, would keep firing after destruction.
        super.onDestroy();
        // Remove the callbacks when the activity is destroyed to prevent memory leaks
        handler.removeCallbacks(runnable);
    }
}
