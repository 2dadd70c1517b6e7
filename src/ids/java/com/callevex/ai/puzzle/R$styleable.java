/*
 * Groups attribute identifiers into int arrays, each followed by int fields giving an attribute's
 * position in that array. For example, spine_spineScale = 2 selects the third spine entry,
 * 2130969513.
 */
package com.callevex.ai.puzzle;

public final class R$styleable {
    public static int[] FullscreenAttrs = {2130969089, 2130969090};
    public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
    public static int FullscreenAttrs_fullscreenTextColor = 1;
    public static int[] OutLined = {2130969397, 2130969540};
    public static int OutLined_outlineColor = 0;
    public static int OutLined_strokeWidth = 1;
    public static int[] spine = {2130969511, 2130969512, 2130969513};
    public static int spine_spineAtlasPath = 0;
    public static int spine_spineDataPath = 1;
    public static int spine_spineScale = 2;

    private R$styleable() {
    }
}
