/*
 * Drives playback through the real screen and the bound AudioService, checking both the service
 * state and the widgets after each user action. Every step pumps the host, so service work and
 * broadcasts land before the asserts run. advance() moves the main looper clock, which lets a
 * track's time pass and reach its end. The tests then check what repeat and shuffle choose next. A
 * media-player exception covers the retry-then-error path.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback jobs through the screen and the service as the app joins them (AppHost does the host's part). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  /**
   * Row 2's source, the only one given as a URL; it is matched by assertPlayed and used as the key
   * for the injected failure.
   */
  private static final String REMOTE = "http://localhost:8765/audio/track3.wav";

  private AppHost host;
  private Audio426939 activity;
  private AudioService service;

  /**
   * A fresh host per test; launching with no extras already starts the first track, so each test
   * begins with the service playing.
   */
  @Before
  public void setUp()
  {
    host = new AppHost();
    activity = host.launch(new Intent());
    service = host.service(AudioService.class);
  }

  private void tapRow(int row)
  {
    host.row(row).performClick();
    host.pump();
  }

  private void click(int id)
  {
    activity.findViewById(id).performClick();
    host.pump();
  }

  /**
   * Idling the main looper for the given time lets the shadow player's position move and runs the
   * screen's timed updates, for example the current-time label.
   */
  private void advance(int millis)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.pump();
  }

  private String text(int id)
  {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  private boolean shown(int id)
  {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void tappingARowPlaysItWithTitleButtonsSeekBarTimesAndNotification()
  {
    tapRow(1);
    host.assertPlayed("track2.wav");
    assertTrue(host.row(1).isSelected());
    assertFalse(host.row(0).isSelected());

    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals("Second Wind", text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    // The seek bar's maximum is the track length in milliseconds, and the total-time label shows
    // it as minutes:seconds, here 0:05.
    assertEquals(AppHost.TRACK_MS, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
    assertEquals("0:05", text(R.id.time_total));
    advance(2000);
    assertEquals("0:02", text(R.id.time_current));

    // The foreground notification's content intent reopens this activity with fromNotification
    // set, which the playlist screen tests use to open without playing.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertNotNull(notification);
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(Audio426939.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void pauseShowsPlayAndBlinksTheTimeAndPlayResumes()
  {
    tapRow(0);
    advance(1000);
    click(R.id.pause);

    assertEquals(AudioService.State.Paused, service.getState());
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
    View time = activity.findViewById(R.id.time_current);
    // Only checks that the label's visibility differs between two moments 500 ms apart, not the
    // exact blink timing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    int first = time.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(first != time.getVisibility());

    click(R.id.play);
    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals("First Light", service.getNowPlayingText());
    assertTrue(service.getCurrentPosition() >= 1000);  // resumed, not restarted
    assertTrue(shown(R.id.pause));
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void stopFromTheMenuStopsAndResetsTheControls()
  {
    tapRow(0);
    host.menu(R.id.stop);

    assertEquals(AudioService.State.Stopped, service.getState());
    // When stopped, position and duration both report -1 rather than 0.
    assertEquals(-1, service.getCurrentPosition());
    assertEquals(-1, service.getDuration());
    assertTrue(shown(R.id.play));
    assertEquals("", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void nextAndPreviousChangeTheTrackWhilePlaying()
  {
    tapRow(0);
    click(R.id.next);
    assertEquals("Second Wind", text(R.id.track_title));
    assertEquals(AudioService.State.Playing, service.getState());
    host.assertPlayed("track2.wav");

    click(R.id.prev);
    assertEquals("First Light", text(R.id.track_title));
    host.assertPlayed("track1.wav");
  }

  @Test
  public void draggingTheSeekBarSeeks()
  {
    tapRow(0);
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // fromUser is true, as for a real drag; the service seeks, and the bar then follows the
    // position it reports back.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
    host.pump();

    assertEquals(3000, service.getCurrentPosition());
    assertEquals(3000, seekBar.getProgress());  // from POSITION_CHANGED
  }

  @Test
  public void atATracksEndRepeatModeDecidesWhatPlays()
  {
    // With single repeat, a finished track starts over, so its position is under a second just
    // after the end.
    host.menu(R.id.repeat_mode_single);
    tapRow(1);
    advance(AppHost.TRACK_MS);
    assertEquals("Second Wind", service.getNowPlayingText());
    assertEquals(AudioService.State.Playing, service.getState());
    assertTrue(service.getCurrentPosition() < 1000);  // started again

    // With repeat off, row 1 finishing moves on to row 2, the remote track.
    host.menu(R.id.repeat_mode_off);
    advance(AppHost.TRACK_MS);
    assertEquals("Remote Echo", service.getNowPlayingText());
    host.assertPlayed(REMOTE);

    // Repeat all wraps from the last row, 3, back to row 0.
    host.menu(R.id.repeat_mode_all);
    tapRow(3);
    advance(AppHost.TRACK_MS);
    assertEquals("First Light", service.getNowPlayingText());
    host.assertPlayed("track1.wav");

    // Repeat off on the last row: the service stops and the play button returns.
    host.menu(R.id.repeat_mode_off);
    tapRow(3);
    advance(AppHost.TRACK_MS);
    assertEquals(AudioService.State.Stopped, service.getState());
    assertTrue(shown(R.id.play));
  }

  @Test
  public void shufflePlaysInTheShuffleOrderUntilItIsTurnedOff()
  {
    // a new order is drawn each time; one of 24 equals the list's own
    int tries = 0;
    // Each try draws a new order; stopping at 20 tries keeps the loop bounded, and 20 identity
    // draws in a row have a chance of (1/24)^20.
    do
    {
      host.menu(R.id.shuffle_mode_on);
    }
    while (++tries < 20 && service.getPlaylist().shuffleOrder.equals(Arrays.asList(0, 1, 2, 3)));
    Playlist playlist = service.getPlaylist();
    assertNotEquals(Arrays.asList(0, 1, 2, 3), playlist.shuffleOrder);
    // Starting from the first shuffled row, each completed track must be followed by the next
    // entry of shuffleOrder.
    tapRow(playlist.shuffleOrder.get(0));
    for (int i = 1; i < 4; i++)
    {
      advance(AppHost.TRACK_MS);
      assertEquals(playlist.getItem(playlist.shuffleOrder.get(i)).title, service.getNowPlayingText());
    }

    // from a row whose shuffled successor is not the next row, the next row plays
    host.menu(R.id.shuffle_mode_off);
    // The shuffle order stays stored after shuffle is turned off; a non-identity order of four
    // can't keep all of 0→1, 1→2 and 2→3 adjacent, so the loop stops at row 2 or lower. For
    // example, with [2, 0, 3, 1], row 1 is at index 3, not 2, so row 0 is chosen.
    List<Integer> order = service.getPlaylist().shuffleOrder;
    int row = 0;
    while (order.indexOf(row + 1) == order.indexOf(row) + 1)
    {
      row++;
    }
    tapRow(row);
    advance(AppHost.TRACK_MS);
    assertEquals(playlist.getItem(row + 1).title, service.getNowPlayingText());
  }

  @Test
  public void aFailingSourceIsRetriedThenReportedAsAnErrorAndStops()
  {
    // Every attempt to set this data source throws, so each retry fails the same way.
    ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
    List<Intent> errors = AppHost.listen("com.lormelia.takutDJ.broadcast.ERROR");

    tapRow(2);

    // Despite the retries, only one error broadcast is sent, and it names the track.
    assertEquals(1, errors.size());
    String error = errors.get(0).getStringExtra("com.lormelia.takutDJ.extra.ERROR_MESSAGE");
    assertTrue(error, error.contains("Remote Echo"));
    assertEquals(error, text(R.id.track_title));
    // Retries stop once retryCount reaches MAX_RETRIES, and the service is left stopped.
    assertEquals(AudioService.MAX_RETRIES, service.retryCount);
    assertEquals(AudioService.State.Stopped, service.getState());
  }
}
