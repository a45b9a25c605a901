/*
 * Checks the screen's playlist jobs while the real playlist manager runs underneath it. It checks
 * the load, expand and save broadcasts at first launch, on refresh and on reopening. It also
 * covers moving the selection without playback, and whether repeat and shuffle settings last
 * across a reopen. Each open() passes fromNotification, so nothing starts playing. reopen()
 * destroys the activity so the next open() starts over from what was saved.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The playlist jobs of the screen, with the playlist manager as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
  /**
   * This prefix is spelled out in full; take() strips it, leaving the bare action names.
   */
  private static final String PREFIX = "com.lormelia.takutDJ.Audio426939.PlaylistManager.broadcast.";
  private final AppHost host = new AppHost();

  // opened from the notification, so nothing starts playing
  private Audio426939 open()
  {
    return host.launch(new Intent().putExtra("fromNotification", true));
  }

  private static Playlist shown(Audio426939 activity)
  {
    // Reads the Playlist object the adapter holds, so the tests can compare identity with the
    // manager's current playlist.
    return ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
  }

  private void click(Audio426939 activity, int id)
  {
    activity.findViewById(id).performClick();
    host.pump();
  }

  /** The broadcasts' names after the prefix; empties the list. */
  private static List<String> take(List<Intent> broadcasts)
  {
    List<String> names = new ArrayList<>();
    for (Intent intent : broadcasts)
    {
      names.add(intent.getAction().substring(PREFIX.length()));
    }
    broadcasts.clear();
    return names;
  }

  private void reopen()
  {
    // Runs the full teardown and pumps, so the screen's exit work, including any save, finishes
    // before the next launch.
    host.controller.pause().stop().destroy();
    host.pump();
  }

  @Test
  public void refreshRebuildsTheListAndASavedListLoadsWithinADay()
  {
    List<Intent> broadcasts = AppHost.listen(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_EXPANDED",
        PREFIX + "PLAYLIST_SAVED");

    Audio426939 activity = open();
    // On the first launch there is no saved file, so the load fails and the playlist is built from
    // resources and saved.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), take(broadcasts));
    Playlist first = shown(activity);
    assertEquals(4, first.size());

    host.menu(R.id.refresh);
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), take(broadcasts));
    // Refresh builds a new Playlist object, and the adapter now shows the manager's new current
    // one.
    assertNotSame(first, shown(activity));
    assertSame(Audio426939_PlaylistManager.getCurrentPlaylist(), shown(activity));
    assertEquals("Second Wind", shown(activity).getItem(1).title);

    reopen();
    // Throws away the broadcasts sent during teardown, so the next check sees only what the new
    // launch sends.
    take(broadcasts);
    activity = open();
    assertEquals("PLAYLIST_LOADED", take(broadcasts).get(0));
    // The reopened screen loads a playlist the same as the first one, not a new build from
    // resources.
    assertTrue(first.isSameAs(shown(activity)));
  }

  @Test
  public void prevAndNextMoveTheSelectionAndGoToCurrentTrackTellsWhenNothingPlays()
  {
    Audio426939 activity = open();
    // Nothing is selected at first, so the first next selects row 0 and the second selects row 1.
    assertEquals(-1, shown(activity).getCurrentIndex());
    click(activity, R.id.next);
    click(activity, R.id.next);
    assertEquals(1, shown(activity).getCurrentIndex());
    click(activity, R.id.prev);
    assertEquals(0, shown(activity).getCurrentIndex());
    assertFalse(host.service(AudioService.class).isPlaying());
    // Moving the selection doesn't start playback, and the title shows the no_track text.
    assertEquals(activity.getString(R.string.no_track), ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
    host.menu(R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatSettingsPersist()
  {
    Audio426939 activity = open();
    // Two taps on the repeat indicator end at ALL_TRACKS, and one tap on shuffle turns shuffle on.
    click(activity, R.id.indicator_repeat);
    click(activity, R.id.indicator_repeat);
    click(activity, R.id.indicator_shuffle);
    reopen();

    activity = open();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(activity).repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(activity).shuffleMode);
    Menu menu = shadowOf(activity).getOptionsMenu();
    // Calling onPrepareOptionsMenu makes the menu's checked items match the reloaded playlist.
    activity.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
  }
}
