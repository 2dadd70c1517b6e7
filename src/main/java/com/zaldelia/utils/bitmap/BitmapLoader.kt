/*
 * Collects one bitmap request through chained setters; load() then checks a memory cache shared by
 * all loaders and, on a miss, decodes on an I/O thread. Decoding picks the source by type: an
 * asset path string when flagged, a resource Int, a content Uri, or otherwise a file path. When a
 * target size is set, a bounds-only pass first reads the image dimensions to choose inSampleSize.
 * The optional post-processor runs after decoding, and the result callback gets the bitmap on the
 * main thread, or null on error; successful results are cached under the resolved key.
 */
package com.zaldelia.utils.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.text.TextUtils
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.Observer
import app.util.LogUtil
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.min

class BitmapLoader(private val mContext: Context){

    /**
     * Every setter writes to this one object and load reads it, so settings carry over to later
     * load calls on the same loader.
     */
    private var request:BitmapRequest = BitmapRequest()
    companion object{
        fun create(context: Context):BitmapLoader{

            // The application context is kept rather than the caller's, so a loader that outlives
            // an activity does not hold that activity.
            return BitmapLoader(context.applicationContext)

        }

        private val memoryCache:BitmapCache = BitmapCache()
    }

    /**
     * Marks the source as an asset path; setSource leaves isAsset unchanged, so a later string
     * source is still opened from assets.
     */
    open fun setPath(path:String):BitmapLoader{
        request.isAsset = true
        request.source = path
        return this
    }

    @Throws(IOException::class)
    private fun decodeBounds(stream: InputStream, options:BitmapFactory.Options?){
        BitmapFactory.decodeStream(stream,null,options)
        stream.close()
    }

    @Throws(IOException::class)
    private fun decodeStream(stream: InputStream, options:BitmapFactory.Options?):Bitmap{
        // The non-null assertion turns a failed decode, which returns null, into an exception that
        // reaches the observer's onError.
        return BitmapFactory.decodeStream(stream,null,options).also {
            stream.close()
        }!!
    }

