/*
 * Looks up a screen's display title by its position in the app's activity list, falling back to
 * the app name.
 */
package com.lormelia.takutDJ;

import android.content.Context;

final class AppNames
{
  /**
   * The title of the activity at index in R.array.activity_000_classes (its "<class>_activity_title"
   * string), or the app's name for an index outside it.
   */
  static String getTitle(Context context, int index)
  {
    String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    if (index >= 0 && index < classes.length)
    {
      // A missing "<class>_activity_title" resource gives id 0, which also falls back to the app
      // name.
      int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
      if (id != 0)
      {
        return context.getString(id);
      }
    }
    return context.getString(R.string.app_name);
  }
}
