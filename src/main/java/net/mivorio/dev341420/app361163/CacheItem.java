/*
 * Holds one offline-cache entry per track URI: whether the file is present, its file name, its
 * download or playback state and a saved position. copy gives an independent entry with the same
 * values.
 */
package net.mivorio.dev341420.app361163;

/**
 * What the offline cache knows of one track (AudioCacheMap keeps one per track URI).
 */
public class CacheItem {
    /** Broadcast by name in AudioCacheService's STATUS_CHANGE. */
    public enum CacheState {
        /**
         * The names are broadcast, so renaming a constant changes what receivers see.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The local file is there. */
    public boolean downloaded;
    /** Name of the file in the cache directory; AudioCacheService.getFilePath resolves it. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved playback position. */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        // Every field is copied. Strings are immutable, so changing the copy never changes the
        // original.
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