    private fun decodeSource(source:Any?,isAsset:Boolean, options:BitmapFactory.Options?):Bitmap{

        // An asset string is recognized only when isAsset is set; any other String falls to the
        // file branch, and a source that is not a String, Int or Uri fails the cast.
        return if(isAsset && source is String){

            val stream = mContext.assets.open(source)

            decodeStream(stream,options)

        }else if(source is Int){

            BitmapFactory.decodeResource(mContext.resources,source,options)

        }else if(source is Uri){

            val uri = source
            mContext.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it,Rect(),options) }

        }else {
            //其余的一律当作文件路径
            val filePath = source as String
            decodeStream(FileInputStream(File(filePath)),options)
        }

    }

    private fun resolveKey():String{
        // With no provider, or when the provider returns null or empty, the key is the source's
        // toString(), so resource Int 42 gives key "42".
        val key = request.keyProvider?.invoke(request.source!!)?.let { it as String }
        return if(TextUtils.isEmpty(key)){
            request.source.toString()
        }else {
            key!!
        }
    }

    open fun load(){

        val key = resolveKey()

        val bitmap:Bitmap? = memoryCache.getCachedBitmap(key)

        if(bitmap!=null){

            // On a cache hit the callback runs right away on the caller's thread rather than being
            // posted to the main thread.
            request.loadResult?.invoke(request.source!!,bitmap)

        }else{

            loadAsync(key)

        }

    }

    open fun setKeyProvider(getKey:((source:Any)->String?)):BitmapLoader{

        request.keyProvider = getKey

        return this
    }

    open fun setLoadResult(loadResult:((source:Any?,bitmap:Bitmap?)->Unit?)):BitmapLoader{
        request.loadResult = loadResult
        return this
    }

    private fun buildOptions(bitmapRequest: BitmapRequest): BitmapFactory.Options? {
        var opt = bitmapRequest.options
        // Sampling is applied only after setSize; otherwise the caller's options, possibly null,
        // pass through. If the caller supplied options, that same object gets inSampleSize.
        if( request.width!=null ){
            if( opt==null ){
                opt = BitmapFactory.Options()
            }
            val inSampleSize = computeSampleSize(bitmapRequest)

            opt.inSampleSize = inSampleSize
        }
        return opt
    }

    private fun computeSampleSize(bitmapRequest: BitmapRequest): Int {
        // A separate bounds-only Options is used so the real decode's options are not left with
        // inJustDecodeBounds set.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        readImageBounds(bitmapRequest.source!!,bitmapRequest.isAsset,options)
        var inSampleSize = 1
        // Example: 4000x3000 with target 1000x1000 gives 4 and 3, and the smaller, 3, keeps the
        // height near its target; 1200x400 gives 1 and 0, and BitmapFactory treats values below 1
        // as 1.
        if( options.outWidth>request.width!! || options.outHeight>request.height!!){
            val sampleWidth = Math.round((options.outWidth.toFloat()) / request.width!!)
            val sampleHeight = Math.round((options.outHeight.toFloat()) / request.height!!)
            inSampleSize = min(sampleWidth,sampleHeight)
        }
        return inSampleSize
    }

    private fun readImageBounds(source: Any?, isAsset: Boolean, options:BitmapFactory.Options?) {
        // Uses the same source dispatch as decodeSource, so bounds are read from the source that
        // will be decoded.
        if (isAsset && source is String) {
            val stream = mContext.assets.open(source as String)
            decodeBounds(stream, options)
        } else if (source is Int) {
            BitmapFactory.decodeResource(mContext.resources, source as Int, options)
        } else if (source is Uri) {
            val uri = source
            val stream = mContext
                .contentResolver.openInputStream(uri)
            BitmapFactory.decodeStream(stream, Rect(), options)
            stream?.close()
        } else {
            val filePath = source as String
            val stream = FileInputStream(File(filePath))
            decodeBounds(stream, options)
        }
    }

    private fun loadAsync(key:String){

        // Only the subscribeOn nearest the source takes effect, so decoding and post-processing
        // both run on an I/O thread; observeOn then delivers to the main thread.
        Observable.just(request)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .map {
                val request = it as BitmapRequest
                val opt = buildOptions(request)

                decodeSource(request.source!!,request.isAsset,opt)
            }.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .map { it } //Identity
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .map { applyPostProcessor(it) }
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .safeSubscribe(object :Observer<Bitmap>{
                override fun onSubscribe(d: Disposable) {}

                override fun onNext(t: Bitmap) {
                    onLoaded(t)
                }

                override fun onError(e: Throwable) {
                    // On any error the callback gets null for the bitmap and nothing is cached.
                    LogUtil.logInfo("loadNoExistBitmap onError", request.source, e.message)
                    request.loadResult?.invoke(request.source!!,null)
                }

                override fun onComplete() {}

                private fun onLoaded(t:Bitmap){
                    // The post-processed bitmap, not the raw decode, is cached under the key
                    // resolved before loading, so later cache hits return it.
                    memoryCache.cacheBitmap(key,t)
                    request.loadResult?.invoke(request.source!!,t)
                }
            })

    }

    private fun applyPostProcessor(t: Bitmap):Bitmap{

        return if(request.postProcessor!=null){

            // If the post-processor returns null, the unprocessed bitmap is kept.
            request.postProcessor!!.invoke(request.source!!,t) ?: t

        }else {
            t
        }

    }

    open fun setPostProcessor(machine:((v:Any,b:Bitmap?)->Bitmap?)):BitmapLoader{
        request.postProcessor = machine
        return this
    }

    open fun setOptions(opt: BitmapFactory.Options):BitmapLoader{
        request.options = opt
        return this
    }

    /**
     * Set both dimensions: once width is set, computeSampleSize also dereferences height.
     */
    open fun setSize(width:Int,height:Int):BitmapLoader{
        request.width = width
        request.height = height
        return this
    }

    /**
     * isAsset is left unchanged; Int resources, Uris and file paths are routed by their type.
     */
    open fun setSource(path: Any):BitmapLoader{
        request.source = path
        return this
    }

}
