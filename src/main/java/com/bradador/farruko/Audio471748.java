/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and sends playback commands as intents to a bound AudioService. onCreate either builds the
 * playlist directly from resource arrays or asks the playlist manager service to load or expand
 * it; PlaylistManagerReceiver takes the result, hands it to the service through
 * syncServicePlaylist and refreshes the RecyclerView. onStart binds the playback service and
 * registers three local broadcast receivers, which onStop unregisters again. AudioServiceReceiver
 * keeps the seek bar, times, title and play/pause buttons in step with the service's state
 * broadcasts. The track context menu sets a track as ringtone, notification or alarm sound after
 * up to two permission steps, shares it, opens a track info dialog filled by background tasks, or
 * manages downloads through AudioCacheService.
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

public class Audio471748 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the argument "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onCreate. playTrack, updatePlaybackUi, onClick, the context-menu handlers and
     * AudioServiceReceiver call getAdapter on it without a null check, so none of them may run
     * before onCreate has assigned it.
     */
    protected RecyclerView recyclerView;
    /**
     * Drives the list scroll position: savePlaybackState stores its first completely visible row
     * under "listIndex" and refreshPlaylistView scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * updatePlaybackUi and the Stopped handling compare it with the no_track string to decide
     * whether to overwrite or blank the title, and it survives recreation as "StatusText".
     */
    private String statusText;
    /**
     * Taken from the binder in playbackConnection and cleared in onDestroy; onStop and
     * onServiceDisconnected leave it set. Nearly every use checks it for null, because it stays
     * null until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop; onPostExecute also checks isCancelled, so
     * a late result does not redraw the list.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Content view of dialog 2, created in onCreateDialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its ScrollView offset, so both do nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's ScrollView. Captured in onSaveInstanceState only while
     * the dialog is showing, restored in onCreate with 0 as default, reset to 0 whenever new info
     * is filled in, and applied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the texts of dialog 2. An empty or null value hides that
     * section's heading, divider and text in onPrepareDialog; only the title falls back to the
     * track_has_no_title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The track-info context entry sets it before
     * showDialog(3), onPrepareDialog for dialog 3 reads it to start the fetch, and it is cleared
     * once the result dialog is queued or the fetch is cancelled. Saved as "GettingTrackInfo", so
     * a recreated activity that prepares dialog 3 can fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track-info AsyncTask: a ListenerStatsTask, AssetMetadataTask or FileInfoTask.
     * Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * -1 until onCreate fills in the string resource of the app's name.
     */
    int appNameRes = -1;
    /**
     * Url recorded by the stats listener's onError for ERROR_NOT_STATS and ERROR_NO_SERVER.
     * hasNewBad7Html is false for this url, so the next info request on the same live item skips
     * the ListenerStatsTask and shows the dialog without listener figures. Saved and restored as
     * "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. The
     * playlist then comes from that service, is written back in onStop, and is reloaded or
     * re-expanded in onRestart; otherwise onCreate builds it directly.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The toolbar refresh item, or null before the menu exists or when needRefreshAction removed
     * it. Its action view is expanded and collapsed as the refresh animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the refresh item exists, so onCreateOptionsMenu
     * starts the animation later. stopRefreshAnimation clears it, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * it survives recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Set just before showDialog(2) and cleared by its
     * OK button or cancel; onPrepareDialog ignores dialog 2 while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both match, after which changes to index or order on that one object are seen by both
     * sides.
     */
    private Playlist playlist;
    private CacheSession cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index kept while a
     * permission dialog or the system settings screen is up. -1 in either means nothing is
     * pending; onActivityResult resumes only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and the dimmed tint for inactive shuffle and repeat indicators.
     * applyThemeColors overwrites both, from onCreate and again from onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int dimmedColor = -536870913;
    /**
     * serviceBound becomes true once playbackConnection connects; bindRequested is true from the
     * bindService call until onStop unbinds. Checking both in onStart, and serviceBound in
     * playTrack, prevents a second bind while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the track
     * context menu and the matching branches of onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item in the toolbar as an always-shown action; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = true;
    /**
     * Visibility the blink runnable applies next to the current-time label; true means visible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. Dialog work from the track-info listeners goes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is played once, either when the
     * service connects or when the playlist view is refreshed, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service, bound in onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef, so the
            // service must bind with that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing the controls first shows the service's current track and position before
            // the playlists are reconciled.
            updatePlaybackUi();
            isSeekDebugEnabled();
            // A service already paused on this playlist makes the current-time label blink, as a
            // Paused broadcast would.
            if (audioService != null && serviceHoldsThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconciles the two playlists. If the service holds a non-empty list that matches
            // ours, the activity adopts the service's instance and shows it; if the service has
            // none or an empty one, ours is handed over. A non-empty service list that does not
            // match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        // isAutoPlayEnabled returns false, so the service's auto-play is switched
                        // off here.
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // A track requested by the launching intent wins over autoPlayPending; either
                // request is cleared after one play, so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // prefer over the service's.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the last service object.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetch("Audio471748_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
            isAutoPlayEnabled();
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips timeBlinkOn, so the current-time label alternates between visible
            // and hidden.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (timeBlinkOn) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Keeps the seek bar and current-time label in step with the service; updatePlaybackUi posts
     * the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatPosition(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing ends the once-a-second loop by itself when
                    // playback pauses or stops; a later updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio471748.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekDebugEnabled();
            }
        }
    };

    /**
     * Builds the share text for one track: the title followed by the non-empty ones of album,
     * artist and year in brackets, separated by commas. For example title "Intro", empty album,
     * artist "X" and year "2001" give "Intro (X, 2001)". Without a title the uri alone is used.
     * The result is placed into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                // Remote items get their uri appended after a space, so the shared text says where
                // the track comes from.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage-permission step for setting a sound. The request and track are stored first so the
     * dialog callbacks and onRequestPermissionsResult can use them. Without the permission it
     * shows a rationale dialog or requests it directly, using request itself as the request code
     * so onRequestPermissionsResult can map it back; with it, the sound is set at once and the
     * pending pair cleared.
     */
    private void applySoundWithPermission(int request, int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only OK goes on to the system request and keeps the pending pair
                                // for onRequestPermissionsResult; Cancel and any other button drop
                                // it.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio471748.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        return;
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale needed: the system prompt appears directly and its result arrives in
            // onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Permission already granted: 1 maps to ringtone, 2 to notification and 3 to alarm; other
        // values set nothing.
        switch (request) {
            case 1:
                startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load "Audio471748_playlist.json", passing
     * maxAgeMillisecs for it to judge the saved file. The outcome comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver; the latter starts an
     * expand from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.bradador.farruko.Audio471748.PlaylistManager.action.LOAD", null, this,
                Audio471748_PlaylistManager.class);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio471748_playlist.json");
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a live stream from listener statistics. With data, a non-empty
     * stream title follows the track title after a blank line, and the stream section lists
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Without data
     * only the title is set. Artist, album and year are cleared in both cases, and the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats result) {
        String shoutcastText;
        // ListenerStats.empty() is compared by identity, so only that exact instance counts as "no
        // data".
        if (result != null && result != ListenerStats.empty()) {
            // The platform line separator joins the stats lines; two in a row leave an empty line
            // between track title and stream title.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a stats fetch. The task and pending item are cleared at once, so a state save
     * before the posted work runs does not bring back the progress dialog. The posted work removes
     * dialog 3, fills the fields with fillTrackInfo, resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the shuffle icon with the accent colour; SEQUENTIAL and any other value reset
     * its drawable and tint it with the dimmed colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimmedColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * "PLAYLIST_MODE" preference, then toasts message if it is not empty. The local list is
     * reshuffled on every switch to SHUFFLE. The service's list is reshuffled only when
     * hasSameOrder reports an order different from ours, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf, so renaming a ShuffleMode
                // constant makes getShuffleMode throw on an old stored name.
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon with the dimmed tint, ONE_TRACK the repeat-one icon with the accent
     * tint, and ALL_TRACKS the repeat icon with the accent tint; any other value falls back to the
     * repeat icon, dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimmedColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator and stores
     * the mode's name under "REPEAT_MODE" for getRepeatMode. The toast appears only for a
     * non-empty message, so menu selections passing null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; a back press
     * or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces play only when playing is true and the service holds this
     * playlist, so playback of another playlist shows play here. Both buttons are looked up lazily
     * and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && serviceHoldsThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean alwaysRefreshUi() {
        return true;
    }

    /**
     * True only when the cache service is bound, fileName is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for a non-null url other than the one recorded in lastBad7Html. While lastBad7Html is
     * null, any non-null url qualifies.
     */
    private boolean hasNewBad7Html(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Write-settings step for setting a sound, used where canWriteSettings is false. After OK the
     * system screen for granting this package write-settings access opens with request code 50;
     * onActivityResult checks the permission again and, if granted, continues with
     * applySoundWithPermission using the stored pair.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.bradador.farruko"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over. When the service has no
        // playlist, newPlaylist is given to it as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // The service's list differs from the activity's: it must at least match the new
                // one, or the service keeps its own list. The index carried over is the service's
                // current index when its item is the track the service reports as current, else
                // the position of that track in the new list, found by item and then by uri.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state moves to the new list, so savePlaybackState later stores the
                // service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * The toast is created once with empty text and reused, so consecutive messages replace each
     * other on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isSeekDebugEnabled() {
        return false;
    }

    /**
     * Sets the accent colour and a dimmed variant and tints every playback control. -1 means no
     * colour was supplied: the primary colour of the toolbar theme is used, and without a toolbar
     * theme accentColor keeps its previous value. The dimmed colour equals the accent unless a
     * toolbar theme provides an inactive variant. Shuffle and repeat start dimmed;
     * updateModeIndicators later recolours them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        dimmedColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone radio; each failure shows its own long toast. Passing all,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
     * reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void startSetSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot take a ringtone here; notification and
                    // alarm sounds are still allowed.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bradador.farruko.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bradador.farruko.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Plays the track at trackIndex through the service. The local current index moves first, even
     * when the adapter has no row there or the service is missing, in which case nothing else
     * happens. The service gets this playlist with auto-play off and a play intent carrying
     * TRACK_INDEX. titleView is dropped so the next setTrackTitle looks the view up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            // When not bound yet, this binds with the same play intent and sets bindRequested, so
            // onStart does not bind a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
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

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; only alarm, ringtone and
     * notification are accepted, anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated before the view, so the text is kept for later comparisons and for
     * saving even when the title view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts rebuilding the playlist from the track resource arrays. An empty playlist carrying
     * the folder, the stored modes and this class name as id is placed in the manager first; the
     * EXPAND intent then passes the ids of the file, title, description and type arrays and asks
     * for the result to be saved. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.bradador.farruko.Audio471748.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio471748_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.folder = "Audio471748/playlist_896189_739462_471748";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio471748_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILES_RES_ID", R.array.Audio471748_track_files);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio471748_track_titles);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio471748_track_descriptions);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio471748_track_types);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio471748_playlist.json");
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist, creating the adapter on first use with this activity as click and
     * context-menu listener, and scrolls to the row saved under "listIndex". It then handles a
     * pending auto-play request once a playlist and service are available.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio471748));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on a different
            // playlist, so running playback is not interrupted; the request is consumed either
            // way. For example a service playing another list leaves playback alone but still
            // resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The file name is not specific to this activity. Anything else that reads
     * "com.bradador.farruko.AudioActivity" sees the same modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.bradador.farruko.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Its default is OFF, so whenever preferences exist a mode comes
     * back; the playlist, service and OFF fallbacks apply only when preferences is null. An
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode order;
        if (preferences != null) {
            order = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            order = null;
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores in the activity's own preferences the first completely visible row under "listIndex",
     * plus the playlist's player state name and current index. When no row is completely visible,
     * -1 becomes 0 so the list restores to the top.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * Shared test for whether the service is working on this activity's playlist; controls,
     * seeking and every service broadcast are ignored for any other playlist.
     */
    private boolean serviceHoldsThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so only newer systems ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE makes this
     * false. It hides the ringtone menu entry and blocks ringtones in startSetSound.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view or, when the menu has not been created yet, sets
     * refreshPending so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Collapses the refresh action view if it exists and clears refreshPending, so a recreated
     * menu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Brings the playback controls in line with the service; the seek bar is looked up on every
     * call, and without it nothing changes. When the service holds this playlist the bar is
     * enabled with the track duration as maximum, title and times are set, the updater starts
     * while playing and a seek listener is installed. Otherwise the controls reset to disabled,
     * 0:00 and the no_track title, blinking stops and the list redraws.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && serviceHoldsThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it is
                    // the no_track placeholder, so a newer title from a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and from
                        // broadcasts report fromUser false, so they never seek back. The time
                        // label follows the drag even if the service has meanwhile switched
                        // playlists.
                        if (fromUser && audioService != null) {
                            if (serviceHoldsThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatPosition(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the activity's playlist in the manager and asks it to write
     * "Audio471748_playlist.json"; a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradador.farruko.Audio471748.PlaylistManager.action.SAVE", null, this,
                Audio471748_PlaylistManager.class);
        intent.putExtra("com.bradador.farruko.PlaylistManager.extra.FILENAME", "Audio471748_playlist.json");
        Audio471748_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blink and leaves the current-time label visible, so a blink cycle cannot
     * leave it hidden. Nothing happens before the label has been looked up.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info is fetched; dialog 2
     * shows the result. The Activity creates a managed dialog once and calls onPrepareDialog on
     * every show, which is why the fetch starts there and removeDialog(3) discards the progress
     * dialog when done.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        switch (which) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and discards the dialog; when no task is
                        // running the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return (builder.create());
            }
        }
        return super.onCreateDialog(which);
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        switch (which) {
            case 2: {
                // Dialog 2 is filled only while showingTrackInfo is set. Each of the artist,
                // album, year, stream and description sections shows its heading, divider and text
                // only when its string is non-empty, and hides all three otherwise.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new description text
                        // has been laid out.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 3: {
                // Preparing dialog 3 starts the fetch for pendingTrackInfoItem, including when a
                // recreated activity prepares a restored dialog 3.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live items use ListenerStatsTask only when hasNewBad7Html holds for the url.
                    // Otherwise the dialog opens at once with an empty result.
                    if (item.source.isLive()) {
                        if (hasNewBad7Html(item.uri)) {
                            pendingTrackInfoItem = item;
                            ListenerStatsTask.ResultListener listener = new ListenerStatsTask.ResultListener() {
                                /**
                                 * Listener tied to one track. onResult passes that track together with the result to showTrackInfo.
                                 */
                                @Override
                                public void onResult(ListenerStats result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -1 and -3 store url as lastBad7Html. Codes 0, -2 and all others are ignored.
                                    switch (code) {
                                        case ListenerStatsTask.ERROR_IO:
                                        case 0:
                                        default:
                                            return;

                                        case ListenerStatsTask.ERROR_NOT_STATS:
                                        case ListenerStatsTask.ERROR_NO_SERVER:
                                            lastBad7Html = url;
                                            break;
                                    }
                                }
                            };
                            ListenerStatsTask task = new ListenerStatsTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    // One listener serves both the asset and the file task. It removes the
                    // progress dialog, clears the task state and shows dialog 2 with the title,
                    // metadata and description.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = item.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                // A null info sets artist, album and year to empty strings, so
                                // values from an earlier track do not remain.
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            // Always cleared, even when info is present.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened through the AssetManager under the playlist folder; other
                    // items go to FileInfoTask by uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // A recreated screen prepares its restored dialog before the playlist has loaded
                            // again; its assets lie in the folder every playlist of this screen has.
                            String folder = playlist != null ? playlist.folder : "Audio471748/playlist_896189_739462_471748";
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            // openFd throws an IOException for a missing asset and also for an
                            // asset stored compressed in the package; the catch then shows the
                            // dialog without metadata.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Same outcome as a null result in the file listener above.
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    FileInfoTask task = new FileInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // No pending item: the progress dialog is removed on the next handler turn and an
                // error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            // Dialog 3 is removed before the toast is shown.
                            Toast.makeText(Audio471748.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Inflates the options menu. The share item becomes an always-visible action with the share
     * icon, or is removed when shareMenuShown is false. The refresh item is kept and remembered
     * only when needRefreshAction is set, and a refresh animation requested earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class handles the delayed ad load, a content ad is placed in
        // contentAdLayout.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen from requestWriteSettingsPermission. If access
        // is now granted and both pending values are set, the flow continues with the storage
        // permission; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    applySoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also gets the item. Shuffle selections leave it
        // false, so they are passed on after the mode changes; repeat selections count as handled
        // only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expand replaces the playlist, so
                // refreshPlaylistView can restore it.
                savePlaybackState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService((new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass())));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String summary = "";
                // With a track loaded in the service the text uses its now-playing title, unless
                // empty or no_track, and appends the uri of remote items; otherwise it describes
                // the playlist's current item. An empty result falls back to listening_to with the
                // app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title
                            .equals(getString(R.string.no_track))) {
                        summary = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
                        if (summary.length() > 0) {
                            summary += " ";
                        }
                        summary += nowPlayingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    summary = describeTrack(nowPlayingItem);
                }
                if (summary.length() == 0) {
                    summary = getString(R.string.listening_to, AppNameUtils.getName(this, appNameRes));
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, summary);
                startActivity(share);
                handled = true;
                break;
            }
            default: {
                break;
            }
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored modes; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS ticks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from applySoundWithPermission. They are turned into sound
     * types 1, 2 and 4 using the track stored in pendingTrackIndex. An empty grantResults array
     * counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including ones passed to the base
        // class, so a refused or unrelated result leaves nothing pending.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row. Each entry's item id is the row position and its group
     * id names the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share;
     * onContextItemSelected decodes the same pair. An invalid position leaves the menu empty, and
     * a null item gets a generic header and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in startSetSound.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts its current track, or track 0 without
        // a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it holds this playlist. Otherwise only
            // the local current index moves and the list redraws, so the choice is used by the
            // next play.
            if (serviceHoldsThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (serviceHoldsThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the new
            // state with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        // Item id -1 carries no row position, so the base class handles it.
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        // showDialog(3) leads to onPrepareDialog, which starts the fetch for the
                        // item stored here.
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                if (ringtoneMenuEnabled) {
                    // Setting a sound takes up to two permission steps: write-settings access
                    // first where canWriteSettings is false, then the storage permission in
                    // applySoundWithPermission. The group id is carried along as the pending
                    // request, so 1, 2 and 3 still select ringtone, notification and alarm after
                    // both steps.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, menuItemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, menuItemIndex);
                    return true;
                }
                return true;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, menuItemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, menuItemIndex);
                    return true;
                }
                return true;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, menuItemIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, menuItemIndex);
                    return true;
                }
                return true;
            }
            case 4: {
                // Builds the same describeTrack text as the toolbar share, falling back to the app
                // name, and toasts when the playlist or row is missing. Every branch returns true,
                // so the selection never reaches the base class.
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuItemIndex);
                        if (trackItem != null) {
                            String summary = describeTrack(trackItem);
                            if (summary.length() == 0) {
                                summary = getString(R.string.listening_to,
                                        AppNameUtils.getName(this, appNameRes));
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, summary);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                return true;
            }
            case 11: {
                // Download and play when done
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // with a repeated code and an equal intent the system would hand back the
                        // existing PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String trackItemTitle = trackItem.title;
                        Intent playIntent = new Intent("com.bradador.farruko.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.bradador.farruko.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio471748_PlaylistManager.getPrefixName());
                        if ((trackItemTitle != null) && !trackItemTitle.isEmpty()) {
                            playIntent.putExtra("com.bradador.farruko.extra.TITLE", trackItemTitle);
                        }
                        Intent loadIntent = Audio471748_PlaylistManager
                                .createLoadIntent(this, "Audio471748_playlist.json");
                        // The play intent carries the playlist id, the manager prefix, the title
                        // and a PendingIntent that loads this activity's playlist file, so it
                        // holds everything needed once the download finishes.
                        playIntent.putExtra("com.bradador.farruko.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with autoplay set starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bradador.farruko.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.bradador.farruko.extra.AUTOPLAY", true);
                                intent.putExtra("com.bradador.farruko.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        // Same two routes as the download-and-play case, without a play intent and
                        // with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bradador.farruko.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.bradador.farruko.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(menuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    // Pause, and stop below, act only on the row that is the current track of the
                    // service's matching playlist, and switch auto-play off first.
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 18: {
                // Rewind to the start of the track
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // For the current track the service seeks to 0 and the cached progress resets;
                    // for any other row only the cached progress resets, which needs the bound
                    // cache service. The list redraws only when one of these ran.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(menuItemIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.urlAt(menuItemIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.bradador.farruko.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bradador.farruko.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471748_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // State is written on every pause, so the list position and current track survive if the
        // process is killed afterwards.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds once per start: bindRequested blocks a second bind while the first connection is
     * still pending. Receivers are registered only when the field is null. onStop unregisters them
     * and nulls the fields, so each start registers exactly one of each.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read at every start, so a changed preference takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            // The bind intent uses the START action with player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.bradador.farruko.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradador.farruko.broadcast.STATE_CHANGED");
            filter.addAction("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradador.farruko.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradador.farruko.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradador.farruko.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final String RINGTONE_SET_ACTION = "com.bradador.farruko.SetRingtoneService.RINGTONE_SET";
            final String ERROR_ACTION = "com.bradador.farruko.SetRingtoneService.ERROR";
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bradador.farruko.Audio471748.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradador.farruko.Audio471748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradador.farruko.Audio471748.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradador.farruko.Audio471748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradador.farruko.Audio471748.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until onServiceConnected runs, this works with whatever audioService holds: null on a
        // first start, the previous service object after a restart.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written back on every stop unless the manager is already
        // saving.
        if (playlistExpandable && (!Audio471748_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinding is tied to bindRequested, since unbindService throws IllegalArgumentException
        // for a connection that was never bound.
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's stored status decides: EXPANDED
        // expands again, SAVED loads with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio471748_PlaylistManager
                    .loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch runs, letting a recreated activity fetch
        // again.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while dialog 2 is showing; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour, and the controls keep their background. accentColor is
        // passed on even when -1, and applyThemeColors then derives it from the toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo;
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio471748_activity_title);
        // The controls are inflated into the stub. With inflated id NO_ID the inflated layout
        // keeps its own root id instead of taking the stub's.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppNameUtils.getNameRes(this);
        }
        // Restoring state: showingInfo is true when dialog 2 was showing or a fetch was pending,
        // and when the playlist is loaded below it selects a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The "AutoPlayTrack" extra selects a track to play once the playlist and service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not loading, a non-expandable playlist is built here from the
        // resource arrays and shown at once, and an expandable one is requested from the manager
        // with the refresh action enabled.
        if (!Audio471748_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio471748_track_types,
                    R.array.Audio471748_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(
                        this);
                playlistExpander.folder = "Audio471748/playlist_896189_739462_471748";
                Playlist.PlaylistBuilder fromResources = playlistExpander
                        .addTracks(this, R.array.Audio471748_track_files, R.array.Audio471748_track_titles,
                                R.array.Audio471748_track_descriptions, R.array.Audio471748_track_types);
                fromResources.source = Playlist.PlaylistSource.AUTOMATIC;
                fromResources.shuffleMode = getShuffleMode();
                fromResources.repeatMode = getRepeatMode();
                fromResources.id = getClass().getName();
                playlist = fromResources.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                boolean loadAfterSleeping = !showingTrackInfo && !showingInfo;
                long maxAgeMilliseconds = loadAfterSleeping ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMilliseconds);
            }
        } else {
            // A load already in progress will broadcast its result. Only a fresh start computes
            // expandability here, and a running expand restarts the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio471748_track_types,
                        R.array.Audio471748_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio471748_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Initial tint, with -1 so the colour comes from the toolbar theme; onToolbarSwatchReady
        // may tint again later.
        applyThemeColors(-1);
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on
     * storage and with playback, then redraws the list if anything changed. The activity field
     * must be set before execute, since doInBackground reads the activity's playlist and services
     * through it. Cancellation stops the loop between items.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio471748 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheToStorage = CachePreferences.isCacheEnabled();
                boolean preloadCacheEnabled = CachePreferences.canDownload();
                // With the playback service, each item with a cache entry is checked for its pin
                // and download state, queued entries are enqueued again, and PLAYING or STREAMING
                // entries that are not the current track become STOPPED. The current track then
                // gets STREAMING, PLAYING or PAUSED, with or without an earlier entry.
                if (activity.audioService != null) {
                    boolean serviceHoldsThisPlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist a placeholder item stands in for the
                    // now-playing one; the later checks also require serviceHoldsThisPlaylist.
                    AudioItem nowPlayingItem = serviceHoldsThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemCacheId = audioItem.uri;
                            boolean nowPlaying = audioItem.matches(nowPlayingItem);
                            if (activity.audioCacheService.hasEntry(itemCacheId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemCacheId);
                                // A pinned entry loses its pin when caching to storage is off or
                                // its file is gone.
                                if (cacheItem.pinned) {
                                    if (!(cacheToStorage && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemCacheId, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry is pinned when caching is on
                                    // and its file exists; otherwise its state falls back to NONE.
                                    if (cacheToStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemCacheId, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemCacheId,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are enqueued again only when preloading is
                                // allowed and the item is cacheable and not live.
                                if (preloadCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!serviceHoldsThisPlaylist || !nowPlaying)) {
                                    activity.audioCacheService.setItemState(itemCacheId,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (serviceHoldsThisPlaylist && nowPlaying) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheItemState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        cacheItemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.audioCacheService;
                                        cacheItemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its cache state.
                                        continue;
                                    }
                                    audioCacheService = activity.audioCacheService;
                                    cacheItemState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemState(itemCacheId, cacheItemState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and download checks run; a pinned entry
                    // whose file is present with caching on is skipped without counting as a
                    // change.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemCacheId = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(itemCacheId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemCacheId);
                                if (cacheItem.pinned) {
                                    if (cacheToStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemCacheId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheToStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemCacheId, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemCacheId,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask works with Object results.
            return (new Boolean(updated));
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task, no change or a missing list view skip the redraw.
            if ((isCancelled() || !updated) || (activity.recyclerView == null)) {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts about SetRingtoneService results; onStart
     * registers it and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            if ("com.bradador.farruko.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
            } else if ("com.bradador.farruko.SetRingtoneService.ERROR".equals(actionString)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * activity's, takes the stored repeat and shuffle modes, is reconciled with the service and
     * shown. A load that finds no playlist starts an expand, and an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionString = intent.getAction();
            if ("com.bradador.farruko.Audio471748.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(actionString)) {
                // Decided before the playlist is replaced, so the service takes the new list only
                // when it has none or its list matches the previous local one.
                boolean serviceTakesPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // The stored modes replace the ones on the loaded playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist defaultPlaylist = Audio471748_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the load path saves again, writing the playlist back with the applied
                    // modes; the expand request already asked the manager to save.
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    alwaysRefreshUi();
                    updatePlaybackUi();
                    isSeekDebugEnabled();
                    // A service paused on this playlist makes the time label blink, as
                    // onServiceConnected does.
                    if ((audioService != null) && serviceHoldsThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.bradador.farruko.Audio471748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(actionString)) {
                startPlaylistExpand();
            } else if ("com.bradador.farruko.Audio471748.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(actionString)) {
                boolean serviceTakesPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist defaultPlaylist = Audio471748_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.bradador.farruko.Audio471748.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(actionString)) {
            } else if ("com.bradador.farruko.Audio471748.PlaylistManager.broadcast.ERROR"
                    .equals(actionString)) {
                String statusString = intent.getStringExtra("com.bradador.farruko.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the playback service's broadcasts to the controls, but only while the service holds
     * this playlist; every broadcast arriving while it holds another playlist is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionString = intent.getAction();
            if (!serviceHoldsThisPlaylist()) {
                return;
            }
            if ("com.bradador.farruko.broadcast.STATE_CHANGED".equals(actionString)) {
                final String statusString = intent.getStringExtra("com.bradador.farruko.extra.STATE");
                intent.getIntExtra("com.bradador.farruko.extra.PLAYER_TYPE", 0);
                // The state travels as the enum name; a missing or unknown name makes valueOf
                // throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
                switch (state) {
                    // Preparing shows the service's title, the pause button and a zeroed position
                    // before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing reruns updatePlaybackUi, which sets duration, title and times and
                    // restarts the once-a-second updater.
                    case Playing: {
                        alwaysRefreshUi();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    // Stopped zeroes the position, shows play and blanks the title unless it is
                    // already the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if ((statusText != null) && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the list redraws so its rows can follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradador.farruko.broadcast.POSITION_CHANGED".equals(actionString)) {
                // The position comes from the SEEK_POSITION extra, 0 when absent; without a seek
                // bar it is ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bradador.farruko.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatPosition(position));
                    return;
                }
                isSeekDebugEnabled();
            } else if ("com.bradador.farruko.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent
                        .getStringExtra("com.bradador.farruko.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. When the service is stopped and a
                // real title is showing, the title is blanked instead, matching the Stopped
                // handling.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState currentState = audioService.getState();
                    if (currentState == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText
                                .equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.bradador.farruko.broadcast.TRACK_CHANGED".equals(actionString)) {
            } else if ("com.bradador.farruko.broadcast.ERROR".equals(actionString)) {
                // An error message from the service replaces the title; a broadcast without one
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.bradador.farruko.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
