/*
 * Declares the callback an audio cache map uses to report each change in a track's cache status.
 */
package com.lormelia.takutDJ;

/**
 * The audio cache's status listener, keyed by the audio file's source URL.
 */
public interface AudioCacheInterface {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
