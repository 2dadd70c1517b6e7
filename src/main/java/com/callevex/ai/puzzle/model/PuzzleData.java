/*
 * Runtime piece state: merge flag, bitmap, center, source rectangle and index.
 */
package com.callevex.ai.puzzle.model;

import android.graphics.Bitmap;

public class PuzzleData {
    public boolean isMerge;

    public Bitmap bitmap;
    public float[] center;
    public PatternBean.SourceSize sourceSize;
    public int index;
}
