/*
 * Wraps a Google Play Billing client behind callback-style methods for connecting, querying
 * product details, purchase history and owned purchases, launching a purchase, and acknowledging
 * or consuming one. A subclass supplies the in-app and subscription product IDs, and
 * startConnection has to finish successfully first, because every other operation checks the
 * connected flag and the client and otherwise reports connectionErrorMessage. The connection,
 * query and purchase methods register their callback in a PurchaseCallbackRegistry under the
 * current key, or the per-instance session ID when no key is set. Results from the billing library
 * are posted to the main thread before the registry's fire methods run, and purchase outcomes
 * arrive later through the inner listener handed to the client.
 */
package com.zaldelia.google.bilinig2

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.billing.PurchaseCallbackRegistry
import app.util2.consumeUntil
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.UUID

/**
 * Owns at most one BillingClient at a time; connected and billingClient together decide whether an
 * operation reaches the library or fails at once.
 */
abstract class BillingManager(mContext: Context) {

    private val context = mContext

    /**
     * Fallback registration key, random per instance, used whenever withKey has not set a key or
     * removeKey has cleared it.
     */
    private val sessionId = UUID.randomUUID().toString()
    /**
     * Lazy, so the abstract getter first runs at the first in-app query rather than inside this
     * constructor, where subclass properties would not yet be initialised.
     */
    private val inAppSkus by lazy { getInAppSkuIds() }
    private val subsSkus by lazy { getSubsSkuIds() }
    private val purchasesUpdatedListener = PurchaseUpdateListener()
    private val resultDispatcher = PurchaseCallbackRegistry()
    /**
     * Results are posted here so callers' callbacks run on the main thread whichever thread the
     * billing library delivers on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var purchaseUpdateCallback: Function3<Any?, Any?, Any?, Unit>? = null

    private var key = ""

    /**
     * Set only by onBillingSetupFinished, so between startConnection and setup completion the
     * client exists but isReady is still false.
     */
    private var connected = false
    private var billingClient: BillingClient? = null

    abstract fun getSubsSkuIds(): List<String>
    abstract fun getInAppSkuIds(): List<String>

    val isReady: Boolean
        get() = connected && billingClient != null


    /**
     * Registers purchaseResult, then fetches product details for skuType and launches the flow for
     * the product whose ID equals sku; a successful launch fires nothing here, as the outcome
     * comes through PurchaseUpdateListener.
     */
    fun purchase(
        activity: Activity,
        skuType: String,
        sku: String,
        purchaseResult: (Boolean, String, List<Purchase>) -> Unit
    ) {
        // Registered before the connection check, so even the immediate failure path below reaches
        // this callback.
        resultDispatcher.setPurchaseCallback(if (TextUtils.isEmpty(key)) sessionId else key, purchaseResult as (Boolean, String, List<*>) -> Unit)
        if (connected && billingClient != null) {
            // queryProductDetails also registers this lambda under the same key and fires it from
            // a main-thread post, so launchBillingFlow3 is called on the main thread.
            queryProductDetails(skuType) { p1, p2, p3 ->
                if (p1!! as Boolean && !(p3!! as MutableList<ProductDetails>).isEmpty()) {
                    var hasSku = false
                    // The lambda returns true once the matching product has been launched, and
                    // false for every other product.
                    p3.consumeUntil {

                        if (it.productId == sku) {

                            hasSku = true
                            val result = launchBillingFlow3(activity, it)
                            // A failed launch, for example an activity that cannot show the flow,
                            // is reported straight away with an empty purchase list and the
                            // formatted response.
                            if (!isSuccessResult(result)) {
                                resultDispatcher.firePurchaseCallbacks(
                                    false,
                                    describeResult(result),
                                    ArrayList()
                                )
                            }
                            return@consumeUntil true
                        }
                        false
                    }
                    // Reached when the query succeeded but no returned product matched sku, e.g.
                    // asking for an ID not listed by the subclass.
                    if (!hasSku) {
                        resultDispatcher.firePurchaseCallbacks(
                            false,
                            "no exist sku id !!!!",
                            ArrayList()
                        )
                    }
                } else {
                    // Covers a failed query and a successful one that returned no products; p2
                    // carries the describeResult text.
                    resultDispatcher.firePurchaseCallbacks(false, p2 as String, ArrayList())
                }
            }
        } else {
            resultDispatcher.firePurchaseCallbacks(false, connectionErrorMessage, ArrayList())
        }
    }

