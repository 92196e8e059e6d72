/*
 * Runs FileMetadataTask on a path whose tags were given to ShadowMediaMetadataRetriever. It waits
 * until the callback has run, then checks the TrackInfo it received.
 */
package net.mivorio.dev341420.app361163;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {
    /**
     * A separate flag is needed because null is a valid answer, so info alone could not show that
     * the callback ran.
     */
    private boolean answered;
    private TrackInfo info;

    private void lookUp(String path) throws Exception {
        new FileMetadataTask(trackInfo -> {
            info = trackInfo;
            answered = true;
        }).execute(path);
        SystemServices.waitFor(() -> answered);
    }

    @Test
    public void readsTheTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        lookUp("/sdcard/a.mp3");
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void noTagsGiveNull() throws Exception {
        // No metadata was added for b.mp3, so none of the three tags exists and the answer is
        // null, not an empty TrackInfo.
        lookUp("/sdcard/b.mp3");
        assertNull(info);
    }
}
