/*
 * Static helpers read colours and resource ids from a context's theme or from a newly built theme,
 * and derive a half-transparent inactive colour from an active one.
 */
package com.lormelia.takutDJ;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils
{
  static int resolveColor(Context context, int attr)
  {
    TypedArray values = context.obtainStyledAttributes(new int[] { attr });
    // Black is the fallback when the theme doesn't set the attribute.
    int color = values.getColor(0, Color.BLACK);
    // recycle hands the TypedArray back to the framework, so it must not be read after this.
    values.recycle();
    return color;
  }

  /**
   * 0 when the theme doesn't set the attribute.
   */
  static int resolveResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  static Resources.Theme loadTheme(Context context, int themeId)
  {
    Resources.Theme theme = context.getResources().newTheme();
    theme.applyStyle(themeId, true);
    return theme;
  }

  /**
   * The theme's primary text colour, which reads on its toolbar.
   */
  static int getActiveColor(Resources.Theme theme)
  {
    TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
    int color = values.getColor(0, Color.WHITE);
    values.recycle();
    return color;
  }

  /**
   * The active colour at half its opacity.
   */
  static int getInactiveColor(Resources.Theme theme, int activeColor)
  {
    // Keeps the RGB bits and halves the alpha: 0xFF112233 has alpha 255, 255 / 2 = 127, so the
    // result is 0x7F112233.
    return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
  }
}
