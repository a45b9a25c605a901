/*
 * Runs the two metadata AsyncTasks directly on inputs the screen never produces: a stream server
 * whose page isn't the expected one, and an MP3 with no tags. Each listener appends what it
 * receives to one list, in order. finish() waits for the background part and then idles the main
 * looper, so the callbacks have run before the asserts.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The task branches that the screen's live stream and tagged tracks don't take. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest
{
  /**
   * Holds listener callbacks in the order they came, mixing status strings, "failed" and info
   * objects.
   */
  private final List<Object> events = new ArrayList<>();

  /** Waits for the background work, then runs what the task posted to the main thread. */
  private static void finish(AsyncTask<?, ?, ?> task)
    throws Exception
  {
    // Throws if the background work takes longer than ten seconds, so a stuck request fails the
    // test instead of hanging it.
    task.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void otherPageReportsMinusThreeThenEmpty()
    throws Exception
  {
    // Port 0 lets the system choose a free port, which is read back to build the stream URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The only page served is /7.html, a plain HTML page with nothing else in it; the stream URL
    // itself is never served.
    server.createContext("/7.html", exchange -> {
      byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    ShoutcastMetadataTask task = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener()
    {
      @Override
      public void onTrackLoaded(MetadataInfo info)
      {
        events.add(info);
      }

      @Override
      public void onFileStatus(String url, int status)
      {
        events.add(url + " " + status);
      }
    });
    try
    {
      task.execute(url);
      finish(task);
    }
    finally
    {
      server.stop(0);
    }

    // The task first reports status -3 for the stream URL, then delivers the shared empty
    // MetadataInfo; assertSame needs empty() to return the same instance each time.
    assertEquals(2, events.size());
    assertEquals(url + " -3", events.get(0));
    assertSame(MetadataInfo.empty(), events.get(1));
  }

  @Test
  public void assetWithoutTagsGivesNull()
    throws Exception
  {
    File file = File.createTempFile("track", ".mp3");
    file.deleteOnExit();
    // Sixty-four zero bytes make a file with no tags at all.
    Files.write(file.toPath(), new byte[64]);
    AssetMetadataTask task = new AssetMetadataTask(new TrackInfoListener()
    {
      @Override
      public void onInfoLoaded(TrackInfo info)
      {
        events.add(info);
      }

      @Override
      public void onInfoFailed()
      {
        events.add("failed");
      }
    });
    // The descriptor covers the whole file, from offset 0 for all 64 bytes.
    task.execute(new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64));
    finish(task);

    assertEquals(1, events.size());
    // A file with no tags reaches onInfoLoaded with null; it doesn't call onInfoFailed.
    assertEquals(null, events.get(0));
  }
}
