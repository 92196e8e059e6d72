/*
 * The states a playlist manager goes through while loading, expanding and saving a list, with
 * their outcomes.
 */
package net.mivorio.dev341420.app361163;

/**
 * What a playlist manager last did; stored in its preferences and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
