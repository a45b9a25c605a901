/*
 * A foreground IntentService. onStartCommand posts the shared sync notification before the request
 * is queued, then onHandleIntent writes the registered map through write and answers with a local
 * broadcast. write is also used by AudioCacheUpdater, and notification is shared with it, so both
 * services show the same title and icon.
 */
package com.lormelia.takutDJ;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in app storage. Reports SAVED,
 * CANCELLED (no map registered under the name) or ERROR, echoing the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.lormelia.takutDJ.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    /** For services started with startForegroundService; uses AudioCacheService's channel. */
    static Notification notification(Context context) {
        // The channel id "audio_cache" must be the one AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the base class queues the intent, so the service enters the
        // foreground after startForegroundService; its id differs from AudioCacheUpdater's.
        startForeground(2, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays CANCELLED when nothing is registered under the name, so no file is created or
        // overwritten.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Same reply shape as AudioCacheLoader: BROADCAST plus the result, carrying the request's
        // extras.
        Intent broadcast = new Intent(BROADCAST + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
