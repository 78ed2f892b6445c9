/*
 * An immutable snapshot of a stream's listener counts, online status, bitrate and current title.
 * ListenerStatsTask fills it from the seven comma-separated fields of the statistics page. One
 * shared all-zero instance with an empty title stands for "no stats".
 */
package com.bradador.farruko;

/** The listener statistics of a SHOUTcast v1 stream, as its /7.html page gives them. */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is up. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamTitle;

    /**
     * The parameters follow the page's field order, current listeners first and then status. That
     * is not the order of the fields above, and swapping the first two ints would silently mix up
     * the counts.
     */
    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The single "no stats" value; callers compare it by identity. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
