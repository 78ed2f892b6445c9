/*
 * Keeps an in-memory audio cache map for one named cache file and hands the slow work to other
 * services: AudioCacheLoader reads maps, AudioCacheSaver writes them, FileDownloader fetches
 * audio, and AudioCacheUpdater records downloads made for a different cache file. Callers use the
 * CacheSession methods or start intents; the service then follows each job through the local
 * broadcasts its four receivers get back, and re-announces the outcome as its own AudioCache
 * broadcasts. A static name-to-map registry lets a map be found by file name. The lastChangeTime
 * and lastSaveTime stamps decide whether a save is due. A download counter keeps the service in
 * the foreground while it is above zero.
 */
package com.bradador.farruko;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService - main audio cache background service
 */

public class AudioCacheService extends Service implements CacheSession {

    // ************************************************************************
    // Private
    // ************************************************************************

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Posts download progress updates under the same notification id that startForeground uses,
     * and creates the notification channel in onCreate on Android O and later.
     */
    private NotificationManager notificationManager;
    /**
     * Name of the cache file whose load is running, or empty. startLoad uses it to skip a repeat
     * request. The loader receiver ignores cancel, not-found and error results whose name does not
     * match it.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose save is running, or empty. startSave will not start a second
     * save under the same name. The saver receiver handles only results whose name equals it, so
     * starting a save for another name makes the earlier save's result be ignored.
     */
    private String savingFileName;
    /**
     * Cache file that backs cacheMap. Empty means no file has been chosen yet, and setCurrentFile
     * then merges instead of saving first. Downloads are tagged with this name so their results
     * can be matched to the right map.
     */
    private String currentFileName = "";
    /**
     * Name of a load that waits for a save to finish. The saver receiver starts it after any save
     * result and then clears it. startLoad clears it when it starts that same name.
     */
    private String pendingFileName = "";
    /**
     * Counts the downloads this service is waiting on. download() adds one when it starts a
     * download. Finished, cancelled or failed downloads for the current file, or for a pending
     * key, take one off. The count is clamped at zero, and reaching zero triggers saveIfChanged
     * and stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the last status change, load or merge. It is compared with lastSaveTime,
     * which the saver receiver stamps when a save for savingFileName is confirmed. Both start at
     * zero, so a fresh service reports no pending changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    // ************************************************************************
    // Private - static
    // ************************************************************************

    private static Map<String, AudioCacheMap> cacheMaps;

    // ************************************************************************
    // Static - methods
    // ************************************************************************

    private static void markNotFound(Context context, String fileName) {
        // Sets the flag notfound_<name> in the private "AudioCacheService" preferences, which
        // prefetch checks before loading that name again. apply() writes the change in the
        // background. A null or empty name does nothing.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    String key = "notfound_" + fileName;
                    preferencesEditor.putBoolean(key, true);
                    preferencesEditor.apply();
                }
            }

        }
    }

    /**
     * Saves reference to cacheMap
     *
     * @param fileName cacheMap's filename
     * @param cacheMap cacheMap
     */

    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        // An empty or null name is ignored. A null map removes the entry instead of storing null,
        // so findCache returns null for that name afterwards.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Finds cacheMap based by fileName and returns reference
     *
     * @param fileName cacheMap's filename
     */

    public static AudioCacheMap findCache(String fileName) {
        // Returns null for a null or empty name, before any map has been registered, or when
        // nothing is registered under the name.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    // ************************************************************************
    // Instance - variables
    // ************************************************************************

    LocalBroadcastManager broadcastManager;

    /**
     * Changes are pending to primary cache file
     */

    private boolean hasChangedSinceSave() {
        // Strictly greater, so a change and a save in the same millisecond count as saved.
        // Example: a change at 1000 and a save at 1200 gives false, and a later change at 1500
        // gives true.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Always saves under currentFileName. When that name is still empty, startSave ignores the
        // request.
        if (hasChangedSinceSave()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for one map. The intent carries only the file name, so the map is
     * registered under that name first.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                // A save already running under this name suppresses a new one. A different name
                // replaces savingFileName.
                if (!fileName.equals(savingFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, map);
                    serviceIntent.putExtra("com.bradador.farruko.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    // On Android O and later, a service started this way must call startForeground
                    // shortly after it starts, or the platform stops it.
                    ContextCompat.startForegroundService(this, serviceIntent);
                }
            }
        }
    }

    /**
     * Sets "default cache"
     *
     * @param fileName     the filename of initial cache
     * @param mergeCurrent merge the current "default" cache into the found one
     */

    private void switchToFile(String fileName, boolean mergeCurrent) {
        // Makes the map registered under fileName the current one. If no map is registered, it
        // creates an empty placeholder map, registers it and starts a load. When that load
        // completes, the loader receiver calls this method again with merging on.
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            // In this branch the previous map is dropped without merging, whatever mergeCurrent
            // says. Entries in it are lost unless it was registered or saved elsewhere.
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = cacheItemListener;
            registerCache(fileName, cacheMap);
            startLoad(fileName);
        } else {
            // Re-points the listeners so that status changes and delete results from the reused
            // map reach this service.
            cache.itemListener = cacheMapListener;
            cache.statusListener = cacheItemListener;
            if (mergeCurrent) {
                // Skipping the merge when both refer to the same map keeps a map from being merged
                // into itself.
                if (cacheMap != null && cache != cacheMap) {
                    cache.merge(cacheMap);
                }
            }
            cacheMap = cache;
        }
        // Set in both branches, so results tagged with the new name count as current from now on.
        currentFileName = fileName;
    }

