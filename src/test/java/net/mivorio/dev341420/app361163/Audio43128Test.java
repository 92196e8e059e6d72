package net.mivorio.dev341420.app361163;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio43128Test {
    private final Map<String, String[]> pages = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Screens.tracksLastTenSeconds();
        pages.put("/list.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Remote one\nremote1.mp3\n"});
        server = Screens.server(pages);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void rowsAreExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Audio43128> first = Screens.open(Audio43128.class, null);
        Audio43128 screen = first.get();
        assertEquals("Audio 43128", screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audio43128_playlist.json").exists());
        first.pause().stop().destroy();

        server.stop(0);
        Audio43128 again = Screens.open(Audio43128.class, null).get();
        RecyclerView rows = again.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Remote one", ((PlaylistAdapter) rows.getAdapter()).getItem(4).title);
        server = Screens.server(pages);
    }

    @Test
    public void aTappedRowPlaysAndTheSeekBarFollows() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        Screens.tapRow(screen, 1);
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:10", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        SystemServices.run();
        AudioService service = SystemServices.get(AudioService.class);
        assertTrue(service.getCurrentPosition() >= 7000);
    }
}
