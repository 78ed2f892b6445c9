/*
 * Owns the single MediaPlayer and the playback states Stopped, Preparing, Playing and Paused.
 * Commands arrive as intents in onStartCommand or as calls from bound screens. Every change of
 * track goes through load(), which releases the old player, opens the source and prepares
 * asynchronously; onPrepared, onCompletion and onError then drive the next step. setState is the
 * one place state changes, so it also switches the foreground notification and sends
 * STATE_CHANGED. A PLAY for another playlist waits in pendingPlay until a playlist manager reports
 * that playlist through the static hooks, which reach the service through instance on the main
 * thread.
 */
package com.bradador.farruko;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the entries of a playlist with a MediaPlayer. The screens bind to it (action START), hand it
 * their playlist with setPlaylist and command it with PLAY (TRACK_INDEX), PAUSE, STOP, PREVIOUS and
 * NEXT intents. Every change goes out as a local broadcast in category DEFAULT. While it prepares or
 * plays, it runs in the foreground with a notification of what plays, so it goes on off the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.bradador.farruko.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.bradador.farruko.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.bradador.farruko.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.bradador.farruko.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.bradador.farruko.audio.action.NEXT";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. Read and written on the main thread. */
    private static AudioService instance;

    /** Start position (ms) of the next track that is prepared; consumed by it. */
    public int pendingSeekPosition;

    /**
     * When true, setPlaylist starts the new playlist's current entry at once.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True between onPrepared and the next release; duration, position and seeking depend on it.
     */
    private boolean prepared;
    /** Echoed in STATE_CHANGED as PLAYER_TYPE: the value the last START or PLAY intent carried. */
    private int playerType;
    /** A PLAY for a playlist the service does not hold, waiting for the manager to load it. */
    private Intent pendingPlay;
    // Read by the screens' background tasks too.
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;

    /** Called on a playlist manager's worker thread after a saved playlist was loaded. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread, where instance and pendingPlay are read and written, so the
        // worker thread never touches them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playPending(playlist);
                }
            }
        });
    }

    /**
     * Called on a playlist manager's worker thread after an expansion, with the seed playlist. When
     * a PLAY waits for that playlist, its load found no file; the manager saves the expanded list
     * right after this, so the load intent is sent once more (it is queued behind the save).
     */
    public static void onPlaylistExpanded(final Playlist seed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only the first expansion resends the load: the extra is removed before sending,
                // so a later expansion of the same seed does nothing.
                if (instance != null && instance.isPendingFor(seed)
                        && instance.pendingPlay.hasExtra("com.bradador.farruko.extra.PLAYLIST_LOAD_INTENT")) {
                    PendingIntent load = instance.pendingPlay.getParcelableExtra("com.bradador.farruko.extra.PLAYLIST_LOAD_INTENT");
                    instance.pendingPlay.removeExtra("com.bradador.farruko.extra.PLAYLIST_LOAD_INTENT");
                    instance.sendLoadIntent(load);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so hooks posted from workers find the running service.
        instance = this;
        // The channel id must match "audio_playback" in setState; low importance keeps it quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_playback", getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The player is released first so setState(Stopped) reports a service with no track;
        // instance is cleared only if a newer service has not already replaced it.
        releasePlayer();
        setState(PlaybackState.Stopped);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous value when the binding intent carries no PLAYER_TYPE.
        playerType = intent.getIntExtra("com.bradador.farruko.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra("com.bradador.farruko.extra.PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlayIntent(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                if (state == PlaybackState.Playing) {
                    // Only a playing track calls player.pause(); while preparing there is nothing
                    // to pause yet, so the next branch changes only the state.
                    player.pause();
                    setState(PlaybackState.Paused);
                }
                else if (state == PlaybackState.Preparing) {
                    // onPrepared leaves it prepared but not started.
                    setState(PlaybackState.Paused);
                }
            }
            else if (ACTION_STOP.equals(action)) {
                // Cleared first so a playlist load still in flight cannot start playback after the
                // stop.
                pendingPlay = null;
                stop();
            }
            else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    // Saved to tell whether the move changed the entry.
                    int index = playlist.getCurrentIndex();
                    if (ACTION_NEXT.equals(action)) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    }
                    else {
                        playlist.previous();
                    }
                    // At an end under repeat OFF the index stays, and so does the track.
                    if (playlist.getCurrentIndex() != index) {
                        load(playlist.getCurrentItem());
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY built for a finished download names its playlist: when that is not the service's, the
     * playlist's load intent is sent and the track plays once onPlaylistLoaded hands it over.
     */
    private void onPlayIntent(Intent intent) {
        String playlistId = intent.getStringExtra("com.bradador.farruko.extra.PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra("com.bradador.farruko.extra.PLAYLIST_LOAD_INTENT");
        // Example: a PLAY naming playlist "b" while the service holds "a" waits for the load; one
        // naming "a", or one without an id or load intent, plays at once.
        if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            sendLoadIntent(load);
            return;
        }
        pendingPlay = null;
        if (playlist != null) {
            // Without TRACK_INDEX the current entry plays, which resumes it when paused; with no
            // playlist the PLAY is dropped.
            play(intent.getIntExtra("com.bradador.farruko.extra.TRACK_INDEX", playlist.getCurrentIndex()));
        }
    }

    private void sendLoadIntent(PendingIntent load) {
        try {
            load.send();
        }
        catch (PendingIntent.CanceledException e) {
            // A cancelled load intent can never deliver the playlist, so the waiting PLAY is
            // dropped.
            pendingPlay = null;
        }
    }

    private boolean isPendingFor(Playlist p) {
        // Matches by playlist id only; a playlist without an id never satisfies a waiting PLAY.
        return pendingPlay != null && p != null && p.id != null
                && p.id.equals(pendingPlay.getStringExtra("com.bradador.farruko.extra.PLAYLIST_ID"));
    }

    private void playPending(Playlist loaded) {
        if (!isPendingFor(loaded)) {
            return;
        }
        // Read before pendingPlay is cleared, which must happen before setPlaylist and play so the
        // request runs only once.
        int index = pendingPlay.getIntExtra("com.bradador.farruko.extra.TRACK_INDEX", 0);
        String title = pendingPlay.getStringExtra("com.bradador.farruko.extra.TITLE");
        pendingPlay = null;
        // The saved list may have changed since the download began: the title finds the entry.
        AudioItem item = loaded.getItem(index);
        // Example: index 3 pointed at "Song X", but the saved list now has it at 5; the first
        // entry with exactly that title wins, and with no match index 3 is kept.
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (title.equals(loaded.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        setPlaylist(loaded);
        play(index);
    }

    /**
     * Plays entry index of the playlist; an index that is no entry starts at the first of the play
     * order. The entry already loaded resumes when paused (or prepares on, when paused while
     * preparing) and goes on when playing or preparing.
     */
    private void play(int index) {
        // For index -1 or past the end, the current index is reset to -1 and next(MANUAL) moves to
        // the first entry of the play order.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // An empty playlist has no first entry, so nothing starts.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Same uri and title as the loaded item means the player is reused rather than reloaded,
        // so the position is kept.
        if (player != null && AudioItem.isSameTrack(currentItem, item)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                }
                // Paused during preparation goes back to Preparing; onPrepared then starts it
                // because the state is no longer Paused.
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            return;
        }
        load(item);
    }

    /** Opens the item's source and prepares it; playback starts in onPrepared. */
    private void load(AudioItem item) {
        // Releasing also resets prepared, so nothing reads the old player's position while the new
        // one prepares.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Sent before the source is opened, so screens learn of the new item even when opening
        // fails and ERROR follows.
        send(broadcast("com.bradador.farruko.broadcast.TRACK_CHANGED"));
        try {
            // An absolute path also counts as an asset by AudioItem.isAsset(), so it has to be
            // checked first.
            if (item.uri.startsWith("/")) {
                player.setDataSource(item.uri);
            }
            else if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; an empty
                // or null folder uses the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer may have its descriptor closed as soon as setDataSource returns, so
                // closing here does not stop playback.
                fd.close();
            }
            else {
                // file: and content: uris from disk, http(s) streamed
                player.setDataSource(this, Uri.parse(item.uri));
            }
        }
        catch (IOException | RuntimeException e) {
            // fail() reads currentItem, already set above, to name the track in its message.
            fail();
            return;
        }
        // The state goes to Preparing before prepareAsync, so the foreground notification is up
        // while the source loads.
        setState(PlaybackState.Preparing);
        send(broadcast("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.bradador.farruko.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start position set before load is applied once and cleared, so later tracks start at
        // 0.
        if (pendingSeekPosition > 0) {
            mp.seekTo(pendingSeekPosition);
            pendingSeekPosition = 0;
        }
        // Paused while preparing: the track stays prepared and play() starts it later without
        // reloading.
        if (state == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat mode: ONE_TRACK repeats, ALL_TRACKS wraps, OFF stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK restarts the finished player from the beginning, keeping the same prepared
            // source.
            mp.start();
            return;
        }
        int index = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // Under OFF, next() at the last entry leaves the index unchanged, which is the signal to
        // stop; ALL_TRACKS wraps to a new index, which is loaded.
        if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == index) {
            stop();
        }
        else {
            load(playlist.getCurrentItem());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    /** The current item cannot be played: Stopped, then ERROR, so the screens keep the message. */
    private void fail() {
        AudioItem item = currentItem;
        stop();
        // Falls back to the uri when the track has no title.
        String name = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        send(broadcast("com.bradador.farruko.broadcast.ERROR").putExtra("com.bradador.farruko.extra.ERROR_MESSAGE", getString(R.string.audio_service_cannot_play, name)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so hasTrack() never sees a stale true.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Preparing and Playing keep the service in the foreground with the track's title; Paused
        // and Stopped drop the notification and the foreground status.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_playback")
                    .setContentTitle(getNowPlayingText())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
        }
        else {
            stopForeground(true);
        }
        if (playlist != null) {
            // Mirrored onto the playlist, so code holding only the playlist can read the player's
            // state.
            playlist.playerState = newState;
        }
        // Sent on every call, even when the state is unchanged, carrying the state's enum name.
        send(broadcast("com.bradador.farruko.broadcast.STATE_CHANGED").putExtra("com.bradador.farruko.extra.STATE", newState.name())
                .putExtra("com.bradador.farruko.extra.PLAYER_TYPE", playerType));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist; what plays goes on. With auto-play on, its current entry starts. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (autoPlay && p != null) {
            // Playing the current index resumes or keeps a track already loaded, as play() handles
            // the same item.
            play(p.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && item.isRemote();
    }

    /** A track is prepared, so duration and position are valid. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its uri when untitled); "" before any track. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    /** In ms; -1 without a prepared track and for a live stream. */
    public int getDuration() {
        // A live stream has no fixed length, so it reports -1 as well.
        return hasTrack() && !currentItem.source.isLive() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Ignored before onPrepared; POSITION_CHANGED goes out only for a seek actually made.
        if (hasTrack()) {
            player.seekTo(ms);
            send(broadcast("com.bradador.farruko.broadcast.POSITION_CHANGED").putExtra("com.bradador.farruko.extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A service without a playlist reports OFF here and SEQUENTIAL for shuffle.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
