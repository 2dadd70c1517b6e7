/*
 * Builds the app's startup content from JSON config and publishes it to ContentRepository, with
 * theme and image rows stored in the database first. A versioned ConfigVerBean is read only when
 * SPConfig holds a positive version, and it can name a downloaded file for each section; an empty
 * name, or no config at all, falls back to a bundled asset. The sections run in a fixed order:
 * events, theme seeding and scheduling, image seeding, daily banners, badges, and then classify.
 * Order matters because later sections read earlier results. Badges filter against the published
 * themes, while banners and classify query seeded image rows. A failed section is only logged, and
 * loading goes on.
 */
package com.callevex.ai.puzzle.utils

import android.content.Context
import android.text.TextUtils
import app.config.FilePathHelper
import app.config.GameRules
import app.util.DateUtil
import app.util.FileUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.ThemeInfoBean
import com.callevex.ai.puzzle.model.ActivityBean
import com.callevex.ai.puzzle.model.BadgeBean
import com.callevex.ai.puzzle.model.ClassifyBean
import com.callevex.ai.puzzle.model.ConfigVerBean
import com.callevex.ai.puzzle.model.DailyBean
import com.callevex.ai.puzzle.model.ImageBean
import com.callevex.ai.puzzle.model.ThemeBean
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.ThemeInfoDao
import com.callevex.ai.puzzle.data.ContentRepository
import app.util.LogUtil
import java.io.File
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

/**
 * The object holds no fields, so all lasting state lives in SPConfig, the DAOs and
 * ContentRepository.
 */
@Suppress("DEPRECATION")
object JigDataUtils {

    /**
     * A null read result makes its !! throw, which ends loadData before any later section runs.
     */
    fun loadData(context: Context) {
        var data: ConfigVerBean? = null
        // A version of 0 or less leaves data null, so every section below reads its bundled asset.
        val ver = SPConfig.VER_MAIN_CONFIG.getValue<Int>()!!
        if (ver > 0) {
            val keyVer = GameRules.getConfigVersionKey(ver)
            val str = FileUtil.readFileText(FilePathHelper.configPath(keyVer))
            val gson = Gson()
            data = gson.fromJson(str, object: TypeToken<ConfigVerBean>() {}.type)
        }
        // 活动数据
        val readEventStr = if (TextUtils.isEmpty(data?.event)) {
            FileUtil.readAssetTextWithCharset(context, "config/Activity", "UTF-8")
        } else {
            FileUtil.readFileTextWithCharset(FilePathHelper.configPath(data!!.event), "UTF-8")
        }
        // A false result only means no event had display > -1, and it is just logged.
        if (!readActivityJsonData(readEventStr!!)) {
            LogUtil.logInfo("JigDataUtils", "events config init failed!")
        }

        // A value below zero means themes were never seeded. After a successful insert it is set
        // to 0, so later launches skip reseeding. For example, a first launch goes from -1 to
        // insert to 0.
        val versionTheme: Int = SPConfig.VER_THEME.getValue()
        if (versionTheme < 0) {
            val readThemeStr = if (TextUtils.isEmpty(data?.theme)) {
                FileUtil.readAssetTextWithCharset(context, "config/Theme", "UTF-8")
            } else {
                FileUtil.readFileTextWithCharset(FilePathHelper.configPath(data!!.theme), "UTF-8")
            }
            if (readThemeJsonDataToDatabase(readThemeStr!!)) {
                SPConfig.VER_THEME.setValue(0)
            } else {
                LogUtil.logInfo("JigDataUtils", "theme config init failed!")
            }
        }
        // 更新主题数据
        if (!updateThemeList()) {
            LogUtil.logInfo("JigDataUtils", "theme init failed!")
        }

        // Image seeding uses the same rule as themes: it happens only while the version is below
        // zero, and a successful insert stores 0.
        val versionGameImages: Int = SPConfig.VER_GAME_IMAGES.getValue()
        if (versionGameImages < 0) {
            val readGameStr = if (TextUtils.isEmpty(data?.images)) {
                FileUtil.readAssetTextWithCharset(context, "config/Images", "UTF-8")
            } else {
                FileUtil.readFileTextWithCharset(FilePathHelper.configPath(data!!.images), "UTF-8")
            }
            if (readGameJsonDataToDatabase(readGameStr!!)) {
                SPConfig.VER_GAME_IMAGES.setValue(0)
            } else {
                LogUtil.logInfo("JigDataUtils", "images config init failed!")
            }
        }

        // 每日更新图片banner
        if (!updateDailyBanners()) {
            LogUtil.logInfo("JigDataUtils", "daily init failed! ${System.currentTimeMillis()}")
        }

        // 荣誉徽章
        val badgeStr = if (TextUtils.isEmpty(data?.badge)) {
            FileUtil.readAssetTextWithCharset(context, "config/Badge", "UTF-8")
        } else {
            FileUtil.readFileTextWithCharset(FilePathHelper.configPath(data!!.badge), "UTF-8")
        }
        if (!readBadgeJsonData(badgeStr!!)) {
            LogUtil.logInfo("JigDataUtils", "badge config init failed!")
        }

        // 图片分类
        val readImageStr = if (TextUtils.isEmpty(data?.classify)) {
            FileUtil.readAssetTextWithCharset(context, "config/Classify", "UTF-8")
        } else {
            FileUtil.readFileTextWithCharset(FilePathHelper.configPath(data!!.classify), "UTF-8")
        }
        if (!readClassifyJsonData(readImageStr!!)) {
            LogUtil.logInfo("JigDataUtils", "classify config init failed!")
        }
    }

