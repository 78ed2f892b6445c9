package com.bradador.farruko;

import android.app.PendingIntent;

/**
 * CacheSession - what AudioCacheService offers to a bound screen
 */

public interface CacheSession {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState cacheState);
    }

    void setItemProgress(String fileName, int percent);

    void setItemState(String fileName, CacheItem.CacheState state);

    void setItemFlag(String fileName, boolean flag);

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
