/*
 * Lists twelve named int identifiers, ascending in name order from black at 2131099711 to white at
 * 2131100472. That range does not overlap the anim, attr or dimen values, so a value alone shows
 * which of these classes holds it.
 */
package com.callevex.ai.puzzle;

public final class R$color {
  private R$color() {}

  public static int black = 2131099711;

  public static int black_overlay = 2131099712;

  public static int light_blue_600 = 2131099827;

  public static int light_blue_900 = 2131099828;

  public static int light_blue_A200 = 2131099829;

  public static int light_blue_A400 = 2131099830;

  public static int purple_200 = 2131100368;

  public static int purple_500 = 2131100369;

  public static int purple_700 = 2131100370;

  public static int teal_200 = 2131100384;

  public static int teal_700 = 2131100385;

  public static int white = 2131100472;
}
