/*
 * Keeps cache entries in an access-ordered LinkedHashMap guarded by the map's own lock, so every
 * get makes an entry the most recent and each put may evict the least recent one. Setters create
 * an item for an unknown URI on first use, which can push an older one out, and status changes
 * reach the status listener outside the lock. Items leave or enter the lock only as copies, in
 * getItem and mergeFrom. write emits tab-separated lines least recent first and read adds them
 * back in file order, so a reload keeps the recency order.
 */
package com.pelvitix.monlaferte;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tracks of one cache file: source URI to CacheItem, least recently used first. Past its
 * capacity the eldest item is dropped and its downloaded file deleted. Used from several threads.
 * Saved as text, one item a line: URI, state, pinned, size and file path, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String filePath, boolean result);
    }

    /**
     * Capacity 0 evicts every item right after it is put, so this map never holds anything.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the downloaded tracks, set by AudioCacheService. */
    private static volatile String cachePath = "";

    /**
     * Volatile so a listener set on one thread is seen by the others without taking the lock.
     */
    volatile PendingTask.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, so get and put move an entry to the
        // end and the eldest is the least recently used; the check runs after every put and drops
        // one entry at most.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a pinned item with a path has a file to delete; the listener hears whether
                // File.delete succeeded.
                if (item.pinned && item.fileName.length() > 0) {
                    boolean deleted = new File(item.fileName).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), item.fileName, deleted);
                    }
                }
                return true;
            }
        };
    }

    static void setCachePath(String path) {
        cachePath = path;
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * A tracked URI gives its item's file path; any other key is a file name: an absolute one is
     * returned as is, a relative one is taken inside the cache folder.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        // Example: with the cache folder /data/c, an untracked "a.mp3" gives "/data/c/a.mp3",
        // while "/sdcard/a.mp3" comes back unchanged.
        return new File(key).isAbsolute() ? key : new File(cachePath, key).getPath();
    }

    public synchronized String getSavedName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    /**
     * A path in the cache folder that no file holds yet, named after the URI's file.
     */
    public String generateFilePath(String uri) {
        // The hex hash keeps same-named files of different URIs apart; when a file already holds
        // the name, a counter prefix is tried, as 1_name, then 2_name, until one is free.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        File file = new File(cachePath, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(cachePath, i + "_" + name);
        }
        return file.getPath();
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isFileCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    /** A copy of the item, or an empty one for an untracked URI. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setItemStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            // item(uri) adds an unknown URI, so a status can be set before anything else about the
            // track.
            item(uri).state = status;
        }
        // The listener is called after the lock is released, so it never runs inside this map's
        // monitor.
        notifyStatus(uri, status);
    }

    public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.size = size;
            item.state = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized void setItemSize(String uri, int size) {
        item(uri).size = size;
    }

    public synchronized void setItemFlag(String uri, boolean cached) {
        item(uri).pinned = cached;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).fileName = path;
    }

    /** Copies the other map's items into this one; where both hold a URI, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one; the two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            // putAll puts in the other's order, each merged URI becoming most recent; past
            // capacity the least recent are evicted along with their files.
            items.putAll(copies);
        }
    }

    synchronized void write(Writer out) throws IOException {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.pinned + "\t" + item.size
                    + "\t" + item.fileName + "\n");
        }
    }

    static AudioCacheMap read(Reader in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(in);
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps trailing empty fields, so a line with an empty file path
                // still has five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                // A URI seen twice reuses its item, so its later line wins; more lines than the
                // default size evict the earliest ones, deleting the files of pinned ones.
                CacheItem item = map.item(fields[0]);
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.pinned = Boolean.parseBoolean(fields[2]);
                // parseBoolean never throws, but a bad state name or number throws an
                // IllegalArgumentException (NumberFormatException is one), turned into an
                // IOException below.
                item.size = Integer.parseInt(fields[3]);
                item.fileName = fields[4];
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Callers hold the lock, or own a map no other thread can reach yet, as read does.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState status) {
        PendingTask.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * A detached copy, so a caller cannot change the map's item outside its lock.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.pinned = item.pinned;
        copy.size = item.size;
        return copy;
    }
}
