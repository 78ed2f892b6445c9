package com.bradador.farruko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio467881 opens with its title in the toolbar and lists its playlist, m3u entries expanded. */
@RunWith(RobolectricTestRunner.class)
public class Audio467881Test {

    @Test
    public void opensWithTitleAndTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android hands a bound screen the service's binder; Robolectric must be told which.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        Audio467881 a = Robolectric.buildActivity(Audio467881.class).setup().get();
        assertEquals("Audio467881", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());

        // The first start finds no saved playlist, so the manager expands the resource arrays.
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        long end = System.currentTimeMillis() + 10000;
        while (list.getChildCount() == 0 && System.currentTimeMillis() < end) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(Audio467881_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Audio467881_PlaylistManager.class, i).create().startCommand(0, 1);
                }
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        String[] titles = {"First Tone", "Second Tone", "Third Tone", "Live Radio", "Fourth Tone", "Fifth Tone"};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertTrue(list.getChildCount() > 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals("A short A", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.description).getVisibility());
        // The last rows come from the m3u entry, expanded by the manager.
        list.scrollToPosition(titles.length - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(titles.length - 1, list.getChildAdapterPosition(last));
        assertEquals("Fifth Tone", ((TextView) last.findViewById(R.id.title)).getText().toString());
    }
}
