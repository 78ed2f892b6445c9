/*
 * A started service that queues each requested url, keyed by that url, onto a single worker
 * thread. The worker streams the download into a ".part" file beside the target and renames it
 * when complete. Requests arrive through onStartCommand on the main thread. A url that is already
 * pending is ignored. A CANCEL intent only sets the download's flag, which the worker checks
 * before starting and between chunks. When a download ends, the worker posts finished to the main
 * thread, so the map is only ever changed on that thread. The service stops itself once the map is
 * empty.
 */
package com.bradador.farruko;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FileDownloader - fetches FROM_URI over http into TO_PATH, one download at a time, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. The file is written
 * next to TO_PATH and moved there only when complete, so a failed or cancelled download leaves no
 * file.
 */

public class FileDownloader extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds pending and running downloads by source url. Entries are added in onStartCommand and
     * removed only through finished, both on the main thread.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * A single thread, so downloads run one at a time in the order they were requested.
     */
    private ExecutorService executor;
    /**
     * stopSelf(lastStartId) stops the service only if no later start request has arrived. A
     * request that comes in while the last download is finishing therefore keeps the service
     * alive.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            // Running workers see the flag between chunks. shutdownNow also interrupts the worker
            // and drops queued downloads, which then never run and send no broadcast.
            download.cancelled = true;
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String key = intent.getStringExtra("com.bradador.farruko.extra.FROM_URI");
        // An intent without FROM_URI has nothing to look up, so it neither starts nor cancels
        // anything.
        Download download = key != null ? downloads.get(key) : null;
        if ("com.bradador.farruko.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (download != null) {
                download.cancelled = true;
            }
        } else if (key != null && download == null) {
            // Reached only for a url not already in the map, so a second request for a pending url
            // queues nothing; its extras are never used.
            download = new Download(intent);
            downloads.put(key, download);
            executor.execute(download);
        }
        // Handles a cancel or an empty request that arrives while nothing is pending, so the
        // service does not linger.
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
        return START_NOT_STICKY;
    }

    private void finished(String key) {
        downloads.remove(key);
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private class Download implements Runnable {
        final Intent request;
        final String key;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.key = request.getStringExtra("com.bradador.farruko.extra.FROM_URI");
        }

        /** Every broadcast carries the request's extras (FROM_URI, TO_PATH, AUTOPLAY...) */
        Intent reply(String action) {
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies the request's extras so that receivers can match each broadcast to its
            // request by FROM_URI or TO_PATH.
            broadcastIntent.putExtras(request);
            return broadcastIntent;
        }

        void send(Intent broadcastIntent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcastIntent);
        }

        void sendError(String message) {
            send(reply("com.bradador.farruko.FileDownloader.broadcast.ERROR").putExtra("com.bradador.farruko.extra.ERROR_MESSAGE", message));
        }

        @Override
        public void run() {
            File target = new File(request.getStringExtra("com.bradador.farruko.extra.TO_PATH"));
            File part = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                // A download cancelled while it waited for its turn is not started.
                if (cancelled) {
                    send(reply("com.bradador.farruko.FileDownloader.broadcast.CANCELLED"));
                    return;
                }
                // An existing target without OVERWRITE counts as already downloaded, and no
                // connection is made.
                if (target.exists() && !request.getBooleanExtra("com.bradador.farruko.extra.OVERWRITE", false)) {
                    send(reply("com.bradador.farruko.FileDownloader.broadcast.DOWNLOADED"));
                    return;
                }
                connection = (HttpURLConnection) new URL(key).openConnection();
                String accept = request.getStringExtra("com.bradador.farruko.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    sendError(getString(R.string.download_http_error, code, key));
                    return;
                }
                String type = connection.getContentType();
                // Keeps only the media type, lower-cased, so "Audio/MPEG; charset=x" is compared
                // as "audio/mpeg". A missing header gives "".
                String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.bradador.farruko.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    sendError(getString(R.string.download_unacceptable_type, mimeType, key));
                    return;
                }
                send(reply("com.bradador.farruko.FileDownloader.broadcast.DOWNLOADING"));
                // getContentLength gives -1 when the length is unknown. It is clamped to 0, and
                // then bytes == total never holds after a read, so progress is sent on the timer
                // only.
                long total = Math.max(connection.getContentLength(), 0);
                long bytes = 0;
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    int n;
                    // The flag is checked before every read, so a cancel takes effect within one
                    // 8192-byte chunk or one blocking read.
                    while (!cancelled && (n = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        long now = SystemClock.uptimeMillis();
                        // Progress goes out about every 500 ms, plus once when the count reaches a
                        // known total. For example, 2 MB arriving over 3 s sends roughly six timed
                        // updates and a last one at exactly 2 MB.
                        if (now - lastProgress >= 500 || bytes == total) {
                            lastProgress = now;
                            send(reply("com.bradador.farruko.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.bradador.farruko.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.bradador.farruko.extra.TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancel during the copy deletes the partial file, so no incomplete file remains
                // under either name.
                if (cancelled) {
                    part.delete();
                    send(reply("com.bradador.farruko.FileDownloader.broadcast.CANCELLED"));
                } else if ((!target.exists() || target.delete()) && part.renameTo(target)) {
                    send(reply("com.bradador.farruko.FileDownloader.broadcast.DOWNLOADED"));
                } else {
                    part.delete();
                    sendError(getString(R.string.download_write_error, target.getPath()));
                }
            } catch (IOException | RuntimeException e) {
                // Network failures, a malformed url and runtime errors all end the same way: the
                // partial file is removed and an ERROR broadcast carries the exception's text.
                part.delete();
                sendError(String.valueOf(e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Reached on every path, including the early returns, so each download leaves the
                // map exactly once. Posting moves that removal onto the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finished(key);
                    }
                });
            }
        }
    }
}
