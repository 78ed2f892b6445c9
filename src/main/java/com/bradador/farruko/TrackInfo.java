/*
 * Plain holder that TrackInfoTask.readTags fills and a TrackInfoListener receives.
 */
package com.bradador.farruko;

/** Tags of a track; a field is null when the source does not hold it. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
