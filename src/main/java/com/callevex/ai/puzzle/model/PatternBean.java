/*
 * Serializable layout of a puzzle pattern. It holds the overall width and height, the large source
 * size, named split and mask rectangles, per-piece cut data, and per-piece source rectangles with
 * grid indexes. Every nested type is Serializable too, which Java serialization requires for the
 * whole pattern to be written as one object graph.
 */
package com.callevex.ai.puzzle.model;

import java.io.Serializable;
import java.util.List;

public class PatternBean implements Serializable {

    public int width;
    public int height;
    public LargeSourceRect largeSourceRect;
    public List<SplitComponentRect> splitComponentRectList;
    public List<MaskComponentRect> maskComponentRectList;

    public List<PieceCutItem> pieceCutItemList;
    public List<SourceSize> sourceSizeList;

    public static class LargeSourceRect implements Serializable {
        public int w;
        public int h;
    }

    public static class SplitComponentRect implements Serializable {
        public String name;
        public int x;
        public int y;
        public int w;
        public int h;
    }

    public static class MaskComponentRect implements Serializable {
        public String name;
        public int x;
        public int y;
        public int w;
        public int h;
    }

    /**
     * Piece center coordinates plus the four string fields lt, lb, rt and rb.
     */
    public static  class PieceCutItem implements Serializable{
        public int xCenter;
        public int yCenter;
        public String lt;
        public String lb;
        public String rt;
        public String rb;

    }

    /**
     * Source rectangle for one piece, with its X and Y grid indexes.
     */
    public static class SourceSize implements Serializable{
        public int x;
        public int y;
        public int h;
        public int w;
        public int xIndex;//索引X
        public int yIndex;//索引Y

    }
}
