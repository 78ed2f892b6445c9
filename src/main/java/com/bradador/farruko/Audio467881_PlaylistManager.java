/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus both in
 * a field and in SharedPreferences, so the static helpers can read it from any Context without a
 * service instance. The active playlist lives in a static field shared by all callers: loading and
 * expanding replace it, and expanding and saving read it. Cancellation arrives through
 * onStartCommand on the main thread and reaches the running work through the cancelled flag and
 * the loader and expander fields.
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

public class Audio467881_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate, and every broadcast goes through it.
	 */
	private LocalBroadcastManager mgr;
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are shared between the worker thread running onHandleIntent and the
	 * main thread running onStartCommand and onDestroy, which use them to cancel work in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * A CANCEL intent sets this flag, and the load and expand branches check it; nothing in this
	 * class clears it, so it lasts for this service instance.
	 */
	private volatile boolean cancelled;

	public Audio467881_PlaylistManager() {
		super("Audio467881_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio467881_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/* Utilities */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio467881_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio467881_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio467881_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored value must be an exact PlaylistStatus name
	 * because valueOf is used.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusValue = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusValue);
			}
		}
		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		// The loader is kept in a field so a cancel from onStartCommand or onDestroy can reach it
		// while it runs.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long beforeTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				// On cancel or failure the status set by the caller is left as it is and null is
				// returned.
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					return loadedPlaylist;
				}
				long fileAge = beforeTime - this.loader.timestamp;
				// A timestamp in the future, giving a negative age, also counts as stale. For
				// example, maxAge 86400000 and a file written two days earlier give an age of
				// 172800000, so the status becomes STALE and null is returned.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
				}
				else {
					loadedPlaylist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts the
					// load.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING
		// with an error broadcast; only a successful save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The save loader replaces any load loader in the field, and onDestroy does not cancel
			// it while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(Audio467881_PlaylistManager.ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio467881_PlaylistManager.EXTRA_FILENAME, filename);
				this.mgr.sendBroadcast(savedIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
				return;
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio467881_PlaylistManager.ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the current status name, which tells which operation failed or was
		// cancelled; filename and playlist id are added only when they are known.
		errorIntent.putExtra(Audio467881_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio467881_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio467881_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.mgr.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio467881_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Callers set this before sending EXPAND or SAVE, since both work on whatever playlist is
	 * stored here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio467881_PlaylistManager.currentPlaylist = playlist;
	}

	/* Constants */
	final private static String ACTION_PREFIX = "com.bradador.farruko.Audio467881.PlaylistManager.";
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	final static String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final static String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	final static String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	final static String EXTRA_PREFIX = "com.bradador.farruko.PlaylistManager.extra.";
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	final private static String PREFS_NAME = "com.bradador.farruko.Audio467881.PlaylistManager";
	final private static String PREF_STATUS = "STATUS";

	/* Lifecycle methods */
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent runs only after onCreate, so mgr is ready for every broadcast.
		this.mgr = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// If the service is shut down, try to gracefully end long running
		// operations too.

		if (this.status != PlaylistStatus.SAVING) {
			// The loader is left running during a save so the file being written is not cut short.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent may still be busy, so cancellation is applied here instead of waiting
			// in the queue. The intent is still passed to super, and onHandleIntent ignores it
			// later.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than 86400000 ms, which is one day, is treated
				// as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// A cancel from the flag, the loader or the expander overrides the load result
					// and is reported as CANCELLED_LOADING.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							this.onPlaylistLoaded(playlist, filename);
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Audio467881_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(Audio467881_PlaylistManager.EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(Audio467881_PlaylistManager.EXTRA_FILENAME, filename);
							this.mgr.sendBroadcast(notLoadedIntent);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = Audio467881_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// The four resource ids name parallel string arrays and default to 0, so the
					// caller must supply every one of them.
					int fileUrlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(savePlaylistFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The new builder copies the current playlist's id, name and metadata,
							// and only the tracks come from the resource arrays.
							this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (this.expander != null) {
								String[] fileUrls = res.getStringArray(fileUrlsResId);
								String[] trackTitles = res.getStringArray(trackTitlesResId);
								String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = currentPlaylist.description;
								this.expander.imageUrl = currentPlaylist.imageUrl;
								this.expander.author = currentPlaylist.author;
								this.expander.source = currentPlaylist.source;
								this.expander.folder = currentPlaylist.folder;
								playlist = this.expander.addTracks(fileUrls, trackTitles, trackDescriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
					// A cancel during building wins over any playlist that was built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion.
							// onPlaylistExpanded then replaces the stored playlist with the
							// expanded one, and only after that broadcast does the optional save
							// run.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist != null) {
								this.onPlaylistExpanded(playlist);
							}
							if (savePlaylist) {
								savePlaylist(playlist, savePlaylistFilename);
							}
						}
						else if (!this.cancelled) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is stored statically; if that is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist currentPlaylist = Audio467881_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Audio467881_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	private void onPlaylistLoaded(final Playlist playlist, String filename) {
		
		// Keep a record of the currently loaded playlist and broadcast it.
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(Audio467881_PlaylistManager.ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is updated before the broadcast so receivers that call
			// getCurrentPlaylist see the new one.
			Audio467881_PlaylistManager.currentPlaylist = playlist;
			loadedIntent.putExtra(Audio467881_PlaylistManager.EXTRA_FILENAME, filename);
			loadedIntent.putExtra(Audio467881_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.mgr.sendBroadcast(loadedIntent);
		}
		
	}

	private void onPlaylistExpanded(Playlist playlist) {
		
		// Keep a record of the currently loaded playlist and broadcast it.
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(Audio467881_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The ordering matches onPlaylistLoaded: the stored playlist is replaced before
			// receivers are told its id.
			Audio467881_PlaylistManager.currentPlaylist = playlist;
			expandedIntent.putExtra(Audio467881_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			this.mgr.sendBroadcast(expandedIntent);
		}
	}
	
}
