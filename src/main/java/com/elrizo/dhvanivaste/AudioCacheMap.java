/*
 * Holds cache items in a LinkedHashMap kept in access order, so every put or get of a key moves it
 * to the most recently used end. A new key past maxSize makes removeEldestEntry drop the eldest
 * item and start a FileDeleteTask for its file. The result reaches deleteCallback on the main
 * thread. Status setters notify statusListener inside the map's lock. save and load share one
 * binary layout, and merge copies items between two maps without holding both locks.
 */
package com.elrizo.dhvanivaste;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of an audio cache by key (the url of the audio file), least recently used first. It
 * keeps at most maxSize items: one more drops the least recently used, and the file of a dropped
 * item that is cached is deleted, with the result going to deleteCallback. The saver, loader and
 * updater use a map off the main thread, so its methods are synchronized.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    // Stands for "no map": it keeps no item
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Neither callback is final. Each is read into a local before use, so it can be set or cleared
     * at any time, and a null callback just skips the notice.
     */
    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int maxSize;
    // Access order, so the eldest entry is the least recently used item
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        // LinkedHashMap calls this after each put of a new key. Example with maxSize 3: the fourth
        // distinct key makes size 4, so the eldest is removed and its file deleted. With maxSize
        // 0, as in EMPTY, every new entry is dropped at once.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            // The entry leaves the map now, while its file is deleted later on another thread.
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Skips items that are not cached or have no file name, since pathOf then gives "". The key
     * and path are captured because the item is already gone from the map when the callback runs
     * on the main thread.
     */
    private void deleteFile(final String key, CacheItem item) {
        final String path = pathOf(item);
        if (item.cached && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onDeleteFinished(boolean success) {
                    // Read once, so a callback cleared between the check and the call cannot be
                    // called as null.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The one folder that holds the audio files of every cache.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "dhvanivaste").getPath();
    }

    private String pathOf(CacheItem item) {
        // An empty file name maps to "" rather than to the directory itself; deleteFile and
        // getPath rely on that.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    // The item for the key, added when the key is new
    private CacheItem itemFor(String key) {
        // get counts as an access, so a lookup through here makes the item the most recently used.
        // A new key may evict the eldest item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Every caller is synchronized, so the listener runs on the caller's thread with the map's
     * lock held.
     */
    private void statusChanged(String key, CacheItem.CacheStatus status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        itemFor(key).status = status;
        statusChanged(key, status);
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(key);
        item.size = size;
        item.status = status;
        statusChanged(key, status);
    }

    /**
     * Unlike the two status setters, this setter and the cached and file-name setters change the
     * item without notifying the listener.
     */
    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    /**
     * CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        // get refreshes a known key's place in the eviction order, so isCached, getFileName and
        // getPath count as uses too. Every miss returns the same shared empty item, which must
        // never be changed.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        // containsKey is not an access, so this check leaves the eviction order as it is.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The item's file in getDirectory(), or "" when it has no file name.
     */
    public synchronized String getPath(String key) {
        return pathOf(getItem(key));
    }

    /**
     * A file name for the url from its last segment, numbered ("a-1.mp3") when another item uses it.
     */
    public synchronized String createFileName(String url) {
        // Examples: with "a.mp3" and "a-1.mp3" both used by other keys, the loop stops at
        // "a-2.mp3". A name whose only dot comes first, such as ".mp3", has no extension and
        // becomes ".mp3-1". An item already named so for this same url keeps its name.
        String name = AudioCacheService.fileNameOf(url);
        // A url with no last segment falls back to "audio", so the result is never empty.
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        for (int number = 1; isUsedByAnother(fileName, url); number++) {
            fileName = base + "-" + number + extension;
        }
        return fileName;
    }

    /**
     * Scans all items, so it is linear in the map's size. The key itself is excluded so an item
     * never collides with its own name.
     */
    private boolean isUsedByAnother(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(fileName) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the other map's items in; on the same key the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Entries are copied under the other map's lock and then written under this one, so the
        // two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.fileName = from.fileName;
                item.size = from.size;
                item.status = from.status;
                item.cached = from.cached;
                // Each item is a new CacheItem, so later changes in one map do not show in the
                // other. put moves merged keys to the most recently used end, in the other map's
                // order, and may evict the eldest items here.
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Writes the items, least recently used first, to the app's private file of that name.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Layout that load reads back in the same order: item count, then per item the key,
            // file name, size, status name and cached flag. Iterating entrySet is not an access,
            // so saving keeps the order. writeUTF throws for a string over its 65535-byte encoded
            // limit.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
            }
        }
    }

    /**
     * Reads the app's private file that save wrote into a map of the default size with no
     * callbacks: whoever uses it attaches its own.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // Items are put in file order, so the saved least-recently-used order comes back. A file
        // with more items than the default size drops its first items while loading and deletes
        // their cached files with no report, since no callback is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of zero or less reads no items. A file that ends early fails with an
            // EOFException from the stream.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readUTF());
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.cached = in.readBoolean();
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException("Unknown status in " + filename, ex);
        }
        return map;
    }
}
