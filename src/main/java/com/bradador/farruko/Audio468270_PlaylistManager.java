/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, picking the job
 * from the action string of each queued Intent. Each step records a PlaylistStatus through
 * setStatus, which also writes it to private SharedPreferences so that the static readStatus
 * helpers can query progress from other components. Outcomes go out as local broadcasts carrying
 * the filename, the playlist id or the status name. The current playlist lives in a static field:
 * LOAD fills it, EXPAND replaces it, and SAVE writes it out. A CANCEL intent is acted on in
 * onStartCommand, which sets flags that the worker checks after each job.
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

//***************************************************************************************************************************
// Audio468270_PlaylistManager
//  Service for loading & saving Playlist objects
//***************************************************************************************************************************

public class Audio468270_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives any single service instance; LOAD and EXPAND replace it
	 * only on success, and SAVE and EXPAND read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; the
	 * persisted copy in SharedPreferences is what the static readers see.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save, so that onStartCommand and onDestroy can mark
	 * it CANCELLED from the main thread while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; savePlaylist, broadcastError and onHandleIntent use it and so depend
	 * on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	//*****************************************************************************************************************************
	// createLoadIntent() [static]
	//*****************************************************************************************************************************
	static Intent createLoadIntent(Context context, String filename)
	{
		// The action must match the LOAD string compared in onHandleIntent, and the explicit class
		// routes the intent to this service.
		Intent intent = new Intent("com.bradador.farruko.Audio468270.PlaylistManager.action.LOAD", null, context, Audio468270_PlaylistManager.class);

		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the value is above zero; an intent without this extra gets one day instead.
		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	//*****************************************************************************************************************************
	// Audio468270_PlaylistManager() [constructor]
	//*****************************************************************************************************************************
	public Audio468270_PlaylistManager() 
	{
		// The name is passed to IntentService for its worker thread.
		super("Audio468270_PlaylistManager");
	}

	//*****************************************************************************************************************************
	// loadPlaylist()
	//*****************************************************************************************************************************
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist ret = null;

		// The loader is stored in the field before loading starts, so a CANCEL arriving mid-load
		// can flag it.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long currentMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				// Returns null without changing the status, which therefore stays at whatever
				// onHandleIntent last set.
				if (loader.isCancelled() || loader.isFailed())
					return ret;

				// For example, with maxAgeMillisecs at one day (86,400,000) and a timestamp
				// 90,000,000 ms in the past, the age exceeds the limit and the result is STALE. A
				// timestamp in the future gives a negative age, which is also treated as stale.
				long ageMillisecs = currentMillisecs - loader.timestamp;

				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);

					return null;
				}

				// AudioService is told about the playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				ret = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(ret);
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than as a load error;
				// onHandleIntent then sends this status in PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	//*****************************************************************************************************************************
	// savePlaylist()
	//*****************************************************************************************************************************
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING path at the end.
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field; onDestroy leaves the loader alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(intent);

					// The early return keeps a successful save from reaching the error path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
			}
		}

		// Reached on invalid input or after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//*****************************************************************************************************************************
	// setStatus()
	//*****************************************************************************************************************************
	private void setStatus(PlaylistStatus newStatus)
	{
		// The in-memory copy updates immediately; the preference copy below is for readStatus
		// callers.
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.bradador.farruko.Audio468270.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call elsewhere sees the new value
				// once setStatus returns.
				editor.commit();
			}
		}
	}

	//*****************************************************************************************************************************
	// broadcastError()
	//*****************************************************************************************************************************
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so each caller calls setStatus before this
		// method.
		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.bradador.farruko.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	//*****************************************************************************************************************************
	// getPrefix()
	//*****************************************************************************************************************************
	public static String getPrefix()
	{
		// Matches the action and preference names. The extra keys use
		// "com.bradador.farruko.PlaylistManager." and do not start with this prefix.
		return "com.bradador.farruko.Audio468270.PlaylistManager.";
	}

	//*****************************************************************************************************************************
	// readStatus() [static]
	//*****************************************************************************************************************************
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.bradador.farruko.Audio468270.PlaylistManager", Context.MODE_PRIVATE);

		// Without a stored value the result is UNKNOWN. Stored values are always written via
		// name() in setStatus, so valueOf gets a constant name.
		if (prefs != null && prefs.contains("STATUS"))
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return ret;
	}

	//*****************************************************************************************************************************
	// setLoadedPlaylist() [static]
	//*****************************************************************************************************************************
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	//*****************************************************************************************************************************
	// getLoadedPlaylist() [static]
	//*****************************************************************************************************************************
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	//*****************************************************************************************************************************
	// isExpanding() [static]
	//*****************************************************************************************************************************
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	//*****************************************************************************************************************************
	// isLoadingOrExpanding() [static]
	//*****************************************************************************************************************************
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// Reads the persisted status, so it reflects whichever service instance last wrote it.
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	//*****************************************************************************************************************************
	// isSavingOrExpanding() [static]
	//*****************************************************************************************************************************
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	//*****************************************************************************************************************************
	// onCreate()
	//*****************************************************************************************************************************
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//*****************************************************************************************************************************
	// onDestroy()
	//*****************************************************************************************************************************
	@Override
	public void onDestroy()
	{
		// A loader used for saving is not cancelled, so a save in progress is left to run.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancellation works by setting the loader's state field directly, which loadPlaylist
			// then observes through isCancelled.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// Only a builder still pending or running is cancelled.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	//*****************************************************************************************************************************
	// onHandleIntent()
	//*****************************************************************************************************************************
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String action = intent.getAction();

		if ("com.bradador.farruko.Audio468270.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is set before validation, so an empty filename moves the status from LOADING
			// to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; createLoadIntent always sends 0.
			long maxAgeMillisecs = intent.getLongExtra("com.bradador.farruko.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

			// The expander from an earlier EXPAND in the same instance also counts here, as does
			// the sticky cancelled flag.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (newPlaylist == null)
			{
				// The status in this broadcast tells receivers why nothing was loaded: STALE,
				// NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed.
				Intent statusIntent = new Intent();
				statusIntent.setAction("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				statusIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.STATUS", status.name());
				statusIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(statusIntent);
				return;
			}

			if (newPlaylist != null)
			{
				Intent statusIntent = new Intent();
				statusIntent.setAction("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_LOADED");
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The shared playlist is replaced only after a successful load.
				loadedPlaylist = newPlaylist;

				statusIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", filename);
				statusIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

				broadcastManager.sendBroadcast(statusIntent);
			}
		}
		else if ("com.bradador.farruko.Audio468270.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist newPlaylist = null;
			// Works on a snapshot of the static field, so a concurrent setLoadedPlaylist does not
			// change the playlist partway through.
			Playlist playlist = loadedPlaylist;
			String playlistId = null;
			boolean saveAfterExpanding = false;

			if (playlist != null)
			{
				playlistId = playlist.id;

				// The four extras name string-array resources whose arrays are passed together to
				// addTracks.
				int filesResId =		intent.getIntExtra("com.bradador.farruko.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId =		intent.getIntExtra("com.bradador.farruko.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId =	intent.getIntExtra("com.bradador.farruko.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId =	intent.getIntExtra("com.bradador.farruko.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename =		intent.getStringExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME");

				// getStringExtra returns null when the extra is absent, and a null filename passes
				// this test; savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra("com.bradador.farruko.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled)
				{
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

						if (expander != null)
						{
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);

							// Copies the metadata so that the expanded playlist keeps the folder,
							// description and URLs of the original.
							expander.folder = playlist.folder;
							expander.description = playlist.description;
							expander.sourceUrl = playlist.sourceUrl;
							expander.imageUrl = playlist.imageUrl;

							newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// A builder cancelled from the main thread during addTracks or build ends the job
				// with CANCELLED_EXPANDING, whatever build returned.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before expansion; the expanded
					// one is stored just below.
					AudioService.onPlaylistExpanded(playlist);

					if (newPlaylist != null)
					{
						Intent statusIntent = new Intent();
						statusIntent.setAction("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

						loadedPlaylist = newPlaylist;

						statusIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

						broadcastManager.sendBroadcast(statusIntent);
					}

					// The save runs after the EXPANDED broadcast, so receivers see that broadcast
					// before any save result.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else
			{
				// With no loaded playlist there is nothing to expand, so the error carries neither
				// a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		else if ("com.bradador.farruko.Audio468270.PlaylistManager.action.SAVE".equals(action))
		{
			// savePlaylist sets SAVING again itself when its input is valid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.bradador.farruko.Audio468270.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancelling is handled in onStartCommand()
		}
	}

	//*****************************************************************************************************************************
	// onStartCommand()
	//*****************************************************************************************************************************
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// an earlier job is still running on the worker.
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.bradador.farruko.Audio468270.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;

				if (expander != null)
					expander.cancel();

				// Stopping the service leads to onDestroy, which cancels any builder still
				// running.
				stopSelf();
			}
		}

		// The super call queues every intent, CANCEL included; onHandleIntent does nothing for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
