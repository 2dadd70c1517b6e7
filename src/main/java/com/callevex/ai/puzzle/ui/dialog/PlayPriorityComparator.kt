/*
 * Sorts images into three tiers: never played (play count 0) first, then played with a non-empty
 * play code and progress below 1, then the rest; images in the same tier compare equal.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.text.TextUtils
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean

/** Orders unplayed images first, then images with an unfinished play. */
class PlayPriorityComparator : Comparator<ImageInfoBean> {
    override fun compare(left: ImageInfoBean, right: ImageInfoBean): Int = comparePlayed(left, right)

    private fun comparePlayed(left: ImageInfoBean, right: ImageInfoBean): Int {
        // Two unplayed images compare equal.
        if (SPConfig.getImagePlayCount(left.imageId) == 0 && SPConfig.getImagePlayCount(right.imageId) == 0) {
            return 0
        }
        if (SPConfig.getImagePlayCount(left.imageId) == 0) {
            return -1
        }
        if (SPConfig.getImagePlayCount(right.imageId) == 0) {
            return 1
        }
        // Example: a played image at progress 0.5 with a code sorts before a played one at 1.0.
        if (!TextUtils.isEmpty(left.playCode) && left.progress < 1f) {
            return if (!TextUtils.isEmpty(right.playCode) && right.progress < 1f) 0 else -1
        }
        if (!TextUtils.isEmpty(right.playCode) && right.progress < 1f) {
            return 1
        }
        return 0
    }
}
