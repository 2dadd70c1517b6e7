/*
 * Runs one-time in-app purchases for a screen against a BillingManager taken from the listener's
 * presenter under a random per-instance key. Purchases and detail queries first connect if the
 * manager is not ready, then run again once the connection succeeds and the activity is still
 * valid. A successful purchase sends the first purchase's product ids to the listener and, when
 * requested, consumes that purchase. release drops the key.
 */
package com.zaldelia.google.presenter

import android.app.Activity
import app.util2.ActivityChecker
import com.android.billingclient.api.Purchase
import com.zaldelia.google.bilinig2.BillingManager
import java.util.UUID

class PurchasePresenter(private val activity: Activity, private val listener: BilingualListView) {

    private val requestId: String

    init {
        requestId = UUID.randomUUID().toString()
        // 创建唯一ID
    }

    // 获取BillingWrapper
    val billingWrapper: BillingManager
        get() = listener.presenter.withKey(requestId)

    /**
     * Only purchases[0] is used: its products go to updateItems, and with isConsume true it is
     * consumed with null callbacks. An empty list does nothing.
     */
    private fun handlePurchases(purchases: List<Purchase>, isConsume: Boolean) {
        if (purchases.isNotEmpty()) {
            val purchase = purchases[0]
            listener.updateItems(purchase.products)

            // 如果是一次性商品需要消耗掉
            if (isConsume) {
                billingWrapper.consumePurchase(purchase, null, null)
            }
        }
    }

    // 释放
    fun release() {
        billingWrapper.removeKey(requestId)
    }

    /**
     * isConsume is carried through the reconnect so the purchase made after connecting handles
     * consumption the same way.
     */
    fun purchaseInApp(inAppSkuId: String, isConsume: Boolean) {
        if (billingWrapper.isReady) {
            // 如果已经连接上了就直接发起购买
            billingWrapper.purchaseInApp(activity, inAppSkuId) { code, msg, purchases ->
                if (code) {
                    if (!ActivityChecker.isInvalid(activity)) {
                        handlePurchases(purchases, isConsume)
                    }
                }
            }
        } else {
            // 如果还没建立链接就先建立链接,然后再发起购买
            billingWrapper.startConnection { code, msg ->
                if (code) {
                    if (!ActivityChecker.isInvalid(activity)) {
                        purchaseInApp(inAppSkuId, isConsume)
                    }
                }
            }
        }
    }

    fun queryProductDetails() {
        if (billingWrapper.isReady) {
            billingWrapper.queryInAppProductDetails { code, msg, list ->
                if (code) {
                    if (list.isNotEmpty()) {
                        if (!ActivityChecker.isInvalid(activity)) {
                            // Nothing is shown when the query fails, returns no products or the
                            // activity is no longer valid.
                            listener.showItems(list)
                        }
                    }
                }
            }
        } else {
            billingWrapper.startConnection { code, msg ->
                if (code) {
                    if (!ActivityChecker.isInvalid(activity)) {
                        queryProductDetails()
                    }
                }
            }
        }
    }
}