    /**
     * Converts parsed ThemeBeans into database rows and returns the DAO insert result. icon
     * becomes previewImage, and dayIndex becomes displayIndex, which updateThemeList compares
     * against its day index.
     */
    private fun readThemeJsonDataToDatabase(strJson: String): Boolean {
        val gson = Gson()
        val data: List<ThemeBean> = gson.fromJson(strJson, object: TypeToken<List<ThemeBean>>() {}.type)

        val themeList = ArrayList<ThemeInfoBean>()
        for (item in data) {
            val themeBean = ThemeInfoBean()
            themeBean.atlasId = item.atlasId
            themeBean.name = item.name
            themeBean.previewImage = item.icon
            themeBean.type = item.type
            themeBean.count = item.count
            themeBean.rewardNum = item.rewardNum
            themeBean.isVip = item.isVip
            themeBean.isExistImg = false

            // The time is read once per item, so createdAt and updatedAt always match within a
            // row.
            val currentTime = System.currentTimeMillis()
            themeBean.createdAt = currentTime
            themeBean.updatedAt = currentTime

            themeBean.displayIndex = item.dayIndex

            themeBean.pixelpic = item.pixelpic
            themeList.add(themeBean)
        }

        return ThemeInfoDao.getInstance().insertThemes(themeList)
    }

    /**
     * Converts the parsed image list into ImageInfoBean rows and returns the DAO insert result.
     */
    private fun readGameJsonDataToDatabase(strJson: String): Boolean {
        // read json
        val currentTime = System.currentTimeMillis()

        val gson = Gson()
        val data: List<ImageBean> = gson.fromJson(strJson, object: TypeToken<List<ImageBean>>() {}.type)

        val insertList = ArrayList<ImageInfoBean>()
        for (item in data) {
            val databaseBean = ImageInfoBean()
            databaseBean.imageId = item.a
            databaseBean.atlasId = item.b
            databaseBean.type = item.c
            // The same value fills both playImage and previewImage.
            databaseBean.playImage = item.d
            databaseBean.previewImage = item.d

            databaseBean.displayIndex = item.i
            databaseBean.pixelpic = item.p
            // price is assigned first, because the next line passes databaseBean.price into
            // adStateCode.
            databaseBean.price = item.e
            databaseBean.adState = adStateCode(item.f, databaseBean.price)
            databaseBean.isNew = item.g
            // unlock is true exactly when both values are 0, which is the same case where
            // adStateCode returns 0.
            databaseBean.unlock = item.e == 0 && item.f == 0

            databaseBean.changeTime = currentTime
            databaseBean.xlsxIndex = item.j
            databaseBean.source = 0

            insertList.add(databaseBean)
        }

        // insert into database
        val isSuccess = ImageInfoDao.getInstance().insertImages(insertList)
        return isSuccess
    }

