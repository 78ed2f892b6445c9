/*
 * Declares the operations a bound screen performs on the audio cache, each addressed by a string
 * key. They read and change an entry's progress, state and flag; start, queue, cancel and delete
 * downloads; and ask where a cached file lives. StatusListener carries state changes back to the
 * screen.
 */
package com.bradador.farruko;

import android.app.PendingIntent;

/**
 * CacheSession - what AudioCacheService offers to a bound screen
 */

public interface CacheSession {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState cacheState);
    }

    void setItemProgress(String key, int percent);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean cached);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void prefetch(String fileName);

    boolean enqueueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    CacheItem getCacheItem(String key);

    boolean hasEntry(String key);

    boolean isInCache(String key);

    String getCachedPath(String key);

    void setCurrentFile(String fileName);
}
