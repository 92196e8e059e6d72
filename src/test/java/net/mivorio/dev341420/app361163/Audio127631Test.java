package net.mivorio.dev341420.app361163;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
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
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio127631's jobs (issue 12) from the app's start: rows 0 and 1 are assets, 2 the live stream, 3 a web track, 4 the remote list. */
@RunWith(RobolectricTestRunner.class)
public class Audio127631Test {
    private static final String TRACK3 = "http://127.0.0.1:8000/track3.mp3";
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

    private static Audio127631 open() throws Exception {
        return Screens.open(Audio127631.class, null).get();
    }

    private static String title(Audio127631 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static void click(Audio127631 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        SystemServices.run();
    }

    private static void menu(Audio127631 screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        SystemServices.run();
    }

    @Test
    public void rowsAreExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Audio127631> first = Screens.open(Audio127631.class, null);
        Audio127631 screen = first.get();
        assertEquals("Audio 127631", screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audio127631_playlist.json").exists());
        first.pause().stop().destroy();

        server.stop(0);
        Audio127631 again = open();
        RecyclerView rows = again.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Remote one", ((PlaylistAdapter) rows.getAdapter()).getItem(4).title);
        server = Screens.server(pages);
    }

    @Test
    public void aTappedRowPlaysAndTheSeekBarFollows() throws Exception {
        Audio127631 screen = open();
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
    }

    @Test
    public void buttonsAndStopDriveTheServiceAndNoPlaylistIsToldOf() throws Exception {
        ActivityController<Audio127631> controller = Screens.open(Audio127631.class, null);
        Audio127631 screen = controller.get();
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
        Audio127631 turned = controller.recreate().get();
        turned.findViewById(R.id.next).performClick();
        assertEquals(turned.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedByTheService() throws Exception {
        Audio127631 screen = open();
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
        Audio127631 screen = open();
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
        Audio127631 screen = open();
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
        Audio127631 screen = Screens.open(Audio127631.class, new Intent().putExtra("AutoPlayTrack", 1)).get();
        assertEquals("Track 2", SystemServices.get(AudioService.class).getCurrentItem().title);
        assertEquals("Track 2", title(screen));
    }

    /** Picks Track info on the row and waits for the info dialog; returns it. */
    private static Dialog trackInfo(Audio127631 screen, int row) throws Exception {
        Screens.contextItem(screen, row, 6);
        SystemServices.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        return shadowOf(screen).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPageAndAnAssetsTags() throws Exception {
        pages.put("/7.html", new String[] {"text/html", "<html><body>12,1,30,100,9,128,Band - Song</body></html>"});
        // The host's retriever keys a file descriptor by its object; every asset here is "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        Audio127631 screen = open();

        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live stream\n\nBand - Song", text(dialog, R.id.title_text));
        assertEquals("Online\n12 current listeners, 9 unique\n30 peak listeners\n100 listeners at most\n128 kbit/s",
                text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        dialog = trackInfo(screen, 0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("Asset artist", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aPageThatIsNoStatusLineShowsTheItemAndIsNotFetchedAgain() throws Exception {
        pages.put("/7.html", new String[] {"text/html", "<html><body>Not a stream</body></html>"});
        Audio127631 screen = open();

        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        trackInfo(screen, 2);
        assertEquals(1, statusHits);
    }

    @Test
    public void aLookupWithNoTrackShowsTheToast() throws Exception {
        Audio127631 screen = open();

        // The progress dialog prepared with no track to look up, as when it is restored without one.
        screen.showDialog(3);
        SystemServices.run();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void eachSoundBecomesTheTrackAndALiveStreamIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As in SetRingtoneServiceTest: without the fake MediaStore the resolver numbers the inserts.
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio127631 screen = open();

        Screens.contextItem(screen, 0, 1);
        Screens.contextItem(screen, 0, 2);
        Screens.contextItem(screen, 0, 3);
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            int row = (int) ContentUris.parseId(uri) - 1;
            String file = shadowOf(app.getContentResolver()).getInsertStatements().get(row).getContentValues()
                    .getAsString(MediaStore.MediaColumns.DATA);
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(directories[i]), "track1.wav").getPath(), file);
        }

        int inserts = shadowOf(app.getContentResolver()).getInsertStatements().size();
        Screens.contextItem(screen, 2, 3);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(inserts, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    /** The row's context-menu item of that group as the window builds it, not yet picked; null if none. */
    private static MenuItem contextMenuItem(Audio127631 screen, int row, int group) {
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

    /** The web track of the arrays: a first part, then the rest once resume opens. */
    private void serveTrack3(CountDownLatch sent, CountDownLatch resume) {
        server.createContext("/track3.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            sent.countDown();
            try {
                resume.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            body.write(new byte[4000]);
            exchange.close();
        });
    }

    @Test
    public void aTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        serveTrack3(new CountDownLatch(1), new CountDownLatch(0));
        DataSource[] played = new DataSource[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played[0] = source;
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        Audio127631 screen = open();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);

        assertTrue(Screens.contextItem(screen, 3, 12));
        SystemServices.waitFor(() -> cache.isCached(TRACK3));
        File file = new File(cache.getFilePath(TRACK3));
        assertEquals(5000, file.length());
        assertTrue(Screens.contextItem(screen, 3, 15));
        assertEquals(DataSource.toDataSource(file.getPath()), played[0]);
        assertEquals("Track 3", title(screen));

        assertTrue(Screens.contextItem(screen, 3, 19));
        SystemServices.waitFor(() -> !file.exists());
        assertFalse(cache.isCached(TRACK3));
        assertNotNull(contextMenuItem(screen, 3, 12));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        serveTrack3(sent, resume);
        Audio127631 screen = open();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        Application app = RuntimeEnvironment.getApplication();

        // The download runs on the downloader's thread (SystemServices.run() would wait for it)
        // while the row's menu cancels it on this, the main, thread.
        FileDownloader downloader = SystemServices.get(FileDownloader.class);
        screen.onContextItemSelected(contextMenuItem(screen, 3, 12));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        File file = new File(cache.getFilePath(TRACK3));
        SystemServices.waitFor(file::exists);
        screen.onContextItemSelected(contextMenuItem(screen, 3, 13));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // It stopped itself: the system destroys it, dropping the intents it has not handled.
        downloader.onDestroy();
        resume.countDown();
        SystemServices.waitFor(() -> !file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK3).state);
        assertFalse(cache.isCached(TRACK3));
    }

    @Test
    public void theScreensOldIndexIsMergedIntoTheSharedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "audio/track3.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[5000]);
        AudioCacheMap old = new AudioCacheMap(1, null);
        old.setFilePath(TRACK3, file.getPath());
        old.setCached(TRACK3, true);
        old.save(app, "Audio127631_cache.dat");

        Audio127631 screen = open();
        SystemServices.waitFor(() -> !app.getFileStreamPath("Audio127631_cache.dat").exists());
        assertNotNull(contextMenuItem(screen, 3, 15));
    }

    @Test
    public void goToCurrentTrackToastsAndUpReturnsToTheLauncher() throws Exception {
        Audio127631 screen = open();
        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(screen, android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
