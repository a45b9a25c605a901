package com.lormelia.takutDJ;

import android.widget.Toast;

final class Audio426939$19
  implements Runnable
{
  final Audio426939 activity;

  Audio426939$19(Audio426939 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
