/*
 * Turns gameplay and ad activity into analytics reports, mostly by keeping running counters in
 * SPConfig and reporting only when a counter reaches a fixed milestone. Each counter method
 * follows the same path: read the stored count, add one, send an EventLogger event and the
 * matching AnalyticsTracker stage call if the new count equals a milestone, then store the new
 * count. Since counts only rise, each milestone normally fires once. The daily ad counter also
 * keeps a timestamp that is used to restart it, and coin spending stores the last threshold it
 * reported rather than a count. logEvent and recordNonFatal go straight to Firebase without any
 * counter.
 */
package com.callevex.ai.puzzle.utils

import android.os.Bundle
import ads.manager.EventLogger
import app.util.DateUtil
import com.zaldelia.lib.ad.model.AdInfo
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.constant.SPConfig

/**
 * A stateless singleton. All persistent state lives in SPConfig entries, so counts survive
 * restarts and are shared by every caller.
 */
object EventTracker {

    /**
     * Sends one event with a single string parameter straight to Firebase Analytics, with no
     * milestone check. Several parameters would need several calls, which would produce separate
     * events.
     */
    fun logEvent(eventId: String, key: String, value: String) {
        val bundle = Bundle()
        bundle.putString(key, value)
        // Uses the application context, so it can be called from anywhere once MainApplication can
        // supply a context.
        FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent(eventId, bundle)
    }

    // 上报非致命异常
    fun recordNonFatal(msg: String) {
        // The Throwable is created here, so its stack trace points to this method and not to the
        // caller. The prefix marks the message as a manual report.
        FirebaseCrashlytics.getInstance().recordException(Throwable("Throwable:${msg}"))
    }

    /**
     * 处理广告展示计数
     */
    fun onAdImpression(adInfo: AdInfo?) {
        // Each impression advances two independent counters: the lifetime total and today's count.
        // adInfo is not read.
        reportTotalAdImpressions()
        reportTodayAdImpressions()
    }

    private fun reportTodayAdImpressions() {
        // Restarts the daily count when DateUtil.relativeDayCategory returns 2 for the stored
        // timestamp. The count is zeroed and the timestamp moved to now before incrementing.
        // Example: a stored count of 14 becomes 0, so this impression makes it 1 and fires
        // ad_today_1 again. The timestamp changes only on a restart. The cast throws if the stored
        // value is not a Long.
        SPConfig.EVENT_AD_DAY_TIME.also {
            if (DateUtil.relativeDayCategory(it.getValue() as Long) == 2) {
                SPConfig.EVENT_AD_DAY_ALL_SHOW_SUM.setValue(0)
                it.setValue(System.currentTimeMillis())
            }
        }
        SPConfig.EVENT_AD_DAY_ALL_SHOW_SUM.also {
            // Worked example: a stored 2 becomes 3, which logs ad_today_3 and calls
            // logStageTwo(3), then 3 is stored. Values that are not milestones, such as 4 or
            // anything above 50, log nothing but are still saved.
            val value = (it.getValue() as Int) + 1

            // A milestone must match exactly, so a skipped value is never reported later. Only an
            // exact hit after the increment fires the event.
            when (value) {
                1 -> {
                    EventLogger.logEvent("ads", eventId = "today_ad_impressions", "ad_today_1")
                    AnalyticsTracker.logStageTwo(1)
                }

                3 -> {
                    EventLogger.logEvent("ads", eventId = "today_ad_impressions", "ad_today_3")
                    AnalyticsTracker.logStageTwo(3)
                }

                6 -> {
                    EventLogger.logEvent("ads", eventId = "today_ad_impressions", "ad_today_6")
                    AnalyticsTracker.logStageTwo(6)
                }

                12 -> {
                    EventLogger.logEvent("ads", eventId = "today_ad_impressions", "ad_today_12")
                    AnalyticsTracker.logStageTwo(12)
                }

                20 -> {
                    EventLogger.logEvent("ads", eventId = "today_ad_impressions", "ad_today_20")
                    AnalyticsTracker.logStageTwo(20)
                }

                30 -> {
                    EventLogger.logEvent("ads", eventId = "today_ad_impressions", "ad_today_30")
                    AnalyticsTracker.logStageTwo(30)
                }

                40 -> {
                    EventLogger.logEvent("ads", eventId = "today_ad_impressions", "ad_today_40")
                    AnalyticsTracker.logStageTwo(40)
                }

                50 -> {
                    EventLogger.logEvent("ads", eventId = "today_ad_impressions", "ad_today_50")
                    AnalyticsTracker.logStageTwo(50)
                }
            }
            // Runs on every call, milestone or not, so the count always advances by one per
            // impression.
            it.setValue(value)
        }
    }

