/*
 * Runs each request on IntentService's single worker thread, one at a time. onHandleIntent reads
 * the extras, gets a source stream from open, and copies it with copy. On API 29 and up the copy
 * goes into a pending MediaStore entry; below that it goes into a .part file that is renamed into
 * place. The copy is then registered and made the default. The locals pending, part and in track
 * the unfinished work, so catch and finally can undo or close whatever step failed.
 */
package com.bradador.farruko;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio (a bundled
 * asset, a local file or an http download) into external storage's Ringtones, Notifications or
 * Alarms folder, adds the copy to MediaStore.Audio with the matching flag and the track's title,
 * makes it that type's default, and broadcasts RINGTONE_SET. Any failure broadcasts ERROR and
 * leaves no half-written file.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.bradador.farruko.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.bradador.farruko.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.bradador.farruko.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.bradador.farruko.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.bradador.farruko.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no extra the type is TYPE_RINGTONE; any value that is not alarm or notification
        // also picks the Ringtones folder below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        ContentResolver resolver = getContentResolver();
        // pending and part are non-null only while a partial copy exists. Each is reset to null as
        // soon as its copy is complete, so catch removes only unfinished output.
        Uri pending = null;
        File part = null;
        InputStream in = null;
        try {
            // For example "songs/intro.mp3" gives "intro.mp3", which becomes the file name and the
            // key for the MIME lookup.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new IOException("no file name or no external storage for " + item.uri);
            }
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // "intro.mp3" gives the extension "mp3" and so "audio/mpeg"; an unknown extension
            // leaves MIME_TYPE unset.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            if (mime != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            }
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            in = open(item, folder);
            Uri entry;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file; it stays hidden while pending.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                entry = pending = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (entry == null) {
                    throw new IOException("no media entry for " + name);
                }
                // copy closes the output stream, so all bytes are written before IS_PENDING is
                // cleared.
                copy(in, resolver.openOutputStream(entry));
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished file visible to other apps.
                resolver.update(entry, values, null, null);
                pending = null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                File target = new File(dir, name);
                // Writing to a .part name and renaming it keeps a partial download from ever
                // sitting at the final name.
                part = new File(dir, name + ".part");
                if (!(dir.isDirectory() || dir.mkdirs())) {
                    throw new IOException("cannot make " + dir);
                }
                copy(in, new FileOutputStream(part));
                if (!part.renameTo(target)) {
                    throw new IOException("cannot rename " + part);
                }
                // Cleared after the rename so the catch block never deletes the finished file.
                part = null;
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // _data is unique: a row left by an earlier setting of this file goes first.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                        new String[] {target.getAbsolutePath()});
                entry = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (entry == null) {
                    throw new IOException("no media entry for " + target);
                }
            }
            // entry is the content URI of the new row in either branch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
            broadcast(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so for example a missing item extra (a
            // NullPointerException at item.uri) still ends in an ERROR broadcast.
            e.printStackTrace();
            if (pending != null) {
                resolver.delete(pending, null, null);
            }
            if (part != null) {
                part.delete();
            }
            broadcast(ACTION_ERROR);
        } finally {
            // The input is closed on success and failure alike; the output is already closed by
            // copy.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The item's audio: an asset at folder + "/" + uri, an http(s) download, or a file or content uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
            // folder uses the uri alone.
            return getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int status = connection.getResponseCode();
            // Only 200 is accepted. The connection is dropped before throwing, since no stream
            // will be handed back to close it.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // Every other uri goes to the ContentResolver, which opens file and content schemes.
        return getContentResolver().openInputStream(Uri.parse(item.uri));
    }

    /** Copies in to out, and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // n is the count actually read and can be less than the buffer size; -1 marks the end
            // of input.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing here even when a read or write throws keeps the output handle from leaking.
            out.close();
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, since a filter matches only if it
        // contains every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
