/*
 * Looks up the application's label so the player can show the app's name when a track gives no
 * text; getNameRes() supplies the id that getName() resolves.
 */
package com.bradador.farruko;

import android.content.Context;

/** The name the "listening to" text falls back on when there is no track text: the app's name. */
public final class AppNameUtils {

    private AppNameUtils() {
    }

    /** The string resource of the app's name (the manifest's label). */
    public static int getNameRes(Context c) {
        // Zero when the manifest label is a literal string rather than a resource reference.
        return c.getApplicationInfo().labelRes;
    }

    /** The text of the name getNameRes() gave. */
    public static String getName(Context c, int id) {
        return c.getString(id);
    }
}
