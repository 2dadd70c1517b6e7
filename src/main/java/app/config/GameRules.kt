/*
 * Turns numeric prop IDs into stored changes and change notices, and holds fixed reward tables,
 * grid-size lookup tables and builders for remote resource URLs. applyReward writes amounts
 * through SPConfig, while notifyPropChange posts an RxBusEvent named for the prop so subscribers
 * can refresh. applyReward itself posts no bus event, so the two are separate calls. Skin rewards
 * (10004) report to MilestoneReporter instead of the bus. The reward tables return PropItem lists
 * whose propId, count and any fields line up with applyReward's parameters, and the only mutable
 * field is the in-memory flag.
 */
package app.config

import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.PropItem
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.zaldelia.rxlife.rxbus.RxBus
import game.MilestoneReporter
import java.io.File

/**
 * 游戏数值、规则与简单映射。
 * - 奖励发放/通知；
 * - 难度/奖励映射；
 * - 路径生成（远端资源）；
 * - 通用开关。
 */
object GameRules {

    /**
     * 发放奖励。
     *
     * @param propId 奖励 ID
     * @param count 数量（皮肤奖励时为皮肤类型）
     * @param any 可选参数
     * @param tips 传给 SPConfig 的标志；皮肤奖励时也决定是否调用 [MilestoneReporter]
     */
    fun applyReward(propId: Int, count: Int, any: Int = 0, tips: Boolean = true) {
        // Any ID outside 10001, 10002, 10003, 10004 and 10006 reaches the empty else branch, so
        // nothing is stored and no error is raised.
        when (propId) {
            10001 -> SPConfig.addGold(count, tips)
            10002 -> SPConfig.addTip(count, tips)
            10003 -> SPConfig.addGameAlphaTool(count, tips)
            10004 -> {
                SPConfig.setSkinUnLockState(count, any, true)
                // The skin is stored as unlocked whatever tips is, but a milestone is reported
                // only when tips is true and count is 1, 2 or 3; other skin types are stored
                // without a report.
                if (tips) {
                    when (count) {
                        1 -> MilestoneReporter.onSkinType1Unlocked()
                        2 -> MilestoneReporter.onSkinType2Unlocked()
                        3 -> MilestoneReporter.onSkinType3Unlocked()
                    }
                }
            }
            10006 -> SPConfig.addQuadrant(count, tips)
            else -> {}
        }
    }

    /**
     * 通知特定奖励变更；若为皮肤奖励则按皮肤类型调用 [MilestoneReporter]。
     *
     * @param pid 奖励 ID
     * @param unlockedSkinId 皮肤类型
     */
    fun notifyPropChange(pid: Int, unlockedSkinId: Int = 0) {
        // Each countable prop posts its own event name with an empty payload. 10004 posts nothing
        // and only reports milestones, and unknown IDs are ignored with no else branch.
        when (pid) {
            10001 -> {
                RxBus.getInstance().post(RxBusEvent(OFF_GOLD_CHANGE, ""))
            }

            10002 -> {
                RxBus.getInstance().post(RxBusEvent(OFF_HINT_CHANGE, ""))
            }

            10003 -> {
                RxBus.getInstance().post(RxBusEvent(OFF_IMAGE_ALPHA_TOOL_CHANGE, ""))
            }

            10004 -> {
                when (unlockedSkinId) {
                    1 -> MilestoneReporter.onSkinType1Unlocked()
                    2 -> MilestoneReporter.onSkinType2Unlocked()
                    3 -> MilestoneReporter.onSkinType3Unlocked()
                }

            }

            10006 -> {
                RxBus.getInstance().post(RxBusEvent(OFF_QUADRANT_CHANGE, ""))
            }
        }
    }

    /**
     * 固定道具列表（8 项）。
     */
    fun getWelcomeBundle(): List<PropItem> {
        // Two groups of four in the same ID order (10001, 10003, 10006, 10002). The any value
        // alternates 1,0,1,0 in the first group and 0,1,0,1 in the second.
        val list = arrayListOf<PropItem>()
        PropItem().apply { this.propId = 10001;this.count = 40;any = 1 }.run { list.add(this) }
        PropItem().apply { this.propId = 10003;this.count = 1;any = 0 }.run { list.add(this) }
        PropItem().apply { this.propId = 10006;this.count = 3;any = 1 }.run { list.add(this) }
        PropItem().apply { this.propId = 10002;this.count = 3;any = 0 }.run { list.add(this) }

        // 5 * 7 is 35, so the two gold entries total 40 + 35 = 75.
        PropItem().apply { this.propId = 10001;this.count = 5 * 7;any = 0 }.run { list.add(this) }
        PropItem().apply { this.propId = 10003;this.count = 3;any = 1 }.run { list.add(this) }
        PropItem().apply { this.propId = 10006;this.count = 1;any = 0 }.run { list.add(this) }
        PropItem().apply { this.propId = 10002;this.count = 5;any = 1 }.run { list.add(this) }

        return list
    }

    /** 判断是否为可计数道具 ID（10001/10002/10003/10006）。 */
    fun isPropId(id: Int) = id == 10001 || id == 10002 || id == 10003 || id == 10006

