/*
 * Maps grid sizes and prop IDs to drawable resource IDs and display scales, and holds two ARGB
 * overlay colors that are parsed once when the object is first used.
 */
package app.config

import android.graphics.Color
import com.callevex.ai.puzzle.R

/**
 * UI 样式配置（纯 UI 资源与配色，不含业务逻辑）。
 * 统一管理遮罩、阴影颜色及网格/道具图标资源映射。
 */
object PuzzleStyle {
    /**
     * Parsed as ARGB: alpha 0xCC, which is 204 of 255, over black.
     */
    private val maskColor = Color.parseColor("#CC000000")
    val shadowColor = Color.parseColor("#4d000000")

    /** 网格图标。 */
    fun getGridIcon(value: Int): Int {
        // Keys are raw grid counts; any other value falls back to the 36-grid icon.
        return when (value) {
            4 -> R.drawable.ic_grid_4
            9 -> R.drawable.ic_grid_9
            16 -> R.drawable.ic_grid_16
            36 -> R.drawable.ic_grid_36
            64 -> R.drawable.ic_grid_64
            100 -> R.drawable.ic_grid_100
            144 -> R.drawable.ic_grid_144
            225 -> R.drawable.ic_grid_225
            400 -> R.drawable.ic_grid_400
            else -> R.drawable.ic_grid_36
        }
    }

    /** 道具图标，根据 type 与 style（big 为大图标）。 */
    fun getPropIcon(type: Int, style: Int, big: Boolean): Int {
        // style indexes a two-element list, so only 0 and 1 are valid for a known type; any other
        // index throws. An unknown type returns 0 without touching style. For 10004 both entries
        // are the same drawable, so only big matters.
        return when (type) {
            10001 -> {
                if (big) arrayListOf(R.drawable.ic_coin_1_big, R.drawable.ic_coin_2_big)[style]
                else arrayListOf(R.drawable.ic_coin_1, R.drawable.ic_coin_2)[style]
            }

            10002 -> {
                if (big) arrayListOf(R.drawable.ic_hit_1_big, R.drawable.ic_hit_2_big)[style]
                else arrayListOf(R.drawable.ic_hit_1, R.drawable.ic_hit_2)[style]
            }

            10003 -> {
                if (big) arrayListOf(R.drawable.ic_tu_1_big, R.drawable.ic_tu_2_big)[style]
                else arrayListOf(R.drawable.ic_tu_1, R.drawable.ic_tu_2)[style]
            }

            10004 -> {
                if (big) arrayListOf(R.drawable.ic_skin_2, R.drawable.ic_skin_2)[style]
                else arrayListOf(R.drawable.ic_skin_1, R.drawable.ic_skin_1)[style]
            }

            10006 -> {
                if (big) arrayListOf(R.drawable.ic_block_big, R.drawable.ic_block_2_big)[style]
                else arrayListOf(R.drawable.ic_block, R.drawable.ic_block_2)[style]
            }

            else -> 0
        }

    }

    /** 网格图标缩放比例。 */
    fun getGridScale(value: Int): Float {
        // Values 36 and below share 1f. 100 has no branch, so it and any unlisted value such as 81
        // get 2f, more than 64's 1.5f.
        return when (value) {
            4, 9, 16, 36 -> 1f
            64 -> 1.5f
            144 -> 2.5f
            225 -> 3f
            400 -> 3.5f
            else -> 2f
        }
    }


}
