/*
 * Loads a saved cache map in the background and hands it to the main thread. onStartCommand reads
 * the request extras on the main thread and queues the read on AudioCacheSaver.FILES, the worker
 * shared with the saver and the updater, so a load never overlaps a write of the same file. The
 * outcome becomes a broadcast action on the worker, and the map is registered and the broadcast
 * sent in one main-thread step, so a receiver of LOADED already finds the map through
 * AudioCacheService. A count of unfinished requests decides when the service stops.
 */
package com.bradador.farruko;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheLoader - reads the app-private cache file FILENAME into a new map, registers it with
 * AudioCacheService.registerCache and then broadcasts LOADED (or FILE_NOT_FOUND, ERROR), each
 * echoing FILENAME and MERGE_AND_DELETE.
 */

public class AudioCacheLoader extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Requests started but not yet finished; changed only on the main thread, in onStartCommand
     * and in the posted runnable, so it needs no lock.
     */
    private int running;

    /** Reads the map written by AudioCacheSaver.write; FileNotFoundException when there is none */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // Throws FileNotFoundException when no file exists, which onStartCommand reports apart
        // from other errors.
        byte[] data = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        return AudioCacheMap.fromJson(new JSONObject(new String(data, "UTF-8")));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
        // MERGE_AND_DELETE is not acted on here; it is only copied into the result broadcast for
        // the receiver.
        final boolean mergeAndDelete = intent.getBooleanExtra("com.bradador.farruko.extra.MERGE_AND_DELETE", false);
        running++;
        AudioCacheSaver.FILES.execute(new Runnable() {
            @Override
            public void run() {
                AudioCacheMap loaded = null;
                String result;
                try {
                    loaded = read(AudioCacheLoader.this, fileName);
                    result = "com.bradador.farruko.AudioCacheLoader.broadcast.LOADED";
                } catch (FileNotFoundException e) {
                    result = "com.bradador.farruko.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
                } catch (IOException | JSONException | RuntimeException e) {
                    result = "com.bradador.farruko.AudioCacheLoader.broadcast.ERROR";
                }
                // map stays null on every failure, so nothing is registered for FILE_NOT_FOUND or
                // ERROR.
                final AudioCacheMap map = loaded;
                final Intent broadcastIntent = new Intent(result);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.bradador.farruko.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.bradador.farruko.extra.MERGE_AND_DELETE", mergeAndDelete);
                // The registry is written on the main thread, where AudioCacheService reads it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (map != null) {
                            AudioCacheService.registerCache(fileName, map);
                        }
                        LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(broadcastIntent);
                        // FILES runs tasks in order, so the task that brings the count to zero is
                        // the latest started and holds the newest startId; stopSelf(startId) then
                        // stops the service, while a newer start would keep it alive.
                        if (--running == 0) {
                            stopSelf(startId);
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }
}