    /**
     * Maps an (adSum, coin) pair to a code from 0 to 5, and coin only matters when adSum is 0 or
     * 1. Examples: (1, 50) gives 3 and (2, 0) gives 4. A pair such as (0, -5) or (7, 0) misses
     * every branch and returns 0.
     */
    private fun adStateCode(adSum: Int, coin: Int): Int {
        if (adSum == 0 && coin == 0) {
            return 0
        } else if (adSum == 0 && coin > 0) {
            return 1
        } else if (adSum == 1 && coin == 0) {
            return 2
        } else if (adSum == 1 && coin > 0) {
            return 3
        } else if (adSum == 2) {
            return 4
        } else if (adSum == 3) {
            return 5
        }

        return 0
    }

    /**
     * Reveals type-3 themes gradually with a day index stored in SPConfig, publishes them, and
     * returns whether any were shown. Themes of other types are never published. Example: a stored
     * index of 2 plus a category result of 2 gives index 3, so themes with displayIndex 0 to 3 are
     * shown and the one at 3 is marked new.
     */
    private fun updateThemeList(): Boolean {
        // 主题
        val timestamp: Long? = SPConfig.THEME_UP_TIME.getValue()
        val themeIndex = SPConfig.THEME_UP_INDEX.getValue<Int>()
        var newTheme = false
        var newThemeIndex = themeIndex
        // A stored time of 0 counts as the first run: the time is recorded and n becomes true, but
        // the index does not change.
        val n = if (timestamp == 0L) {
            SPConfig.THEME_UP_TIME.setValue(System.currentTimeMillis())
            true
        } else {
            // Only 0L counts as a first run, so a null stored time makes timestamp!! throw.
            val index = DateUtil.relativeDayCategory(timestamp!!)
            if (index == 2) {
                // 一天更新一次
                SPConfig.THEME_UP_TIME.setValue(System.currentTimeMillis())
                // Each time this branch runs, the index advances by exactly one.
                newThemeIndex++
                true
            } else {
                false
            }
        }

        val themeList = ThemeInfoDao.getInstance().queryAll()
        val newThemeList = ArrayList<ThemeInfoBean>()
        for (item in themeList) {
            if (item.type == 3) {
                // When the flag is enabled, every type-3 theme is shown without the schedule, and
                // none is marked new.
                if (GameRules.isFlagEnabled()) {
                    newThemeList.add(item)
                } else if (item.displayIndex <= newThemeIndex) {
                    newThemeList.add(item)
                    // The index > 0 check keeps any theme from being marked new on index 0. On
                    // that day the red flag comes from the newThemeIndex == 0 branch below.
                    if (newThemeIndex > 0 && item.displayIndex == newThemeIndex) {
                        newTheme = true
                        item.isNew = true
                    }
                }
            }
        }

        // State is written only when n is true. The red flag is set when a new theme appeared, or
        // when the index is still 0. When n is false, the stored index stays as it was.
        if (n) {
            if (!newTheme) {
                if (newThemeIndex == 0) {
                    SPConfig.RED_THEME_IMG.setValue(true)
                }
            } else {
                SPConfig.RED_THEME_IMG.setValue(true)
            }
            SPConfig.THEME_UP_INDEX.setValue(newThemeIndex)
        }

        // The list is published on every call, even when the schedule did not move.
        ContentRepository.setThemes(newThemeList)
        return newThemeList.isNotEmpty()
    }