    /**
     * Keys of downloads this service started or saw start. download() returns early for these
     * keys, so a key is never started twice. The set is created lazily and set back to null when
     * it becomes empty.
     */
    private Set<String> pendingUrls;

    /**
     * @return the shared download notification builder, created on first use
     **/

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update rewrites the same ongoing, low-noise
        // notification on the "audio_cache" channel.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    // ************************************************************************
    // Private - instance - methods
    // ************************************************************************

    private void saveFile(String fileName) {
        // Always saves the current cacheMap, even when fileName differs from currentFileName.
        // SAVE_CACHE with an explicit name relies on this.
        startSave(fileName, cacheMap);
    }

    private void addPendingUrl(String url) {
        // Created on first use. The receivers reset it to null when the last key is removed, so it
        // is rebuilt here.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    // ************************************************************************
    // Package-private - instance - methods
    // ************************************************************************

    final void broadcastError() {
        // Sends a generic error whose FILE extra is empty. broadcastErrorMessage sends
        // ERROR_MESSAGE and the key instead.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.farruko.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A second request for the load already running is dropped. The name stays in
            // loadingFileName until the loader reports loaded, cancelled, not found or error.
            if (!fileName.equals(loadingFileName)) {
                loadingFileName = fileName;
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.bradador.farruko.extra.FILENAME", fileName);
                startService(serviceIntent);
                // Clears pendingFileName once that load has actually been started, so the saver
                // receiver does not start it again.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    // ************************************************************************
    // Public - instance - CacheSession implementation methods
    // ************************************************************************

    @Override
    public final void setItemProgress(String key, int percent) {
        // Does nothing after onDestroy, which sets cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState newCacheState) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, newCacheState);
        }
    }

    /**
     * Receivers get FROM_URI, the download key, and TO_PATH, the local file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.farruko.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.bradador.farruko.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void setItemFlag(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * When set, it is told about every status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheSession.StatusListener statusListener;

    /**
     * Returns true when the key is already pending, when it is cached and its file still exists
     * (status READY and an ALREADY_IN_CACHE broadcast), or when a download was started. Returns
     * false when there is no map, the key is empty, or external storage cannot be written. A key
     * marked cached whose file has disappeared is downloaded again.
     */
    @Override
    public final boolean download(
            final String key,
            final boolean overwrite,
            final boolean autoplay,
            final PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        // Built before any checks. It is used only when the download is really started.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // The empty branch sends an overwrite, or a key that is not cached, straight on to
                // the download below.
                if (overwrite || !cacheMap.isCached(key)) {
                } else {
                    String path = cacheMap.getPath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bradador.farruko.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.bradador.farruko.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return true;
                    }
                }
                if (CachePreferences.canWriteExternalStorage()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                    // Makes sure the cache directory exists before the path inside it is handed to
                    // the downloader. The result of mkdirs is not checked.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The path is stored in the map before the downloader starts, so getCachedPath
                    // returns it while the download runs.
                    String path = cacheMap.createPath(key);
                    cacheMap.setPath(key, path);
                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.bradador.farruko.extra.FROM_URI", key);
                    serviceIntent.putExtra("com.bradador.farruko.extra.TO_PATH", cacheMap.getPath(key));
                    serviceIntent.putExtra("com.bradador.farruko.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.bradador.farruko.extra.AUTOPLAY", autoplay);
                    // Tags the job with the current cache name. If the current file changes before
                    // the result arrives, the receiver sends the result to AudioCacheUpdater
                    // instead of treating it as current.
                    serviceIntent.putExtra("com.bradador.farruko.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    serviceIntent.putExtra("com.bradador.farruko.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        serviceIntent.putExtra("com.bradador.farruko.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    serviceIntent.putExtra("com.bradador.farruko.extra.OVERWRITE", overwrite);
                    // text/html is listed to the downloader as a content type it must not accept.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.bradador.farruko.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Counted before the service goes to the foreground. The matching decrement
                    // happens in the FileDownloader or updater receiver when the job ends.
                    ++activeDownloads;
                    // Uses the same notification id as the progress updates, so those updates
                    // replace this notification rather than adding new ones.
                    startForeground(
                            R.id.audio_download_notification,
                            notification);
                    startService(serviceIntent);
                    // Added only after the downloader has been started, so a repeat call for the
                    // same key returns true early.
                    addPendingUrl(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Announces that a cached file was removed, using the same extras as the download broadcasts.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.farruko.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.bradador.farruko.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void prefetch(String fileName) {
        // Asks the loader to read another cache file with MERGE_AND_DELETE. When it loads, the
        // loader receiver merges the current map into it, makes the result current, and deletes
        // the other file. A name flagged by markNotFound is skipped, so each other file is folded
        // in only once.
        if (fileName.length() > 0) {
            // Check "not found" preference flag
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (notFound == false) {
                // The current file is loaded through startLoad, never through this merge path.
                if (!fileName.equals(currentFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra("com.bradador.farruko.extra.FILENAME", fileName);
                    serviceIntent.putExtra("com.bradador.farruko.extra.MERGE_AND_DELETE", true);
                    startService(serviceIntent);
                }
            }
        }
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public final boolean enqueueDownload(String key) {
        // A plain queued download: no overwrite, no autoplay, no autoplay intent.
        return download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The downloader reports back with a
        // CANCELLED broadcast, which FileDownloaderReceiver handles, including the counter.
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState cacheState = cacheMap.getStatus(key);
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    Intent serviceIntent = new Intent("com.bradador.farruko.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    serviceIntent.putExtra("com.bradador.farruko.extra.FROM_URI", key);
                    serviceIntent.putExtra("com.bradador.farruko.extra.TIMESTAMP", System.currentTimeMillis());
                    serviceIntent.putExtra("com.bradador.farruko.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(serviceIntent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCached(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (CachePreferences.canWriteExternalStorage()) {
                    if (cacheMap.isCached(key)) {
                        final String path = cacheMap.getPath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // FileDeleter works on its own and calls back when done. The
                                // callback reads the cacheMap field at that moment, not the map
                                // that was current when the call was made.
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean deleted) {
                                        if (deleted) {
                                            cacheMap.setCached(key, false);
                                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // The file is already gone, so the entry is just marked uncached
                                // and READY. No broadcast is sent.
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() instead of null when no map exists, which is the case after
        // onDestroy.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getCachedPath(String key) {
        // Returns an empty string instead of null when there is no map.
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Hooked into every adopted map as its status listener. Each change stamps lastChangeTime,
     * which makes saveIfChanged and the ONLY_IF_CHANGED save write again. The key travels in the
     * FILE extra and the state as its enum name.
     */
    private CacheSession.StatusListener cacheItemListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bradador.farruko.extra.STATUS", cacheState.name());
            broadcastIntent.putExtra("com.bradador.farruko.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, cacheState);
            }
        }
    };

    @Override
    public final void setCurrentFile(String fileName) {
        // Three cases. The same name does nothing. An empty current name switches with merging,
        // folding unsaved entries into the named map. Otherwise the current map is registered and
        // saved under its old name before switching without merging. Example: current "a", call
        // with "b": "a" is saved, then "b" is found or loaded. With no map left after onDestroy,
        // it only switches.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                // The current map is re-registered under its own name before the save, because
                // startSave passes the saver only a name.
                registerCache(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * Reports the result of deleting a cached file
     */

    private AudioCacheMap.ItemListener cacheMapListener = new AudioCacheMap.ItemListener() {
        // Relays the map's delete result as DELETED on success, or as an error carrying the key
        // and the path it could not remove.
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Current audio cache map, the "default" cacheMap
     */

    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    // ************************************************************************
    // Package-private - instance - methods
    // ************************************************************************

    final void broadcastLoaded(String fileName) {
        // Sent after the current file's map has been adopted, and after a prefetched file has been
        // merged.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.farruko.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used by both the saver and the loader receivers, so listeners cannot tell a cancelled save
     * from a cancelled load by the action alone.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.farruko.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final boolean isPending(String key) {
        // False for a null key and when no key is pending, since pendingUrls is then null.
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for every bind call.
        return new ServiceBinder<>(this);
    }

    // ************************************************************************
    // Public - instance - service lifecycle handler methods
    // ************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast or receiver registration below. The CacheSession methods
        // that broadcast assume onCreate has already run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already created a map with the item listener. This only
        // replaces a null or EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        // The field initializer does not set the status listener, so it is attached here. Without
        // it, status changes would neither broadcast nor stamp lastChangeTime.
        cacheMap.statusListener = cacheItemListener;
        // Initialize receivers
        if (downloaderReceiver == null) {
            // Each receiver is registered only when its field is null, and onDestroy sets the
            // field back to null. This keeps a receiver from being registered twice.
            IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bradador.farruko.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bradador.farruko.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bradador.farruko.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradador.farruko.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bradador.farruko.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bradador.farruko.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset together with registration, since a save result can only be matched while
                // this receiver is registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bradador.farruko.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bradador.farruko.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bradador.farruko.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so a stale name cannot block startLoad.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bradador.farruko.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bradador.farruko.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters the receivers, starts a save if changes are pending, then detaches the listeners
     * and drops the map.
     */
    @Override
    public void onDestroy() {
        // Deinitialize broadcast listeners
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here lets saveIfChanged below start a save even if one was
            // running under the same name. Its result will no longer be received.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, because it saves that map. startSave registers
        // the map in the static registry, so it stays reachable after this instance is gone.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.itemListener = null;
        }
        // From here on, the CacheSession methods fall back to their defaults: false, an empty
        // string, or CacheItem.empty().
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sends each action to the matching method. START and SET_ITEM do nothing beyond starting
        // the service.
        String action = intent.getAction();
        if (action.equals("com.bradador.farruko.AudioCache.action.START")) {
        } else if (action.equals("com.bradador.farruko.AudioCache.action.SAVE_CACHE")) {
            // Get filename or use current one
            String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
            // Falls back to the current file. If both names are empty, startSave ignores the
            // request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.bradador.farruko.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer than
            // lastSaveTime.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.bradador.farruko.AudioCache.action.LOAD_CACHE")) {
            // Get fileName or use current one
            String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoad(fileName);
        } else if (action.equals("com.bradador.farruko.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bradador.farruko.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.bradador.farruko.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bradador.farruko.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bradador.farruko.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.farruko.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bradador.farruko.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.bradador.farruko.extra.FROM_URI");
            deleteCached(key);
        }
        // The system does not restart the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on the next bind instead of onBind.
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into map updates, AudioCache broadcasts and counter changes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent;
            String audioCacheFilename = intent.getStringExtra("com.bradador.farruko.extra.AUDIO_CACHE_FILENAME");
            // A result counts as current when its tag equals currentFileName. Each branch below
            // also accepts a key that exists in the current map, even when the tag differs.
            isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.bradador.farruko.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bradador.farruko.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.bradador.farruko.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Adds the key to pendingUrls but leaves activeDownloads unchanged. Only
                        // download() increments the counter.
                        addPendingUrl(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bradador.farruko.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.bradador.farruko.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.bradador.farruko.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.farruko.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The cached flag is set before the DOWNLOADED status, so listeners reacting
                    // to the status already see the item as cached.
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.bradador.farruko.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bradador.farruko.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.farruko.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored. The download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The counter goes down only for current-file results or pending keys.
                        // Example: a download started under file X, then the user switched to Y.
                        // The tag X is not current, but the key is still pending, so it is counted
                        // down.
                        boolean update = isCurrent;
                        if (!update) {
                            if (isPending(key)) {
                                update = true;
                            }
                        }
                        // Removed whether or not the counter changes, so a later download() for
                        // this key is not skipped.
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (update) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // stopForeground(true) also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrent) {
                        // Runs for every non-current result, even one already applied above
                        // because the key was in the current map. The updater gets all of the
                        // downloader's extras, including the autoplay values, plus explicit cache
                        // name, key and path.
                        String path = intent.getStringExtra("com.bradador.farruko.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (key != null && !key.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.bradador.farruko.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.bradador.farruko.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updaterIntent.putExtra("com.bradador.farruko.extra.KEY", key);
                                    updaterIntent.putExtra("com.bradador.farruko.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.bradador.farruko.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows only the last part of TO_PATH, split on '/' or else on '\'. Example:
                // "/sdcard/audio/b.mp3" becomes "b.mp3". A path without either separator is shown
                // whole.
                String key = intent.getStringExtra("com.bradador.farruko.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        long bytesSoFar = intent.getLongExtra("com.bradador.farruko.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.bradador.farruko.extra.TOTAL_BYTES", 0);
                        String contentText;
                        String toPath = intent.getStringExtra("com.bradador.farruko.extra.TO_PATH");
                        if (toPath != null) {
                            contentText = toPath;
                            int slashIndex = contentText.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = contentText.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                contentText = contentText.substring(slashIndex + 1);
                            }
                        } else {
                            contentText = "";
                        }
                        // The byte counts are cast to int for setProgress. A missing total
                        // defaults to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) bytesTotal, (int) bytesSoFar, false)
                                .build();
                        // Same id as the foreground notification, so the ongoing notification is
                        // updated in place.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.bradador.farruko.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Unlike DOWNLOADED, the key leaves pendingUrls only when the counter is also
                // decremented.
                String key = intent.getStringExtra("com.bradador.farruko.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        boolean update = isCurrent;
                        if (!update) {
                            if (isPending(key)) {
                                update = true;
                            }
                        }
                        if (update) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.bradador.farruko.FileDownloader.broadcast.ERROR".equals(action)) {
                // A downloader message is sent in the FILE extra of the error broadcast. Without a
                // message, broadcastError sends an empty FILE.
                String key = intent.getStringExtra("com.bradador.farruko.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.bradador.farruko.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.bradador.farruko.extra.FILE", message);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean update = isCurrent;
                        if (!update) {
                            if (isPending(key)) {
                                update = true;
                            }
                        }
                        if (update) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate and set back to null in onDestroy. A non-null field means the receiver is
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Unlike broadcastError, it carries the message in ERROR_MESSAGE and the affected key in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bradador.farruko.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.bradador.farruko.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles results from AudioCacheUpdater for downloads tagged with a non-current cache file.
     * Only SAVED sends a broadcast. CANCELLED and ERROR just release a pending key and its count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.farruko.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.farruko.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bradador.farruko.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bradador.farruko.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradador.farruko.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // As in the downloader receiver, a cancelled autoplay intent is
                                // ignored.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast goes out either way. Only a pending key changes
                    // pendingUrls and the counter.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bradador.farruko.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradador.farruko.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bradador.farruko.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradador.farruko.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver results against savingFileName. Any matching outcome clears it and starts a
     * waiting load, so a load does not start while a save is still running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.farruko.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // Stamped on confirmation, not when the save started, and only here. A
                        // cancelled or failed save leaves hasChangedSinceSave true.
                        lastSaveTime = System.currentTimeMillis();
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bradador.farruko.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bradador.farruko.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            // startLoad already clears pendingFileName when the names match.
                            // Clearing it again keeps it empty even if startLoad skipped a
                            // duplicate.
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.bradador.farruko.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.bradador.farruko.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            startLoad(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of load: current-file loads started by startLoad, and
     * merges started by prefetch with MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradador.farruko.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bradador.farruko.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                // Acts only if a map is registered under the loaded name.
                                // Otherwise nothing is merged, nothing is broadcast, and the file
                                // is neither deleted nor flagged.
                                AudioCacheMap cache = findCache(fileName);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.itemListener = cacheMapListener;
                                        cache.statusListener = cacheItemListener;
                                        if (cache != cacheMap) {
                                            if (cacheMap != null) {
                                                // Entries of the current map are merged into the
                                                // loaded one, and the loaded map then becomes
                                                // current.
                                                cache.merge(cacheMap);
                                            }
                                        }
                                        cacheMap = cache;
                                        // Registered under the current name, so later saves write
                                        // the merged map to the current file.
                                        registerCache(currentFileName, cacheMap);
                                    }
                                    // The merged cache file is no longer needed
                                    File file = getFileStreamPath(fileName);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete result is ignored.
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onComplete(boolean deleted) {
                                            }
                                        }).execute(path);
                                    }
                                    // Flagged so prefetch will not load this name again.
                                    markNotFound(AudioCacheService.this, fileName);

                                    if (fileName != null && fileName.length() > 0) {
                                        if (cacheMaps != null) {
                                            // Drops the registration under the merged file's name,
                                            // since its entries now live under the current name.
                                            cacheMaps.remove(fileName);
                                        }
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // Stamping a change makes saveIfChanged and ONLY_IF_CHANGED saves
                            // write the merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Adopts the map registered under the current name and merges into it
                        // whatever was collected in the placeholder while the load ran. A load for
                        // a name that is no longer current is ignored here.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.bradador.farruko.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
                // Only the tracked load is reported. Cancels for other names are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.bradador.farruko.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradador.farruko.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge file is flagged so prefetch stops asking for it, and no
                    // error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.bradador.farruko.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradador.farruko.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are silent and not flagged, so prefetch may try that file
                // again later.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

}
