/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, sending play, pause, stop, next and previous as service intents. onStart binds the
 * service and registers three local broadcast receivers, and onStop undoes both; the receivers
 * turn service state, position and text changes and playlist-manager results into control and list
 * updates. The playlist is built from resource arrays or loaded and expanded by
 * Audio467914_PlaylistManager, and is exchanged through that class's static current playlist. Most
 * controls reach the service only while isPlayingPlaylist holds. Long-press actions set sounds,
 * share, show track info and manage cached downloads.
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
 * Implements View.OnClickListener for the transport, shuffle and repeat buttons wired in onCreate,
 * plus the two PlaylistAdapter listeners for row taps (onItemClick) and long-press menus
 * (onCreateTrackContextMenu, answered in onContextItemSelected). refreshList constructs the
 * adapter with this activity passed for those roles.
 */
public class Audio467914 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Nearly every method checks
     * it for null, because commands can only be sent while a service instance is held.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only once the connection callback runs, while bindRequested turns
     * true as soon as bindService is called. onStart uses bindRequested to avoid binding twice,
     * and onStop uses it to decide whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    /**
     * The activity's own playlist. On connect it is replaced by the service's instance when the
     * two match, and after a load or expand broadcast by the manager's playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next controls and for the title and time text.
     * applyThemeColors overwrites this starting value when a swatch color or a toolbar theme
     * exists, and derives secondaryColor from it there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These four gate both the long-press menu entries in onCreateTrackContextMenu and their
     * handling in onContextItemSelected; the class never assigns them after initialization.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed.
     */
    private boolean showShareAction = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be replaced or cleared,
     * and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * True when the resource track list needs expanding by the playlist manager; it drives saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item. When false, onCreateOptionsMenu removes the item and
     * refreshItem stays null, so startRefresh can then only record the request.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records that startRefresh ran before the menu existed; onCreateOptionsMenu replays
     * startRefresh when it sees this, and stopRefresh clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * autoPlayTrack holds the AutoPlayTrack intent extra, with -1 meaning none. It is consumed
     * once the playlist and the service are both available, in either refreshList or the
     * connection callback, and it takes precedence over autoPlayFirst, which starts track 0.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private boolean retaining;
    /**
     * String resource for the app name used in the fallback share text; it stays -1 until onCreate
     * resolves it through AppNameUtils.
     */
    int appNameRes = -1;
    /**
     * These fields hold what DIALOG_TRACK_INFO shows. onPrepareDialog reads them, the lookup
     * callbacks fill them, and onSaveInstanceState and onCreate carry them across recreation so
     * the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * reset it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is running or about to run. onContextItemSelected sets it before
     * showing DIALOG_PROGRESS, whose prepare step starts the lookup from it. It is parcelled in
     * onSaveInstanceState so a restored progress dialog can resume.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url whose listener-stats lookup last failed with one of the two codes handled in onError.
     * isNewUrl returns false for it, so that url gets empty stats instead of another lookup.
     * volatile makes a write from the listener visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Sound request waiting for a permission answer. pendingType is 1 for ringtone, 2 for
     * notification or 3 for alarm, and pendingIndex is the track position; both are -1 when
     * nothing is pending. They survive the settings round trip and are reset on every decline,
     * cancel or completion.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * On connection, takes the service instance and refreshes the controls, then reconciles the
     * playlists. A matching service playlist is adopted, an empty one is given ours, and a
     * different non-empty one is left alone. Pending autoplay requests run afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // serviceRef.get() may yield null, so the code below checks audioService again before
            // using it, although serviceBound is set either way.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so isPlayingPlaylist here still compares
            // the service with the activity's current playlist.
            updateControls();
            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // display, which would otherwise only start on a Paused broadcast.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // When the service already plays a matching playlist, its instance replaces
                    // ours so the list shows the service's current index and state. Autoplay is
                    // turned off so the adoption itself starts nothing.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service has no playlist of its own, so give it ours
                    audioService.setPlaylist(playlist);
                    // The seek position is reset and autoplay turned off, so handing over the
                    // playlist prepares it without starting playback.
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack wins over autoPlayFirst, and both are cleared after one use so a
                // later reconnect does not start playback again. This branch plays whatever state
                // the service is in, whereas refreshList only autoplays when the service is
                // stopped or paused on another playlist.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators come from the stored preferences via getShuffleMode and
            // getRepeatMode, so they show the saved modes even when the service holds another
            // playlist.
            applyRepeatAndShuffle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On connect it points the service at a cache data file and
     * prefetches this activity's own cache file; on disconnect it drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Audio467914_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }

    };

    /**
     * Builds the share text for one item: the title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then, for remote items, a space and the uri. With no
     * title, only the uri is used. For example, title "Song" with an empty artist, album "Live"
     * and year "1999" gives "Song (Live, 1999)". The result always passes through the listening_to
     * format, even for a null item, which formats an empty string.
     */
    private String nowPlayingText(AudioItem audioItem)
    {
        String msg = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if ((artist != null) && (artist.length() > 0))
                {
                    hasArtist = true;
                }

                if ((album != null) && (album.length() > 0))
                {
                    hasAlbum = true;
                }

                if ((year != null) && (year.length() > 0))
                {
                    hasYear = true;
                }

                // The parentheses appear only when at least one extra is present. Entries are
                // joined with ", " starting from the first present one, so a lone year gives
                // "Title (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items also carry their uri after a space, so the shared text names where
                // the audio comes from.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                msg = title;
            }
            else
            {
                // Without a title, the uri alone is used; if that is also empty, msg stays empty.
                String uri = audioItem.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    msg = audioItem.uri;
                }
            }
        }

        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Entry point for setting a track as a sound once write-settings access is confirmed. It
     * records the request in pendingType and pendingIndex, then needs WRITE_EXTERNAL_STORAGE. If
     * that is missing, it either explains with a dialog first or asks at once, using the type as
     * the request code so onRequestPermissionsResult can tell the three kinds apart. If it is
     * granted, it calls setSound right away and clears the pending fields.
     */
    private void requestSound(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:  // OK
                                // pendingType serves as the request code, carrying 1, 2 or 3 to
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio467914.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            // Both cancel and any other button drop the pending request, so a
                            // later permission result has no track to act on.
                            case DialogInterface.BUTTON_NEGATIVE:  // Cancel
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Maps the request type to the RingtoneManager constant; a type outside 1 to 3 does
            // nothing except clear the pending fields below.
            switch (type)
            {
                case 1: // ringtone
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Reconciles the cache service's per-uri entries with the playlist and the player's state off
     * the main thread. It returns whether any entry changed, so onPostExecute can refresh the list
     * once. It reads its data through the activity field and checks isCancelled between items, so
     * the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Audio467914 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean cacheActive = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.canDownload();
                AudioItem currentItem = null;

                // Without a player, only file consistency is checked. Pinned entries whose file is
                // gone are unpinned; unpinned DOWNLOADED entries are pinned when the file exists
                // and reset to NONE when it does not.
                if (activity.audioService == null)
                {
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A pinned entry with its file present needs no change and skips
                                // the changed flag. Caching being disabled counts as not cached,
                                // so pins are dropped in that case.
                                if (cacheItem.pinned)
                                {
                                    boolean isCached = (cacheActive && Audio467914.isCachedFile(activity, cacheItem.fileName));

                                    if (isCached)
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Unpinned entries in any state other than DOWNLOADED are left
                                    // untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    boolean isCached = (cacheActive && Audio467914.isCachedFile(activity, cacheItem.fileName));

                                    if (isCached)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached for every entry that was altered, so a single touched
                                // uri is enough to make onPostExecute refresh the list.
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With a player, the current item is taken from the service only when both
                    // playlists match; otherwise the selection check below compares each row
                    // against AudioItem.empty().
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    if (isSamePlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isSelected = audioItem.matches(currentItem);

                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem.CacheState state;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean updateList = false;

                                // Same pin and DOWNLOADED consistency rules as the no-player
                                // branch. Here, however, a pinned entry with its file present
                                // continues to the state checks below instead of skipping them.
                                if (cacheItem.pinned)
                                {
                                    boolean isCached = (cacheActive && Audio467914.isCachedFile(activity, cacheItem.fileName));

                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = (cacheActive && Audio467914.isCachedFile(activity, cacheItem.fileName));

                                    if (isCached)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateList = true;
                                }

                                state = cacheItem.state;

                                // With automatic downloading allowed, QUEUED entries are handed to
                                // the download queue, except uncacheable items and live sources.
                                if (autoCache && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive())
                                    {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isSamePlaylist || !isSelected)
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updateList = true; // selected item is no longer playing
                                    }
                                }

                                if (updateList)
                                {
                                    changed = true;
                                }
                            }

                            // The selected row's state is rewritten from the service on each pass:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves it as set above. This runs even for uris without a
                            // cache entry.
                            if (isSamePlaylist && isSelected)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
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
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread; the adapter is notified only when the task was not
            // cancelled and something changed.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                // notify anyone who needs to know
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service is held, the path is non-empty, and a file exists at the
     * service's cached location for that path. The sync task uses it to validate pins and
     * downloads.
     */
    static boolean isCachedFile(Audio467914 activity, String path)
    {
        return (activity.audioCacheService != null) && (path != null) && (path.length() > 0) && new File(activity.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Handles the audio service's local broadcasts registered in onStart. Every action is ignored
     * unless the service currently holds this activity's playlist, so playback started from
     * another screen does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.bradador.farruko.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.bradador.farruko.extra.STATE");
                intent.getIntExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws for
                // null or an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Preparing shows the pause button, stops any blinking and resets progress and
                    // time to zero, while the title takes the service's now-playing text.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // onStop sets seekBar to null, so it may need to be found again here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is cleared on stop unless it already shows the no_track text,
                        // which is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Paused starts the time display blinking; Playing and Preparing stop it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }

                        break;
                    }

                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                }

                // After any state change the rows are redrawn, so their playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bradador.farruko.broadcast.POSITION_CHANGED".equals(action))
            {
                // Progress update
                if (seekBar != null)
                {
                    // A missing extra reads as 0 and moves the bar to the start.
                    int seekPosition = intent.getIntExtra("com.bradador.farruko.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.bradador.farruko.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the current title is the
                // no_track string, in which case the new text is shown.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.bradador.farruko.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bradador.farruko.broadcast.ERROR".equals(action))
            {
                // Errors replace the title; a broadcast without a message leaves the title
                // unchanged.
                String errorMsg = intent.getStringExtra("com.bradador.farruko.extra.ERROR_MESSAGE");

                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles results from the playlist manager service. A load or expand result replaces the
     * playlist, a failed load triggers an expand, and an expand failure stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no playlist or holds one matching ours, and only then is the service
                // given the new playlist below.
                boolean playlistMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The modes come from the stored preferences before the swap, so the loaded
                // playlist keeps the user's shuffle and repeat choice rather than whatever was
                // saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio467914_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistOverride may carry the service's current track index over into
                    // the new playlist before the list is rebuilt from it.
                    applyPlaylistOverride(playlist);
                    refreshList();
                    applyRepeatAndShuffle();
                    // Saved back at once, so the stored file records the modes just applied.
                    savePlaylist();

                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    // Refreshes the seek bar and buttons in case the service is already playing
                    // this playlist, and restarts the blink if the service is paused on it.
                    updateControls(); // in case we're already playing
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so the track list is built from the resource
                // arrays through an expand request.
                expandPlaylist();
            }
            else if ("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Performs the same replacement as PLAYLIST_LOADED but does not save here, since
                // expandPlaylist asks the manager to save after expanding. The refresh indicator
                // is stopped whether or not a playlist arrived.
                boolean playlistMatch = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio467914_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistOverride(playlist);
                    refreshList();
                    applyRepeatAndShuffle();

                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                stopRefresh();
            }
            else if ("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
                // an unknown name. Only an expand failure has a visible effect: it ends the
                // refresh indicator.
                String status = intent.getStringExtra("com.bradador.farruko.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to its json file. The playlist is
     * handed over through the manager's static current playlist, so it must be set before the
     * service intent is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bradador.farruko.Audio467914.PlaylistManager.action.SAVE", null, this, Audio467914_PlaylistManager.class);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio467914_playlist.json");
        Audio467914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences for
     * refreshList to scroll back to. With a playlist, it also stores the player state name and the
     * current index. Called from onPause and before a manual refresh.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentIndex == RecyclerView.NO_POSITION)
            {
                currentIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                final SharedPreferences.Editor ed = preferences.edit();

                if (ed != null)
                {
                    ed.putInt("listIndex", currentIndex);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode name from the shared preferences file, defaulting to OFF when
     * none is set; valueOf throws for a stored name that is not a RepeatMode constant. The
     * playlist, service and OFF fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        final SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for the shuffle mode, which is stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        final SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Named preferences file holding the repeat and shuffle modes; it is distinct from the
     * activity's own getPreferences store used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bradador.farruko.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gives the RecyclerView an adapter for the current playlist, creating it on the first call
     * and otherwise swapping its data, then scrolls to the saved row. Pending autoplay then runs,
     * but only when the service is stopped, or paused on a different playlist, so running playback
     * is not interrupted. autoPlayTrack is cleared even when it was not played.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467914);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Already has adapter. Just update the data.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(0);
                }
            }
            else
            {
                // No autoplay is pending, so nothing more needs doing.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Asks the playlist manager to build the full track list from the resource arrays. First an
     * empty playlist carrying the folder, the stored modes and the class name as id is published
     * as the manager's current playlist. The resource ids go in the intent, and the manager is
     * asked to save afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * which stops the refresh indicator started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bradador.farruko.Audio467914.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467914_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio467914/playlist_896189_739462_467914";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio467914_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467914_track_files);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467914_track_titles);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467914_track_descriptions);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467914_track_types);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio467914_playlist.json");
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Tints the shuffle indicator: primaryColor for SHUFFLE, which leaves the drawable as it is,
     * and secondaryColor with the default shuffle drawable for SEQUENTIAL or any other mode.
     */
    private void setShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color = secondaryColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, stores it under
     * PLAYLIST_MODE, updates the icon and optionally shows a toast. Turning SHUFFLE on reorders
     * the activity's playlist immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        // The service's playlist is reshuffled only when there is no local playlist or its order
        // differs from the local one, so an order that already matches the freshly shuffled local
        // playlist is kept.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // See if we have to re-shuffle the service playlist
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        setShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Chooses the repeat drawable and tint. OFF shows the plain repeat icon in secondaryColor,
     * ONE_TRACK the repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in
     * primaryColor. The final setColorFilter call below decides the tint.
     */
    private void setRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            int color = primaryColor;

            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its
     * playlist. The local playlist, the icon and the stored REPEAT_MODE follow, then an optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        setRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * The gate for most playback commands and for every service broadcast: true only with a
     * service held, a local playlist, and the service's playlist matching it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load the saved json playlist, passing how old it may be. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void reloadPlaylist(long maxAgeMillisecs)
    {
        // start reload process
        Intent intent = new Intent("com.bradador.farruko.Audio467914.PlaylistManager.action.LOAD", null, this, Audio467914_PlaylistManager.class);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio467914_playlist.json");
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Below Android M no special permission is needed, so the result is true; from M on, the
     * system's canWrite answer decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Treats a missing TelephonyManager as telephony being present; only a phone type of NONE
     * counts as no phone. Used to hide and to refuse the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tman == null) || (tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Explains why write-settings access is needed. On OK it opens the system screen for this
     * package with request code 50, which onActivityResult uses to resume the pending request; any
     * other answer clears it.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:  // OK
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.bradador.farruko"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:  // Cancel
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, so callers switch on the button id. The cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sends one track to SetRingtoneService as the given RingtoneManager type. It requires mounted
     * external storage, a valid track index, a non-live source, and telephony for ringtones; each
     * failure shows a long toast instead. The service receives the item, the playlist folder and
     * the type.
     */
    private void setSound(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            int msgId;

            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        String soundName = getSoundName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony can set notification and alarm sounds, but not
                    // ringtones.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bradador.farruko.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                else
                {
                    msgId = R.string.error_could_not_get_selected_item;
                }
            }
            else
            {
                msgId = R.string.error_no_playlist;
            }

            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        }
        else
        {
            String soundName = getSoundName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name for a RingtoneManager type, used in the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type)
    {
        int msgId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(msgId);
    }

    /**
     * Keeps one Toast and replaces its text, so repeated taps on shuffle or repeat update a single
     * message instead of queueing several. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Polls the service position once and, while the service is playing, posts itself again after
     * 1000 ms, so the loop ends by itself once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the current-time view lazily and caches it; nothing happens if the layout has none.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so checks against it still see the
     * latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Moves the local playlist to the position, hands the whole playlist to the service with
     * autoplay off and a zero seek, and sends the play action with TRACK_INDEX. The item is looked
     * up through the adapter, so nothing is sent before refreshList has installed one, and nothing
     * at all without a service.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes the next updateControls take the title from
                // the service, since that check includes titleView being null.
                titleView = null;

                // If the connection has not come up yet, a bind with the same intent is requested;
                // otherwise the controls are refreshed at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    // Update UI to reflect current player state
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while this activity's playlist is playing. In every other
        // case play is visible and pause is gone, so exactly one of the two appears.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist, the bar is enabled, sized to the duration, positioned, given a seek
     * listener, and polled through progressRunnable while playing. Otherwise everything resets to
     * zero and no_track, blinking stops, and the rows are redrawn.
     */
    private void updateControls()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // Audio is available, but may not be playing.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached, no
                    // text was set, or the title shows no_track, so an error or a cleared title is
                    // not overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // nothing loaded. Reset to beginning
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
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
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only when both the helper and the view exist. The view is made visible again because
     * the blink may have stopped while the view was hidden.
     */
    private void stopBlink()
    {
        if ((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for null and for the url recorded after a failed stats lookup, so that url is not
     * queried again. For example, after a failure on url u, isNewUrl(u) is false, while any other
     * non-null url gives true.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    // Updates the shuffle and repeat indicators from the stored modes
    private void applyRepeatAndShuffle()
    {
        setShuffleIcon(getShuffleMode());
        setRepeatIcon(getRepeatMode());
    }

    // Hands the new playlist to the service, carrying over the current track position when it is the same playlist
    private void applyPlaylistOverride(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // When the service's playlist is not the same as ours, the new playlist is
                // accepted only if it matches the service's, and it then inherits the service's
                // current track. A service playlist that is the same as ours passes straight to
                // the handover and keeps only the player state.
                Playlist.prepareComparison();

                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the playing item is searched for in the new playlist,
                    // first as an item and then by uri, giving -1 when none is found or nothing is
                    // playing.
                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the new playlist reports the service's current
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist, when its playlist is the same as ours, or
            // when the new one matches it; the seek position is reset in each case.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Finishes a live-stream info lookup. It clears the task fields, then, on the handler's
     * thread, closes the progress dialog, fills the info fields from the listener stats and shows
     * DIALOG_TRACK_INFO. Missing or empty stats give just the item title with no stream section.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats result)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    String desc = "";

                    if ((result != null) && (result != ListenerStats.empty()))
                    {
                        String nl = System.getProperty("line.separator");

                        // A non-empty stream title is appended after a blank line, so title
                        // "Radio" with stream title "News" becomes "Radio", two line separators,
                        // then "News".
                        trackInfoTitle = (result.getStreamTitle().length() > 0) ? audioItem.title + nl + nl + result.getStreamTitle() : audioItem.title;
                        // Status, current and unique listeners, peak, maximum and bitrate each
                        // take one line; any non-zero online value counts as online.
                        desc = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners)
                                + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is now granted, the
     * pending request continues through requestSound, which still checks storage permission;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingIndex != -1))
                {
                    requestSound(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Chooses the accent colors and tints the controls. A swatch of -1 means no palette color, so
     * the toolbar theme's primary color is used if that theme exists; otherwise primaryColor keeps
     * its previous value. secondaryColor, used for the shuffle and repeat indicators, equals
     * primaryColor unless the toolbar theme supplies an inactive variant.
     */
    private void applyThemeColors(int swatchPrimaryColor)
    {
        // Set the colors depending on the values found in the theme
        if (swatchPrimaryColor == -1)
        {
            // No palette override, so see if there is a toolbar_theme
            int replaceableThemeId = ThemeUtils.getAttrResourceId(this, com.bradador.farruko.R.attr.toolbar_theme);

            if (replaceableThemeId != 0)
            {
                // Use the theme's primary color for song titles and other tinted icons
                Context themedContext = ThemeUtils.getThemedContext(this, replaceableThemeId);
                primaryColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else
        {
            // Use swatch palette color for song titles and other tinted icons
            primaryColor = swatchPrimaryColor;
        }

        // By default, use primaryColor for secondary items, unless toolbar_theme is being used
        secondaryColor = primaryColor;
        int replaceableThemeId = ThemeUtils.getAttrResourceId(this, com.bradador.farruko.R.attr.toolbar_theme);

        if (replaceableThemeId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, replaceableThemeId);
            // Compute the theme's secondary color from the primary color we chose
            secondaryColor = ThemeUtils.getInactiveColor(themedContext, primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);

        if (time != null)
        {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);

        if (total != null)
        {
            total.setTextColor(primaryColor);
        }
    }

    /**
     * Created during construction, so it posts to the thread that built the activity; the lookup
     * results use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        // Each run flips the current-time view between visible and invisible, giving a blink while
        // playback is paused; stopBlink restores visibility.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The views below are found lazily by the setters and by updateControls; onStop nulls
     * titleView and seekBar so they are looked up again.
     */
    private boolean titleBlinkVisible = false;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Dispatches the transport and indicator buttons by view id. Play, pause and stop go to the
     * service whenever one is held. Previous and next go to the service only while it plays this
     * playlist, and otherwise just move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int buttonId = view.getId();

        if (buttonId == R.id.play)
        {
            // The playlist is handed over again before playing, with a zero seek position.
            if (audioService != null)
            {
                Intent intent;
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Even if the service is already playing, send a play intent, because the playlist has changed.
                intent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (buttonId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.prev)
        {
            // If the service is not playing this playlist, previous only moves the local current
            // index and redraws the rows; no sound is started.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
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
        else if (buttonId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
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
        else if (buttonId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat)
        {
            // Cycles the stored repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items are added in onCreateTrackContextMenu with the track position as item id and the
        // action as group id.
        int trackPosition = item.getItemId();

        // NO_POSITION is passed to the superclass unchanged.
        if (trackPosition == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        boolean isHandled = false;
        int groupId = item.getGroupId();

        // Groups 1 to 4 and 6 are added by onCreateTrackContextMenu; the other groups are also
        // handled here. Most branches return true directly. Only a successful
        // download-with-autoplay and groups 14 and 15 break out to the analytics calls at the end.
        switch (groupId)
        {
            // For the three sound groups, write-settings access comes first; requestWriteSettings
            // resumes through onActivityResult, and requestSound then checks storage access. A
            // disabled feature still consumes the item.
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSound(1, trackPosition);
                    }
                    else
                    {
                        requestWriteSettings(1, trackPosition);
                    }

                    return true;
                }

                return true;

            case 2: // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSound(2, trackPosition);
                    }
                    else
                    {
                        requestWriteSettings(2, trackPosition);
                    }

                    return true;
                }

                return true;

            case 3: // alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSound(3, trackPosition);
                    }
                    else
                    {
                        requestWriteSettings(3, trackPosition);
                    }

                    return true;
                }

                return true;

            case 4: // share
            {
                // Shares the item's listening text as plain text; a missing playlist or item shows
                // a toast instead.
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackPosition);

                        if (audioItem != null)
                        {
                            String msg = nowPlayingText(audioItem);

                            // Falls back to the app name when the formatted text is empty.
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AppNameUtils.getName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }

                return true;
            }

            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        // Recorded before showDialog, because onPrepareDialog for DIALOG_PROGRESS
                        // reads it to start the lookup.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                return true;
            }

            case 11: // download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackPosition);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // so a new download does not reuse or replace the play intent of an
                        // earlier one.
                        int downloadCode = IdGenerator.next();
                        PendingIntent playIntent = null;
                        PendingIntent loadIntent = null;
                        Playlist autoplayPlaylist = playlist;
                        String title = audioItem.title;
                        Intent actionIntent = new Intent("com.bradador.farruko.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix, the title when present, and a PendingIntent that can load
                        // the saved playlist.
                        actionIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", trackPosition);
                        actionIntent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);

                        if (autoplayPlaylist != null)
                        {
                            actionIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_ID", autoplayPlaylist.id);
                        }

                        actionIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_MANAGER_PREFIX", Audio467914_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            actionIntent.putExtra("com.bradador.farruko.extra.TITLE", title);
                        }

                        // Allow the action to load the playlist
                        Intent playlistLoadIntent = Audio467914_PlaylistManager.buildLoadIntent(this, "Audio467914_playlist.json");
                        // The load intent gets its own request code from IdGenerator for the same
                        // reason.
                        loadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        actionIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        playIntent = PendingIntent.getService(this, downloadCode, actionIntent, 0);

                        if (playIntent != null)
                        {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the same request is started as a DOWNLOAD intent with
                            // autoplay on and the play intent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bradador.farruko.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bradador.farruko.extra.AUTOPLAY", true);
                                intent.putExtra("com.bradador.farruko.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            break;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                return true;
            }

            case 12: // download without autoplay
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackPosition);

                    // Queues the download without autoplay; uncacheable items and live sources are
                    // ignored.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradador.farruko.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bradador.farruko.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }

                return true;
            }

            case 13:
                // Cancelling needs a bound cache service; without one the item is consumed with no
                // effect.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                return true;

            case 14:
            case 15:
                // Groups 14 and 15 both play the track and then fall through to the analytics
                // calls.
                playTrack(trackPosition);
                break;

            case 16:
                if (audioService != null)
                {
                    // Pause and stop act only on the track that is current in this playlist while
                    // the service holds it; for any other row nothing is sent.
                    boolean isCurrentTrack = (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);

                    if (isCurrentTrack)
                    {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            case 17:
                if (audioService != null)
                {
                    boolean isCurrentTrack = (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);

                    if (isCurrentTrack)
                    {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                return true;

            case 18: // Reset track position
                if ((audioService != null) && (playlist != null))
                {
                    // The current track is also rewound in the player, while any other row only
                    // has its saved cache progress set to 0. The rows are redrawn when either
                    // happened.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);

                    if (isCurrentTrack)
                    {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.urlAt(trackPosition), 0);
                        }

                        isHandled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.urlAt(trackPosition), 0);
                        isHandled = true;
                    }

                    if (isHandled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                }

                return true;

            case 19:
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when none is bound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradador.farruko.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the screen, then chooses how to obtain the playlist. If the manager is idle, an
     * expandable track list is reloaded from its saved file, and a fixed list is built from the
     * resource arrays at once. If the manager is busy, its result is awaited through the
     * receivers, with the refresh indicator shown while expanding. Saved state restores the title,
     * track info and refresh flags first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467914_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();

            if (controls == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppNameUtils.getNameRes(this);
        }

        boolean restoringTrackInfo = false;

        // A saved lookup item or an open info dialog counts as restoring track info, which changes
        // the reload age passed below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Position to start playing once the playlist and the service are ready; -1 when the
            // extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Audio467914_PlaylistManager.isLoading(this))
        {
            // not currently loading or expanding, so either new playlist or has been recreated
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467914_track_types, R.array.Audio467914_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day old; while track info is
                // shown or being restored, 0 is passed instead.
                reloadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio467914/playlist_896189_739462_467914";
                builder = builder.addTracks(this, R.array.Audio467914_track_files, R.array.Audio467914_track_titles, R.array.Audio467914_track_descriptions, R.array.Audio467914_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // Currently loading or expanding
            if (savedInstanceState == null)
            {
                // The expandable and refresh flags are computed here only on a fresh start; after
                // recreation the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio467914_track_types, R.array.Audio467914_track_files);
            }

            if (Audio467914_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Places the content ad in its container; onDelayedAdLoad repeats this once a delayed load
        // completes.
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means no palette color yet; onToolbarSwatchReady calls applyThemeColors again once
        // one is known.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill, and any way of closing it resets showingTrackInfo. Cancelling the
     * progress dialog stops a running lookup and removes the dialog, so it is created afresh next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task leads to removal; with no task, a cancel simply
                        // closes the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Ids for the managed dialogs, created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private View trackInfoView;

    @Override
    // Creates the menu items
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the list menu, then keeps or removes the share and refresh items. A refresh
        // requested before the menu existed starts here, now that refreshItem is known.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Adjust the Share icon
        if (showShareAction)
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
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds a track's long-press menu with the position as every item's id and the action as its
     * group, which onContextItemSelected reads back. Track info is offered only for an existing
     * item and ringtone only with telephony; invalid positions get an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and drops the service reference; onStop has already released the
     * binding by the time this runs.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            // Activity is being destroyed, so lets dump the task.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. handled stays false for the two shuffle items, so after the mode
     * is applied they are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }

            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            // The share text prefers the service's now-playing text while it has a track, with the
            // uri appended for remote items. Otherwise the playlist's current item is used, and
            // with neither the app name is shared.
            case R.id.share:
            {
                Intent intent;
                String msg = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null)
                    {
                        if ((title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        {
                            msg = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (msg.length() > 0)
                            {
                                msg += " ";
                            }

                            msg += audioItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    msg = nowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppNameUtils.getName(this, appNameRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved first, so the rebuilt list can scroll back to it.
                savePosition();
                handled = true;
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }

            break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        boolean retVal;

        if (!handled)
        {
            retVal = super.onOptionsItemSelected(item);
        }
        else
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Stores the list position whenever the activity leaves the foreground. retaining is reset
     * here and set again by onRetainCustomNonConfigurationInstance when a configuration change
     * keeps state.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retaining = false;
    }

    /**
     * Fills a managed dialog just before it shows. For the info dialog, each of artist, album,
     * year, stream info and description shows its heading, line and text only when the value is
     * non-empty, and hides all three otherwise. For the progress dialog, it starts the matching
     * lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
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

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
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

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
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

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);

                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is applied after layout, restoring the offset saved in
                            // onSaveInstanceState.
                            scrollView.post(new Runnable()
                            {
                                @Override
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            if (gettingTrackInfo != null)
            {
                AudioItem audioItem = gettingTrackInfo;

                // Live sources query listener stats unless the url failed before; in that case the
                // info dialog opens at once with empty stats.
                if (audioItem.source.isLive())
                {
                    if (isNewUrl(audioItem.uri))
                    {
                        gettingTrackInfo = audioItem;
                        ListenerStatsTask.ResultListener listener = new ListenerStatsTask.ResultListener()
                        {
                            /**
                             * Passes the listener stats for the captured item to setTrackInfo.
                             */
                            @Override
                            public void onResult(ListenerStats stats)
                            {
                                setTrackInfo(audioItem, stats);
                            }

                            /**
                             * On failure, only codes -3 and -1 record the url in lastBadHtml, so it isn't
                             * queried again; all others are ignored.
                             */
                            @Override
                            public void onError(String url, int code)
                            {
                                switch (code)
                                {
                                    case ListenerStatsTask.ERROR_NOT_STATS:
                                    case ListenerStatsTask.ERROR_NO_SERVER:
                                        lastBadHtml = url;
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        ListenerStatsTask task = new ListenerStatsTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        setTrackInfo(audioItem, ListenerStats.empty());
                    }
                }
                else
                {
                    // Non-live items read their tags: assets through AssetMetadataTask with an
                    // asset file descriptor, and other uris through FileInfoTask. Both report to
                    // the same listener.
                    gettingTrackInfo = audioItem;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        /**
                         * Closes DIALOG_PROGRESS first and shows DIALOG_TRACK_INFO last, after every track info field has
                         * been set.
                         */
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            removeDialog(DIALOG_PROGRESS);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            trackInfoTitle = audioItem.title;
                            if (trackInfo != null)
                            {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            }
                            else
                            {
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

                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            // openFd throws on compressed assets
                            String path = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder "f" and uri "a.mp3" open "f/a.mp3".
                            String activityFolder = playlist.folder;

                            if ((activityFolder != null) && !"".equals(activityFolder))
                            {
                                path = activityFolder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            // On success the task reports through the listener; the code below
                            // runs only when the asset could not be opened.
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                /**
                                 * Shows DIALOG_TRACK_INFO with only the item's title and description. Artist, album, year and shoutcast are
                                 * cleared so earlier values never appear.
                                 */
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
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
                    else
                    {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
            {
                // With no item to look up, the progress dialog is closed and a message says the
                // track info is unavailable.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                            // DIALOG_PROGRESS is closed before the message shows.
                            Toast.makeText(Audio467914.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleChoice = menu.findItem(R.id.shuffle_mode);

        if (shuffleChoice != null)
        {
            SubMenu shuffleMenu = shuffleChoice.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatChoice = menu.findItem(R.id.repeat_mode);

        if (repeatChoice != null)
        {
            SubMenu repeatMenu = repeatChoice.getSubMenu();

            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestSound, and a grant calls setSound
     * for the remembered track. A denial or an unknown code ends the request, and the pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }

            break;

            case 2: // notification sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }

            break;

            case 3: // alarm
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }

            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's saved status decides what happens:
     * EXPANDED re-runs the expansion, SAVED reloads with a one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio467914_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                reloadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and info dialog state so onCreate can restore it. The dialog's scroll
     * offset is read from the live view and written only while the dialog is showing, so otherwise
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start cycle and registers the three receivers, each only if
     * it is not already registered, then syncs the controls. onStop undoes the receivers and the
     * binding.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind Service so music can play
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService, so a second onStart or a playTrack does not bind again
            // before the connection arrives.
            bindRequested = true;
            Intent intent = new Intent("com.bradador.farruko.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Set up intent filter to listen for broadcasts from the service
            IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradador.farruko.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradador.farruko.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradador.farruko.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Set up intent filter to listen for broadcasts from SetRingtoneService
            IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bradador.farruko.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Set up intent filter to listen for broadcasts from the playlist manager
            IntentFilter intentFilter = new IntentFilter("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bradador.farruko.Audio467914.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the audio service, unregisters the receivers and clears cached views, so the next
     * onStart begins from a clean state. serviceBound is reset here because unbinding does not
     * call onServiceDisconnected.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio467914_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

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
        stopRefresh();
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    private void startRefresh()
    {
        boolean waitForReady = (refreshItem == null);

        if (!waitForReady)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        startProgressWhenReady = waitForReady;
    }

    /**
     * Collapses the refresh action view if present and forgets any remembered request.
     */
    private void stopRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A palette color other than -1 also becomes the music controls' background; the toolbar color
     * is then used for the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int palettePrimaryColor, int toolbarPrimaryColor)
    {
        if (palettePrimaryColor != -1)
        {
            toolbarColor = palettePrimaryColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarPrimaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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

    private int toolbarColor;
    private int lastRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio467914_activity_title);
    }

    /**
     * Answered by the shared static checker for the "material" parent.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Class names read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.bradador.farruko.R.array.activity_000_classes);
    }
}
