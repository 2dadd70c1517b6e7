/*
 * Holds one shared billing client for the app and tells the billing library which products exist.
 * getClient returns a lazily built ProductBillingClient, created once from the application
 * context, and its two overrides supply seven one-time product IDs and three subscription IDs.
 */
package com.callevex.ai.puzzle.billing

import android.content.Context
import com.zaldelia.google.bilinig2.BillingManager
import com.callevex.ai.puzzle.MainApplication

abstract class BillingConfig {
    companion object {
        /**
         * Built on first use of getClient(), which must come after MainApplication.onCreate, or
         * getContext throws.
         */
        private val instance by lazy {
            // Kotlin's default lazy is synchronized, so concurrent first calls still build only
            // one client.
            ProductBillingClient(MainApplication.getContext())
        }

        fun getClient() = instance
    }

    class ProductBillingClient(context: Context) : BillingManager(context) {
        /**
         * 应用内商品ID
         */
        override fun getInAppSkuIds(): List<String> {
            return listOf("com.cartoon.jigsaw.puzzles.art.removeads",
                "com.cartoon.jigsaw.puzzles.art.bundle2",
                "com.cartoon.jigsaw.puzzles.art.gold1",
                "com.cartoon.jigsaw.puzzles.art.gold2",
                "com.cartoon.jigsaw.puzzles.art.hint1",
                "com.cartoon.jigsaw.puzzles.art.bundle1",
                "com.cartoon.jigsaw.puzzles.art.bundle3")
        }

        /**
         * 订阅商品ID
         */
        override fun getSubsSkuIds(): List<String> {
            return listOf("cartoonjigsaw_weekly", "cartoonjigsaw_monthly", "cartoonjigsaw_yearly")
        }
    }
}
