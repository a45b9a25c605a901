/*
 * Runs on the IntentService worker thread, one request at a time. read parses the whole file into
 * a fresh map, which onHandleIntent either folds into the map AudioCacheService already holds or
 * registers as new. A local broadcast whose action ends in the result word answers every request.
 * read is reused by AudioCacheUpdater.
 */
package com.lormelia.takutDJ;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from app storage into the map registered under that name
 * (adding the items it lacks), or registers the loaded map when none is. Reports LOADED,
 * FILE_NOT_FOUND or ERROR, echoing the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.lormelia.takutDJ.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when the file is missing, IllegalArgumentException for an unknown status. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // try-with-resources closes the stream even when parsing fails midway; the map is only
        // returned after the whole file was read.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap loaded = read(this, filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map != null) {
                // Items already in the registered map win, since merge only adds missing keys, so
                // changes made while the file was loading are kept.
                map.merge(loaded);
            } else {
                AudioCacheService.registerMap(filename, loaded);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // putExtras copies the request's extras so receivers can match the reply to its filename;
        // the action is BROADCAST plus the result, e.g. ending in ".LOADED".
        Intent broadcast = new Intent(BROADCAST + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
