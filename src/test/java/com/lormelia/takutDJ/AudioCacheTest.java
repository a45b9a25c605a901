/*
 * Drives AudioCacheService through AppHost against a local HttpServer that serves a fixed
 * 50000-byte body. Each test starts service actions by intent, waits for the matching local
 * broadcasts, and checks cache items, files on disk and saved cache files. setUp builds the host
 * first because it resets the LocalBroadcastManager that the listener then registers on;
 * broadcasts keeps every broadcast of a test.
 */
package com.lormelia.takutDJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * setUp fills it with bytes counting 0 to 255 over and over, so a piece that is out of place
     * or missing fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[50000];
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte)i;
        // Port 0 lets the system pick a free port, which is read back below for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", ex -> answer(ex, "audio/wav", 0));
        server.createContext("/page.html", ex -> answer(ex, "text/html; charset=UTF-8", 0));
        // Fifty 1000-byte pieces 50 ms apart take about 2.5 s: long enough to cancel or switch
        // caches mid-download, yet within pumpUntil's ten seconds.
        server.createContext("/slow/", ex -> answer(ex, "audio/wav", 50));
        // A cached pool lets a slow answer run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String broadcast = "com.lormelia.takutDJ.AudioCache.broadcast.";
        broadcasts = AppHost.listen(broadcast + "SAVED", broadcast + "LOADED", broadcast + "ERROR", broadcast + "DOWNLOADED",
                broadcast + "ALREADY_IN_CACHE", broadcast + "DELETED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends AUDIO in 1000-byte pieces, pausing delayMs between them, until the client goes away. */
    private static void answer(HttpExchange ex, String type, int delayMs) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is announced as 50000, so the client knows the full size up front.
        ex.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < AUDIO.length; i += 1000) {
                out.write(AUDIO, i, 1000);
                out.flush();
                Thread.sleep(delayMs);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the first broadcast of the action, or null; it iterates over a copy of the live
     * list.
     */
    private Intent received(String action) {
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if (("com.lormelia.takutDJ.AudioCache.broadcast." + action).equals(intent.getAction())) return intent;
        }
        return null;
    }

    private void start(String action, String extra, String value) {
        // Naming the service class lets AppHost.deliver pass the intent to the shared
        // AudioCacheService instance.
        app.startService(new Intent("com.lormelia.takutDJ.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(extra, value));
    }

    /**
     * Waits for any DOWNLOADED broadcast, so a second call in one test would return at once on the
     * first call's broadcast.
     */
    private String download(String path) {
        String url = base + path;
        start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url);
        host.pumpUntil(() -> received("DOWNLOADED") != null);
        return url;
    }

    @Test
    public void downloadLandsInCacheDirectoryPlaysAndIsThenAlreadyCached() throws IOException {
        String url = base + "/audio/track3.wav";
        // The autoplay extras give the service a PendingIntent to send after the download.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra("com.lormelia.takutDJ.extra.AUTOPLAY", true)
                .putExtra("com.lormelia.takutDJ.extra.AUTOPLAY_INTENT", play));
        host.pumpUntil(() -> received("DOWNLOADED") != null);

        CacheItem item = cache.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(new File(app.getExternalCacheDir(), "audio/track3.wav").getAbsolutePath(), item.filename);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.filename).toPath()));
        // The autoplay PendingIntent was sent; it shows as a test.PLAY broadcast on the
        // application.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url);
        // No download thread runs for a cached url, so a plain pump brings the ALREADY_IN_CACHE
        // answer.
        host.pump();
        assertEquals(item.filename, received("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // nothing is downloading, so the download notification is gone
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefusedAndLeavesNoFile() {
        String url = base + "/page.html";
        start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url);
        host.pumpUntil(() -> received("ERROR") != null);

        assertTrue(received("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(cache.isCached(url));
        // The cache directory is left empty, so nothing of the html body was kept.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartialFile() {
        String url = base + "/slow/track.wav";
        start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url);
        // The pump starts the download, so getItemPath already gives the file being written.
        host.pump();
        File file = new File(cache.getItemPath(url));
        // Waiting for bytes on disk and the DOWNLOADING status makes the cancel reach a running
        // download.
        host.pumpUntil(() -> file.length() > 0 && cache.cacheMap.getStatus(url) == CacheItem.Status.DOWNLOADING);

        // The cancel goes to FileDownloader with the url and the name of the cache file the
        // service is working in.
        app.startService(new Intent("com.lormelia.takutDJ.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cache.currentFile));
        // CANCELLED is the end state; the partial file must be gone by then.
        host.pumpUntil(() -> cache.cacheMap.getStatus(url) == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void deleteRemovesCachedFile() {
        String url = download("/audio/track3.wav");
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        start("DELETE", AudioCacheService.EXTRA_FROM_URI, url);
        host.pumpUntil(() -> received("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void saveThenLoadGivesSameMapBack() {
        String url = "http://host/a.wav";
        // Moves the service onto the named cache file first; the pump lets that switch finish.
        cache.switchCache("audio_cache.dat", false);
        host.pump();
        // Each field gets a value unlike its default, so the round trip checks all four.
        cache.setItemStatus(url, CacheItem.Status.PAUSED);
        cache.setItemFlag(url, true);
        cache.setItemProgress(url, 1234);
        cache.cacheMap.setPath(url, "/x/a.wav");
        start("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        host.pumpUntil(() -> received("SAVED") != null);

        // as in a new process: nothing of it left in memory
        AudioCacheService.registerMap("audio_cache.dat", null);
        cache.cacheMap = new AudioCacheMap(null);
        cache.currentFile = "";
        start("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        host.pumpUntil(() -> received("LOADED") != null);

        CacheItem item = cache.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(1234, item.progress);
        assertEquals("/x/a.wav", item.filename);
    }

    @Test
    public void oldScreenCacheIsMergedOnceAndDeleted() throws IOException {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://old/a.wav", "/old/a.wav");
        old.setDownloaded("http://old/a.wav", true);
        // Writes a cache map under Audio426939_cache.dat with mode 0, which is MODE_PRIVATE.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio426939_cache.dat", 0))) {
            old.write(out);
        }
        // the screen's first start binds the cache service, which moves to audio_cache.dat and merges the old file
        host.launch(new Intent());
        // The old file's deletion marks the merge as done.
        host.pumpUntil(() -> !app.getFileStreamPath("Audio426939_cache.dat").exists());
        // An entry added after the merge shows that the save below holds both old and new items.
        cache.setItemFlag("http://new/b.wav", false);

        assertEquals("/old/a.wav", cache.getItemPath("http://old/a.wav"));

        start("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        host.pumpUntil(() -> received("SAVED") != null);
        // Reads the saved file directly, apart from the service's memory.
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isCached("http://old/a.wav"));
        assertTrue(saved.contains("http://new/b.wav"));
    }

    @Test
    public void screenClearsTheDownloadedFlagOfAMissingFile() {
        // Nothing serves this url and no file is created, so the path set below points at a
        // missing file.
        String url = "http://localhost:8765/audio/track3.wav";
        host.launch(new Intent());
        cache.cacheMap.setPath(url, new File(cache.cacheMap.getDirectory(), "track3.wav").getPath());
        cache.setItemFlag(url, true);
        // back on screen, both services connect again and the screen syncs the playlist's cache state
        host.controller.pause().stop().restart().start().resume();
        host.pumpUntil(() -> !cache.getItem(url).downloaded);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        cache.switchCache("audio_cache.dat", false);
        host.pump();
        String url = base + "/slow/track.wav";
        start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url);
        host.pump();
        // Switches away while the slow download runs; the first cache file appears only once that
        // download is recorded in it.
        cache.switchCache("Audio426939_cache.dat", false);
        host.pumpUntil(() -> app.getFileStreamPath("audio_cache.dat").exists());

        AudioCacheMap other = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(other.isCached(url));
        // The recorded path holds the whole body, so the download finished after the switch.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(other.getPath(url)).toPath()));
    }
}
