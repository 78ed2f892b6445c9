/*
 * Callback that receives the TrackInfo, or null, produced by a track-info task.
 */
package com.bradador.farruko;

/** Called on the main thread with the tags read, or null when the source has no readable tags. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
