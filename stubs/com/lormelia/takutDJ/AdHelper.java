/*
 * Stand-in for the ad service, which is not rebuilt here (ad services are out of this project's reach):
 * it loads no ad, and the screen's ad area stays empty and hidden.
 */
package com.lormelia.takutDJ;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper
{
  static void loadContentAd(Activity activity, LinearLayout adLayout)
  {
    if (adLayout != null)
    {
      adLayout.setVisibility(View.GONE);
    }
  }

  static void reset()
  {
  }
}
