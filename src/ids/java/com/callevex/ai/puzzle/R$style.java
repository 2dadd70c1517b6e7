/*
 * Holds int identifiers for style resources, one static field per style name, sorted by character
 * code with rising values; the private constructor prevents any instance.
 */
package com.callevex.ai.puzzle;

public final class R$style {
    public static int CollapsedTitleTextStyle = 2131951926;
    public static int ExpandedTitleTextStyle = 2131951928;
    public static int IAPTheme_new = 2131951929;
    public static int MainTheme = 2131951933;
    public static int TabLayoutTextStyle = 2131952017;
    public static int UI_Dialog = 2131952336;
    public static int toolbar_black = 2131952738;

    private R$style() {
    }
}
