package com.zaldelia.google.presenter

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.zaldelia.google.bilinig2.BillingManager

/**
 * Host for InAppPresenter. onPurchaseStateChanged does nothing unless overridden, and its state is
 * 1, 0 or -1.
 */
interface BillingListener {
    //获取BillingManager
    val billingWrapper: BillingManager

    //购买确认后返回的商品ID
    fun onProductsQueried(list: List<String>)

    //会员状态变化(查询订阅)
    fun onPurchaseStateChanged(
        state: Int,
        list: List<Purchase>
    ) {

    }

    //获取会员订阅商品和内购商品api
    fun onSkuDetails(list: List<ProductDetails>)
}
