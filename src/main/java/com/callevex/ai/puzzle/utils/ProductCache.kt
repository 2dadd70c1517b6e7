/*
 * Keeps billing ProductDetails in two in-memory lists and reads a product's first subscription
 * pricing phase. The getters return the live ArrayLists, not copies.
 */
package com.callevex.ai.puzzle.utils

import com.android.billingclient.api.ProductDetails

object ProductCache {
    private val productList: ArrayList<ProductDetails> = arrayListOf()
    fun getProductList(): ArrayList<ProductDetails> = productList
    private val skuList: ArrayList<ProductDetails> = arrayListOf()

    fun setProductList(it: List<ProductDetails?>) {
        // An empty result leaves the previous list in place.
        if (it.isEmpty()) return
        productList.clear()
        productList.addAll(it as Collection<ProductDetails>)
    }

    fun getSkuList(): ArrayList<ProductDetails> {
        return skuList
    }

    fun setSkuList(it: List<ProductDetails>) {
        if (it.isEmpty()) return
        skuList.clear()
        skuList.addAll(it)
    }

    /**
     * Returns the first phase of the first offer that has any phase. It returns null for one-time
     * products, which have no subscriptionOfferDetails, and when no offer has a phase.
     */
    fun getFirstPricingPhase(pd: ProductDetails): ProductDetails.PricingPhase? {
        val offerDetails = pd.subscriptionOfferDetails ?: return null

        for (offer in offerDetails) {
            val pricingPhases = offer.pricingPhases.pricingPhaseList
            for (pricingPhase in pricingPhases) {
                return pricingPhase
            }
        }

        return null
    }
}
