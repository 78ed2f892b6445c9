/*
 * Binds PlaylistAdapter to a RecyclerView laid out at 480 by 800 in a Robolectric activity. Rows
 * are inflated through a wrapped context whose LayoutInflater builds each row in code as a
 * LinearLayout with title and description TextViews. The tests check how rows render the entries
 * and the current one, what getItem returns in and out of range, what clearing the playlist does,
 * and that the tap and long-press callbacks record into calls.
 */
package com.bradador.farruko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private RecyclerView list;
    private PlaylistAdapter adapter;

    /** Inflates every row as the screens' row layouts have it: a title and a description view. */
    private Context rowContext() {
        return new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                // Only the layout inflater is replaced; every other system service comes from the
                // activity.
                if (!LAYOUT_INFLATER_SERVICE.equals(name)) return super.getSystemService(name);
                return new LayoutInflater(activity) {
                    // Returning itself from cloneInContext keeps any inflater derived from this
                    // one building the same fake rows.
                    @Override public LayoutInflater cloneInContext(Context c) { return this; }
                    // The layout id and root are ignored and the row is never attached, whatever
                    // attach says.
                    @Override public View inflate(int res, ViewGroup root, boolean attach) {
                        LinearLayout row = new LinearLayout(activity);
                        for (int id : new int[]{R.id.title, R.id.description}) {
                            TextView text = new TextView(activity);
                            text.setId(id);
                            row.addView(text);
                        }
                        return row;
                    }
                };
            }
        };
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Beta has an empty description, which is why its description view is expected to be GONE.
        Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(
                new String[]{"a.mp3", "b.mp3", "c.mp3"},
                new String[]{"Alpha", "Beta", "Gamma"},
                new String[]{"First", "", "Third"},
                new String[]{"audio", "audio", "audio"}).build();
        // Marks Beta as current, which the adapter shows as an activated row with a bold title.
        playlist.setCurrentIndex(1);
        adapter = new PlaylistAdapter(rowContext(),
                position -> calls.add("click " + position),
                (ContextMenu menu, int position) -> {
                    calls.add("menu " + position);
                    menu.add(0, position, 0, "Track info");
                },
                playlist, 0);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        layout();
    }

    /**
     * Without an explicit measure and layout the RecyclerView creates no child views; 800 px of
     * height fits all three rows.
     */
    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private TextView text(int row, int id) {
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    @Test
    public void rowsShowTitlesDescriptionsAndTheCurrentEntry() {
        assertEquals(3, list.getChildCount());
        assertEquals("Gamma", text(2, R.id.title).getText().toString());
        assertEquals("First", text(0, R.id.description).getText().toString());
        assertEquals(View.VISIBLE, text(0, R.id.description).getVisibility());
        assertEquals(View.GONE, text(1, R.id.description).getVisibility());
        assertTrue(list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated());
        assertEquals(Typeface.BOLD, text(1, R.id.title).getTypeface().getStyle());
        assertEquals("Beta", adapter.getItem(1).title);
        assertNull(adapter.getItem(3));

        adapter.setPlaylist(null);
        // Another layout pass is needed before the emptied list drops its children.
        layout();
        assertEquals(0, list.getChildCount());
        assertNull(adapter.getItem(0));
    }

    @Test
    public void tapPlaysTheRowAndLongPressBuildsItsMenu() {
        list.getChildAt(2).performClick();
        // The long press returns true only when a context menu was created for the row, and
        // creating it appended "menu 0".
        assertTrue(list.getChildAt(0).performLongClick());
        assertEquals("[click 2, menu 0]", calls.toString());
    }
}
