/*
 * Sorts images by play priority: never-played images first, then those with a play code still
 * under full progress, with every other pair tied; the ordering matches ImageSortComparator.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.text.TextUtils
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import java.util.Comparator

class ImageSortComparatorAlt : Comparator<ImageInfoBean> {

    override fun compare(o1: ImageInfoBean, o2: ImageInfoBean): Int = comparePlayPriority(o1, o2)

    fun comparePlayPriority(o1: ImageInfoBean, o2: ImageInfoBean): Int {
        if (SPConfig.getImagePlayCount(o1.imageId) == 0 && SPConfig.getImagePlayCount(o2.imageId) == 0) {
            return 0
        }

        when {
            // A single unplayed image decides the order, so play counts 0 and 5 give -1, and 5 and
            // 0 give 1.
            SPConfig.getImagePlayCount(o1.imageId) == 0 -> return -1
            SPConfig.getImagePlayCount(o2.imageId) == 0 -> return 1
        }


        when {
            !TextUtils.isEmpty(o1.playCode) && o1.progress < 1f &&
                !TextUtils.isEmpty(o2.playCode) && o2.progress < 1f -> return 0
            !TextUtils.isEmpty(o1.playCode) && o1.progress < 1f -> return -1
            !TextUtils.isEmpty(o2.playCode) && o2.progress < 1f -> return 1
        }

        return 0

    }
}