    /** 返回 [setFlag] 设置的标志。 */
    fun isFlagEnabled() = flag

    /**
     * Only writer of flag; until it is called, isFlagEnabled returns false.
     */
    fun setFlag(flag: Boolean){
        this.flag = flag
    }


    /** 参数为 6 或 13 时返回固定奖励列表。 */
    fun getRewardsForLevel(level: Int): List<PropItem> = when (level) {
        // Levels other than 6 and 13 get an empty list, not null, so callers can iterate the
        // result without a check.
        6 -> listOf(
            PropItem().apply {
                propId = 10001
                count = 100
            },
            PropItem().apply {
                propId = 10002
                count = 10
            }
        )

        13 -> listOf(
            PropItem().apply {
                propId = 10001
                count = 200
            },
            PropItem().apply {
                propId = 10002
                count = 15
            }
        )

        else -> emptyList()
    }

    /** 闯关阶段奖励：按阶段 index 分配。 */
    fun getPropsForStage(index: Int, tips: Boolean): List<PropItem> {
        // Stages 0, 2 and 4 always give fixed gold (15, 40, 80). For stages 1, 3, 5 and 6, tips
        // chooses between a count of -1 with a duration-style value in any (minutes × 60 × 1000,
        // e.g. 1,800,000 for 30) and a plain positive hint count. With tips false, stage 3 gives 6
        // of 10002, not 10006.
        return when (index) {
            0 -> listOf(PropItem().apply { propId = 10001;count = 15 })
            1 -> if (tips) listOf(PropItem().apply { propId = 10002;count = -1;any = 30 * 60 * 1000 }) else listOf(PropItem().apply { propId = 10002;count = 3 })
            2 -> listOf(PropItem().apply { propId = 10001;count = 40 })
            3 -> if (tips) listOf(PropItem().apply { propId = 10006;count = -1;any = 60 * 60 * 1000 }) else listOf(PropItem().apply { propId = 10002;count = 6 })
            4 -> listOf(PropItem().apply { propId = 10001;count = 80 })
            5 -> if (tips) listOf(PropItem().apply { propId = 10002;count = -1;any = 60 * 60 * 1000 }) else listOf(PropItem().apply { propId = 10002;count = 10 })
            // Both stage-6 lists share 100 gold and a 10004 item with count 2 and any 2004; only
            // the third item depends on tips. Passed to applyReward with tips true, that item
            // marks skin type 2 and calls onSkinType2Unlocked.
            6 -> if (tips) listOf(
                PropItem().apply { propId = 10001;count = 100 },
                PropItem().apply { propId = 10004;count = 2;any = 2004 },
                PropItem().apply { propId = 10006;count = -1;any = 120 * 60 * 1000 }
            ) else listOf(
                PropItem().apply { propId = 10001;count = 100 },
                PropItem().apply { propId = 10004;count = 2;any = 2004 },
                PropItem().apply { propId = 10002;count = 15 }
            )

            else -> emptyList()
        }
    }

    /** 远端资源 URL 生成器：预览/配置/事件/皮肤等。 */
    fun getSkinFrameUrl(name: String): String {
        // File.separator is "/" on Android, so getSkinFrameUrl("a.png") gives
        // .../res/skin/frame/a.png. name is inserted as given, with no encoding.
        return "https://res-cdn.example/res/skin${File.separator}frame${File.separator}${name}"
    }

    fun getSkinBgUrl(name: String): String {
        return "https://res-cdn.example/res/skin${File.separator}bg${File.separator}${name}"
    }

    fun getSkinEffectUrl(name: String): String {
        return "https://res-cdn.example/res/skin${File.separator}effect${File.separator}${name}"
    }

    fun getConfigUrl(name: String): String {
        return "https://res-cdn.example/res/config${File.separator}${name}"
    }

    fun getPreviewUrl(name: String): String {
        return "https://res-cdn.example/res/preview4${File.separator}${name}"
    }

    fun getGame2Url(name: String): String {
        return "https://res-cdn.example/res/game2${File.separator}${name}"
    }

    fun getBannerUrl(name: String): String {
        return "https://res-cdn.example/res/banner3${File.separator}${name}"
    }

    fun getEventUrl(name: String): String {
        return "https://res-cdn.example/res/event${File.separator}${name}"
    }

    fun getBadgeUrl(name: String): String {
        return "https://res-cdn.example/res/badge${File.separator}${name}"
    }

    /** 网格类型 -> 刻度/难度 映射。 */
    fun getGridDifficulty(grid: Int): Int {
        // Grids up to 16 share difficulty 1, and any value matching none of the nine PuzzleType
        // values gets 5.
        return when (grid) {
            PuzzleView.PuzzleType.Grid_4.value -> 1
            PuzzleView.PuzzleType.Grid_9.value -> 1
            PuzzleView.PuzzleType.Grid_16.value -> 1
            PuzzleView.PuzzleType.Grid_36.value -> 2
            PuzzleView.PuzzleType.Grid_64.value -> 3
            PuzzleView.PuzzleType.Grid_100.value -> 15
            PuzzleView.PuzzleType.Grid_144.value -> 25
            PuzzleView.PuzzleType.Grid_225.value -> 50
            PuzzleView.PuzzleType.Grid_400.value -> 85
            else -> 5
        }
    }

