/*
 * Keeps one in-memory audio cache map, keyed by source URI and tied to a named cache file, and
 * drives helper services that download files (FileDownloader), persist or reload the map
 * (AudioCacheSaver, AudioCacheLoader) and record downloads into a cache file that is no longer
 * current (AudioCacheUpdater). Commands arrive either as intents through onStartCommand or as
 * direct calls through the binder. Results come back as local broadcasts, which four inner
 * receivers turn into map updates and into this service's own broadcasts. Shared fields guard the
 * flow: savingFile and loadingFile block duplicate saver and loader launches, pendingDownloads and
 * activeDownloads track in-flight downloads and the foreground notification, and lastUseTime
 * against lastSaveTime decides whether a save is due.
 */
package com.lormelia.takutDJ;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, so they can call the public item
 * methods directly instead of sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Static registry of maps by cache file name, shared by every instance. startSaver puts only a
     * file name in the saver's intent, so the saver can reach the map only through this registry
     * via getCacheMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to, or empty for none. Save and load commands
     * without a file name fall back to it, and the downloader receiver compares the echoed cache
     * file name against it.
     */
    String currentFile = "";
    private AudioCacheInterface.StatusListener externalListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file whose save is in flight. startSaver refuses that same name until a SAVED,
     * CANCELLED or ERROR reply for it resets the field to empty.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight. startLoader refuses that same name until a LOADED,
     * CANCELLED or error reply for it resets the field.
     */
    private String loadingFile;
    /**
     * A non-empty name is loaded through startLoader as soon as a save ends in any way.
     * startLoader and a LOADED reply clear it when they handle that name.
     */
    private String pendingFile = "";
    /**
     * Source URIs with a download in flight. The field is null while empty, and each removal sets
     * it back to null when the set drains, so every reader goes through isPending or a null check.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped on each status change and after a load. It is compared with lastSaveTime to decide
     * whether the map has unsaved changes.
     */
    private long lastUseTime;
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the foreground notification. Each decrement clamps it at zero,
     * so an extra terminal broadcast cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Receives the results of deletions the map carries out itself and turns them into a DELETED
     * broadcast or an ERROR broadcast with a message. Every map this service adopts gets this
     * listener.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Declared after mapListener, so the listener is already assigned when this initializer runs,
     * because Java runs field initializers in text order.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Each status change first stamps lastUseTime, so the next isChangedSinceSave check reports
     * unsaved changes. It then broadcasts STATUS_CHANGE with the key and the status name, and
     * forwards the change to externalListener when one is set.
     */
    private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastUseTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, and any other map replaces
     * whatever was registered under that name.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name in the private
     * "AudioCacheService" preferences. An empty name returns false without opening the
     * preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Starts a save of the current file only when a status change has happened since the last
     * acknowledged save. It is reached when downloads drain to zero and from onDestroy.
     */
    private void saveCurrentIfChanged() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Rejects an empty name, a null map, or a name whose save is already running. The map is
     * registered under the name first so the saver can fetch it. TIMESTAMP carries the request
     * time, which the saver echoes back and which becomes lastSaveTime. ContextCompat starts it as
     * a foreground service on API 26 and later.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(savingFile))) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            serviceIntent.putExtra(EXTRA_FILENAME, filename);
            serviceIntent.putExtra("com.lormelia.takutDJ.extra.TIMESTAMP", System.currentTimeMillis());
            savingFile = filename;
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Returns null when nothing is registered under the name, when the name is empty, or before
     * any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null)) {
            map = audioCacheMaps.get(filename);
        }
        return map;
    }

    /**
     * The flag is only ever set to true here. apply() writes it in the background, so a read right
     * after this call still sees the in-memory value.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: lastUseTime 5000 and lastSaveTime 4000 give true. After a SAVED reply stamped 6000
     * the result is false until the next status change moves lastUseTime past 6000.
     */
    private boolean isChangedSinceSave() {
        return lastUseTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update changes the same builder. The "audio_cache"
     * channel id matches the channel created in onCreate. setOnlyAlertOnce keeps repeated progress
     * notifications from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a key that is already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything else, because the receivers, the listeners and every
        // broadcast method send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one is low importance, hidden
        // on the lock screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map if it was cleared or set to the shared EMPTY placeholder, so the status
        // listener below is attached to a map of this service's own.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and sets the field back to null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.lormelia.takutDJ.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lormelia.takutDJ.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lormelia.takutDJ.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lormelia.takutDJ.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lormelia.takutDJ.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lormelia.takutDJ.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lormelia.takutDJ.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lormelia.takutDJ.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Resetting savingFile together with the registration keeps a leftover name from
            // blocking the first startSaver call.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lormelia.takutDJ.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lormelia.takutDJ.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lormelia.takutDJ.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lormelia.takutDJ.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lormelia.takutDJ.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lormelia.takutDJ.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lormelia.takutDJ.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service, it is not recreated to redeliver
        // commands.
        int result = START_NOT_STICKY;

        String action = intent.getAction();
        // START needs no work of its own, because starting the service already ran onCreate.
        if (action.equals(AudioCacheService.ACTION_START)) {
            // empty
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no file name in the intent, the current file is used. If both are empty,
            // startSaver ignores the request.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last acknowledged save. Without the extra, the save always runs.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.lormelia.takutDJ.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lormelia.takutDJ.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lormelia.takutDJ.extra.AUTOPLAY_INTENT");
            // The return value is dropped. Callers learn the outcome only from ALREADY_IN_CACHE,
            // DOWNLOADING, DOWNLOADED and error broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }

        return result;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Once the receivers are unregistered, replies from helper services started earlier no
        // longer reach this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save runs before the field is cleared because startSaver registers the map in the
        // static registry, where the saver can still reach it after this instance lets go.
        saveCurrentIfChanged();
        // The map may stay reachable through the static registry, so its listeners are detached to
        // stop it from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Always saves the current map, even under a name other than currentFile, and registers it
     * under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * loadingFile is set before the loader starts, so a repeated request for the same name is
     * ignored until a loader reply clears it. The loader runs as a plain started service.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFile))) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(serviceIntent);
            // Clearing pendingFile here keeps the saver receiver from loading the same file a
            // second time once its save finishes.
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * With no map registered under the name, a new empty map is registered and a load is started.
     * The LOADED reply then calls this method again and finds that registered map. With a
     * registered map, the service adopts it and rewires its listeners. currentFile changes in both
     * branches.
     */
    final void switchCache(String filename, boolean mergeOldCache) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) { // load new cache
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else { // use existing cache, optionally merging the old one into it
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // The merge is skipped when there is no old map, and when the map is the current one,
            // which would otherwise merge into itself.
            if (mergeOldCache && (cacheMap != null) && (map != cacheMap)) map.merge(cacheMap);
            cacheMap = map;
        }
        currentFile = filename;
    }

    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * Returns true when the URI is already pending (no second download starts), when an existing
     * cached file is reported with ALREADY_IN_CACHE, or when a download starts. Returns false with
     * no broadcast when there is no map, the URI is empty, or no connection is available.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPending(fromUri)) {
            return true;
        }

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // overwrite skips this check. A cached entry whose file no longer exists falls through
            // and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getPath(fromUri);
                File f = new File(filePath);
                if (f.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }

            if (ConnectionChecker.isAvailable()) {
                Notification notification = this.getNotificationBuilder().setContentText("").build();
                // The counter is raised only for a queued download. Every terminal broadcast for a
                // tracked key (DOWNLOADED, CANCELLED, ERROR, or the updater's results) lowers it. The
                // foreground notification is dropped only when it reaches zero.
                activeDownloads++;
                // Each download calls startForeground with the same notification id, so a single
                // notification is shared and reused.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File path = new File(cacheMap.getDirectory()); // directory where file is saved
                path.mkdirs(); // make directory if not exist
                // The destination is created by the map, stored in it, and read back, so the
                // intent carries whatever path the map keeps.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri); // source URI
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri)); // destination path
                intent.putExtra("com.lormelia.takutDJ.extra.ACCEPT_HEADER", ACCEPT_HEADER);
                intent.putExtra("com.lormelia.takutDJ.extra.AUTOPLAY", autoplay); // play when download complete
                // The current cache file name is echoed back in the replies. If the cache has
                // switched by then, a DOWNLOADED reply is routed to AudioCacheUpdater instead of
                // the live map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile); // cache file
                intent.putExtra("com.lormelia.takutDJ.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.lormelia.takutDJ.extra.AUTOPLAY_INTENT", autoplayIntent);
                // FileDownloader always receives false here. The overwrite parameter only bypasses
                // the cache check above.
                intent.putExtra("com.lormelia.takutDJ.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lormelia.takutDJ.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                addPending(fromUri);

                result = true;
            }
        }

        return result;
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message, for failures that have no key or text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the affected key in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Once onDestroy has cleared the map, this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Returns true whenever a connection is available and the key is cached, even when the stored
     * path is empty and nothing is deleted. An existing file is deleted in the background and the
     * outcome arrives as DELETED or ERROR. A missing file only resets the entry, with no
     * broadcast.
     */
    public final boolean deleteItem(final String key) {

        boolean result = false;
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (ConnectionChecker.isAvailable()) {
                if (cacheMap.isCached(key)) {
                    final String filePath = cacheMap.getPath(key);
                    if ((filePath != null) && (filePath.length() > 0)) {
                        File f = new File(filePath);
                        if (f.exists()) {
                            new FileDeleteTask(new FileDeleteTask.Listener() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        // On success the entry stays in the map, marked as not
                                        // downloaded and READY, so it can be downloaded again.
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns an empty path when there is no map, for example after onDestroy.
     */
    public final String getItemPath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    public final boolean isCached(String key) {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    /**
     * The flag is the entry's downloaded marker, the same one the DOWNLOADED handler sets to true.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final boolean containsItem(String key) {
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    /**
     * Actions of the local broadcasts this service sends, each with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_LOADED = "com.lormelia.takutDJ.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.lormelia.takutDJ.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lormelia.takutDJ.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.lormelia.takutDJ.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.lormelia.takutDJ.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.lormelia.takutDJ.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.lormelia.takutDJ.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lormelia.takutDJ.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.lormelia.takutDJ.AudioCache.broadcast.DELETED";

    /**
     * Actions handled by onStartCommand. SET_ITEM is accepted and does nothing.
     */
    public static final String ACTION_START = "com.lormelia.takutDJ.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.lormelia.takutDJ.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.lormelia.takutDJ.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.lormelia.takutDJ.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.lormelia.takutDJ.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.lormelia.takutDJ.AudioCache.action.DELETE";

    public static final String EXTRA_FROM_URI = "com.lormelia.takutDJ.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lormelia.takutDJ.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.lormelia.takutDJ.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.lormelia.takutDJ.extra.FILE";
    public static final String EXTRA_FILENAME = "com.lormelia.takutDJ.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lormelia.takutDJ.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.lormelia.takutDJ.extra.STATUS";

    /**
     * Names the cache file a download belongs to. It travels to FileDownloader and comes back in
     * its replies.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lormelia.takutDJ.extra.AUDIO_CACHE_FILENAME";

    public static final String ACCEPT_HEADER = "audio/*";

    /**
     * Handles FileDownloader replies. A reply is applied to the live map only if it was sent for
     * the current cache file or the map already holds the URI. Terminal replies release pending
     * entries and the foreground notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentCache = ((cacheFilename != null) && (cacheFilename.equals(currentFile)));

            // Marking the URI pending here also covers a download of a URI in this map that the
            // service did not start itself, so its terminal reply lowers the counter.
            if ("com.lormelia.takutDJ.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // process broadcast from FileDownloader regardless isCurrentCache value
            if ("com.lormelia.takutDJ.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // The file is marked downloaded before the status change, so listeners reacting to
                // DOWNLOADED already see the flag set.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.lormelia.takutDJ.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lormelia.takutDJ.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as complete.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because isPending would be
                        // false afterwards. Example: one active download finishing drops the
                        // counter from 1 to 0, triggers a save if needed and removes the
                        // notification.
                        boolean downloadStopped = (isCurrentCache || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (downloadStopped) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a reply meant for another cache file, AudioCacheUpdater writes the
                    // result into that file, and all original extras, including the autoplay ones,
                    // are copied across. This also runs when the live map held the URI and was
                    // updated above, in which case the key is already out of pendingDownloads.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((cacheFilename == null) || (cacheFilename.isEmpty()) ||
                                (fromUri == null) || (fromUri.isEmpty()) ||
                                (toPath == null) || (toPath.isEmpty())) {
                            // ignore, incorrect parameters
                        } else {
                            Intent serviceIntent = new Intent("com.lormelia.takutDJ.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            Bundle bundle = intent.getExtras();
                            serviceIntent.putExtras(bundle);
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            serviceIntent.putExtra("com.lormelia.takutDJ.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.lormelia.takutDJ.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }

            } else if ("com.lormelia.takutDJ.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        // The notification shows only the file name, taken after the last '/' or,
                        // failing that, the last '\'. Example: "/a/b/song.mp3" becomes "song.mp3".
                        // A null path shows empty text.
                        long progress = intent.getLongExtra("com.lormelia.takutDJ.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lormelia.takutDJ.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String filePath = "";
                        if (toPath != null) {
                            filePath = toPath;
                            int index = filePath.lastIndexOf('/');
                            if (index < 0) index = filePath.lastIndexOf('\\');
                            if (index >= 0) {
                                filePath = filePath.substring(index + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int)total,(int)progress,false)
                                .build();
                        // Reusing the foreground notification id replaces that notification
                        // instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.lormelia.takutDJ.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        // The status is set for any matching URI, but pending bookkeeping and the
                        // counter change only when the download is tracked or belongs to the
                        // current cache.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.lormelia.takutDJ.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty message from the downloader is forwarded in EXTRA_FILE of
                        // the ERROR broadcast. Otherwise broadcastError sends an empty one.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply for the file in savingFile is acted on. Every
     * outcome frees savingFile and starts any waiting pendingFile load, so a load requested during
     * a save waits for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormelia.takutDJ.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    // Stamped with the time the save was asked for, which the saver echoes. Status
                    // changes after that moment, even while the save ran, make isChangedSinceSave
                    // true again.
                    lastSaveTime = intent.getLongExtra("com.lormelia.takutDJ.extra.TIMESTAMP", 0L);
                    // Clients are told about the save only after lastSaveTime is updated, so a
                    // client that checks for changes right away sees the new state.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("com.lormelia.takutDJ.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }

            } else if ("com.lormelia.takutDJ.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. With MERGE_AND_DELETE, a loaded file other than the
     * current one is merged in, and its file is deleted and flagged not found. Otherwise only the
     * current or loading file is adopted, and stale replies are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormelia.takutDJ.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge path: the current map is merged into the freshly loaded one, that map
                    // becomes current, and it is registered under currentFile, which stays
                    // unchanged.
                    boolean mergeCache = intent.getBooleanExtra("com.lormelia.takutDJ.extra.MERGE_AND_DELETE", false);
                    if (mergeCache) {
                        boolean merged = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals(currentFile)) {
                                AudioCacheMap map = getCacheMap(filename);
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;
                                    if ((map != cacheMap) && (cacheMap != null)) map.merge(cacheMap);
                                    cacheMap = map;
                                    registerMap(currentFile, cacheMap);

                                    // delete file
                                    File file = getFileStreamPath(filename);
                                    // The file under this name in the app's private files
                                    // directory is deleted in the background, and the result is
                                    // ignored.
                                    final String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.Listener() {
                                            @Override
                                            public final void onResult(boolean success) {
                                            }
                                        }).execute(filePath);
                                    }

                                    // The flag lets later isNotFound checks report this file as
                                    // gone. The registry entry is dropped so only currentFile
                                    // refers to the merged map.
                                    markNotFound(AudioCacheService.this, filename);
                                    if ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null)) {
                                        audioCacheMaps.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                            // Stamping lastUseTime marks the merged map as changed, so the next
                            // saveCurrentIfChanged writes it out.
                            if (merged) {
                                lastUseTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }

                    } else if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                        // A file loaded on request becomes the current cache, like the current one.
                        switchCache(filename, true);
                        // Clearing pendingFile stops the saver receiver from loading this file
                        // again.
                        if (filename.equals(pendingFile)) pendingFile = "";
                        lastUseTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }

            } else if ("com.lormelia.takutDJ.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a reply for the file in loadingFile is handled, so a cancellation of a
                // superseded load is ignored.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }

            } else if ("com.lormelia.takutDJ.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For merge loads, a missing file is only recorded as not found, without any
                // broadcast. A normal load of the loading file reports an error and frees
                // loadingFile.
                boolean mergeCache = intent.getBooleanExtra("com.lormelia.takutDJ.extra.MERGE_AND_DELETE", false);
                if (mergeCache) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }

            } else if ("com.lormelia.takutDJ.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge loads are not reported. Only the file in loadingFile
                // produces an ERROR broadcast.
                boolean mergeCache = intent.getBooleanExtra("com.lormelia.takutDJ.extra.MERGE_AND_DELETE", false);
                if (!mergeCache && (filename != null) && (filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads written into a cache file other than the
     * current one. Only keys still pending change the counter and the foreground notification.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lormelia.takutDJ.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lormelia.takutDJ.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // The extras copied across by the DOWNLOADED handler come back here, so
                    // autoplay works the same way for non-current caches.
                    String path = intent.getStringExtra("com.lormelia.takutDJ.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.lormelia.takutDJ.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lormelia.takutDJ.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // When isPending returns true, pendingDownloads is not null, so removing the
                    // key needs no further check. DOWNLOADED is broadcast in both branches.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.lormelia.takutDJ.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lormelia.takutDJ.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only releases the pending key and lowers the counter.
                    // Clients get no broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.lormelia.takutDJ.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lormelia.takutDJ.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update is handled like a cancelled one: the key is released and the
                    // counter lowered, with no broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
