/*
 * Daily entry: key, view index, time, preview name and image list; unlike most beans here, it is
 * not Serializable.
 */
package com.callevex.ai.puzzle.model;

import com.callevex.ai.puzzle.database.obj.ImageInfoBean;

import java.util.ArrayList;

public class DailyBean {
    public String key;
    public int viewIndex;
    public long time;
    public String previewName;
    public ArrayList<ImageInfoBean> list;
    public boolean isExistImg;//是否存在图片
}
