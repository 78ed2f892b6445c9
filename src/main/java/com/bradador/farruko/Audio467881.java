/*
 * Runs a screen that lists a fixed set of audio tracks and controls their playback through a bound
 * AudioService. It keeps the list, seek bar, time labels, play/pause buttons and shuffle/repeat
 * icons in step with broadcasts from that service. The playlist either comes straight from
 * resource arrays or is loaded, expanded and saved by Audio467881_PlaylistManager, whose
 * broadcasts reach PlaylistManagerReceiver and are passed on to the service. onStart binds the
 * service and registers three local receivers, and onStop saves, unbinds and unregisters them. Row
 * context menus set ringtones after permission checks, share text, drive cache downloads and open
 * track-info dialogs.
 */
package com.bradador.farruko;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons. It is also the item-click and
 * context-menu listener that PlaylistAdapter calls back, which is why refreshPlaylistView passes
 * this three times when it builds the adapter.
 */
public class Audio467881 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	/**
	 * Stores the request code (1 ringtone, 2 notification, 3 alarm) and the row in the pending
	 * fields before checking the storage permission. The answer arrives later, in
	 * onRequestPermissionsResult or a dialog callback, and those read the fields back. With the
	 * permission already granted it applies the sound at once and clears both fields. Otherwise it
	 * leaves them set and asks the system, after an explanation if needed.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale flag is true after the user has denied the permission once. In that
			// case the explanation dialog comes first, and only its OK button goes on to the
			// system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								// Cancel, or any button other than OK, abandons the request.
								// Resetting both fields to -1 stops onActivityResult and
								// onRequestPermissionsResult from applying a stale sound later.
								case DialogInterface.BUTTON_NEGATIVE:
									Audio467881.this.pendingPermissionRequest = -1;
									Audio467881.this.pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pending code is passed as the request code, so
									// onRequestPermissionsResult can map it back to the sound
									// type.
									ActivityCompat.requestPermissions(Audio467881.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio467881.this.pendingPermissionRequest);
									break;
								default:
									Audio467881.this.pendingPermissionRequest = -1;
									Audio467881.this.pendingTrackIndex = -1;
									break;
							}
						}

					},
					new DialogInterface.OnCancelListener()
					{
						// Dismissing the dialog by back or an outside touch clears the pending
						// request in the same way as Cancel.
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio467881.this.pendingPermissionRequest = -1;
							Audio467881.this.pendingTrackIndex = -1;
						}

					});
			}
			else
			{
				// No explanation is needed here. The system dialog answers through
				// onRequestPermissionsResult with the same request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// With the permission held, the request code maps directly to a RingtoneManager type.
			// A code outside 1–3 sets nothing but still clears the pending fields below.
			switch (requestCode)
			{
				case 1:
					setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}

	}

	// Builds the "listening to" text for an item.
	private String getListeningText(AudioItem item)
	{
		// Appends, in brackets, whichever of album, artist and year are non-empty, in that order
		// and separated by commas. Remote items then get their URI after a space. Example: title
		// "Song", album "Live", artist "Band", empty year gives "Song (Live, Band)". Without a
		// title only the URI is used. With neither, the listening_to string is formatted with an
		// empty text.
		String nowPlaying = item != null ? item.title : "";
		String text = "";
		if (nowPlaying != null && nowPlaying.length() > 0)
		{
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasAlbum || hasArtist || hasYear)
			{
				nowPlaying += " (";
				if (hasAlbum)
				{
					nowPlaying += album;
					if (hasArtist)
					{
						nowPlaying += ", " + artist;
					}
					if (hasYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if (hasArtist)
				{
					nowPlaying += artist;
					if (hasYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if (hasYear)
				{
					nowPlaying += year;
				}
				nowPlaying += ")";
			}

			// For remote items the URI follows the bracketed details. nowPlaying holds at least
			// the title at this point, so the separating space is added.
			if (item.isRemote())
			{
				if (nowPlaying.length() > 0)
				{
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			}
			text = nowPlaying;
		}
		else
		{
			// A null item leaves both title and URI empty. getString still wraps the empty text in
			// the listening_to format, so callers never get null back.
			String itemUrl = item != null ? item.uri : "";
			if (itemUrl != null && itemUrl.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Lower-cases the fixed type name and adds a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio467881_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Supplies the parent screen class names to the base activity from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reachability of the parent is answered by the static ParentChecker that every instance of
	 * this screen shares, queried with a fixed key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Runs its checks in order: storage mounted, playlist present, index valid, item not a live
	 * stream, and telephony present when the type is ringtone. The first failed check shows a long
	 * toast. Only when all pass does it start SetRingtoneService with the item, the playlist
	 * folder and the type as extras. The service reports back through the broadcasts that
	 * SetRingtoneReceiver listens for.
	 */
	private void setSoundFromItem(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				// An out-of-range index yields null here instead of calling getItem, so a row
				// removed since the menu opened shows the could-not-get-item toast.
				AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// A live stream has no fixed file to copy, so all three sound types are
					// refused for it. The toast names the type through getSoundTypeLabel.
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Only the ringtone type needs telephony. Notification and alarm sounds
						// still go ahead on devices without a phone.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.bradador.farruko.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three constants. The initial
	 * assignment is overwritten in every case that returns.
	 */
	private String getSoundTypeLabel(int type)
	{
		int resId = R.string.ringtone;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(resId);
	}

	private static boolean sEnabled = true;

	/**
	 * Each receiver is created and registered with broadcastManager in onStart, then unregistered
	 * and set to null in onStop. The null checks in onStart rely on that reset to avoid a second
	 * registration.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is compared with
	 * no_track to decide whether a stop clears the title, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * Background of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady when
	 * its background is not -1.
	 */
	private int controlsBackgroundColor;

	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stores the text first so saved state and the no_track comparisons see it even before the
	 * layout exists. The title view is looked up lazily and cached until onStop or playTrackAt
	 * resets it to null.
	 */
	private void setTrackTitle(String s)
	{
		this.statusText = s;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(s);
		}
	}

	/**
	 * Describes an empty playlist with the asset folder, the current shuffle and repeat modes, and
	 * the class name as id. It passes this to the manager through its static current-playlist
	 * slot, then asks the manager service to fill it from the four resource arrays and save it to
	 * the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
	 * and both stop the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.bradador.farruko.Audio467881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467881_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio467881/playlist_896189_739462_467881";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();

		// The playlist itself goes through the static setter. The intent only carries resource
		// ids, the file name and the save flag.
		Audio467881_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467881_track_files);
		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467881_track_titles);
		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467881_track_descriptions);
		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467881_track_types);

		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio467881_playlist.json");
		// Saving after expanding is why the EXPANDED branch of the receiver does not call
		// savePlaylistToService itself.
		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Builds the adapter on the first call and later only swaps its playlist. It then scrolls to
	 * the row saved by savePlaylistPosition, or row 0 if none was saved. Once both the playlist
	 * and the service exist it serves one pending auto-play request. autoPlayTrack from the launch
	 * intent wins over autoPlayPending, which starts track 0.
	 */
	private void refreshPlaylistView()
	{
		// Returns early before onCreate has set recyclerView, so neither the adapter nor the
		// auto-play request is touched then.
		if (this.recyclerView == null)
		{
			return;
		}

		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio467881));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null)
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean playlistsEqual = this.playlist.matches(this.audioService.getPlaylist());
				// Java reads this as stopped OR (paused AND different playlist). A stopped player
				// always starts, a paused one only when it holds another list, and a playing one
				// is never interrupted. The request is consumed either way.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistsEqual)
				{
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			}
			else if (this.autoPlayPending)
			{
				boolean playlistsEqual = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistsEqual)
				{
					playTrackAt(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * A named preferences file shared by every activity that opens it. This differs from
	 * getPreferences, which savePlaylistPosition uses and which is private to this activity.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.bradador.farruko.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to OFF, and converts it with valueOf. valueOf throws
	 * IllegalArgumentException for a name that is not a constant. The playlist, service and OFF
	 * fallbacks below apply only when getAppPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = this.getAppPreferences();
		Playlist.RepeatMode value = null;
		if (prefs != null)
		{
			value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// If preferences are not set,
		// take repeat mode from playlist
		if (value == null)
		{
			if (this.playlist != null)
			{
				value = this.playlist.repeatMode;
			}
			// As the last resort get it from audio service
			else if (this.audioService != null)
			{
				value = this.audioService.getRepeatMode();
			}
			else value = Playlist.RepeatMode.OFF;
		}

		return value;
	}

	/**
	 * Same scheme as getRepeatMode, but under the key PLAYLIST_MODE with SEQUENTIAL as the
	 * default. setShuffleMode writes that key and onCreate, expandPlaylist and the menus read it.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = this.getAppPreferences();
		Playlist.ShuffleMode value = null;
		if (prefs != null)
		{
			value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If preferences are not set,
		// take shuffle mode from playlist
		if (value == null)
		{
			if (this.playlist != null)
			{
				value = this.playlist.shuffleMode;
			}
			// As the last resort get it from audio service
			else if (this.audioService != null)
			{
				value = this.audioService.getShuffleMode();
			}
			else value = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return value;
	}

	/**
	 * URL of a live stream whose stats request failed with no-stats or no-server. isNewUrl
	 * compares against it so that URL is not queried again. It is saved and restored with the
	 * instance state.
	 */
	private volatile String lastFailedUrl;

	private TextView currentTimeView;
	private TextView totalTimeView;

	// Keeps the cache state of the playlist items in sync with the cache and audio services.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute. doInBackground reads the playlist and both services through
		 * it without a null check on the field itself.
		 */
		Audio467881 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Walks every playlist item off the main thread and reconciles cache entries with the
			// files on disk. A pinned entry loses its pin when storage is off or the file is gone.
			// A DOWNLOADED entry is flagged again or reset to NONE. With the audio service bound
			// it also queues QUEUED downloads, moves PLAYING or STREAMING entries that are no
			// longer current to STOPPED, and writes the current item's state. isCancelled is
			// checked each step so onStop can stop the walk.
			if (playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean canDownload = CachePreferences.canDownload();
				if (activity.audioService != null)
				{
					boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with an empty
					// item, and the PLAYING or STREAMING marks left on this list are moved to
					// STOPPED below.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									// Changed is set even when the flag is only confirmed, so any
									// DOWNLOADED entry leads to a list refresh in onPostExecute.
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries are handed to the downloader only while
								// downloading is allowed, and never for items that are not
								// cacheable or are live.
								if (canDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										activity.cacheService.enqueueDownload(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent))
								{
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Writes the live playback state for the service's current item
							// whether or not it had a cache entry. STREAMING is used when the
							// service reports it is streaming rather than playing a file.
							if (isThisPlaylist && isCurrent)
							{
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A current item that is neither playing nor paused keeps its
									// stored state. continue skips both the write and the changed
									// flag.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only file availability is reconciled, and
					// playback states are left as they are.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// A pinned entry whose file still exists needs nothing, and
									// continue keeps changed untouched. A missing file clears the
									// pin and marks a change.
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the main thread, so the adapter refresh happens here rather
			// than in doInBackground. A cancelled task or unchanged data skips it.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// A missing service or an empty file name gives false before the disk is touched.
		// Otherwise the file is looked up at the path the cache service builds from the name.
		return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts. Both branches
	 * leave the screen as it is.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bradador.farruko.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.bradador.farruko.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}

	// Hands a newly loaded playlist to the audio service, keeping its current position where possible.
	private void applyPlaylistToService(Playlist pl)
	{
		// Callers have already set this.playlist to pl before calling. If the service holds a
		// playlist that is not the same object but matches pl, pl's current index is moved to the
		// track the service is on. A service playlist that does not match returns early and is
		// left alone. Otherwise pl takes over the service's player state, replaces the service's
		// playlist, and any pending seek is cleared.
		if (this.audioService != null && pl != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();

				if (!servicePlaylist.sameAs(this.playlist))
				{
					if (!servicePlaylist.matches(pl))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when the item there is the same
					// track the service reports. Otherwise the track is searched in pl, by item
					// first and then by URI. Example: the track sat at index 2 in the old list and
					// at 5 in the new one, so indexOf gives 5 and setCurrentIndex(5) keeps it
					// marked as current.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						// Audio item of audio service is not possible to be found by index
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null)
						{
							index = pl.indexOf(current);
							if (index == -1)
							{
								index = pl.indexOfUri(current.uri);
							}
						}
						else // no item at all
						{
							index = -1;
						}
					}

					// -1 or an out-of-range index leaves pl's current index as it was loaded.
					if (pl.isValidIndex(index))
					{
						pl.setCurrentIndex(index);
					}
				}

				// Update player state in context of new playlist
				pl.playerState = this.audioService.getState();
			}

			// Set playlist to audio service
			this.audioService.setPlaylist(pl);
			// Clearing the pending seek means the new playlist starts its current track from the
			// beginning unless the service is told otherwise.
			this.audioService.pendingSeekPosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
	 * playlist with the user's shuffle and repeat modes. NOT_LOADED falls back to expanding from
	 * resources. An expanding error only stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before this.playlist is replaced. It is true when the service has no
				// playlist or holds one matching the old list, and in that case the new list is
				// pushed to the service once more below.
				boolean wasPlaying = Audio467881.this.audioService != null
					&& (Audio467881.this.audioService.getPlaylist() == null || Audio467881.this.audioService.getPlaylist().matches(Audio467881.this.playlist));

				// Use current repeat mode and shuffle mode
				Playlist.RepeatMode repeatMode = Audio467881.this.getRepeatMode();
				// Both modes are read before this.playlist changes, so any playlist fallback
				// inside the getters still sees the old list.
				Playlist.ShuffleMode shuffleMode = Audio467881.this.getShuffleMode();

				// Get playlist from manager
				Playlist pl = Audio467881_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					Audio467881.this.playlist = pl;
					Audio467881.this.playlist.repeatMode = repeatMode;
					Audio467881.this.playlist.shuffleMode = shuffleMode;

					// Set playlist to audio service
					Audio467881.this.applyPlaylistToService(Audio467881.this.playlist);

					// Update UI
					Audio467881.this.refreshPlaylistView();

					Audio467881.this.updateShuffleIcon(Audio467881.this.getShuffleMode());
					Audio467881.this.updateRepeatIcon(Audio467881.this.getRepeatMode());

					// Update playlist in app service
					Audio467881.this.savePlaylistToService();

					// Repeats the hand-over even when applyPlaylistToService returned early, so a
					// service that was empty or on this list always ends up with the new object.
					if (wasPlaying)
					{
						Audio467881.this.audioService.setPlaylist(Audio467881.this.playlist);
						Audio467881.this.audioService.pendingSeekPosition = 0;
					}

					// Update display
					updatePlaybackUi();

					// updatePlaybackUi does not start the blink, so a paused player on this list
					// restarts the blinking time label here.
					if (Audio467881.this.audioService != null && Audio467881.this.isPlayingThisPlaylist())
					{
						if (Audio467881.this.audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (Audio467881.this.blinkHelper != null)
							{
								Audio467881.this.blinkHelper.start();
							}
						}
					}

				}
			}
			else if ("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist file does not exist
				Audio467881.this.expandPlaylist();
			}
			else if ("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED, but with no save and no display update, since the expand
				// request already asked the manager to save. The refresh animation that
				// expandPlaylist started ends here whether or not a playlist arrived.
				boolean wasPlaying = Audio467881.this.audioService != null
					&& (Audio467881.this.audioService.getPlaylist() == null || Audio467881.this.audioService.getPlaylist().matches(Audio467881.this.playlist));

				// Use current repeat mode and shuffle mode
				Playlist.RepeatMode repeatMode = Audio467881.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio467881.this.getShuffleMode();

				// Get playlist from manager
				Playlist pl = Audio467881_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					Audio467881.this.playlist = pl;
					Audio467881.this.playlist.repeatMode = repeatMode;
					Audio467881.this.playlist.shuffleMode = shuffleMode;

					// Set playlist to audio service
					Audio467881.this.applyPlaylistToService(Audio467881.this.playlist);

					// Update UI
					Audio467881.this.refreshPlaylistView();

					Audio467881.this.updateShuffleIcon(Audio467881.this.getShuffleMode());
					Audio467881.this.updateRepeatIcon(Audio467881.this.getRepeatMode());

					// DO NOT update playlist in app service here

					if (wasPlaying)
					{
						Audio467881.this.audioService.setPlaylist(Audio467881.this.playlist);
						Audio467881.this.audioService.pendingSeekPosition = 0;
					}

					// DO NOT update display here
				}

				// Runs outside the null check so the spinner stops even when the manager had no
				// playlist to give.
				Audio467881.this.stopRefreshAnimation();
			}
			else if ("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum constant name. A missing extra is ignored, but an
				// unknown name makes valueOf throw. Only an expanding failure needs action, to
				// stop the animation.
				String value = intent.getStringExtra("com.bradador.farruko.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
						case ERROR_EXPANDING:
							Audio467881.this.stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}

	}

	// The service which handles playback.
	private AudioService audioService;
	// Flag to track whether we are bound to it.
	private boolean audioServiceBound;
	// The connection to the service.
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		// Takes the service from the binder's reference and refreshes the controls. If this screen
		// already has a playlist, it reconciles it with the service. A non-empty service playlist
		// that matches replaces ours, so both use one object. An empty or missing one is replaced
		// by ours. Auto-play requests are served here or in refreshPlaylistView, whichever first
		// finds both playlist and service, and each clears the request.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Audio467881.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio467881.this.audioServiceBound = true;

			Audio467881.this.updatePlaybackUi();

			if (Audio467881.this.audioService != null && Audio467881.this.isPlayingThisPlaylist())
			{
				if (Audio467881.this.audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (Audio467881.this.blinkHelper != null)
					{
						Audio467881.this.blinkHelper.start();
					}
				}
			}

			if (Audio467881.this.playlist != null && Audio467881.this.audioService != null)
			{
				// Set playlist to audio service
				Playlist pl = Audio467881.this.audioService.getPlaylist();
				// A non-empty service playlist that does not match is left playing untouched, and
				// only the auto-play request below may replace it.
				if (pl != null && pl.size() != 0)
				{
					if (Audio467881.this.playlist.matches(pl))
					{
						// Update display
						Audio467881.this.playlist = pl;
						Audio467881.this.audioService.pendingSeekPosition = 0;
						Audio467881.this.audioService.setAutoPlay(false);

						// The adapter is still null when the list has not been shown yet. In that
						// case only the field swap above takes effect.
						PlaylistAdapter listAdapter = (PlaylistAdapter) Audio467881.this.recyclerView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.setPlaylist(pl);
						}
					}
				}
				else
				{
					Audio467881.this.audioService.setPlaylist(Audio467881.this.playlist);
					Audio467881.this.audioService.pendingSeekPosition = 0;
					Audio467881.this.audioService.setAutoPlay(false);
				}

				if (Audio467881.this.autoPlayTrack >= 0)
				{
					Audio467881.this.playTrackAt(Audio467881.this.autoPlayTrack);
					Audio467881.this.autoPlayTrack = -1;
					Audio467881.this.autoPlayPending = false;
				}
				else if (Audio467881.this.autoPlayPending)
				{
					Audio467881.this.playTrackAt(0);
					Audio467881.this.autoPlayPending = false;
				}
			}

			Audio467881.this.updateShuffleIcon(Audio467881.this.getShuffleMode());
			Audio467881.this.updateRepeatIcon(Audio467881.this.getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is reset. audioService keeps its last reference until onDestroy
			// sets it to null.
			Audio467881.this.audioServiceBound = false;
		}

	};

	/**
	 * Receives cache-service broadcasts and takes no action on them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
	 * screen's playlist. Playback started from another screen leaves these controls unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.bradador.farruko.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.bradador.farruko.extra.STATE");
				intent.getIntExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws for an unknown name, and a missing state extra
				// makes it throw too.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing already shows the pause button and puts the bar and label at zero,
					// so the previous track's position does not remain while the new one loads.
					case Preparing:
						if (Audio467881.this.audioService != null)
						{
							setTrackTitle(Audio467881.this.audioService.getNowPlayingText());
						}
						Audio467881.this.updatePlayPauseButtons(true);
						Audio467881.this.stopBlinking();
						if (Audio467881.this.seekBar != null)
						{
							Audio467881.this.seekBar.setProgress(0);
						}
						Audio467881.this.setCurrentTimeText("0:00");
						break;
					case Playing:
						Audio467881.this.updatePlaybackUi();

						Audio467881.this.updatePlayPauseButtons(true);
						Audio467881.this.stopBlinking();
						break;
					// Paused is the only state that starts the blinking time label. Every other
					// state calls stopBlinking.
					case Paused:
						Audio467881.this.updatePlayPauseButtons(false);

						if (Audio467881.this.blinkHelper != null)
						{
							Audio467881.this.blinkHelper.start();
						}
						break;
					// The seek bar is looked up again if onStop cleared it. The title is blanked
					// unless it already reads no_track, and that text stays.
					case Stopped:
						if (Audio467881.this.seekBar == null)
						{
							Audio467881.this.seekBar = (SeekBar) Audio467881.this.findViewById(R.id.seekbar);
						}
						if (Audio467881.this.seekBar != null)
						{
							Audio467881.this.seekBar.setProgress(0);
						}

						Audio467881.this.setCurrentTimeText("0:00");

						Audio467881.this.updatePlayPauseButtons(false);

						Audio467881.this.stopBlinking();

						if (Audio467881.this.statusText != null && !Audio467881.this.statusText.equals(Audio467881.this.getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows so their state icons follow playback.
				RecyclerView.Adapter adapter = Audio467881.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bradador.farruko.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio467881.this.seekBar != null)
				{
					// The position is taken from the broadcast rather than queried, and shown in
					// the TimeFormatter format.
					int seekPosition = intent.getIntExtra("com.bradador.farruko.extra.SEEK_POSITION", 0);

					Audio467881.this.seekBar.setProgress(seekPosition);
					Audio467881.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.bradador.farruko.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text while the service is stopped is
				// blanked, unless the title already reads no_track, which matches the Stopped case
				// above.
				if (title == null || title.length() == 0)
				{
					title = Audio467881.this.getString(R.string.no_track);
				}
				else if (Audio467881.this.audioService != null && Audio467881.this.audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Clear the title only if it was set to text other than "No track" before
					if (Audio467881.this.statusText != null && !Audio467881.this.statusText.equals(Audio467881.this.getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.bradador.farruko.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.bradador.farruko.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title. A missing message leaves the title as it
				// was.
				String message = intent.getStringExtra("com.bradador.farruko.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}

	}

	/**
	 * Each tick shows or hides currentTimeView according to blinkState and then flips it.
	 * stopBlinking halts the helper and forces the label visible, so the label never stays hidden
	 * after a blink.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			if (Audio467881.this.currentTimeView != null)
			{
				int visibility = Audio467881.this.blinkState ? View.VISIBLE : View.INVISIBLE;
				Audio467881.this.currentTimeView.setVisibility(visibility);

				Audio467881.this.blinkState = !Audio467881.this.blinkState;
			}
		}
	});

	/**
	 * Set up in onCreate. Several handlers call recyclerView.getAdapter() directly, so they assume
	 * onCreate has already run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored. Any other position goes to playTrackAt, which checks it
		// against the adapter.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True when the track arrays can be expanded by the playlist manager. It decides whether
	 * onCreate loads through the manager or builds from resources, whether onStop saves, and
	 * whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for playback from track 0 once both the playlist and the service are available.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	/**
	 * Does nothing until currentTimeView has been looked up, since only then can the blink have
	 * hidden it.
	 */
	private void stopBlinking()
	{
		if (this.blinkHelper != null && this.currentTimeView != null)
		{
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, or when no refresh action is needed.
	 * startRefreshAnimation then sets progressStartPending instead, and the menu replays that
	 * request once it exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	private boolean needRefreshAction;

	/**
	 * Whether the track-info dialog is open. It is saved with the dialog texts, and when restored
	 * it makes onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Scroll offset of the description, captured in onSaveInstanceState and applied again after
	 * dialog 2 is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown in the track-info dialog. onPrepareDialog hides the heading, divider and text of
	 * every section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private TextView trackTitleView;

	private Playlist playlist;

	/**
	 * Item whose details dialog 3 is fetching. It is saved across recreation so the fetch can
	 * start again, and it is cleared when a result, a failure or a cancel arrives.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata or stats task. It is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Display rotation recorded in onCreate. -1 means it was not read.
	 */
	private int initialRotation = -1;

	// The auto play track number.
	private int autoPlayTrack = -1;
	// The cache service.
	private AudioCacheService cacheService;
	// Flag to track whether we are bound to it.
	private boolean cacheBound;
	// The connection to the service.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		// Sets the cache service's current file name and prefetches a second file name that
		// belongs to this screen.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Audio467881.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio467881.this.cacheBound = true;

			Audio467881.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio467881.this.cacheService.prefetch("Audio467881_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The session is dropped together with the bound flag. cacheService keeps its
			// reference, so callers test it rather than cacheBound.
			Audio467881.this.cacheBound = false;
			Audio467881.this.cacheSession = null;
		}

	};

	/**
	 * Resource id of the app name, resolved once in onCreate. Share text falls back to it when
	 * nothing else is available.
	 */
	int appNameRes = -1;
	/**
	 * Both colors start from one fixed value until applyThemeColors replaces them from the theme
	 * or the toolbar swatch.
	 */
	private int iconColor = -0x20000001;
	private int inactiveIconColor = -0x20000001;

	/**
	 * updatePlaybackUi fetches it again each time and onStop sets it to null, so other code checks
	 * it before use.
	 */
	private SeekBar seekBar;

	/**
	 * The sound request code (1 ringtone, 2 notification, 3 alarm) and row carried across the
	 * permission and settings round trips. -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private CacheSession cacheSession;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Flag to track whether we requested binding the service.
	private boolean bindRequested;

	/**
	 * Each flag gates both the entry that onCreateTrackContextMenu adds and its handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Read again from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Cancelled and set to null in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is always shown or removed.
	 */
	private boolean showShareAction = true;
	/**
	 * One Toast is reused, so quick mode changes replace the visible message instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener covers dismissal without any button.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Places this.playlist in the manager's static slot and asks the manager to write it to the
	 * JSON file. The manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylistToService()
	{
		Intent intent = new Intent("com.bradador.farruko.Audio467881.PlaylistManager.action.SAVE", null, this, Audio467881_PlaylistManager.class);
		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio467881_playlist.json");
		Audio467881_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Settings.System.canWrite exists from API 23 on. Earlier releases grant the right at install,
	 * so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending request the same way setSoundWithPermission does, then explains why the
	 * right is needed. On OK it opens the system write-settings screen for this package with
	 * request code 50. onActivityResult continues with setSoundWithPermission if the right was
	 * granted.
	 */
	private void promptWriteSettings(int requestCode, int pendingTrackIndex)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							Audio467881.this.pendingPermissionRequest = -1;
							Audio467881.this.pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bradador.farruko"));
							Audio467881.this.startActivityForResult(intent, 50);
							break;
						default:
							Audio467881.this.pendingPermissionRequest = -1;
							Audio467881.this.pendingTrackIndex = -1;
							break;
					}
				}

			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio467881.this.pendingPermissionRequest = -1;
					Audio467881.this.pendingTrackIndex = -1;
				}
			}

		);
	}

	/**
	 * A device reporting PHONE_TYPE_NONE has no telephony. A missing TelephonyManager is treated
	 * as having telephony, which keeps the ringtone option.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Fetches the seek bar again every time. If the service plays this playlist, it fills the
	 * controls from the service: bar maximum, position, total time, a title if none is set, and
	 * the play/pause state. Otherwise it disables the bar and resets times, title and buttons to
	 * zero and no_track. A playing track also starts progressUpdater.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				// Enable seek bar
				seekBar.setEnabled(true);

				if (Audio467881.this.audioService.hasTrack())
				{
					// Set up seek bar progress handling
					seekBar.setMax(Audio467881.this.audioService.getDuration());

					// The service's title is used only when the view has not been looked up yet,
					// no text is stored, or the text reads no_track. An error message set by the
					// receiver therefore stays.
					if (Audio467881.this.trackTitleView == null || Audio467881.this.statusText == null || Audio467881.this.statusText.equals(Audio467881.this.getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set up current time view
					int seekPosition = audioService.getCurrentPosition();
					String timeText = "";

					// A position of -1 from the service is shown as 0:00, with the bar at zero.
					// The total time below uses the same rule.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					// Set up total time view
					int totalTime = audioService.getDuration();
					timeText = "";
					if (totalTime != -1)
					{
						timeText = TimeFormatter.format(totalTime);
					}
					else
					{
						timeText = "0:00";
					}
					setTotalTimeText(timeText);

					// Keep updating progress while playing
					if (Audio467881.this.audioService.isPlaying())
					{
						// progressUpdater reposts itself every 1000 ms only while the service
						// plays, so the chain stops by itself after a pause or stop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and progress set by code arrives with fromUser false and
				// is ignored. The time label follows the drag even if the service has moved to
				// another list since the listener was set.
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && Audio467881.this.audioService != null)
						{
							if (Audio467881.this.isPlayingThisPlaylist())
							{
								Audio467881.this.audioService.seekTo(progress);
							}
							Audio467881.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				Audio467881.this.updatePlayPauseButtons(Audio467881.this.audioService.isPlaying());
			}
			else
			{
				// Without the service or with another list playing, the bar is disabled so a drag
				// cannot seek another screen's track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				Audio467881.this.updatePlayPauseButtons(false);
				Audio467881.this.setCurrentTimeText("0:00");
				Audio467881.this.setTotalTimeText("0:00");
				Audio467881.this.setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = Audio467881.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Shows the pause button while this playlist is playing, the play button otherwise.
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		// Both buttons are looked up lazily and cached, and a missing view is skipped. Once both
		// are found, exactly one of them is visible.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (showPause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the label lazily and caches it. The blink helper and stopBlinking work only after
	 * this has run once.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(timeText);
		}
	}

	/**
	 * SEQUENTIAL is tinted with inactiveIconColor, which applyThemeColors derives from
	 * getInactiveColor. SHUFFLE uses the plain icon color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int newIconColor = this.iconColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newIconColor = this.inactiveIconColor;
					break;
				case SHUFFLE:
					newIconColor = this.iconColor;
					break;
				// Any other mode gets the shuffle icon with the inactive tint and returns before
				// the shared color filter below.
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(newIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Switching to SHUFFLE shuffles this playlist and also the service's playlist, unless that one
	 * already has the same order. SEQUENTIAL only changes the mode field on both. The icon is
	 * updated, the mode is stored under PLAYLIST_MODE with commit, which writes synchronously, and
	 * a toast is shown when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String toastText)
	{
		// Save current vars to prefs
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		// Apply playlist mode to audio service
		Playlist servicePlaylist = null;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean doShuffle = true;

				if (this.playlist != null)
				{
					if (servicePlaylist.hasSameOrder(this.playlist))
					{
						doShuffle = false; // do not shuffle again
					}
				}

				if (doShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// Update button icon
		this.updateShuffleIcon(value);

		// Save current vars to prefs
		SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stores the constant name, which getShuffleMode turns back into the enum with
				// valueOf.
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both with iconColor applied after the switch. Any other value
	 * takes the inactive tint and returns early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int newIconColor = this.iconColor;
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newIconColor = this.inactiveIconColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					newIconColor = this.iconColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					newIconColor = this.iconColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(newIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat is set on the service itself rather than on its playlist. The mode is
	 * then copied to this playlist and the icon, stored under REPEAT_MODE, and confirmed with an
	 * optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String toastText)
	{
		// Apply mode to audio service
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(value);
		}

		// Save current repeat mode to playlist
		if (this.playlist != null)
		{
			this.playlist.repeatMode = value;
		}

		// Update button icon
		this.updateRepeatIcon(value);

		// Save current vars to prefs
		SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
	 * private preferences. With a playlist it also stores the player state and current index.
	 * refreshPlaylistView later scrolls back to listIndex.
	 */
	private void savePlaylistPosition()
	{
		if (this.layoutManager != null)
		{
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			// The toast is created once, with empty text, and each later call only changes its
			// text and shows it again.
			if (Audio467881.this.toast == null)
			{
				Audio467881.this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (Audio467881.this.toast != null)
			{
				Audio467881.this.toast.setText(s);
				Audio467881.this.toast.show();
			}
		}
	}

	// Show track info.
	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// Clears the task and pending item first, so a later cancel of the progress dialog finds
		// nothing to cancel. The dialog switch is posted to the handler created with the activity,
		// so it runs on the main thread.
		Audio467881.this.infoTask = null;
		Audio467881.this.pendingItem = null;

		Handler handler = Audio467881.this.handler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String title = "";
					String shoutcast = "";

					// The comparison is by reference against the empty stats object. With real
					// stats, the title gains the stream title after a blank line when there is
					// one. The listener text lists online status, current and unique listeners,
					// peak, maximum and bitrate, one per line.
					if (stats != null && stats != ListenerStats.empty())
					{
						String lineSeparator = System.getProperty("line.separator");

						title = stats.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getStreamTitle() : item.title;

						shoutcast = getString(
							stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
							+ lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
							+ lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners)
							+ lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						title = item.title;
					}

					// Artist, album and year are blanked, so the dialog for a stream shows only
					// title, listener info and description.
					Audio467881.this.trackInfoTitle = title;
					Audio467881.this.trackInfoShoutcast = shoutcast;
					Audio467881.this.trackInfoArtist = "";
					Audio467881.this.trackInfoAlbum = "";
					Audio467881.this.trackInfoYear = "";
					Audio467881.this.trackInfoDescription = item.description;
					Audio467881.this.trackInfoScrollY = 0;

					Audio467881.this.showingTrackInfo = true;
					Audio467881.this.showDialog(2);

					Audio467881.this.isNewUrl(item.uri);
				}
			});
		}
	}

	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * The shared test used by the receivers and controls. It is true only with a service whose
	 * playlist matches this one according to Playlist.matches.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * If the menu is not built yet, the start is deferred through progressStartPending. That flag
	 * is also saved across recreation and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (Audio467881.this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(Audio467881.this.refreshMenuItem);
			progressStartPending = false;
		}
		else
		{
			progressStartPending = true;
		}
	}

	/**
	 * Clears the deferred flag even without a menu item, so a later menu build does not start a
	 * spinner that has already ended.
	 */
	private void stopRefreshAnimation()
	{
		if (Audio467881.this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(Audio467881.this.refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * maxAge goes to the manager as MAX_AGE_MILLISECS. onCreate passes 0 when it restores track
	 * info and a day otherwise. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which falls back to expanding.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.bradador.farruko.Audio467881.PlaylistManager.action.LOAD", null, this, Audio467881_PlaylistManager.class);
		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio467881_playlist.json");
		intent.putExtra("com.bradador.farruko.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean blinkState = false;

	/**
	 * The group id marks the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id carries the row position. onContextItemSelected reads both back. An invalid position
	 * adds nothing, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{

			AudioItem item = this.playlist.getItem(position);
			int groupId;

			if (item != null)
			{
				int trackInfoGroupId = 6;
				contextMenu.setHeaderTitle(item.title);

				contextMenu.add(trackInfoGroupId, position, 0 /* Order in group */, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
			{
				if (hasPhoneService())
				{
					groupId = 1;
					contextMenu.add(groupId, position, 0 /* Order in group */, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled)
			{
				groupId = 2;
				contextMenu.add(groupId, position, 0 /* Order in group */, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				groupId = 3;
				contextMenu.add(groupId, position, 0 /* Order in group */, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				groupId = 4;
				contextMenu.add(groupId, position, 0 /* Order in group */, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Reads the position from the service and reposts itself every 1000 ms while the service
	 * plays. A position of -1 puts the label at 0:00. The chain stops once the service is null,
	 * the bar has been cleared, or playback has ended.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (Audio467881.this.audioService != null)
			{
				if (Audio467881.this.seekBar != null)
				{
					int position = Audio467881.this.audioService.getCurrentPosition();
					if (position != -1)
					{
						Audio467881.this.seekBar.setProgress(position);
						Audio467881.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						Audio467881.this.seekBar.setProgress(position);
						Audio467881.this.setCurrentTimeText("0:00");
					}

					// Continue only as long as play started
					if (Audio467881.this.audioService.isPlaying())
					{
						Audio467881.this.seekBar.postDelayed(Audio467881.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Wires the controls, restores dialog and refresh state, and reads the auto-play track from
	 * the launch intent. It then obtains a playlist: through the manager when the arrays are
	 * expandable and the manager is idle, or straight from resources otherwise. A busy manager is
	 * left to finish, and its broadcast delivers the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio467881_activity_title);

		// Inflate view and obtain an reference to the content layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id. If
			// inflation yields nothing, the stub is hidden.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		// Obtain the RecyclerView and set its layout manager.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// optimization
		this.recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appNameRes == -1)
		{
			this.appNameRes = AppNameUtils.getNameRes(this);
		}

		// True when a track-info fetch was in progress. Together with showingTrackInfo it forces a
		// playlist load with a maximum age of 0.
		boolean restorePlayer = false;
		if (savedInstanceState != null)
		{

			String value;
			boolean bvalue;
			int scrollY;

			bvalue = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = bvalue;
			value = savedInstanceState.getString("LastBad7Html");
			this.lastFailedUrl = value;
			AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			this.pendingItem = item;
			if (this.pendingItem != null)
			{
				restorePlayer = true;
			}

			value = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoTitle = value;
			value = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoAlbum = value;
			value = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoArtist = value;
			value = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoYear = value;
			value = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoShoutcast = value;
			value = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoDescription = value;
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.trackInfoScrollY = scrollY;

			// Restoring the title through setTrackTitle also stores it back into statusText, so
			// the no_track comparisons work before the service connects.
			value = savedInstanceState.getString("StatusText");
			this.statusText = value;
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			bvalue = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.progressStartPending = bvalue;
			bvalue = savedInstanceState.getBoolean("NeedRefreshAction");
			this.needRefreshAction = bvalue;
			bvalue = savedInstanceState.getBoolean("PlaylistIsExpandable");
			this.playlistExpandable = bvalue;
		}
		else
		{
			restorePlayer = false;
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// -1 means no auto-play. Any other index is played once both the playlist and the
			// service are available, by refreshPlaylistView or onServiceConnected.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// Checks whether the manager service is already loading or expanding for this screen
		// before starting another request.
		boolean isPlaylistCreatorBusy = Audio467881_PlaylistManager.isLoadingOrExpanding(this);
		if (isPlaylistCreatorBusy == false)
		{
			this.playlistExpandable
				= Playlist.isExpandable(this
				, R.array.Audio467881_track_types
				, R.array.Audio467881_track_files
			);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;

				// Load playlist
				long maxAge = DEFAULT_PLAYLIST_FILE_AGE;

				if (this.showingTrackInfo || restorePlayer)
				{
					// A restored dialog forces a maximum age of 0 rather than the one-day default.
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable tracks are built directly from the four resource arrays, using
				// the same folder, modes and class-name id as the expand path.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Audio467881/playlist_896189_739462_467881";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
					R.array.Audio467881_track_files,
					R.array.Audio467881_track_titles,
					R.array.Audio467881_track_descriptions,
					R.array.Audio467881_track_types
				);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getShuffleMode();
				tracksBuilder.repeatMode = this.getRepeatMode();
				tracksBuilder.id = this.getClass().getName();
				this.playlist = tracksBuilder.build();

				// Populate list with our static data
				this.refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				this.playlistExpandable
					= Playlist.isExpandable(this
					, R.array.Audio467881_track_types
					, R.array.Audio467881_track_files
				);
				// After a fresh start with a busy manager, the refresh action is still offered
				// whenever the arrays are expandable. A recreated instance keeps the flags it
				// restored.
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio467881_PlaylistManager.isExpanding(this))
			{
				this.startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, ll);

		// Only the rotation at creation time is kept here.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.initialRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the icon color from the toolbar theme.
		// onToolbarSwatchReady later calls it again with the swatch's accent.
		applyThemeColors(-1);
	}

	private final Handler handler = new Handler();

	/**
	 * Moves the playlist's current index and gives the service this playlist. It then sends a
	 * play-action intent with TRACK_INDEX. When the service is not yet bound it also binds with
	 * the same intent and lets onServiceConnected refresh the UI; otherwise the UI is refreshed
	 * now. Nothing is sent when the adapter has no item at that index or audioService is null.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (Audio467881.this.playlist != null)
		{
			Audio467881.this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();

		AudioItem currentItem = listAdapter != null ? listAdapter.getItem(trackIndex) : null;
		if (currentItem != null)
		{
			if (this.audioService != null)
			{
				Audio467881.this.audioService.setPlaylist(Audio467881.this.playlist);
				Audio467881.this.audioService.pendingSeekPosition = 0;
				Audio467881.this.audioService.setAutoPlay(false);

				Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio467881.this, this.audioService.getClass());
				intent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clears the cached title view, so the next setTrackTitle looks it up again.
				this.trackTitleView = null;

				if (!Audio467881.this.audioServiceBound)
				{
					Audio467881.this.bindRequested = true;
					bindService(intent, Audio467881.this.audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Play, pause and stop send intents to the service. Prev and next go to the service only when
	 * it plays this list; otherwise they just move the local current index and redraw. Shuffle
	 * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
	 * each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent;
			int id = view.getId();
			if (id == R.id.play)
			{
				if (Audio467881.this.audioService != null)
				{
					// Giving the service this playlist first makes Play always resume this
					// screen's list, even when the service was on another one.
					Audio467881.this.audioService.setPlaylist(Audio467881.this.playlist);
					Audio467881.this.audioService.pendingSeekPosition = 0;

					intent = new Intent(this.audioService.getPlayAction(), null, Audio467881.this, this.audioService.getClass());
					// Resumes at the playlist's current index, or index 0 without a playlist.
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

				}
			}
			else if (id == R.id.pause)
			{
				if (Audio467881.this.audioService != null)
				{
					intent = new Intent(this.audioService.getPauseAction(), null, Audio467881.this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (Audio467881.this.audioService != null)
				{
					intent = new Intent(this.audioService.getStopAction(), null, Audio467881.this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When another list is playing, prev only moves this list's current index, so the
				// next Play starts from the moved index.
				if (this.isPlayingThisPlaylist())
				{
					intent = new Intent(this.audioService.getPreviousAction(), null, Audio467881.this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (Audio467881.this.playlist != null)
					{
						Audio467881.this.playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (this.isPlayingThisPlaylist())
				{
					intent = new Intent(this.audioService.getNextAction(), null, Audio467881.this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (Audio467881.this.playlist != null)
					{
						Audio467881.this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = Audio467881.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle shuffle mode from the current one
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so the button always switches
				// between exactly two states.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id holds the row position set by onCreateTrackContextMenu, and the group id holds
	 * the action. Sound actions pass the write-settings check and then the storage permission.
	 * Other groups share, show info, or drive downloads, playback and the cache for that row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Items without an id go to the base class unchanged.
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1:
					if (this.ringtoneEnabled)
					{
						// Without the write-settings right the user is sent to the settings screen
						// first. onActivityResult then continues into setSoundWithPermission with
						// the stored code and row.
						if (this.canWriteSettings())
						{
							setSoundWithPermission(1, itemId);
						}
						else
						{
							promptWriteSettings(1, itemId);
						}
						return true;
					}
					break;
				case 2:
					if (this.notificationEnabled)
					{
						if (this.canWriteSettings())
						{
							setSoundWithPermission(2, itemId);
						}
						else
						{
							promptWriteSettings(2, itemId);
						}
						return true;
					}
					break;
				case 3:
					if (this.alarmEnabled)
					{
						if (this.canWriteSettings())
						{
							setSoundWithPermission(3, itemId);
						}
						else
						{
							promptWriteSettings(3, itemId);
						}
						return true;
					}
					break;
				case 4:
					if (this.shareEnabled)
					{
						Intent shareIntent = null;
						String nowPlaying;

						if (this.playlist != null)
						{
							// Shares the clicked row, not the playing track, through
							// getListeningText and a plain-text ACTION_SEND chooser.
							AudioItem playlistItem = this.playlist.getItem(itemId);
							if (playlistItem != null)
							{
								nowPlaying = getListeningText(playlistItem);

								if (nowPlaying.length() == 0)
								{
									String appName = AppNameUtils.getName(this, this.appNameRes);
									nowPlaying = this.getString(R.string.listening_to, appName);
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							this.startActivity(shareIntent);
							return true;
						}
					}
					break;
				// Stores the item and opens the progress dialog. onPrepareDialog(3) starts the
				// fetch and returns true even without a playlist.
				case 6:
					if (this.playlist != null)
					{
						AudioItem playlistItem = this.playlist.getItem(itemId);
						if (playlistItem != null)
						{
							playlistItem.source.isLive();
							this.pendingItem = playlistItem;
							this.showDialog(3);
						}
					}
					return true;
				// Builds a PendingIntent that plays this row from the current playlist. It carries
				// the playlist id, the manager prefix and a pending load intent for when that
				// playlist is not loaded. The cache then downloads the file and fires the intent
				// when done. IdGenerator gives separate request codes, so the two PendingIntents
				// do not replace each other.
				case 11:
					if (this.playlist != null)
					{
						AudioItem playlistItem = this.playlist.getItem(itemId);

						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLive())
						{
							PendingIntent autoPlayIntent;
							int requestCode = IdGenerator.next();
							int flags = 0;

							Playlist pl = this.playlist;
							String trackTitle = playlistItem.title;

							// Use the current playlist
							Intent playIntent = new Intent("com.bradador.farruko.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);

							// To know which playlist to update in reply message
							if (pl != null)
							{
								playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_ID", pl.id);
							}

							// In case current playlist is not found
							String managerPrefix = Audio467881_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

							if (trackTitle != null && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.bradador.farruko.extra.TITLE", trackTitle);
							}

							// Use intent from playlist manager
							Intent loadPlaylistIntent = Audio467881_PlaylistManager.createLoadIntent(Audio467881.this, "Audio467881_playlist.json");
							playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_LOAD_INTENT"
								, PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

							// Create auto play intent
							autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
							// Without a bound cache service, the same request goes to the cache
							// service as a DOWNLOAD intent carrying the auto-play PendingIntent.
							if (autoPlayIntent != null)
							{
								if (this.cacheService != null)
								{
									this.cacheService.download(playlistItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.bradador.farruko.extra.FROM_URI", playlistItem.uri);
									downloadIntent.putExtra("com.bradador.farruko.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.bradador.farruko.extra.AUTOPLAY_INTENT", autoPlayIntent);
									this.startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText(this
								, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				// Queues a download without auto-play. Items that are not cacheable or are live
				// fall through to the handled result below.
				case 12:
					if (this.playlist != null)
					{
						AudioItem playlistItem = this.playlist.getItem(itemId);
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLive())
						{
							if (this.cacheService != null)
							{
								this.cacheService.enqueueDownload(playlistItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bradador.farruko.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.bradador.farruko.extra.AUTOPLAY", false);
								this.startService(intent);
							}
							return true;
						}
					}
					break;
				case 13:
					if (this.playlist != null)
					{
						if (this.cacheService != null)
						{
							AudioItem playlistItem = this.playlist.getItem(itemId);
							if (playlistItem != null)
							{
								this.cacheService.cancelDownload(playlistItem.uri);
								return true;
							}
						}
					}
					break;
				case 14:
				case 15:
					this.playTrackAt(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop apply only when the row is the current track of the playlist the
				// service plays. Both also clear any pending seek and auto-play first.
				case 16:
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()))
					{
						if (this.playlist.isCurrentIndex(itemId))
						{
							this.audioService.pendingSeekPosition = 0;
							this.audioService.setAutoPlay(false);

							Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio467881.this, this.audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()))
					{
						if (this.playlist.isCurrentIndex(itemId))
						{
							this.audioService.pendingSeekPosition = 0;
							this.audioService.setAutoPlay(false);

							Intent intent = new Intent(this.audioService.getStopAction(), null, Audio467881.this, this.audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// Rewinds the row. It seeks the service to 0 if the row is current on this list,
				// and it resets the stored cache progress to 0. The list is redrawn if either
				// happened.
				case 18:
					if (this.audioService != null && this.playlist != null)
					{
						boolean deletePendingPlay = false;
						if (this.playlist.matches(this.audioService.getPlaylist()))
						{
							if (this.playlist.isCurrentIndex(itemId))
							{
								deletePendingPlay = true;
							}
						}

						if (deletePendingPlay)
						{
							this.audioService.pendingSeekPosition = 0;
							this.audioService.setAutoPlay(false);

							this.audioService.seekTo(0);
						}

						if (this.cacheService != null)
						{
							this.cacheService.setItemProgress(this.playlist.urlAt(itemId), 0);
							deletePendingPlay = true;
						}

						if (deletePendingPlay)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
							return true;
						}
					}
					break;
				case 19:
					if (this.playlist != null)
					{
						AudioItem playlistItem = this.playlist.getItem(itemId);
						if (playlistItem != null)
						{
							if (this.cacheService != null)
							{
								this.cacheService.deleteCached(playlistItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bradador.farruko.extra.FROM_URI", playlistItem.uri);
								this.startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// A recognised group whose conditions failed still reports the item as handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * With -1 the icon color comes from the toolbar theme's primary color, and the previous value
	 * is kept if the theme attribute is missing. Any other value is used directly. The inactive
	 * color is derived from the theme and the icon color and tints the shuffle and repeat
	 * indicators, while the other controls and texts get iconColor.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		// Set action icon colors
		if (toolbarColor == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				this.iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else this.iconColor = toolbarColor;

		// The inactive color starts equal to the icon color, so a missing toolbar theme leaves the
		// indicators looking active.
		this.inactiveIconColor = this.iconColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			this.inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.iconColor);
		}

		// Set play/pause icon colors
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Set track title text color
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.iconColor);
		}

		// Set current time text color
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.iconColor);
		}

		// Set previous / next icon colors
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(this.inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(this.inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Set total time text color
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.iconColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action enabled, the item is pinned to the toolbar and given the share
		// icon. Otherwise it is removed from the menu.
		if (this.showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. Remembering it lets a
		// deferred spinner start now, and later startRefreshAnimation calls expand it directly.
		if (this.needRefreshAction == true)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			// If animation start has been requested, start it now
			if (this.progressStartPending)
			{
				this.startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true. Unhandled ones, and the shuffle choices, go on to the base
		// class, and false is returned only if it also declines.
		boolean consumed = true;
		int itemId = item.getItemId();
		if (itemId == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null, Audio467881.this, this.audioService.getClass());
				startService(intent);
			}
		}
		else if (itemId == R.id.goto_current_track)
		{
			// This item always answers with the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (itemId == R.id.share)
		{
			// Prefers the service's now-playing text plus the URI of a remote current item. Next
			// comes the playlist's current item through getListeningText, and last the app name.
			// Example: service text "Song" on a remote item gives listening_to("Song"), a space
			// and its URI.
			Intent shareIntent = null;
			String nowPlaying = "";

			// Use currently playing track name if available
			if (this.audioService != null && this.audioService.hasTrack())
			{
				// Include track name if available
				String trackName = this.audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
				{
					nowPlaying = this.getString(R.string.listening_to, trackName);
				}

				// Include URL of current track
				AudioItem currentTrack = this.audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + currentTrack.uri;
				}
			}
			// Use latest track from the playlist
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
			{
				AudioItem playlistItem = this.playlist.getCurrentItem();
				nowPlaying = getListeningText(playlistItem);
			}

			// With no text at all, the share falls back to listening_to formatted with
			// AppNameUtils.getName of appNameRes.
			if (nowPlaying.length() == 0)
			{
				String appName = AppNameUtils.getName(this, this.appNameRes);
				nowPlaying = this.getString(R.string.listening_to, appName);
			}

			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
		}
		else if (itemId == R.id.refresh)
		{
			// Save playlist position before it is reloaded
			this.savePlaylistPosition();

			this.expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			// The shuffle choices set the mode without a toast and leave consumed false, so the
			// base class also receives them.
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			this.setShuffleMode(shuffleMode, null); // No toast for menu
			consumed = false;
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			this.setShuffleMode(shuffleMode, null); // No toast for menu
			consumed = false;
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			// Repeat choices act only with a playlist. Without one they pass to the base class.
			if (this.playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				this.setRepeatMode(repeatMode, null); // No toast for menu
			}
			else { consumed = false; }
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (this.playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				this.setRepeatMode(repeatMode, null); // No toast for menu
			}
			else { consumed = false; }
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (this.playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				this.setRepeatMode(repeatMode, null); // No toast for menu
			}
			else { consumed = false; }
		}
		else { consumed = false; }

		if (!consumed)
		{
			consumed = super.onOptionsItemSelected(item);

			if (!consumed)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored modes. A repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = shuffleMenuItem != null ? shuffleMenuItem.getSubMenu() : null;
		if (subMenu != null)
		{
			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
			int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

			MenuItem defaultItem = subMenu.findItem(itemId);
			if (defaultItem != null)
			{
				defaultItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		subMenu = repeatMenuItem != null ? repeatMenuItem.getSubMenu() : null;
		if (subMenu != null)
		{

			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			int itemId = R.id.repeat_mode_off;
			switch (repeatMode)
			{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
			}

			MenuItem defaultItem = subMenu.findItem(itemId);
			if (defaultItem != null)
			{
				defaultItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView, so onPrepareDialog can fill it.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the info task. Both ways of
	 * closing dialog 2 clear showingTrackInfo, so the dialog is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Audio467881.this.showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio467881.this.showingTrackInfo = false;
						}

					})
					.create();
			case 3:

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel acts only while a task runs. removeDialog discards the cached
						// dialog, so the next showDialog(3) creates a new instance.
						if (Audio467881.this.infoTask != null)
						{
							Audio467881.this.infoTask.cancel(true);
							Audio467881.this.infoTask = null;
							Audio467881.this.pendingItem = null;
							Audio467881.this.removeDialog(3);
						}
					}

				});

				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2 it fills each section from the trackInfo fields. For dialog 3 it starts the
	 * fetch for pendingItem: asset metadata, file metadata or live stream stats. Each result
	 * closes dialog 3 and opens dialog 2. A missing pendingItem closes dialog 3 with a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Without the flag or the inflated view, the dialog is shown as the base class
			// prepared it.
			if (this.showingTrackInfo)
			{
				if (this.trackInfoView != null)
				{
					// Title

					TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// A null or empty title shows the track_has_no_title text instead of
						// leaving the line blank.
						textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Listener Info
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										// The scroll is posted so it runs after layout, when the
										// description's height is known.
										scrollView.scrollTo(0, Audio467881.this.trackInfoScrollY);
									}

								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					return;
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = Audio467881.this.pendingItem;
			if (item != null)
			{
				// A non-live item fetches metadata, from the asset file or from its URI. A live
				// stream queries listener stats, but only for a URL that has not failed before.
				if (!item.source.isLive())
				{
					this.pendingItem = item;

					TrackInfoListener listener = new TrackInfoListener()
					{

						@Override
						public void onTrackInfo(TrackInfo info)
						{
							Audio467881.this.removeDialog(3);
							Audio467881.this.infoTask = null;
							Audio467881.this.pendingItem = null;
							Audio467881.this.trackInfoTitle = item.title;
							if (info != null)
							{
								Audio467881.this.trackInfoArtist = info.artist;
								Audio467881.this.trackInfoAlbum = info.album;
								Audio467881.this.trackInfoYear = info.year;
							}
							else
							{
								Audio467881.this.trackInfoArtist = "";
								Audio467881.this.trackInfoAlbum = "";
								Audio467881.this.trackInfoYear = "";
							}
							Audio467881.this.trackInfoShoutcast = "";
							Audio467881.this.trackInfoDescription = item.description;
							Audio467881.this.trackInfoScrollY = 0;
							Audio467881.this.showingTrackInfo = true;
							// The fields must be set before showDialog, whose onPrepareDialog reads them.
							Audio467881.this.showDialog(2);
						}

					};

					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						this.infoTask = task;
						try
						{
							// Asset URIs are relative to the playlist folder. Example: folder "a"
							// and uri "b.mp3" open "a/b.mp3". An empty folder leaves the URI as it
							// is.
							String assetPath = item.uri;
							// A recreated screen prepares its restored dialog before the playlist has loaded
							// again; its assets lie in the folder every playlist of this screen has.
							String folder = this.playlist != null ? this.playlist.folder : "Audio467881/playlist_896189_739462_467881";
							if (folder != null && !"".equals(folder))
							{
								assetPath = folder + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still ends in dialog 2, showing only
							// the title and description.
							e.printStackTrace();
							Audio467881.this.infoTask = null;
							Audio467881.this.pendingItem = null;

							if (Audio467881.this.handler != null)
							{
								Audio467881.this.handler.post(new Runnable()
								{

									@Override
									public void run()
									{
										Audio467881.this.removeDialog(3);
										Audio467881.this.trackInfoTitle = item.title;
										Audio467881.this.trackInfoArtist = "";
										Audio467881.this.trackInfoAlbum = "";
										Audio467881.this.trackInfoYear = "";
										Audio467881.this.trackInfoShoutcast = "";
										Audio467881.this.trackInfoDescription = item.description;
										Audio467881.this.trackInfoScrollY = 0;
										Audio467881.this.showingTrackInfo = true;
										Audio467881.this.showDialog(2);
									}

								});
							}
							return;
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(listener);
						this.infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				else if (Audio467881.this.isNewUrl(item.uri))
				{
					// Store item as pending while connecting
					this.pendingItem = item;

					// This is a live stream. We need to ask the server for stats.
					ListenerStatsTask.ResultListener listener = new ListenerStatsTask.ResultListener()
					{

						// Stats results go through showTrackInfo, which closes dialog 3 and opens
						// dialog 2 on the main thread.
						@Override
						public void onResult(ListenerStats stats)
						{
							Audio467881.this.showTrackInfo(item, stats);
						}

						@Override
						public void onError(String url, int code)
						{
							// Only no-stats and no-server failures are remembered. Other error
							// codes let the same URL be queried again next time.
							switch (code)
							{
								case ListenerStatsTask.ERROR_NOT_STATS:
								case ListenerStatsTask.ERROR_NO_SERVER:
									Audio467881.this.lastFailedUrl = url;
									break;
							}
						}

					};

					// Start get live stream info in background
					ListenerStatsTask task = new ListenerStatsTask(listener);
					this.infoTask = task;
					task.execute(new String[]{item.uri});
				}
				else
				{
					// A URL that failed before skips the network and shows dialog 2 with empty
					// stats.
					this.showTrackInfo(item, ListenerStats.empty());
				}
			}
			else if (Audio467881.this.handler != null)
			{
				// Without a pending item, for example after a cancel, dialog 3 is closed on the
				// main thread with an error toast.
				Audio467881.this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio467881.this.removeDialog(3);
						Toast.makeText(Audio467881.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
	{
		// A background of -1 keeps the current controls background. The accent is always passed on
		// as the icon color.
		if (backgroundColor != -1)
		{
			this.controlsBackgroundColor = backgroundColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(this.controlsBackgroundColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the info task so its listener does not open a dialog on a destroyed activity.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Request 50 returns from the write-settings screen. If the right is now granted and a request
	 * is pending, it goes on to the storage permission step; otherwise the pending request is
	 * dropped. The base class sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (this.canWriteSettings())
				{
					if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1)
					{
						this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
					}
				}
				else
				{
					this.pendingPermissionRequest = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1–3 match the sound types in setSoundWithPermission. A grant applies the sound
	 * to the stored row and a denial does nothing. The pending fields are cleared in every case,
	 * including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, ll);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and player state are saved on every pause, so refreshPlaylistView can
		// reopen at the same row.
		this.savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the dialog texts and flags that onCreate reads back. The scroll offset is written only
	 * while dialog 2 is showing, so otherwise onCreate uses its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Returning to an expandable screen re-expands if the manager's last status was EXPANDED, or
	 * reloads a playlist up to a day old if it was SAVED. Any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio467881_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DEFAULT_PLAYLIST_FILE_AGE);
			}
		}
	}

	/**
	 * The value is 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long DEFAULT_PLAYLIST_FILE_AGE = 86400000L; // 24 hours

	/**
	 * Binds the audio service once per start. bindRequested guards this so playTrackAt and this
	 * method do not both bind. It then registers the three local receivers and refreshes the
	 * controls, which show the idle state until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!Audio467881.this.audioServiceBound && !Audio467881.this.bindRequested)
		{
			Audio467881.this.bindRequested = true;

			Intent intent = new Intent("com.bradador.farruko.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
			bindService(intent, Audio467881.this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register state change source
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bradador.farruko.broadcast.STATE_CHANGED");
			filter.addAction("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradador.farruko.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradador.farruko.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradador.farruko.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// Register ringtone set receiver
		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bradador.farruko.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradador.farruko.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Register playlist manager receiver
		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradador.farruko.Audio467881.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds if a bind was requested, and unregisters the
	 * receivers. The cached views are dropped because the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Ensure playlist is being saved when view goes to background
		if (this.playlistExpandable)
		{
			// Skipping the save while the manager is busy avoids queueing a second write of a
			// playlist the manager may still be replacing.
			if (!Audio467881_PlaylistManager.isSavingOrExpanding(this))
			{
				this.savePlaylistToService();
			}
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (Audio467881.this.bindRequested)
		{
			Audio467881.this.unbindService(Audio467881.this.audioConnection);
			Audio467881.this.audioServiceBound = false;
			Audio467881.this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		// The spinner is stopped because the receiver that would end it is no longer registered.
		this.stopRefreshAnimation();
	}
}