    /**
     * Keeps events whose display > -1 and publishes them. isExistImg is set on each parsed bean by
     * checking whether its banner file exists on disk.
     */
    private fun readActivityJsonData(strJson: String): Boolean {
        val gson = Gson()
        val data: List<ActivityBean> = gson.fromJson(strJson, object: TypeToken<List<ActivityBean>>() {}.type)

        val activityList = ArrayList<ActivityBean>()
        for (item in data) {
            if (item.display > -1) {
                val path = FilePathHelper.bannerPath(item.smallIcon)
                item.isExistImg = File(path).exists()
                activityList.add(item)
            }
        }

        ContentRepository.setActivities(activityList)
        return activityList.isNotEmpty()
    }

    /**
     * Publishes the visible badges, then checks every badge that is still locked. When all of a
     * badge's images have been played, it is unlocked, the red flag is set and a reward is
     * applied.
     */
    private fun readBadgeJsonData(strJson: String): Boolean {
        val gson = Gson()
        val data: List<BadgeBean> = gson.fromJson(strJson, object: TypeToken<List<BadgeBean>>() {}.type)

        val badgeList = ArrayList<BadgeBean>()
        val themeList = ContentRepository.getThemes()
        // This map is used only as a set of the published theme atlas ids.
        val atlasIds = HashMap<String, String>()
        for (item in themeList) {
            atlasIds[item.atlasId] = item.atlasId
        }
        for (item in data) {
            if (item.display > -1) {
                // An openType 1 badge is kept only when its theme is currently published. Badges
                // of every other openType are kept unconditionally.
                if (item.openType == 1) {
                    if (atlasIds.containsKey(item.atlasId)) {
                        badgeList.add(item)
                    }
                } else {
                    badgeList.add(item)
                }
            }
        }

        ContentRepository.setBadges(badgeList)

        // 更新解锁状态或进度
        val list = ArrayList<String>()
        for (item in badgeList) {
            val path = FilePathHelper.badgePath(item.icon)
            val exist = File(path).exists()
            item.isExistImg = exist

            // Badges that are already unlocked are skipped, so the reward is applied at most once
            // per recorded unlock.
            if (!SPConfig.isBadgeUnLock(item.id)) {
                // One list is reused for every badge, so it is cleared before it is filled.
                list.clear()
                if (item.openType == 1) {
                    // 单个主题
                    list.add(item.atlasId)
                    val unlock = isAllImagesPlayed(list)
                    if (unlock) {
                        SPConfig.setBadgeUnLockState(item.id, true)
                        SPConfig.RED_BADGE_IMG.setValue(true)
                        GameRules.applyReward(10001, 100)
                    }
                } else if (item.openType == 2) {
                    // 活动
                    val activities = ContentRepository.getActivityData()
                    for (act in activities) {
                        if (item.atlasId == act.id) {
                            for (id in act.atlasIds) {
                                list.add(id.toString())
                            }
                            val unlock = isAllImagesPlayed(list)
                            if (unlock) {
                                SPConfig.setBadgeUnLockState(item.id, true)
                                SPConfig.RED_BADGE_IMG.setValue(true)
                                GameRules.applyReward(10001, 100)
                            }
                            break
                        }
                    }
                }
            }
        }

        return badgeList.isNotEmpty()
    }

    /**
     * Returns false as soon as any image in any listed atlas has a play count of 0. An empty list,
     * or an atlas with no images, counts as fully played. Example: ["5"] with play counts 1 and 0
     * returns false.
     */
    fun isAllImagesPlayed(atlasIds: List<String>): Boolean {
        var bRet = true
        for (themeId in atlasIds) {
            val imgArr = ImageInfoDao.getInstance().queryByAtlasId(themeId)
            for (item in imgArr) {
                if (SPConfig.getImagePlayCount(item.imageId) == 0) {
                    bRet = false
                    break
                }
            }
            if (!bRet) {
                break
            }
        }

        return bRet
    }

