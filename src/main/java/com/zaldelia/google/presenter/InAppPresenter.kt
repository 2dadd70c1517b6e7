/*
 * Drives subscription billing for one screen through a BillingManager that the listener hands out
 * for a random per-instance key. Each public call first checks whether the manager is ready. If it
 * is not, the call starts a connection and, on success while the activity is still valid, calls
 * itself again. Completed purchases are acknowledged and their product ids passed to the listener,
 * product details are forwarded only when non-empty, and purchase state is reported as 1, 0 or -1.
 * release removes the key when the presenter is done.
 */
package com.zaldelia.google.presenter

import android.app.Activity
import app.util2.ActivityChecker
import com.android.billingclient.api.Purchase
import com.zaldelia.google.bilinig2.BillingManager
import java.util.UUID

class InAppPresenter(private val activity: Activity, private val listener: BillingListener) {


    /**
     * Random UUID fixed at construction; every billingWrapper access and release use it, so one
     * presenter always works under one key.
     */
    private val requestId: String
    /**
     * Not cached: each access calls withKey again with the same requestId.
     */
    val billingWrapper: BillingManager
        get() = listener.billingWrapper.withKey(requestId)


    init {
        requestId = UUID.randomUUID().toString()
    }

    private fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            // Every returned purchase is acknowledged with null callbacks before the listener
            // hears anything.
            billingWrapper.acknowledgePurchase(purchase, null, null)
        }
        val strList: MutableList<String> = ArrayList()
        if (purchases.isNotEmpty()) {
            // Only the first purchase's product ids are reported; an empty purchase list still
            // calls onProductsQueried, with an empty list.
            val purchase = purchases[0]
            strList.addAll(purchase.products)
        }
        listener.onProductsQueried(strList)
    }


    fun release() {
        billingWrapper.removeKey(requestId)
    }

    fun consumeInApp(skuId: String) {
        if (billingWrapper.isReady) {
            // This goes through purchaseSubs; a failed or cancelled purchase is dropped without
            // notifying the listener.
            billingWrapper.purchaseSubs(activity, skuId) { success, msg, purchases ->
                if (success) {
                    handlePurchases(purchases)
                }
            }
        } else {
            billingWrapper.startConnection { code, msg ->
                if (code) {
                    if (!ActivityChecker.isInvalid(activity)) {
                        consumeInApp(skuId)
                    }
                }
            }
        }
    }

    fun querySkuDetails() {
        if (billingWrapper.isReady) {
            billingWrapper.querySubsProductDetails { code, msg, skuDetails ->
                if (code) {
                    if (skuDetails.isNotEmpty()) {
                        if (!ActivityChecker.isInvalid(activity)) {
                            listener.onSkuDetails(skuDetails)
                        }
                    }
                }
            }
        } else {
            billingWrapper.startConnection { code, msg ->
                if (code) {
                    if (!ActivityChecker.isInvalid(activity)) {
                        querySkuDetails()
                    }
                }
            }
        }
    }

    fun queryPurchaseState() {
        if (billingWrapper.isReady) {
            // 如果已经连接上了就直接查询
            billingWrapper.querySubsPurchases { code, msg, purchases ->
                if (code) {
                    if (purchases.isNotEmpty()) {
                        // 1 means the query succeeded with at least one purchase, 0 that it
                        // succeeded with none, -1 that it failed.
                        listener.onPurchaseStateChanged(1, purchases)
                    } else {
                        listener.onPurchaseStateChanged(0, purchases)
                    }
                } else {
                    listener.onPurchaseStateChanged(-1, purchases)
                }
            }
        } else {
            // 如果还没建立链接就先建立链接,然后再查询购买状态
            billingWrapper.startConnection { code, msg ->
                if (code) {
                    if (!ActivityChecker.isInvalid(activity)) {
                        queryPurchaseState()
                    }
                }
            }
        }
    }

}
