/*
 * Contract for a view that shows product details, updates a list of strings and exposes its
 * BillingManager.
 */
package com.zaldelia.google.presenter;

import com.android.billingclient.api.ProductDetails;
import com.zaldelia.google.bilinig2.BillingManager;

import java.util.List;

public interface BilingualListView {
    void showItems(List<ProductDetails> items);

    void updateItems(List<String> items);

    BillingManager getPresenter();
}
