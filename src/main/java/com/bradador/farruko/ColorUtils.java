package com.bradador.farruko;

import android.content.Context;

/**
 * The name the "listening to" text falls back on when there is no track text: the app's name.
 * (The screens call this class ColorUtils; it holds no colour work.)
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The string resource of the app's name (the manifest's label). */
    public static int resolve(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /** The text of the name resolve() gave. */
    public static String describe(Context c, int id) {
        return c.getString(id);
    }
}
