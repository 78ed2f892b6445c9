/*
 * Gives every player screen the same start-up and Up handling. onCreate sets the layout through
 * the subclass hook, then installs the toolbar as the action bar when it is enabled, showing the
 * Up arrow only when isParentReachable() allows. onPostCreate reads the toolbar's solid background
 * colour and passes it to onToolbarSwatchReady. getParentClassName() picks the parent from
 * getParentClassNamesArray(), and both ParentChecker and onOptionsItemSelected start that class by
 * name, so the order of names in the array decides where Up leads.
 */
package com.bradador.farruko;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the player screens. onCreate calls the screen's setContentView() hook and, when the
 * screen enables it, makes the layout's Toolbar (R.id.toolbar, themed by the toolbar_theme
 * attribute in the layout) the action bar.
 *
 * Up: getParentClassNamesArray() names the app's top-level screens. A screen named there is
 * top-level itself and shows no Up arrow (unless it is a detail screen); any other screen shows
 * the arrow when isParentReachable() says its parent, the first other screen of that list, can
 * be started, and the arrow brings that screen to the front.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Answers isParentReachable(): whether the screen has a parent that Android can start. */
    public static class ParentChecker {
        /** style names the navigation style; the screens ask for "material", the toolbar's Up arrow. */
        public boolean isReachable(Context ctx, String style) {
            // Only an AndromoActivity can name a parent; any other Context, or a screen whose
            // getParentClassName() gives null, counts as unreachable.
            String parent = ctx instanceof AndromoActivity ? ((AndromoActivity) ctx).getParentClassName() : null;
            // resolveActivity returns null when no activity with that class name is declared for
            // the package, so a listed name missing from the manifest hides the Up arrow instead
            // of failing on tap.
            return parent != null
                && ctx.getPackageManager().resolveActivity(new Intent().setClassName(ctx, parent), 0) != null;
        }
    }

    /**
     * Stays null when isToolbarEnabled() is false; onPostCreate then reports no colour.
     */
    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    /** The toolbar's colours once known: its background and its foreground; -1 = none. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int secondaryColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById can find R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            this.toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(this.toolbar);
            // setSupportActionBar has just installed the toolbar, so getSupportActionBar() is not
            // null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Hands the toolbar's background to the screen, for the controls under it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only a plain ColorDrawable yields a colour; with no toolbar, or a gradient or image
        // background, both values go out as -1.
        int color = -1;
        if (this.toolbar != null && this.toolbar.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) this.toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(color, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The base adds no items of its own; the screens pass false. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up brings the parent screen to the front and closes this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP finishes the screens above an existing parent instance in the task, and
            // SINGLE_TOP hands that instance the intent through onNewIntent instead of creating a
            // new one.
            startActivity(new Intent().setClassName(this, getParentClassName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called by the screens through super; the ad stand-in has nothing to load later. */
    public void onDelayedAdLoad() {
    }

    /** The first other screen of getParentClassNamesArray(), or null for a top-level screen. */
    private String getParentClassName() {
        String[] names = getParentClassNamesArray();
        String own = getClass().getName();
        // With names {A, B}: screen A that is not a detail screen gets null; a screen C gets A;
        // screen A marked as a detail screen skips itself and gets B.
        if (!isDetailActivity() && Arrays.asList(names).contains(own)) {
            return null;
        }
        for (String name : names) {
            if (!name.equals(own)) {
                return name;
            }
        }
        // Reached when the array is empty or holds only this screen's own name.
        return null;
    }
}
