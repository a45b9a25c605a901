package com.lormelia.takutDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest
{
  private final List<Object> events = new ArrayList<>();
  private HttpServer server;

  private final ShoutcastMetadataTask.Listener shoutcastListener = new ShoutcastMetadataTask.Listener()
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
  };

  private final TrackInfoListener trackListener = new TrackInfoListener()
  {
    @Override
    public void onInfoLoaded(TrackInfo info)
    {
      events.add(info == null ? "no tags" : info.artist + "|" + info.album + "|" + info.year);
    }

    @Override
    public void onInfoFailed()
    {
      events.add("failed");
    }
  };

  @After
  public void stopServer()
  {
    if (server != null)
    {
      server.stop(0);
    }
  }

  /** A server answering /7.html with the page; returns the live stream's url on it. */
  private String serve(String page)
    throws Exception
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  /** Waits for the background work, then runs what the task posted to the main thread. */
  private static void finish(AsyncTask<?, ?, ?> task)
    throws Exception
  {
    task.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void statusPageGivesStreamState()
    throws Exception
  {
    ShoutcastMetadataTask task = new ShoutcastMetadataTask(shoutcastListener);
    task.execute(serve("<html><body>12,1,40,100,9,128,Band, The - Song</body></html>"));
    finish(task);

    assertEquals(1, events.size());
    MetadataInfo info = (MetadataInfo)events.get(0);
    assertEquals("Band, The - Song", info.getSongTitle());
    assertEquals(12, info.currentListeners);
    assertEquals(1, info.streamStatus);
    assertEquals(40, info.peakListeners);
    assertEquals(100, info.maxListeners);
    assertEquals(9, info.uniqueListeners);
    assertEquals(128, info.bitrate);
  }

  @Test
  public void unreachableServerReportsMinusOneThenEmpty()
    throws Exception
  {
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    String url = "http://127.0.0.1:" + port + "/stream";
    ShoutcastMetadataTask task = new ShoutcastMetadataTask(shoutcastListener);
    task.execute(url);
    finish(task);

    assertEquals(2, events.size());
    assertEquals(url + " -1", events.get(0));
    assertSame(MetadataInfo.empty(), events.get(1));
  }

  @Test
  public void otherPageReportsMinusThreeThenEmpty()
    throws Exception
  {
    String url = serve("<html><body>Welcome</body></html>");
    ShoutcastMetadataTask task = new ShoutcastMetadataTask(shoutcastListener);
    task.execute(url);
    finish(task);

    assertEquals(2, events.size());
    assertEquals(url + " -3", events.get(0));
    assertSame(MetadataInfo.empty(), events.get(1));
  }

  @Test
  public void cancelledTaskDeliversNothing()
    throws Exception
  {
    ShoutcastMetadataTask task = new ShoutcastMetadataTask(shoutcastListener);
    task.execute(serve("<html><body>1,1,1,10,1,64,Song</body></html>"));
    task.get(10, TimeUnit.SECONDS);
    task.cancel(true);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(events.isEmpty());
  }

  private AssetFileDescriptor audioFile()
    throws Exception
  {
    File file = File.createTempFile("track", ".mp3");
    file.deleteOnExit();
    Files.write(file.toPath(), new byte[64]);
    return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
  }

  @Test
  public void assetTagsAreRead()
    throws Exception
  {
    AssetFileDescriptor afd = audioFile();
    DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    AssetMetadataTask task = new AssetMetadataTask(trackListener);
    task.execute(afd);
    finish(task);

    assertEquals(List.of("Artist|Album|1999"), events);
  }

  @Test
  public void assetWithoutTagsGivesNull()
    throws Exception
  {
    AssetMetadataTask task = new AssetMetadataTask(trackListener);
    task.execute(audioFile());
    finish(task);

    assertEquals(List.of("no tags"), events);
  }

  @Test
  public void remoteFileTagsAreRead()
    throws Exception
  {
    String url = "http://127.0.0.1:8765/audio/track3.mp3";
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
    StreamMetadataTask task = new StreamMetadataTask(trackListener);
    task.execute(url);
    finish(task);

    assertEquals(List.of("Remote|null|null"), events);
  }

  @Test
  public void unreadableFileReportsFailure()
    throws Exception
  {
    String url = "http://127.0.0.1:8765/audio/broken.mp3";
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("bad file"));
    StreamMetadataTask task = new StreamMetadataTask(trackListener);
    task.execute(url);
    finish(task);

    assertEquals(List.of("failed"), events);
  }
}
