/*
 * Robolectric tests of the main audio screen as it first opens: the options menu, the four-row
 * track list, and the first track starting on its own. They also check that the AutoPlayTrack
 * extra chooses the track and that recreating the screen doesn't start that track again. AppHost
 * launches the activity, pumps the main looper, finds the bound service and records the sources
 * given to the player.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
  /**
   * One host per test instance, so each test launches its own activity and service.
   */
  private final AppHost host = new AppHost();

  /**
   * Reads the text of a view in whatever activity the controller holds now, so it stays correct
   * after recreate().
   */
  private String text(int id)
  {
    return ((TextView)host.controller.get().findViewById(id)).getText().toString();
  }

  @Test
  public void opensWithMenuAndTracksAndPlaysTheFirst()
  {
    Audio426939 activity = host.launch(new Intent());

    assertNotNull(Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    View row = host.row(0);
    assertEquals(4, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("First Light", ((TextView)row.findViewById(R.id.row_title)).getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals("First Light", text(R.id.track_title));
    assertTrue(host.service(AudioService.class).isPlaying());
    // The launch intent has no extras, so the first row is the one that plays.
    host.assertPlayed("track1.wav");
  }

  @Test
  public void theAutoPlayTrackExtraPlaysThatTrack()
  {
    host.launch(new Intent().putExtra("AutoPlayTrack", 1));
    assertEquals("Second Wind", text(R.id.track_title));
    host.assertPlayed("track2.wav");

    // turning the screen while the next track plays doesn't go back to that track, even when the playlist is
    // back before the player's connection: the screen binds the player first, and its connection comes last here
    host.controller.get().findViewById(R.id.next).performClick();
    host.pump();
    // The source count is taken after the next track has started, so any source added later must
    // come from the recreated screen.
    int sources = host.played.size();
    // With this action unbindable, Robolectric records the screen's bind but doesn't connect it;
    // the test connects the first recorded connection by hand, using the service's own binder,
    // once the recreated screen's other work has run.
    shadowOf(host.app).declareActionUnbindable("com.lormelia.takutDJ.audio.action.START");
    host.controller.recreate();
    host.pump();
    shadowOf(host.app).getBoundServiceConnections().get(0).onServiceConnected(null, host.service(AudioService.class).onBind(null));
    host.pump();
    // An unchanged count means the recreated screen gave the player no source, even though its
    // intent still carries AutoPlayTrack 1.
    assertEquals(sources, host.played.size());
  }
}
