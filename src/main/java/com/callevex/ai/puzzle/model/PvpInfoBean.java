/*
 * Serializable entry with an ID, name, icon, atlas ID list and an image-present flag.
 */
package com.callevex.ai.puzzle.model;

import java.io.Serializable;
import java.util.List;

public class PvpInfoBean implements Serializable {
    public int id;

    public String name;
    public String icon;

    public List<Integer> atlasIds;
    
    public boolean isExistImg;//是否存在图片
}
