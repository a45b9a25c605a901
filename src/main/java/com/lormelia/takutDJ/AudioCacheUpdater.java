/*
 * Handles one action on its worker thread. It reads the named cache file, or starts from an empty
 * map when the file is missing, marks the key downloaded and writes the file back. The mark is
 * then mirrored into the map AudioCacheService holds under the same name, if there is one. Reusing
 * AudioCacheLoader.read, AudioCacheSaver.write and AudioCacheSaver's notification keeps the file
 * format and foreground notice the same as in those services.
 */
package com.lormelia.takutDJ;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in EXTRA_AUDIO_CACHE_FILENAME (and in the map registered under that name,
 * so a later save of it keeps the mark). Reports SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.lormelia.takutDJ.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_KEY = "com.lormelia.takutDJ.extra.KEY";
    static final String EXTRA_PATH = "com.lormelia.takutDJ.extra.PATH";
    private static final String BROADCAST = "com.lormelia.takutDJ.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * setPath goes first, because replacing a different existing file resets downloaded to false;
     * the next line then sets it back to true. setStatus comes last, so the listener hears
     * DOWNLOADED only once path and flag are in place.
     */
    private static void markDownloaded(AudioCacheMap map, String key, String path) {
        map.setPath(key, path);
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(3, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions send no broadcast; the foreground notification was still posted in
        // onStartCommand.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheLoader.read(this, filename);
            } catch (FileNotFoundException e) {
                // A missing file is not an error: the new file then holds just this one item.
                map = new AudioCacheMap(null);
            }
            markDownloaded(map, key, path);
            AudioCacheSaver.write(this, filename, map);
            AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
            // Done only after the write succeeded, so a failed write leaves the registered map
            // unchanged; here the change also reaches that map's status and delete listeners.
            if (registered != null) markDownloaded(registered, key, path);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from an unknown status name in the file; in that case
            // nothing is written.
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