    fun purchaseInApp(activity: Activity, sku: String, purchaseResult: (Boolean, String, List<Purchase>) -> Unit) {

        purchase(activity, BillingClient.ProductType.INAPP, sku, purchaseResult)
    }

    fun purchaseSubs(activity: Activity, sku: String, purchaseResult: (Boolean, String, List<Purchase>) -> Unit) {

        purchase(activity, BillingClient.ProductType.SUBS, sku, purchaseResult)
    }

    fun queryProductDetails(skuType: String, queryResult: (Boolean, String, List<ProductDetails>) -> Unit) {

        // The callback is keyed by skuType as well, so the later fire for this type reaches it.
        resultDispatcher.addPurchaseResultCallback(skuType, if (TextUtils.isEmpty(key)) sessionId else key, queryResult as (Boolean, String, List<*>) -> Unit)

        if (connected && billingClient != null) {
            val productList = ArrayList<QueryProductDetailsParams.Product>()
            // Any skuType other than INAPP or SUBS leaves productList empty.
            when (skuType) {
                BillingClient.ProductType.INAPP -> {
                    for (sku in inAppSkus) {
                        val product =
                            QueryProductDetailsParams.Product.newBuilder().setProductType(skuType).setProductId(sku)
                                .build()
                        productList.add(product)
                    }
                }

                BillingClient.ProductType.SUBS -> {
                    for (sub in subsSkus) {
                        val product =
                            QueryProductDetailsParams.Product.newBuilder().setProductType(skuType).setProductId(sub)
                                .build()
                        productList.add(product)
                    }
                }
            }

            val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

            billingClient!!.queryProductDetailsAsync(params) { result, detailList ->
                mainHandler.post {
                    val skuDetails = ArrayList<ProductDetails>()
                    // Copied into a fresh ArrayList before firing, so callbacks get a list
                    // separate from the one the library passed in.
                    skuDetails.addAll(detailList)
                    resultDispatcher.firePurchaseResultCallbacks(
                        skuType,
                        isSuccessResult(result),
                        describeResult(result),
                        skuDetails
                    )
                }

            }
        } else {
            resultDispatcher.firePurchaseResultCallbacks(skuType, false, connectionErrorMessage, ArrayList())
        }
    }

    fun queryInAppPurchaseHistory(queryResult: (Boolean, String, List<PurchaseHistoryRecord>) -> Unit) {

        queryPurchaseHistory(BillingClient.ProductType.INAPP, queryResult)
    }

    fun queryPurchaseHistory(skuType: String, queryResult: (Boolean, String, List<PurchaseHistoryRecord>) -> Unit) {
        // Registered before the connection check so the disconnected branch can still answer it.
        resultDispatcher.addQueryCallback(if (TextUtils.isEmpty(key)) sessionId else key, skuType, queryResult as (Boolean, String, List<*>) -> Unit)
        if (connected && billingClient != null) {

            val params = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(skuType)
                .build()

            billingClient!!.queryPurchaseHistoryAsync(params) { result, purchases ->
                mainHandler.post {
                    val purchaseList = ArrayList<PurchaseHistoryRecord>()
                    // The library may hand back a null list; then the callbacks get an empty list.
                    purchases?.run {
                        purchaseList.addAll(purchases)
                    }
                    resultDispatcher.fireQueryCallbacks(
                        skuType,
                        isSuccessResult(result),
                        describeResult(result),
                        purchaseList
                    )
                }

            }
        } else {
            resultDispatcher.fireQueryCallbacks(skuType, false, connectionErrorMessage, ArrayList())
        }
    }

    fun querySubsPurchaseHistory(queryResult: (Boolean, String, List<PurchaseHistoryRecord>) -> Unit) {
        queryPurchaseHistory(BillingClient.ProductType.SUBS, queryResult)
    }

    fun queryInAppProductDetails(queryResult: (Boolean, String, List<ProductDetails>) -> Unit) {
        queryProductDetails(BillingClient.ProductType.INAPP, queryResult)
    }

    fun querySubsProductDetails(queryResult: (Boolean, String, List<ProductDetails>) -> Unit) {
        queryProductDetails(BillingClient.ProductType.SUBS, queryResult)
    }

