/*
 * Holds one cache entry's file name, pin flag, state, path and progress. empty() always returns
 * the same blank entry. copy() makes a field-by-field duplicate that can be changed without
 * touching the original.
 */
package com.bradador.farruko;

/**
 * CacheItem - one entry of an audio cache map, as handed out by AudioCacheMap.getItem (a copy)
 */

public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every empty() call returns this one instance. Its fields are public and assignable, so a
     * change made through one holder is seen by all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file is kept in the cache */
    public boolean pinned;
    /** Name of the cached file inside the cache directory ("" while there is no file) */
    public String fileName = "";
    public CacheState state = CacheState.NONE;

    String path = "";
    int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.state = state;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
