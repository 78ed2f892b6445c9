/*
 * Static helpers that read one theme attribute at a time through a one-element TypedArray, wrap a
 * context in an overlay theme, and derive the toolbar's foreground and dimmed colours. Callers
 * pass the context from getThemedContext, so the overlay's values win over the base theme.
 */
package com.bradador.farruko;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads theme attributes, and the toolbar theme's colours for the player controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the attribute holds in c's theme; 0 when unset. */
    public static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id the attribute holds in c's theme; 0 when unset. */
    public static int getAttrResourceId(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** c with the theme (such as an overlay) applied on top of its own. */
    public static Context getThemedContext(Context c, int themeResId) {
        return new ContextThemeWrapper(c, themeResId);
    }

    /** The theme's primary text colour: the toolbar's foreground. */
    public static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** primaryColor dimmed by the theme's disabled alpha: the colour of a control that is off. */
    public static int getInactiveColor(Context themed, int primaryColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The RGB bits are kept and only the existing alpha is scaled. Opaque white (alpha 255)
        // with disabledAlpha 0.5 gives round(127.5) = 128, so the result is 0x80FFFFFF. Shifting
        // by 24 puts the alpha in the top byte, and any alpha above 127 makes the int negative, as
        // ARGB ints normally are.
        return (primaryColor & 0x00FFFFFF) | (Math.round(alpha * Color.alpha(primaryColor)) << 24);
    }
}
