/*
 * Drives AudioCacheService by calling onStartCommand directly. A local HttpServer serves audio and
 * html on a port the system chooses, and every local broadcast under the service's prefix is
 * recorded. waitFor plays the system's part: it idles the main looper and delivers each
 * started-service intent to one instance per class, created on first sight and destroyed in
 * tearDown, so the helper services the cache starts run in-process. The tests then check files on
 * disk, CacheItem state, and saved cache files loaded into fresh instances.
 */
package com.bradador.farruko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService's intents, with the helper services it starts run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These are the prefixes of the service's extra, action and broadcast names; the tests append
     * the bare names.
     */
    private static final String X = "com.bradador.farruko.extra.";
    private static final String ACTION = "com.bradador.farruko.AudioCache.action.";
    private static final String BROADCAST = "com.bradador.farruko.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Helper services started by the code under test, keyed by class name, so repeated starts
     * reach the same instance.
     */
    private final Map<String, Service> helpers = new HashMap<>();
    /**
     * Holds every controller built here, helpers included, so tearDown can destroy all of them.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final byte[] audio = new byte[20000];
    /**
     * Holds back the rest of a /slow response until counted down, either by a test or by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * A start id shared by every onStartCommand call in a test, increasing with each call.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each byte is set to i cast to byte, a repeating 256-value pattern, so a truncated or
        // shifted file differs from it.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
        // /page.html answers html; /slow.wav sends 8 KB, then waits for release before the rest.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets status 200 with an exact Content-Length, so the client knows the full
        // body size from the headers.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For other paths half is 0, so the first write is empty and the whole body
                // follows at once. On /slow the 20000-byte body goes out as 8192 bytes now and
                // 11808 after release.
                int half = path.startsWith("/slow") ? 8192 : 0;
                out.write(body, 0, half);
                out.flush();
                // If release is never counted down, the handler sends the rest after 10 s anyway.
                if (half > 0) release.await(10, TimeUnit.SECONDS);
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // An intent carrying CATEGORY_DEFAULT matches only if the filter lists it, since every
        // category of an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Field initializers run before setUp, so the receiver already exists when it is registered.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** LocalBroadcastManager outlives a test: its receivers go with the test's services. */
    @After
    public void tearDown() {
        // Counting down first frees any handler thread still waiting inside a /slow response.
        release.countDown();
        server.stop(0);
        stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void stopServices() {
        // Destroying runs each service's onDestroy. Clearing helpers makes the next waitFor create
        // fresh instances, which the save-and-load tests rely on to act like a new process.
        for (ServiceController<? extends Service> service : services) service.destroy();
        services.clear();
        helpers.clear();
    }

    private <T extends Service> T start(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private AudioCacheService newCacheService() {
        return start(AudioCacheService.class);
    }

    /**
     * A shortcut for intents with one string extra; the extra is named by the X prefix plus the
     * bare name.
     */
    private void send(Service service, String action, String extra, String value) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(X + extra, value), 0, ++startId);
    }

    /** Runs the main looper and every service started meanwhile (one instance per class) until done. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // When the deadline passes the test fails; unlike AndroidHost.runUntil, this never returns
        // quietly.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                // A service class seen for the first time is created through start(), so tearDown
                // destroys it too.
                if (!helpers.containsKey(name)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    helpers.put(name, start(type));
                }
                helpers.get(name).onStartCommand(started, 0, ++startId);
                // Idling after each delivery lets broadcasts and main-thread posts from that start
                // run before the next intent.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) return;
            // The short sleep lets HTTP and worker threads progress between polls.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Intent await(String action) throws Exception {
        waitFor(() -> find(action) != null);
        // Returns the first matching broadcast of the run, so tests that expect a second one clear
        // broadcasts first.
        return find(action);
    }

    private Intent find(String action) {
        for (Intent b : broadcasts) {
            if (b.getAction().equals(BROADCAST + action)) return b;
        }
        return null;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheDirectoryAndAutoplays() throws Exception {
        AudioCacheService cache = newCacheService();
        String url = url("song.wav");
        // This is a system broadcast, so it shows up in the application shadow's broadcast
        // intents, not in the local receiver's list.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, ++startId);

        File file = new File(await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The screens find the file again by the item's bare file name.
        assertEquals(file.getPath(), cache.getCachedPath(item.fileName));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service has ended the foreground state once the download is done.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWithOverwriteFetchesACachedFileAgain() throws Exception {
        AudioCacheService cache = newCacheService();
        String url = url("song.wav");
        send(cache, "DOWNLOAD", "FROM_URI", url);
        File file = new File(await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // Writing garbage contents shows that the second download rewrote the file rather than
        // reporting it as cached.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Cleared so that await finds the second DOWNLOADED, not the first.
        broadcasts.clear();

        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "OVERWRITE", true), 0, ++startId);
        assertEquals(file.getPath(), await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        AudioCacheService cache = newCacheService();
        String url = url("page.html");
        send(cache, "DOWNLOAD", "FROM_URI", url);

        // The html Content-Type is what turns this download into an ERROR broadcast.
        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        // The paths checked are what getCachedPath gives for the URL, plus the .part name next to
        // it.
        String path = cache.getCachedPath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService cache = newCacheService();
        String url = url("slow.wav");
        send(cache, "DOWNLOAD", "FROM_URI", url);
        // DOWNLOADING arrives while the server is holding back the rest of slow.wav, so the cancel
        // lands mid-transfer.
        await("DOWNLOADING");

        cache.cancelDownload(url);
        waitFor(() -> true); // the downloader takes the CANCEL
        // The body is released only after the cancel is delivered, so the download cannot finish
        // first.
        release.countDown();
        waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        String path = cache.getCachedPath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = newCacheService();
        String url = url("song.wav");
        send(cache, "DOWNLOAD", "FROM_URI", url);
        File file = new File(await("DOWNLOADED").getStringExtra(X + "TO_PATH"));

        send(cache, "DELETE", "FROM_URI", url);
        assertEquals(url, await("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void aSavedCacheLoadsIntoANewServiceInstance() throws Exception {
        AudioCacheService first = newCacheService();
        // One pinned entry with a path and one unpinned QUEUED entry at progress 42 cover each
        // saved field.
        first.setItemFlag("http://a/1.mp3", true);
        first.cacheMap.setPath("http://a/1.mp3", "/cache/1.mp3");
        first.setItemState("http://a/2.mp3", CacheItem.CacheState.QUEUED);
        first.setItemProgress("http://a/2.mp3", 42);
        send(first, "SAVE_CACHE", "FILENAME", "saved.dat");
        await("SAVED");
        stopServices(); // as in a new process: no services, no maps
        AudioCacheService.registerCache("saved.dat", null);

        AudioCacheService second = newCacheService();
        send(second, "LOAD_CACHE", "FILENAME", "saved.dat");
        // LOAD_CACHE finishes asynchronously, so findCache is polled until its map appears.
        waitFor(() -> AudioCacheService.findCache("saved.dat") != null);
        // setCurrentFile makes the loaded file the one the getters below read.
        second.setCurrentFile("saved.dat");
        CacheItem one = second.getCacheItem("http://a/1.mp3");
        CacheItem two = second.getCacheItem("http://a/2.mp3");
        assertTrue(one.pinned);
        assertEquals("/cache/1.mp3", second.getCachedPath("http://a/1.mp3"));
        // fileName is the last segment of the stored path: "/cache/1.mp3" gives "1.mp3".
        assertEquals("1.mp3", one.fileName);
        assertFalse(two.pinned);
        assertEquals(CacheItem.CacheState.QUEUED, two.state);
        assertEquals(42, two.progress);
    }

    @Test
    public void prefetchMergesTheOtherFileAndDeletesIt() throws Exception {
        AudioCacheService other = newCacheService();
        other.setItemFlag("http://a/1.mp3", true);
        send(other, "SAVE_CACHE", "FILENAME", "other.dat");
        await("SAVED");
        stopServices();
        AudioCacheService.registerCache("other.dat", null);

        AudioCacheService cache = newCacheService();
        cache.setItemState("http://a/2.mp3", CacheItem.CacheState.QUEUED);
        cache.prefetch("other.dat");
        assertEquals("other.dat", await("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isInCache("http://a/1.mp3"));
        // The merge keeps the entries already here: 2.mp3 stays QUEUED next to 1.mp3 from
        // other.dat.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://a/2.mp3").state);
        // other.dat is deleted after LOADED is sent, so the test polls for it rather than
        // asserting at once.
        waitFor(() -> !app.getFileStreamPath("other.dat").exists());
        assertNull(AudioCacheService.findCache("other.dat"));
    }

    @Test
    public void aDownloadForAFileSwitchedAwayFromIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = newCacheService();
        cache.setCurrentFile("a.dat");
        String url = url("slow.wav");
        send(cache, "DOWNLOAD", "FROM_URI", url);
        cache.setCurrentFile("b.dat"); // before the downloader runs
        // The download is held until the switch's save and loads are done, so the updater alone writes a.dat.
        waitFor(() -> find("SAVED") != null && shadowOf(helpers.get(AudioCacheLoader.class.getName())).isStoppedBySelf());
        // Releasing the body now means DOWNLOADED arrives after b.dat has become current.
        release.countDown();

        File file = new File(await("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        waitFor(() -> shadowOf(cache).isForegroundStopped());
        // The map is read straight from disk, since the service's current map is b.dat's.
        AudioCacheMap recorded = AudioCacheLoader.read(app, "a.dat");
        assertTrue(recorded.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getStatus(url));
        assertEquals(file.getPath(), recorded.getPath(url));
        // The entry lives only in a.dat; the current b.dat map has none.
        assertFalse(cache.hasEntry(url));
    }

    @Test
    public void downloadOfACachedFileLeavesNoForegroundNotification() throws Exception {
        AudioCacheService cache = newCacheService();
        File file = new File(app.getCacheDir(), "cached.wav");
        Files.write(file.toPath(), audio);
        String url = url("cached.wav");
        // The map path and the pin make the file count as cached without any download.
        cache.cacheMap.setPath(url, file.getPath());
        cache.setItemFlag(url, true);

        send(cache, "DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // No helper service was started at all for a file already cached.
        assertTrue(helpers.isEmpty());
    }
}
