package net.mivorio.dev341420.app361163;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

    private static String title(Audio43128 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static void click(Audio43128 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        SystemServices.run();
    }

    private static void menu(Audio43128 screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        SystemServices.run();
    }

    @Test
    public void buttonsAndStopDriveTheServiceAndNoPlaylistIsToldOf() throws Exception {
        ActivityController<Audio43128> controller = Screens.open(Audio43128.class, null);
        Audio43128 screen = controller.get();
        AudioService service = SystemServices.get(AudioService.class);
        click(screen, R.id.play);
        assertEquals("Track 1", title(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals("Track 2", title(screen));
        click(screen, R.id.prev);
        assertEquals("Track 1", title(screen));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Turned, the new screen waits for the manager's playlist: next has none to move in.
        Audio43128 turned = controller.recreate().get();
        turned.findViewById(R.id.next).performClick();
        assertEquals(turned.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedByTheService() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        AudioService service = SystemServices.get(AudioService.class);
        SharedPreferences prefs = screen.getSharedPreferences("net.mivorio.dev341420.app361163.AudioActivity", Context.MODE_PRIVATE);
        Screens.tapRow(screen, 0);
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        SystemServices.run();
        assertEquals("Track 1", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        menu(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void nowPlayingAndATrackAreSharedAsText() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        Screens.tapRow(screen, 0);
        menu(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Track 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(Screens.contextItem(screen, 3, 4));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 3 http://127.0.0.1:8000/track3.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheProgressViewMeanwhile() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        // The options menu as the action bar builds it.
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        MenuItem refresh = options.findItem(R.id.refresh);
        pages.put("/list.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Remote two\nremote2.mp3\n"});
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        SystemServices.run();
        assertNull(refresh.getActionView());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals("Remote two", ((PlaylistAdapter) recycler.getAdapter()).getItem(4).title);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, new Intent().putExtra("AutoPlayTrack", 1)).get();
        assertEquals("Track 2", SystemServices.get(AudioService.class).getCurrentItem().title);
        assertEquals("Track 2", title(screen));
    }

    @Test
    public void goToCurrentTrackToastsAndUpReturnsToTheLauncher() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(screen, android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
