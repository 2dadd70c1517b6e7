/*
 * Keeps pending billing callbacks in keyed maps, one map per operation, with the acknowledge,
 * query and purchase-result maps split by the sku types "inapp" and "subs". A caller registers a
 * callback under a key, and a later fire call for the same operation and sku type delivers one
 * outcome to every callback waiting there. Each fire method copies the callbacks, clears their
 * map, then invokes them, so each registration runs at most once. A skuType other than "inapp" or
 * "subs" is ignored on registration, and firing with it invokes and clears nothing.
 * removeCallbacksForKey cancels one key across all maps, and clearAllCallbacks drops everything
 * without invoking it.
 */
package app.billing

class PurchaseCallbackRegistry {
    /**
     * Holds at most one entry, because setPurchaseCallback clears the map before storing.
     */
    private val purchaseCallbacks = HashMap<String, (Boolean, String, List<*>) -> Unit>()
    private val subsAcknowledgeCallbacks = HashMap<String, (Boolean, String, List<*>) -> Unit>()
    private val inappAcknowledgeCallbacks = HashMap<String, (Boolean, String, List<*>) -> Unit>()
    private val subsQueryCallbacks = HashMap<String, (Boolean, String, List<*>) -> Unit>()
    private val inappQueryCallbacks = HashMap<String, (Boolean, String, List<*>) -> Unit>()
    private val subsPurchaseResultCallbacks = HashMap<String, (Boolean, String, List<*>) -> Unit>()
    private val inappPurchaseResultCallbacks = HashMap<String, (Boolean, String, List<*>) -> Unit>()
    private val genericCallbacks = HashMap<String, (Boolean, String) -> Unit>()
    private val pendingCallbacks = HashMap<String, (Boolean, String, List<*>) -> Unit>()

