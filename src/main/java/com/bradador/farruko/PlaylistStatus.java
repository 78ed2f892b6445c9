/*
 * Renaming a constant breaks valueOf on names already stored or broadcast.
 */
package com.bradador.farruko;

/** Where a playlist manager's work stands; stored and broadcast by name(), read back with valueOf. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_SAVING,
    ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, SAVED
}
