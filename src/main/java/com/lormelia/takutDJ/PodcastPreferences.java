/*
 * Reads "player_type" from the default shared preferences, with STREAM as the default; a stored
 * name that matches no constant makes valueOf throw.
 */
package com.lormelia.takutDJ;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
  static PlayerType getPlayerType(Context context)
  {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
  }
}
