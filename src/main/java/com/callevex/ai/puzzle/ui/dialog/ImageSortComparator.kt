/*
 * Orders images so never-played ones come first, then ones with a play code and progress below 1,
 * and treats every other pair as equal. Play counts are read from stored config on every
 * comparison.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.text.TextUtils
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import java.util.Comparator

class ImageSortComparator : Comparator<ImageInfoBean> {

    override fun compare(o1: ImageInfoBean, o2: ImageInfoBean): Int = comparePlayPriority(o1, o2)

    fun comparePlayPriority(o1: ImageInfoBean, o2: ImageInfoBean): Int {
        if (SPConfig.getImagePlayCount(o1.imageId) == 0 && SPConfig.getImagePlayCount(o2.imageId) == 0) {
            return 0
        }

        when {
            SPConfig.getImagePlayCount(o1.imageId) == 0 -> return -1
            SPConfig.getImagePlayCount(o2.imageId) == 0 -> return 1
        }


        when {
            // An image counts as in progress only when its play code is non-empty and its progress
            // is under 1f, and one such image sorts before a finished one.
            !TextUtils.isEmpty(o1.playCode) && o1.progress < 1f &&
                !TextUtils.isEmpty(o2.playCode) && o2.progress < 1f -> return 0
            !TextUtils.isEmpty(o1.playCode) && o1.progress < 1f -> return -1
            !TextUtils.isEmpty(o2.playCode) && o2.progress < 1f -> return 1
        }

        return 0

    }
}
