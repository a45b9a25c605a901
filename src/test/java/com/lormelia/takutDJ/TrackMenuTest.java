/*
 * Drives the activity that AppHost launches through each track row's long-press menu and checks
 * what each entry leaves behind: default sounds, share texts, and the track-info dialog. select
 * builds the row's context menu, fires the entry whose shown title matches, and pumps queued work.
 * trackInfo and text read that dialog, and the field values it shows come from
 * ShadowMediaMetadataRetriever entries or from a local HTTP status page. Rows 0–3 are First Light,
 * Second Wind (track2.wav), Remote Echo (REMOTE) and the live stream.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The row's long-press menu and the Share action, through the screen and the services as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest
{
  private static final String REMOTE = "http://localhost:8765/audio/track3.wav";
  private final AppHost host = new AppHost();
  /**
   * JUnit 4 builds a new instance per test, so every test starts from a freshly launched activity.
   */
  private final Audio426939 activity = host.launch(new Intent());
  /**
   * Atomic because the server's handler thread increments it while the test thread reads it.
   */
  private final AtomicInteger statusPageAsked = new AtomicInteger();
  private HttpServer server;

  @After
  public void stopServer()
  {
    if (server != null)
    {
      // Frees port 8765 so the next test's serveStatusPage can bind it again.
      server.stop(0);
    }
  }

  /** Long-presses the row and picks the entry with this title from the menu it builds. */
  private void select(int title, int row)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    host.row(row).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      // Entries are matched by their displayed text, so a changed string resource changes what is
      // found.
      if (item.getTitle().toString().equals(activity.getString(title)))
      {
        activity.onContextItemSelected(item);
        // Lets the work queued by the selection run before the caller asserts.
        host.pump();
        return;
      }
    }
    // Fails the test when the row's menu has no such entry.
    throw new AssertionError("no " + activity.getString(title) + " for row " + row);
  }

  private String soundTitle(int type)
  {
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    try (Cursor row = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.TITLE }, null, null, null))
    {
      // Assumes the default URI names a row that exists, so the title is read from the first
      // column of the first row.
      row.moveToFirst();
      return row.getString(0);
    }
  }

  @Test
  public void eachSoundIsTheChosenRowsTrackButNotALiveStream()
  {
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Each sound type keeps its own row: the ringtone and alarm come from row 1, the notification
    // from row 0.
    select(R.string.audio_context_menu_ringtone, 1);
    select(R.string.audio_context_menu_notification_sound, 0);
    select(R.string.audio_context_menu_alarm_sound, 1);
    assertEquals("Second Wind", soundTitle(RingtoneManager.TYPE_RINGTONE));
    assertEquals("First Light", soundTitle(RingtoneManager.TYPE_NOTIFICATION));
    assertEquals("Second Wind", soundTitle(RingtoneManager.TYPE_ALARM));

    // Row 3 is the live stream: a toast refuses it and the notification set above stays.
    select(R.string.audio_context_menu_notification_sound, 3);
    assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
    assertEquals("First Light", soundTitle(RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void shareTexts()
  {
    select(R.string.audio_context_menu_share, 2);
    // A remote track's share text ends with its URL, while the asset track's text at 109 has none.
    assertEquals("Listening to Remote Echo " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    // the Share action tells what plays: the first track, started when the screen opened
    host.menu(R.id.share);
    assertEquals("Listening to First Light", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  private View trackInfo(int row)
  {
    select(R.string.audio_context_menu_track_info, row);
    // The info loads asynchronously, so the queue is pumped until the dialog is flagged as
    // showing.
    host.pumpUntil(() -> activity.showingTrackInfo);
    return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
  }

  private static String text(View info, int id)
  {
    View view = info.findViewById(id);
    // Hidden fields read as null, so assertNull means the field is not shown at all.
    return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
  }

  @Test
  public void trackInfoOfATaggedAsset()
  {
    // Only the album is tagged, so the artist field stays hidden.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track2.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    View info = trackInfo(1);
    assertEquals("Second Wind", text(info, R.id.title_text));
    assertEquals("Tones", text(info, R.id.album_text));
    assertNull(text(info, R.id.artist_text));
  }

  @Test
  public void trackInfoOfATaggedRemoteFile()
  {
    DataSource source = DataSource.toDataSource(REMOTE);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Echo Band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    View info = trackInfo(2);
    assertEquals("Remote Echo", text(info, R.id.title_text));
    assertEquals("Echo Band", text(info, R.id.artist_text));
    assertNull(text(info, R.id.album_text));
    assertEquals("2024", text(info, R.id.year_text));
    // The description is not one of the tagged keys.
    assertEquals("A file from the music server.", text(info, R.id.description_text));
  }

  @Test
  public void trackInfoFailureShowsAToast()
  {
    // Reading metadata from REMOTE throws, so the app shows a toast instead of opening the dialog.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException("unreadable"));
    select(R.string.audio_context_menu_track_info, 2);
    host.pumpUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(activity.showingTrackInfo);
  }

  /** Serves the live stream's status page on its port, counting the requests. */
  private void serveStatusPage(String body) throws IOException
  {
    // Same port as REMOTE's host; the app asks this port for the stream's status page.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
    server.createContext("/7.html", exchange -> {
      statusPageAsked.incrementAndGet();
      byte[] page = body.getBytes(StandardCharsets.UTF_8);
      // The exact byte length is sent so the reply has a fixed length instead of chunked encoding.
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
  }

  @Test
  public void anUnreachableStreamIsNotAskedAgain() throws IOException
  {
    // The first lookup runs with nothing listening on the port.
    trackInfo(3);
    ShadowDialog.getLatestDialog().cancel();
    serveStatusPage("<html><body>12,1,40,100,9,128,DJ Set</body></html>");
    View info = trackInfo(3);
    assertEquals("takutDJ Live", text(info, R.id.title_text));
    assertNull(text(info, R.id.shoutcast_text));
    // After that failure the stream is not asked again: the server, now up, gets no request and no
    // stats are shown.
    assertEquals(0, statusPageAsked.get());
  }

  @Test
  public void trackInfoOfTheLiveStreamFromItsStatusPage() throws IOException
  {
    // Fields in the body are read as 12 listeners, online 1, peak 40, max 100, 9 unique, 128 kbps,
    // and the rest as the song title, commas included.
    serveStatusPage("<html><body>12,1,40,100,9,128,DJ Set, Part 2</body></html>");
    View info = trackInfo(3);
    String separator = System.getProperty("line.separator");
    assertEquals("takutDJ Live" + separator + separator + "DJ Set, Part 2", text(info, R.id.title_text));
    assertEquals(String.join(separator, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
        "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    assertEquals(1, statusPageAsked.get());
  }
}
