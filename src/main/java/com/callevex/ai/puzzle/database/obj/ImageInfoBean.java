/*
 * Serializable record of one puzzle image: atlas, ordering indexes, image paths, unlock, price and
 * progress state, plus a static check that classifies an unlock type code.
 */
package com.callevex.ai.puzzle.database.obj;

import java.io.Serializable;

public class ImageInfoBean implements Serializable {

    /**
     * Returns true only for unlock type codes 0, 2, 3 and 5; any other value, negatives included,
     * gives false.
     */
    public static boolean isVipUnlockState(int unlockType) {
        switch (unlockType) {
            case 0:
            case 2:
            case 3:
            case 5:
                return true;
        }
        return false;
    }

    public String atlasId;
    public int displayIndex;
    public int xlsxIndex;
    public String previewImage;
    public String playImage;

    public int viewIndex;
    public boolean unlock;
    public String imageId;

    public int dayIndex;

    public float progress;
    public String playCode;

    public long changeTime;

    public int gird;
    public int type;
    public int isNew;
    public int source;
    public int price;//价格
    public int adState;
    public int pixelpic;

    public boolean isExistImg;

    public ImageInfoBean() {
    }

}