    /**
     * Reports owned purchases of skuType, keeping only those in the PURCHASED state; the registry
     * methods used are the acknowledge ones.
     */
    fun queryPurchases(skuType: String, queryResult: (Boolean, String, List<Purchase>) -> Unit) {
        resultDispatcher.addAcknowledgeCallback(if (TextUtils.isEmpty(key)) sessionId else key, skuType, queryResult as (Boolean, String, List<*>) -> Unit)
        if (connected && billingClient != null) {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(skuType)
                .build()

            billingClient!!.queryPurchasesAsync(params) { result, purchases ->
                mainHandler.post {
                    val purchaseList = ArrayList<Purchase>()
                    for (purchase in purchases) {

                        // Pending purchases and any other state are left out, so a list of three
                        // where one is pending fires with two.
                        if (PurchaseState.PURCHASED == purchase.purchaseState) {
                            purchaseList.add(purchase)
                        }
                    }

                    resultDispatcher.fireAcknowledgeCallbacks(
                        skuType,
                        isSuccessResult(result),
                        describeResult(result),
                        purchaseList
                    )
                }

            }
        } else {
            resultDispatcher.fireAcknowledgeCallbacks(skuType, false, connectionErrorMessage, ArrayList())
        }
    }

    fun queryInAppPurchases(queryResult: (Boolean, String, List<Purchase>) -> Unit) {
        queryPurchases(BillingClient.ProductType.INAPP, queryResult)
    }

    fun querySubsPurchases(queryResult: (Boolean, String, List<Purchase>) -> Unit) {
        queryPurchases(BillingClient.ProductType.SUBS, queryResult)
    }

    /**
     * Sets the key under which later registrations are stored and returns this for chaining, e.g.
     * manager.withKey(k).queryInAppPurchases(cb).
     */
    fun withKey(key: String): BillingManager {
        this.key = key
        return this
    }

