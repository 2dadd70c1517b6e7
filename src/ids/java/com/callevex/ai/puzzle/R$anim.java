/*
 * Holds one public static int per name, read by field name. Values rise with the alphabetical
 * order of the names but skip numbers: glide_anim is 2130772008 while exit_to_top is 2130772006.
 * So no value can be worked out from its neighbour's value.
 */
package com.callevex.ai.puzzle;

public final class R$anim {
  /**
   * The private constructor blocks instances, so the class is used only through its static fields.
   */
  private R$anim() {}

  public static int alpha_enter_anim = 2130771980;

  public static int alpha_exit_anim = 2130771981;

  public static int empty_0_anim = 2130771998;

  public static int enter_from_bottom = 2130771999;

  public static int enter_from_left = 2130772000;

  public static int enter_from_right = 2130772001;

  public static int enter_from_top = 2130772002;

  public static int exit_from_bottom = 2130772003;

  public static int exit_to_left = 2130772004;

  public static int exit_to_right = 2130772005;

  public static int exit_to_top = 2130772006;

  public static int glide_anim = 2130772008;

  public static int rotate_loop = 2130772014;

  public static int scale_enter_anim = 2130772015;

  public static int scale_exit_anim = 2130772016;

  public static int scale_loop = 2130772017;

  public static int scale_loop_src = 2130772018;

  public static int scale_overshot = 2130772019;

  public static int shake_anim = 2130772020;
}
