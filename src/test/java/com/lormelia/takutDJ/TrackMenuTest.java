package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboMenu;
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
  private final AppHost host = new AppHost();
  private final Audio426939 activity = host.launch(new Intent());

  private void select(int group, int row)
  {
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    host.pump();
  }

  private void assertSoundSet(int group, int type)
  {
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    select(group, 0);
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, type).toString().startsWith("content://media/"));
  }

  @Test
  public void ringtone()
  {
    assertSoundSet(1, RingtoneManager.TYPE_RINGTONE);
  }

  @Test
  public void notificationSound()
  {
    assertSoundSet(2, RingtoneManager.TYPE_NOTIFICATION);
  }

  @Test
  public void alarmSound()
  {
    assertSoundSet(3, RingtoneManager.TYPE_ALARM);
  }

  @Test
  public void liveStreamIsRefused()
  {
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    select(3, 3);
    assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void shareTexts()
  {
    select(4, 2);
    assertEquals("Listening to Remote Echo http://localhost:8765/audio/track3.wav",
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    // the Share action tells what plays: the first track, started when the screen opened
    activity.onOptionsItemSelected(new RoboMenu(activity).add(0, R.id.share, 0, "Share"));
    assertEquals("Listening to First Light", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  private View trackInfo(int row)
  {
    select(6, row);
    host.pumpUntil(() -> activity.showingTrackInfo);
    return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
  }

  private static String text(View info, int id)
  {
    View view = info.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
  }

  @Test
  public void trackInfoOfATaggedRemoteFile()
  {
    DataSource source = DataSource.toDataSource("http://localhost:8765/audio/track3.wav");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Echo Band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    View info = trackInfo(2);
    assertEquals("Remote Echo", text(info, R.id.title_text));
    assertEquals("Echo Band", text(info, R.id.artist_text));
    assertNull(text(info, R.id.album_text));
    assertEquals("2024", text(info, R.id.year_text));
    assertEquals("A file from the music server.", text(info, R.id.description_text));
  }

  @Test
  public void trackInfoOfAnUntaggedAsset()
  {
    View info = trackInfo(0);
    assertEquals("First Light", text(info, R.id.title_text));
    assertNull(text(info, R.id.artist_text));
    assertNull(text(info, R.id.shoutcast_text));
    assertEquals("A short tone, shipped with the app.", text(info, R.id.description_text));
  }

  @Test
  public void trackInfoFailureShowsAToast()
  {
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/audio/track3.wav"), new IllegalArgumentException("unreadable"));
    select(6, 2);
    host.pumpUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(!activity.showingTrackInfo);
  }

  @Test
  public void anUnreachableStreamIsNotAskedAgain()
  {
    View info = trackInfo(3);
    assertEquals("takutDJ Live", text(info, R.id.title_text));
    assertNull(text(info, R.id.shoutcast_text));
    // recorded, so the stream's status page isn't asked again
    assertEquals("http://localhost:8765/stream", activity.lastBadHtml);
  }

  @Test
  public void trackInfoOfTheLiveStreamFromItsStatusPage() throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
    server.createContext("/7.html", exchange -> {
      byte[] page = "<html><body>12,1,40,100,9,128,DJ Set, Part 2</body></html>".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    try
    {
      View info = trackInfo(3);
      String separator = System.getProperty("line.separator");
      assertEquals("takutDJ Live" + separator + separator + "DJ Set, Part 2", text(info, R.id.title_text));
      assertEquals(String.join(separator, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
          "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }
    finally
    {
      server.stop(0);
    }
  }
}
