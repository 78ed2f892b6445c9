/*
 * Robolectric tests of the toolbar and up navigation that AndromoActivity gives its subclasses.
 * They run through Screen, a minimal subclass whose parent class list comes from a static field
 * set before each launch. The first test checks that the toolbar is the titled action bar with a
 * white foreground, that the swatch callback receives colorPrimary, and that up starts Audio467881
 * with CLEAR_TOP and finishes the screen. The second test checks that no up button appears for a
 * top-level screen or for a parent absent from the manifest.
 */
package com.bradador.farruko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen on the base, whose parent list the test sets. */
    public static class Screen extends AndromoActivity {
        /**
         * This is static because Robolectric creates the activity itself, so start() must set it
         * before building.
         */
        static String[] parents;
        int swatch;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio467914_activity_title);
        }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return ""; }
        @Override protected boolean isToolbarEnabled() { return true; }
        /**
         * Delegates to ParentChecker, so the tests exercise its real decision rather than a fixed
         * answer.
         */
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) { swatch = primaryColor; }
    }

    /**
     * Each call overwrites the shared parents list, which therefore applies only to the screen
     * built next. setup() runs create, start and resume.
     */
    private static Screen start(String... parents) {
        Screen.parents = parents;
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    /**
     * Returns the first ImageButton child, taken as the up arrow; null means none was added.
     */
    private static ImageButton upButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
        }
        return null;
    }

    @Test
    public void toolbarIsTheTitledActionBarAndUpStartsTheParentScreen() {
        Screen screen = start("com.bradador.farruko.Audio467881", "com.bradador.farruko.Audio467914");
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);

        assertNotNull(screen.getSupportActionBar());
        assertEquals(screen.getString(R.string.Audio467914_activity_title), toolbar.getTitle().toString());
        assertEquals(Color.WHITE, ThemeUtils.getPrimaryColor(toolbar.getContext())); // toolbar_theme: dark overlay
        assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), screen.swatch);

        upButton(toolbar).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.bradador.farruko.Audio467881", next.getComponent().getClassName());
        // CLEAR_TOP makes the parent reuse an instance already in the task rather than stacking a
        // new one.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpArrowOnATopLevelScreenOrWithoutAStartableParent() {
        // Every launcher screen of the manifest is in activity_000_classes, so each is top-level.
        Context app = RuntimeEnvironment.getApplication();
        List<String> topLevels = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        // Pins the manifest's launcher count at five, so adding a launcher screen fails here until
        // this number changes.
        assertEquals(5, launchers.size());
        for (ResolveInfo info : launchers) assertTrue(topLevels.contains(info.activityInfo.name));

        // Listing Screen itself among its parents is the top-level case, which this test expects
        // to show no up arrow.
        Screen topLevel = start("com.bradador.farruko.Audio467881", Screen.class.getName());
        assertNull(upButton((Toolbar) topLevel.findViewById(R.id.toolbar)));

        Screen noParent = start("com.bradador.farruko.NotInTheManifest");
        assertNull(upButton((Toolbar) noParent.findViewById(R.id.toolbar)));
        // With no reachable parent, the home item is not consumed and no activity starts.
        assertFalse(noParent.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(noParent).getNextStartedActivity());
    }
}
