// Stand-in for Play Billing (com.android.billingclient.api), which no served registry has: only the
// members that AndroidBillingClientWrapperEX calls. It answers unpaid; see BillingClient.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A store with nothing for sale and nothing bought: product details and purchases are only what a
 * test's own call puts in PRODUCTS and PURCHASES. Every answer is given at once, on the caller's
 * thread. A billing flow has no store screen to show, so it ends as cancelled by the user.
 */
public class BillingClient {

    public static final List<ProductDetails> PRODUCTS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Purchase> PURCHASES = Collections.synchronizedList(new ArrayList<>());

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub; in Play Billing it lets the client accept pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (PRODUCTS) {
            for (ProductDetails p : PRODUCTS) {
                if (params.wants(p.getProductId(), p.getProductType())) {
                    found.add(p);
                }
            }
        }
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * The params are ignored, so every purchase in PURCHASES comes back, whereas Play Billing
     * returns only purchases of the product type asked for.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> found;
        synchronized (PURCHASES) {
            found = new ArrayList<>(PURCHASES);
        }
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        synchronized (PURCHASES) {
            for (Purchase p : PURCHASES) {
                if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                    p.acknowledge();
                    l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
                    return;
                }
            }
        }
        l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase"));
    }

    /**
     * The activity and params are ignored here; Play Billing opens the store for the chosen
     * product and offer.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult cancelled = new BillingResult(BillingResponseCode.USER_CANCELED, "no store here");
        listener.onPurchasesUpdated(cancelled, null);
        return cancelled;
    }
}
