/*
 * Called with a track's uri and its new cache state.
 */
package net.mivorio.dev341420.app361163;

/**
 * Told of every change to an entry of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChange(String uri, CacheItem.CacheState status);
}
