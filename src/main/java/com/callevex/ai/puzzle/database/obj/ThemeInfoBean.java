/*
 * Serializable theme record: identity, type, reward, VIP and pixelpic values, unlock and new
 * flags, done and total counts, and the images it holds.
 */
package com.callevex.ai.puzzle.database.obj;

import java.io.Serializable;
import java.util.List;

public class ThemeInfoBean implements Serializable {
    public String atlasId;
    public String name;
    public int type;
    public boolean isNew;
    public int doneCount;
    public int count;
    public int rewardNum;
    public int isVip;
    public int pixelpic;
    public boolean unLock;


    public int viewIndex;
    /**
     * Null until assigned, since nothing here initializes it.
     */
    public List<ImageInfoBean> list;


    public String previewImage;
    public long createdAt;
    public long updatedAt;
    public boolean isExistImg;
    public int displayIndex;
}