    private fun reportTotalAdImpressions() {
        SPConfig.EVENT_AD_ALL_SHOW_SUM.also {
            // Nothing in this file resets this counter, so each ad_all milestone fires at most
            // once from here. Stage three is used for totals and stage two for daily counts.
            val value = (it.getValue() as Int) + 1

            when (value) {
                1 -> {
                    EventLogger.logEvent("ads", eventId = "total_ad_impressions", "ad_all_1")
                    AnalyticsTracker.logStageThree(1)
                }

                3 -> {
                    EventLogger.logEvent("ads", eventId = "total_ad_impressions", "ad_all_3")
                    AnalyticsTracker.logStageThree(3)
                }

                6 -> {
                    EventLogger.logEvent("ads", eventId = "total_ad_impressions", "ad_all_6")
                    AnalyticsTracker.logStageThree(6)
                }

                12 -> {
                    EventLogger.logEvent("ads", eventId = "total_ad_impressions", "ad_all_12")
                    AnalyticsTracker.logStageThree(12)
                }

                20 -> {
                    EventLogger.logEvent("ads", eventId = "total_ad_impressions", "ad_all_20")
                    AnalyticsTracker.logStageThree(20)
                }

                30 -> {
                    EventLogger.logEvent("ads", eventId = "total_ad_impressions", "ad_all_30")
                    AnalyticsTracker.logStageThree(30)
                }

                40 -> {
                    EventLogger.logEvent("ads", eventId = "total_ad_impressions", "ad_all_40")
                    AnalyticsTracker.logStageThree(40)
                }

                50 -> {
                    EventLogger.logEvent("ads", eventId = "total_ad_impressions", "ad_all_50")
                    AnalyticsTracker.logStageThree(50)
                }
            }
            it.setValue(value)
        }
    }

    /**
     * 奖励完成触发
     */
    fun reportRewardDone() {
        // Same increment-check-store pattern, applied to completed reward videos, reporting
        // through stage one with ad_video values.
        SPConfig.EVENT_AD_REWARD_DONE_SUM.also {
            val value = (it.getValue() as Int) + 1

            when (value) {
                1 -> {
                    EventLogger.logEvent("ads", eventId = "total_rewards_times", "ad_video_1")
                    AnalyticsTracker.logStageOne(1)
                }

                3 -> {
                    EventLogger.logEvent("ads", eventId = "total_rewards_times", "ad_video_3")
                    AnalyticsTracker.logStageOne(3)
                }

                6 -> {
                    EventLogger.logEvent("ads", eventId = "total_rewards_times", "ad_video_6")
                    AnalyticsTracker.logStageOne(6)
                }

                12 -> {
                    EventLogger.logEvent("ads", eventId = "total_rewards_times", "ad_video_12")
                    AnalyticsTracker.logStageOne(12)
                }

                20 -> {
                    EventLogger.logEvent("ads", eventId = "total_rewards_times", "ad_video_20")
                    AnalyticsTracker.logStageOne(20)
                }

                30 -> {
                    EventLogger.logEvent("ads", eventId = "total_rewards_times", "ad_video_30")
                    AnalyticsTracker.logStageOne(30)
                }

                40 -> {
                    EventLogger.logEvent("ads", eventId = "total_rewards_times", "ad_video_40")
                    AnalyticsTracker.logStageOne(40)
                }

                50 -> {
                    EventLogger.logEvent("ads", eventId = "total_rewards_times", "ad_video_50")
                    AnalyticsTracker.logStageOne(50)
                }
            }
            it.setValue(value)
        }
    }

