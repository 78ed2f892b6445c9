/*
 * Shared base for the AsyncTasks that read a track's tags. A caller sets the retriever's data
 * source, then calls readTags, which turns an all-null result into null. Listeners therefore need
 * only one check for a source without tags.
 */
package com.bradador.farruko;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks. A cancelled task calls its listener back no more: AsyncTask then
 * runs onCancelled instead of onPostExecute, and the cancel sites clean up themselves.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Artist, album and year read by a retriever whose data source is set; null when none is there. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag present is enough to keep the object, and the other tags stay null.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
