/*
 * Unit tests of Playlist.next and previous on a four-track list whose last entry is a live stream.
 * They cover the start and end cases under each repeat mode, and stepping through an order set by
 * hand under shuffle.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The next/previous rules that the screen's tests don't reach. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  /**
   * The four lists are in step by index: file, title, description and type.
   */
  private Playlist playlist(Playlist.RepeatMode repeatMode, int current)
  {
    Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
    builder.path = "folder";
    builder.ownerClassName = "Owner";
    builder.repeatMode = repeatMode;
    builder.setTracks(new String[] { "a.wav", "b.wav", "http://host/c.wav", "http://host/live" },
        new String[] { "A", "B", "C", "Live" }, new String[] { "", "", "", "" },
        new String[] { "AUDIO_FILE", "AUDIO_FILE", "AUDIO_FILE", "LIVE_STREAM" });
    Playlist playlist = builder.build();
    playlist.setCurrentIndex(current);
    return playlist;
  }

  @Test
  public void previousAtTheStartStopsUnlessAllTracksRepeat()
  {
    Playlist playlist = playlist(Playlist.RepeatMode.OFF, 0);
    // Repeat off: previous from index 0 returns -1, and ALL_TRACKS wraps it to 3, the last index.
    assertEquals(-1, playlist.previous());
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertEquals(3, playlist.previous());
  }

  @Test
  public void oneTrackRepeatsOnlyACompletedTrack()
  {
    Playlist playlist = playlist(Playlist.RepeatMode.ONE_TRACK, 1);
    // With ONE_TRACK, a manual next still moves on to 2, and previous gives back 1, not a repeat.
    assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(1, playlist.previous());
    playlist.setCurrentIndex(3);
    // At the last index a manual next returns -1, because ONE_TRACK doesn't wrap.
    assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
  }

  @Test
  public void shuffleGoesBackAndEndsInTheShuffleOrder()
  {
    Playlist playlist = playlist(Playlist.RepeatMode.OFF, 0);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Order [2, 0, 3, 1]: index 0 sits at position 1, so previous gives position 0, which is 2.
    playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
    assertEquals(2, playlist.previous());
    playlist.setCurrentIndex(1);
    // Index 1 is last in the order, so with repeat off a completed next gives -1; with ALL_TRACKS
    // it wraps to the order's first entry, 2.
    assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertEquals(2, playlist.next(Playlist.AdvanceReason.COMPLETED));
  }
}
