// Stand-in for Play Billing (com.android.billingclient.api), which no served registry has: only the
// members that AndroidBillingClientWrapperEX calls. It answers unpaid; see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A subscription product with one offer of one pricing phase, as a test's own call defines it. */
public final class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    /**
     * Play Billing gives product details only from the store's answer; this public constructor
     * lets a test define one.
     */
    public ProductDetails(String productId, String formattedPrice, String billingPeriod, String offerToken) {
        this.productId = productId;
        this.offers = Collections.singletonList(new SubscriptionOfferDetails(offerToken,
                new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice, billingPeriod)))));
    }

    String getProductId() {
        return productId;
    }

    /**
     * Always subs in this stub, whereas Play Billing gives the type the product was defined with.
     */
    String getProductType() {
        return BillingClient.ProductType.SUBS;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