    fun getGridGroup(grid: Int): Int {
        // An unknown value also gives 1, the same as the five smallest grids, so a caller cannot
        // tell a fallback from a small grid.
        return when (grid) {
            PuzzleView.PuzzleType.Grid_4.value -> 1
            PuzzleView.PuzzleType.Grid_9.value -> 1
            PuzzleView.PuzzleType.Grid_16.value -> 1
            PuzzleView.PuzzleType.Grid_36.value -> 1
            PuzzleView.PuzzleType.Grid_64.value -> 1
            PuzzleView.PuzzleType.Grid_100.value -> 2
            PuzzleView.PuzzleType.Grid_144.value -> 4
            PuzzleView.PuzzleType.Grid_225.value -> 6
            PuzzleView.PuzzleType.Grid_400.value -> 8
            else -> 1
        }
    }


    /** 将网格值映射为 `PuzzleView.PuzzleType`。 */
    fun getPuzzleTypeForValue(grid: Int): PuzzleView.PuzzleType {
        // Unknown values fall back to Grid_36, which matches the ic_grid_36 fallback in
        // PuzzleStyle.getGridIcon.
        return when (grid) {
            PuzzleView.PuzzleType.Grid_4.value -> PuzzleView.PuzzleType.Grid_4
            PuzzleView.PuzzleType.Grid_9.value -> PuzzleView.PuzzleType.Grid_9
            PuzzleView.PuzzleType.Grid_16.value -> PuzzleView.PuzzleType.Grid_16
            PuzzleView.PuzzleType.Grid_36.value -> PuzzleView.PuzzleType.Grid_36
            PuzzleView.PuzzleType.Grid_64.value -> PuzzleView.PuzzleType.Grid_64
            PuzzleView.PuzzleType.Grid_100.value -> PuzzleView.PuzzleType.Grid_100
            PuzzleView.PuzzleType.Grid_144.value -> PuzzleView.PuzzleType.Grid_144
            PuzzleView.PuzzleType.Grid_225.value -> PuzzleView.PuzzleType.Grid_225
            PuzzleView.PuzzleType.Grid_400.value -> PuzzleView.PuzzleType.Grid_400
            else -> PuzzleView.PuzzleType.Grid_36
        }
    }


    /**
     * 根据 InApp 商品的产品ID返回对应的道具奖励列表。
     *
     * @param inappId 商品ID
     */
    fun getInappProps(inappId: String): ArrayList<PropItem> = when (inappId) {
        "com.cartoon.jigsaw.puzzles.art.gold1" -> {
            // Product IDs are matched by exact string equality, and each branch builds a new list,
            // so changing one result does not affect later calls.
            arrayListOf(
                PropItem().apply {
                    propId = 10001
                    count = 720
                }
            )
        }
        "com.cartoon.jigsaw.puzzles.art.gold2" -> {
            arrayListOf(
                PropItem().apply {
                    propId = 10001
                    count = 1340
                }
            )
        }
        "com.cartoon.jigsaw.puzzles.art.hint1" -> {
            arrayListOf(
                PropItem().apply {
                    propId = 10002
                    count = 48
                }
            )
        }
        "com.cartoon.jigsaw.puzzles.art.bundle1" -> {
            arrayListOf(
                PropItem().apply {
                    propId = 10001
                    count = 1200
                },
                PropItem().apply {
                    propId = 10003
                    count = 6
                },
                PropItem().apply {
                    propId = 10002
                    count = 50
                }
            )
        }
        "com.cartoon.jigsaw.puzzles.art.bundle3" -> {
            arrayListOf(
                PropItem().apply {
                    propId = 10001
                    count = 5200
                },
                PropItem().apply {
                    propId = 10002
                    count = 150
                },
                PropItem().apply {
                    propId = 10006
                    count = 20
                },
                PropItem().apply {
                    propId = 10003
                    count = 15
                }
            )
        }
        else -> {
            // An unlisted product ID yields an empty list, so applying its items grants nothing.
            arrayListOf()
        }
    }


    /**
     * 配置版本号 key。
     */
    fun getConfigVersionKey(vipId: Int): String {
        // For vipId 3 the key is config_ver_5_3; changing the fixed 5 gives different keys for
        // every vipId.
        return "config_ver_5_$vipId"

    }

    /**
     * A plain in-memory field of the object, starting at false; nothing in this object saves it.
     */
    private var flag = false

    /**
     * Event names posted by notifyPropChange; subscribers have to match these exact strings.
     */
    private val OFF_GOLD_CHANGE = "gold_change"
    private const val OFF_HINT_CHANGE = "hint_change"
    private const val OFF_IMAGE_ALPHA_TOOL_CHANGE = "image_alpha_tool_change"
    private const val OFF_QUADRANT_CHANGE = "quadrant_change"

}
