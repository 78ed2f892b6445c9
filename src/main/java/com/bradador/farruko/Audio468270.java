/*
 * Shows one audio playlist in a RecyclerView under a control bar, and drives playback through a
 * bound AudioService by sending it action intents such as play, pause, stop, previous and next.
 * The playlist is either built at once from array resources or, when those tracks need expanding,
 * loaded or expanded by Audio468270_PlaylistManager; its local broadcasts install the new list and
 * hand it to the service. The fields playlist and audioService are the shared state, and
 * isPlayingCurrentPlaylist decides whether service broadcasts and controls apply to this screen.
 * Row context menus offer track info, setting a ringtone, notification or alarm sound after the
 * needed permissions, sharing, and cache actions through AudioCacheService. onStart binds the
 * service and registers the receivers, onStop undoes both and saves the playlist, and shuffle and
 * repeat modes persist in a preference file.
 */
package com.bradador.farruko;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.PorterDuff;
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
 * Listens to the control-bar buttons itself, and to PlaylistAdapter for row taps and row context
 * menus, so all three paths end in the methods below.
 */
@SuppressWarnings("deprecation")
public class Audio468270 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// request codes
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as the ringtone action type and as the storage-permission request
	 * code, so onRequestPermissionsResult can tell which sound type to set. Code 50 tags the
	 * system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Obtained from the binder in playerConnection.onServiceConnected and set to null in
	 * onDestroy. It is null until the first bind completes, so every use checks it first.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * Filled in by cacheConnection. While it is null, the cache actions in onContextItemSelected
	 * fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;

	// dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
	 * it every time it is shown.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys in the getPrefs file that hold enum names; getShuffleMode and getRepeatMode turn them
	 * back into enums with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	// receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart and unregistered and set to null in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO, filled by onPrepareDialog, and read by
	 * onSaveInstanceState to capture the scroll position.
	 */
	private View trackInfoView;
	/**
	 * Built on the thread that constructs the activity; lookup callbacks post dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and current-time text, then posts itself again after 1000 ms for as
	 * long as the service reports playing. refreshControls starts it, and the chain ends at the
	 * first run after playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// set progress
					int progress = audioService.getCurrentPosition();
					// A position of -1 means the service has none; -1 is still passed to the bar,
					// which the ProgressBar clamps to its minimum, and the text is forced to 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					// keep updating
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Remember which sound type and which row a ringtone action is for while the permission
	 * dialogs or the settings screen are open. The value -1 means nothing is pending, and each
	 * outcome resets both fields.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * The list this screen shows. It can be replaced by the service's own copy on bind, or by the
	 * manager's result on a load or expand broadcast.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;

	// settings
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set once bindService has been called, so onStart does not bind twice and onStop knows it
	 * must unbind.
	 */
	private boolean serviceStartRequested = false;
	/**
	 * On connect, takes the service from the binder, refreshes the controls, reconciles playlists,
	 * and then runs any auto-play that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The cast assumes the service's onBind returns a ServiceBinder.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshControls();

			// Resumes the blinking time when the service is already paused on this playlist, for
			// example after the screen was recreated.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// sync up playlists
			if (playlist != null && audioService != null) {
				Playlist fromService = audioService.getPlaylist();
				// When the service holds a non-empty list, this screen adopts it only if it
				// matches its own list and otherwise leaves both alone. When the service has no
				// list or an empty one, the service is given this screen's list.
				if (fromService != null && fromService.size() != 0) {
					// adopt the service's copy when it holds the same playlist
					if (playlist.matches(fromService)) {
						// Using the service's own object means the rows show the service's current
						// index and player state.
						playlist = fromService;
						// Clears any pending seek and turns auto-play off on the service after the
						// list is attached.
						audioService.pendingSeekPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(fromService);
						}
					}
				} else {
					// otherwise pass the playlist we've found to the service
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
					audioService.setAutoPlay(false);
				}

				// The track index from the launching intent takes priority over
				// startPlaybackPending. Each is used once and then cleared, but only when a
				// playlist already exists; otherwise refreshPlaylistView handles them after
				// loading.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// update modes
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect, keeps the cache service and hands it two cache file names, one through
	 * setCurrentFile and one through prefetch.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetch("Audio468270_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache session is dropped along with the connection.
			cacheSession = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
		// Each tick flips currentTimeView between visible and invisible; stopTimeBlink makes it
		// visible again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Obtained in onCreate; onStart and onStop register and unregister receivers on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * True when the track arrays must be expanded by the playlist manager rather than read
	 * directly; it is kept in saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; when true, track 0 starts once both the service and the playlist
	 * are ready.
	 */
	private boolean startPlaybackPending;
	/**
	 * Records a request to spin the refresh item made before the options menu existed;
	 * onCreateOptionsMenu starts the spin and clears it.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh item stays in the options menu.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configurationChanging;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// view references
	private ImageButton playButton;
	/**
	 * The view fields are looked up lazily with findViewById. onStop sets trackTitleView and
	 * seekBar to null so they are looked up again afterwards.
	 */
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * String resource for the app's name, used for fallback share text; -1 means not looked up
	 * yet.
	 */
	int defaultTitleId = -1;
	/**
	 * The row whose info is being fetched. It is saved in instance state so a recreated screen can
	 * repeat the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Url of the last live stream whose listener-stats lookup failed with ERROR_NOT_STATS or
	 * ERROR_NO_SERVER; isNewHtml skips a repeat lookup for it.
	 */
	volatile String lastBadHtml;
	/**
	 * The texts shown in DIALOG_TRACK_INFO; an empty or null value hides that section. All of them
	 * are saved and restored so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while the info dialog is up; OK and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The last text given to setTrackTitle; other methods compare it with the no_track string
	 * before overwriting it.
	 */
	private String statusText;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	private boolean timeVisible = false;

	/**
	 * One Toast is reused, so quick mode changes replace its text rather than stacking messages.
	 */
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors, which runs in onCreate and
	 * onToolbarSwatchReady.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Dispatches on the clicked view's id; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Hands the current list to the service again before playing, so the service plays this
		// screen's list even if it was on another one. It then asks the service to play the list's
		// current index with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.pendingSeekPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the index defaults to 0.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, the service moves to the previous track.
			// Otherwise only the local selection moves and the rows are redrawn, and no playback
			// starts.
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, persists the choice and shows a short toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the action in its group id and the row position in its item id, which
	 * onContextItemSelected decodes. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item.
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs a phone radio; hasTelephony also answers true when there is no
			// TelephonyManager.
			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stores the action and row, then either starts the ringtone service at once if storage
	 * writing is granted, or asks for the permission. If the user should see a rationale, a
	 * confirm dialog comes first; OK requests the permission, and Cancel or dismissing forgets the
	 * pending action.
	 */
	private void startRingtoneAction(int actionType, final int position) {
		permissionRequestCode = actionType;
		permissionTrackIndex = position;

		boolean requestIt = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
		if (requestIt) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio468270.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				// The action type is the request code, so onRequestPermissionsResult knows the
				// sound type and reads the row from permissionTrackIndex.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionType);
			}
		} else {
			// Maps the action type to its RingtoneManager type; the pending fields are then
			// cleared because nothing is left waiting.
			switch (actionType) {
				case REQUEST_WRITE_STORAGE_RINGTONE:
					startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_NOTIFICATION:
					startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_ALARM:
					startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio468270_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Class names of parent screens, read from an array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Runs on return from the system write-settings screen. If writing is now allowed and an
	 * action is pending, it goes through startRingtoneAction, which still checks storage
	 * permission. Otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					startRingtoneAction(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		// Every result, including request code 50, is also passed to the base class.
		super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id is the row position set in onCreateTrackContextMenu, and the group id selects
	 * the action. An id of -1 and any unknown group go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Changing system sounds needs the write-settings grant first. Without it the settings
			// screen is opened, and the action continues in onActivityResult.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						startRingtoneAction(REQUEST_WRITE_STORAGE_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, id);
					}
				}
				return true;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						startRingtoneAction(REQUEST_WRITE_STORAGE_NOTIFICATION, id);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, id);
					}
				}
				return true;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						startRingtoneAction(REQUEST_WRITE_STORAGE_ALARM, id);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, id);
					}
				}
				return true;

			// Builds share text for the chosen row and falls back to the app's name when the text
			// comes out empty. Errors are shown as toasts and nothing is shared.
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String shareThis = buildNowPlayingText(audioItem);
							if (shareThis.length() == 0) {
								shareThis = getString(R.string.listening_to, AppNameUtils.getName(this, defaultTitleId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareThis);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			// Only stores the item and shows the progress dialog; onPrepareDialog starts the
			// actual lookup when the dialog is prepared.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// The result is not used here; onPrepareDialog asks the same question
						// again.
						audioItem.source.isLive();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			// Applies only to cacheable items that are not live. It builds a play intent for this
			// row that carries the playlist id, the manager prefix, the title and a pending intent
			// that reloads the saved playlist file. The cache service gets the play intent along
			// with the download request.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						// IdGenerator supplies fresh request codes so each PendingIntent is
						// distinct; PendingIntents that differ only in extras would otherwise be
						// treated as the same one.
						int requestId = IdGenerator.next();

						Playlist parentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.bradador.farruko.audio.action.PLAY", null, Audio468270.this, AudioService.class);

						playIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
						if (parentPlaylist != null) {
							playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_ID", parentPlaylist.id);
						}
						playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_MANAGER_PREFIX", Audio468270_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.bradador.farruko.extra.TITLE", title);
						}

						Intent loadIntent = Audio468270_PlaylistManager.createLoadIntent(Audio468270.this, "Audio468270_playlist.json");
						playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio468270.this, IdGenerator.next(), loadIntent, 0));

						// ok, now we've got our intent, put it in a pending intent
						PendingIntent pendingIntent = PendingIntent.getService(Audio468270.this, requestId, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								// download the item and play it when done
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								// With no bound cache service, the same request goes as an intent
								// with AUTOPLAY true and the pending intent attached.
								Intent cacheIntent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.bradador.farruko.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.bradador.farruko.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.bradador.farruko.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio468270.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			// Queues a download without playing, with the same cacheable and not-live conditions
			// as group 11.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bradador.farruko.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.bradador.farruko.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				return true;

			// Cancelling needs a bound cache service; with none, nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

			// Both groups simply play the row.
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop apply only when the row is the current track of the list the service
			// is playing.
			case 16:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.pendingSeekPosition = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio468270.this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;

			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.pendingSeekPosition = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio468270.this, audioService.getClass());
					startService(stopIntent);
				}
				return true;

			// Restarts a track. For the service's current track it seeks to 0 and also resets the
			// saved cache progress; for any other row it resets the cache progress only. The rows
			// are redrawn if either happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean ok = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.pendingSeekPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.urlAt(id), 0);
						}
						ok = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.urlAt(id), 0);
						ok = true;
					}

					if (ok) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bradador.farruko.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio468270_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout; if
		// inflation returns null the stub is hidden.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The fixed-size hint lets the list skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = AppNameUtils.getNameRes(this);
		}

		// True when restored state shows the info dialog or a lookup in progress; it selects the
		// age limit for loading the saved playlist below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			// This key and the others must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts back the title text that was on screen before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file, whose
		// broadcast then installs it, and any other list is built from the four arrays right away.
		// When the manager is already busy, the screen waits for its broadcast and only restores
		// the spinner.
		if (!Audio468270_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio468270_track_types, R.array.Audio468270_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// reload the file if it was saved on disk; any age is accepted while track info is shown
				long maxAge = !showingTrackInfo && !trackInfoPending ? (60 * 60 * 24 * 1000L) : 0L;
				loadPlaylist(maxAge);
			} else {
				// The builder reads files, titles, descriptions and types from parallel array
				// resources. The class name as id lets later comparisons recognise this screen's
				// list.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.folder = "Audio468270/playlist_896189_739462_468270";
				Playlist.PlaylistBuilder builder = pb.addTracks(this, R.array.Audio468270_track_files, R.array.Audio468270_track_titles, R.array.Audio468270_track_descriptions, R.array.Audio468270_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start computes them
			// again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio468270_track_types, R.array.Audio468270_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio468270_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // allow volume keys to work outside activity

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);

		// Records the current rotation, if a default display exists.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take the colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogIndex) {
		switch (dialogIndex) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(dialogIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position first, because the expanded list will be installed in a
			// new adapter state.
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Prefers the service's now-playing text, skipping the no_track placeholder, and adds
			// the uri for remote items. For example "Song" with a remote item becomes the
			// listening_to text for "Song" followed by a space and the uri. Without a service
			// track it uses the last selected row of this list, and as a last resort the app's
			// name.
			case R.id.share:
				String shareThis = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareThis = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (shareThis.length() > 0) {
							shareThis += " ";
						}

						shareThis += nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// try the last-played item
					shareThis = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareThis.length() == 0) {
					shareThis = getString(R.string.listening_to, AppNameUtils.getName(this, defaultTitleId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareThis);
				startActivity(intent);

				handled = true;
				break;

			// The shuffle entries leave handled false, so after the mode changes the item is also
			// passed to the base class.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio468270.this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		saveListState();

		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int dialogIndex, Dialog dialog) {
		super.onPrepareDialog(dialogIndex, dialog);

		if (dialogIndex == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its text;
						// ScrollView clamps scrollTo to its content, so an earlier scroll would
						// land at 0.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogIndex == DIALOG_GETTING_TRACK_INFO) {
			// Live streams get listener stats; asset items get metadata read from the packaged
			// file; any other item gets a FileInfoTask on its uri. Each path ends by removing the
			// progress dialog and showing DIALOG_TRACK_INFO.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					// Only the most recent stream whose lookup failed with code -1 or -3 is remembered.
					// Any other stream, or this one after a different failure, is queried again.
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						ListenerStatsTask lookup = new ListenerStatsTask(new ListenerStatsTask.ResultListener() {
							/**
							 * Passes the listener stats for the captured item to showTrackInfo.
							 */
							@Override
							public void onResult(ListenerStats stats) {
								showTrackInfo(audioItem, stats);
							}

							/**
							 * On failure, only codes -3 and -1 record the url in lastBadHtml, so it isn't
							 * queried again; all others are ignored.
							 */
							@Override
							public void onError(String url, int code) {
								switch (code) {
									case ListenerStatsTask.ERROR_NOT_STATS:
									case ListenerStatsTask.ERROR_NO_SERVER:
										lastBadHtml = url;
										return;
									default:
										return;
								}
							}
						});
						infoTask = lookup;
						// The task runs in the background and reports through onResult or onError.
						// After a remembered failure, the next request for the same url goes
						// straight to the empty-stats dialog.
						lookup.execute(new String[]{audioItem.uri});
						return;
					}

					// With empty stats, setTrackInfoFromStats shows only the item's title and
					// description.
					showTrackInfo(audioItem, ListenerStats.empty());
					return;
				}

				pendingTrackItem = audioItem;

				// Shared by the asset and file tasks. A null TrackInfo still shows the dialog,
				// with blank artist, album and year.
				TrackInfoListener callback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						// The progress dialog is removed before the info dialog is shown, so the
						// two are never up at once.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						infoTask = null;
						pendingTrackItem = null;
						trackInfoTitle = audioItem.title;
						if (trackInfo != null) {
							trackInfoArtist = trackInfo.artist;
							trackInfoAlbum = trackInfo.album;
							trackInfoYear = trackInfo.year;
						} else {
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
						}
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};

				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					infoTask = assetTask;

					try {
						String asset = audioItem.uri;
						// A recreated screen prepares its restored dialog before the playlist has loaded
						// again; its assets lie in the folder every playlist of this screen has.
						String folder = playlist != null ? playlist.folder : "Audio468270/playlist_896189_739462_468270";
						// For example, folder "a/b" and asset "x.mp3" give "a/b/x.mp3"; a null or
						// empty folder leaves the asset name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = audioItem.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
					return;
				}

				FileInfoTask fileInfoTask = new FileInfoTask(callback);
				infoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{audioItem.uri});
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed and a message says the track info is unavailable.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							// Dialog 3 is closed before the message shows.
							Toast.makeText(Audio468270.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// mark the menu items
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				boolean sequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
				MenuItem subItem = shuffleModeMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF, and any mode not listed below, selects the repeat-off entry.
				int selectedItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem subItem = repeatModeMenu.findItem(selectedItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio468270_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 60 * 60 * 24 * 1000 = 86,400,000 ms.
				long maxAge = 60 * 60 * 24 * 1000; // one day
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		boolean requestBind = !serviceBound && !serviceStartRequested;
		if (requestBind) {
			serviceStartRequested = true;

			// BIND_AUTO_CREATE creates the service if it is not already running; the START action
			// and player type 0 travel with the bind intent.
			Intent playIntent = new Intent("com.bradador.farruko.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bradador.farruko.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bradador.farruko.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bradador.farruko.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bradador.farruko.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio468270_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Setting these to null forces a fresh findViewById after the screen comes back.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bradador.farruko.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bradador.farruko.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies playlist-manager results. LOADED and EXPANDED install the new list with the
		 * current modes, sync the service and redraw, and NOT_LOADED starts an expansion. An ERROR
		 * stops the spinner only for ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because matches(playlist) must compare
				// against the old list. It is true when the service has no list or is on the old
				// one, and only then is the service switched to the new list.
				boolean serviceOnOldPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio468270_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// update the service playlist
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					// A loaded list is saved again here. The EXPANDED branch does not save, since
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (serviceOnOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
					refreshControls();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceOnOldPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio468270_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// update the service playlist
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (serviceOnOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing, currently
			} else if ("com.bradador.farruko.Audio468270.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.bradador.farruko.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf throws IllegalArgumentException for text that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Keeps the controls in step with the service, and ignores everything while the service is
		 * not on this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// don't update progress if this intent's playlist isn't being used
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.bradador.farruko.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.bradador.farruko.extra.STATE");
				intent.getIntExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws for anything
				// else, including null.
				switch (AudioService.PlaybackState.valueOf(newState)) {
					// A new track is starting, so the title is taken from the service, the pause
					// button is shown and the time is reset.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Clears the title after a stop unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bradador.farruko.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.bradador.farruko.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.bradador.farruko.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, any
				// real text is blanked unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.bradador.farruko.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.bradador.farruko.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bradador.farruko.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Reconciles the cache service's entry for every row with whether its file still exists
		 * and with what the service is playing, stopping early once cancelled. It reads all state
		 * through the activity field, which must be set before execute, and returns a Boolean
		 * saying whether anything changed; onPostExecute then redraws the rows unless the task was
		 * cancelled.
		 */
		Audio468270 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean anyChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isCacheEnabled = CachePreferences.isCacheEnabled();
				boolean isPrefetchEnabled = CachePreferences.canDownload();
				if (activity.audioService != null) {
					// make sure to keep the currently-playing item in a sensible state
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentTrack);
							if (activity.audioCacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A pinned entry loses its flag when caching is off or its file is
								// gone.
								if (cacheItem.pinned) {
									if (!(isCacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										anyChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									}
									anyChanged = true;
								}

								// make sure the item is in an appropriate state
								CacheItem.CacheState cacheState = cacheItem.state;
								// Entries left QUEUED are queued again when prefetching is
								// allowed. Entries marked PLAYING or STREAMING that are no longer
								// the current track of the playing list become STOPPED.
								if (isPrefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
									anyChanged = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (isPlayingPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
									}
									anyChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}
						}
					}
				} else {
					// check to see if the file still exists; if it doesn't, then the metadata should be removed
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (activity.audioCacheService.hasEntry(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// Without a service only file validity matters. Valid pinned
								// entries and non-DOWNLOADED unpinned entries are skipped; every
								// other entry counts as a change.
								if (cacheItem.pinned) {
									if (isCacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isCacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									}
								}
								anyChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(anyChanged);
		}

		@Override
		protected void onPostExecute(Object o) {
			// Redraws only when something changed and the task was not cancelled.
			Boolean anyChanged = (Boolean) o;
			if (!isCancelled() && anyChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isNewHtml(final String uri) {
		// False for a null uri and for the url stored in lastBadHtml; any other url is looked up.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFileValid(String fileName) {
		// Valid means a bound cache service, a non-empty name, and a file at the cache service's
		// path for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "Title (details)" with only the parts present, in artist, album, year order; for
		// example title T, artist A, no album and year Y give "T (A, Y)". Remote items add a space
		// and the uri. An item with no title falls back to its uri, and a null item to an empty
		// string. The result is always wrapped in the listening_to string.
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// append the known details in parentheses, e.g. "Title (Artist, Album, Year)"
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}

				text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private void setTrackInfoFromStats(AudioItem audioItem, ListenerStats stats) {
		// Stats other than ListenerStats.empty(), compared by reference, add the stream title to
		// the title after two line separators, plus an online or offline line, current and unique
		// listeners, peak, maximum and bitrate lines. Otherwise only the item's title and
		// description are set. Artist, album and year are always cleared.
		String statsText;
		if (stats != null && stats != ListenerStats.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = stats.getStreamTitle().length() > 0 ? audioItem.title + separator + separator + stats.getStreamTitle() : audioItem.title;

			// Any non-zero online value counts as online.
			statsText = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
			statsText += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator;
			statsText += getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator;
			statsText += getString(R.string.metadata_max_listeners, stats.maxListeners) + separator;
			statsText += getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			statsText = "";
		}

		trackInfoShoutcast = statsText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
		// Clears the lookup fields at once, then posts the dialog swap through the handler, so it
		// runs in the handler's queue even when called from a task callback.
		infoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfoFromStats(audioItem, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the service's current track selected in
		// it. If the service's list differs from the screen's list and does not match newPlaylist,
		// it returns without changing the service. A service with no list simply gets newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The static prepareComparison call is made before sameAs is used.
				Playlist.prepareComparison();
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// keep the service's current track selected in the new playlist
					int offset = servicePlaylist.getCurrentIndex();
					if (offset == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(offset), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							offset = newPlaylist.indexOf(currentTrack);
							if (offset == -1) {
								offset = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							offset = -1;
						}
					}
					if (newPlaylist.isValidIndex(offset)) {
						newPlaylist.setCurrentIndex(offset);
					}
				}
				// Copies the service's playback state so the rows show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.pendingSeekPosition = 0;
		}
	}

	private void requestWriteSettingsPermission(final int actionType, final int position) {
		// Asks for confirmation, then opens the system screen that lets this package change system
		// settings; its result arrives in onActivityResult with request code 50. Cancel or
		// dismissing forgets the pending action.
		permissionRequestCode = actionType;
		permissionTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.bradador.farruko"));
						startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Sets the mode on both the local list and the service's list, shuffling the local one
		// first. The service's list is shuffled only when its order already differs from the local
		// one, or when there is no local list, so one shared list is not shuffled twice. The
		// choice is committed to preferences and the optional toast is shown.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Sets the mode on the service and on the local list, updates the icon, persists the mode
		// and shows the optional toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
		// The same listener serves both buttons; callers tell them apart by the button constant.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelCallback)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. Playing counts only while the service is on
		// this playlist; for example, playing=true with the service on another list still shows
		// play.
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only tints the current icon with the primary colour; every other mode resets the
		// shuffle icon and tints it with the inactive colour.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS uses the normal icon in the primary
		// colour, and OFF uses it in the inactive colour.
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(Audio468270.this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators() {
		// Both modes come from preferences, so the indicators can be updated before a playlist or
		// service exists.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// The gate for most UI updates: true only with a service and a local list that matches the
		// service's list.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	private void applyThemeColors(int swatchDarkColor) {
		// With -1 the primary colour comes from the toolbar theme; if there is no toolbar theme,
		// primaryColor keeps its previous value. The inactive colour is then derived from the
		// primary one, and every control is tinted with one of the two.
		if (swatchDarkColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				swatchDarkColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				primaryColor = swatchDarkColor;
			}
		} else {
			primaryColor = swatchDarkColor;
		}

		inactiveColor = primaryColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	private void startSetRingtoneService(final int position, final int type) {
		// Checks in order that external storage is mounted, that a playlist exists, that the row
		// is valid, that the item is not live and, for ringtones, that the device has telephony;
		// each failure shows its own toast. When all pass, it sends the item, the playlist folder
		// and the RingtoneManager type to SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(Audio468270.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(Audio468270.this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.bradador.farruko.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(Audio468270.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Audio468270.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio468270.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio468270.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		// Looks up the view on first use; with no view the text is dropped.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void playTrack(int position) {
		// Selects the row, then starts it only when the adapter has an item there and the service
		// exists. It hands the list to the service, sends play with the index, and binds if needed
		// or otherwise refreshes the controls.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem newTrackItem = adapter != null ? adapter.getItem(position) : null;
		if (newTrackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingSeekPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Setting the field to null forces setTrackTitle and refreshControls to look the title
			// view up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetProgress() {
		// Puts the bar at 0 and the text at 0:00, looking up the seek bar if it is not held yet.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private static String getEventName() {
		// Returns "audio_event": the base word lower-cased plus "_event".
		String base = "Audio";
		return base.toLowerCase() + "_event";
	}

	private String getTypeLabel(int type) {
		// Only the three RingtoneManager types have labels; any other type throws
		// IllegalArgumentException.
		int stringResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringResId);
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when no view is found, so the text survives into saved state.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private SharedPreferences getPrefs() {
		// A named preference file holding the two modes; saveListState and refreshPlaylistView use
		// getPreferences instead.
		return getSharedPreferences("com.bradador.farruko.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored name defaults to SEQUENTIAL, and valueOf throws if the file holds an unknown
		// name. The playlist, service and SEQUENTIAL fallbacks run only when no preferences object
		// is returned.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode, with OFF as the default and last fallback.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void saveListState() {
		// Stores the first fully visible row, or 0 when none is fully visible, plus the list's
		// player state and current index, which refreshPlaylistView reads back.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) { // no items completely visible
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static setLoadedPlaylist rather than in the
		// intent, so it must be set before the SAVE request starts.
		Intent saveIntent = new Intent("com.bradador.farruko.Audio468270.PlaylistManager.action.SAVE", null, this, Audio468270_PlaylistManager.class);
		saveIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio468270_playlist.json");
		Audio468270_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startRefreshAnimation() {
		// without a menu item yet, remember to start once the menu is created
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		// Always clears refreshSpinning, so a spin requested before the menu existed is cancelled
		// too.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	private void expandPlaylist() {
		// Seeds the manager with an empty list carrying the folder, modes and id, then passes the
		// four array resources and the file name and asks it to save after expanding. The result
		// comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
		Intent expandIntent = new Intent("com.bradador.farruko.Audio468270.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio468270_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio468270/playlist_896189_739462_468270";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Playlist emptyPlaylist = builder.build();
		Audio468270_PlaylistManager.setLoadedPlaylist(emptyPlaylist);
		expandIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468270_track_files);
		expandIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468270_track_titles);
		expandIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468270_track_descriptions);
		expandIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468270_track_types);
		expandIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio468270_playlist.json");
		expandIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		Intent loadIntent = new Intent("com.bradador.farruko.Audio468270.PlaylistManager.action.LOAD", null, this, Audio468270_PlaylistManager.class);
		loadIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio468270_playlist.json");
		loadIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// Restores visibility so the time is not left hidden partway through a blink.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasTelephony() {
		// Any phone type other than PHONE_TYPE_NONE counts, and so does a missing
		// TelephonyManager.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before Android M there is no per-app write-settings grant, so the answer is true.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private void refreshControls() {
		// With the service on this playlist, enables seeking and fills the title, times and
		// duration; the title is replaced only when it is missing or shows no_track, so other text
		// stays. Otherwise it disables the bar, resets everything to 0:00 and no_track, and
		// redraws the rows.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// enable all the controls
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Dragging seeks the service only while it plays this list; the time text follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// disable all the controls
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		// Creates the adapter on the first call and swaps the list into it afterwards, then
		// scrolls back to the row stored by saveListState. A pending auto-play starts only when
		// the service is stopped, or paused on another list; the pending flags are cleared whether
		// it starts or not.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, Audio468270.this, Audio468270.this, playlist, R.layout.audio_list_row_audio468270);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
				if (canStart) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				startPlaybackPending = false;
			} else if (startPlaybackPending) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
				if (canStart) {
					playTrack(0);
				}

				startPlaybackPending = false;
			}
		}
	}
}
