/*
 * Replaces the billing library's client implementation inside Robolectric, so that the billing
 * code runs with no store behind it. Each call answers at once, with OK, on the caller's thread.
 * Connecting succeeds, product queries get made-up details priced at 1.99 USD, a launched flow
 * returns OK without buying, and consume and acknowledge record the token. All state is static and
 * shared by every instance and test. purchaseListener is set only by the constructor, so a screen
 * must build a client before a test delivers a purchase.
 */
package com.callevex.ai.puzzle.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: a Play store that connects and describes the products asked for, so that the project's
 * billing code reaches the purchase flow. It never buys anything by itself: a test hands a purchase
 * to the project's purchase listener with its own call, and can see what was consumed or acknowledged.
 */
@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class ShadowBillingClient {
    /** The listener the project gave the client, for the test's own call. */
    public static PurchasesUpdatedListener purchaseListener;
    /**
     * Purchase tokens, in the order consumeAsync and acknowledgePurchase received them.
     */
    public static final List<String> consumed = new ArrayList<>();
    public static final List<String> acknowledged = new ArrayList<>();
    /** What the store holds for the player, by product type ("subs", "inapp"), as a test sets it. */
    public static final Map<String, List<Purchase>> owned = new HashMap<>();

    /**
     * Every answer the shadow gives is built here, with an empty debug message.
     */
    public static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }

    /**
     * Matches the implementation's constructor signature and keeps only the listener, so each new
     * client replaces the one a test will call.
     */
    @Implementation
    protected void __constructor__(String version, boolean enabled, Context context, PurchasesUpdatedListener listener,
                                   com.android.billingclient.api.zzc unused) {
        purchaseListener = listener;
    }

    @Implementation
    protected void startConnection(BillingClientStateListener listener) {
        // Called synchronously, so the connection is already set up when startConnection returns.
        listener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
    }

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
            throws Exception {
        // ProductDetails is built through its private String constructor, which parses product
        // JSON, so reflection is used.
        Constructor<ProductDetails> parse = ProductDetails.class.getDeclaredConstructor(String.class);
        parse.setAccessible(true);
        List<ProductDetails> details = new ArrayList<>();
        // zza() is the asked product list, and a product's zza()/zzb() its id and type.
        for (Object item : params.zza()) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) item;
            String price = "{\"formattedPrice\":\"$1.99\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"";
            // A subscription gets one offer with a weekly P1W pricing phase and the offer token
            // "offer-<id>"; an in-app product gets a one-time offer. Both reuse price, which is
            // left without its closing brace: the subscription branch closes it after
            // billingPeriod and recurrenceMode, the one-time branch with a bare "}".
            String offer = BillingClient.ProductType.SUBS.equals(product.zzb())
                    ? "\"subscriptionOfferDetails\":[{\"offerIdToken\":\"offer-" + product.zza() + "\",\"basePlanId\":\"plan\","
                    + "\"offerTags\":[],\"pricingPhases\":[" + price + ",\"billingPeriod\":\"P1W\",\"recurrenceMode\":1}]}]"
                    : "\"oneTimePurchaseOfferDetails\":" + price + "}";
            // For example, "cartoonjigsaw_weekly" of type subs yields that productId and type,
            // placeholder title, name and description, and then the subscription offer.
            details.add(parse.newInstance("{\"productId\":\"" + product.zza() + "\",\"type\":\"" + product.zzb()
                    + "\",\"title\":\"t\",\"name\":\"n\",\"description\":\"d\"," + offer + "}"));
        }
        listener.onProductDetailsResponse(result(BillingClient.BillingResponseCode.OK), details);
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Returns OK without calling purchaseListener, so a purchase arrives only when a test
        // delivers it.
        return result(BillingClient.BillingResponseCode.OK);
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // Records the token, then reports success with that same token.
        consumed.add(params.getPurchaseToken());
        listener.onConsumeResponse(result(BillingClient.BillingResponseCode.OK), params.getPurchaseToken());
    }

    @Implementation
    protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        acknowledged.add(params.getPurchaseToken());
        listener.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Keyed by the product type in params. A type with nothing set yields an empty list, and
        // the listener gets a copy, so it cannot change owned.
        List<Purchase> list = owned.get(params.zza());
        listener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK),
                list == null ? new ArrayList<>() : new ArrayList<>(list));
    }

    @Implementation
    protected void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        // The purchase history is always empty.
        listener.onPurchaseHistoryResponse(result(BillingClient.BillingResponseCode.OK), new ArrayList<>());
    }
}