    /**
     * 金币消耗事件上传
     */
    fun reportCoinSpend() {
        // Holds the highest threshold already reported, not a count. It is read as a Number so
        // that toInt works whichever numeric type was stored.
        var eventSpendLast = SPConfig.EVENT_COIN_ALL_SPEND_INDEX.getValue() as Number
        // The total spend is maintained elsewhere. This method only compares it with the
        // thresholds and never changes it.
        val allSpend = SPConfig.COIN_ALL_SPEND.getValue() as Int
        // Thresholds must stay ascending, because each reported value replaces eventSpendLast and
        // later thresholds are compared against it.
        val event = intArrayOf(50, 100, 200, 500, 1000, 2000)
        for (i in event.indices) {
            val it = event[i]
            // One call can report several thresholds. Example: last reported 100 and total spend
            // 650. Then 50 and 100 are skipped as already reported, 200 and 500 are logged, 1000
            // and 2000 are not yet reached, and 500 is stored.
            if (allSpend >= it) {
                if (eventSpendLast.toInt() < it) {
                    EventLogger.logEvent("coin_spend", eventId = "coin_spend", "coins_$it")
                    AnalyticsTracker.logStageFour(it)
                    eventSpendLast = it
                    // Saved after each threshold, so later checks in this loop and future calls
                    // skip everything up to this value.
                    SPConfig.EVENT_COIN_ALL_SPEND_INDEX.setValue(eventSpendLast)
                }
            }
        }
    }

    /**
     * 自由游戏完成
     */
    fun reportFreePlayDone() {
        SPConfig.EVENT_FREE_PLAY_DONE_SUM.also {
            // Counts finished free-play pictures. Its milestones jump from 20 straight to 50, 100
            // and 150.
            val value = (it.getValue() as Int) + 1
            when (value) {
                1 -> {
                    EventLogger.logEvent("images_static", eventId = "discover_finished", "discover_1pics_finished")
                    AnalyticsTracker.logStageSix(1)
                }

                3 -> {
                    EventLogger.logEvent("images_static", eventId = "discover_finished", "discover_3pics_finished")
                    AnalyticsTracker.logStageSix(3)
                }

                6 -> {
                    EventLogger.logEvent("images_static", eventId = "discover_finished", "discover_6pics_finished")
                    AnalyticsTracker.logStageSix(6)
                }

                12 -> {
                    EventLogger.logEvent("images_static", eventId = "discover_finished", "discover_12pics_finished")
                    AnalyticsTracker.logStageSix(12)
                }

                20 -> {
                    EventLogger.logEvent("images_static", eventId = "discover_finished", "discover_20pics_finished")
                    AnalyticsTracker.logStageSix(20)
                }

                50 -> {
                    EventLogger.logEvent("images_static", eventId = "discover_finished", "discover_50pics_finished")
                    AnalyticsTracker.logStageSix(50)
                }

                100 -> {
                    EventLogger.logEvent("images_static", eventId = "discover_finished", "discover_100pics_finished")
                    AnalyticsTracker.logStageSix(100)
                }

                150 -> {
                    EventLogger.logEvent("images_static", eventId = "discover_finished", "discover_150pics_finished")
                    AnalyticsTracker.logStageSix(150)
                }
            }
            it.setValue(value)
        }
    }

