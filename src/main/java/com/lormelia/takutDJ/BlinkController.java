/*
 * Wraps the given action in a Runnable that runs it and then, while running is true, posts itself
 * again on the main-thread Handler after 500 ms. Setting running to false stops the loop, but the
 * action still runs once more in the pass that sees the flag.
 */
package com.lormelia.takutDJ;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set.
 */
final class BlinkController
{
  final Handler handler = new Handler(Looper.getMainLooper());
  final long interval = 500L;
  boolean running;
  final Runnable runnable;

  BlinkController(final Runnable action)
  {
    runnable = new Runnable()
    {
      @Override
      public void run()
      {
        action.run();
        if (running)
        {
          handler.postDelayed(this, interval);
        }
      }
    };
  }
}
