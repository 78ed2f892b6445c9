/*
 * Runs the five playlist managers through their EXPAND, LOAD and CANCEL intents. Each subclass
 * M881 to M748 only swaps in a shared Resources whose getStringArray reads the static arrays map,
 * so arrays() decides what files, titles, descriptions and types a manager reads. A Mgr value
 * bundles each manager's differing static current-playlist accessors, load-intent factory and
 * carried seed fields, so one scenario loops over all five. start() registers the local receiver
 * on first use and delivers intents through a ServiceController, and await() pumps the main looper
 * until the next broadcast arrives. The last tests check AudioItem parcelling and Playlist
 * navigation and comparison directly.
 */
package com.bradador.farruko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The playlist managers driven through their intents, as a screen sends them, with the resource
 * arrays and the asset folder a screen ships (given here through the test's Resources and
 * AssetManager) and playlist files served over http on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the extras keys that the intents carry and the broadcasts return.
     */
    private static final String EXTRA = "com.bradador.farruko.PlaylistManager.extra.";
    /**
     * Used only as keys: the overridden getStringArray looks them up in the arrays map, so no real
     * resource with these ids has to exist.
     */
    private static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003, TYPES = 0x7f990004;
    /**
     * Static because the nested manager subclasses are created by Robolectric and can only reach
     * it from a static context.
     */
    private static Resources resources;
    /**
     * Shared by all tests; each scenario overwrites the four entries through arrays(), and an id
     * never put here reads as null.
     */
    private static final Map<Integer, String[]> arrays = new HashMap<>();

    public static class M881 extends Audio467881_PlaylistManager {
        @Override public Resources getResources() { return resources; }
    }
    public static class M914 extends Audio467914_PlaylistManager {
        @Override public Resources getResources() { return resources; }
    }
    public static class M270 extends Audio468270_PlaylistManager {
        @Override public Resources getResources() { return resources; }
    }
    public static class M714 extends Audio471714_PlaylistManager {
        @Override public Resources getResources() { return resources; }
    }
    public static class M748 extends Audio471748_PlaylistManager {
        @Override public Resources getResources() { return resources; }
    }

    /** One manager: its class, action prefix, current-playlist statics, load intent and the seed fields it carries over. */
    private static class Mgr {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Lists the seed fields a manager must copy into the expanded playlist; the lists for seed
         * and result are compared with equals.
         */
        final Function<Playlist, List<Object>> carried;

        Mgr(Class<? extends IntentService> type, String nnn, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                BiFunction<Context, String, Intent> loadIntent, Function<Playlist, List<Object>> carried) {
            this.type = type;
            // Actions are the prefix plus "action.NAME" and broadcasts are the prefix plus
            // "broadcast.NAME".
            this.prefix = "com.bradador.farruko.Audio" + nnn + ".PlaylistManager.";
            this.setCurrent = setCurrent;
            this.current = current;
            this.loadIntent = loadIntent;
            this.carried = carried;
        }
    }

    /**
     * Kept by name because the single-manager tests use it alone.
     */
    private static final Mgr M_881 = new Mgr(M881.class, "467881", Audio467881_PlaylistManager::setCurrentPlaylist,
            Audio467881_PlaylistManager::getCurrentPlaylist, Audio467881_PlaylistManager::createLoadIntent,
            p -> Arrays.asList(p.source, p.description, p.imageUrl, p.author));
    /**
     * The managers differ only in naming: 467914 builds its load intent with buildLoadIntent, and
     * 468270 keeps its playlist through setLoadedPlaylist and getLoadedPlaylist.
     */
    private static final List<Mgr> MANAGERS = Arrays.asList(M_881,
            new Mgr(M914.class, "467914", Audio467914_PlaylistManager::setCurrentPlaylist,
                    Audio467914_PlaylistManager::getCurrentPlaylist, Audio467914_PlaylistManager::buildLoadIntent,
                    p -> Arrays.asList(p.author, p.createdAt, p.genre, p.sortOrder)),
            new Mgr(M270.class, "468270", Audio468270_PlaylistManager::setLoadedPlaylist,
                    Audio468270_PlaylistManager::getLoadedPlaylist, Audio468270_PlaylistManager::createLoadIntent,
                    p -> Arrays.asList(p.description, p.sourceUrl, p.imageUrl)),
            new Mgr(M714.class, "471714", Audio471714_PlaylistManager::setCurrentPlaylist,
                    Audio471714_PlaylistManager::getCurrentPlaylist, Audio471714_PlaylistManager::createLoadIntent,
                    p -> Arrays.asList(p.dataPath, p.fileExtension, p.baseUrl, p.defaultTrackType)),
            new Mgr(M748.class, "471748", Audio471748_PlaylistManager::setCurrentPlaylist,
                    Audio471748_PlaylistManager::getCurrentPlaylist, Audio471748_PlaylistManager::createLoadIntent,
                    p -> Arrays.asList(p.author, p.imageUrl, p.description, p.category)));

    private Application app;
    private Context screen;
    private HttpServer server;
    private String base;
    /**
     * Coordinate with the /slow.m3u handler. slowRequested opens once the header line has been
     * flushed to the manager, and slowRelease holds back the rest of the body until it is released
     * or 10 s pass.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };
    /**
     * Grows with every delivered command so each one gets a fresh start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Built on the app's assets and configuration; only the string-array lookup is changed.
        resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override public String[] getStringArray(int id) { return arrays.get(id); }
        };
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/Folder/lists/more.m3u"));
            // The body starts with a byte order mark and holds two entries: one with an EXTINF
            // title "Two", then a blank line, then one with no EXTINF. The expected results show
            // both resolved under lists/, with the second taking its title from the array row.
            out.write("\uFEFF#EXTM3U\n#EXTINF:5,Two\ntwo.wav\n\nthree.wav\n".getBytes("UTF-8"));
        }
        // These assets reach the managers only through the screen context below, not through the
        // app.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        screen = new ContextWrapper(app) {
            // Returning itself from getApplicationContext keeps these assets and resources in use
            // even where a manager asks for the application context.
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return assets; }
            @Override public Resources getResources() { return resources; }
        };

        // Port 0 takes any free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The relative songs/song.mp3 resolves against base, and the -1 length "Radio" entry comes
        // out as a STREAM.
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:120,Remote song\nsongs/song.mp3\n#EXTINF:-1,Radio\n" + base + "stream\n");
        // File2 is listed before File1, yet the expected order is a then b, so entries follow
        // their numbers. File1 has no title and length -1, so it becomes a stream titled from the
        // array.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile2=" + base + "b.mp3\nTitle2=B\nLength2=60\nFile1=" + base + "a\nLength1=-1\n");
        server.createContext("/slow.m3u", exchange -> {
            // A length of 0 sends the body chunked, which lets the handler write part of it and
            // then stall.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("#EXTM3U\n".getBytes("UTF-8"));
            out.flush();
            slowRequested.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write((base + "late.mp3\n").getBytes("UTF-8"));
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releasing the latch first stops the slow handler from blocking server shutdown for up to
        // 10 s.
        slowRelease.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * Row i gets title "T" + i and description "D" + i; entries expanded from a row keep that
     * row's description, so both entries from lists/more.m3u read "D1".
     */
    private void arrays(String[] files, String[] types) {
        String[] titles = new String[files.length], descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
        }
        arrays.put(FILES, files);
        arrays.put(TITLES, titles);
        arrays.put(DESCRIPTIONS, descriptions);
        arrays.put(TYPES, types);
    }

    /** The seed a screen hands the manager before EXPAND, with every carried-over field set. */
    private Playlist seed(Mgr mgr) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(screen);
        b.id = "com.bradador.farruko.Screen";
        b.folder = "Folder";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.description = "desc";
        b.imageUrl = "http://127.0.0.1/i.png";
        b.author = "author";
        b.createdAt = 42L;
        b.genre = "genre";
        b.sortOrder = 3;
        b.sourceUrl = "http://127.0.0.1/src";
        b.dataPath = "data";
        b.fileExtension = "m3u";
        b.baseUrl = "http://127.0.0.1/";
        b.defaultTrackType = AudioItem.TrackType.STREAM;
        b.category = "category";
        Playlist p = b.build();
        // The manager expands whichever playlist is registered here, as the PLAYLIST_ID in its
        // EXPANDED broadcast shows.
        mgr.setCurrent.accept(p);
        return p;
    }

    private ServiceController<? extends IntentService> start(Mgr mgr, ServiceController<? extends IntentService> service, Intent intent) {
        // The first call for a manager unregisters the receiver before re-registering it, so only
        // this manager's five broadcasts are collected, and then builds and creates the service.
        if (service == null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(mgr.prefix + "broadcast." + action);
            }
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
            service = Robolectric.buildService(mgr.type, intent).create();
        }
        return service.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent expandIntent(Mgr mgr, String saveTo) {
        Intent intent = new Intent(mgr.prefix + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
        intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
        intent.putExtra(EXTRA + "FILENAME", saveTo);
        // A null file name means the expanded list is not saved.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", saveTo != null);
        return intent;
    }

    /** The next broadcast the worker sends, which must have the given action. */
    private Intent await(Mgr mgr, String action) throws InterruptedException {
        // Waits up to 15 s, idling the main looper each round because local broadcasts are
        // delivered there.
        long end = System.currentTimeMillis() + 15000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (received.isEmpty()) {
            fail("no broadcast, waiting for " + action);
        }
        Intent intent = received.remove(0);
        // On a wrong action the failure message shows the broadcast's STATUS extra.
        assertEquals(intent.getStringExtra(EXTRA + "STATUS"), mgr.prefix + "broadcast." + action, intent.getAction());
        return intent;
    }

    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // One line per entry, as uri|title|description|source, so a whole playlist compares as
            // one string.
            s.append(item.uri).append('|').append(item.title).append('|').append(item.description).append('|').append(item.source).append('\n');
        }
        return s.toString();
    }

    @Test
    public void expandWithSaveThenLoadGivesTheSameEntriesInOrder() throws Exception {
        // Rows: an asset file, an asset m3u, a remote m3u, a remote pls and a live stream. The
        // expected string shows each playlist row expanded in place, in row order.
        arrays(new String[] {"one.wav", "lists/more.m3u", base + "radio.m3u", base + "radio.pls", base + "live"},
                new String[] {"audio", "playlist", "playlist", "playlist", "stream"});
        // Expandable because at least one row is typed "playlist"; with only audio and stream
        // rows, at the end of this test, it is not.
        assertTrue(Playlist.isExpandable(screen, TYPES, FILES));
        String expected = "one.wav|T0|D0|AUDIO\n"
                + "lists/two.wav|Two|D1|AUDIO\n"
                + "lists/three.wav|T1|D1|AUDIO\n"
                + base + "songs/song.mp3|Remote song|D2|AUDIO\n"
                + base + "stream|Radio|D2|STREAM\n"
                + base + "a|T3|D3|STREAM\n"
                + base + "b.mp3|B|D3|AUDIO\n"
                + base + "live|T4|D4|STREAM\n";
        for (Mgr mgr : MANAGERS) {
            Playlist seed = seed(mgr);
            ServiceController<? extends IntentService> service = start(mgr, null, expandIntent(mgr, "saved.json"));
            assertEquals(seed.id, await(mgr, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Since a file name was given, a save follows the expansion and reports
            // PLAYLIST_SAVED.
            await(mgr, "PLAYLIST_SAVED");
            Playlist expanded = mgr.current.get();
            assertEquals(mgr.type.getName(), expected, describe(expanded));
            assertEquals(mgr.type.getName(), "Folder", expanded.folder);
            assertEquals(mgr.type.getName(), mgr.carried.apply(seed), mgr.carried.apply(expanded));

            // Clearing the current playlist makes what LOAD yields come from saved.json only; the
            // same controller is then reused.
            mgr.setCurrent.accept(null);
            start(mgr, service, mgr.loadIntent.apply(app, "saved.json"));
            await(mgr, "PLAYLIST_LOADED");
            Playlist loaded = mgr.current.get();
            assertEquals(mgr.type.getName(), expected, describe(loaded));
            assertEquals("Folder", loaded.folder);
        }
        arrays(new String[] {"one.wav", base + "live"}, new String[] {"audio", "stream"});
        assertFalse(Playlist.isExpandable(screen, TYPES, FILES));
    }

    @Test
    public void loadAnswersStaleNotFoundAndErrorLoading() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(screen);
        b.id = "x";
        new Playlist.PlaylistLoader(b.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"audio"}).build())
                .save(app, "old.json");
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A JSON document cut off inside the items array, so it cannot be parsed.
            out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        }
        // After 30 ms old.json is older than the 10 ms maximum age given below, so it loads as
        // STALE.
        Thread.sleep(30);
        Intent stale = M_881.loadIntent.apply(app, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        ServiceController<? extends IntentService> service = start(M_881, null, stale);
        assertEquals("STALE", await(M_881, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        start(M_881, service, M_881.loadIntent.apply(app, "none.json"));
        assertEquals("NOT_FOUND", await(M_881, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        start(M_881, service, M_881.loadIntent.apply(app, "bad.json"));
        assertEquals("ERROR_LOADING", await(M_881, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The last load status is also kept where readStatus can read it back later.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio467881_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelDuringExpandReportsCancelledAndKeepsTheSeed() throws Exception {
        arrays(new String[] {"one.wav", base + "slow.m3u"}, new String[] {"audio", "playlist"});
        Playlist seed = seed(M_881);
        ServiceController<? extends IntentService> service = start(M_881, null, expandIntent(M_881, "saved.json"));
        // CANCEL is sent only once the manager's request for /slow.m3u has reached the server, so
        // it lands mid-expand; the body is released afterwards.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        start(M_881, service, new Intent(M_881.prefix + "action.CANCEL"));
        slowRelease.countDown();
        Intent error = await(M_881, "ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(seed.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing follows the cancellation: no EXPANDED and no SAVED, and the seed stays the
        // current playlist with no file written.
        assertTrue(received.isEmpty());
        assertSame(seed, M_881.current.get());
        assertFalse(new File(app.getFilesDir(), "saved.json").exists());
    }

    @Test
    public void aCancelBeforeTheExpandIsReportedOnceAsCancelled() throws Exception {
        arrays(new String[] {"one.wav", "lists/more.m3u"}, new String[] {"audio", "playlist"});
        for (Mgr mgr : MANAGERS) {
            Playlist seed = seed(mgr);
            // The CANCEL is delivered before the EXPAND, yet the expand that follows still ends as
            // cancelled, and only one broadcast is sent.
            ServiceController<? extends IntentService> service = start(mgr, null, new Intent(mgr.prefix + "action.CANCEL"));
            start(mgr, service, expandIntent(mgr, "saved.json"));
            assertEquals(mgr.type.getName(), "CANCELLED_EXPANDING", await(mgr, "ERROR").getStringExtra(EXTRA + "STATUS"));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(mgr.type.getName(), received.isEmpty());
            assertSame(seed, mgr.current.get());
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "about a", AudioItem.TrackType.STREAM);
        item.artist = "artist";
        item.album = "album";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 before the fields written above can be read back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.matches(item));
        assertEquals(Arrays.asList("about a", "artist", "album", "1999", AudioItem.TrackType.STREAM),
                Arrays.asList(copy.description, copy.artist, copy.album, copy.year, copy.source));
        // An empty item matches not even another empty item, and a null never counts as the same
        // track.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        assertFalse(AudioItem.isSameTrack(null, item));
    }

    private static Playlist three(Playlist.RepeatMode mode, int current) {
        // Three entries a, b and c with the given repeat mode and current index.
        Playlist p = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).build();
        p.repeatMode = mode;
        p.setCurrentIndex(current);
        return p;
    }

    @Test
    public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
        // Rows are indexed by RepeatMode ordinal. The first mode stays at each end; the other two
        // wrap, so next from index 2 gives 0 and previous from 0 gives 2.
        int[][] expected = {{2, 0}, {0, 2}, {0, 2}}; // per mode: next from the last, previous from the first
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist p = three(mode, 2);
            p.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), expected[mode.ordinal()][0], p.getCurrentIndex());
            p = three(mode, 0);
            p.previous();
            assertEquals(mode.name(), expected[mode.ordinal()][1], p.getCurrentIndex());
        }
        Playlist p = three(Playlist.RepeatMode.OFF, 1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current entry first, which is why visited starts with 1.
        p.shuffle();
        List<Integer> visited = new ArrayList<>(Arrays.asList(p.getCurrentIndex()));
        for (int i = 0; i < 3; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            visited.add(p.getCurrentIndex());
        }
        assertEquals(1, (int) visited.get(0));
        assertEquals(visited.get(2), visited.get(3)); // OFF stays on the last of the shuffled order
        assertEquals(3, visited.stream().distinct().count());
        assertTrue(p.hasSameOrder(p));
    }

    @Test
    public void comparisonsTellSamePlaylistFromSameEntries() {
        Playlist a = three(Playlist.RepeatMode.OFF, 0), b = three(Playlist.RepeatMode.OFF, 0);
        // matches and hasSameOrder hold for two separately built identical lists, but sameAs holds
        // only for the instance itself.
        assertTrue(a.matches(b) && a.sameAs(a) && !a.sameAs(b) && a.hasSameOrder(b));
        Playlist other = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {"a", "x"},
                new String[] {"A", "X"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        // matches still holds against a two-entry list with the same id that shares only the first
        // URI, so it does not require equal entries.
        assertTrue(a.matches(other));
        assertFalse(a.sameAs(other) || a.sameAs("id") || a.matches(null));
        assertEquals(1, other.indexOfUri("x"));
        // indexOf finds nothing for b's second item "b", although other also has an entry at index
        // 1; an index past the end gives a null item.
        assertEquals(-1, other.indexOf(b.getItem(1)));
        assertNull(other.getItem(2));
    }
}
