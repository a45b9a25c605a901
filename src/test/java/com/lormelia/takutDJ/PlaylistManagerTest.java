/*
 * Calls the playlist manager's onHandleIntent directly, then idles the main looper so its
 * broadcasts reach the listeners. It checks each job by the broadcast actions it sends and by the
 * status it leaves behind. EXPAND builds the playlist from resource arrays and saves it, and SAVE
 * then LOAD round-trips the changed playlist. The other tests edit the saved file on disk to reach
 * the stale and corrupt branches. The current playlist is static, so setUp clears it before each
 * test.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LOAD, EXPAND and SAVE through the playlist manager, with the intents the activity sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  private static final String PREFIX = Audio426939_PlaylistManager.getActionPrefix();
  /**
   * Extras keys are written out in full here, unlike the action prefix, which comes from the
   * manager.
   */
  private static final String EXTRA = "com.lormelia.takutDJ.PlaylistManager.extra.";
  /**
   * Kept in the app's private files directory; the tests reach it through openFileOutput and
   * getFileStreamPath.
   */
  private static final String FILE = "Audio426939_playlist.json";
  private static final String FOLDER = "Audio426939/playlist_856202_591227_426939";

  private Context context;
  private Audio426939_PlaylistManager manager;
  private List<Intent> received;

  @Before
  public void setUp()
  {
    AppHost.newProcess();
    context = RuntimeEnvironment.getApplication();
    manager = Robolectric.buildService(Audio426939_PlaylistManager.class).create().get();
    Audio426939_PlaylistManager.setCurrentPlaylist(null);
    String broadcast = PREFIX + "broadcast.";
    // Collects all five result actions, so each test can check both which broadcasts came and in
    // what order.
    received = AppHost.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_SAVED",
        broadcast + "PLAYLIST_EXPANDED", broadcast + "ERROR");
  }

  /** Handles the intent as the worker thread would and returns the broadcast action names. */
  private List<String> handle(Intent intent)
  {
    // Clearing first means the returned names come from this one intent only.
    received.clear();
    manager.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    List<String> actions = new ArrayList<>();
    for (Intent broadcast : received)
    {
      actions.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
    }
    return actions;
  }

  // what Audio426939.expandPlaylistFromResources sends
  private Intent expandIntent()
  {
    Playlist.Builder builder = new Playlist.Builder(context);
    builder.path = FOLDER;
    builder.ownerClassName = Audio426939.class.getName();
    // EXPAND fills the manager's current playlist, so an empty one with folder and owner is set in
    // place before the intent is sent.
    Audio426939_PlaylistManager.setCurrentPlaylist(builder.build());
    Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audio426939_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio426939_track_files);
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio426939_track_titles);
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio426939_track_descriptions);
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio426939_track_types);
    intent.putExtra(EXTRA + "FILENAME", FILE);
    // Makes EXPAND go on to save, which adds PLAYLIST_SAVED after PLAYLIST_EXPANDED.
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    return intent;
  }

  private Intent loadIntent(long maxAge)
  {
    Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio426939_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILENAME", FILE);
    intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    return intent;
  }

  private PlaylistStatus status()
  {
    return Audio426939_PlaylistManager.readStatus(manager);
  }

  @Test
  public void expandSavesAndLoadBringsBackTheSamePlaylist()
  {
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
    assertEquals(PlaylistStatus.SAVED, status());
    Playlist expanded = Audio426939_PlaylistManager.getCurrentPlaylist();
    String[] titles = context.getResources().getStringArray(R.array.Audio426939_track_titles);
    assertEquals(titles.length, expanded.size());
    assertEquals(titles[2], expanded.getItem(2).title);
    assertEquals(FOLDER, expanded.folder);
    assertTrue(expanded.getItem(3).type.isLiveStream());
    assertTrue(!expanded.getItem(0).type.isLiveStream());

    // a SAVE of the changed playlist, then a LOAD
    expanded.setCurrentIndex(2);
    expanded.getItem(1).artist = "Artist";
    expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    Intent save = new Intent(PREFIX + "action.SAVE", null, context, Audio426939_PlaylistManager.class);
    save.putExtra(EXTRA + "FILENAME", FILE);
    assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(save));
    // Cleared so that the LOAD that follows has to read the playlist from the file.
    Audio426939_PlaylistManager.setCurrentPlaylist(null);

    assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(Audio426939_PlaylistManager.createLoadIntent(context, FILE)));
    assertEquals(PlaylistStatus.FRESH, status());
    Playlist loaded = Audio426939_PlaylistManager.getCurrentPlaylist();
    assertTrue(loaded.isSameAs(expanded));
    // Items, shuffle order, index, repeat mode and folder all survive the round trip through the
    // file.
    assertEquals(expanded.items, loaded.items);
    assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
    assertEquals(2, loaded.getCurrentIndex());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertEquals(expanded.folder, loaded.folder);
  }

  @Test
  public void fileOlderThanMaxAgeIsStale() throws Exception
  {
    handle(expandIntent());
    // the write time follows the 4-byte header: make the file two hours old
    try (RandomAccessFile file = new RandomAccessFile(context.getFileStreamPath(FILE), "rw"))
    {
      // Moves the 8-byte timestamp back by 7,200,000 ms, which is two hours; a LOAD with a maximum
      // age of 3,600,000 ms, one hour, then rejects it as STALE.
      file.seek(4);
      long written = file.readLong();
      file.seek(4);
      file.writeLong(written - 7200000L);
    }
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(loadIntent(3600000L)));
    assertEquals(PlaylistStatus.STALE, status());
  }

  @Test
  public void corruptFileIsAnErrorLoading() throws Exception
  {
    try (OutputStream out = context.openFileOutput(FILE, 0))
    {
      // Valid JSON that isn't a playlist; it gives ERROR_LOADING and PLAYLIST_NOT_LOADED rather
      // than an exception.
      out.write("{\"not\": \"a playlist\"}".getBytes("UTF-8"));
    }
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(loadIntent(0L)));
    assertEquals(PlaylistStatus.ERROR_LOADING, status());
  }
}
