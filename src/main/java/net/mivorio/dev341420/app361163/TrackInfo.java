/*
 * Holds the artist, album and year tags of one track. read pulls the three keys from a retriever
 * whose source is already set. When all three are absent it returns null instead of an object
 * whose fields are all null, so a caller only has to test the result.
 */
package net.mivorio.dev341420.app361163;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track (each null when the track lacks it), as the Track info dialog shows them.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's source; null when there are none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One present tag is enough for an object to be built; the missing ones stay null in it.
        return artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
    }
}
