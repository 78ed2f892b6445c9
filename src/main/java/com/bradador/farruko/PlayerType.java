/*
 * The only play mode, STREAM; the preferences keep it by its name().
 */
package com.bradador.farruko;

/** How tracks are played; stored by name() in the default preferences (PodcastPreferences). */
public enum PlayerType {
    STREAM
}
