/*
 * The one test loops over the launcher activities and builds each with Robolectric. An AndroidHost
 * holding AudioService delivers started intents until the screen's recycler has rows. The decor
 * view is then laid out at 480x800 so the rows exist as children before they are read and drawn.
 */
package com.bradador.farruko;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: every MAIN/LAUNCHER activity of the manifest is
 * started as Android does, its title and list rows are printed and a screenshot goes to target/.
 * Not part of the test run: `mvn -B test -Dtest=AppStart` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The host binds AudioService before any activity starts, so a screen that binds to it
        // while being created gets a binder.
        AndroidHost host = new AndroidHost(AudioService.class);
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(type).setup().get();
            View root = activity.getWindow().getDecorView();
            RecyclerView list = root.findViewById(R.id.recycler);
            // The wait's result is ignored, so a list still empty after about 10 s is printed and
            // drawn as it is.
            host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            System.out.println(type.getSimpleName() + ": " + activity.getTitle());
            // Measuring and laying out at a fixed 480x800 creates the RecyclerView's row children,
            // which the loop below reads, and matches the bitmap size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.title);
                // "?" marks a row without a title view.
                System.out.println("  " + (title != null ? title.getText() : "?"));
            }
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative, so the file lands in target/ under the working directory,
            // which must already exist.
            try (FileOutputStream out = new FileOutputStream(new File("target", type.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
