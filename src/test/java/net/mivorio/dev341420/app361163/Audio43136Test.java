package net.mivorio.dev341420.app361163;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio43136Test {
    private static final String TRACK3 = "http://127.0.0.1:8000/track3.mp3";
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

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        SystemServices.run();
    }

    private static void menu(Activity screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        SystemServices.run();
    }

    /** As Screens.contextItem, but leaves the services it starts undelivered. */
    private static void choose(Activity screen, int row, int group) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    @Test
    public void rowsAreExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Audio43136> first = Screens.open(Audio43136.class, null);
        Audio43136 screen = first.get();
        assertEquals("Audio 43136", screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audio43136_playlist.json").exists());
        first.pause().stop().destroy();

        server.stop(0);
        Audio43136 again = Screens.open(Audio43136.class, null).get();
        RecyclerView rows = again.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Remote one", ((PlaylistAdapter) rows.getAdapter()).getItem(4).title);
        server = Screens.server(pages);
    }

    @Test
    public void aTappedRowPlaysAndTheSeekBarFollows() throws Exception {
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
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
        ActivityController<Audio43136> controller = Screens.open(Audio43136.class, null);
        Audio43136 screen = controller.get();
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
        Audio43136 turned = controller.recreate().get();
        turned.findViewById(R.id.next).performClick();
        assertEquals(turned.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedByTheService() throws Exception {
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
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
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
        Screens.tapRow(screen, 0);
        menu(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Track 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(Screens.contextItem(screen, 3, 4));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 3 " + TRACK3, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheProgressViewMeanwhile() throws Exception {
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
        // The menu the window would fill (Robolectric's shadow keeps only a menu the base class fills).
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
        Audio43136 screen = Screens.open(Audio43136.class, new Intent().putExtra("AutoPlayTrack", 1)).get();
        assertEquals("Track 2", SystemServices.get(AudioService.class).getCurrentItem().title);
        assertEquals("Track 2", title(screen));
    }

    @Test
    public void theMenusPauseStopAndResetActOnThePlayingRowOnly() throws Exception {
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
        AudioService service = SystemServices.get(AudioService.class);
        Screens.tapRow(screen, 3);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(Screens.contextItem(screen, 4, 16));
        assertTrue(Screens.contextItem(screen, 4, 18));
        assertTrue(service.getCurrentPosition() >= 5000);
        assertTrue(Screens.contextItem(screen, 3, 18));
        assertTrue(service.getCurrentPosition() < 1000);
        assertTrue(Screens.contextItem(screen, 3, 16));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(Screens.contextItem(screen, 3, 17));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aLiveStreamsInfoComesFromItsStatusPageAndABadPageIsNotAskedForAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        String[] page = {"<html><body>12,1,30,100,9,128,Band - Song</body></html>"};
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
        assertTrue(Screens.contextItem(screen, 2, 6));
        SystemServices.waitFor(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live stream\n\nBand - Song", text(info, R.id.title_text));
        assertEquals("Online\n12 current listeners, 9 unique\n30 peak listeners\n100 listeners at most\n128 kbit/s",
                text(info, R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it creates it: the fields it shows are read.
        page[0] = "<html><body>Not a stream</body></html>";
        assertTrue(Screens.contextItem(screen, 2, 6));
        SystemServices.waitFor(() -> "Live stream".equals(screen.trackInfoTitle));
        assertEquals("", screen.trackInfoShoutcast);
        info.cancel();

        page[0] = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
        assertTrue(Screens.contextItem(screen, 2, 6));
        assertTrue(screen.showingTrackInfo);
        assertEquals("Live stream", screen.trackInfoTitle);
        assertEquals(2, asked.get());
    }

    @Test
    public void anAssetsInfoIsShownAndAMissingAssetIsToldOf() throws Exception {
        ActivityController<Audio43136> first = Screens.open(Audio43136.class, null);
        Audio43136 screen = first.get();
        assertTrue(Screens.contextItem(screen, 0, 6));
        SystemServices.waitFor(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("A short tone", text(info, R.id.description_text));
        first.pause().stop().destroy();
        SystemServices.run();

        // The saved list, loaded on the next start, names an asset the app no longer has.
        File saved = new File(screen.getFilesDir(), "Audio43136_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("track2.wav", "gone.wav").getBytes(StandardCharsets.UTF_8));
        Audio43136 again = Screens.open(Audio43136.class, null).get();
        assertTrue(Screens.contextItem(again, 1, 6));
        assertEquals(again.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(again.showingTrackInfo);
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAreSetFromATrackButNotFromALiveStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal("media", null);
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
        assertTrue(Screens.contextItem(screen, 0, 1));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(Screens.contextItem(screen, 1, 2));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(Screens.contextItem(screen, 0, 3));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        assertTrue(Screens.contextItem(screen, 2, 1));
        assertEquals("Unable to set a live stream as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        pages.put("/track3.mp3", new String[] {"audio/mpeg", "ID3 a track"});
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        assertTrue(Screens.contextItem(screen, 3, 12));
        SystemServices.waitFor(() -> cache.getItem(TRACK3).downloaded);
        File file = new File(cache.getFilePath(TRACK3));
        assertEquals("ID3 a track", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        assertTrue(Screens.contextItem(screen, 3, 15));
        assertEquals("Track 3", SystemServices.get(AudioService.class).getCurrentItem().title);
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

        assertTrue(Screens.contextItem(screen, 3, 19));
        SystemServices.waitFor(() -> !file.exists());
        assertFalse(cache.isCached(TRACK3));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsInTheCache() throws Exception {
        pages.put("/track3.mp3", new String[] {"audio/mpeg", "ID3 a track"});
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
        AudioService service = SystemServices.get(AudioService.class);
        assertTrue(Screens.contextItem(screen, 3, 11));
        SystemServices.waitFor(() -> service.getCurrentItem() != null);
        assertEquals("Track 3", service.getCurrentItem().title);
        assertTrue(SystemServices.get(AudioCacheService.class).isCached(TRACK3));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        server.createContext("/track3.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            sent.countDown();
            try {
                resume.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored) {
            }
            body.write(new byte[4000]);
            exchange.close();
        });
        Application app = RuntimeEnvironment.getApplication();
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        FileDownloader downloader = SystemServices.get(FileDownloader.class);
        // The download runs on the downloader's thread while this, the main thread, cancels it.
        choose(screen, 3, 12);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        File file = new File(cache.getFilePath(TRACK3));
        SystemServices.waitFor(file::exists);
        choose(screen, 3, 13);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(Screens.PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onDestroy();
        resume.countDown();
        SystemServices.waitFor(() -> !file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK3).state);
    }

    @Test
    public void goToCurrentTrackToastsAndUpReturnsToTheLauncher() throws Exception {
        Audio43136 screen = Screens.open(Audio43136.class, null).get();
        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(screen, android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
