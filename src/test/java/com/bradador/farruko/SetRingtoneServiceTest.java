/*
 * Checks SetRingtoneService end to end. setUp mounts fake external storage, puts a short byte
 * payload at FOLDER/track1.wav inside a temporary apk added to the app's AssetManager, and
 * registers a local receiver for the service's two result actions. Each test starts the service
 * through set with the extras the screens send, reads back which action was broadcast, then checks
 * the media provider, the copied file and RingtoneManager's default.
 */
package com.bradador.farruko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's broadcast actions and intent extras.
     */
    private static final String PREFIX = "com.bradador.farruko.SetRingtoneService.";
    private static final String FOLDER = "Audio467881/playlist_test";
    /**
     * The asset's contents; every copy must match these bytes exactly.
     */
    private static final byte[] AUDIO = "RIFF....WAVEfmt tiny".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private String received;

    /** The track ships as an asset: an extra asset apk is added to the app's AssetManager. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/" + FOLDER + "/track1.wav"));
            out.write(AUDIO);
        }
        AssetManager assets = app.getAssets();
        // copyOf keeps the app's existing apk assets and adds one empty slot at the end for the
        // temporary apk.
        ApkAssets[] all = Arrays.copyOf(assets.getApkAssets(), assets.getApkAssets().length + 1);
        all[all.length - 1] = ApkAssets.loadFromPath(apk.getPath());
        assets.setApkAssets(all, true);
        // Registered as the screens register theirs.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            // Records only the last action received; set clears it before each start.
            @Override public void onReceive(Context context, Intent intent) { received = intent.getAction(); }
        }, filter);
    }

    /** Starts the service with the screens' extras; gives the broadcast it answers with. */
    private String set(String uri, int type) throws Exception {
        received = null;
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The item's uri is just a file name, which is looked up inside FOLDER among the assets.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Track One", "", AudioItem.TrackType.AUDIO));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        ServiceController<SetRingtoneService> service =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times with 10 ms pauses, about 5 s, idling the main looper so that local
        // broadcasts are delivered; it returns null if none arrives.
        for (int i = 0; i < 500 && received == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Destroyed after each call so the next set starts a fresh service.
        service.destroy();
        return received;
    }

    @Test
    public void eachTypeCopiesTheAssetIntoItsFolderAndBecomesTheDefault() throws Exception {
        // Three parallel arrays: index i pairs each ringtone type with its folder and its
        // media-store flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", set("track1.wav", types[i]));
            Uri entry = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Columns 3 to 5 of this cursor hold the three flags in the same order as flags.
            try (Cursor c = app.getContentResolver().query(entry, new String[]{MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.IS_PENDING, flags[0], flags[1], flags[2]},
                    null, null, null)) {
                assertTrue(c.moveToFirst());
                File copy = new File(c.getString(0));
                // The fake provider, unlike the real one, always makes the display name unique.
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
                assertTrue(copy.getName(), copy.getName().matches("track1.*\\.wav"));
                assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
                assertEquals("Track One", c.getString(1));
                // An IS_PENDING of 0 means the entry was published, not left pending.
                assertEquals(0, c.getInt(2));
                for (int f = 0; f < 3; f++) {
                    // Only the flag for this type is 1; for example, with i = 1 IS_NOTIFICATION is
                    // 1 and the ringtone and alarm flags are 0.
                    assertEquals(flags[f], f == i ? 1 : 0, c.getInt(3 + f));
                }
            }
        }
    }

    @Test
    public void missingAssetBroadcastsErrorAndLeavesNoFile() throws Exception {
        // A file absent from FOLDER makes the service broadcast ERROR instead of RINGTONE_SET.
        assertEquals(PREFIX + "ERROR", set("missing.wav", RingtoneManager.TYPE_RINGTONE));
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // No media entry may be left behind after the failure.
            assertEquals(0, c.getCount());
        }
        assertFalse(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES).exists());
        // The failed copy leaves the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
