package com.QuaveTec.SongsMusicMp3.Insurance;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the track's URI). Its methods are synchronized, so the service's
 * main thread and the background workers can share one map.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheManager.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the entry on first use; callers hold the lock. Lookups that must not add entries use
     * items.get instead.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Sets an item's status and tells the status listener when it changes.
     */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        // The listener is read once and called outside the lock, so it can call back into the map.
        AudioCacheManager.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progressBytes) {
        item(key).progressBytes = progressBytes;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    /**
     * @return the item's local path, or "" when unknown
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null: an unknown key gets a fresh blank item, and changing that item doesn't
        // change the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Folds the other map's items into this one; theirs win. A downloaded file of this map's that
     * is dropped for another path is deleted, and the delete listener is told.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        // The other map is copied under its own lock, which is released before this one is taken.
        // The two locks are never held together, so merges in both directions can't deadlock.
        synchronized (other) {
            incoming = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                // The item objects are shared with the other map, not copied.
                CacheItem dropped = items.put(entry.getKey(), entry.getValue());
                // Example: an old item downloaded at /a.mp3 replaced by one at /b.mp3 deletes
                // /a.mp3. The same path, or an old item not downloaded, deletes nothing.
                if (dropped != null && dropped.downloaded && dropped.filePath.length() > 0
                        && !dropped.filePath.equals(entry.getValue().filePath)) {
                    delete(entry.getKey(), dropped.filePath);
                }
            }
        }
    }

    private void delete(final String key, final String path) {
        new FileDeleter(new FileDeleter.Callback() {
            @Override
            public void onComplete(boolean result) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * @return the cache folder on external storage
     */
    String getDirectory() {
        // For example: <external
        // storage>/Android/data/com.QuaveTec.SongsMusicMp3.Insurance/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * @return a path in the cache folder named after the URI's file name
     */
    String createFilePath(String uri) {
        // URIs ending in the same file name get the same path.
        return new File(getDirectory(), URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * Format: an int count, then per item the key, status name, downloaded flag, path and
     * progress. read must consume the same fields in the same order.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Status is stored by name, so renaming a constant makes old files fail to read.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath);
            out.writeLong(item.progressBytes);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            // Entries are merged into existing ones: keys in the file overwrite, other keys stay.
            // A count of zero or less reads nothing.
            CacheItem item = item(in.readUTF());
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.progressBytes = in.readLong();
        }
    }
}
