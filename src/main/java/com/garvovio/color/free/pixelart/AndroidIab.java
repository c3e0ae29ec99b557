/*
 * Connects the game to Google Play Billing for one-time products and subscriptions, behind the
 * IabHelper interface. The constructor turns the two id arrays into product-detail queries, builds
 * the client with itself as purchase listener, and connects; once setup reports OK, both detail
 * lists are fetched and cached. buyInApp and buySub find a cached ProductDetails by id and launch
 * the billing flow. Each result, and each purchase re-read by queryPurchases, goes through
 * onPurchasesUpdated, which drops bad signatures, consumes or acknowledges the purchase, then
 * reports the product id to the listener. mIsServiceConnected gates every request, and setListener
 * has to run before any purchase completes because the callbacks call the listener without a null
 * check.
 */
package com.garvovio.color.free.pixelart;

import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.garvovio.color.free.pixelart.Interface.IabHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidIab implements IabHelper, PurchasesUpdatedListener {
    /**
     * Built once in the constructor and null when the matching id array was null, which makes
     * queryProductDetailsAsync skip that product type.
     */
    private QueryProductDetailsParams productParamsInApp, productParamsSub;
    /**
     * Set to null by destroy, after which startServiceConnection does nothing.
     */
    private BillingClient mBillingClient;
	private final AndroidLauncher launcher;

	private IABListener iabListener;
	/**
	 * Ids whose purchases are consumed rather than acknowledged, matched against the purchase's
	 * first product id; null means no id is consumable.
	 */
	private final String[] consumable;
	private final String BASE_64_ENCODED_PUBLIC_KEY;
	/**
	 * Set true when setup returns OK and false on disconnect; executeServiceRequest reads it to
	 * choose between running a request now or reconnecting first.
	 */
	private boolean mIsServiceConnected;
	/**
	 * Null until the first detail query answers; the buy methods treat null as not loaded yet, and
	 * getPrice skips a null list.
	 */
	private List<ProductDetails> productDetailsListInApp, productDetailsListSub;

	/**
	 * Writes only when AndroidLauncher.log is set, which follows the build's DEBUG flag.
	 */
	private void log(String message){
		if(AndroidLauncher.log) {
			Log.d("GDX_IAB", message);
		}
	}

	/**
	 * Each id array becomes one query that lists all of its ids under one product type; for
	 * example, products {"a","b"} gives one INAPP query for both.
	 */
	public AndroidIab(@NonNull AndroidLauncher launcher, @NonNull String BASE_64_ENCODED_PUBLIC_KEY, String[] products, String[] consumable, String[] subs) {
		this.launcher = launcher;
		this.BASE_64_ENCODED_PUBLIC_KEY = BASE_64_ENCODED_PUBLIC_KEY;
		this.consumable = consumable;
			if (products != null) {
				List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
				for (String productId : products) {
					productList.add(QueryProductDetailsParams.Product.newBuilder()
							.setProductId(productId)
							.setProductType(BillingClient.ProductType.INAPP).build());
				}
				productParamsInApp = QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();
		}
			if (subs != null) {
				List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
				for (String productId : subs) {
					productList.add(QueryProductDetailsParams.Product.newBuilder()
							.setProductId(productId)
							.setProductType(BillingClient.ProductType.SUBS).build());
				}
				productParamsSub = QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();
		}

		log("productParamsInApp=" + productParamsInApp + " productParamsSub=" + productParamsSub + " " + 200);

		// Establish connection to billing client
		mBillingClient = BillingClient.newBuilder(this.launcher)
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.build();

		// Connecting is asynchronous, so a buy call made before setup finishes finds a null detail
		// list.
		startServiceConnection(this::queryProductDetailsAsync);
	}

	/**
	 * When disconnected, the request runs only if the new setup returns OK; a failed setup drops
	 * it with no retry and no callback.
	 */
	private void executeServiceRequest(final Runnable runnable) {
		if (mIsServiceConnected) {
			runnable.run();
		} else {
			// If billing service was disconnected, we try to reconnect 1 time.
			startServiceConnection(runnable);
		}
	}

	/**
	 * One-time products need no offer token; the flow opens on the launcher activity and its
	 * outcome arrives in onPurchasesUpdated.
	 */
	private void initiatePurchaseInApp(ProductDetails productDetails) {
		log("initiatePurchaseFlow");
		executeServiceRequest(() -> {
			List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
					Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(productDetails)
							.build());
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParamsList)
					.setIsOfferPersonalized(true)
					.build();
			mBillingClient.launchBillingFlow(launcher, billingFlowParams);
		});
	}

	private void initiatePurchaseSub(ProductDetails productDetails) {
		log("initiatePurchaseFlow");
		// Subscriptions need an offer token, so no flow starts without offer details; the flow
		// below always uses the first offer.
		if(productDetails.getSubscriptionOfferDetails()==null)return;

		executeServiceRequest(() -> {
			List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
					Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(productDetails)
							.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken()) // sub
							.build());
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productDetailsParamsList)
					.setIsOfferPersonalized(true)
					.build();
			mBillingClient.launchBillingFlow(launcher, billingFlowParams);
		});
	}

	private void queryProductDetailsAsync() {
		log("Query productDetails");

		// The two queries run independently and each callback overwrites its own cache, so a later
		// query refreshes the prices that getPrice returns.
		executeServiceRequest(() -> {
			if(productParamsInApp!=null)
			mBillingClient.queryProductDetailsAsync(productParamsInApp, (billingResult, productDetailsList) -> {
				productDetailsListInApp = productDetailsList;

				log("productDetailsListInApp.size=" + productDetailsList.size() + " " + productDetailsList);
				for (ProductDetails productDetails : productDetailsList) {
					log("product id:" + productDetails.getProductId());
				}
			});
			if(productParamsSub!=null)
				mBillingClient.queryProductDetailsAsync(productParamsSub, (billingResult, productDetailsList) -> {
				productDetailsListSub = productDetailsList;

				log("productDetailsListSub.size=" + productDetailsList.size() + " " + productDetailsList);
				for (ProductDetails productDetails : productDetailsList) {
					log("product id:" + productDetails.getProductId());
				}
			});
		});
	}

	private void startServiceConnection(final Runnable executeOnSuccess) {
		// Does nothing once destroy has nulled the client; on a setup code other than OK the
		// success runnable is never run.
		if (mBillingClient != null) {
			log("startServiceConnection");
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				log( "Setup finished. Response code: " + billingResult.getResponseCode());

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					mIsServiceConnected = true;
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// No reconnect happens here; the next request reconnects through
				// executeServiceRequest.
				mIsServiceConnected = false;
			}
		});
	}}

	/**
	 * @param originalJson The {@link Purchase} whose signature is to be validated.
	 * @param signature    The {@link Purchase} signature.
	 * @return true for mPurchases where the original Json and the signature are authentic,
	 * false otherwise.
	 */
	private boolean verifyValidSignature(String originalJson, String signature) {
		try {
			// Delegates the check on the JSON and signature to SignatureVerifier with the stored
			// base64 key; an IOException counts as an invalid signature.
			return SignatureVerifier.verify(BASE_64_ENCODED_PUBLIC_KEY, originalJson, signature);
		} catch (IOException e) {
			log("Got androidLauncher exception trying to validate a purchase: " + e);
			return false;
		}
	}

	@Override
	public void buyInApp(final String productId) {
		log("buy: sku=" + productId);

			// When details are not loaded yet, this only starts a query and does not retry the
			// purchase, so the caller has to call buyInApp again later.
			if (productDetailsListInApp == null) {
				log("ProductList=null");
				queryProductDetailsAsync();
				return;
			}
			// An id that is not in the cached list is ignored without any log or callback.
			for (ProductDetails productDetails : productDetailsListInApp) {
				log("product id:" + productDetails.getProductId());
				if (productDetails.getProductId().equals(productId)) {
					initiatePurchaseInApp(productDetails);
					break;
				}
			}
	}

	@Override
	public void buySub(String productId) {
		log("buy: sku=" + productId);

			// Same rule as buyInApp: a missing list triggers a query and the purchase is dropped.
			if (productDetailsListSub == null) {
				log("ProductList=null");
				queryProductDetailsAsync();
				return;
			}
			for (ProductDetails productDetails : productDetailsListSub) {
				log("product id:" + productDetails.getProductId());
				if (productDetails.getProductId().equals(productId)) {
					initiatePurchaseSub(productDetails);
					break;
				}
			}
	}

	void destroy() {
		log("Destroying the Iab manager.");
		// The connection ends only when the client reports ready; otherwise the field keeps its
		// client.
		if(mBillingClient != null && mBillingClient.isReady()) {
				mBillingClient.endConnection();
				mBillingClient = null;
			}
	}

	@Override
	public String getPrice(String sku) {
		log("getPrice: sku=" + sku);
		// In-app products are searched first, using the one-time offer price, so an id present in
		// both lists returns the in-app price.
		if(productDetailsListInApp!=null)
		for (ProductDetails productDetails : productDetailsListInApp) {
			if (productDetails == null || productDetails.getOneTimePurchaseOfferDetails()==null) continue;
			if (productDetails.getProductId().equals(sku)) {
				return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
			}
		}
		if(productDetailsListSub!=null)
			for (ProductDetails productDetails : productDetailsListSub) {
				if (productDetails == null || productDetails.getSubscriptionOfferDetails()==null) continue;
				if (productDetails.getProductId().equals(sku)) {
					// In the first offer, the first pricing phase with a billing cycle count of 0
					// (Play Billing's value for a phase that recurs without end) wins; for phases
					// [trial, count 1] and [monthly, count 0], the monthly price is returned.
					for(int i = 0; i < productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size(); i++){
						ProductDetails.PricingPhase pricingPhase = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(i);
						if(pricingPhase.getBillingCycleCount()==0){
							return pricingPhase.getFormattedPrice();
						}
					}
					// If no phase recurs without end, the first phase's price is used.
					return productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
				}
			}
		// Returned for an unknown id or when neither list has loaded.
		return "???";
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// Lists from queryPurchases also arrive here, so both live purchases and restored ones
		// take this one path.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			log( "onPurchasesUpdated: purchases.size=" + purchases.size());
			List<Purchase> validPurchases = new ArrayList<>();
			// Purchases are filtered by signature first, so a purchase that fails the check is
			// neither consumed, acknowledged, nor reported.
			for (Purchase purchase : purchases) {
				if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
					log( "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
					continue;
				}
				validPurchases.add(purchase);
			}

			for(Purchase purchase : validPurchases) {
				// Only the first product id of each purchase is used for logging, matching, and
				// reporting.
				log( "mPurchases: sku=" + purchase.getProducts().get(0) + " state=" + purchase.getPurchaseState() + " (" + purchase + ")");

				// Purchases in any other state, such as pending, are logged and skipped.
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					log("mPurchases: sku=" + purchase.getProducts().get(0));
				if(consumable !=null) {
					boolean consum = false;
					for (String sku : consumable) {
						if (sku.equals(purchase.getProducts().get(0)))
							consum = true;
					}
					// The listener hears of a consumable only after consumption returns OK, and
					// consuming lets the same id be bought again.
					if (consum) {
						ConsumeParams consumeParams =
								ConsumeParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();

						ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
								iabListener.onGetItem(purchase.getProducts().get(0));
							}
							log("Purchase consumable: billingResult=" + billingResult.getResponseCode());
						};

						mBillingClient.consumeAsync(consumeParams, listener);
						continue;
					}
				}
					// An unacknowledged purchase is reported once acknowledging returns OK; one
					// already acknowledged, as when restoring, is reported at once.
					log("Purchase non-consumable: isAcknowledged=" + purchase.isAcknowledged());
					//for non-consumables : acknowledge the purchase
					if (!purchase.isAcknowledged()) {
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
						AcknowledgePurchaseResponseListener acknowledgeListener = billingResult -> {
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

								iabListener.onGetItem(purchase.getProducts().get(0));
							}
							log("onAcknowledgePurchaseResponse billingResult=" + billingResult.getResponseCode());
						};
						mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
						continue;
					}
					iabListener.onGetItem(purchase.getProducts().get(0));
				}
			}
		} else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// Handle an error caused by a user cancelling the purchase flow.
			log("onPurchasesUpdated() - user cancelled the purchase flow - skipping");
		} else {
			log("onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
		}
	}

	@Override
	public void queryPurchases(boolean toast) {
		// Restores owned items by querying both product types and feeding the results back through
		// onPurchasesUpdated, so the listener may get the same id again on each restore.
		log("queryPurchases() toast=" + toast + " listener=" + ((iabListener == null)?"null":"not null"));

		executeServiceRequest(() -> {
			if (mBillingClient != null) {

				if(toast)
					launcher.runOnUiThread(() -> {
					Toast restoredToast = Toast.makeText(launcher, "Purchases Restored", Toast.LENGTH_SHORT);
						restoredToast.setGravity(Gravity.TOP, 0, 0);
					restoredToast.show();
					});
			PurchasesResponseListener purchaseResponseListener = (billingResult, list) -> {
				log("InApp onQueryPurchasesResponse: list.size=" + list.size() + " " + list);
				// An empty list is not passed on, so nothing is logged or reported for a type with
				// no purchases.
				if (!list.isEmpty()) {
					onPurchasesUpdated(billingResult, list);
				}
			};
			//Query the purchase async
			QueryPurchasesParams queryPurchase = QueryPurchasesParams.newBuilder()
					.setProductType(BillingClient.ProductType.INAPP).build();
			mBillingClient.queryPurchasesAsync(queryPurchase, purchaseResponseListener);

			PurchasesResponseListener subscriptionResponseListener = (billingResult, list) ->
			{
				log("Sub onQueryPurchasesResponse: list=" + list.size() + " " + list);

				if (!list.isEmpty()) {
					onPurchasesUpdated(billingResult, list);
				}
			};
			queryPurchase = QueryPurchasesParams.newBuilder()
					.setProductType(BillingClient.ProductType.SUBS).build();
			mBillingClient.queryPurchasesAsync(queryPurchase, subscriptionResponseListener);
			}
			});
		}

	@Override
	public void setListener(IABListener listener) {
		iabListener= listener;
	}
}
