/*
 * Serializable badge record: ID, type, icon, open type, linked atlas, display value and an
 * image-present flag.
 */
package com.callevex.ai.puzzle.model;

import java.io.Serializable;

public class BadgeBean implements Serializable {

    public int id;

    public int type;

    public String icon;

    public int openType;

    public String atlasId;

    public int display;
    public boolean isExistImg;//是否存在图片


}
