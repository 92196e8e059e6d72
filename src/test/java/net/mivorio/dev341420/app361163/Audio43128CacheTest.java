package net.mivorio.dev341420.app361163;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline cache on Audio43128, from the app's start, through the rows' context menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio43128CacheTest {
    private static final String TRACK = "http://127.0.0.1:8000/track3.mp3";
    private final byte[] track = new byte[5000];
    private final CountDownLatch sent = new CountDownLatch(1);
    /** Open: the server sends the whole track at once. */
    private volatile CountDownLatch resume = new CountDownLatch(0);
    private volatile String type = "audio/mpeg";
    /** What the player was given to play, in order. */
    private final List<DataSource> played = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String tmpdir;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache dir, where the cache keeps its files.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
        // The web track of the screen's arrays: a first part, the rest once resume opens.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/track3.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, track.length);
            OutputStream body = exchange.getResponseBody();
            body.write(track, 0, 1000);
            body.flush();
            sent.countDown();
            try {
                resume.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored) {
            }
            body.write(track, 1000, track.length - 1000);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        resume.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** The row's context-menu item of that group, as a long press offers it; null if none. */
    private static MenuItem menuItem(Activity screen, int row, int group) {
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

    /**
     * Picks Download on the web track while the server holds back the rest of it. The download
     * runs on the downloader's thread, not through SystemServices.run(), which would wait for it.
     */
    private AudioCacheService startHeldDownload(Audio43128 screen) throws Exception {
        resume = new CountDownLatch(1);
        screen.onContextItemSelected(menuItem(screen, 3, 12));
        SystemServices.get(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        SystemServices.waitFor(() -> cache.getItem(TRACK).state == CacheItem.CacheState.DOWNLOADING);
        return cache;
    }

    private Notification downloadNotification() {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        return notifications.getNotification(R.id.audio_download_notification);
    }

    @Test
    public void aDownloadLandsInTheCacheAndPlaysFromThere() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        AudioCacheService cache = startHeldDownload(screen);
        assertEquals(app.getString(R.string.status_downloading),
                downloadNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        resume.countDown();
        SystemServices.waitFor(() -> cache.isCached(TRACK));
        assertNull(downloadNotification());
        File file = new File(cache.getFilePath(TRACK));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        // The row now offers Play from cache, and that plays the file.
        assertTrue(Screens.contextItem(screen, 3, 15));
        assertTrue(SystemServices.get(AudioService.class).isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        assertTrue(Screens.contextItem(screen, 3, 11));
        AudioService player = SystemServices.get(AudioService.class);
        SystemServices.waitFor(player::isPlaying);
        assertEquals("Track 3", player.getCurrentItem().title);
        String file = SystemServices.get(AudioCacheService.class).getFilePath(TRACK);
        assertEquals(DataSource.toDataSource(file), played.get(played.size() - 1));
    }

    @Test
    public void cancellingARunningDownloadLeavesNothing() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        AudioCacheService cache = startHeldDownload(screen);
        File file = new File(cache.getFilePath(TRACK));
        SystemServices.waitFor(file::exists);

        screen.onContextItemSelected(menuItem(screen, 3, 13));
        // The cancel reaches the downloader on this (the main) thread while its thread downloads.
        FileDownloader downloader = SystemServices.get(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // It stopped itself: the system destroys it, dropping the intents it has not handled.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        resume.countDown();
        SystemServices.waitFor(() -> !file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK).state);
        assertFalse(cache.isCached(TRACK));
        assertNull(downloadNotification());
        assertNotNull(menuItem(screen, 3, 12));
    }

    @Test
    public void deleteRemovesACachedTrack() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        Screens.contextItem(screen, 3, 12);
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(file.exists());

        assertTrue(Screens.contextItem(screen, 3, 19));
        SystemServices.waitFor(() -> !cache.isCached(TRACK));
        assertFalse(file.exists());
        assertNotNull(menuItem(screen, 3, 12));
    }

    @Test
    public void resetPositionRewindsThePlayingTrackAndItsSavedPosition() throws Exception {
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        cache.setProgress(TRACK, 7000);
        Screens.tapRow(screen, 3);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AudioService player = SystemServices.get(AudioService.class);
        assertTrue(player.getCurrentPosition() >= 2000);

        assertTrue(Screens.contextItem(screen, 3, 18));
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(TRACK).progress);
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnErrorAndNotKept() throws Exception {
        type = "text/html";
        Audio43128 screen = Screens.open(Audio43128.class, null).get();
        final List<String> errors = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(Screens.PREFIX + "extra.FILE"));
            }
        };
        IntentFilter filter = new IntentFilter(Screens.PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        try {
            Screens.contextItem(screen, 3, 12);
        }
        finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(TRACK).state);
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertFalse(new File(cache.getFilePath(TRACK)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void anOldIndexIsMergedSavedAndLoadedOnTheNextStart() throws Exception {
        // The index an older version of the screen left, with the web track downloaded.
        File file = new File(app.getCacheDir(), "audio/track3.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), track);
        AudioCacheMap old = new AudioCacheMap(1, null);
        old.setFilePath(TRACK, file.getPath());
        old.setCached(TRACK, true);
        old.save(app, "Audio43128_cache.dat");

        ActivityController<Audio43128> first = Screens.open(Audio43128.class, null);
        SystemServices.waitFor(() -> !app.getFileStreamPath("Audio43128_cache.dat").exists());
        assertNotNull(menuItem(first.get(), 3, 15));
        first.pause().stop().destroy();
        SystemServices.restart();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        Audio43128 again = Screens.open(Audio43128.class, null).get();
        SystemServices.waitFor(() -> menuItem(again, 3, 15) != null);
    }
}
