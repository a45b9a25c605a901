/*
 * Runs SetRingtoneService synchronously on one audio item, for two cases. A remote file is
 * downloaded and set as the alarm sound; a missing track is reported as an error. Each request is
 * judged by its single broadcast and by the default sound RingtoneManager reports after it. For
 * the alarm, the media store row behind that default must hold a copy of the file in the alarms
 * directory, with the alarm flag set.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
  /**
   * The same folder path that the playlist tests use.
   */
  private static final String FOLDER = "Audio426939/playlist_856202_591227_426939";
  private List<Intent> broadcasts;
  private final Application context = RuntimeEnvironment.getApplication();

  @Before
  public void listen()
  {
    AppHost.newProcess();
    // Only the two result actions are collected, so each request must send exactly one of them.
    broadcasts = AppHost.listen(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR);
  }

  private void setSound(String url, int type)
  {
    // The item's title, "Tone", is what the media store row must show afterwards.
    Intent intent = new Intent(context, SetRingtoneService.class)
      .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(url, "Tone", "", AudioItem.Type.AUDIO_FILE))
      .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
      .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    // handleIntent runs the service's work on the test thread, and idling then delivers its
    // broadcast.
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The sound of the type is a media store row of that kind for a full copy of the track in the
   * type's shared folder. (Robolectric's media store picks the file name itself.)
   */
  private void assertSoundSet(int type, String directory, String flag)
  {
    assertEquals(1, broadcasts.size());
    assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0).getAction());
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
    try (Cursor row = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA,
      MediaStore.MediaColumns.TITLE, flag }, null, null, null))
    {
      assertTrue(row.moveToFirst());
      File file = new File(row.getString(0));
      // Only the parent directory's name is checked, since the media store chooses the file name.
      assertEquals(directory, file.getParentFile().getName());
      assertTrue(file.length() > 0);
      assertEquals("Tone", row.getString(1));
      // The flag column for the requested type must be 1 on that row.
      assertEquals(1, row.getInt(2));
    }
  }

  @Test
  public void setsAlarmFromRemoteFile()
    throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/audio/alarm.wav", exchange -> {
      // Declares a 100-byte body and sends 100 zero bytes, so the copied file is nonempty.
      exchange.sendResponseHeaders(200, 100);
      exchange.getResponseBody().write(new byte[100]);
      exchange.close();
    });
    server.start();
    try
    {
      setSound("http://127.0.0.1:" + server.getAddress().getPort() + "/audio/alarm.wav", RingtoneManager.TYPE_ALARM);
    }
    finally
    {
      server.stop(0);
    }
    assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
      MediaStore.Audio.AudioColumns.IS_ALARM);
  }

  @Test
  public void missingTrackReportsError()
  {
    // A bare file name that doesn't exist must end in ACTION_ERROR and leave no default ringtone.
    setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);

    assertEquals(1, broadcasts.size());
    assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0).getAction());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
  }
}
