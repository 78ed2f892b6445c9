/*
 * Holds per-url download records: file path and derived file name, a pinned flag, a CacheItem
 * state and a progress percentage. Writes create unknown keys through obtain(), while reads of a
 * missing key give defaults without adding one. setCached(false) may delete the file on a
 * FileDeleter task and reports back through itemListener, and setStatus notifies statusListener.
 * toJson and fromJson give the on-disk form used by AudioCacheSaver and AudioCacheLoader.
 */
package com.bradador.farruko;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * AudioCacheMap - the cache entries (path, cached flag, state, progress) by key (the audio url).
 * Thread-safe: every access holds the map's lock; listeners are called outside it.
 */

public class AudioCacheMap {

    public interface ItemListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile because they are read without the lock, from whichever thread
     * changes the map.
     */
    public volatile CacheSession.StatusListener statusListener;
    public volatile ItemListener itemListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Callers must already hold this map's lock, since it may add to the HashMap.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Copies other's entries into this one, replacing entries of the same key */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and stored under this one, never holding both at
        // once, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Copying keeps later changes to other's entries from showing up in this map.
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    public void setStatus(String key, CacheItem.CacheState s) {
        synchronized (this) {
            obtain(key).state = s;
        }
        // Read once, so a listener cleared on another thread cannot turn null between the check
        // and the call; it is called after the lock is released, so it may call back into the map.
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, s);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Unmarking an entry also deletes a file still left at its path */
    public void setCached(final String key, boolean cached) {
        final String path;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.pinned = cached;
            path = item.path;
        }
        // An empty path or a file already gone means nothing to delete; the pinned flag changes
        // either way.
        if (!cached && path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onComplete(boolean deleted) {
                    // Runs when FileDeleter completes; deleted tells whether removal succeeded,
                    // and the entry's path is left as it was.
                    ItemListener listener = itemListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /** The path of key's file, or of a bare file name in the cache directory; never null */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        // A key without a slash is taken as a file name: "song.mp3" gives the cache directory plus
        // "/song.mp3", while an unknown url or an empty or null key gives "".
        if (key != null && key.length() > 0 && key.indexOf('/') < 0) {
            return new File(getDirectory(), key).getPath();
        }
        return "";
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path != null ? path : "";
        // fileName is derived from the path on every set: "/x/cache/a.mp3" gives "a.mp3", and ""
        // gives "".
        item.fileName = new File(item.path).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bradador.farruko/cache/audio").getPath();
    }

    /** A file name made of the key's hash and the last segment of its path */
    public String createPath(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints a negative hash in its unsigned hex form, so the prefix is always eight
        // digits.
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    /** A copy of key's entry, or CacheItem.empty() */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers cannot change the stored entry without going through the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * fileName is not written, since fromJson derives it from path again; the stored "cached"
     * field holds the pinned flag.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("cached", item.pinned)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.obtain(key);
            item.path = entry.getString("path");
            item.fileName = new File(item.path).getName();
            item.pinned = entry.getBoolean("cached");
            // An unknown state name throws IllegalArgumentException and a missing field throws
            // JSONException; AudioCacheLoader reports both as ERROR.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