    /**
     * Hands out the daily images (atlas "-1") one per day, in DAO query order, from a fixed start
     * day up to today. It groups them into one DailyBean per calendar month, newest first, and
     * returns whether any bucket exists.
     */
    private fun updateDailyBanners(): Boolean {
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        // With the flag enabled, today moves 100 years ahead, so every daily image falls before
        // the cutoff.
        if (GameRules.isFlagEnabled()) {
            val year = calendar.get(Calendar.YEAR)
            calendar.set(Calendar.YEAR, year + 100)
        }
        // The cutoff is the end of today in UTC, at 23:59:59.000.
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 0)
        var currentTime = calendar.timeInMillis

        // The same calendar, still set to UTC, is reused to build the fixed start at noon.
        calendar.set(Calendar.YEAR, 2024)
        calendar.set(Calendar.MONTH, 5)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 12)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        var startTime = calendar.timeInMillis

        // If the device clock is before the start, today is treated as 62 days after it: 62 × 24 ×
        // 3600 × 1000 = 5,356,800,000 ms.
        if (currentTime < startTime) {
            LogUtil.logInfo("JigDataUtils", "daily time err! ,today:$currentTime")
            currentTime = startTime + 62 * 24 * 3600 * 1000L
        }

        val dailyBeans = ImageInfoDao.getInstance().queryByAtlasId("-1")
        val dailyBannerList = ArrayList<DailyBean>()
        var lastCalendar: DailyBean? = null

        // lYear and lMonth come from the start date the calendar holds now, so the first image
        // does not open a second bucket.
        var countIndex = 0
        var lYear = calendar.get(Calendar.YEAR)
        var lMonth = calendar.get(Calendar.MONTH)
        for (img in dailyBeans) {
            calendar.timeInMillis = startTime
            // Images that would fall after today are dropped.
            if (startTime > currentTime) {
                break
            }
            // The first bucket is created lazily, so with no images the list stays empty.
            if (lastCalendar == null) {
                lastCalendar = DailyBean()
                lastCalendar.key = "daily_banner_${++countIndex}"
                lastCalendar.time = startTime
                lastCalendar.list = ArrayList()
                dailyBannerList.add(lastCalendar)
            }

            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            // An image in the same month is appended to the current bucket, and a new month starts
            // a new bucket. For example, 31 images starting on the first day of a 30-day month
            // fill one bucket, and the 31st opens the next.
            if (lYear == year && lMonth == month) {
                // 按月分组
            } else {
                lastCalendar = DailyBean()
                lastCalendar.key = "daily_banner_${++countIndex}"
                lastCalendar.time = startTime
                lastCalendar.list = ArrayList()
                dailyBannerList.add(lastCalendar)
                lMonth = month
                lYear = year
            }
            lastCalendar.list.add(img)

            // Steps are exactly 24 hours. Noon in UTC keeps every step on its own calendar day.
            startTime += 24 * 3600 * 1000L
        }

        // 排序
        countIndex = 0
        for (daily in dailyBannerList) {
            // Names are assigned in creation order, before the sort below, so they match each
            // bucket's key.
            daily.previewName = "daily_banner_${++countIndex}"
            val path = FilePathHelper.bannerPath(daily.previewName)
            val exist = File(path).exists()
            daily.isExistImg = exist
            if (daily.list.size > 1) {
                daily.list.sortByDescending { it.xlsxIndex }
            }
        }
        if (dailyBannerList.size > 1) {
            // After this sort, index 0 holds the newest month.
            dailyBannerList.sortByDescending { it.time }
        }
        // The red flag is raised when the newest month's count differs from the saved one. For
        // example, a saved 4 followed by a fifth image today stores 5 and sets the flag. An empty
        // list leaves both values untouched.
        val odlSum: Int? = SPConfig.LAST_DAILY_UP_IMG_SUM.getValue()
        val newSum = dailyBannerList.getOrNull(0)?.list?.size
        if (newSum != null && (odlSum == null || odlSum != newSum)) {
            SPConfig.LAST_DAILY_UP_IMG_SUM.setValue(newSum)
            SPConfig.RED_DAILY_IMG.setValue(true)
        }

        ContentRepository.setDailyBanners(dailyBannerList)

        return dailyBannerList.isNotEmpty()
    }

    /**
     * Uses the day-index schedule from updateThemeList, with DISCOVER keys, on the atlas "0"
     * images. It builds an "All" category plus the JSON categories and spreads images among them
     * by type. Categories that end up empty or have display -1 are dropped, and the result tells
     * whether any category remains.
     */
    private fun readClassifyJsonData(strJson: String): Boolean {
        val gson = Gson()
        val data: List<ClassifyBean> = gson.fromJson(strJson, object: TypeToken<List<ClassifyBean>>() {}.type)

        val timestamp: Long? = SPConfig.DISCOVER_UP_TIME.getValue()
        var someIndex = SPConfig.DISCOVER_UP_INDEX.getValue<Int>()
        var runUpdateTime = false
        if (timestamp == 0L) {
            runUpdateTime = true
            // 初次更新
            SPConfig.DISCOVER_UP_TIME.setValue(System.currentTimeMillis())
        } else {
            val n = DateUtil.relativeDayCategory(timestamp!!)
            if (n == 2) {
                runUpdateTime = true
                SPConfig.DISCOVER_UP_TIME.setValue(System.currentTimeMillis())
                someIndex++
            }
        }

        // 获取图片信息
        val imgBeans = ImageInfoDao.getInstance().queryByAtlasId("0")
        val imgBeanList = ArrayList<ImageInfoBean>()
        var foundNew = false
        for (imgItem in imgBeans) {
            if (GameRules.isFlagEnabled()) {
                imgBeanList.add(imgItem)
            } else if (imgItem.displayIndex <= someIndex) {
                imgBeanList.add(imgItem)
                // && binds before ||. Examples: index 0 with a stored isNew of 1 stays 1; at index
                // 4, displayIndex 4 gives 1 and displayIndex 3 gives 0.
                imgItem.isNew = if (imgItem.isNew == 1 && someIndex == 0 ||
                        imgItem.displayIndex == someIndex && someIndex > 0) 1 else 0
                // Unlike themes, a match at index 0 also counts as new here, and that raises the
                // red flag on the first run.
                if (imgItem.displayIndex == someIndex) {
                    foundNew = true
                }
            }
        }

        // The flag and the index are written only on the first run or on a day advance.
        if (runUpdateTime) {
            if (!foundNew) {
                if (someIndex != null && someIndex == 0) {
                    SPConfig.RED_FREE_IMG.setValue(true)
                }
            } else {
                SPConfig.RED_FREE_IMG.setValue(true)
            }
            SPConfig.DISCOVER_UP_INDEX.setValue(someIndex)
        }

        // 分类，只添加了数据
        val classifyBeans = ArrayList<ClassifyBean>()
        // The "All" category holds every visible image and is published before getClassifyMap is
        // read.
        val allBean = ClassifyBean()
        allBean.id = 0
        allBean.name = "All"
        allBean.list = imgBeanList
        classifyBeans.add(allBean)
        classifyBeans.addAll(data)
        ContentRepository.setClassifies(classifyBeans)

        // 聚类
        val classifyMap = ContentRepository.getClassifyMap()
        for (item in imgBeanList) {
            val type = item.type
            // Images whose type has no key in the map remain only in the list that allBean holds.
            if (classifyMap.containsKey(type)) {
                val cb = classifyMap[type]
                // A list parsed from JSON may be null, so it is created before the first image is
                // appended.
                if (cb!!.list == null) {
                    cb.list = ArrayList()
                }
                cb.list.add(item)
            }
        }

        // 删除数据量为空的分类
        val newClassifyBeans = ArrayList<ClassifyBean>()
        for (classify in classifyBeans) {
            // A category is kept only when its list is non-empty and its display is above -1.
            if (classify.list != null && classify.list.size > 0 && classify.display > -1) {
                newClassifyBeans.add(classify)
            }
        }
        ContentRepository.setClassifies(newClassifyBeans)

        // Both lists cleared here are separate from newClassifyBeans and imgBeanList, so the
        // published data is not affected.
        classifyBeans.clear()
        imgBeans.clear()

        return newClassifyBeans.isNotEmpty()
    }

}
