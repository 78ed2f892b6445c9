/*
 * Exercises AudioService under Robolectric. setUp packs three silent WAVs into an asset zip and
 * makes ShadowMediaPlayer report every source as a 5000 ms clip. It also registers a local
 * receiver that records each service broadcast as "ACTION:detail" and binds the service with a
 * START intent. Tests drive the service through onStartCommand with command(), then advance the
 * main looper with idle() or complete(). They compare the recorded events, the service getters and
 * the Playlist index and state, clearing events between phases so each assertion sees only that
 * phase's broadcasts.
 */
package com.bradador.farruko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every extra key; B below is the prefix of every broadcast action, and the receiver
     * strips it from recorded events.
     */
    private static final String X = "com.bradador.farruko.extra.";
    private static final String B = "com.bradador.farruko.broadcast.";
    /**
     * Clip length in milliseconds that the media info provider reports for every source;
     * complete() idles 100 ms past it so completion fires.
     */
    private static final int DURATION = 5000;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, each as the action without its prefix plus an optional
     * ":detail".
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Detail precedence: STATE, then NOW_PLAYING_TEXT, then ERROR_MESSAGE, each read only
            // while nothing earlier was found. A STATE_CHANGED carrying "Playing" records as
            // "STATE_CHANGED:Playing", and a TRACK_CHANGED without extras records as plain
            // "TRACK_CHANGED".
            String detail = i.getStringExtra(X + "STATE");
            for (String key : new String[] {"NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                if (detail == null) detail = i.getStringExtra(X + key);
            }
            // A seek position overrides any other detail, so seekTo(1200) records
            // "POSITION_CHANGED:1200".
            if (i.hasExtra(X + "SEEK_POSITION")) detail = "" + i.getIntExtra(X + "SEEK_POSITION", -1);
            // The substring relies on every delivered action starting with B, which the filter
            // built in setUp guarantees.
            events.add(i.getAction().substring(B.length()) + (detail != null ? ":" + detail : ""));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    /**
     * The tracks ship as assets: three tiny WAVs, stored uncompressed as aapt stores audio, in an
     * asset package added to the app's AssetManager. Any data source prepares as a 5 s clip.
     */
    @Before
    public void setUp() throws Exception {
        // Each entry is STORED with its size and CRC set before putNextEntry, because
        // ZipOutputStream rejects a stored entry without them.
        File zip = tmp.newFile("assets.zip");
        byte[] wav = wav();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"one", "two", "three"}) {
                ZipEntry e = new ZipEntry("assets/tracks/" + name + ".wav");
                e.setMethod(ZipEntry.STORED);
                e.setSize(wav.length);
                CRC32 crc = new CRC32();
                crc.update(wav);
                e.setCrc(crc.getValue());
                out.putNextEntry(e);
                out.write(wav);
            }
        }
        // After this, tracks/one.wav, tracks/two.wav and tracks/three.wav are readable through the
        // application's AssetManager.
        app.getAssets().addAssetPath(zip.getPath());
        // The provider ignores the data source, so streams, files and assets all prepare as 5000
        // ms clips with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + a);
        }
        // Local broadcasts match only if all their categories are in the filter, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Bound as the screens bind: the START intent, then the binder's service reference.
        Intent start = new Intent("com.bradador.farruko.audio.action.START", null, app, AudioService.class);
        start.putExtra(X + "PLAYER_TYPE", 0);
        // create() runs only onCreate, so the START intent reaches the service through onBind
        // below and not through onStartCommand.
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Encodes 800 zero bytes as 8 kHz, 8-bit, mono, unsigned PCM. With one byte per frame that is
     * 800 frames, or 0.1 s of silence, and AudioSystem.write adds the WAVE header.
     */
    private static byte[] wav() throws IOException {
        byte[] pcm = new byte[800];
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, false, false), pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    private static Playlist playlist(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = uris[i].replaceAll(".*/|\\.wav", "");
            types[i] = uris[i].contains("live") ? "stream" : "audio";
        }
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(id, "Test");
        // Matches the tracks/ directory of the asset zip built in setUp.
        b.folder = "tracks";
        // The descriptions array is left all null.
        return b.addTracks(uris, titles, new String[uris.length], types).build();
    }

    /** Sends an intent to the service as startService delivers it, then runs the main looper. */
    private void command(String action, Integer index) {
        // With a null index the intent carries no TRACK_INDEX extra, so the service chooses the
        // track itself.
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != null) intent.putExtra(X + "TRACK_INDEX", index);
        // Every command uses start id 1 and no flags; idle() then runs the work the command
        // posted, such as preparation completing and the broadcasts.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Runs only tasks already due and does not move the clock, so playback position barely
        // advances.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays to the end of the current clip. */
    private static void complete() {
        // Moves the looper clock 5100 ms, past the end of any 5000 ms clip, running whatever
        // completion handling is scheduled on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    @Test
    public void playsPausesResumesSeeksAndStopsAnAssetEntry() {
        Playlist pl = playlist("screen", "one.wav", "two.wav", "three.wav");
        service.setPlaylist(pl);
        service.setAutoPlay(false);
        // The expected order below is one TRACK_CHANGED, then Preparing, then the title text, and
        // Playing only once preparation has run.
        command(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:two", "STATE_CHANGED:Playing"), events);
        assertEquals("two", service.getCurrentItem().title);
        assertEquals(1, pl.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, pl.playerState);
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(DURATION, service.getDuration());

        events.clear();
        command(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        // Playing the same index again after a pause resumes it: only Paused then Playing are
        // broadcast, with no TRACK_CHANGED or Preparing.
        command(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events);

        events.clear();
        // seekTo bypasses command(), so the looper is idled here by hand before the broadcast is
        // checked.
        service.seekTo(1200);
        idle();
        assertEquals(Arrays.asList("POSITION_CHANGED:1200"), events);
        // Allows 50 ms of drift between the seek and the read.
        assertEquals(1200, service.getCurrentPosition(), 50);

        events.clear();
        command(service.getStopAction(), null);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Once stopped there is no track, and the duration reads -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void runsInTheForegroundShowingWhatPlaysUntilStopped() {
        service.setPlaylist(playlist("screen", "one.wav", "two.wav"));
        command(service.getPlayAction(), 1);
        // The foreground notification's title is the playing entry's title, derived from
        // "two.wav".
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("two", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        command(service.getStopAction(), null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseWhilePreparingLeavesTheTrackPreparedAndPlayStartsIt() {
        service.setPlaylist(playlist("screen", "one.wav", "two.wav"));
        // Sent without idling, so preparation has not finished and the state is still Preparing.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        command(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        assertTrue(service.hasTrack());
        assertFalse(events.contains("STATE_CHANGED:Playing"));
        // Pausing before playback ever started also leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A play with no index starts the entry held from before, the first one.
        command(service.getPlayAction(), null);
        assertTrue(service.isPlaying());
        assertEquals("one", service.getCurrentItem().title);
    }

    @Test
    public void underShuffleAnyPlaylistPlaysAShuffledOrderThatASaveKeeps() throws IOException {
        String[] uris = new String[12];
        List<Integer> listOrder = new ArrayList<>();
        for (int i = 0; i < uris.length; i++) {
            // None of these paths contains "live", so all twelve entries are audio files.
            uris[i] = "/sdcard/Music/t" + i + ".wav";
            listOrder.add(i);
        }
        Playlist pl = playlist("screen", uris);
        pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(pl);
        command(service.getPlayAction(), null);
        List<Integer> played = new ArrayList<>(Arrays.asList(pl.getCurrentIndex()));
        // Eleven nexts after the first play visit the remaining entries of the shuffled order.
        for (int i = 1; i < uris.length; i++) {
            command(service.getNextAction(), null);
            played.add(pl.getCurrentIndex());
        }
        assertEquals(new HashSet<>(listOrder), new HashSet<>(played));
        assertNotEquals(listOrder, played); // one chance in 12! of a shuffle in list order

        // Saving and reloading into a fresh loader keeps the shuffled order, not only the entries.
        new Playlist.PlaylistLoader(pl).save(app, "shuffled.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "shuffled.json");
        assertTrue(loader.getPlaylist(app).hasSameOrder(pl));
    }

    @Test
    public void playWithoutACurrentEntryStartsTheFirstAndNextPreviousMoveWithinTheList() {
        Playlist pl = playlist("screen", "one.wav", "two.wav", "three.wav");
        service.setPlaylist(pl);
        // Passes whatever index the fresh playlist reports, and the service starts the first
        // entry.
        command(service.getPlayAction(), pl.getCurrentIndex());
        assertEquals("one", service.getCurrentItem().title);

        command(service.getNextAction(), null);
        assertEquals("two", service.getCurrentItem().title);
        command(service.getPreviousAction(), null);
        assertEquals("one", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // At the first entry under repeat OFF the track goes on undisturbed.
        events.clear();
        command(service.getPreviousAction(), null);
        assertEquals("one", service.getCurrentItem().title);
        assertTrue(events.isEmpty());
    }

    @Test
    public void completionMovesOnByRepeatModeAndShuffleOrder() {
        Playlist pl = playlist("screen", "one.wav", "two.wav", "three.wav");
        service.setPlaylist(pl);

        // Under ONE_TRACK, completion restarts the same entry, so the position afterwards is under
        // half the clip.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        complete();
        assertEquals("two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < DURATION / 2);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts the last entry, index 2, so ALL_TRACKS wraps completion round to the first.
        command(service.getPlayAction(), 2);
        complete();
        assertEquals("one", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // OFF under SHUFFLE: every entry once in the shuffled order, then Stopped at its end.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffling, then index 1 is played. Each loop pass
        // records the title and then plays that clip to its end; after the third clip OFF ends in
        // Stopped.
        pl.setCurrentIndex(1);
        pl.shuffle();
        command(service.getPlayAction(), 1);
        HashSet<String> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentItem().title);
            complete();
        }
        assertEquals(new HashSet<>(Arrays.asList("one", "two", "three")), played);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, pl.playerState);
    }

    @Test
    public void sourcesByKind_streamsAFileAndErrors() {
        String live = "http://127.0.0.1:8000/live";
        String broken = "http://127.0.0.1:8000/broken.mp3";
        // setDataSource for this URL throws IOException, so that entry fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("refused"));
        // Entry 0 is a stream because its URI contains "live". Entry 2 names no asset in the zip,
        // and entry 3 fails on setDataSource.
        Playlist pl = playlist("screen", live, "/sdcard/Music/file.wav", "missing.wav", broken);
        service.setPlaylist(pl);

        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // A stream reports duration -1 even though the provider gives every source 5000 ms.
        assertEquals(-1, service.getDuration());

        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // A source that cannot be opened: Stopped first, then the message, which the screens show.
        events.clear();
        command(service.getPlayAction(), 2);
        // The error text uses the entry title, which for "missing.wav" lost its ".wav".
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Stopped", "ERROR:Cannot play missing"), events);
        events.clear();
        command(service.getPlayAction(), 3);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Stopped", "ERROR:Cannot play broken.mp3"), events);
    }

    @Test
    public void downloadPlayLoadsItsPlaylistAndPlaysOnceTheManagerHandsItOver() throws Exception {
        Playlist other = playlist("other.Screen", "one.wav");
        service.setPlaylist(other);

        // Built as a screen's row menu (group 11) builds it for a finished download.
        Intent load = new Intent("com.bradador.farruko.Audio467881.PlaylistManager.action.LOAD", null, app, Audio467881_PlaylistManager.class);
        Intent play = new Intent("com.bradador.farruko.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYER_TYPE", 0);
        play.putExtra(X + "PLAYLIST_ID", "com.bradador.farruko.Audio467881");
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", "com.bradador.farruko.Audio467881.PlaylistManager.");
        play.putExtra(X + "TITLE", "two");
        // The load intent is wrapped as an immutable PendingIntent; the service fires it instead
        // of playing at once.
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle();

        // The first thing the service did was start the manager's LOAD, while the unrelated
        // playlist stays and nothing is current.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertSame(other, service.getPlaylist());
        assertNull(service.getCurrentItem());

        // No saved file: the screen expanded the playlist, whose save follows; the load goes once more.
        Playlist seed = new Playlist.PlaylistBuilder("com.bradador.farruko.Audio467881", "Seed").build();
        // An expanded playlist with the awaited id makes the service fire the load once more; a
        // second notice for the same id starts nothing.
        AudioService.onPlaylistExpanded(seed);
        idle();
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        AudioService.onPlaylistExpanded(seed);
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The manager's worker thread hands the loaded list over; the entry titled "two" moved.
        Playlist loaded = playlist("com.bradador.farruko.Audio467881", "zero.wav", "one.wav", "two.wav");
        // The hand-over runs on its own thread, and join bounds the wait at 5 s; idle() then runs
        // any work the call posted to the main looper.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join(5000);
        idle();

        assertSame(loaded, service.getPlaylist());
        // The entry is found by the requested title "two", now at index 2, not by the requested
        // index 1.
        assertEquals("two", service.getCurrentItem().title);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void timeFormatterGivesMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms is 65 whole seconds, so milliseconds are truncated: 1 minute and 05.
        assertEquals("1:05", TimeFormatter.format(65999));
        // 4500000 ms is 75 minutes, which stays in the minute field instead of becoming hours.
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
