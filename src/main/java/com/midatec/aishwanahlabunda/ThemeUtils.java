/*
 * Static helpers that read attribute values from a Context's theme, or from a Theme built from a
 * style resource, and derive colours from them.
 */
package com.midatec.aishwanahlabunda;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /**
   * @return the colour the context's theme gives the attribute.
   */
  public static int resolveColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    return (value.data);
  }

  /**
   * @return the resource the context's theme gives the attribute, or 0 for none.
   */
  public static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return (0);
    }
    return (value.resourceId);
  }

  public static Resources.Theme obtainTheme(Context context, int themeRes) {
    Resources.Theme theme = context.getResources().newTheme();
    // With force set to true, the style's values replace any already present in the new theme.
    theme.applyStyle(themeRes, true);
    return (theme);
  }

  /**
   * @return the theme's primary text colour.
   */
  public static int getTextColor(Resources.Theme theme) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
    // Opaque white is the fallback when the theme gives no primary text colour.
    int color = a.getColor(0, 0xffffffff);
    a.recycle();
    return (color);
  }

  /**
   * @return the active colour with the theme's disabled alpha applied.
   */
  public static int getInactiveColor(Resources.Theme theme, int activeColor) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
    float alpha = a.getFloat(0, 0.5f);
    a.recycle();
    // The alpha byte is scaled and the RGB bits are kept. For 0xFF336699 with disabledAlpha 0.5,
    // 255 × 0.5 = 127.5, which truncates to 127 (0x7F), giving 0x7F336699. The >>> shift keeps the
    // alpha unsigned.
    return (((int) ((activeColor >>> 24) * alpha) << 24) | (activeColor & 0x00ffffff));
  }
}
