/*
 * Gives every screen the same creation order: the subclass's content is set first, then the
 * support action bar is shown or hidden as the subclass asks. The up arrow appears only when a
 * parent screen is reachable. After creation, the theme's primary colour is handed to the
 * onToolbarSwatchReady hook. Pressing up simply finishes the screen. ParentChecker decides
 * reachability from the subclass's list of parent class names, which are written relative to the
 * app's package.
 */
package com.lormelia.takutDJ;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass inflates its content in setContentView(), this class sets up
 * the action bar and hands the toolbar colour to onToolbarSwatchReady once the subclass's views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Runs before getSupportActionBar, so the bar looked up next reflects whatever content and
    // toolbar the subclass installed.
    setContentView();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      if (isToolbarEnabled())
      {
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        actionBar.show();
      }
      else
      {
        actionBar.hide();
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // -1: no swatch colour, the subclass takes its colours from the toolbar theme.
    onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
  }

  protected void setToolbarTitle(int titleId)
  {
    setTitle(titleId);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetailMenu)
  {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Up only finishes this screen, returning to whatever lies below it on the back stack; with no
    // reachable parent the item falls through to the default handling.
    if (item.getItemId() == android.R.id.home && isParentReachable())
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void onToolbarSwatchReady(int rgb, int swatchColor)
  {
  }

  public void onDelayedAdLoad()
  {
  }

  protected abstract void setContentView();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isDetailActivity();

  static class ParentChecker
  {
    /**
     * True when the activity names a parent screen other than itself among its parent classes.
     */
    static boolean isReachable(Activity activity, String navigationStyle)
    {
      if (activity instanceof AndromoActivity)
      {
        String[] parents = ((AndromoActivity)activity).getParentClassNamesArray();
        String prefix = activity.getPackageName() + ".";
        // A null array counts as empty, so the result is then false.
        for (String parent : parents != null ? parents : new String[0])
        {
          // Names are package-relative: in package com.example, the entry "Main" on the screen
          // com.example.Main is the screen itself and is skipped, while any other entry makes a
          // parent reachable.
          if (!activity.getClass().getName().equals(prefix + parent))
          {
            return true;
          }
        }
      }
      return false;
    }
  }
}