    /**
     * 完成 event: total_play_completed
     */
    fun reportPlayDone() {
        SPConfig.EVENT_PLAY_DONE_SUM.also {
            // Counts every finished picture, with milestones from 1 to 200 reported through stage
            // twelve. Like the other counters, it keeps rising after the last milestone without
            // logging.
            val value = (it.getValue() as Int) + 1
            when (value) {
                1 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_1pics_finished")
                    AnalyticsTracker.logStageTwelve(1)
                }

                3 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_3pics_finished")
                    AnalyticsTracker.logStageTwelve(3)
                }
                6 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_6pics_finished")
                    AnalyticsTracker.logStageTwelve(6)
                }
                12 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_12pics_finished")
                    AnalyticsTracker.logStageTwelve(12)
                }
                20 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_20pics_finished")
                    AnalyticsTracker.logStageTwelve(20)
                }
                30 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_30pics_finished")
                    AnalyticsTracker.logStageTwelve(30)
                }
                50 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_50pics_finished")
                    AnalyticsTracker.logStageTwelve(50)
                }
                80 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_80pics_finished")
                    AnalyticsTracker.logStageTwelve(80)
                }
                100 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_100pics_finished")
                    AnalyticsTracker.logStageTwelve(100)
                }
                150 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_150pics_finished")
                    AnalyticsTracker.logStageTwelve(150)
                }
                200 -> {
                    EventLogger.logEvent("images_static", eventId = "total_play_completed", "completed_200pics_finished")
                    AnalyticsTracker.logStageTwelve(200)
                }
            }
            it.setValue(value)
        }
    }

    /**
     * 图集打开
     */
    fun reportAlbumOpen(atlasId: String) {
        // Logs each album opening with the atlas id as the value. No counter is involved, so
        // repeated opens are all reported.
        EventLogger.logEvent("images_static", eventId = "collections_album_open", atlasId)
    }

    /**
     * 皮肤解锁
     * @param settingId 1 边框 2 背景 3 特效
     */
    fun reportSkinUnlock(settingId: Int, resId: Int) {
        // settingId 1, 2 and 3 pick the frame, background or effect event id. The same resId is
        // sent both as the stage value and, as text, as the event value.
        val howGet = when (settingId) {
            1 -> "skin_unlock_frame"
            2 -> "skin_unlock_bg"
            3 -> "skin_unlock_effect"
            else -> ""
        }

        // Called before the EventLogger event and for any settingId, including those outside 1 to
        // 3.
        AnalyticsTracker.logStageSeventeen(resId)
        EventLogger.logEvent("unlock", eventId = howGet, resId.toString())
    }

    /**
     * 图片解锁
     */
    fun reportPicUnlock() {
        // Counts picture unlocks. The when branches are listed out of order, with 3 before 1, but
        // matching is by value, so their order has no effect.
        SPConfig.EVENT_PIC_UNLOCK_SUM.also {
            val value = (it.getValue() as Int) + 1

            when (value) {
                3 -> {
                    EventLogger.logEvent("images_static", eventId = "pic_unlock", "unlock_sum_3")
                    AnalyticsTracker.logStageFifteen(3)
                }

                1 -> {
                    EventLogger.logEvent("images_static", eventId = "pic_unlock", "unlock_sum_1")
                    AnalyticsTracker.logStageFifteen(1)
                }

                5 -> {
                    EventLogger.logEvent("images_static", eventId = "pic_unlock", "unlock_sum_5")
                    AnalyticsTracker.logStageFifteen(5)
                    // Milestones 5 and 10 also send a named event through logEvent2 and a second
                    // EventLogger event whose first argument is that same name.
                    AnalyticsTracker.logEvent2("Unlock_5_Videopics")
                    EventLogger.logEvent("Unlock_5_Videopics", "pic_unlock", "Unlock_5_Videopics")
                }

                10 -> {
                    EventLogger.logEvent("images_static", eventId = "pic_unlock", "unlock_sum_10")
                    AnalyticsTracker.logStageFifteen(10)
                    AnalyticsTracker.logEvent2("Unlock_10_Videopics")
                    EventLogger.logEvent("Unlock_10_Videopics", "pic_unlock", "Unlock_10_Videopics")
                }

                20 -> {
                    EventLogger.logEvent("images_static", eventId = "pic_unlock", "unlock_sum_20")
                    AnalyticsTracker.logStageFifteen(20)
                }

                30 -> {
                    EventLogger.logEvent("images_static", eventId = "pic_unlock", "unlock_sum_30")
                    AnalyticsTracker.logStageFifteen(30)
                }

                40 -> {
                    EventLogger.logEvent("images_static", eventId = "pic_unlock", "unlock_sum_40")
                    AnalyticsTracker.logStageFifteen(40)
                }

                50 -> {
                    EventLogger.logEvent("images_static", eventId = "pic_unlock", "unlock_sum_50")
                    AnalyticsTracker.logStageFifteen(50)
                }
            }
            // Stored after any logging, the same as in the other counter methods.
            it.setValue(value)
        }
    }
}
