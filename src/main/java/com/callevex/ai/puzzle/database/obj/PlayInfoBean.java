/*
 * Cloneable record of one play session for an image, with getters and setters for most fields.
 * animProgress, pixelpic, viewIndex and imageInfoBean have no accessors and are used directly as
 * public fields.
 */
package com.callevex.ai.puzzle.database.obj;

public class PlayInfoBean implements Cloneable {
    public String code;
    public long changeTime;
    public float progress;
    public float animProgress;

    public long playTime;
    public String imageCode;
    public int grid;
    public int state;
    public int source;

    public int pixelpic;


    public int viewIndex;
    /**
     * Null until assigned, since no constructor or initializer sets it.
     */
    public ImageInfoBean imageInfoBean;

    /**
     * Shallow copy: the copy points at the same imageInfoBean, so edits to that bean show through
     * both. The declared CloneNotSupportedException cannot occur here, because the class
     * implements Cloneable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public long getChangeTime() {
        return changeTime;
    }

    public String getCode() {
        return code;
    }

    public int getGrid() {
        return grid;
    }

    public String getImageCode() {
        return imageCode;
    }

    public long getPlayTime() {
        return playTime;
    }

    public float getProgress() {
        return progress;
    }

    public int getSource() {
        return source;
    }

    public int getState() {
        return state;
    }

    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setGrid(int grid) {
        this.grid = grid;
    }

    public void setImageCode(String imageCode) {
        this.imageCode = imageCode;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setState(int state) {
        this.state = state;
    }
}
