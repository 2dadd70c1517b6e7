/*
 * Serializable, cloneable holder of one image's play state.
 */
package com.callevex.ai.puzzle.database.obj;

import java.io.Serializable;
import java.util.Map;

public class ImagePlayCellData implements Serializable, Cloneable {

    public Map<Integer, Integer> completeIndexMap;
    public Map<Integer, Integer> lockMap;
    public int alphaTool = 0;
    public int curQuadrantIndex = -1;
    public int done = 0;//是否完成

    /**
     * Shallow copy: both maps are shared with the original, so changing a map through either
     * object affects both.
     */
    @Override
    public ImagePlayCellData clone() {
        try {
            Object copy = super.clone();
            return (ImagePlayCellData) copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
}
