package com.zaldelia.google.presenter;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.zaldelia.google.bilinig2.BillingManager;

import java.util.List;

/**
 * Host for InAppPresenter. onPurchaseStateChanged does nothing unless overridden, and its state is
 * 1, 0 or -1. A Java interface, so that its hosts may override with or without nullable element
 * types.
 */
public interface BillingListener {
    //获取BillingManager
    BillingManager getBillingWrapper();

    //购买确认后返回的商品ID
    void onProductsQueried(List<String> list);

    //会员状态变化(查询订阅)
    default void onPurchaseStateChanged(int state, List<Purchase> list) {

    }

    //获取会员订阅商品和内购商品api
    void onSkuDetails(List<ProductDetails> list);
}
