// Stand-in for Play Billing (com.android.billingclient.api), which no served registry has: only the
// members that AndroidBillingClientWrapperEX calls. It answers unpaid; see BillingClient.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
