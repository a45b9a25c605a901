/*
 * Holds a mutable record of one cache entry's status, progress and file path. copy() makes a
 * field-by-field snapshot, so a caller can hand out the state and later changes to the live item
 * don't show in the copy.
 */
package com.lormelia.takutDJ;

/**
 * One cached audio file's state, keyed in AudioCacheMap by its source URL.
 */
public class CacheItem {
    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    public boolean downloaded;
    public Status status = Status.NONE;
    /** Absolute path of the cached file ("" when none). */
    public String filename = "";
    /**
     * Stays 0 until something assigns it; nothing here sets a range or unit.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.filename = filename;
        item.progress = progress;
        return item;
    }
}
