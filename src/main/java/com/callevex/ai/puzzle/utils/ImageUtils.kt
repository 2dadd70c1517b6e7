/*
 * Collects app-wide helpers for a puzzle game in one object: Glide image loading with shared
 * request options, canvas and bitmap placement math, view animations, runtime permission checks,
 * ad gating, prop-timer and daily-reward bookkeeping, and navigation. Ad decisions pass through
 * shouldHideBannerAd, isSubscribed and the remote switches read by getRemoteInt, so
 * showInterstitialAd and checkShowInterstitial both stop early for subscribers or when AdConfig's
 * removal flag is set. Prop timers and daily counters live in SPConfig; methods here read them,
 * compare them with System.currentTimeMillis and write them back, so the order of reads and writes
 * inside each method matters. pickImage, restartApp and openUrl start activities only through
 * safeStartActivityForResult or safeStartActivity, which log first and skip null intents.
 */
package com.callevex.ai.puzzle.utils

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.zaldelia.lib.ad.config.AdConfig
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.model.ActivityBean
import com.callevex.ai.puzzle.model.BadgeBean
import com.callevex.ai.puzzle.model.PatternBean
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.ui.activity.EventCardActivity
import com.callevex.ai.puzzle.ui.activity.EventDetailsActivity
import com.callevex.ai.puzzle.ui.activity.EventPuzzleActivity
import com.callevex.ai.puzzle.ui.dialog.RemoveAdDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.dialog.RewardDialog
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.safedk.android.utils.Logger

import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Calendar

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import com.zaldelia.lib.ad.listener.AdListener

import app.util.DateUtil
import app.util.FileUtil
import app.util.PermissionUtil
import app.util.ScreenUtil
import app.config.FilePathHelper
import app.config.GameRules

import ads.manager.AdManager
import ads.manager.EventLogger

import com.callevex.ai.puzzle.data.ContentRepository
import app.download.ImageDownloadManager

import com.callevex.ai.puzzle.ui.glide.PathImageSource
import com.callevex.ai.puzzle.ui.glide.RoundedTransformation

import kotlin.system.exitProcess

object ImageUtils {

    /**
     * Option sets shared by every load in this object. DiskCacheStrategy.RESOURCE stores the
     * decoded, transformed result on disk, and the memory cache stays on.
     */
    private val centerCropOptions: RequestOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop().skipMemoryCache(false)

