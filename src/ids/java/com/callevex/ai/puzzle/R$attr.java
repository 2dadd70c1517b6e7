/*
 * Gives seven named int identifiers, read by field name. The fields are not final, so they are not
 * compile-time constants and cannot serve as switch case labels.
 */
package com.callevex.ai.puzzle;

public final class R$attr {
  private R$attr() {}

  public static int fullscreenBackgroundColor = 2130969089;

  public static int fullscreenTextColor = 2130969090;

  public static int outlineColor = 2130969397;

  public static int spineAtlasPath = 2130969511;

  public static int spineDataPath = 2130969512;

  public static int spineScale = 2130969513;

  public static int strokeWidth = 2130969540;
}
