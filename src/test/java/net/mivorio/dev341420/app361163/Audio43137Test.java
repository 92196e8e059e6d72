package net.mivorio.dev341420.app361163;

import android.Manifest;
import android.app.Activity;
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
import android.support.v7.widget.RecyclerView;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio43137 from the app's start, one test per job of its issue. Rows: 0 and 1 assets, 2 the
 * live stream, 3 the web track, then the remote list's tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio43137Test {
    private static final String TRACK = "http://127.0.0.1:8000/track3.mp3";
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
    private final byte[] track = new byte[5000];
    private final CountDownLatch sent = new CountDownLatch(1);
    /** Open: the web track is sent at once; closed: its first 1000 bytes, the rest once opened. */
    private volatile CountDownLatch resume = new CountDownLatch(0);
    /** What the player was given to play, in order. */
    private final List<DataSource> played = new ArrayList<>();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        pages.put("/list.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Remote one\nremote1.mp3\n"});
        server = Screens.server(pages);
        server.createContext("/track3.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            OutputStream body = exchange.getResponseBody();
            body.write(track, 0, 1000);
            body.flush();
            sent.countDown();
            try {
                resume.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            body.write(track, 1000, track.length - 1000);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        resume.countDown();
        server.stop(0);
    }

    private static Audio43137 open() throws Exception {
        return Screens.open(Audio43137.class, null).get();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        SystemServices.run();
    }

    private static void menu(Activity screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        SystemServices.run();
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

    private static String sharedText(Activity screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowsAreExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Audio43137> first = Screens.open(Audio43137.class, null);
        Audio43137 screen = first.get();
        assertEquals("Audio 43137", screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audio43137_playlist.json").exists());
        first.pause().stop().destroy();

        server.stop(0);
        Audio43137 again = open();
        RecyclerView rows = again.findViewById(R.id.recycler);
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Remote one", ((PlaylistAdapter) rows.getAdapter()).getItem(4).title);
        server = Screens.server(pages);
    }

    @Test
    public void aTappedRowPlaysAndTheSeekBarFollows() throws Exception {
        Audio43137 screen = open();
        Screens.tapRow(screen, 1);
        assertEquals("Track 2", title(screen));
        assertEquals("0:10", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()),
                ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        SystemServices.run();
        assertTrue(SystemServices.get(AudioService.class).getCurrentPosition() >= 7000);
    }

    @Test
    public void theButtonsPlayPauseMoveAndStop() throws Exception {
        Audio43137 screen = open();
        AudioService player = SystemServices.get(AudioService.class);
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Track 1", title(screen));
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals("Track 2", title(screen));
        click(screen, R.id.prev);
        assertEquals("Track 1", title(screen));
        assertTrue(player.isPlaying());
        menu(screen, R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void withoutAPlaylistNextSaysSo() throws Exception {
        // The manager is still busy with a list from before: the screen waits for it.
        app.getSharedPreferences(Screens.PREFIX + "Audio43137.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Audio43137 screen = open();
        click(screen, R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptInPrefs() throws Exception {
        Audio43137 screen = open();
        SharedPreferences prefs = app.getSharedPreferences(Screens.PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, SystemServices.get(AudioService.class).getRepeatMode());
        menu(screen, R.id.repeat_mode_all);
        menu(screen, R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void nowPlayingAndATrackAreShared() throws Exception {
        Audio43137 screen = open();
        Screens.tapRow(screen, 3);
        menu(screen, R.id.share);
        assertEquals("Listening to Track 3 " + TRACK, sharedText(screen));
        assertTrue(Screens.contextItem(screen, 0, 4));
        assertEquals("Listening to Track 1", sharedText(screen));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Audio43137 screen = open();
        pages.put("/list.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Remote one\nremote1.mp3\n#EXTINF:-1,Remote two\nremote2.mp3\n"});
        menu(screen, R.id.refresh);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(6, recycler.getAdapter().getItemCount());
        assertEquals("Remote two", ((PlaylistAdapter) recycler.getAdapter()).getItem(5).title);
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() throws Exception {
        Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
        Audio43137 screen = Screens.open(Audio43137.class, extras).get();
        AudioService player = SystemServices.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Track 2", player.getCurrentItem().title);
        assertEquals("Track 2", title(screen));
    }

    /** Picks Track info on the row and waits for the info dialog; returns it. */
    private static Dialog trackInfo(Audio43137 screen, int row) throws Exception {
        Screens.contextItem(screen, row, 6);
        SystemServices.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        return shadowOf(screen).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfALiveStreamAndOfAnAsset() throws Exception {
        pages.put("/7.html", new String[] {"text/html", "<html><body>12,1,30,100,9,128,Band - Song</body></html>"});
        // The host's retriever keys a file descriptor by its object; every asset here is "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        Audio43137 screen = open();

        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live stream\n\nBand - Song", text(dialog, R.id.title_text));
        assertEquals("Online\n12 current listeners, 9 unique\n30 peak listeners\n100 listeners at most\n128 kbit/s",
                text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        dialog = trackInfo(screen, 0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("Asset artist", text(dialog, R.id.artist_text));
        assertEquals("A short tone", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aPageThatIsNoStatusLineShowsTheItemAndIsNotFetchedAgain() throws Exception {
        pages.put("/7.html", new String[] {"text/html", "<html><body>Not a stream</body></html>"});
        Audio43137 screen = open();

        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        trackInfo(screen, 2);
        assertEquals(1, statusHits);
    }

    @Test
    public void aLookupWithNoTrackShowsTheToast() throws Exception {
        Audio43137 screen = open();
        // The progress dialog prepared with no track to look up, as when it is restored without one.
        screen.showDialog(3);
        SystemServices.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** The file the default sound of this type points at. */
    private String defaultFile(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        int row = (int) ContentUris.parseId(uri) - 1;
        return shadowOf(app.getContentResolver()).getInsertStatements().get(row).getContentValues()
                .getAsString(MediaStore.MediaColumns.DATA);
    }

    private static String copy(String directory) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), "track1.wav").getAbsolutePath();
    }

    @Test
    public void soundsAreSetFromATrackButNotFromALiveStream() throws Exception {
        // As in SetRingtoneServiceTest: without the fake MediaStore the resolver numbers the inserts.
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio43137 screen = open();

        Screens.contextItem(screen, 0, 1);
        Screens.contextItem(screen, 0, 2);
        Screens.contextItem(screen, 0, 3);
        assertEquals(copy(Environment.DIRECTORY_RINGTONES), defaultFile(RingtoneManager.TYPE_RINGTONE));
        assertEquals(copy(Environment.DIRECTORY_NOTIFICATIONS), defaultFile(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(copy(Environment.DIRECTORY_ALARMS), defaultFile(RingtoneManager.TYPE_ALARM));

        Screens.contextItem(screen, 2, 3);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(copy(Environment.DIRECTORY_ALARMS), defaultFile(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDownloadPlaysFromTheCacheAndIsDeleted() throws Exception {
        Audio43137 screen = open();
        assertTrue(Screens.contextItem(screen, 3, 12));
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        SystemServices.waitFor(() -> cache.isCached(TRACK));
        File file = new File(cache.getFilePath(TRACK));
        assertTrue(file.exists());

        assertTrue(Screens.contextItem(screen, 3, 15));
        assertTrue(SystemServices.get(AudioService.class).isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

        assertTrue(Screens.contextItem(screen, 3, 19));
        SystemServices.waitFor(() -> !cache.isCached(TRACK));
        assertFalse(file.exists());
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        Audio43137 screen = open();
        resume = new CountDownLatch(1);
        // The download runs on the downloader's thread, not through SystemServices.run(), which would wait for it.
        screen.onContextItemSelected(menuItem(screen, 3, 12));
        FileDownloader downloader = SystemServices.get(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        SystemServices.waitFor(() -> cache.getItem(TRACK).state == CacheItem.CacheState.DOWNLOADING);
        File file = new File(cache.getFilePath(TRACK));

        screen.onContextItemSelected(menuItem(screen, 3, 13));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // It stopped itself: the system destroys it, dropping the intents it has not handled.
        downloader.onDestroy();
        resume.countDown();
        SystemServices.waitFor(() -> !file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK).state);
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void goToCurrentTrackSaysNoneAndUpGoesToTheLauncher() throws Exception {
        Audio43137 screen = open();
        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        menu(screen, android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
