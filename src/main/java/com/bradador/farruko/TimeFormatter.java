/*
 * Formats milliseconds as m:ss; integer division drops the sub-second part, so 61500 ms gives
 * "1:01", and minutes never wrap into hours.
 */
package com.bradador.farruko;

import java.util.Locale;

/** Formats a time in milliseconds as the screens show it: minutes and two-digit seconds ("m:ss"). */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
