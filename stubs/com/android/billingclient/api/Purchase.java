// Stand-in for Play Billing (com.android.billingclient.api), which no served registry has: only the
// members that AndroidBillingClientWrapperEX calls. It answers unpaid; see BillingClient.
package com.android.billingclient.api;

/** A bought subscription, as a test's own call puts it in BillingClient.PURCHASES. */
public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String orderId;
    private final String purchaseToken;
    private final boolean autoRenewing;
    private volatile boolean acknowledged = false;

    public Purchase(String orderId, String purchaseToken, boolean autoRenewing) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
