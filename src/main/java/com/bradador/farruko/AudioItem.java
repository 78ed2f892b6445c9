package com.bradador.farruko;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * One entry of a playlist. An uri without a scheme is an asset under the playlist's folder
 * (folder + "/" + uri); an http(s) uri is remote. The uri is also the download cache's key.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry is. In the track_types arrays each is written as its name in lower case:
     * "audio" (a track), "stream" (a live stream) or "playlist" (an m3u or pls file that the
     * playlist manager expands into the entries it lists).
     */
    public enum TrackType {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /** The type a track_types string names; anything else is a plain track. */
        static TrackType of(String name) {
            // null and any unknown word fall through to AUDIO.
            if ("stream".equals(name)) {
                return STREAM;
            }
            return "playlist".equals(name) ? PLAYLIST : AUDIO;
        }
    }

    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");
    /**
     * Its null uri makes matches() false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A sentinel that is never null and matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean hasScheme(String uri) {
        return SCHEME.matcher(uri).find();
    }

    /** Has a public http(s) address, so it can be shared. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Ships with the app, under the playlist's asset folder. */
    public boolean isAsset() {
        // An absolute path such as "/sdcard/a.mp3" has no scheme either and passes here, which is
        // why AudioService.load tests for a leading "/" first.
        return uri != null && !hasScheme(uri);
    }

    /** A remote track that has an end, so it can be downloaded. */
    public boolean isCacheable() {
        // source must be set; a remote STREAM is refused because it has no end to download.
        return isRemote() && !source.isLive();
    }

    /** The same entry: same uri and same title. Nothing matches empty() or null. */
    public boolean matches(AudioItem other) {
        // Comparing titles as well tells apart two entries that share a uri; two null titles count
        // as equal.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Null-safe on a; a null b gives false through matches().
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel exactly, since a Parcel
        // carries no names.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // source travels as its enum name and is restored with valueOf.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