    private val fitCenterOptions: RequestOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE).fitCenter().skipMemoryCache(false)

    /**
     * Used only when loadImage gets shape 1; RoundedTransformation receives 50 and 0.4f exactly as
     * written here.
     */
    private var roundedOptions: RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).fitCenter()
        .transform(RoundedTransformation(50, 0.4f)).skipMemoryCache(false)

    /**
     * 加载图片
     */
    fun loadImage(context: Context, path: String, imageView: ImageView, fadeIn: Boolean = false, shape: Int = 0) {
        // The path is wrapped in PathImageSource, so Glide handles it as that model type rather
        // than as a plain string.
        val glide = Glide.with(context).load(PathImageSource(path))
        if (fadeIn) {
            // The fade uses the glide_anim animation resource and is set up before the shape
            // options below.
            glide.transition(GenericTransitionOptions.with<Drawable>(R.anim.glide_anim))
        }

        // Only shapes 0 and 1 start a load; any other value leaves the ImageView as it was.
        when (shape) {
            0 -> glide.apply(fitCenterOptions).into(imageView)
            1 -> glide.apply(roundedOptions).into(imageView)
        }
    }

    /**
     * 加载图片，中心等比缩放
     */
    fun loadImageFitCenter(context: Context, path: Any?, imageView: ImageView) {
        // path is Any?, so any model Glide accepts can be passed, such as a string, Uri, File or
        // resource id.
        Glide.with(context).load(path)
            .apply(fitCenterOptions)
            .into(imageView)
    }

    /**
     * 加载图片，中心填充
     */
    fun loadImageCenterCrop(context: Context, path: Any, imageView: ImageView) {
        Glide.with(context).load(path)
            .apply(centerCropOptions)
            .into(imageView)
    }

    fun pickImage(activity: Activity, requestCode: Int) {
        // Opens the system content picker limited to image MIME types; the chosen item comes back
        // to the activity's onActivityResult under requestCode.
        val intent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }
        safeStartActivityForResult(
            activity,
            intent,
            requestCode
        )
    }

    /**
     * Shrinks the text by 2dp for each character beyond four, with a floor of 3dp. Example:
     * 1234567 has 7 characters, delta 3, so 16 - 6 = 10dp on normal screens and 20 - 6 = 14dp on
     * large ones. A minus sign counts as a character.
     */
    fun adjustTextSize(textView: AppCompatTextView, number: Int) {
        val isLargeScreen = ScreenUtil.isLargeScreen()
        var len = number.toString().length
        var baseSize = if (isLargeScreen) 20f else 16f

        if (len > 4) {
            val delta = len - 4
            val reduction = delta * 2f
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxOf(3f, baseSize - reduction))
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseSize)
        }
    }

    /**
     * 重启
     */
    fun restartApp(context: Context, packageManager: PackageManager) {
        // The launch intent may be null; then nothing is started, but the process is still killed
        // below.
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            safeStartActivity(context, this)
        }
        // Runs right after startActivity returns, ending the current process so the app comes back
        // as a fresh process.
        exitProcess(0)
    }

    /**
     * Runs two stages, scale first and then move, and invokes moveCallback after the move ends.
     * toScale is divided by the view's current pixel size, so it acts as a target size: a view 200
     * wide with toScale 100 gets scaleX 0.5. Width and height are divided separately, so a
     * non-square view gets different X and Y factors. The view must already be laid out for width
     * and height to be meaningful.
     */
    fun zoomAndMove(
        view: View,
        toScale: Float,
        toX: Int,
        toY: Int,
        scaleDuration: Long,
        moveDuration: Long,
        moveCallback: Function0<Unit>?
    ) {
        val width = view.width
        val height = view.height
        val scaleX = toScale / width
        val scaleY = toScale / height
        // The x and y properties place the unscaled left and top edges. Scaling pivots on the view
        // center by default, so subtracting half the size puts the center at (toX, toY). width / 2
        // is integer division: a width of 201 subtracts 100.
        val topX = toX.toFloat() - (width / 2)
        val topY = toY.toFloat() - (height / 2)
        val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", scaleX)
        val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", scaleY)
        val scaleAnimatorSet = AnimatorSet().apply {
            playTogether(scaleXAnimator, scaleYAnimator)
            setDuration(scaleDuration)
        }
        val translationXAnimator = ObjectAnimator.ofFloat(view, "x", topX)
        val translationYAnimator = ObjectAnimator.ofFloat(view, "y", topY)
        val translationAnimatorSet = AnimatorSet().apply {
            playTogether(translationXAnimator, translationYAnimator)
            setDuration(moveDuration)
        }
        // Android also calls onAnimationEnd after a cancel, so moveCallback still runs if the move
        // is cancelled.
        translationAnimatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                moveCallback?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        // The move is started from the scale set's end, not by playSequentially, so each stage
        // keeps its own duration.
        scaleAnimatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                translationAnimatorSet.start()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        scaleAnimatorSet.start()
    }

    /**
     * When imageId is nonzero, the bitmap takes on the density that resource was packaged at, so
     * BitmapDrawable scales it as it would scale that resource. With imageId 0 the bitmap keeps
     * its own density.
     */
    fun setViewBackground(view: View, bitmap: Bitmap, imageId: Int) {
        if (imageId != 0) {
            // inJustDecodeBounds makes decodeResource fill options without allocating pixels, so
            // the call is used only for options.inDensity.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(view.resources, imageId, options)
            bitmap.density = options.inDensity
        }
        view.background = BitmapDrawable(view.resources, bitmap)
    }

    /**
     * The cross-multiplied comparison checks aspect ratios without dividing. The larger of the two
     * fit scales is chosen, so the bitmap covers the canvas fully (center crop) and is then
     * centered. Example: canvas 1000x500, bitmap 400x400: 400*500 is not greater than 1000*400, so
     * scale = 1000/400 = 2.5. The bitmap becomes 1000x1000 and is shifted by (0, -250).
     */
    fun computeCenterMatrix(
        canvas: Canvas,
        matrix: Matrix,
        bitmap: Bitmap
    ) {
        val canvasWidth = canvas.width
        val canvasHeight = canvas.height
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        val scale: Float
        if (bitmapWidth * canvasHeight > canvasWidth * bitmapHeight) {
            scale = canvasHeight.toFloat() / bitmapHeight.toFloat()
        } else {
            scale = canvasWidth.toFloat() / bitmapWidth.toFloat()
        }

        matrix.setScale(scale, scale)
        matrix.postTranslate(
            (canvasWidth - bitmapWidth * scale) / 2,
            (canvasHeight - bitmapHeight * scale) / 2
        )
    }

    fun startRotation(view: View, durationMillis: Long = 2500L) {
        // The duration and interpolator set here override whatever the rotate_loop resource
        // declares.
        val rotateAnimation = AnimationUtils.loadAnimation(view.context, R.anim.rotate_loop).apply {
            duration = durationMillis
            interpolator = LinearInterpolator()
        }
        // The animation is assigned, not started directly, so it begins when the view next draws.
        view.animation = rotateAnimation
    }

    /**
     * 显示插屏广告
     * @param listener 广告事件监听器，可为 null
     */
    fun showInterstitialAd(listener: AdListener? = null) {
        // All four checks must pass: ads not hidden, remote switch on, AdManager pacing allows it,
        // and an ad is loaded. If any check fails, nothing is shown and listener is never called.
        if(!shouldHideBannerAd() && isInterstitialAdEnabled() && AdManager.shouldShowInterstitial() && AdManager.isInterstitialLoaded()) {
            AdManager.showInterstitial(listener)
        }
    }

    /**
     * The ad lib keeps an interstitial loaded by itself; the listener hears at once when one is
     * ready, and nothing otherwise.
     */
    fun loadInterstitial(listener: AdListener) {
        if (AdManager.isInterstitialLoaded()) {
            // null is passed as the loaded-ad argument.
            listener.onAdLoaded(null)
        }
    }

    /**
     * Shows the ready interstitial, under the same checks as showInterstitialAd.
     */
    fun showInterstitial(context: Context) {
        showInterstitialAd()
    }

    fun showRemoveAdDialog(context: Context) {
        // Shows a TipDialog with the jis_no_ad string. checkShowInterstitial shows RemoveAdDialog
        // instead.
        TipDialog.create(
            context,
            true,
            context.getString(R.string.jis_no_ad)
        )
    }

    /**
     * Extends an unlimited-use window only for prop ids 10002, 10003 and 10006; other ids do
     * nothing. If the stored end time has already passed, the window restarts from now; otherwise
     * duration is added to the time still left. Example: with 5 minutes left, adding 10 minutes
     * leaves 15; with an expired end time, it ends 10 minutes from now.
     */
    fun addPropDuration(propId: Int, duration: Long) {
        when (propId) {
            10002 -> {
                val unlimitPropTime = SPConfig.PROP_HINT_UNLIMITED_END_TIME
                var unlimitTime = unlimitPropTime.value
                unlimitPropTime.value = if(unlimitTime < System.currentTimeMillis()) System.currentTimeMillis() + duration else unlimitTime + duration
                // After each window update, the matching SPConfig add call is made with 0 and
                // true, so no extra count is added.
                SPConfig.addTip(0, true)
            }
            10003 -> {
                val unlimitPropTime = SPConfig.PROP_IMG_UNLIMITED_END_TIME
                var unlimitTime = unlimitPropTime.value
                unlimitPropTime.value = if(unlimitTime < System.currentTimeMillis()) System.currentTimeMillis() + duration else unlimitTime + duration
                SPConfig.addGameAlphaTool(0, true)
            }
            10006 -> {
                val unlimitPropTime = SPConfig.PROP_QUADRANT_UNLIMITED_END_TIME
                var unlimitTime = unlimitPropTime.value
                unlimitPropTime.value = if(unlimitTime < System.currentTimeMillis()) System.currentTimeMillis() + duration else unlimitTime + duration
                SPConfig.addQuadrant(0, true)
            }
        }
    }

    /**
     * 缓存徽章的图片
     * @param bean 徽章
     */
    fun cacheBadgeImage(bean: BadgeBean) {
        // Downloads only when the badge image is not already stored. The tag comes from the badge
        // id, and both the URL and the local path come from the icon name.
        if (!bean.isExistImg) {
            ImageDownloadManager.download(
                ImageDownloadManager.badgeTag(bean.id.toString()),
                GameRules.getBadgeUrl(bean.icon),
                FilePathHelper.badgePath(bean.icon)
            )
        }
    }

    /**
     * Needs READ_MEDIA_IMAGES and CAMERA on API 33 and up, and write storage, read storage and
     * CAMERA below that. The callback always runs before returning: true if everything is already
     * granted, otherwise false, even when a request was just launched. The real outcome of a
     * request arrives later through onRequestPermissionsResult with requestCode.
     */
    fun requestMediaPermissions(
        activity: Activity,
        requestCode: Int,
        requestIfDenied: Boolean,
        callback: Function1<Boolean, Unit>
    ) {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            val hasImg = PermissionUtil.hasPermission(
                activity,
                Manifest.permission.READ_MEDIA_IMAGES
            )
            val hasCamera = PermissionUtil.hasPermission(
                activity,
                Manifest.permission.CAMERA
            )
            val isGranted = hasImg && hasCamera
            if (isGranted) {
                callback.invoke(true)
            } else {
                if(requestIfDenied) {
                    PermissionUtil.requestPermissions(
                        activity,
                        requestCode,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.CAMERA
                    )
                }
                callback.invoke(false)
            }
            // Returns so the legacy storage checks below never run on API 33 and up.
            return
        }

        val hasWrite = PermissionUtil.hasPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val hasRead = PermissionUtil.hasPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val hasCamera = PermissionUtil.hasPermission(
            activity,
            Manifest.permission.CAMERA
        )
        val isGranted = hasWrite && hasRead && hasCamera
        if (isGranted) {
            callback.invoke(true)
        } else {
            if(requestIfDenied) {
                // Below API 23 the request goes through ActivityCompat, which on those versions
                // reports install-time grants instead of showing a dialog.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                        ), requestCode
                    )
                } else {
                    PermissionUtil.requestPermissions(
                        activity,
                        requestCode,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    )
                }
            }
            callback.invoke(false)
        }
    }

    /**
     * Same flow as requestMediaPermissions without the camera: READ_MEDIA_IMAGES alone on API 33
     * and up, and both external-storage permissions below. The callback again gets false right
     * away whenever a request is launched.
     */
    fun requestStoragePermissions(
        activity: Activity,
        requestCode: Int,
        requestIfDenied: Boolean,
        callback: Function1<Boolean, Unit>
    ) {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            val isGranted = PermissionUtil.hasPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
            if(isGranted) {
                callback.invoke(true)
            } else {
                if(requestIfDenied) {
                    PermissionUtil.requestPermissions(activity, requestCode, Manifest.permission.READ_MEDIA_IMAGES)
                }
                callback.invoke(false)
            }
            return
        }

        val hasWrite = PermissionUtil.hasPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val hasRead = PermissionUtil.hasPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val isGranted = hasWrite && hasRead

        if(isGranted) {
            callback.invoke(true)
        } else {
            if(requestIfDenied) {
                if (sdkInt < Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), requestCode
                    )
                } else {
                    PermissionUtil.requestPermissions(
                        activity, requestCode,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                }
            }
            callback.invoke(false)
        }
    }

    /**
     * Does not show an interstitial. It counts calls per day in SPConfig and shows RemoveAdDialog
     * on the 4th and 8th call of a day. It stops counting entirely once the dialog's day counter
     * is above 2.
     */
    fun checkShowInterstitial(context: Context) {
        if(shouldHideBannerAd()) {
            return
        }
        //去广告弹窗展示天数上限
        var eventDonSum = SPConfig.SHOW_REMOVE_AD_EVENT_DAY_SUM.value!!
        // SHOW_REMOVE_AD_EVENT_DAY_SUM grows by at most one per display window, so after it passes
        // 2 the method returns at once and the daily counter freezes.
        if(eventDonSum > 2) return
        var todayDone = SPConfig.TODAY_SHOW_INTERSTITIAL_SUM.value
        var lastTime = SPConfig.LAST_SHOW_INTERSTITIAL_TIME.value!!
        //根据时间，计算显示次数
        if(DateUtil.relativeDayCategory(lastTime) == 2) {
            todayDone = 0
            SPConfig.LAST_SHOW_INTERSTITIAL_TIME.value = System.currentTimeMillis()
        }
        // Pre-increment: the first call after a reset stores 1, so the dialog condition below sees
        // the count after this call.
        SPConfig.TODAY_SHOW_INTERSTITIAL_SUM.value = ++todayDone
        // Example: calls 1 to 3 of a day only count, call 4 shows the dialog, and call 8 shows it
        // again. Calls beyond 8 never match.
        if(todayDone == 4 || todayDone == 8) {
            val unlimitPropTime = SPConfig.SHOW_REMOVE_AD_EVENT_LAST_TIME
            var lastTime = unlimitPropTime.value
            // The day counter and its timestamp change only when relativeDayCategory returns 2 for
            // the previous display time; the event log and dialog below run either way.
            if(DateUtil.relativeDayCategory(lastTime) == 2) {
                SPConfig.SHOW_REMOVE_AD_EVENT_LAST_TIME.value = System.currentTimeMillis()
                SPConfig.SHOW_REMOVE_AD_EVENT_DAY_SUM.value = ++eventDonSum
            }
            EventLogger.logEvent("shop_count", "product_click",
                "pd_removeadevent_display_auto")
            RemoveAdDialog.show(context)
        }
    }

    /**
     * Removes every fragment the manager holds in one transaction. commitNowAllowingStateLoss runs
     * it synchronously and does not throw after state has been saved, but then the removal may be
     * lost when state is restored.
     */
    fun removeAllFragments(fragmentManager: FragmentManager) {
        val fragments = fragmentManager.fragments
        if (fragments.isEmpty()) return

        val transaction = fragmentManager.beginTransaction()
        for (fragment in fragments) {
            transaction.remove(fragment)
        }
        transaction.commitNowAllowingStateLoss()
    }

    /**
     * Same single-transaction removal as removeAllFragments, but only for the caller's list; an
     * empty list returns before a transaction is opened.
     */
    fun removeFragments(fragmentManager: FragmentManager, fragments: List<Fragment>) {
        if (fragments.isEmpty()) return
        val transaction = fragmentManager.beginTransaction()
        for (fragment in fragments) {
            transaction.remove(fragment)
        }
        transaction.commitNowAllowingStateLoss()
    }

    fun openActivityBean(context: Context, activityBean: ActivityBean) {
        // Type 1 opens the card screen, 0 the details screen and 2 the puzzle screen. Only types 1
        // and 2 log event_click with the id, and any other type does nothing.
        when (activityBean.type) {
            1 -> {
                EventLogger.logEvent("event_click", "event_click", activityBean.id)
                EventCardActivity.newInstance(context, activityBean.id)
            }
            0 -> {
                EventDetailsActivity.start(context, activityBean.id)
            }
            2 -> {
                EventLogger.logEvent("event_click", "event_click", activityBean.id)
                EventPuzzleActivity.launch(context, activityBean.id)
            }
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun decryptAes(data: ByteArray, keyStr: String, ivStr: String): ByteArray {
        // The key and IV are the UTF-8 bytes of the given strings. Their byte lengths must suit
        // CipherKeys.keyAlgorithm and CipherKeys.transformation, or init throws one of the
        // declared exceptions.
        val keySpec = SecretKeySpec(keyStr.toByteArray(Charsets.UTF_8), CipherKeys.keyAlgorithm)
        val ivSpec = IvParameterSpec(ivStr.toByteArray(Charsets.UTF_8))
        val cipher = Cipher.getInstance(CipherKeys.transformation)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        return cipher.doFinal(data)
    }

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Reads the whole file, decrypts it with the key and IV from CipherKeys, and decodes the
     * plaintext as an image. A null read fails at the first !! with a NullPointerException, not an
     * IOException. Bytes that BitmapFactory cannot decode fail at the final !!.
     */
    fun loadEncryptedBitmap(path: String): Bitmap {
        val encryptedBytes = FileUtil.readBytesFromPath(path)!!
        val decryptedBytes = decryptAes(encryptedBytes, CipherKeys.key, CipherKeys.iv)
        val inputStream = ByteArrayInputStream(decryptedBytes)
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        return bitmap!!
    }

    fun adjustSaturation(color: Int, factor: Float): Int {
        val hsv = FloatArray(3)
        // Only the RGB channels are extracted. HSVToColor returns a fully opaque color, so any
        // input alpha is dropped.
        val r = color shr 16 and 0xFF
        val g = color shr 8 and 0xFF
        val b = color and 0xFF

        Color.RGBToHSV(r, g, b, hsv)
        // The factor is clamped to 0..1, so saturation can only go down. Example: pure red
        // (saturation 1) with factor 0.5 becomes saturation 0.5, while factor 2 leaves it
        // unchanged.
        hsv[1] *= factor.coerceIn(0f, 1f)
        return Color.HSVToColor(hsv)
    }

    fun drawBitmapRegion(
        canvas: Canvas,
        image: Bitmap,
        sx: Int,
        sy: Int,
        dx: Int,
        dy: Int,
        w: Int,
        h: Int,
        paint: Paint?
    ) {
        // Source and destination are the same w x h size, so the block is copied unscaled from
        // (sx, sy) to (dx, dy). paint may be null.
        val src = Rect(sx, sy, sx + w, sy + h)
        val dst = Rect(dx, dy, dx + w, dy + h)
        canvas.drawBitmap(image, src, dst, paint)
    }

    fun drawNinePatchFrame(
        context: Context,
        imagePath: String,
        canvas: Canvas
    ) {
        // inScaled is false, so the pixels and nine-patch chunk keep their file size and the
        // density fields set here cause no scaling.
        val options = BitmapFactory.Options().apply {
            inScaled = false
            inDensity = DisplayMetrics.DENSITY_DEFAULT
            inTargetDensity = DisplayMetrics.DENSITY_HIGH
        }

        // Returns quietly when the file does not decode or has no valid nine-patch chunk, so
        // nothing is drawn.
        val patchBitmap = BitmapFactory.decodeFile(imagePath, options) ?: return
        if (!NinePatch.isNinePatchChunk(patchBitmap.ninePatchChunk)) return

        val canvasWidth = canvas.width
        val canvasHeight = canvas.height
        val scaleX = canvasWidth * 1f / patchBitmap.width
        val scaleY = canvasHeight * 1f / patchBitmap.height
        // The smaller of the two scales fits the patch inside the canvas while keeping its aspect
        // ratio.
        val scale = minOf(scaleX, scaleY)

        val matrix = Matrix()
        // The rectangle starts at the bitmap's own size centered on the canvas and is then scaled
        // about the canvas center. Example: canvas 1000x800, patch 100x50: scale = min(10, 16) =
        // 10, so (450,375,550,425) maps to (0,150,1000,650).
        val dstRect = RectF(
            (canvasWidth - patchBitmap.width) / 2f,
            (canvasHeight - patchBitmap.height) / 2f,
            (canvasWidth + patchBitmap.width) / 2f,
            (canvasHeight + patchBitmap.height) / 2f
        )

        matrix.setScale(scale, scale, canvasWidth / 2f, canvasHeight / 2f)
        matrix.mapRect(dstRect)

        val ninePatch = NinePatch(patchBitmap, patchBitmap.ninePatchChunk, null)
        ninePatch.draw(canvas, dstRect)
        // The bitmap is recycled right after drawing, so this NinePatch must not be used again.
        patchBitmap.recycle()
    }

    fun drawCornerBitmap(
        context: Context,
        padding: Float,
        canvas: Canvas,
        resId: Int
    ) {
        val bitmap = BitmapFactory.decodeResource(context.resources, resId)
        // The bitmap is scaled to a quarter of the canvas width, keeping its aspect ratio. It is
        // then placed at the bottom-right corner, inset by padding on both axes. Example: canvas
        // 800 wide, bitmap 100 wide gives scale 2, so it is 200 px wide with its left edge at 600
        // - padding.
        val scale = (canvas.width / 4f) / bitmap.width
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                canvas.width - padding - bitmap.width * scale,
                canvas.height - bitmap.height * scale - padding
            )
        }
        canvas.drawBitmap(bitmap, matrix, null)
        // The decoded bitmap is local to this call and is recycled as soon as it is drawn.
        bitmap.recycle()
    }

    /**
     * Changes the pattern in place, rounding each value separately with Math.round, so calling it
     * twice compounds the scale. largeSourceRect has only its size scaled, and cut items only
     * their centers; the other lists have position and size scaled.
     */
    fun scalePattern(pattern: PatternBean, scale: Float) {
        pattern.largeSourceRect.apply {
            w = Math.round(w * scale)
            h = Math.round(h * scale)
        }

        pattern.sourceSizeList.forEach {
            it.h = Math.round(it.h * scale)
            it.w = Math.round(it.w * scale)
            it.x = Math.round(it.x * scale)
            it.y = Math.round(it.y * scale)
        }

        pattern.pieceCutItemList.forEach {
            it.xCenter = Math.round(it.xCenter * scale)
            it.yCenter = Math.round(it.yCenter * scale)
        }

        pattern.maskComponentRectList.forEach {
            it.h = Math.round(it.h * scale)
            it.w = Math.round(it.w * scale)
            it.x = Math.round(it.x * scale)
            it.y = Math.round(it.y * scale)
        }

        pattern.splitComponentRectList.forEach {
            it.h = Math.round(it.h * scale)
            it.w = Math.round(it.w * scale)
            it.x = Math.round(it.x * scale)
            it.y = Math.round(it.y * scale)
        }
    }

    fun getPatternFilePaths(puzzleType: Int, highDpi: Boolean): Array<String> {
        // Only Grid_36 and Grid_64 with highDpi use the 960 files; every other case uses 1920.
        // Example: a type other than those two, with highDpi true, still resolves to
        // config-<type>-1920.json.
        val scale = when {
            (puzzleType != PuzzleView.PuzzleType.Grid_36.value && puzzleType != PuzzleView.PuzzleType.Grid_64.value) -> 1920
            highDpi -> 960
            else -> 1920
        }

        // Order is config, mask, split, so callers depend on this array's index positions.
        return arrayOf(
            String.format("pattern/config/config-%d-%d.json", puzzleType, scale),
            String.format("pattern/mask/mask-%d-%d.json", puzzleType, scale),
            String.format("pattern/split/split-%d-%d.json", puzzleType, scale)
        )
    }

    @Throws(IOException::class)
    fun readRawResource(context: Context, rawResId: Int): ByteArray {
        val inputStream = context.resources.openRawResource(rawResId)
        // readBytes loads the whole raw resource into memory in one array.
        val bytes = inputStream.readBytes()
        inputStream.close()
        return bytes
    }

    /**
     * duration is in milliseconds and is cut down to whole seconds. Example: 3,725,000 ms is 3725
     * s, which is 1 h 2 min 5 s, giving "01:02:05", or "62:05" without hours. Fields are padded to
     * two digits but not capped, so minutes can exceed 59 when hours are left out.
     */
    fun formatDuration(duration: Long, includeHours: Boolean = true): String {
        val totalSeconds = duration / 1000
        return if (includeHours) {
            val totalMinutes = totalSeconds / 60
            val hours = (totalMinutes / 60).toInt()
            val minutes = (totalMinutes - hours * 60).toInt()
            val seconds = (totalSeconds - totalMinutes * 60).toInt()
            "${if (hours < 10) "0$hours" else hours.toString()}:" +
                    "${if (minutes < 10) "0$minutes" else minutes.toString()}:" +
                    "${if (seconds < 10) "0$seconds" else seconds.toString()}"
        } else {
            val minutes = (totalSeconds / 60).toInt()
            val seconds = (totalSeconds - minutes * 60).toInt()
            "${if (minutes < 10) "0$minutes" else minutes.toString()}:" +
                    "${if (seconds < 10) "0$seconds" else seconds.toString()}"
        }
    }

    fun getRemoteInt(key: String, default: Int): Int {
        val value = AdManager.getRemoteConfig().getString(key)
        // An empty or non-numeric string falls back to default. Example: "abc" or " 2"
        // (toIntOrNull does not trim spaces) both return default.
        return if (!TextUtils.isEmpty(value)) value.toIntOrNull() ?: default else default
    }

    fun getTodayStart(): Calendar {
        // A new Calendar in the default time zone, set to local midnight of today, so callers may
        // change it freely.
        val calendar = Calendar.getInstance()
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return calendar
    }

    /**
     * 获取View中心点
     */
    fun getViewCenter(view: View): IntArray {
        // getLocationOnScreen gives the top-left corner in screen pixels, and half the size is
        // added with integer division.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return intArrayOf(
            location[0] + view.width / 2,
            location[1] + view.height / 2
        )
    }

    /**
     * VIP每日奖励：当天未领取时发放道具并弹出奖励弹窗，否则直接回调
     */
    fun claimVipReward(context: Context, callback: Function0<Unit>) {
        // Non-subscribers and anyone who already claimed in the current window go straight to the
        // callback. Otherwise it grants prop 10001 x50 and 10002 x30 through
        // GameRules.applyReward. It stores the claim time before showing the dialog and hands
        // callback to RewardDialog instead of calling it here.
        if(isSubscribed()) {
            val lastTime = SPConfig.VIP_REWARD_TIME.value!!
            if(DateUtil.relativeDayCategory(lastTime) == 2) {
                val propItems = arrayListOf(
                    PropItem().apply {
                        propId = 10001
                        count = 50
                    },
                    PropItem().apply {
                        propId = 10002
                        count = 30
                    }
                )
                propItems.forEach {
                    GameRules.applyReward(it.propId, it.count, 0, false)
                }
                SPConfig.VIP_REWARD_TIME.value = System.currentTimeMillis()
                EventLogger.logEvent("click_other", "click_other", "event_vip_reward")
                RewardDialog.showReward(context, propItems, callback)
                return
            }
        }
        callback.invoke()
    }

    /**
     * 是否显示底部Banner广告
     * 开关是否开启
     */
    fun isBannerAdEnabled(): Boolean {
        // A missing or unparsable remote value defaults to 1, so the banner is enabled; any other
        // number turns it off.
        return getRemoteInt("banner_ad_36", 1) == 1
    }

    /**
     * 是否插屏广告开关
     */
    fun isInterstitialAdEnabled(): Boolean {
        // Same default-to-1 rule as isBannerAdEnabled, under its own remote key.
        return getRemoteInt("interstitial_ad_36", 1) == 1
    }

    /**
     * 是否解锁该图片
     */
    fun isImageUnlocked(bean: ImageInfoBean?): Boolean {
        // Checks run in order: null is locked, any atlasId other than "-1" is unlocked, and empty
        // daily data unlocks everything. The first image of the first daily entry is unlocked, and
        // anything else depends on a stored purchase. The first daily entry's list must not be
        // empty, or indexing throws.
        if(bean == null) return false
        if(bean.atlasId != "-1") return true
        if(ContentRepository.getDailyData().isEmpty()) return true
        if(ContentRepository.getDailyData()[0].list[0].imageId == bean.imageId) {
            return true
        }
        return SPConfig.isBuyImage(bean.imageId)
    }

    /**
     * 网络是否连接
     */
    fun isNetworkConnected(context: Context): Boolean {
        // Uses the application context, and returns true only when there is an active network that
        // reports itself connected.
        val info = (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return info != null && info.isConnected
    }

    /**
     * 赛事下，第一次是否结束游戏
     */
    fun isFirstEventPlay(): Boolean {
        // True until EVENT_PLAY_DONE_SUM reaches 1.
        return SPConfig.EVENT_PLAY_DONE_SUM.value() < 1
    }

    /**
     * 道具是否无限制
     */
    fun isPropUnlimited(propId: Int): Boolean {
        // Reading also writes: an expired window has its stored end time reset to 0. Example: an
        // end time 1000 ms in the past returns false and stores 0. Prop 10006 is always unlimited
        // for subscribers without touching its stored time, and unknown ids return false.
        return when (propId) {
            10002 -> {
                var unlimitTime = SPConfig.PROP_HINT_UNLIMITED_END_TIME.value
                var isAvailable = unlimitTime > System.currentTimeMillis()
                if(!isAvailable) {
                    SPConfig.PROP_HINT_UNLIMITED_END_TIME.value = 0
                }
                return isAvailable
            }
            10003 -> {
                var unlimitTime = SPConfig.PROP_IMG_UNLIMITED_END_TIME.value
                var isAvailable = unlimitTime > System.currentTimeMillis()
                if(!isAvailable) {
                    SPConfig.PROP_IMG_UNLIMITED_END_TIME.value = 0
                }
                isAvailable
            }
            10006 -> {
                if(isSubscribed()) return true
                var unlimitTime = SPConfig.PROP_QUADRANT_UNLIMITED_END_TIME.value
                var isAvailable = unlimitTime > System.currentTimeMillis()
                if(!isAvailable) {
                    SPConfig.PROP_QUADRANT_UNLIMITED_END_TIME.value = 0
                }
                return isAvailable
            }
            else -> false
        }
    }

    /**
     * 是否隐藏广告,vip，去广告
     */
    fun shouldHideBannerAd(): Boolean {
        // Subscribers always hide ads. Otherwise the AdConfig removal flag decides, and this same
        // check also gates interstitials in showInterstitialAd and checkShowInterstitial.
        if(isSubscribed()) return true
        return AdConfig.GAME_BUG_IN_APP_REMOVE_BANNER_AD.value
    }

    /**
     * 内存是否用完了
     */
    fun isLowMemory(context: Context):Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // lowMemory is the system-wide state ActivityManager reports, not this app's own memory
        // use.
        return memoryInfo.lowMemory
    }

    /**
     * 是否是VIP
     */
    fun isSubscribed(): Boolean {
        return AdConfig.IS_SUBSCRIBE.value
    }

    fun openUrl(context: Context, url: String): Boolean {
        try {
            var fixeUrl = url
            if(!url.contains("http")) {
                fixeUrl = "https://$url"
            }
            val uri = Uri.parse(fixeUrl)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            // Returns true once the start call returns. Any exception, such as no app handling
            // ACTION_VIEW, is caught and returns false.
            safeStartActivity(context, intent)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    // 记录日志后启动页面，intent为空时不启动
    @JvmStatic
    fun safeStartActivityForResult(activity: Activity, intent: Intent?, requestCode: Int) {
        // The log line is written before the null check, so it also appears for null intents.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
        if (intent == null) {
            return
        }
        activity.startActivityForResult(intent, requestCode)
    }

    // 记录日志后启动页面，intent为空时不启动
    @JvmStatic
    fun safeStartActivity(context: Context, intent: Intent?) {
        // Logs, then starts the intent only when it is not null; any exception from startActivity
        // reaches the caller.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }
}
