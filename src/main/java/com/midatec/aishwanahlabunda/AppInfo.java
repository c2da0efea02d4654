/*
 * Reads two app facts from a context: the theme's colorPrimary attribute, resolved through
 * ThemeUtils, and the application label from the package manager, turned into a String.
 */
package com.midatec.aishwanahlabunda;

import android.content.Context;

/**
 * The app's name and theme colour.
 */
public final class AppInfo {
  private AppInfo() {
  }

  /**
   * @return the primary colour of the app's theme.
   */
  public static int getThemeColor(Context context) {
    return (ThemeUtils.resolveColor(context, R.attr.colorPrimary));
  }

  /**
   * @return the app's name; the theme colour does not change it.
   */
  public static String getName(Context context, int themeColor) {
    return (context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
  }
}
