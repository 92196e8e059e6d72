package net.mivorio.dev341420.app361163;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Track info (context-menu group 6) on Audio43128: rows 0 and 1 are assets, 2 the live stream, 3 a web track. */
@RunWith(RobolectricTestRunner.class)
public class Audio43128TrackInfoTest {
    private int statusHits;
    private final Map<String, String[]> pages = new HashMap<String, String[]>() {
        @Override
        public String[] get(Object path) {
            if ("/7.html".equals(path)) {
                statusHits++;
            }
            return super.get(path);
        }
    };
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Picks Track info on the row and waits for the info dialog; returns it. */
    private static Dialog trackInfo(Audio43128 screen, int row) throws Exception {
        Screens.contextItem(screen, row, 6);
        SystemServices.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        return shadowOf(screen).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() throws Exception {
        pages.put("/7.html", new String[] {"text/html", "<html><body>12,1,30,100,9,128,Band - Song</body></html>"});
        server = Screens.server(pages);
        Audio43128 screen = Screens.open(Audio43128.class, null).get();

        Dialog dialog = trackInfo(screen, 2);

        assertEquals("Live stream\n\nBand - Song", text(dialog, R.id.title_text));
        assertEquals("Online\n12 current listeners, 9 unique\n30 peak listeners\n100 listeners at most\n128 kbit/s",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aPageThatIsNoStatusLineShowsTheItemAndIsNotFetchedAgain() throws Exception {
        pages.put("/7.html", new String[] {"text/html", "<html><body>Not a stream</body></html>"});
        server = Screens.server(pages);
        Audio43128 screen = Screens.open(Audio43128.class, null).get();

        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals("A live stream on this machine", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        trackInfo(screen, 2);
        assertEquals(1, statusHits);
    }

    @Test
    public void anAssetTrackAndAWebTrackShowTheirTags() throws Exception {
        // The host's retriever keys a file descriptor by its object; every asset here is "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String web = "http://127.0.0.1:8000/track3.mp3";
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web album");
        Audio43128 screen = Screens.open(Audio43128.class, null).get();

        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("Asset artist", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.album_text));
        dialog.dismiss();

        dialog = trackInfo(screen, 3);
        assertEquals("Track 3", text(dialog, R.id.title_text));
        assertEquals("Web album", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void theDialogSurvivesRotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/track3.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ActivityController<Audio43128> controller = Screens.open(Audio43128.class, null);
        trackInfo(controller.get(), 3);

        controller.recreate();
        SystemServices.run();
        Audio43128 again = controller.get();
        // The framework reopens a managed dialog from the saved state; Robolectric leaves that out.
        again.showDialog(2);

        Dialog dialog = shadowOf(again).getDialogById(2);
        assertEquals("Track 3", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("A track on the web", text(dialog, R.id.description_text));
    }

    @Test
    public void aLookupWithNoTrackShowsTheToast() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();

        // The progress dialog prepared with no track to look up, as when it is restored without one.
        screen.showDialog(3);
        SystemServices.run();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
