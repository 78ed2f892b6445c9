/*
 * Opens the given uri with MediaMetadataRetriever on a background thread. It hands the tags from
 * readTags, or null when the source cannot be opened, to the listener on the main thread. The
 * retriever is released in every case.
 */
package com.bradador.farruko;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a local file (a path or a file: uri) or of an http(s) url. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network urls use the overload that takes a header map, here an empty one. A file:
            // uri is turned into its decoded path, because the one-argument form takes a plain
            // path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports a missing or unreadable source as an unchecked exception,
            // which becomes a null result for the listener.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
