/*
 * Reads a bundled asset's metadata off the main thread: doInBackground opens a
 * MediaMetadataRetriever on the descriptor's byte range and returns readTags' result, and
 * onPostExecute hands it, or null on failure, to the listener.
 */
package com.bradador.farruko;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled asset through its AssetFileDescriptor, which it closes. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset lies inside the APK, so the start offset and length pick its bytes out of
            // the shared file descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreadable or unsupported data ends as a null result, which the listener must
            // accept.
            return null;
        } finally {
            // Each cleanup step has its own try, so a failing release still lets the descriptor
            // close.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
