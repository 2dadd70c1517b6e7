/*
 * Serializable theme summary: atlas ID, icon, name, type, reward, VIP and pixelpic values, day
 * index and count.
 */
package com.callevex.ai.puzzle.model;

import java.io.Serializable;

public class ThemeBean implements Serializable {
    public String atlasId;
    public String icon;
    public String name;
    public int type;
    public int rewardNum;
    public int isVip;
    public int pixelpic;

    public int dayIndex;
    public int count;
}
