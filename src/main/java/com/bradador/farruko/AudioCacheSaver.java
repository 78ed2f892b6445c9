/*
 * Writes a registered cache map to disk as a foreground service. onStartCommand looks the map up
 * on the main thread and queues the write on FILES, the single worker shared with AudioCacheLoader
 * and AudioCacheUpdater, which keeps reads and writes of one file in request order. write() and
 * notification() are also used by the updater. The service leaves the foreground and stops once
 * its count of unfinished requests drops to zero on the main thread.
 */
package com.bradador.farruko;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioCacheSaver - writes the map registered under FILENAME (AudioCacheService.findCache) to
 * that app-private file, in the foreground, and broadcasts SAVED, CANCELLED (no such map) or ERROR.
 */

public class AudioCacheSaver extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one worker of the saver, the loader and the updater, so the reads and writes of a file
     * run in the order they were asked for: an update never meets a save of the same file halfway.
     */
    static final ExecutorService FILES = Executors.newSingleThreadExecutor();
    private int running;

    /** Writes map as JSON to the app-private file fileName */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before the file is opened, so a serialization failure leaves the old
        // file untouched.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // AtomicFile writes to a new file and replaces the old one only in finishWrite; failWrite
        // discards the partial write, so the previous contents stay readable.
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            // Rethrown so the caller reports ERROR.
            throw e;
        }
    }

    /** The notification the saver and the updater run in the foreground with */
    static Notification notification(Service service) {
        // Notification channels exist only from Android O, and there the channel has to exist
        // before a notification is posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The id must match the channel created above; on older versions NotificationCompat
        // ignores it.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The foreground starts before any work is queued, so the process keeps running while the
        // write waits its turn on FILES.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        final String fileName = intent.getStringExtra("com.bradador.farruko.extra.FILENAME");
        // Looked up when the request arrives, on the main thread, not when the write runs; a null
        // result ends as CANCELLED.
        final AudioCacheMap map = AudioCacheService.findCache(fileName);
        running++;
        FILES.execute(new Runnable() {
            @Override
            public void run() {
                // Stays the result when no map was registered under fileName; then nothing is
                // written.
                String result = "com.bradador.farruko.AudioCacheSaver.broadcast.CANCELLED";
                if (map != null) {
                    try {
                        write(AudioCacheSaver.this, fileName, map);
                        result = "com.bradador.farruko.AudioCacheSaver.broadcast.SAVED";
                    } catch (IOException | JSONException | RuntimeException e) {
                        result = "com.bradador.farruko.AudioCacheSaver.broadcast.ERROR";
                    }
                }
                Intent broadcastIntent = new Intent(result);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.bradador.farruko.extra.FILENAME", fileName);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcastIntent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The count changes only on the main thread; at zero no write is pending,
                        // so the notification is removed and the service stops.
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
