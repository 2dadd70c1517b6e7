/*
 * Serializable skin record: ID, name, display icon, type, image type and unlock codes, price,
 * display and whiteTitle values, and an image-present flag.
 */
package com.callevex.ai.puzzle.model;

import java.io.Serializable;

public class SkinBean implements Serializable {
    public int id;
    public String useName;
    /**
     * 显示图片
     */
    public String showIcon;

    public int type;
    public int imgType;
    public int unlockType;
    public int price;

    public int display;

    public int whiteTitle;
    
    public boolean isExistImg;//是否存在图片
}
