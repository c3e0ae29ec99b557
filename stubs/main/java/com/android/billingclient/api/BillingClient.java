// Stands in for the Google Play Billing client: a store with nothing bought, so the user is unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /**
     * Every product gets this one fixed price, whatever the store would list.
     */
    private static final String PRICE = "$4.99";
    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /**
     * Connects without a store: it turns ready and reports OK on the main looper's next turn.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType, PRICE));
        }
        main.post(() -> detailsListener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i("Billing", "purchase of " + params.productDetailsParamsList.get(0).productDetails.getProductId() + " cancelled: no store here");
        // Every purchase ends as cancelled by the user, reported through the listener, though the
        // call itself returns OK.
        main.post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED), null));
        return BillingResult.of(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        // Always reports no purchases.
        main.post(() -> purchasesListener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK), new ArrayList<>()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Log.i("Billing", "acknowledge " + params.purchaseToken);
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(BillingResult.of(BillingResponseCode.OK)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Log.i("Billing", "consume " + params.purchaseToken);
        main.post(() -> consumeListener.onConsumeResponse(BillingResult.of(BillingResponseCode.OK), params.purchaseToken));
    }
}
