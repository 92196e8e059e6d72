/*
 * Declares the offline-cache operations the screens call, all keyed by track URI: reading and
 * changing an entry's cached flag, progress and state, file paths and names, starting, requesting,
 * cancelling and deleting downloads, and choosing or merging the index file.
 */
package net.mivorio.dev341420.app361163;

import android.app.PendingIntent;

/**
 * What the screens ask of the offline cache (AudioCacheService); every call takes a track URI
 * except getFilePath, which also takes a CacheItem's file name.
 */
public interface CacheApi {
    CacheItem getItem(String fromUri);

    void setItem(String fromUri, boolean inCache);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    String getCachePath();

    boolean isCached(String fromUri);

    boolean hasItem(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);

    void mergeAndDelete(String filename);

    void selectFile(String filename);
}
