package com.lormelia.takutDJ;

import android.app.PendingIntent;

/**
 * The audio cache's item calls, keyed by the audio file's source URL.
 */
public interface AudioCacheInterface {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    boolean deleteItem(String key);

    boolean downloadItem(String key);

    String getItemPath(String key);

    boolean isCached(String key);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    boolean containsItem(String key);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
