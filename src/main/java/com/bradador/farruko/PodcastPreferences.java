/*
 * A static-only holder. valueOf throws IllegalArgumentException if the stored string names no
 * PlayerType constant.
 */
package com.bradador.farruko;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The "player_type" setting, STREAM when unset. */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(c)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