    /**
     * Removes entries through the iterator, which avoids a ConcurrentModificationException during
     * the scan. Since HashMap keys are unique, at most one entry goes. The generic V lets it serve
     * both callback shapes.
     */
    private fun <V> removeEntriesMatching(map: HashMap<String, V>, key: String) {
        val iterator = map.entries.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().key == key) {
                iterator.remove()
            }
        }
    }

    /**
     * Replaces any earlier generic callback stored under the same key. Unlike most other maps
     * here, generic callbacks are not split by sku type.
     */
    fun addGenericCallback(key: String, callback: (Boolean, String) -> Unit) {
        genericCallbacks[key] = callback
    }

    // Only one purchase callback is kept at a time.
    fun setPurchaseCallback(key: String, callback: (Boolean, String, List<*>) -> Unit) {
        // A second call with a new key drops the earlier callback without ever invoking it.
        purchaseCallbacks.clear()
        purchaseCallbacks[key] = callback
    }

    /**
     * For example, skuType "inapp" with key "a" stores only in the inapp map, and a later "a"
     * replaces it.
     */
    fun addPurchaseResultCallback(skuType: String, key: String, callback: (Boolean, String, List<*>) -> Unit) {
        if (skuType == "inapp") {
            inappPurchaseResultCallbacks[key] = callback
        } else if (skuType == "subs") {
            subsPurchaseResultCallbacks[key] = callback
        }
    }

    fun addQueryCallback(key: String, skuType: String, callback: (Boolean, String, List<*>) -> Unit) {
        if (skuType == "subs") {
            subsQueryCallbacks[key] = callback
        } else if (skuType == "inapp") {
            inappQueryCallbacks[key] = callback
        }
    }

    fun addAcknowledgeCallback(key: String, skuType: String, callback: (Boolean, String, List<*>) -> Unit) {
        if (skuType == "subs") {
            subsAcknowledgeCallbacks[key] = callback
        } else if (skuType == "inapp") {
            inappAcknowledgeCallbacks[key] = callback
        }
    }

    fun fireGenericCallbacks(success: Boolean, msg: String) {
        // The snapshot and clear come before any invocation, so a callback that registers again
        // lands in the emptied map and waits for the next fire. Call order follows HashMap
        // iteration, not registration order.
        val callbacks = ArrayList<(Boolean, String) -> Unit>()
        callbacks.addAll(genericCallbacks.values)
        genericCallbacks.clear()
        for (callback in callbacks) {
            callback(success, msg)
        }
    }

    fun firePurchaseCallbacks(success: Boolean, msg: String, purchases: List<Any?>) {
        val callbacks = ArrayList<(Boolean, String, List<*>) -> Unit>()
        callbacks.addAll(purchaseCallbacks.values)
        purchaseCallbacks.clear()
        for (callback in callbacks) {
            callback(success, msg, purchases)
        }
    }

    /**
     * For example, firing for "subs" runs and clears only the subs callbacks, and the inapp ones
     * keep waiting.
     */
    fun firePurchaseResultCallbacks(skuType: String, success: Boolean, msg: String, purchases: List<Any?>) {
        val callbacks = ArrayList<(Boolean, String, List<*>) -> Unit>()
        if (skuType == "inapp") {
            callbacks.addAll(inappPurchaseResultCallbacks.values)
            inappPurchaseResultCallbacks.clear()
        } else if (skuType == "subs") {
            callbacks.addAll(subsPurchaseResultCallbacks.values)
            subsPurchaseResultCallbacks.clear()
        }
        for (callback in callbacks) {
            callback(success, msg, purchases)
        }
    }

    fun fireQueryCallbacks(skuType: String, success: Boolean, msg: String, purchases: List<Any?>) {
        val callbacks = ArrayList<(Boolean, String, List<*>) -> Unit>()
        if (skuType == "subs") {
            callbacks.addAll(subsQueryCallbacks.values)
            subsQueryCallbacks.clear()
        } else if (skuType == "inapp") {
            callbacks.addAll(inappQueryCallbacks.values)
            inappQueryCallbacks.clear()
        }
        for (callback in callbacks) {
            callback(success, msg, purchases)
        }
    }

    fun fireAcknowledgeCallbacks(skuType: String, success: Boolean, msg: String, purchases: List<Any?>) {
        val callbacks = ArrayList<(Boolean, String, List<*>) -> Unit>()
        if (skuType == "subs") {
            callbacks.addAll(subsAcknowledgeCallbacks.values)
            subsAcknowledgeCallbacks.clear()
        } else if (skuType == "inapp") {
            callbacks.addAll(inappAcknowledgeCallbacks.values)
            inappAcknowledgeCallbacks.clear()
        }
        for (callback in callbacks) {
            callback(success, msg, purchases)
        }
    }

    /**
     * Covers all nine maps, so a key is cancelled whatever operation or sku type it was registered
     * under.
     */
    fun removeCallbacksForKey(key: String) {
        removeEntriesMatching(purchaseCallbacks, key)
        removeEntriesMatching(subsAcknowledgeCallbacks, key)
        removeEntriesMatching(inappAcknowledgeCallbacks, key)
        removeEntriesMatching(subsQueryCallbacks, key)
        removeEntriesMatching(inappQueryCallbacks, key)
        removeEntriesMatching(subsPurchaseResultCallbacks, key)
        removeEntriesMatching(inappPurchaseResultCallbacks, key)
        removeEntriesMatching(genericCallbacks, key)
        removeEntriesMatching(pendingCallbacks, key)
    }

    fun clearAllCallbacks() {
        purchaseCallbacks.clear()
        subsAcknowledgeCallbacks.clear()
        inappAcknowledgeCallbacks.clear()
        subsQueryCallbacks.clear()
        inappQueryCallbacks.clear()
        inappPurchaseResultCallbacks.clear()
        subsPurchaseResultCallbacks.clear()
        genericCallbacks.clear()
        pendingCallbacks.clear()
    }
}
