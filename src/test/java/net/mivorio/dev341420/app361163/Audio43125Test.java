package net.mivorio.dev341420.app361163;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio43125Test {
    private final Map<String, String[]> pages = new HashMap<>();
    private final List<ActivityController<Audio43125>> opened = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Screens.tracksLastTenSeconds();
        pages.put("/list.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Remote one\nremote1.mp3\n"});
        server = Screens.server(pages);
    }

    /** The screens end with the test: the local broadcast manager, static, would let them hear the next one. */
    @After
    public void tearDown() {
        for (ActivityController<Audio43125> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        server.stop(0);
    }

    private ActivityController<Audio43125> open(Intent extras) throws Exception {
        ActivityController<Audio43125> controller = Screens.open(Audio43125.class, extras);
        opened.add(controller);
        return controller;
    }

    private static String title(Audio43125 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static void click(Audio43125 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        SystemServices.run();
    }

    /** A text of the latest dialog while it shows, null if it has no such view. */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The row's context-menu item of that group, picked without running what it starts. */
    private static void pick(Activity screen, int row, int group) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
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

    /** The user's choice in the system's write-settings screen. */
    private static void writeSettings(Application app, int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private static void menu(Audio43125 screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        SystemServices.run();
    }

    @Test
    public void rowsAreExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Audio43125> first = open(null);
        Audio43125 screen = first.get();
        assertEquals("Audio 43125", screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audio43125_playlist.json").exists());
        first.pause().stop().destroy();

        server.stop(0);
        Audio43125 again = open(null).get();
        RecyclerView rows = again.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Remote one", ((PlaylistAdapter) rows.getAdapter()).getItem(4).title);
        server = Screens.server(pages);
    }

    @Test
    public void aTappedRowPlaysAndTheSeekBarFollows() throws Exception {
        Audio43125 screen = open(null).get();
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
        ActivityController<Audio43125> controller = open(null);
        Audio43125 screen = controller.get();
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
        Audio43125 turned = controller.recreate().get();
        turned.findViewById(R.id.next).performClick();
        assertEquals(turned.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedByTheService() throws Exception {
        Audio43125 screen = open(null).get();
        AudioService service = SystemServices.get(AudioService.class);
        SharedPreferences prefs = screen.getSharedPreferences(Screens.PREFIX + "AudioActivity", Context.MODE_PRIVATE);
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
        Audio43125 screen = open(null).get();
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
        Audio43125 screen = open(null).get();
        // The action bar fills its menu on the next frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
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
        Audio43125 screen = open(new Intent().putExtra("AutoPlayTrack", 1)).get();
        assertEquals("Track 2", SystemServices.get(AudioService.class).getCurrentItem().title);
        assertEquals("Track 2", title(screen));
    }

    @Test
    public void goToCurrentTrackToastsAndUpReturnsToTheLauncher() throws Exception {
        Audio43125 screen = open(null).get();
        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(screen, android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAnAssetsTextAndToastsAMissingAsset() throws Exception {
        pages.put("/7.html", new String[] {"text/html", "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>"});
        ActivityController<Audio43125> first = open(null);
        Audio43125 screen = first.get();
        // The stream first: Robolectric prepares a dialog only when it creates it, and the asset's
        // callback fills the dialog's views itself.
        assertTrue(Screens.contextItem(screen, 2, 6));
        SystemServices.waitFor(() -> ("Live stream\n\nBand - Song, live").equals(dialogText(R.id.title_text)));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status.startsWith(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + "\n"));
        assertEquals("A live stream on this machine", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().cancel();

        assertTrue(Screens.contextItem(screen, 0, 6));
        SystemServices.waitFor(() -> "Track 1".equals(dialogText(R.id.title_text)));
        assertEquals("A short tone", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        first.pause().stop().destroy();
        SystemServices.run();

        // The saved list names an asset the app no longer has.
        File saved = new File(screen.getFilesDir(), "Audio43125_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("track2.wav", "gone.wav").getBytes(StandardCharsets.UTF_8));
        Audio43125 again = open(null).get();
        assertTrue(Screens.contextItem(again, 1, 6));
        assertEquals(again.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        int[] asked = {0};
        server.createContext("/7.html", exchange -> {
            asked[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Audio43125 screen = open(null).get();
        for (int i = 0; i < 2; i++) {
            assertTrue(Screens.contextItem(screen, 2, 6));
            SystemServices.waitFor(() -> "Live stream".equals(dialogText(R.id.title_text)));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            ShadowDialog.getLatestDialog().cancel();
        }
        assertEquals(1, asked[0]);
    }

    @Test
    public void aTrackBecomesRingtoneNotificationAndAlarmSoundButALiveStreamIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(app, AppOpsManager.MODE_ERRORED);
        Audio43125 screen = open(null).get();

        // First the app asks for the write-settings access, then for the storage permission.
        assertTrue(Screens.contextItem(screen, 0, 1));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SystemServices.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(app, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        SystemServices.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        assertTrue(Screens.contextItem(screen, 1, 2));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(Screens.contextItem(screen, 0, 3));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        assertTrue(Screens.contextItem(screen, 2, 3));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackIsDownloadedAndPlayedThenPlayedFromTheCacheDeletedAndCancelledWhileDownloading() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir, where the cache keeps its files, at the app's cache dir.
        String tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        try {
            String uri = "http://127.0.0.1:8000/track3.mp3";
            pages.put("/track3.mp3", new String[] {"audio/mpeg", "ID3 a short track"});
            Audio43125 screen = open(null).get();
            AudioCacheService cache = SystemServices.get(AudioCacheService.class);
            AudioService service = SystemServices.get(AudioService.class);
            assertTrue(Screens.contextItem(screen, 3, 11));
            SystemServices.waitFor(() -> service.getCurrentItem() != null);
            assertEquals("Track 3", service.getCurrentItem().title);
            File file = new File(cache.getFilePath(uri));
            assertEquals("ID3 a short track", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            Screens.tapRow(screen, 0);
            assertTrue(Screens.contextItem(screen, 3, 15));
            assertEquals("Track 3", service.getCurrentItem().title);
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

            assertTrue(Screens.contextItem(screen, 3, 19));
            SystemServices.waitFor(() -> !cache.isCached(uri) && !file.exists());

            // The next download is cancelled while it runs, on the downloader's own thread.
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
                    body.write(new byte[4000]);
                } catch (InterruptedException | java.io.IOException ignored) {
                }
                exchange.close();
            });
            FileDownloader downloader = SystemServices.get(FileDownloader.class);
            pick(screen, 3, 12);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            assertTrue(sent.await(10, TimeUnit.SECONDS));
            pick(screen, 3, 13);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            downloader.onDestroy();
            resume.countDown();
            SystemServices.waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
            assertFalse(cache.isCached(uri));
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsNoLongerCachedWhenTheScreenComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        try {
            String uri = "http://127.0.0.1:8000/track3.mp3";
            pages.put("/track3.mp3", new String[] {"audio/mpeg", "ID3 a short track"});
            ActivityController<Audio43125> controller = open(null);
            AudioCacheService cache = SystemServices.get(AudioCacheService.class);
            assertTrue(Screens.contextItem(controller.get(), 3, 12));
            SystemServices.waitFor(() -> cache.isCached(uri));
            controller.pause().stop();
            assertTrue(new File(cache.getFilePath(uri)).delete());

            controller.restart().resume();
            SystemServices.waitFor(() -> !cache.getItem(uri).downloaded);
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }
}
