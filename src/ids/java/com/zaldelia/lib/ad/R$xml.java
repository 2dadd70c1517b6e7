/*
 * Maps each XML resource name to its id. All of these ids share the prefix 0x7f15, whose type byte
 * 0x15 keeps them apart from the 0x7f12 string ids.
 */
package com.zaldelia.lib.ad;

public final class R$xml {
    public static int image_share_filepaths = 0x7f150006;
    public static int network_security_config = 0x7f150007;
    public static int standalone_badge = 0x7f150008;
    public static int standalone_badge_gravity_bottom_end = 0x7f150009;
    public static int standalone_badge_gravity_bottom_start = 0x7f15000a;
    public static int standalone_badge_gravity_top_start = 0x7f15000b;
    public static int standalone_badge_offset = 0x7f15000c;

    private R$xml() {
    }
}
