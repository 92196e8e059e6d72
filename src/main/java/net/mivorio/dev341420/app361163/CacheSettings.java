/*
 * Reports the two offline-cache settings as fixed values, both always true.
 */
package net.mivorio.dev341420.app361163;

/**
 * The user's offline-cache settings. The app has no screen that changes them, so both are on.
 */
public class CacheSettings {
    /** Tracks may be kept offline: AudioCacheService downloads and deletes them. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are requested again when a screen syncs with the cache. */
    public static boolean isAutoCacheEnabled() {
        return true;
    }
}
