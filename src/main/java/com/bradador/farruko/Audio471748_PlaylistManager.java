/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with
 * the intent's action picking the task. Each task records its progress as a status kept in a field
 * and also written to private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read it from any context. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A loaded or expanded playlist is kept in a static field
 * that later expand and save tasks read, so a load normally comes first. A cancel request flags
 * the current loader and builder from the main thread and stops the service.
 */
package com.bradador.farruko;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio471748_PlaylistManager extends IntentService {

    /**
     * Request actions that onHandleIntent routes on; intents with any other action are ignored
     * there.
     */
    private static final String ACTION_LOAD = "com.bradador.farruko.Audio471748.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bradador.farruko.Audio471748.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bradador.farruko.Audio471748.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bradador.farruko.Audio471748.PlaylistManager.action.CANCEL";

    // Broadcast actions - informative
    public static final String ACTION_BROADCAST_PREFIX = "com.bradador.farruko.Audio471748.PlaylistManager.broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app's process get
     * them, filtering on the full prefixed action.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    // Extras
    private static final String EXTRA_PREFIX = "com.bradador.farruko.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Expand reads four array resource ids from these extras, each defaulting to 0, which names no
     * resource, so all four must be supplied for the array lookups to succeed.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * When this extra is absent a load uses the one-day default; zero or a negative value turns
     * the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Shared preferences holding the last status
    private static final String PREFS_NAME = "com.bradador.farruko.Audio471748.PlaylistManager";

    /**
     * Mirrored into preferences by setStatus; broadcastError and the not-loaded broadcast read
     * this field, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, in onStartCommand, so once a cancel arrives it stays in force for
     * this service instance.
     */
    private volatile boolean cancelled;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    public Audio471748_PlaylistManager() {
        // The name given to super labels the IntentService worker thread that handles the queued
        // intents one at a time.
        super("Audio471748_PlaylistManager");
    }

    private static final long MILLISECS_PER_SEC = 1000;
    private static final long SECS_PER_MIN = 60;
    private static final long MINS_PER_HOUR = 60;
    private static final long HOURS_PER_DAY = 24;
    // Default maximum playlist age: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_SEC * SECS_PER_MIN * MINS_PER_HOUR * HOURS_PER_DAY;

    /**
     * Creates an intent that starts this service to perform action LOAD with the
     * given parameters. If the service is already performing a task this action
     * will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio471748_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age disables the staleness check in loadPlaylist, so a playlist loaded
        // from this intent is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without touching the status, which stays
                // LOADING; onHandleIntent then reports it as cancelled or not loaded.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = (now - loader.timestamp);
                    // A negative age means the saved timestamp lies in the future and counts as
                    // stale. Example: a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now gives an age of 90,000,000, which is larger, so the status becomes STALE
                    // and the result stays null.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);

                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before its superclass IOException, so a missing file ends as NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains("STATUS")) {
            // valueOf throws for a name that is not a PlaylistStatus constant; setStatus only ever
            // writes constant names.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefixName() {
        // Same text as PREFS_NAME followed by a dot.
        return "com.bradador.farruko.Audio471748.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio471748_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Only a successful write returns early, with SAVED and a saved broadcast; a null or empty
     * argument or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing; keeping it in the field lets
            // onDestroy see it, where the SAVING status stops it from being marked cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast playlist saved
                Intent saveIntent = new Intent();
                saveIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saveIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so once setStatus returns, loadStatus in another component
        // reads the new value.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the failing status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio471748_PlaylistManager.currentPlaylist;
    }

    /**
     * Whether an asynchronous process is expanding a Playlist.
     *
     * @param context Context where isExpanding was called.
     * @return boolean whether a playlist is being expanded in an
     *
     * asynchronous process.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than a live instance, so the answer reflects the last
        // recorded status even after the service has stopped.
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether an asynchronous process is loading a Playlist.
     *
     * @param context Context where isLoading was called.
     * @return boolean whether a playlist is being loaded in an asynchronous
     * process.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether an asynchronous process is saving a Playlist.
     *
     * @param context Context where isSaving was called.
     * @return boolean whether a playlist is being saved in an asynchronous
     * process.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        // EXPANDING also counts as saving because an expand may save its result afterwards.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here, before any intent is handled, since every task broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // The loader is left alone while saving so a write in progress is not marked cancelled;
        // its state is set directly, whereas the builder is stopped through cancel().
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist result;
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0 here; only an intent without the
                // extra gets the one-day default.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (null != filename && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancelled (by external process)?
                if (cancelled
                        || (null != loader && loader.isCancelled())
                        || (null != expander && expander.isCancelled())
                        ) {
                    // This branch is tested before the result, so a playlist that finished loading
                    // while a cancel arrived is reported as CANCELLED_LOADING and does not replace
                    // currentPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != result) {
                    if (null != result) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = result;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader reported failure.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the static playlist, so a load or setCurrentPlaylist must have
                // provided one first.
                Playlist playlist = Audio471748_PlaylistManager.currentPlaylist;
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after the builder runs still name the playlist that was
                // being expanded.
                String originalPlaylistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
                // and an error broadcast.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (null != playlist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The builder starts from the existing id and name; the other metadata is
                        // copied below so the expanded playlist keeps it.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (null != expander) {
                            // The four arrays go to addTracks together; a lookup throws if its id
                            // does not name an array resource.
                            String[] items = resources.getStringArray(filesResId);
                            String[] audioTitles = resources.getStringArray(titlesResId);
                            String[] displayDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeItems = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.folder = playlist.folder;
                            expandedPlaylist = expander.addTracks(items, audioTitles, displayDescriptions, trackTypeItems)
                                    .build();
                        }
                    }
                }
                // Checked after the build because onStartCommand can cancel the builder from the
                // main thread while tracks are being added.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != expandedPlaylist) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast and
                        // before any save, which writes expandedPlaylist.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist holds; if it is null the save ends in
                // ERROR_SAVING.
                savePlaylist(Audio471748_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // cancel reaches the task already running on the worker.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other requests are still
                // queued.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
