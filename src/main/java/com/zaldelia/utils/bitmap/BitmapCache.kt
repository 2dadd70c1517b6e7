/*
 * Keeps decoded bitmaps in one LRU cache shared by every BitmapCache instance, keyed by string and
 * sized by each bitmap's byte count.
 */
package com.zaldelia.utils.bitmap

import android.graphics.Bitmap
import android.util.LruCache

class BitmapCache {
    companion object{
        // Capped before the Int conversion: a heap limit of 2 GB or more would wrap negative.
        private val maxMemory = Runtime.getRuntime().maxMemory().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

        /**
         * The budget is an eighth of the heap limit in bytes, matching the units sizeOf returns;
         * for example, a 256 MB limit gives a 32 MB cache.
         */
        private val cache:BitmapLruCache =  BitmapLruCache(maxMemory/8)
    }

    class BitmapLruCache(maxSize:Int):LruCache<String,Bitmap>(maxSize){
        override fun sizeOf(key: String, value: Bitmap): Int {
            return getBitmapSize(key,value)
        }

        /**
         * 返回Bitmap占用的内存字节数.
         */
        protected fun getBitmapSize(key:String,value:Bitmap):Int{
            return value.byteCount
        }
    }

    open fun getCachedBitmap(key: String): Bitmap? {
        return cache.get(key)
    }


    open fun cacheBitmap(key: String, bitmap:Bitmap) {
        // Only the first bitmap for a key is stored; a later call with the same key is ignored
        // while that entry is still cached.
        if (getCachedBitmap(key)==null) {
            cache.put(key, bitmap)
        }
    }
}
