/*
 * Runs playlist load, expand and save requests that arrive as intents, one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. A load reads a file
 * through Playlist.PlaylistLoader and checks its age. An expand builds a new playlist from four
 * string-array resources plus settings copied from the current playlist, and can then save it. A
 * save writes the current playlist to a path. All three read or replace the static
 * currentPlaylist, and every step records its status both in a field and in shared preferences, so
 * the static query methods can read it from any context. Cancel requests are intercepted in
 * onStartCommand, which runs before the intent is queued, so they can flag a loader or expander
 * that is still busy.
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
 * <p>IntentService that loads, expands and saves the current {@link Playlist} and reports
 * the outcome of each operation through local broadcasts. The last status is also kept in
 * shared preferences so that it can be queried with {@link #getStatus(ContextWrapper)}.</p>
 */
public class Audio471714_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share the prefix returned by getActionPrefix(). The extras use
     * "com.bradador.farruko.PlaylistManager.extra." instead, so that prefix does not match them.
     */
    private static final String LOAD_ACTION = "com.bradador.farruko.Audio471714.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.bradador.farruko.Audio471714.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.bradador.farruko.Audio471714.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.bradador.farruko.Audio471714.PlaylistManager.action.CANCEL";
    private static final String FILES_RES_ID_EXTRA = "com.bradador.farruko.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.bradador.farruko.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.bradador.farruko.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.bradador.farruko.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA = "com.bradador.farruko.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLIS_EXTRA = "com.bradador.farruko.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.bradador.farruko.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.bradador.farruko.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.bradador.farruko.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_LOADED_NOTIFY = "com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_NOTIFY = "com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_NOTIFY = "com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_NOTIFY = "com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_NOTIFY = "com.bradador.farruko.Audio471714.PlaylistManager.broadcast.ERROR";
    private final static String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives any one service instance while the process lives; it is replaced only
     * by a successful load, a successful expand, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true; once a cancel arrives, every later load or expand handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;


    /**
     * <p>Creates an intent to load a playlist file. Pass the intent to {@link #startService(Intent)} 
     * to cause the file to get loaded.</p>
     * 
     * @param context The context that will access the playlist file.
     * @param path The path of the playlist file to load.
     * @return An Intent which IntentService.startService(Intent) can accept to initiate loading the
     * playlist file.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent result = new Intent(LOAD_ACTION, null, context, Audio471714_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, path);
        // A max age of 0 disables the staleness check, because loadPlaylist discards a file only
        // when maxAge is greater than 0; without this extra, onHandleIntent would default to one
        // day.
        result.putExtra(MAX_AGE_MILLIS_EXTRA, 0L);
        
        return result;
    }
    
    
    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale, is not
     * found or hits an I/O error; a cancel or failure leaves the status at LOADING for the caller
     * to interpret.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The time is taken before loading, so age is measured from the start of the load:
                // a loader timestamp of 1,000 with now at 90,000,000 and maxAge 86,400,000 gives
                // age 89,999,000, which is STALE.
                long now = System.currentTimeMillis();
                loader.load(this,path);
                // Returns without setting a status; onHandleIntent then reports a cancel as
                // CANCELLED_LOADING and a failure as a PLAYLIST_NOT_LOADED broadcast.
                if ( loader.isCancelled() || loader.isFailed() ) {
                    return result;
                }
                long age = now-loader.timestamp; 
                if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
                    //age may be negative if clock changed, discard file if clock changed. Discard file if age exceeds limit given by maxAge.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends the PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch ( FileNotFoundException fnf ) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
               
            }
        }
        return result;
    }
    
    /**
     * <p>Gets the PlaylistStatus that the PlaylistManager is currently in.</p>
     * 
     * @param context The context that will access the PlaylistManager.
     * @return The PlaylistStatus that the PlaylistManager is currently in.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored under STATUS_KEY.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.bradador.farruko.Audio471714.PlaylistManager", 
                Context.MODE_PRIVATE);
        if ( sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            // Stored values come from setStatus via name(), so valueOf maps them back to the same
            // constant; an unknown name would make valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf( sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * <p>Gets the action string prefix used for this class.</p>
     * 
     * @return The action prefix used for this class.
     */
    public static String getActionPrefix() {
        // Matches every action and broadcast constant, but not the extras, which use a different
        // prefix.
        return "com.bradador.farruko.Audio471714.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on, without touching the
     * stored status.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    
    /**
     * A null playlist or a null or empty path skips writing and goes straight to ERROR_SAVING plus
     * an error broadcast, which carries the path even when it is null or empty.
     */
    private void savePlaylist(Playlist playlist, String path) {
        boolean error = false;
        if ( playlist != null && path != null && ! "".equals(path) ) {
            // SAVING is set before writing, so isBusy reports true and onDestroy leaves the loader
            // running during the save.
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for the save, so onDestroy and onStartCommand act on
            // whichever operation is currently in progress.
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader != null ) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_SAVED_NOTIFY);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(FILENAME_EXTRA, path);
                    broadcaster.sendBroadcast(localIntent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        } else {
            error = true;
        }
        if ( error ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }
    
    /**
     * commit() writes synchronously, so once this returns, getStatus called from another component
     * already sees the new value; blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bradador.farruko.Audio471714.PlaylistManager", 
                Context.MODE_PRIVATE);
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null ) {
                editor.putString(STATUS_KEY, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The error broadcast carries the current status name so receivers can tell the cause, for
     * example NOT_FOUND or CANCELLED_EXPANDING; the file name and playlist id are added only when
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR_NOTIFY);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS_EXTRA, status.name());
        if ( filename != null ) {
            localIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if ( playlistId != null ) {
            localIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * <p>Determines whether the Audio471714_PlaylistManager is expanding the current playlist.</p>
     * 
     * @param context the context that will access the Audio471714_PlaylistManager
     * @return true if the Audio471714_PlaylistManager is currently expanding the playlist and false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * <p>Determines whether the Audio471714_PlaylistManager is expanding or loading the current playlist.</p>
     * 
     * @param context the context that will access the Audio471714_PlaylistManager
     * @return true if the Audio471714_PlaylistManager is currently loading or expanding the playlist and false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        // Unlike isExpanding, this also counts LOADING, so it is true for either phase that
        // produces a new playlist.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * <p>Determines whether the Audio471714_PlaylistManager is saving or expanding the current playlist.</p>
     * 
     * @param context the context that will access the Audio471714_PlaylistManager
     * @return true if the Audio471714_PlaylistManager is currently saving or expanding the playlist and false otherwise.
     */
    static boolean isBusy(ContextWrapper context) {
        // SAVING and EXPANDING count as busy, but LOADING does not.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio471714_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio471714_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to exist before the first
        // onHandleIntent, which onCreate guarantees.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // An unfinished load is stopped unless a save is in progress; an unfinished expansion is always stopped.
        if ( status != PlaylistStatus.SAVING ) {
            if ( loader != null && ( loader.isPending() || loader.isRunning() ) ) {
                // The state is set directly instead of through a method, so the loader sees it the
                // next time it checks isCancelled.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, the file may be at most one day old, since 24*60*60*1000 =
                // 86,400,000 ms.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA, 24*60*60*1000);
                if ( filename != null && ! "".equals(filename) ) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Any of three signals counts as a cancel: the service flag, the loader's
                    // state, or an expander left over from an earlier expand in this instance.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ( p != null ) {
                        if ( p != null ) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED_NOTIFY);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only here, after a successful load; the
                            // other outcomes keep the previous playlist.
                            currentPlaylist = p;
                            localIntent.putExtra(FILENAME_EXTRA, filename);
                            localIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED_NOTIFY);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader reported failure without throwing.
                        localIntent.putExtra(STATUS_EXTRA, status.name());
                        localIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // A missing or empty file name is reported as ERROR_LOADING without any file
                    // access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // A snapshot of the static field, so a setCurrentPlaylist call during expansion
                // does not change which playlist is read.
                Playlist playlist = currentPlaylist;
                if ( playlist != null ) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent, so the caller must
                    // supply all four for the arrays to load.
                    int fileNameResID = intent.getIntExtra(Audio471714_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                    int titlesResID = intent.getIntExtra(Audio471714_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResID = intent.getIntExtra(Audio471714_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int typesResID = intent.getIntExtra(Audio471714_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(Audio471714_PlaylistManager.FILENAME_EXTRA);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if ( playlist != null ) {
                        Resources resources = this.getResources();
                        if ( resources != null ) {
                            // The builder starts with the source playlist's id and name; the
                            // arrays read next supply the tracks.
                            expander = new Playlist.PlaylistBuilder(playlist.id,playlist.name);
                            if ( expander != null ) {
                                String[] files = resources.getStringArray(fileNameResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] types = resources.getStringArray(typesResID);
                                // The expanded playlist inherits the source's data path,
                                // extension, base URL, default track type and asset folder.
                                expander.dataPath = playlist.dataPath;
                                expander.fileExtension = playlist.fileExtension;
                                expander.baseUrl = playlist.baseUrl;
                                expander.defaultTrackType = playlist.defaultTrackType;
                                expander.folder = playlist.folder;
                                // The four arrays are passed in this fixed order; addTracks
                                // decides how their entries are combined into tracks.
                                result = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Catches a cancel made through onStartCommand or onDestroy while addTracks or
                    // build was running.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ( result != null ) {                    
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if ( result != null ) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_EXPANDED_NOTIFY);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the optional save, so later SAVE
                            // requests also write the expanded playlist.
                            currentPlaylist = result;
                            localIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        if ( save ) {
                            savePlaylist(result, filename);
                        }
                    } else if ( ! cancelled ) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast has neither a
                    // file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING if currentPlaylist or the
                // path is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                //Cancel was handled in onStartCommand, so do nothing here. 
            }              
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may still be busy, so
            // the flags set here reach work already in progress.
            if ( CANCEL_ACTION.equals(action) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Stopping the service also triggers onDestroy, which cancels any pending or
                // running expander again.
                stopSelf();
            }
        }
        // The cancel intent is still queued here and reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
