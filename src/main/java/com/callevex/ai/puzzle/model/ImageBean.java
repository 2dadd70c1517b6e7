package com.callevex.ai.puzzle.model;

/**
 * One picture of the Images config, with the config's one-letter keys.
 */
public class ImageBean {
    /** Picture id. */
    public String a;
    /** Album id: "0" the free pictures, "-1" the daily ones, else an album. */
    public String b;
    /** Category id. */
    public int c;
    /** Image file name, of both the preview and the full picture. */
    public String d;
    /** Price in coins. */
    public int e;
    /** Number of ads to watch (0 to 3). */
    public int f;
    /** 1 if marked new. */
    public int g;
    /** Reveal day, or the order of the daily pictures. */
    public int i;
    /** Row of the source sheet, a second ordering key. */
    public int j;
    /** 1 for a pixel-art picture. */
    public int p;
}
