package com.zaldelia.utils.bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * What a BitmapLoader loads and how: the source (an asset name, a resource id, a Uri or a file
 * path), the decode options or target size, the cache key, the post-processor and the callback.
 */
class BitmapRequest {
    var isAsset = false
    var source: Any? = null
    var keyProvider: ((Any) -> String?)? = null
    var loadResult: ((Any?, Bitmap?) -> Unit?)? = null
    var postProcessor: ((Any, Bitmap?) -> Bitmap?)? = null
    var options: BitmapFactory.Options? = null
    var width: Int? = null
    var height: Int? = null
}
