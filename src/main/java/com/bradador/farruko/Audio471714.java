/*
 * Shows one audio playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * drives playback through an AudioService that it binds in onStart and releases in onStop. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio471714_PlaylistManager. The manager's replies come back as local broadcasts that replace
 * the playlist field and hand the new playlist to the service. The service reports state, position
 * and title through other local broadcasts, while a one-second runnable keeps the seek bar moving
 * during playback. A track's context menu can play, share, cache, show info for, or set the track
 * as ringtone, notification or alarm sound, the last three after a write-settings and storage
 * permission chain. Shuffle and repeat modes are kept in shared preferences and copied to both the
 * activity's playlist and the service's playlist.
 */
package com.bradador.farruko;

import android.Manifest;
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
import android.text.format.DateUtils;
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
 * The activity is its own click, item-click and context-menu listener. onCreate passes this to the
 * control buttons, and refreshPlaylistView passes it three times to the PlaylistAdapter
 * constructor. The adapter calls back onItemClick and onCreateTrackContextMenu with a track index,
 * and that index flows on to playTrackAt or into the context menu item id.
 */
public class Audio471714 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Dialog ids
    private static final int             DIALOG_ID_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs shown with showDialog. Dialog 3 is the progress dialog, and
     * preparing it in onPrepareDialog starts the info fetch. When the fetch ends, dialog 3 is
     * removed and dialog 2 is shown with the gathered fields.
     */
    private static final int             DIALOG_ID_GETTING_TRACK_INFO = 3;
    // Permission request codes
    private static final int             REQUEST_PERMISSION_SET_RINGTONE = 1;
    /**
     * Each permission code from 1 to 3 names one sound type all through the permission flow. It is
     * stored in permissionRequestCode and passed to requestPermissions. setSoundWithPermission and
     * onRequestPermissionsResult switch on it to pick the RingtoneManager type.
     */
    private static final int             REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int             REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult acts only on this code.
     */
    private static final int             REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE = 50;
    // Context menu groups
    private static final int             MENU_ID_GROUP_SET_RINGTONE = 1;
    /**
     * The group id chooses the action in onContextItemSelected, while the menu item id carries the
     * track index. onCreateTrackContextMenu adds only groups 6, 1, 2, 3 and 4, but every group
     * listed here is still handled there.
     */
    private static final int             MENU_ID_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int             MENU_ID_GROUP_SET_ALARM_SOUND = 3;
    private static final int             MENU_ID_GROUP_SHARE_AUDIO_TRACK = 4;
    private static final int             MENU_ID_GROUP_AUDIO_ITEM_INFO = 6;
    private static final int             MENU_ID_GROUP_PLAY_AUDIO_ITEM_CACHE = 11;
    private static final int             MENU_ID_GROUP_ENQUEUE_REQUEST_AUDIO_ITEM = 12;
    private static final int             MENU_ID_GROUP_DEQUEUE_REQUEST_AUDIO_ITEM = 13;
    private static final int             MENU_ID_GROUP_PLAY_AUDIO_ITEM = 14;
    private static final int             MENU_ID_GROUP_PLAY_AUDIO_ITEM_CONTEXT = 15;
    private static final int             MENU_ID_GROUP_PAUSE_REQUEST_AUDIO_ITEM = 16;
    private static final int             MENU_ID_GROUP_STOP_REQUEST_AUDIO_ITEM = 17;
    private static final int             MENU_ID_GROUP_REWIND_REQUEST_AUDIO_ITEM = 18;
    private static final int             MENU_ID_GROUP_UNCACHE_REQUEST_AUDIO_ITEM = 19;

    /**
     * Each of the three receivers is created and registered with localBroadcastManager in onStart.
     * onStop unregisters it and sets it back to null, so a null field means the receiver is not
     * registered and may be registered again.
     */
    private AudioServiceReceiver         audioServiceReceiver;
    private LocalBroadcastManager        localBroadcastManager;
    private SetRingtoneReceiver          setRingtoneReceiver;
    private PlaylistManagerReceiver      playlistManagerReceiver;
    private AudioService                 audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called in onStart or playTrackAt. onStart skips binding when either flag
     * is set, which keeps a single binding at a time. onStop clears both flags.
     */
    private boolean                      serviceBound = false;
    private boolean                      serviceBinding = false;
    /**
     * The activity's current playlist. On connect it is replaced by the service's own instance
     * when the two match, and LOADED or EXPANDED broadcasts replace it with the manager's
     * instance. Code that keeps an older reference can therefore fall out of step with the list
     * and the service.
     */
    private Playlist                     playlist;
    protected RecyclerView               recyclerView;
    protected LinearLayoutManager        layoutManager;
    private ImageButton                  playButton;
    private ImageButton                  pauseButton;
    private SeekBar                      seekBar;
    /**
     * Refreshes the seek bar and current time once a second. It reposts itself on the seek bar
     * only while the service reports playing, so the loop ends on its own after a pause or stop,
     * and updateServiceState starts it again. Posting to the view keeps each run on the UI thread.
     */
    private Runnable                     progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((Audio471714.this.audioService != null) && (Audio471714.this.seekBar != null))
            {
                int position = Audio471714.this.audioService.getCurrentPosition();

                // getCurrentPosition returns -1 when the position is unknown, and the label then
                // shows 0:00 instead of a formatted time.
                if (position != -1)
                {
                    Audio471714.this.seekBar.setProgress(position);
                    Audio471714.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Playback position is not available, so set 0 in the current time TextView
                    Audio471714.this.seekBar.setProgress(position);
                    Audio471714.this.setCurrentTimeText("0:00");
                }

                if (Audio471714.this.audioService.isPlaying())
                {
                    Audio471714.this.seekBar.postDelayed(Audio471714.this.progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * On connect, the service is taken from the ServiceBinder's reference, and the null checks
     * below allow that reference to be empty. The steps run in order: refresh the controls, resume
     * blinking if paused on this playlist, reconcile the two playlists, run a pending auto-play,
     * then redraw the shuffle and repeat icons.
     */
    private ServiceConnection            audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder  binder = (ServiceBinder)iBinder;

            Audio471714.this.audioService = (AudioService)binder.serviceRef.get();
            Audio471714.this.serviceBound = true;

            Audio471714.this.updateServiceState();

            if ((Audio471714.this.audioService != null) && Audio471714.this.isPlayingPlaylist())
            {
                if (Audio471714.this.audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (Audio471714.this.blinkScheduler != null)
                        Audio471714.this.blinkScheduler.start();
                }
            }

            if ((Audio471714.this.playlist != null) && (Audio471714.this.audioService != null))
            {
                Playlist  audioServicePlaylist = Audio471714.this.audioService.getPlaylist();

                // This has three outcomes. A service with no playlist, or an empty one, is given
                // this activity's playlist with auto-play off. A service already on a matching
                // playlist keeps its playlist, and the activity adopts that same instance so the
                // current index and state are shared. A service on some other playlist is left as
                // it is.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    Audio471714.this.audioService.setPlaylist(Audio471714.this.playlist);
                    Audio471714.this.audioService.pendingSeekPosition = 0;
                    Audio471714.this.audioService.setAutoPlay(false);
                }
                else if (Audio471714.this.playlist.matches(audioServicePlaylist))
                {
                    Audio471714.this.playlist = audioServicePlaylist;
                    Audio471714.this.audioService.pendingSeekPosition = 0;
                    Audio471714.this.audioService.setAutoPlay(false);

                    // The adapter still holds the old instance, so it is pointed at the adopted
                    // one to show the service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio471714.this.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }

                // autoPlayTrack comes from the "AutoPlayTrack" intent extra and takes precedence
                // over refreshPending. Both are reset so the play happens only once, even if the
                // connection is made again. Example: extra 2 plays track 2, while an absent extra
                // (-1) with refreshPending true plays track 0.
                if (Audio471714.this.autoPlayTrack >= 0)
                {
                    Audio471714.this.playTrackAt(Audio471714.this.autoPlayTrack);
                    Audio471714.this.autoPlayTrack = -1;
                    Audio471714.this.refreshPending = false;
                }
                else if (Audio471714.this.refreshPending)
                {
                    Audio471714.this.playTrackAt(0);
                    Audio471714.this.refreshPending = false;
                }
            }

            Audio471714.this.updateShuffleIcon(Audio471714.this.getPlaylistMode());
            Audio471714.this.updateRepeatIcon(Audio471714.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            Audio471714.this.serviceBound = false;
        }
    };
    private TextView                     titleView;
    /**
     * True while dialog 2 should show track info. It is saved with the instance state, cleared by
     * the dialog's OK and cancel handlers, and gates the field filling in onPrepareDialog.
     */
    boolean                              showingTrackInfo;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * and the completion and cancel paths clear it. It survives recreation under the key
     * "GettingTrackInfo".
     */
    AudioItem                            pendingInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask                        infoTask;
    private TextView                     currentTimeView;
    private TextView                     totalTimeView;
    private PlayerType                   playerType = PlayerType.STREAM;
    /**
     * Uri of the last live stream whose stats query reported ERROR_NOT_STATS or ERROR_NO_SERVER.
     * hasNewBadHtml compares against it so the query is not repeated for that uri. It is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String                      lastBadHtml;
    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu then
     * starts the animation once it finds the refresh item.
     */
    private boolean                      startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean                      needRefreshAction;
    /**
     * True when Playlist.isExpandable reports it for the track types and files arrays. It selects
     * the load, save and expand path through Audio471714_PlaylistManager instead of building the
     * playlist directly in onCreate.
     */
    private boolean                      playlistExpandable;
    private boolean                      retaining;
    private MenuItem                     refreshMenuItem;
    private static boolean               enabled = true;
    /**
     * Shared checker used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a title may be replaced or cleared, and it survives recreation under
     * "StatusText".
     */
    private String                       statusText;
    /**
     * When true, the next service connection or playlist refresh plays track 0, provided no
     * auto-play track is pending. onCreate resets it.
     */
    private boolean                      refreshPending;
    private int                          lastRotation = -1;
    /**
     * Track index to play once both the service and the playlist are ready; -1 means none.
     */
    private int                          autoPlayTrack = -1;
    private int                          toolbarColor;
    int                                  appNameRes = -1;
    // Track info dialog
    private View               trackInfoView;
    /**
     * Text for the sections of dialog 2. A null or empty value hides that section's heading, rule
     * and text in onPrepareDialog. All of these fields are saved and restored with the instance
     * state, and trackInfoScrollY is the description scroll offset to restore.
     */
    int                        trackInfoScrollY;
    String                     trackInfoTitle;
    String                     trackInfoAlbum;
    String                     trackInfoArtist;
    String                     trackInfoYear;
    String                     trackInfoShoutcast;
    String                     trackInfoDescription;
    // Android M permission handling
    private int                          permissionRequestCode = -1;
    /**
     * While a ringtone, notification or alarm request waits on a permission, permissionRequestCode
     * holds its code (1 to 3) and this field holds the chosen track index. -1 in either means
     * nothing is pending. Both are reset after the request runs, is refused or is cancelled.
     */
    private int                          pendingTrackIndex = -1;
    /**
     * Tint colours for the controls, both replaced by applyThemeColors from the toolbar theme or
     * palette. primaryColor marks the transport controls and active indicators, and secondaryColor
     * marks inactive shuffle and repeat icons.
     */
    private int                          primaryColor = 0xDFFFFFFF;
    private int                          secondaryColor = 0xDFFFFFFF;
    /**
     * Switches for the context menu entries and the share action. onCreateTrackContextMenu and
     * onContextItemSelected both check them, so an entry that is switched off is neither added nor
     * acted on.
     */
    private boolean                      ringtoneMenuEnabled = true;
    private boolean                      notificationMenuEnabled = true;
    private boolean                      alarmMenuEnabled = true;
    private boolean                      shareMenuEnabled = true;
    private boolean                      shareActionEnabled = true;
    /**
     * showToast creates one Toast on first use and then reuses it, so each new message replaces
     * the text of the one on screen instead of stacking.
     */
    private Toast                        toast = null;
    /**
     * Background cache reconciliation. onStop cancels it and clears the field.
     */
    private CacheSyncTask                cacheSyncTask;
    /**
     * On connect, the cache service is stored and told its current file, and a prefetch is started
     * for a file named after this activity. On disconnect, the bound flag and the cache session
     * handle are cleared.
     */
    private ServiceConnection            cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Audio471714_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheSyncHandle = null;
        }
    };
    /**
     * The bound cache service, or null. Context menu actions use it directly when it is set, and
     * otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService            audioCacheService;
    private boolean                      cacheServiceBound;
    private CacheSession                 cacheSyncHandle;
    /**
     * The visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean                      timeBlinkVisible = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it, such as
     * the dialog changes after info fetches, run on the UI thread.
     */
    private final Handler                handler = new Handler();
    /**
     * Each call flips the current-time label between visible and invisible. stopTimeBlink leaves
     * it visible.
     */
    private BlinkHelper                  blinkScheduler = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            // Toggle the current time's visibility to make it blink
            if (Audio471714.this.currentTimeView != null)
            {
                // The label takes the value held before the flip. Starting from false, the first
                // tick hides the label and sets true, the second shows it and sets false, and so
                // on.
                Audio471714.this.currentTimeView.setVisibility(Audio471714.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio471714.this.timeBlinkVisible = ! Audio471714.this.timeBlinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio471714_activity_title);
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event": "Audio" in lower case, followed by the "_event" suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Walks the activity's playlist in the background and brings each cache entry in line with the
     * cache settings and the service's playback. doInBackground reads the activity field, which
     * must be set before execute. It returns true if any entry changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio471714 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean  cleanedUp = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // keepAll reflects whether caching is on, and autoDownload whether queued
                // downloads may start.
                boolean  keepAll = CachePreferences.isCacheEnabled();
                boolean  autoDownload = CachePreferences.canDownload();

                // Check the playlist and release any cache reservations that aren't needed
                if (activity.audioService == null)
                {
                    // With no service, nothing is playing. A pinned entry stays pinned only when
                    // keepAll is on and its file exists; otherwise it is unpinned. An unpinned
                    // entry is touched only if it is DOWNLOADED. The loop checks isCancelled on
                    // each pass, so a cancel ends the walk early. Example: a pinned entry with
                    // keepAll off gets setItemFlag(url, false) and sets cleanedUp.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && (! isCancelled()); i ++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned)
                                {
                                    if (keepAll && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    // Entries that are not downloaded are skipped with continue,
                                    // so they never set cleanedUp.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    // A downloaded entry whose file is kept becomes pinned;
                                    // otherwise its state is reset to NONE.
                                    if (keepAll && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                cleanedUp = true;
                            }
                        }
                    }
                }

                // Check the playlist and adjust the state of any media that's being used or downloaded
                else
                {
                    // The current item comes from the service only when the service is playing
                    // this playlist. Otherwise AudioItem.empty() is used, and because
                    // playingCurrentPlaylist is false, the current-item branches below stay closed
                    // anyway.
                    boolean       playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem     currentItem;

                    if (playingCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); (i < count) && (! isCancelled()); i ++)
                    {
                        AudioItem  item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String  url = item.uri;
                            boolean  current = item.matches(currentItem);

                            if (activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Pins are handled as in the branch above, except that a pinned
                                // entry that is kept here does not count as a change.
                                if (cacheItem.pinned)
                                {
                                    if (! (keepAll && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cleanedUp = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepAll && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);

                                    cleanedUp = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // After the pin pass, a queued entry starts downloading only when
                                // downloads are allowed and the item is cacheable and not live. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // item on this playlist is set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && (! item.source.isLive()))
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (! playingCurrentPlaylist || ! current))
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    cleanedUp = true;
                                }
                            }

                            // Set the cache state for the item we're currently playing, if any, based on the playback state
                            if (playingCurrentPlaylist && current)
                            {
                                // The current item's entry mirrors the service. Playing a stream
                                // gives STREAMING, other playback gives PLAYING, and a pause gives
                                // PAUSED; any other service state leaves the entry as it is. This
                                // runs whether or not the url already had an entry.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        cleanedUp = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        cleanedUp = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    cleanedUp = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(cleanedUp);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean  cleanedUp = (Boolean)result;

            // onPostExecute runs on the UI thread. A cancelled task, or a run that changed
            // nothing, leaves the list as it is.
            if ((! isCancelled()) && cleanedUp && (activity.recyclerView != null))
            {
                RecyclerView.Adapter  initialAdapter = activity.recyclerView.getAdapter();

                if (initialAdapter != null)
                    initialAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Saves the list's scroll position and the playlist's current track and player state on every
     * pause, so refreshPlaylistView can scroll back on return.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retaining = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the return from the system write-settings screen. The result code is not used, and
     * the grant is checked directly instead. If the grant is there and a request is pending, the
     * request continues into setSoundWithPermission, which may still ask for storage permission.
     * Without the grant, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The framework calls this only the first time an id is shown, then reuses that dialog until
     * removeDialog. Dialog 3 is removed at the end of every fetch, so each new showDialog(3)
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog          dialog;

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel stops onPrepareDialog and
                                // onSaveInstanceState from treating the info as still on screen.
                                Audio471714.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio471714.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch: the task is cancelled, the
                // pending item is dropped, and the dialog is removed so the next request builds a
                // new one. With no task running, the cancel only dismisses the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio471714.this.infoTask != null)
                        {
                            Audio471714.this.infoTask.cancel(true);
                            Audio471714.this.infoTask = null;
                            Audio471714.this.pendingInfoItem = null;
                            Audio471714.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs every time a dialog is shown, after onCreateDialog on the first showing. Dialog 2 is
     * filled from the trackInfo fields, and dialog 3 starts the fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // Each section below has a heading, a rule line and a text view. All three are
                // shown together when the section's field is non-empty and set to GONE otherwise,
                // and a missing child view is skipped.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        // An empty or null title shows the track_has_no_title string instead, so
                        // the title row is never blank.
                        view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    View       albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View       albumLineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    View       yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View       yearLineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    View       shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View       shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    View       descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View       descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (view != null)
                        {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore the scroll position if it was saved earlier
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out. It is restored only when a description exists.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Starts fetching info for pendingInfoItem each time the progress dialog is prepared.
            // A live item is queried by ListenerStatsTask only when hasNewBadHtml(url) is true;
            // otherwise the dialog opens with an empty result. A local asset goes through
            // AssetMetadataTask and any other item through FileInfoTask.
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                // The item is captured as final, so the task callbacks below use the item that
                // started the fetch even if the field changes later.
                final AudioItem  item = pendingInfoItem;

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // Example: if lastBadHtml already holds this uri, no query runs and the
                        // dialog opens with ListenerStats.empty(), so only the title and
                        // description show.
                        if (hasNewBadHtml(item.uri))
                        {
                            pendingInfoItem = item;

                            ListenerStatsTask streamTask = new ListenerStatsTask(new ListenerStatsTask.ResultListener()
                            {
                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
                                    if (code == ListenerStatsTask.ERROR_NOT_STATS || code == ListenerStatsTask.ERROR_NO_SERVER)
                                        lastBadHtml = url;
                                }

                                @Override
                                public void onResult(ListenerStats result)
                                {
                                    showTrackInfo(item, result);
                                }
                            });
                            // Stored before execute so a cancel on the progress dialog can reach
                            // the task.
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;

                        // Shared by the asset task and the file task. On a result it removes the
                        // progress dialog, clears the pending state and fills the fields. A null
                        // info leaves artist, album and year empty, which hides those sections.
                        TrackInfoListener  listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                pendingInfoItem = null;
                                infoTask = null;

                                trackInfoTitle = item.title;

                                if (info != null)
                                {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                else
                                {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }

                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                // The text is rebuilt from the fields above when dialog 2 is shown.
                                showingTrackInfo = true;
                                showDialog(DIALOG_ID_TRACK_INFO);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;

                            try
                            {
                                // Assets are opened relative to the playlist folder. Example:
                                // folder F and uri a.mp3 give F/a.mp3, while a null or empty
                                // folder leaves the uri unchanged.
                                String path = item.uri;
                                String folder = playlist.folder;

                                if ((folder != null) && ! "".equals(folder))
                                    path = folder + "/" + path;

                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            }
                            catch (IOException exc)
                            {
                                // If the asset cannot be opened, the dialog still appears with the
                                // title and description only. The work is posted so that the
                                // progress dialog is removed after the current preparation
                                // returns.
                                exc.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            // The text is rebuilt after the fields are set, when dialog 2 is shown.
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_ID_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{ item.uri });
                        }
                    }
                }

                // Also posted, so that removing dialog 3 from inside its own preparation is
                // deferred to a later message on the UI thread.
                if (item == null)
                {
                    // Item was cancelled
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                Toast.makeText(Audio471714.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Each case sets handled when it acts, and any item left unhandled goes to the superclass. The
     * shuffle cases never set handled, so the superclass also sees them after the mode has
     * changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent      intent;
        boolean         handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Refresh saves the scroll state, then asks the playlist manager to rebuild the
                // playlist from the resource arrays. The result arrives as PLAYLIST_EXPANDED.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Playback commands are sent with startService, as intents built from the
                    // action names the service itself supplies.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.share:
            {
                String      nowPlaying = "";
                AudioItem   currentItem;

                // The share text comes first from the service when it has a track, skipping the
                // no_track text, and the uri of a remote item is appended. Otherwise it uses the
                // playlist's current item through getNowPlayingText. If both give nothing, the app
                // name fills the listening_to text. Example: title Song on a remote item gives
                // listening_to applied to Song, then a space and the uri.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String    trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && ! trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);

                    currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }

                String    shareText = nowPlaying;

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppNameUtils.getName(Audio471714.this, appNameRes));

                // Share with any app
                intent = new Intent(Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets the user pick any app that accepts text.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (! handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Each time the menu is prepared, the submenu entry matching the stored shuffle and repeat
     * modes is checked, so the checks also follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem               item;
        SubMenu                submenu;

        if ((item = (menu.findItem(R.id.shuffle_mode))) != null)
        {
            if ((submenu = item.getSubMenu()) != null)
            {
                MenuItem        subitem;
                Playlist.ShuffleMode mode = getPlaylistMode();
                int             menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                if ((subitem = (submenu.findItem(menuId))) != null)
                    subitem.setChecked(true);
            }
        }

        if ((item = (menu.findItem(R.id.repeat_mode))) != null)
        {
            if ((submenu = item.getSubMenu()) != null)
            {
                MenuItem        subitem;
                Playlist.RepeatMode mode = getRepeatMode();
                int             menuId;

                // ONE_TRACK and ALL_TRACKS map to their own entries. OFF, and any other mode,
                // checks repeat_mode_off.
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                }

                if ((subitem = (submenu.findItem(menuId))) != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action on, the item is forced onto the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set. Its reference lets the
        // refresh animation expand and collapse its action view, and a start requested before the
        // menu existed is replayed here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            // The offset of dialog 2 is read live from its ScrollView and saved only while the
            // dialog is shown. Otherwise the key is absent, and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not already running. The START action and
        // the player type extra travel with the bind intent. The bind is skipped while a binding
        // is already done or pending.
        if (! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.bradador.farruko.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive playback state changes from the service
        if (audioServiceReceiver == null)
        {
            // localBroadcastManager is set in onCreate, which runs before onStart. The five
            // actions cover state, now-playing text, position, track change and errors from the
            // service.
            IntentFilter filter = new IntentFilter("com.bradador.farruko.broadcast.STATE_CHANGED");
            filter.addAction("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradador.farruko.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradador.farruko.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradador.farruko.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bradador.farruko.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradador.farruko.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradador.farruko.Audio471714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls up to date at once; this runs again when the service connection
        // completes.
        updateServiceState();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy. Unbinding checks
     * serviceBinding rather than serviceBound. titleView and seekBar are dropped, so they are
     * looked up again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Audio471714_PlaylistManager.isBusy(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If a bind was asked for, connected or not, then unbind it
        if (serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // If the broadcast receivers are still active then unregister them
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Only expandable playlists react here. A manager status of EXPANDED starts a new expansion
     * and returns, while SAVED reloads the file if it is older than a day. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio471714_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it's older than a day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels any info fetch still running, and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A primary of -1 means no colour was found, so the controls bar keeps its colour. The
     * background value goes on to applyThemeColors, where -1 means the colours are read from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int background)
    {
        if (primary != -1)
        {
            toolbarColor = primary;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(background);
    }

    /**
     * Order matters here. localBroadcastManager must be set before onStart registers the
     * receivers. The controls stub must be inflated before the buttons are looked up. Saved state
     * is restored before deciding how to get the playlist, because gettingTrackInfo and
     * showingTrackInfo change the reload age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio471714_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id from its own XML instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            // inflate returns the inflated view, and if that is null the stub is hidden.
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Fields that are already set are kept, and each button found gets this activity as its
        // click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameRes as not yet loaded.
        if (appNameRes == -1)
            appNameRes = AppNameUtils.getNameRes(this);

        boolean   gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote. The keys must match exactly. gettingTrackInfo
        // marks that a track info fetch was in progress when the state was saved.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent      intent = getIntent();

        if (intent != null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // See if the playlist manager is currently restoring the playlist
        if (! Audio471714_PlaylistManager.isLoading(this))
        {
            // When the manager is not loading, an expandable playlist is loaded from its saved
            // file, and any other playlist is built at once from the four resource arrays. While
            // the manager is still loading, nothing is built here and the playlist arrives later
            // by broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio471714_track_types, R.array.Audio471714_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload the saved playlist if it's older than a day, or always while track info is involved
                loadPlaylist(! showingTrackInfo && ! gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is put in front of item uris when tracks are opened as assets, and
                // the id is this class's full name, com.bradador.farruko.Audio471714.
                builder.folder = "Audio471714/playlist_896189_739462_471714";

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio471714_track_files, R.array.Audio471714_track_titles,
                        R.array.Audio471714_track_descriptions, R.array.Audio471714_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags are kept; on a fresh start they are worked out
            // again.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio471714_track_types, R.array.Audio471714_track_files);

            if (Audio471714_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Retrieve the current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The track index is used as the menu item id, so onContextItemSelected can recover it.
        // The info entry is added only when the item exists, and the ringtone entry appears only
        // on devices with a phone radio.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem  item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_GROUP_AUDIO_ITEM_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled)
            {
                if (isPhoneTypeAvailable())
                    menu.add(MENU_ID_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
                menu.add(MENU_ID_GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(MENU_ID_GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(MENU_ID_GROUP_SHARE_AUDIO_TRACK, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int  index;

        // A -1 item id goes straight to the superclass. A group case that breaks without acting
        // still reaches the return true below, so the item counts as consumed. Unknown groups go
        // to the superclass.
        if ((index = item.getItemId()) != -1)
        {
            switch (item.getGroupId())
            {
                case MENU_ID_GROUP_SHARE_AUDIO_TRACK:
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null)
                            {
                                String    shareText = getNowPlayingText(trackItem);

                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppNameUtils.getName(this, appNameRes));

                                // Share with any app
                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }

                    break;
                }

                case MENU_ID_GROUP_SET_ALARM_SOUND:
                {
                    if (alarmMenuEnabled)
                    {
                        // If settings can be written, the sound is set now. Otherwise the user is
                        // first sent to the system write-settings screen, and onActivityResult
                        // resumes with the stored code and index.
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                        else
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);

                        return true;
                    }

                    break;
                }

                case MENU_ID_GROUP_SET_NOTIFICATION_SOUND:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                        else
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);

                        return true;
                    }

                    break;
                }

                case MENU_ID_GROUP_SET_RINGTONE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                        else
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);

                        return true;
                    }

                    break;
                }

                case MENU_ID_GROUP_AUDIO_ITEM_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            boolean isStreaming = trackItem.source.isLive();

                            // pendingInfoItem must be set before showDialog, because
                            // onPrepareDialog for dialog 3 reads it to start the fetch. Left null,
                            // it shows the unable_to_get_track_info toast instead.
                            pendingInfoItem = trackItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }

                    return true;
                }

                case MENU_ID_GROUP_PLAY_AUDIO_ITEM:
                case MENU_ID_GROUP_PLAY_AUDIO_ITEM_CONTEXT:
                {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case MENU_ID_GROUP_PAUSE_REQUEST_AUDIO_ITEM:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause and stop act only when the service holds this playlist and the
                        // index is its current track. Auto-play is turned off first.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }

                    break;
                }

                case MENU_ID_GROUP_STOP_REQUEST_AUDIO_ITEM:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }

                    break;
                }

                case MENU_ID_GROUP_REWIND_REQUEST_AUDIO_ITEM:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean    handled = false;

                        // Rewind seeks the playing track to 0 and resets its cached progress. For
                        // a track that is not current, only the cached progress is reset, which
                        // needs the bound cache service. The list is redrawn to show the new
                        // progress.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.pendingSeekPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.urlAt(index), 0);

                            handled = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // If the item isn't playable then we can still rewind the cached version if there is one
                            audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                            handled = true;
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter  initialAdapter = recyclerView.getAdapter();

                            if (initialAdapter != null)
                            {
                                initialAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                }

                case MENU_ID_GROUP_ENQUEUE_REQUEST_AUDIO_ITEM:
                {
                    if (playlist != null)
                    {
                        AudioItem    trackItem = playlist.getItem(index);

                        // Live and uncacheable items are never queued. With the cache service
                        // bound, the download is queued directly; otherwise a DOWNLOAD intent with
                        // auto-play off starts the service.
                        if ((trackItem != null) && trackItem.isCacheable() && ! trackItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(trackItem.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bradador.farruko.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.bradador.farruko.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }

                    break;
                }

                case MENU_ID_GROUP_DEQUEUE_REQUEST_AUDIO_ITEM:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem    trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            // This needs the bound cache service; without it, the case breaks.
                            audioCacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }

                    break;
                }

                case MENU_ID_GROUP_UNCACHE_REQUEST_AUDIO_ITEM:
                {
                    if (playlist != null)
                    {
                        AudioItem    trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            // Deletion goes directly to the bound service, or through a DELETE
                            // intent when the service is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(trackItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.bradador.farruko.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.bradador.farruko.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }

                    break;
                }

                case MENU_ID_GROUP_PLAY_AUDIO_ITEM_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem    trackItem = playlist.getItem(index);

                        if ((trackItem != null) && trackItem.isCacheable() && ! trackItem.source.isLive())
                        {
                            // The play intent carries everything needed to start the track after
                            // the download: index, player type, playlist id, manager prefix,
                            // title, and a PendingIntent that reloads the saved playlist file.
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // the system does not treat it as an earlier one with the same action
                            // and target.
                            int   requestId = IdGenerator.next();
                            final Playlist   currentPlaylist = playlist;
                            String           title = trackItem.title;

                            Intent playIntent = new Intent("com.bradador.farruko.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_ID", currentPlaylist.id);

                            playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_MANAGER_PREFIX", Audio471714_PlaylistManager.getActionPrefix());

                            if ((title != null) && ! title.isEmpty())
                                playIntent.putExtra("com.bradador.farruko.extra.TITLE", title);

                            Intent loadIntent = Audio471714_PlaylistManager.createLoadIntent(this, "Audio471714_playlist.json");
                            playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent   playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (playPendingIntent != null)
                            {
                                // Download the track and play it once it's available
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    // Without a bound cache service, the same request is sent as a
                                    // DOWNLOAD intent with auto-play on and the play PendingIntent
                                    // attached.
                                    Intent downloadIntent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.bradador.farruko.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.bradador.farruko.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.bradador.farruko.extra.AUTOPLAY_INTENT", playPendingIntent);

                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. expiryAge is the maximum
     * age in milliseconds; onCreate passes either a day or 0. The outcome arrives as one of the
     * broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long expiryAge)
    {
        Intent intent = new Intent("com.bradador.farruko.Audio471714.PlaylistManager.action.LOAD", null, this, Audio471714_PlaylistManager.class);

        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio471714_playlist.json");
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryAge);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent  savePlaylistIntent = new Intent("com.bradador.farruko.Audio471714.PlaylistManager.action.SAVE", null, this, Audio471714_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio471714_playlist.json");

        // The playlist is handed over through the manager's static setter before the SAVE intent
        // is sent.
        Audio471714_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * Hands the manager a playlist built without tracks but carrying the folder, source, modes and
     * id, together with the four resource array ids, and asks it to fill the playlist and then
     * save it. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist()
    {
        Intent  expandPlaylistIntent = new Intent("com.bradador.farruko.Audio471714.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471714_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio471714/playlist_896189_739462_471714";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio471714_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471714_track_files);
        expandPlaylistIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471714_track_titles);
        expandPlaylistIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio471714_track_descriptions);
        expandPlaylistIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471714_track_types);
        expandPlaylistIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio471714_playlist.json");
        expandPlaylistIntent.putExtra("com.bradador.farruko.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example in an empty list, and that is stored as 0. The preferences are private to
            // this activity, and commit writes them synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // If the menu is not built yet, the request is kept in startProgressWhenReady and replayed
        // by onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Clearing the flag also cancels a start that was still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener receives both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Code and index are stored first so the dialog and permission callbacks can find them.
     * Storage permission is checked next. If it is missing, a rationale dialog or a direct request
     * is shown and this call ends, leaving onRequestPermissionsResult to start the service. With
     * the permission held, the code picks the RingtoneManager type; for example, 2 gives
     * TYPE_NOTIFICATION.
     */
    private void setSoundWithPermission(int permission, int index)
    {
        permissionRequestCode = permission;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch  (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored code is used, so the result callback maps back to the
                                // same sound type.
                                ActivityCompat.requestPermissions(Audio471714.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permission);
            return;
        }

        switch (permission)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            {
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
            {
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        Intent          intent;

        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The service is given this activity's playlist before the play intent is
                        // sent. The index is the playlist's current one, or 0 when there is no
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case R.id.prev:
                {
                    // When the service is playing this playlist, it moves between tracks itself.
                    // Otherwise only the playlist's current index moves and the list is redrawn,
                    // with nothing played.
                    if (isPlayingPlaylist())
                    {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter initialAdapter = recyclerView.getAdapter();
                            if (initialAdapter != null)
                                initialAdapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlayingPlaylist())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter  initialAdapter = recyclerView.getAdapter();

                            if (initialAdapter != null)
                                initialAdapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode    mode = getRepeatMode();

                    // Each press moves one step through OFF, ONE_TRACK and ALL_TRACKS, then back
                    // to OFF, with a toast naming the new mode.
                    switch (mode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode    currentMode = getPlaylistMode();

                    // Any mode other than SEQUENTIAL counts as on, so pressing the button then
                    // turns shuffle off.
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The adapter is created once and later only given the new playlist. The saved scroll position
     * is then restored. A pending auto-play track, or failing that a pending refresh starting at
     * track 0, plays only when the service is stopped or is paused on a different playlist. With
     * neither pending, the method returns early.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio471714);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the playlist's scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the row index stored by savePlaylistState, defaulting to the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if ((playlist != null) && (audioService != null))
            {
                if (autoPlayTrack >= 0)
                {
                    Playlist remotePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.matches(remotePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && ! isSame))
                        playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                }
                else if (refreshPending)
                {
                    Playlist remotePlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.matches(remotePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && ! isSame))
                        playTrackAt(0);
                }
                else
                    return;

                refreshPending = false;
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean    result = true;

        // Before API 23, WRITE_SETTINGS is granted at install time, so the runtime check applies
        // only from M onward.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    private void updateServiceState()
    {
        // The seek bar is looked up again on every call because onStop clears it. With no service,
        // or a service on another playlist, the controls reset to an idle state and the blink
        // stops. Otherwise the bar spans the track duration, the title and times are filled in,
        // the one-second updater starts if playing, and a new seek listener is set.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService == null) || ! isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Refresh the track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Show the service's track title if no title is displayed yet
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String time;

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service still plays this
                        // playlist. The time label follows the thumb either way.
                        if (fromUser && (Audio471714.this.audioService != null))
                        {
                            if (isPlayingPlaylist())
                                Audio471714.this.audioService.seekTo(progress);

                            Audio471714.this.setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service is bound and holds a playlist matching the activity's. Most
        // controls use this to decide whether to talk to the service.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String path)
    {
        // Requires the bound cache service and a non-empty path, then checks on disk whether a
        // file exists at the path the cache service gives for it.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private void stopTimeBlink()
    {
        // The label is forced visible after stopping, so a stop in mid-blink does not leave it
        // hidden.
        if ((blinkScheduler != null) && (currentTimeView != null))
        {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible: pause only when playing this playlist, and
        // play in every other case.
        boolean  buttonPlaying = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);

        if (playButton != null)
        {
            if (buttonPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (buttonPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean  hasNewBadHtml(String url)
    {
        // Example: when lastBadHtml equals the uri, this returns false and the stats query is
        // skipped, while a different or first uri returns true. A null uri returns false.
        return (url != null) && ! url.equals(lastBadHtml);
    }

    private void playTrackAt(int index)
    {
        // The playlist's current index is set first, then the item is taken from the adapter.
        // Nothing is sent unless that item exists and the service is bound. titleView is cleared
        // so the next setTrackTitle finds the view again. If the connection is not up, the play
        // intent is also used to bind.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            if (! serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateServiceState();
            }
        }
    }

    private void requestWriteSettingsPermission(int request, int trackIndex)
    {
        permissionRequestCode = request;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens this package's page in the system write-settings screen. The
                        // result comes back to onActivityResult with code 50.
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:" + "com.bradador.farruko");

                        manageIntent.setData(packageUri);
                        startActivityForResult(manageIntent, Audio471714.REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean isPhoneTypeAvailable()
    {
        // Defaults to true when no telephony manager is available; only PHONE_TYPE_NONE gives
        // false.
        boolean    result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int    phoneType = telephonyManager.getPhoneType();

            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The track index stored before the request picks the track. Both pending fields are reset
        // afterward, whether or not the permission was granted.
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private String getNowPlayingText(AudioItem item)
    {
        String    text;

        // Builds a share line for one item. Example: title Song, artist A, no album and year 1999
        // give "Song (A, 1999)", and a remote item then gets a space and its uri. With no title,
        // the uri alone is used, and a null item gives an empty string. The result always passes
        // through the listening_to format.
        if (item != null)
        {
            String   itemName = item.title;
            String   itemArtist = item.artist;
            String   itemAlbum = item.album;
            String   itemYear = item.year;

            if ((itemName != null) && (itemName.length() > 0))
            {
                text = itemName;

                boolean   haveArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean   haveAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean   haveYear = (itemYear != null) && (itemYear.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    String    descrip;

                    descrip = " (";

                    if (haveArtist)
                    {
                        descrip += itemArtist;

                        if (haveAlbum)
                            descrip += ", " + itemAlbum;

                        if (haveYear)
                            descrip += ", " + itemYear;
                    }
                    else if (haveAlbum)
                    {
                        descrip += itemAlbum;

                        if (haveYear)
                            descrip += ", " + itemYear;
                    }
                    else if (haveYear)
                    {
                        descrip += itemYear;
                    }

                    descrip += ")";

                    text += descrip;
                }

                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            }
            else
            {
                String    url = item.uri;

                if ((url != null) && (url.length() > 0))
                    text = item.uri;
                else
                    text = "";
            }
        }
        else
            text = "";

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Shows info for a live item. The pending item and task are cleared at once, and the dialog
     * work is posted to the handler. Only a result other than ListenerStats.empty() adds the stream
     * title and the listener and bitrate lines. Artist, album and year are always blanked.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats result)
    {
        pendingInfoItem = null;
        infoTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // != compares references, so only the very object that empty() returns here
                    // counts as empty.
                    if (result != null && result != ListenerStats.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0)
                        {
                            // Example: title Station with stream title Song gives Station, two
                            // line separators, then Song.
                            trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online. The lines give the status,
                        // current with unique listeners, peak, max and bitrate, each built from
                        // its own format string.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackTitle(String message)
    {
        // statusText is stored even when the view is not found, so the title can still be saved
        // and restored later.
        statusText = message;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(message);
    }

    private SharedPreferences  getPrefs()
    {
        // A named preferences file for the shuffle and repeat modes. Scroll position and track
        // state go through getPreferences instead, which is tied to this activity class.
        return getSharedPreferences("com.bradador.farruko.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
    {
        // Changes both the activity's playlist and the service's playlist, then redraws the icon,
        // stores the mode name under PLAYLIST_MODE and shows the message if there is one.
        // Switching to SHUFFLE reshuffles, while switching to SEQUENTIAL only changes the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service's playlist too unless it shares its source with ours
                if (playlist == null ? true : ! servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
        ImageView  image = (ImageView)findViewById(R.id.indicator_shuffle);

        if (image != null)
        {
            // SHUFFLE keeps whatever drawable is already set and only tints it with the active
            // colour.
            switch (newMode)
            {
                case SEQUENTIAL:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        // Follows the same steps as setPlaylistMode, for repeat: service, playlist, icon, the
        // REPEAT_MODE preference and an optional toast.
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null)
        {
            switch (newMode)
            {
                case OFF:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode    mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // The stored enum name decides the mode, with OFF when nothing is stored. The fallback
            // to the playlist or service below runs only when getPrefs returns null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode    mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void startSetRingtoneService(int index, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, valid index, item not
        // live, and for ringtones a phone radio. Each failure shows its own toast. Example: a
        // ringtone request on a device with PHONE_TYPE_NONE gives unable_to_set_ringtone_on_wifi,
        // while a notification sound on the same device goes ahead.
        String  cardState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(cardState))
        {
            if (playlist != null)
            {
                AudioItem  item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    if (! item.source.isLive())
                    {
                        if (isPhoneTypeAvailable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bradador.farruko.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int    resId;

        // Only the three RingtoneManager types used here have names; any other value throws
        // IllegalArgumentException.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw(new IllegalArgumentException("Invalid type: " + soundType));
            }
        }

        return getString(resId);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int background)
    {
        // With -1, the primary colour comes from the toolbar theme, and it stays as it was if no
        // theme is set. The secondary colour is an inactive form of the primary taken from the
        // same theme, or equals the primary without one. Transport buttons and labels get the
        // primary, and the shuffle and repeat indicators get the secondary.
        if (background == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                background = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = background;
            }
        }
        else
        {
            primaryColor = background;
        }

        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // If the service already holds a playlist and neither sameAs nor matches links it to the
        // new one, the service is left alone. When they match, the new playlist's current index is
        // set to the service's current track. The service's state is copied onto the new playlist
        // before it is handed over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist  audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.prepareComparison();

                if (! audioServicePlaylist.sameAs(playlist))
                {
                    // The service is playing another playlist; leave it alone
                    if (! audioServicePlaylist.matches(newPlaylist))
                        return;

                    int  audioServiceIndex = audioServicePlaylist.getCurrentIndex();

                    // Example: a service index of 3 whose item is the service's current item keeps
                    // 3. Otherwise the current item is searched for, first by item and then by
                    // uri; if both fail, the index stays -1 and the new playlist's index is not
                    // changed.
                    if ((audioServiceIndex == -1) || ! AudioItem.isSameTrack(audioServicePlaylist.getItem(audioServiceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem  currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioServiceIndex = newPlaylist.indexOf(currentItem);

                            if (audioServiceIndex == -1)
                                audioServiceIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            audioServiceIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(audioServiceIndex))
                        newPlaylist.setCurrentIndex(audioServiceIndex);
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String state;

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (! isPlayingPlaylist())
                return;

            if ("com.bradador.farruko.broadcast.STATE_CHANGED".equals(action))
            {
                state = intent.getStringExtra("com.bradador.farruko.extra.STATE");
                intent.getIntExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);

                // The state extra is a PlaybackState name. Preparing resets the time and shows
                // pause, Playing calls updateServiceState to restart the updater, Paused starts
                // the blink, and Stopped resets the bar and time and clears any title other than
                // no_track. The list is redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (Audio471714.this.audioService != null)
                            Audio471714.this.setTrackTitle(Audio471714.this.audioService.getNowPlayingText());

                        Audio471714.this.updatePlayPauseButtons(true);

                        Audio471714.this.stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        Audio471714.this.setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        Audio471714.this.updateServiceState();
                        Audio471714.this.updatePlayPauseButtons(true);
                        Audio471714.this.stopTimeBlink();
                        break;
                    }

                    case Paused:
                    {
                        Audio471714.this.updatePlayPauseButtons(false);

                        if (blinkScheduler != null)
                            blinkScheduler.start();

                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)Audio471714.this.findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        Audio471714.this.setCurrentTimeText("0:00");

                        Audio471714.this.updatePlayPauseButtons(false);
                        Audio471714.this.stopTimeBlink();

                        if ((Audio471714.this.statusText != null) && ! Audio471714.this.statusText.equals(Audio471714.this.getString(R.string.no_track)))
                        {
                            Audio471714.this.setTrackTitle("");
                        }

                        break;
                    }
                }

                // Refresh the track list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.bradador.farruko.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0.
                    int seekPosition = intent.getIntExtra("com.bradador.farruko.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String  nowPlayingText = intent.getStringExtra("com.bradador.farruko.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string. A non-empty text is blanked when the
                // service is stopped and a title other than no_track is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // Clear the title if playback is stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (Audio471714.this.statusText != null) && ! Audio471714.this.statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                Audio471714.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.bradador.farruko.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.bradador.farruko.extra.ERROR_MESSAGE");

                // The error message replaces the track title, and a missing message changes
                // nothing.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String      action = intent.getAction();

            if ("com.bradador.farruko.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bradador.farruko.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles replies from the playlist manager. For both LOADED and EXPANDED, serviceFollowsPlaylist
     * is worked out before the playlist field is replaced, so it reflects whether the service had
     * no playlist or matched the old one. Moving it below the assignment would compare the service
     * against the new playlist instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String           action = intent.getAction();
            boolean serviceFollowsPlaylist;

            if ("com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                serviceFollowsPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode    repeatMode = getRepeatMode();
                Playlist.ShuffleMode  playbackOrder = getPlaylistMode();

                Playlist managerPlaylist = Audio471714_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    // The stored modes replace whatever the loaded playlist carried, so
                    // preferences win over the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    // When the service had no playlist or was following the old one, it is
                    // switched to the new instance, even if attachPlaylistToService returned
                    // early.
                    if (serviceFollowsPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    updateServiceState();

                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkScheduler != null)
                                blinkScheduler.start();
                        }
                    }
                }
            }
            else if ("com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist, the playlist is rebuilt from the resource arrays.
                Audio471714.this.expandPlaylist();
            }
            else if ("com.bradador.farruko.Audio471714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                serviceFollowsPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode    repeatMode = getRepeatMode();
                Playlist.ShuffleMode  playbackOrder = getPlaylistMode();

                Playlist managerPlaylist = Audio471714_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceFollowsPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.bradador.farruko.Audio471714.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String    errorType = intent.getStringExtra("com.bradador.farruko.PlaylistManager.extra.STATUS");

                if (errorType != null)
                {
                    // Only ERROR_EXPANDING needs action here, which is stopping the refresh
                    // animation; load and save errors change nothing.
                    switch (PlaylistStatus.valueOf(errorType))
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }
}
