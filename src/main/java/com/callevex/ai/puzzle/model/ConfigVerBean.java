/*
 * Serializable holder of six string fields, one per config section; @Keep stops code shrinking
 * from removing or renaming the class.
 */
package com.callevex.ai.puzzle.model;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class ConfigVerBean implements Serializable {
    public String theme;
    public String topBanner;
    public String classify;

    public String images;

    public String badge;

    public String event;
}
