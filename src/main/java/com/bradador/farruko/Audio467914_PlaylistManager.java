/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one request at a
 * time. Each outcome is reported twice: as a PlaylistStatus persisted in SharedPreferences, and as
 * a local broadcast. onHandleIntent dispatches on the action. A load reads a file through a
 * PlaylistLoader and checks its age, an expand rebuilds the current playlist from string-array
 * resources through a PlaylistBuilder, and a save writes the current playlist through a loader.
 * The loaded or expanded playlist lives in a static field shared with the rest of the process. A
 * cancel intent is handled on the main thread in onStartCommand, which flags cancellation and
 * cancels the loader or expander in flight.
 */
package com.bradador.farruko;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467914_PlaylistManager extends IntentService {

    /**
     * Acted on only in onStartCommand; the intent is still passed to super, so it also reaches
     * onHandleIntent, where it has no effect.
     */
    private static final String ACTION_CANCEL = "com.bradador.farruko.Audio467914.PlaylistManager.action.CANCEL";

    static final String ACTION_EXPAND = "com.bradador.farruko.Audio467914.PlaylistManager.action.EXPAND";

    static final String ACTION_LOAD = "com.bradador.farruko.Audio467914.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE = "com.bradador.farruko.Audio467914.PlaylistManager.action.SAVE";

    public static final String BROADCAST_ERROR = "com.bradador.farruko.Audio467914.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradador.farruko.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME = "com.bradador.farruko.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = "com.bradador.farruko.PlaylistManager.extra.FILES_RES_ID";

    /**
     * A value of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * gets one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradador.farruko.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.bradador.farruko.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradador.farruko.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.bradador.farruko.PlaylistManager.extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID = "com.bradador.farruko.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradador.farruko.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The status is stored under this key in the preferences file named below, so components
     * without a reference to the service can read it through readStatus.
     */
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    private static final String PLAYLIST_STATUS_PREFS_NAME = "com.bradador.farruko.Audio467914.PlaylistManager";

    /**
     * Static, so it outlives any one service instance within the process; load and expand write
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because it is written on the main thread in onStartCommand and read on the worker
     * thread; nothing resets it, so once set it stays set for this service instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Replaced with a new builder on each expansion and read from the main thread when cancelling,
     * hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can reach whichever
     * operation is running.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last status written by setStatus; broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets the maximum age to 0, so a load started from this intent never rejects a file as stale.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467914_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is too old, the file is missing or reading
     * throws. Missing, old and I/O-error cases each set their own status; a cancelled or failed
     * load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return null;
                }
                // For example, loadStart 10,000 and a loader timestamp of 4,000 give an age of
                // 6,000; with a maximum of 5,000 the playlist is STALE. A negative age, meaning a
                // timestamp after the start, is also treated as stale.
                long age = loadStart - this.loader.timestamp;
                if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the playlist in currentPlaylist
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the reason for the error; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return "com.bradador.farruko.Audio467914.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PLAYLIST_STATUS_KEY)) {
            return result;
        }
        return PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end in
     * a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio467914_PlaylistManager() {
        super("Audio467914_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when it exists, is running or pending, and the status is
        // not SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating, so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS));
                // Cancellation is checked before the null result, because a cancelled load also
                // returns null and must be reported as CANCELLED_LOADING rather than not loaded.
                if (this.cancelRequested || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent loadNotFoundIntent = new Intent();
                    loadNotFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadNotFoundIntent.addCategory("android.intent.category.DEFAULT");
                    loadNotFoundIntent.putExtra(EXTRA_STATUS, this.status.name());
                    loadNotFoundIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(loadNotFoundIntent);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localCurrentPlaylist = getCurrentPlaylist();
                if (localCurrentPlaylist != null) {
                    String playlistId = localCurrentPlaylist.id;
                    // Missing resource ids default to 0, which expandPlaylist passes straight to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    } else {
                        saveAfterExpanding = false;
                    }
                    Playlist expanded;
                    // A cancel that arrived before this point skips the expansion entirely, and
                    // the error is broadcast here.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localCurrentPlaylist.id);
                        expanded = null;
                    } else {
                        expanded = expandPlaylist(localCurrentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded == null && !cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(localCurrentPlaylist);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save writes SAVING and then SAVED or ERROR_SAVING over the
                            // EXPANDED status, and sends its own broadcast.
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    // There is no current playlist, so nothing can be expanded; this happens when
                    // no load has succeeded in the process yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING when it is null.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    /**
     * Builds a new playlist with the same id and name, copying author, creation time, genre, sort
     * order and asset folder, and filling tracks from four string-array resources. Returns null
     * when there is no playlist or no resources.
     */
    private Playlist expandPlaylist(Playlist localCurrentPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources;
        Playlist result = null;
        if (localCurrentPlaylist != null && (resources = getResources()) != null) {
            this.expander = new Playlist.PlaylistBuilder(localCurrentPlaylist.id, localCurrentPlaylist.name);
            if (this.expander != null) {
                // Each id must name an existing string-array resource, because getStringArray
                // throws Resources.NotFoundException otherwise.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The builder is the same object as the expander field, so a cancel from
                // onStartCommand or onDestroy targets this builder.
                Playlist.PlaylistBuilder builder = this.expander;
                builder.author = localCurrentPlaylist.author;
                builder.createdAt = localCurrentPlaylist.createdAt;
                builder.genre = localCurrentPlaylist.genre;
                builder.sortOrder = localCurrentPlaylist.sortOrder;
                builder.folder = localCurrentPlaylist.folder;
                result = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING with the
        // filename, if any, in the broadcast.
        if (playlistToSave == null || filenameToSave == null || "".equals(filenameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist. A cancel from
            // onStartCommand can reach this save, while onDestroy skips it because the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filenameToSave);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(EXTRA_FILENAME, filenameToSave);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    // Any IOException from writing, including a missing directory, becomes
                    // ERROR_SAVING; no SAVED broadcast is sent.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameToSave, null);
                }
            }
        }
    }
}
