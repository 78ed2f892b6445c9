/*
 * Drives each of five player screens through the jobs a user does, under Robolectric, with one
 * parameterised run per activity class. setUp gives every fake media source a duration of 10000
 * ms, builds an AndroidHost around AudioService and starts the screen. The helpers find per-screen
 * resources by putting the class's simple name before a suffix, lay out the RecyclerView so rows
 * exist, and call host.runUntil after every click or menu choice so the service and looper catch
 * up before any assert. The host and service outlive the restarts inside a test, so state kept
 * across a new start can be checked.
 */
package com.bradador.farruko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs every player screen offers, driven as a user would, over each of the five screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The "{0}" pattern names each run after its screen class, so a failure shows which activity
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio467881.class}, {Audio467914.class}, {Audio468270.class},
                {Audio471714.class}, {Audio471748.class}});
    }

    /**
     * The activity class under test for this run; the string and array lookups also use its simple
     * name as a resource prefix.
     */
    private final Class<? extends Activity> type;
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Only the track-info test creates this server; tearDown stops it with no delay so the port is
     * free for the next run.
     */
    private HttpServer shoutcast;

    public ScreenJobsTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void setUp() {
        // Every media source reports a duration of 10000 ms and no preparation delay; the seek-bar
        // test expects exactly this maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AndroidHost(AudioService.class);
        service = host.service(AudioService.class);
        // Each test begins with a started screen whose list already holds more than three rows.
        start();
    }

    @After
    public void tearDown() {
        if (shoutcast != null) shoutcast.stop(0);
    }

    private void start() {
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        // Waiting for more than three rows lets the tests use rows 0 to 2 and search for a live
        // row without running off the list.
        assertTrue("rows listed", host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 3));
    }

    private RecyclerView list() { return activity.findViewById(R.id.recycler); }
    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }
    private String string(String name) {
        // For Audio467881 and "_activity_title" this reads the string named
        // Audio467881_activity_title; if no such resource exists, getIdentifier gives 0 and
        // getString throws.
        return app.getString(app.getResources().getIdentifier(type.getSimpleName() + name, "string", app.getPackageName()));
    }
    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(type.getSimpleName() + name, "array", app.getPackageName()));
    }
    private boolean expandable() {
        // Only screens whose track types include "playlist" count as expandable; the refresh and
        // lookup tests return early for the others.
        return Arrays.asList(array("_track_types")).contains("playlist");
    }
    private View row(int position) {
        RecyclerView list = list();
        // The list is measured and laid out at 480 by 2000 so the layout manager binds rows;
        // findViewByPosition returns null for a row that is not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }
    private void click(int id) {
        activity.findViewById(id).performClick();
        // Waits on a condition that is already true, so that host.runUntil handles what the click
        // queued before the caller asserts.
        host.runUntil(() -> true);
    }
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.runUntil(() -> true);
    }
    /** Long-presses a row and chooses the row-menu entry of the given group. */
    private void rowMenu(int position, int group) {
        // A long press is never simulated: the row fills a context menu built here, and the chosen
        // item is passed to onContextItemSelected by hand.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.runUntil(() -> true);
                return;
            }
        }
        // Fails the test when the row offers no entry of that group.
        throw new AssertionError("no row-menu group " + group);
    }
    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }
    private int liveRow() {
        int i = 0;
        while (!item(i).source.isLive()) i++;
        return i;
    }
    /** Closes the info dialog; Robolectric, unlike Android, fills a kept dialog only when it creates it. */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // Removing dialog 2 as well as dismissing it forces the next showDialog to build and fill
        // the dialog again, so each open shows fresh contents.
        activity.removeDialog(2);
    }

    @Test
    public void opensWithItsTitleItsTracksAndNoTrack() {
        assertEquals(string("_activity_title"), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(array("_track_titles")[0], ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // No track is chosen yet, so the current time shows zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tapPlaysAndTheControlsPauseResumeMoveAndStop() {
        row(1).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying()));
        // Titles are compared rather than items, so an equal copy of item 1 also passes.
        assertEquals(item(1).title, service.getCurrentItem().title);
        // One more pass lets the screen take in the service's new state before its title and
        // play/pause buttons are checked.
        host.runUntil(() -> true);
        assertTrue(text(R.id.track_title).contains(item(1).title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(host.runUntil(() -> service.isPaused()));
        click(R.id.play);
        assertTrue(host.runUntil(() -> service.isPlaying()));
        click(R.id.next);
        // Next moves from row 1 to row 2 and prev goes back to row 1.
        assertTrue(host.runUntil(() -> item(2).title.equals(service.getCurrentItem().title)));
        click(R.id.prev);
        assertTrue(host.runUntil(() -> item(1).title.equals(service.getCurrentItem().title)));
        // Stop is an options-menu entry, not a button, so it goes through menu().
        menu(R.id.stop);
        assertTrue(host.runUntil(() -> service.isStopped()));
    }

    @Test
    public void theSeekBarFollowsPlaybackAndADragSeeks() {
        row(0).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying()));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's maximum takes on the 10000 ms duration that setUp gives every source.
        assertTrue(host.runUntil(() -> bar.getMax() == 10000));
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // A drag is replayed in the order a touch produces: start tracking, a user-made change to
        // 6000, then stop tracking.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(6000);
        listener.onProgressChanged(bar, 6000, true);
        listener.onStopTrackingTouch(bar);
        host.runUntil(() -> true);
        // The check is at least 6000, not exactly 6000, because playback may move on after the
        // seek.
        assertTrue(service.getCurrentPosition() >= 6000);
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndReachTheService() {
        row(0).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying()));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        // Repeat steps through its modes: the first tap repeats the current song and the second
        // repeats all songs.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Both are kept: a new start shows them in the options menu.
        controller.pause().stop().destroy();
        start();
        activity.invalidateOptionsMenu();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheListeningText() {
        row(0).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying()));
        menu(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share may start a chooser that wraps the send intent or start the send intent directly,
        // so the chooser is unwrapped only when present.
        Intent send = chooser.getAction().equals(Intent.ACTION_CHOOSER) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(array("_track_titles")[0]));

        // Row 1's group-4 entry must start a send whose text holds row 1's title.
        rowMenu(1, 4);
        chooser = shadowOf(activity).getNextStartedActivity();
        send = chooser.getAction().equals(Intent.ACTION_CHOOSER) ? chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(array("_track_titles")[1]));
    }

    private TextView infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    @Test
    public void trackInfoShowsTagsOrTitleAndListenerStatsForTheLiveStream() throws Exception {
        rowMenu(0, 6);
        // The info dialog is filled in the background, so the test waits until it exists and has
        // its title view.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        assertEquals(array("_track_titles")[0], infoText(R.id.title_text).getText().toString());
        assertEquals(array("_track_descriptions")[0], infoText(R.id.description_text).getText().toString());
        closeInfo();

        AtomicInteger asked = new AtomicInteger();
        URL url = new URL(app.getString(R.string.live_stream_url));
        shoutcast = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        shoutcast.createContext("/7.html", exchange -> {
            // Only the first request gets the statistics page; every later request gets "not
            // found", still with status 200.
            byte[] body = (asked.incrementAndGet() == 1 ? "<html><body>12,1,30,100,9,128,Night Song</body></html>" : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        shoutcast.start();
        rowMenu(liveRow(), 6);
        // Waits both for exactly one request and for the dialog's shoutcast view, so the asserts
        // below read a filled dialog.
        assertTrue(host.runUntil(() -> asked.get() == 1 && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null));
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().contains("12"));
        assertTrue(infoText(R.id.title_text).getText().toString().contains("Night Song"));
        closeInfo();

        // A page that is no statistics page marks the url as bad: it is not asked again.
        rowMenu(liveRow(), 6);
        assertTrue(host.runUntil(() -> asked.get() == 2 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        closeInfo();
        rowMenu(liveRow(), 6);
        host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The third open sends no request, so the count stays at 2 after the bad page.
        assertEquals(2, asked.get());
    }

    private void canWriteSettings(boolean allowed) {
        // The write-settings app-op is set to allowed or errored for this app's uid and package,
        // which is how the screen sees the permission granted or denied.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void notificationSoundAsksForSettingsThenStorageThenIsSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        // With settings writes denied, the group-2 entry on row 0 first shows a prompt dialog.
        rowMenu(0, 2);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((android.support.v7.app.AlertDialog) prompt).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> true);
        // The prompt's positive button must open the manage-write-settings screen for a result;
        // the grant is made before that result comes back.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.runUntil(() -> true);

        // Once settings can be written, the screen asks next for external storage, and only after
        // that grant does a default notification sound appear.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null));

        rowMenu(liveRow(), 3);
        // On a live row the group-3 entry sets nothing and only shows a toast built from
        // alarm_sound.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndTheNextStartLoadsTheSavedList() {
        if (!expandable()) {
            assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh) == null);
            return;
        }
        // The start's own expansion is done first: a refresh under way shares the manager's playlist slot.
        assertTrue(host.runUntil(() -> list().getAdapter().getItemCount() == array("_track_files").length + 1));
        // The item is taken before the click so that its action-view state can be read at once
        // after it.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked before the main looper runs again, so no manager report can stop the spinner first.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        assertTrue(host.runUntil(() -> !MenuItemCompat.isActionViewExpanded(refresh)));
        int rows = list().getAdapter().getItemCount();
        // After the refresh the list holds one row more than the screen's track files.
        assertEquals(array("_track_files").length + 1, rows);

        controller.pause().stop().destroy();
        start();
        // The new screen shows the saved list, with the same row count as after the refresh.
        assertEquals(rows, list().getAdapter().getItemCount());
    }

    @Test
    public void aRefreshWhilePlayingKeepsThePlayingTrackSoNextGoesOnFromIt() {
        if (!expandable()) {
            return;
        }
        assertTrue(host.runUntil(() -> list().getAdapter().getItemCount() == array("_track_files").length + 1));
        row(1).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying()));
        Playlist before = service.getPlaylist();
        menu(R.id.refresh);
        // The refresh replaces the service's Playlist object, so the test compares identity and
        // waits for a new instance.
        assertTrue(host.runUntil(() -> service.getPlaylist() != before));
        // The new playlist keeps index 1, the track that was playing, so next goes on to row 2.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertTrue(host.runUntil(() -> item(2).title.equals(service.getCurrentItem().title)));
    }

    @Test
    public void aConfigurationChangeKeepsTheTitleAndTheInfoDialog() {
        row(0).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying()));
        String title = text(R.id.track_title);
        rowMenu(0, 6);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        controller.recreate();
        // recreate makes a new activity, so the field is read again before the new views are used.
        activity = controller.get();
        host.runUntil(() -> title.equals(text(R.id.track_title)));
        assertEquals(title, text(R.id.track_title));
        assertEquals(array("_track_titles")[0], infoText(R.id.title_text).getText().toString());
    }

    @Test
    public void aStopBeforeTheServiceAnswersStillUnbinds() {
        controller.pause().stop().destroy();
        // After destroy, no service connection is left bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Only create and start are run, so the screen binds but is stopped before the service
        // answers.
        ActivityController<? extends Activity> quick = Robolectric.buildActivity(type).create().start();
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        quick.stop();
        // Stopping before the connection reports must still unbind.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aRecreationWhileAnAssetLookupRunsStartsTheLookupAgain() {
        if (!expandable()) {
            return;
        }
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTasks are collected here and never run, so every lookup stays under way.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        rowMenu(0, 6);
        // Robolectric keeps shown dialogs to itself: Android's own showDialog keeps dialog 3 where
        // a recreation saves it, and prepares it again.
        Shadow.directlyOn(activity, Activity.class, "showDialog", ReflectionHelpers.ClassParameter.from(int.class, 3),
                ReflectionHelpers.ClassParameter.from(Bundle.class, null));
        // Two tasks are queued by this point, and none of them has run.
        assertEquals(2, lookups.size());
        // The recreated screen restores the progress dialog before its playlist has loaded again.
        controller.recreate();
        // The recreation queues exactly one more lookup.
        assertEquals(3, lookups.size());
    }
}
