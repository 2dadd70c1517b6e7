package app.download

import android.os.Handler
import android.os.Looper
import app.config.PuzzleExtra
import com.callevex.ai.puzzle.MainApplication
import com.zaldelia.download.model.DownloadBean
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent

/**
 * Fetches one picture, banner, badge or skin icon in the background. Each download carries a tag
 * "<kind>:<id>"; once the file is stored, "image_download_done_change" is posted on the main
 * thread with the tag in a PuzzleExtra, and each screen picks the tags of its own kind. A failed
 * download posts nothing: the screen keeps its placeholder and asks again on its next bind.
 */
object ImageDownloadManager {

    const val EVENT_DONE = "image_download_done_change"

    private const val IMAGE = "image:"
    private const val ATLAS = "atlas:"
    private const val SKIN = "skin:"
    private const val BADGE = "badge:"
    private const val ACTIVITY = "activity:"
    private const val DAILY = "daily:"
    private const val PVP = "pvp:"

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun download(tag: String, url: String, savePath: String) {
        DownloadTask.with(MainApplication.getContext()).url(url).level(DownloadBean.LEVEL.HIGH)
            .savePath(savePath).tag(tag).listener(object : DownloadListener {
                override fun onComplete(name: String?, savePath: String?, tag: Any?) {
                    // A file already stored completes at once on the calling thread, maybe inside a bind.
                    mainHandler.post { RxBus.getInstance().post(RxBusEvent(EVENT_DONE, PuzzleExtra().apply { this.tag = tag })) }
                }
            }).start()
    }

    /** A picture's preview (preview4), by image id. */
    fun imageTag(imageId: String) = IMAGE + imageId

    /** An album's preview (preview4), by atlas id. */
    fun atlasTag(atlasId: String) = ATLAS + atlasId

    fun skinTag(skinId: String) = SKIN + skinId

    fun badgeTag(badgeId: String) = BADGE + badgeId

    /** An event's icon or a home banner (banner3), by event id. */
    fun activityTag(activityId: String) = ACTIVITY + activityId

    /** A monthly daily banner (banner3), by its key. */
    fun dailyTag(key: String) = DAILY + key

    /** A battle card's preview, by card id. */
    fun pvpTag(pvpId: String) = PVP + pvpId

    fun isImageTag(tag: Any?) = (tag as? String)?.startsWith(IMAGE) == true

    fun isAtlasTag(tag: Any?) = (tag as? String)?.startsWith(ATLAS) == true

    fun isSkinTag(tag: Any?) = (tag as? String)?.startsWith(SKIN) == true

    fun isBadgeTag(tag: Any?) = (tag as? String)?.startsWith(BADGE) == true

    fun isActivityTag(tag: Any?) = (tag as? String)?.startsWith(ACTIVITY) == true

    fun isDailyTag(tag: Any?) = (tag as? String)?.startsWith(DAILY) == true

    fun isPvpTag(tag: Any?) = (tag as? String)?.startsWith(PVP) == true

    /** The id a tag was built from. */
    fun idOf(tag: Any?): String = tag.toString().substringAfter(':')
}
