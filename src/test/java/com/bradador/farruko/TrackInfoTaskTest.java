/*
 * Checks the background lookups that fill the player's track and listener details, under
 * Robolectric. Listener statistics are fetched from a local HTTP server that answers every request
 * with one fixed page, and tag lookups read metadata registered on the shadow
 * MediaMetadataRetriever. Every callback appends to `calls` in arrival order, and `awaitCall`
 * keeps running the main looper until one arrives, so assertions read that list only after it
 * returns.
 */
package com.bradador.farruko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * Shared by all callbacks: it collects ListenerStats, "url code" error strings, TrackInfo
     * objects or null, and each test reads it by position.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Each entry is the request path, a space, then the User-Agent header, which shows which path
     * and client name the task really sent.
     */
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer() {
        // The server is null in tests that never call serve; stop(0) releases the port without
        // waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** A server on 127.0.0.1 that answers every request with the page; gives its stream url. */
    private String serve(final String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // ISO-8859-1 gives one byte per character, so the length sent in the headers matches
            // the page as written.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The task does not fetch this /stream path itself; the first test shows its request going
        // to /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Runs the lookup as the screens do and returns the callbacks in order. */
    private List<Object> lookUp(String url) throws Exception {
        new ListenerStatsTask(new ListenerStatsTask.ResultListener() {
            @Override public void onResult(ListenerStats stats) { calls.add(stats); }
            @Override public void onError(String u, int code) { calls.add(u + " " + code); }
        }).execute(url);
        awaitCall();
        return calls;
    }

    private void awaitCall() throws Exception {
        // Polls at most 500 times, 10 ms apart, so about five seconds, running queued main-thread
        // work on each pass. It stops at the first callback, so tests that read a second entry
        // rely on both callbacks arriving in the same pass.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no callback", !calls.isEmpty());
    }

    @Test
    public void statisticsPageGivesEveryField() throws Exception {
        String url = serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
        List<Object> got = lookUp(url);
        assertEquals(1, got.size());
        ListenerStats s = (ListenerStats) got.get(0);
        assertEquals(12, s.currentListeners);
        assertEquals(1, s.online);
        assertEquals(40, s.peakListeners);
        assertEquals(100, s.maxListeners);
        assertEquals(9, s.uniqueListeners);
        assertEquals(128, s.bitrate);
        assertEquals("Artist - Song, Live", s.getStreamTitle());
        assertEquals("/7.html Mozilla/5.0", requests.get(0));
    }

    @Test
    public void pageThatIsNoStatisticsGivesMinus3ThenEmpty() throws Exception {
        String url = serve("<html><body>ICY 200 OK</body></html>");
        List<Object> got = lookUp(url);
        assertEquals(url + " -3", got.get(0));
        // assertSame shows that empty() returns one shared instance, which is passed after the
        // error code.
        assertSame(ListenerStats.empty(), got.get(1));
    }

    @Test
    public void refusedConnectionGivesMinus1ThenEmpty() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/;";
        // Closing the bound socket leaves a port with no listener, so the connection is refused
        // and reported as -1.
        closed.close();
        List<Object> got = lookUp(url);
        assertEquals(url + " -1", got.get(0));
        assertSame(ListenerStats.empty(), got.get(1));
    }

    @Test
    public void assetTagsGiveArtistAlbumAndYear() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // The bytes are never parsed; the shadow finds metadata only by descriptor, offset 16
            // and length 32.
            out.write(new byte[64]);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        FileDescriptor raw = fd.getFileDescriptor();
        // This key must match the descriptor, offset and length that the task hands to the
        // retriever, or no tags are found.
        DataSource source = DataSource.toDataSource(raw, 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Farruko");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Visionary");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        new AssetMetadataTask(info -> calls.add(info)).execute(fd);
        awaitCall();
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Farruko", info.artist);
        assertEquals("Visionary", info.album);
        assertEquals("2015", info.year);
        assertFalse("the task closes the asset's descriptor", raw.valid());
    }

    @Test
    public void fileUriIsReadAtItsPathAndASourceWithoutTagsGivesNull() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Farruko");
        new FileInfoTask(info -> calls.add(info)).execute("file:///sdcard/Music/tagged.mp3");
        awaitCall();
        assertEquals("Farruko", ((TrackInfo) calls.get(0)).artist);
        calls.clear();
        new FileInfoTask(info -> calls.add(info)).execute("file:///sdcard/Music/untagged.mp3");
        awaitCall();
        // A source with no registered tags reaches the callback as null, not as an empty
        // TrackInfo.
        assertNull(calls.get(0));
    }
}
