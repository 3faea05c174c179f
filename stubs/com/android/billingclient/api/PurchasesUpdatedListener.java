// Stand-in for Play Billing (com.android.billingclient.api), which no served registry has: only the
// members that AndroidBillingClientWrapperEX calls. It answers unpaid; see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
