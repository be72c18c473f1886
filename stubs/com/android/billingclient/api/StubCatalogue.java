// Stand-in for the Google Play Billing library: no store on these machines; answers unpaid, catalogue from StubCatalogue.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The store's products and prices, empty until a test adds to it, and what connection setup answers. */
public class StubCatalogue {

    static int setupResponseCode = BillingClient.BillingResponseCode.OK;
    private static final Map<String, ProductDetails> products = new HashMap<>();

    public static void addInApp(String productId, long micros, String currencyCode, String formattedPrice) {
        products.put(BillingClient.ProductType.INAPP + ":" + productId, new ProductDetails(productId,
            new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, micros, currencyCode), null));
    }

    public static void addSubscription(String productId, long micros, String currencyCode, String formattedPrice) {
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(formattedPrice, micros, currencyCode);
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
            new ProductDetails.PricingPhases(Collections.singletonList(phase)));
        products.put(BillingClient.ProductType.SUBS + ":" + productId,
            new ProductDetails(productId, null, Collections.singletonList(offer)));
    }

    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    public static void clear() {
        products.clear();
        setupResponseCode = BillingClient.BillingResponseCode.OK;
    }

    static ProductDetails find(String productId, String productType) {
        return products.get(productType + ":" + productId);
    }
}
