// Stands in for Google Play Billing's ProductDetails: a subscription has one offer with one endless phase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String productId, String productType, String price) {
        this.productId = productId;
        boolean sub = BillingClient.ProductType.SUBS.equals(productType);
        // Every subscription gets exactly one offer, whose token is the product id plus "-offer";
        // Play Billing returns the offers set up for the product, with opaque tokens.
        offers = sub ? Collections.singletonList(new SubscriptionOfferDetails(productId + "-offer", price)) : null;
        oneTimeOffer = sub ? null : new OneTimePurchaseOfferDetails(price);
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, String price) {
            this.offerToken = offerToken;
            pricingPhases = new PricingPhases(Collections.singletonList(new PricingPhase(0, price)));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static class PricingPhase {
        private final int billingCycleCount;
        private final String formattedPrice;

        PricingPhase(int billingCycleCount, String formattedPrice) {
            this.billingCycleCount = billingCycleCount;
            this.formattedPrice = formattedPrice;
        }

        public int getBillingCycleCount() {
            return billingCycleCount;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