    /**
     * p_ reports synchronously whether an acknowledgement is being sent, with the purchase state;
     * q_ later reports the purchase token, a description and success. Neither callback goes
     * through the registry.
     */
    fun acknowledgePurchase(
        purchase: Purchase,
        p_: Function2<Any?, Any?, Unit>?,
        q_: Function3<Any?, Any?, Any?, Unit>?
    ) {
        if (connected && billingClient != null) {
            // Only a PURCHASED purchase that is not yet acknowledged is sent; an already
            // acknowledged one takes the else branch with describePurchase text.
            if (purchase.purchaseState == PurchaseState.PURCHASED && !purchase.isAcknowledged) {

                // Fired before the async request, so callers learn the request started before its
                // result arrives.
                p_?.invoke(true, purchase.purchaseState)

                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)

                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams.build()) {
                    mainHandler.post {
                        q_?.invoke(
                            purchase.purchaseToken,
                            describeResult(it),
                            isSuccessResult(it)
                        )
                    }
                }

            } else {

                p_?.invoke(false, purchase.purchaseState)

                q_?.invoke(purchase.purchaseToken, describePurchase(purchase), false)
            }
        } else {
            // When disconnected only q_ is called; p_ is skipped.
            q_?.invoke(purchase.purchaseToken, connectionErrorMessage, false)
        }
    }

    /**
     * Clears the current key only when it matches, so later registrations fall back to sessionId;
     * callbacks under the given key are removed either way.
     */
    fun removeKey(key: String) {
        if (key == this.key) {
            this.key = ""
        }
        resultDispatcher.removeCallbacksForKey(key)
    }

    /**
     * If already connected, reports true at once with a fixed message; otherwise builds a new
     * client and reports the setup result asynchronously.
     */
    fun startConnection(connectResult: (Boolean, String) -> Unit) {
        // Registered before connecting so the setup or disconnect result reaches this callback.
        resultDispatcher.addGenericCallback(if (TextUtils.isEmpty(key)) sessionId else key, connectResult)
        if (connected && billingClient != null) {
            resultDispatcher.fireGenericCallbacks(true, "BillingClient is connecting!!")
        } else {
            billingClient = createBillingClient(context, purchasesUpdatedListener)
            billingClient!!.startConnection(object : BillingClientStateListener {
                // Resets state so isReady turns false and the next startConnection builds a new
                // client.
                override fun onBillingServiceDisconnected() {
                    connected = false
                    billingClient = null
                    // Fires the disconnect before clearing, so every registered callback hears it
                    // before the registry is emptied.
                    mainHandler.post {
                        resultDispatcher.fireGenericCallbacks(false, "onBillingServiceDisconnected")
                        resultDispatcher.clearAllCallbacks()
                    }
                }

                override fun onBillingSetupFinished(result: BillingResult) {
                    connected = isSuccessResult(result)
                    // connected is read inside the posted block, after the assignment above, so
                    // callbacks see the setup outcome.
                    mainHandler.post { resultDispatcher.fireGenericCallbacks(connected, describeResult(result)) }
                }
            })
        }
    }

    /**
     * Works like acknowledgePurchase, but consumes, has no isAcknowledged check, and passes
     * purchase.products to q_ rather than the token.
     */
    fun consumePurchase(
        purchase: Purchase,
        p_: Function2<Any?, Any?, Unit>?,
        q_: Function3<Any?, Any?, Any?, Unit>?
    ) {

        if (connected && billingClient != null) {
            if (purchase.purchaseState == PurchaseState.PURCHASED) {
                p_?.invoke(true, purchase.purchaseState)

                val builder = ConsumeParams.newBuilder()
                builder.setPurchaseToken(purchase.purchaseToken)
                billingClient!!.consumeAsync(builder.build()) { billingResult, s ->
                    mainHandler.post {
                        q_?.invoke(
                            purchase.products,
                            describeResult(billingResult),
                            isSuccessResult(billingResult)
                        )
                    }
                }
            } else {

                p_?.invoke(false, purchase.purchaseState)

                q_?.invoke(purchase.products, describePurchase(purchase), false)
            }
        } else {
            q_?.invoke(purchase.products, connectionErrorMessage, false)
        }
    }

    /**
     * Open so a subclass can build the client differently; the listener passed in is what routes
     * purchase updates to PurchaseUpdateListener.
     */
    protected open fun createBillingClient(
        context: Context,
        listener: PurchasesUpdatedListener
    ): BillingClient {
        val builder =
            BillingClient.newBuilder(context).setListener(listener)
                .enablePendingPurchases()

        return builder.build()
    }

    private fun launchBillingFlow3(
        activity: Activity,
        productDetails: ProductDetails
    ): BillingResult {

        // In-app products have no subscription offers, so the token falls back to an empty string;
        // subscriptions use their first offer's token.
        val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)

                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                // for a list of offers that are available to the user
                .run {
                    // The builder itself is returned when there is no token, so the chain
                    // continues without an offer token set.
                    if (!TextUtils.isEmpty(offerToken)) {

                        setOfferToken(offerToken)
                    } else this
                }
                .build()
        )


        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

       // Relies on the client being non-null; purchase only reaches here after its own connected
       // and client check.
       return billingClient!!.launchBillingFlow(activity, billingFlowParams)

    }

    /**
     * Receives every purchase result from the client and forwards it on the main thread to the
     * purchase callbacks.
     */
    inner class PurchaseUpdateListener : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
            // Only the first purchase's state is checked; a list whose first entry is pending is
            // dropped whole, and a null or empty list fires nothing.
            if (purchases == null || purchases.size == 0 || purchases[0].purchaseState == PurchaseState.PENDING) {
                return
            }
            // deliver the update on the main thread
            mainHandler.post {
                val purchaseList = ArrayList<Purchase>()
                purchaseList.addAll(purchases)
                // Gets the raw response code, unlike the registry callbacks, which get a Boolean.
                purchaseUpdateCallback?.invoke(result.responseCode, describeResult(result), purchaseList)
                resultDispatcher.firePurchaseCallbacks(
                    isSuccessResult(result),
                    describeResult(result),
                    purchaseList
                )
            }
        }

    }

    /**
     * Success means exactly BillingResponseCode.OK; every other code counts as failure.
     */
    private fun isSuccessResult(it: BillingResult) =
        it.responseCode == BillingClient.BillingResponseCode.OK

    /**
     * For responseCode 1 and debugMessage "abc" this gives "BillingResponseCode : 1  ,
     * debugMessage : abc".
     */
    private fun describeResult(result: BillingResult): String {
        return "BillingResponseCode : ${result.responseCode}  , debugMessage : ${result.debugMessage}"
    }

    /**
     * Used as the message when a purchase is rejected for its state, so callers can see why
     * acknowledge or consume was skipped.
     */
    private fun describePurchase(purchase: Purchase): String {
        return "purchaseState : ${purchase.purchaseState}  , isAcknowledged : ${purchase.isAcknowledged} , isAutoRenewing : ${purchase.isAutoRenewing}"
    }

    /**
     * Shared message for every operation attempted while isReady would be false.
     */
    private val connectionErrorMessage: String
        get() = " isServiceConnected is false  or  mBillingClient is null !!"
}
