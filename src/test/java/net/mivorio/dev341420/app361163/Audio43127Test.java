package net.mivorio.dev341420.app361163;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio43127 from the app's start: rows 0 and 1 are assets, 2 the live stream, 3 a web track, 4 the remote list's track. */
@RunWith(RobolectricTestRunner.class)
public class Audio43127Test {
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
    private static final String TRACK3 = "http://127.0.0.1:8000/track3.mp3";
    private final byte[] track = new byte[5000];
    private final CountDownLatch sent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);

    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        // Android points java.io.tmpdir, where the offline cache keeps its files, at the app's cache dir.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        Screens.tracksLastTenSeconds();
        pages.put("/list.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Remote one\nremote1.mp3\n"});
        server = Screens.server(pages);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private static String title(Audio43127 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static void click(Audio43127 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        SystemServices.run();
    }

    private static void menu(Audio43127 screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        SystemServices.run();
    }

    @Test
    public void rowsAreExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Audio43127> first = Screens.open(Audio43127.class, null);
        Audio43127 screen = first.get();
        assertEquals("Audio 43127", screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audio43127_playlist.json").exists());
        first.pause().stop().destroy();

        server.stop(0);
        Audio43127 again = Screens.open(Audio43127.class, null).get();
        RecyclerView rows = again.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Remote one", ((PlaylistAdapter) rows.getAdapter()).getItem(4).title);
        server = Screens.server(pages);
    }

    @Test
    public void aTappedRowPlaysAndTheSeekBarFollows() throws Exception {
        Audio43127 screen = Screens.open(Audio43127.class, null).get();
        Screens.tapRow(screen, 1);
        assertEquals("Track 2", title(screen));
        assertEquals("0:10", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        SystemServices.run();
        assertTrue(SystemServices.get(AudioService.class).getCurrentPosition() >= 7000);
        assertEquals("0:07", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void buttonsAndStopDriveTheServiceAndNoPlaylistIsToldOf() throws Exception {
        ActivityController<Audio43127> controller = Screens.open(Audio43127.class, null);
        Audio43127 screen = controller.get();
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
        Audio43127 turned = controller.recreate().get();
        turned.findViewById(R.id.next).performClick();
        assertEquals(turned.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedByTheService() throws Exception {
        Audio43127 screen = Screens.open(Audio43127.class, null).get();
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
        Audio43127 screen = Screens.open(Audio43127.class, null).get();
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
        Audio43127 screen = Screens.open(Audio43127.class, null).get();
        // The options menu as the window made it, in the toolbar (the screen does not hand it to Activity).
        Menu options = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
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
        Audio43127 screen = Screens.open(Audio43127.class, new Intent().putExtra("AutoPlayTrack", 1)).get();
        assertEquals("Track 2", SystemServices.get(AudioService.class).getCurrentItem().title);
        assertEquals("Track 2", title(screen));
    }

    @Test
    public void goToCurrentTrackToastsAndUpReturnsToTheLauncher() throws Exception {
        Audio43127 screen = Screens.open(Audio43127.class, null).get();
        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(screen, android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Picks Track info on the row and waits for the info dialog; returns it. */
    private static Dialog trackInfo(Audio43127 screen, int row) throws Exception {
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
        Audio43127 screen = Screens.open(Audio43127.class, null).get();

        Dialog dialog = trackInfo(screen, 2);

        assertEquals("Live stream\n\nBand - Song", text(dialog, R.id.title_text));
        assertEquals("Online\n12 current listeners, 9 unique\n30 peak listeners\n100 listeners at most\n128 kbit/s",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aPageThatIsNoStatusLineShowsTheItemAndIsNotFetchedAgain() throws Exception {
        pages.put("/7.html", new String[] {"text/html", "<html><body>Not a stream</body></html>"});
        Audio43127 screen = Screens.open(Audio43127.class, null).get();

        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals("A live stream on this machine", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        trackInfo(screen, 2);
        assertEquals(1, statusHits);
    }

    @Test
    public void anAssetTrackShowsItsTags() throws Exception {
        // The host's retriever keys a file descriptor by its object; every asset here is "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio43127 screen = Screens.open(Audio43127.class, null).get();

        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("Asset artist", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("A short tone", text(dialog, R.id.description_text));
    }

    @Test
    public void aLookupWithNoTrackShowsTheToast() throws Exception {
        Audio43127 screen = Screens.open(Audio43127.class, null).get();

        // The progress dialog prepared with no track to look up, as when it is restored without one.
        screen.showDialog(3);
        SystemServices.run();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aTrackBecomesRingtoneNotificationAndAlarmButALiveStreamIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's fake MediaStore refuses DATA; without it the resolver records the inserts.
        ShadowContentResolver.registerProviderInternal("media", null);
        Audio43127 screen = Screens.open(Audio43127.class, null).get();

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            assertTrue(Screens.contextItem(screen, 1, group));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.wav").exists());

        Screens.contextItem(screen, 2, 3);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /** Serves row 3's track from 127.0.0.1; a slow one sends a part and waits for resume. */
    private void serveTrack(boolean slow) {
        server.createContext("/track3.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            OutputStream body = exchange.getResponseBody();
            body.write(track, 0, 1000);
            body.flush();
            sent.countDown();
            try {
                if (slow) {
                    resume.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            body.write(track, 1000, track.length - 1000);
            exchange.close();
        });
    }

    @Test
    public void aTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        serveTrack(false);
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        Audio43127 screen = Screens.open(Audio43127.class, null).get();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        AudioService player = SystemServices.get(AudioService.class);

        // Download and play: the cache plays the track once it has it.
        assertTrue(Screens.contextItem(screen, 3, 11));
        SystemServices.waitFor(() -> player.getCurrentItem() != null);
        File file = new File(cache.getFilePath(TRACK3));
        assertEquals(5000, file.length());
        assertEquals("Track 3", player.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

        assertTrue(Screens.contextItem(screen, 3, 19));
        SystemServices.waitFor(() -> !cache.isCached(TRACK3));
        assertFalse(file.exists());
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsOfferedForDownloadAgainWhenTheScreenComesBack() throws Exception {
        serveTrack(false);
        ActivityController<Audio43127> controller = Screens.open(Audio43127.class, null);
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        Screens.contextItem(controller.get(), 3, 12);
        SystemServices.waitFor(() -> cache.isCached(TRACK3));
        assertNotNull(rowItem(controller.get(), 3, 15));
        controller.pause().stop();
        assertTrue(new File(cache.getFilePath(TRACK3)).delete());

        // Back on the screen, its sync with the cache (run when the cache connects) finds the file gone.
        controller.restart().resume();
        SystemServices.waitFor(() -> !cache.getItem(TRACK3).downloaded);
        assertNotNull(rowItem(controller.get(), 3, 12));
    }

    /** The row's context-menu item of that group, as a long-press builds it. */
    private static MenuItem rowItem(Audio43127 screen, int row, int group) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        serveTrack(true);
        Application app = RuntimeEnvironment.getApplication();
        Audio43127 screen = Screens.open(Audio43127.class, null).get();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        FileDownloader downloader = SystemServices.get(FileDownloader.class);

        // The download runs on the downloader's thread while this, the main thread, cancels it.
        screen.onContextItemSelected(rowItem(screen, 3, 12));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.onContextItemSelected(rowItem(screen, 3, 13));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.onDestroy();
        resume.countDown();
        SystemServices.waitFor(() -> cache.getItem(TRACK3).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(TRACK3));
        assertNull(rowItem(screen, 3, 13));
    }
}
