/*
 * Holds per-URL CacheItem records in a ConcurrentHashMap that several threads update without
 * locking. Items are created on first write through obtain, while reads of absent keys return
 * neutral defaults (NONE, not cached, empty path). Status changes are pushed to statusListener,
 * and setPath deletes the file it replaces and reports that to deleteListener. createPath picks
 * new file names in the static directory set by setDirectory. write and read carry all items
 * through the files that AudioCacheSaver and AudioCacheLoader handle.
 */
package com.lormelia.takutDJ;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key (the source URL). Maps are read and written by AudioCacheLoader and
 * AudioCacheSaver in one binary format (see read/write).
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder downloads land in; set from a Context by setDirectory. */
    private static String directory = "";

    public AudioCacheInterface.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Keys are source URLs; a null key is never stored, since every setter returns early on null
     * and find returns null for it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The app's external cache folder (its internal one when none is mounted), subfolder "audio". */
    static void setDirectory(Context context) {
        File base = context.getExternalCacheDir();
        directory = new File((base != null) ? base : context.getCacheDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    private CacheItem find(String key) {
        return (key != null) ? items.get(key) : null;
    }

    /**
     * putIfAbsent makes concurrent first writes for one key agree on a single item; the fresh item
     * that loses the race is discarded.
     */
    private CacheItem obtain(String key) {
        CacheItem added = new CacheItem();
        CacheItem item = items.putIfAbsent(key, added);
        return (item != null) ? item : added;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // An absent key gives CacheItem.empty() rather than null.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /** Only a change of status reaches statusListener. */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null) return;
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            // Read into a local once, so a concurrent change of statusListener can't null it
            // between the check and the call.
            AudioCacheInterface.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(key, status);
        }
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return (item != null) && item.downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        // Writing creates the item with its default fields when the key is new.
        if (key != null) obtain(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        if (key != null) obtain(key).progress = progress;
    }

    public String getPath(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.filename : "";
    }

    /**
     * One file per key: a different existing file the key pointed to is deleted (the key is then
     * no longer downloaded), and deleteListener hears the result.
     */
    public void setPath(String key, String path) {
        if (key == null) return;
        CacheItem item = obtain(key);
        String oldPath = item.filename;
        item.filename = (path != null) ? path : "";
        // Passing null or "" also deletes the old file, because it no longer equals the stored
        // path. Example: an item at /c/a.mp3 set to /c/a-1.mp3 deletes /c/a.mp3 if it exists; when
        // the delete fails, downloaded stays as it was.
        if ((oldPath.length() > 0) && !oldPath.equals(item.filename) && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            if (deleted) item.downloaded = false;
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleteResult(key, oldPath, deleted);
        }
    }

    /**
     * A new file in the directory named after the URL's last path segment, made unique against
     * existing files and the paths this map already holds ("a.mp3", "a-1.mp3", ...).
     */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".mp3" whole, with no extension split off.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Trace: with a.mp3 on disk and a-1.mp3 held by an item, i=1 tries a-1.mp3 (held), so i=2
        // returns a-2.mp3. Held paths are compared as absolute paths.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filename)) return true;
        }
        return false;
    }

    /** Adds copies of the other map's items whose keys this map lacks. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue().copy());
        }
    }

    /** Format: item count, then per item key, downloaded, status name, filename, progress. */
    void write(DataOutputStream out) throws IOException {
        // Copied into a HashMap first, so the count written matches the entries that follow even
        // if other threads change the live map meanwhile.
        Map<String, CacheItem> snapshot = new java.util.HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeUTF(item.filename);
            out.writeInt(item.progress);
        }
    }

    /** A status name this app doesn't know throws IllegalArgumentException. */
    void read(DataInputStream in) throws IOException {
        // Items replace existing keys, unlike merge. A stream cut short makes DataInputStream
        // throw EOFException, an IOException, and the items read before it stay in the map.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.downloaded = in.readBoolean();
            // Statuses are stored by enum name, so renaming a Status constant makes files written
            // before the rename unreadable.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.filename = in.readUTF();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
