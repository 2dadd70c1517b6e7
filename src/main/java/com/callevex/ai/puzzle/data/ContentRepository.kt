package com.callevex.ai.puzzle.data

import com.callevex.ai.puzzle.database.obj.ThemeInfoBean
import com.callevex.ai.puzzle.model.ActivityBean
import com.callevex.ai.puzzle.model.BadgeBean
import com.callevex.ai.puzzle.model.ClassifyBean
import com.callevex.ai.puzzle.model.DailyBean

/**
 * The content lists that JigDataUtils.loadData builds from the config and the screens show. The
 * loader writes them on a worker thread and screens read them on the main thread, so each list is
 * replaced whole.
 */
object ContentRepository {

    @Volatile
    private var activities: List<ActivityBean> = emptyList()

    @Volatile
    private var themes: List<ThemeInfoBean> = emptyList()

    @Volatile
    private var badges: List<BadgeBean> = emptyList()

    @Volatile
    private var dailyBanners: List<DailyBean> = emptyList()

    @Volatile
    private var classifies: List<ClassifyBean> = emptyList()

    @Volatile
    private var classifyMap: Map<Int, ClassifyBean> = emptyMap()

    /** The events shown (display > -1). */
    fun getActivityData(): List<ActivityBean> = activities

    fun setActivities(list: List<ActivityBean>) {
        activities = list
    }

    /** The albums revealed so far. */
    fun getThemes(): List<ThemeInfoBean> = themes

    fun setThemes(list: List<ThemeInfoBean>) {
        themes = list
    }

    fun getBadgeData(): List<BadgeBean> = badges

    fun setBadges(list: List<BadgeBean>) {
        badges = list
    }

    /** The daily pictures grouped by month, the current month first. */
    fun getDailyData(): List<DailyBean> = dailyBanners

    fun setDailyBanners(list: List<DailyBean>) {
        dailyBanners = list
    }

    /** The categories, "All" (id 0) first. */
    fun getClassifyData(): List<ClassifyBean> = classifies

    /** The categories of the last [setClassifies], by id. */
    fun getClassifyMap(): Map<Int, ClassifyBean> = classifyMap

    fun setClassifies(list: List<ClassifyBean>) {
        // A copy: the loader clears its own list afterwards, maybe while a screen still reads it.
        classifies = list.toList()
        classifyMap = list.associateBy { it.id }
    }
}
