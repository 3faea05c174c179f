/*
 * Wraps Play Billing for one subscription product. The constructor connects the client and
 * schedules a repeating main-thread task that re-checks purchases whenever the client is ready.
 * When setup succeeds, it fetches the product details (needed for price display and for launching
 * a purchase) and checks existing purchases. When setup fails or the service disconnects, it
 * retries after RECONNECT_TIME. Purchases from both the periodic check and the purchase flow go
 * through handlePurchase, which acknowledges them. The subscribed flag is written to
 * SubscriptionStore through the main handler, and isSubscribed reads it back from there.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

public class AndroidBillingClientWrapperEX implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingClientWrapper";
    /**
     * Milliseconds: 10 s before each reconnect attempt and before the first scheduled check.
     */
    private static final int RECONNECT_TIME = 10000;
    /**
     * Milliseconds: 60 s between the periodic purchase checks after the first one.
     */
    private static final int REFRESH_SUBSCRIPTION_CHECK_TIME = 60000;


    private BillingClient billingClient;
    private String productId;
    private ProductDetails productDetails;
    /**
     * Shown until the product query completes; afterwards it holds the formatted price or an error
     * text.
     */
    private String subscriptionPrice = "Loading...";
    private String subscriptionPeriod = "Not known";
    /**
     * Bound to the main looper, so retries, periodic checks and subscription-store writes all run
     * on the main thread.
     */
    Handler mainHandler = null;
    private SubscriptionStore subscriptionStore;

    public AndroidBillingClientWrapperEX(Context context, String productId) {
        this.productId = productId;
        subscriptionStore = new SubscriptionStore(context);
        mainHandler = new Handler(Looper.getMainLooper());
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);

        // The task reposts itself on each run, so it repeats for the life of the process. A run
        // skips the check while the client is still connecting, or is null after stop.
        Runnable subscriptionCheckTask = new Runnable() {
            @Override
            public void run() {
                Log.d("Timer", "Callback every 5 seconds");

                if (billingClient != null && billingClient.isReady()) {
                    checkSubscriptionStatus();
                }
                mainHandler.postDelayed(this, REFRESH_SUBSCRIPTION_CHECK_TIME);
            }
        };

        // Schedule the first run
        mainHandler.postDelayed(subscriptionCheckTask, RECONNECT_TIME);
    }

    public boolean isSubscribed() {
        return subscriptionStore.isSubscribed();
    }

    /**
     * Posts the write to the main thread, so every store update happens there in the order it was
     * posted, whichever thread the billing callback ran on.
     */
    private synchronized void setSubscribedPrefOnMainThread(boolean isSubscribed) {
        mainHandler.post(() -> {
            subscriptionStore.setSubscribedStatus(isSubscribed);
        });
    }

    /**
     * After this, the periodic task sees a null client and skips its checks.
     */
    public void stop() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    // Billing client state listener
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        // Both queries start only after an OK setup. productDetails stays null until the first one
        // succeeds, and launchBillingFlow does nothing until then.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "BillingClient successfully set up.");
            queryProductDetails();

            // Check for existing subscriptions
            checkSubscriptionStatus();
        } else {
            Log.w(TAG, "Billing setup failed with code: " + billingResult.getResponseCode() +
                    ", message: " + billingResult.getDebugMessage());

            // Attempt to reconnect after a delay.
            mainHandler.postDelayed(() -> {
                // Reconnect to Google Play
                billingClient.startConnection(this);
            }, RECONNECT_TIME);
            // reconnect after 10 seconds
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "Billing service disconnected. Attempting to reconnect...");
        // The reconnect reports back through onBillingSetupFinished, which re-runs both queries
        // once it succeeds.
        mainHandler.postDelayed(() -> {
            billingClient.startConnection(this);
        }, RECONNECT_TIME);
    }

    /**
     * Queries the one product id as a subscription. The price and billing period are taken from
     * the first pricing phase of the first offer; the period is an ISO 8601 duration such as
     * "P1M". Each failure path stores a readable message in both fields.
     */
    private void queryProductDetails() {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                Collections.singletonList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()
                                )
                        )
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                        if (!productDetailsList.isEmpty()) {
                            // get the first item at the index 0 of productDetailsList list
                            productDetails = productDetailsList.get(0);

                            // get the subscription offer details
                            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                            if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                                subscriptionPrice = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                subscriptionPeriod = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();
                            } else {
                                Log.w(TAG, "No subscription offer details found for product: " + productId);
                                subscriptionPrice = "Not found";
                                subscriptionPeriod = "Not found";
                            }
                        } else {
                            Log.w(TAG, "No product details found for product: " + productId);
                            subscriptionPrice = "No product details found";
                            subscriptionPeriod = "No product details found";
                        }
                    } else {
                        Log.e(TAG, "Failed to query product details. Code: " + billingResult.getResponseCode() +
                                ", message: " + billingResult.getDebugMessage());
                        subscriptionPrice = "Failed to query product details";
                        subscriptionPeriod = "Failed to query product details";
                    }
                }
        );
    }

    public void launchBillingFlow(Activity activity) {
        // No product details means the setup or product query has not succeeded yet, so there is
        // nothing to offer and the call only logs.
        if (productDetails == null) {
            Log.e(TAG, "Product details are null. Cannot launch billing flow.");
            return;
        }

        // Set product details
        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(getOfferToken(productDetails))
                        .build();

        // Configure the billing flow
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    // Helper to get the correct offer token for subscriptions
    private String getOfferToken(ProductDetails productDetails) {
        // Uses the first offer's token, the same offer whose price getSubscriptionPrice reports.
        // With no offers it falls back to an empty token.
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
        if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
            return subscriptionOfferDetails.get(0).getOfferToken();  // Use the first available offer
        }
        return "";
    }

    /**
     * On an OK result the stored flag is overwritten with the current answer. On an error the
     * stored flag keeps its previous value.
     */
    private void checkSubscriptionStatus(){

        QueryPurchasesParams params =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        billingClient.queryPurchasesAsync(
                params,
                (billingResult, purchasesList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if(isSubscribed(purchasesList)) {
                            setSubscribedPrefOnMainThread(true);
                        } else {
                            setSubscribedPrefOnMainThread(false);
                        }
                    } else {
                        Log.e(TAG, "Failed to query purchases. Code: " + billingResult.getResponseCode() +
                                ", message: " + billingResult.getDebugMessage());
                    }
                }
        );
    }

    /**
     * True when at least one purchase is PURCHASED and auto-renewing; each such purchase is also
     * passed to handlePurchase for acknowledgement. A PURCHASED purchase that no longer
     * auto-renews counts as not subscribed. A null or empty list gives false.
     */
    private boolean isSubscribed(List<Purchase> purchasesList) {
        boolean subThisWeek = false;
        if (purchasesList != null && !purchasesList.isEmpty()) {
            for (Purchase purchase : purchasesList) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if(purchase.isAutoRenewing()) {
                        handlePurchase(purchase);
                        subThisWeek = true;
                    }
                }
            }
        }

        return subThisWeek;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesList) {
        // Handles purchases that come back from a launched flow. A failed or cancelled flow leaves
        // the stored flag unchanged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
            for (Purchase purchase : purchasesList) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "User cancelled the purchase flow.");
        } else {
            Log.e(TAG, "Purchase update error. Code: " + billingResult.getResponseCode() +
                    ", message: " + billingResult.getDebugMessage());
        }
    }

    /**
     * The flag is set true only for a PURCHASED purchase, immediately if it was already
     * acknowledged or after a successful acknowledgement. Failures and other states, such as
     * pending, only log and never set it false.
     */
    private void handlePurchase(Purchase purchase){
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                // Acknowledge the purchase
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        billingResult -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.d(TAG, "Purchase acknowledged successfully.");
                                setSubscribedPrefOnMainThread(true);
                            } else {
                                Log.e(TAG, "Failed to acknowledge purchase. Code: " +
                                        billingResult.getResponseCode() + ", message: " +
                                        billingResult.getDebugMessage());
                            }
                        }
                );
            } else {
                Log.d(TAG, "Purchase already acknowledged: " + purchase.getOrderId());
                setSubscribedPrefOnMainThread(true);
            }
        } else {
            Log.w(TAG, "Purchase in unexpected state: " + purchase.getPurchaseState());
        }
    }

    public String getSubscriptionPrice() {
        return subscriptionPrice;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

}
