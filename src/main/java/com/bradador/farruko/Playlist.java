/*
 * Builds lists of AudioItems from parallel string arrays. Playlist-file entries are expanded: m3u
 * and pls files are read from the assets or over http and replaced by the entries they list. A
 * Playlist keeps a current index and an optional shuffled play order, which next and previous walk
 * through. PlaylistBuilder collects items on a worker thread, while the main thread watches and
 * cancels it through volatile flags; build copies the builder's fields into a new Playlist.
 * PlaylistLoader writes a playlist, including its current index and shuffle order, to an
 * app-private JSON file and reads it back, with its own cancellable state. Asset reads depend on
 * the static application context set by a builder made with a Context.
 */
package com.bradador.farruko;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of AudioItems with a current index, the repeat and shuffle modes, and the
 * metadata the playlist managers carry over. A playlist is built from four string arrays of equal
 * length (files, titles, descriptions, types; see AudioItem.TrackType for the type strings).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * The managers build on their worker thread with no context at hand. Asset playlist files are
     * read through the application context of the last builder made with a context; the screens
     * always build their seed playlist that way before they ask for an expansion.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source;
    public String description;
    public String imageUrl;
    public String author;
    public long createdAt;
    public String genre;
    public int sortOrder;
    public String sourceUrl;
    public String dataPath;
    public String fileExtension;
    public String baseUrl;
    public AudioItem.TrackType defaultTrackType;
    public String category;

    /**
     * The list passed to the constructor. build passes a fresh copy, so items the builder adds
     * later never reach a built playlist.
     */
    private final List<AudioItem> items;
    /** Play order under SHUFFLE: the list indexes in the order they are played; null until shuffled. */
    private List<Integer> order;
    /**
     * -1 means no current item. getCurrentItem then returns null, and the first move starts from
     * one end of the play order.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Whether any entry of the resource playlist is a playlist file the manager has to expand. */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Returns at the first PLAYLIST entry. types is read at the files' positions, so it must
        // have at least as many entries as files.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The comparisons read nothing that needs readying; kept for the callers' sequence. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** The item at list index i, or null for a bad index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        // -1 never matches, even while no item is current.
        return i >= 0 && i == currentIndex;
    }

    public String urlAt(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    /** The same logical playlist: same id. */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null do not match.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object: one that holds this one's current index already. */
    public boolean sameAs(Object other) {
        return other == this;
    }

    /** The same entries in the same shuffled play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares the k-th played entries using AudioItem.matches, not identity. With this list
        // unshuffled and the other's order [2,0,1], this list's first item is compared with the
        // other's third.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < size(); k++) {
            if (!items.get(playedAt(k)).matches(other.items.get(other.playedAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /** The list index played k-th; the list order until shuffled. */
    private int playedAt(int k) {
        return order == null ? k : order.get(k);
    }

    /** Index of the same entry (AudioItem.matches), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order, starting with the current item when there is one. */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        // The current index is moved to the front of the shuffled order. With current 3, the order
        // might become [3,0,4,1,2], and the next move then goes to list index 0.
        if (isValidIndex(currentIndex)) {
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        // The order is kept until the next shuffle, even after shuffleMode returns to SEQUENTIAL.
        // move then ignores it, while hasSameOrder still uses it.
        order = newOrder;
    }

    public void previous() {
        move(-1);
    }

    /**
     * Moves to the next entry of the play order. At either end, OFF stays on the end entry; the
     * repeat modes wrap around (a manual move leaves the repeated track, too).
     */
    public void next(AdvanceReason reason) {
        move(1);
    }

    private void move(int step) {
        int n = items.size();
        // An empty list leaves the current index as it was.
        if (n == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // However the playlist was made, SHUFFLE plays a shuffled order; a loaded one stays.
        if (shuffled && order == null) {
            shuffle();
        }
        // In shuffle mode the position is the current index's place in the play order. With order
        // [3,0,2,1] and current 2, position 2 steps to 3, and the new current index is order[3] =
        // 1.
        int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
        if (!isValidIndex(currentIndex)) {
            // With no valid current item, stepping forward starts at play position 0 and stepping
            // back at n - 1, the last.
            position = step > 0 ? -1 : n;
        }
        position += step;
        // Past an end, OFF clamps to that end, while ONE_TRACK and ALL_TRACKS both wrap around.
        // With 4 entries at position 3, a step forward stays at 3 under OFF and goes to 0
        // otherwise.
        if (position < 0) {
            position = repeatMode == RepeatMode.OFF ? 0 : n - 1;
        }
        else if (position >= n) {
            position = repeatMode == RepeatMode.OFF ? n - 1 : 0;
        }
        currentIndex = shuffled ? order.get(position) : position;
    }

    private static String assetPath(String folder, String uri) {
        // A null or empty folder leaves the name as it is. Folder "radio" and "list.m3u" give
        // "radio/list.m3u".
        return folder == null || "".equals(folder) ? uri : folder + "/" + uri;
    }

    public static class PlaylistBuilder {

        public String id;
        public String name;
        public String folder;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public long createdAt;
        public String genre;
        public int sortOrder;
        public String sourceUrl;
        public String dataPath;
        public String fileExtension;
        public String baseUrl;
        public AudioItem.TrackType defaultTrackType;
        public String category;

        /** A pls line: FileN=, TitleN= or LengthN= (in PLS_KEYS order), the entry number N and the value. */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");
        private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");

        /**
         * Filled by addTracks on the calling thread; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * running and done are written by the building thread and cancelled by the main thread;
         * volatile lets each side see the other's writes.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        /**
         * Written and read only inside addTracks and build.
         */
        private boolean failed;

        public PlaylistBuilder(Context c) {
            // Sets the one static context used by all builders, including those made with the
            // id-and-name constructor.
            appContext = c.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            // Leaves appContext as it was. Expanding asset playlist files therefore needs a
            // builder made with a Context to have been created first.
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds the entries in order; a playlist-file entry is read (from the assets or over http)
         * and the entries it lists take its place. Stops early when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // Stops at a cancel or at the first playlist file that fails. Entries already
                // added stay in the list, but build then returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The entry's title and description become the defaults for listed entries
                        // that carry none of their own.
                        expand(files[i], titles[i], descriptions[i]);
                    }
                    else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                // Reset even when an expansion throws, so isRunning cannot stay stuck at true.
                running = false;
            }
            return this;
        }

        /** The playlist, or null when it was cancelled or a playlist file could not be read. */
        public Playlist build() {
            // done is set even when null is returned, so isPending turns false either way.
            done = true;
            if (cancelled || failed) {
                return null;
            }
            // The new playlist has no current item and no shuffle order.
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.description = description;
            p.imageUrl = imageUrl;
            p.author = author;
            p.createdAt = createdAt;
            p.genre = genre;
            p.sortOrder = sortOrder;
            p.sourceUrl = sourceUrl;
            p.dataPath = dataPath;
            p.fileExtension = fileExtension;
            p.baseUrl = baseUrl;
            p.defaultTrackType = defaultTrackType;
            p.category = category;
            return p;
        }

        /** From the main thread: the expansion stops at its next line or file. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True whenever no addTracks call is running and neither build nor cancel has been
            // called, including the gap between an addTracks call and build.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private void expand(String file, String title, String description) {
            try {
                // A null result means the read was cancelled; nothing is added and failed stays
                // false.
                List<String> lines = readLines(file);
                if (lines == null) {
                    return;
                }
                boolean pls = false;
                // The first non-empty line decides the format: "[playlist]" in any letter case
                // means pls. Anything else is read as m3u, and an empty file adds nothing.
                for (String line : lines) {
                    if (!line.isEmpty()) {
                        pls = line.equalsIgnoreCase("[playlist]");
                        break;
                    }
                }
                if (pls) {
                    addPls(file, lines, title, description);
                }
                else {
                    addM3u(file, lines, title, description);
                }
            } catch (IOException e) {
                // A read or url error marks the whole build as failed. The stack trace is printed
                // only when the build was not cancelled.
                if (!cancelled) {
                    e.printStackTrace();
                }
                failed = true;
            }
        }

        /** The trimmed lines of a playlist file, or null when cancelled. */
        private List<String> readLines(String file) throws IOException {
            // Asset names are resolved under folder through the static appContext, which must
            // already be set.
            InputStream in;
            if (file.startsWith("http://") || file.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // openConnection has not connected yet, so a cancel seen here returns before
                // getInputStream opens the connection. The connection then has 15 s to connect and
                // 30 s between reads.
                if (cancelled) {
                    return null;
                }
                in = connection.getInputStream();
            }
            else {
                in = appContext.getAssets().open(assetPath(folder, file));
            }
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Cancellation is checked before every line, so a long file stops within one
                    // line.
                    if (cancelled) {
                        return null;
                    }
                    // A UTF-8 byte order mark, if any, is not part of the first line.
                    lines.add((lines.isEmpty() ? line.replace("\uFEFF", "") : line).trim());
                }
            }
            return lines;
        }

        private void addM3u(String file, List<String> lines, String title, String description) throws IOException {
            String entryTitle = null;
            Integer length = null;
            for (String line : lines) {
                // "#EXTINF:-1 group=x,Radio One" gives info "-1 group=x". Its first
                // whitespace-separated token, -1, is the length, and "Radio One" is the title.
                // With no comma, the title is null.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    String info = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    length = parseLength(info.trim().split("\\s")[0]);
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                }
                else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Reached only for non-empty lines that do not start with #, so #EXTM3U and
                    // other tags are skipped. A null or empty entry title falls back to the
                    // playlist entry's title. The pending title and length are then cleared so
                    // they apply to this entry only.
                    addListed(file, line, entryTitle == null || entryTitle.isEmpty() ? title : entryTitle, description, length);
                    entryTitle = null;
                    length = null;
                }
            }
        }

        private void addPls(String file, List<String> lines, String title, String description) throws IOException {
            // A TreeMap orders entries by number, so File10 comes after File2 whatever order the
            // lines appear in.
            Map<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                Matcher m = PLS_LINE.matcher(line);
                if (m.matches()) {
                    String[] entry = entries.get(Integer.valueOf(m.group(2)));
                    if (entry == null) {
                        entry = new String[3];
                        entries.put(Integer.valueOf(m.group(2)), entry);
                    }
                    // The keys match in any letter case, and the lower-cased key picks the slot:
                    // "Title2=B" stores B in slot 1 of entry 2. A repeated key keeps its last
                    // value.
                    entry[PLS_KEYS.indexOf(m.group(1).toLowerCase(Locale.US))] = m.group(3).trim();
                }
            }
            for (String[] entry : entries.values()) {
                // Numbers that have a title or length but no file are dropped.
                if (entry[0] != null && !entry[0].isEmpty()) {
                    String entryTitle = entry[1] == null || entry[1].isEmpty() ? title : entry[1];
                    // A missing length passes null, which later marks a remote entry as a stream.
                    addListed(file, entry[0], entryTitle, description, entry[2] == null ? null : parseLength(entry[2]));
                }
            }
        }

        private static Integer parseLength(String s) {
            try {
                // Input such as "" or "abc" gives null, which is treated like a missing length.
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * A listed entry is resolved against the playlist file's own place. A remote entry is a
         * live stream unless the file gives it a length of zero or more.
         */
        private void addListed(String file, String entry, String title, String description, Integer length) throws IOException {
            String uri;
            if (AudioItem.hasScheme(entry)) {
                uri = entry;
            }
            else if (AudioItem.hasScheme(file)) {
                // A remote playlist file resolves relative entries as a browser would: "b.mp3"
                // listed in a file under /lists/ becomes /lists/b.mp3 on the same host, and
                // "/b.mp3" resolves from the host root.
                uri = new URL(new URL(file), entry).toString();
            }
            else {
                // For an asset file the entry replaces the part after the last slash:
                // "radio/a.m3u" with "b.mp3" gives "radio/b.mp3". With no slash, lastIndexOf gives
                // -1 and the entry stands alone.
                uri = file.substring(0, file.lastIndexOf('/') + 1) + entry;
            }
            AudioItem item = new AudioItem(uri, title, description, AudioItem.TrackType.AUDIO);
            // A remote item becomes a STREAM when its length is negative or missing; a length of 0
            // or more keeps it AUDIO.
            if (item.isRemote() && (length == null || length < 0)) {
                item.source = AudioItem.TrackType.STREAM;
            }
            items.add(item);
        }
    }

    /** Saves a playlist to an app-private file as JSON with the save time, and loads it back. */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written by the main thread to cancel. */
        public volatile State state = State.PENDING;
        /** Save time, epoch ms. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /**
         * Refuses to start once cancelled; otherwise marks the loader RUNNING.
         */
        private boolean start() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /**
         * Keeps CANCELLED, so a cancel during the work is not overwritten by DONE or FAILED.
         */
        private void finish(State s) {
            if (state != State.CANCELLED) {
                state = s;
            }
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when unreadable. */
        public void load(Context c, String file) throws IOException {
            if (!start()) {
                return;
            }
            try {
                StringWriter text = new StringWriter();
                try (InputStreamReader reader = new InputStreamReader(c.openFileInput(file), "UTF-8")) {
                    char[] buffer = new char[4096];
                    for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
                        text.write(buffer, 0, n);
                    }
                }
                // A cancel during the read skips parsing; the state stays CANCELLED and the
                // playlist is unchanged.
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // The timestamp is read first, so a file without one fails as a JSONException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(State.DONE);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an unknown enum name. Both
                // exceptions become IOException, so callers handle one type, and the state becomes
                // FAILED.
                finish(State.FAILED);
                throw new IOException(e);
            }
        }

        /** The loaded playlist (null before a successful load). */
        public Playlist getPlaylist(Context c) {
            return playlist;
        }

        public void save(Context c, String file) throws IOException {
            start();
            try {
                // The same time is stored in the file, so timestamp here equals what a later load
                // reads back.
                timestamp = System.currentTimeMillis();
                String text = toJson(playlist, timestamp).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
                finish(State.DONE);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static String name(Enum<?> e) {
            // A null enum gives null, and JSONObject.put with a null value leaves the key out.
            return e == null ? null : e.name();
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("repeatMode", name(p.repeatMode));
            json.put("shuffleMode", name(p.shuffleMode));
            json.put("source", name(p.source));
            json.put("currentIndex", p.currentIndex);
            // The play order is stored only once it exists, so a loaded playlist keeps its shuffle
            // order.
            if (p.order != null) {
                json.put("order", new JSONArray(p.order));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("source", name(item.source));
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static String text(JSONObject json, String key) {
            // isNull is true for a missing key as well as for JSON null, so fields saved as null
            // come back as null rather than as a string.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Every item must have a valid source name; a missing or unknown name fails the
                // whole load.
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("source")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.folder = text(json, "folder");
            // The repeat and shuffle modes must be present, while the playlist source may be
            // absent.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.source = json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source"));
            // currentIndex is restored exactly as saved, -1 included, with no range check.
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.order.add(order.getInt(i));
                }
            }
            return p;
        }
    }
}
