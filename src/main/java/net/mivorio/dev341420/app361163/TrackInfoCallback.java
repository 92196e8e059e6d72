package net.mivorio.dev341420.app361163;

/**
 * Answer of AssetInfoTask and FileMetadataTask, on the main thread.
 */
public interface TrackInfoCallback {
    /** The track's tags, null when it has none or they could not be read. */
    void onTrackInfo(TrackInfo info);
}
