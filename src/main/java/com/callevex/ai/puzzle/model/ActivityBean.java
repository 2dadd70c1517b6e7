/*
 * Serializable event record: type and display values, identity, target, the atlas IDs it covers,
 * and header and title images and colors.
 */
package com.callevex.ai.puzzle.model;

import java.io.Serializable;
import java.util.List;

public class ActivityBean implements Serializable {
    public int type;
    public int display;

    public String id;
    
    public String name;//活动名字
    
    public String icon;
    
    public String target;
    
    /**
     * Atlas IDs are integers here, while ImageInfoBean and ThemeInfoBean store atlasId as a
     * String.
     */
    public List<Integer> atlasIds;

    public String topImg;
    public String topLogo;
    public String titleBg1;
    public String titleBg2;
    public String titleColor;
    public String titleText;
    public String lineFlag;
    public String lineColor;//线段颜色
    public String bgColor;

    public String smallIcon;
    public boolean isExistImg;
}
