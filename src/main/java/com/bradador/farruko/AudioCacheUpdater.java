/*
 * Records a finished download in a cache file as a foreground service. Each request runs on
 * AudioCacheSaver.FILES after any save or load already queued, so the updater reads the file only
 * once earlier writes are done. It reuses the saver's notification and write(), and stops like the
 * saver once its main-thread count of unfinished requests falls to zero.
 */
package com.bradador.farruko;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheUpdater - (action SET_DOWNLOADED) records a finished download (KEY at PATH) in the cache file
 * AUDIO_CACHE_FILENAME that is not current: in its registered map if there is one, else in the
 * map read from the file (or a new one), which is then written back. Runs in the foreground and
 * broadcasts SAVED or ERROR with the request's extras.
 */

public class AudioCacheUpdater extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        running++;
        AudioCacheSaver.FILES.execute(new Runnable() {
            @Override
            public void run() {
                // The extras are read on the worker; the intent itself is only read, never
                // changed.
                String fileName = intent.getStringExtra("com.bradador.farruko.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.bradador.farruko.extra.KEY");
                String result = "com.bradador.farruko.AudioCacheUpdater.broadcast.SAVED";
                try {
                    // A registered map is changed in place, so everything holding it sees the
                    // download too, and its statusListener hears about DOWNLOADED.
                    AudioCacheMap map = AudioCacheService.findCache(fileName);
                    if (map == null) {
                        try {
                            map = AudioCacheLoader.read(AudioCacheUpdater.this, fileName);
                        } catch (FileNotFoundException e) {
                            // No file yet means a first download: a new map is started and written
                            // out below.
                            map = new AudioCacheMap(null);
                        }
                    }
                    // The path is set first, so the entry has its file before it is pinned;
                    // setCached(true) never deletes a file.
                    map.setPath(key, intent.getStringExtra("com.bradador.farruko.extra.PATH"));
                    map.setCached(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // Any read, JSON or write failure above goes straight to ERROR, and write()
                    // discards a half-written file.
                    AudioCacheSaver.write(AudioCacheUpdater.this, fileName, map);
                } catch (IOException | JSONException | RuntimeException e) {
                    result = "com.bradador.farruko.AudioCacheUpdater.broadcast.ERROR";
                }
                Intent broadcastIntent = new Intent(result);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // All request extras, key, path and file name included, are copied to the
                // broadcast so receivers can tell which download it was.
                broadcastIntent.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(broadcastIntent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--running == 0) {
                            stopForeground(true);
                            stopSelf(startId);
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }
}
