package net.mivorio.dev341420.app361163;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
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

/** Audio43033 from the app's start: rows 0 and 1 are assets, 2 the live stream, 3 a web track, 4 the remote list's track. */
@RunWith(RobolectricTestRunner.class)
public class Audio43033Test {
    private static final String WEB = "http://127.0.0.1:8000/track3.mp3";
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

    private static String title(Audio43033 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static void click(Audio43033 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        SystemServices.run();
    }

    private static void menu(Audio43033 screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        SystemServices.run();
    }

    private static AudioItem row(Audio43033 screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return ((PlaylistAdapter) recycler.getAdapter()).getItem(row);
    }

    @Test
    public void rowsAreExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Audio43033> first = Screens.open(Audio43033.class, null);
        Audio43033 screen = first.get();
        assertEquals("Audio 43033", screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audio43033_playlist.json").exists());
        first.pause().stop().destroy();

        server.stop(0);
        Audio43033 again = Screens.open(Audio43033.class, null).get();
        assertEquals(5, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote one", row(again, 4).title);
        server = Screens.server(pages);
    }

    @Test
    public void aTappedRowPlaysAndTheSeekBarFollows() throws Exception {
        Audio43033 screen = Screens.open(Audio43033.class, null).get();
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
    public void buttonsAndStopDriveTheServiceAndNoPlaylistIsToldOf() throws Exception {
        ActivityController<Audio43033> controller = Screens.open(Audio43033.class, null);
        Audio43033 screen = controller.get();
        AudioService service = SystemServices.get(AudioService.class);
        click(screen, R.id.play);
        assertEquals("Track 1", title(screen));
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
        Audio43033 turned = controller.recreate().get();
        turned.findViewById(R.id.next).performClick();
        assertEquals(turned.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedByTheService() throws Exception {
        Audio43033 screen = Screens.open(Audio43033.class, null).get();
        AudioService service = SystemServices.get(AudioService.class);
        SharedPreferences prefs = screen.getSharedPreferences(Screens.PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        Screens.tapRow(screen, 0);
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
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
        Audio43033 screen = Screens.open(Audio43033.class, null).get();
        Screens.tapRow(screen, 0);
        menu(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(Screens.contextItem(screen, 3, 4));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Track 3 " + WEB, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheProgressViewMeanwhile() throws Exception {
        Audio43033 screen = Screens.open(Audio43033.class, null).get();
        // The options menu as the action bar builds it.
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        MenuItem refresh = options.findItem(R.id.refresh);
        pages.put("/list.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Remote two\nremote2.mp3\n"});
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        SystemServices.run();
        assertNull(refresh.getActionView());
        assertEquals("Remote two", row(screen, 4).title);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        Audio43033 screen = Screens.open(Audio43033.class, new Intent().putExtra("AutoPlayTrack", 1)).get();
        assertEquals("Track 2", SystemServices.get(AudioService.class).getCurrentItem().title);
        assertEquals("Track 2", title(screen));
    }

    /** Picks Track info on the row and waits for the info dialog. */
    private static Dialog trackInfo(Audio43033 screen, int row) throws Exception {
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
        Audio43033 screen = Screens.open(Audio43033.class, null).get();

        Dialog dialog = trackInfo(screen, 2);

        assertEquals("Live stream\n\nBand - Song", text(dialog, R.id.title_text));
        assertEquals("Online\n12 current listeners, 9 unique\n30 peak listeners\n100 listeners at most\n128 kbit/s",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aPageThatIsNoStatusLineShowsTheItemAndIsNotFetchedAgain() throws Exception {
        int[] hits = new int[1];
        server.createContext("/7.html", exchange -> {
            hits[0]++;
            byte[] page = "<html><body>Not a stream</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        Audio43033 screen = Screens.open(Audio43033.class, null).get();

        Dialog dialog = trackInfo(screen, 2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals("A live stream on this machine", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        trackInfo(screen, 2);
        assertEquals(1, hits[0]);
    }

    @Test
    public void anAssetTrackShowsItsTagsAndALookupWithNoTrackToasts() throws Exception {
        // The host's retriever keys a file descriptor by its object; every asset here is "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio43033 screen = Screens.open(Audio43033.class, null).get();

        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("Asset artist", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("A short tone", text(dialog, R.id.description_text));
        dialog.dismiss();

        // The progress dialog prepared with no track to look up, as when it is restored without one.
        screen.showDialog(3);
        SystemServices.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** The file the default sound of this type points at. */
    private static String defaultFile(Application app, int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        int row = (int) ContentUris.parseId(uri) - 1;
        return shadowOf(app.getContentResolver()).getInsertStatements().get(row).getContentValues()
                .getAsString(MediaStore.MediaColumns.DATA);
    }

    private static String copy(String directory) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), "track1.wav").getAbsolutePath();
    }

    @Test
    public void eachSoundBecomesTheTrackButALiveStreamIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As in SetRingtoneServiceTest: without the fake MediaStore the resolver numbers the inserts.
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio43033 screen = Screens.open(Audio43033.class, null).get();

        Screens.contextItem(screen, 0, 1);
        Screens.contextItem(screen, 0, 2);
        Screens.contextItem(screen, 0, 3);
        assertEquals(copy(Environment.DIRECTORY_RINGTONES), defaultFile(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(copy(Environment.DIRECTORY_NOTIFICATIONS), defaultFile(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(copy(Environment.DIRECTORY_ALARMS), defaultFile(app, RingtoneManager.TYPE_ALARM));

        Screens.contextItem(screen, 2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(copy(Environment.DIRECTORY_ALARMS), defaultFile(app, RingtoneManager.TYPE_ALARM));
    }

    /** The row's context-menu item of that group, as a long press builds the menu now; null if none. */
    private static MenuItem contextItem(Audio43033 screen, int row, int group) {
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
    public void aTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        pages.put("/track3.mp3", new String[] {"audio/mpeg", "not really audio"});
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Audio43033 screen = Screens.open(Audio43033.class, null).get();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);

        assertTrue(Screens.contextItem(screen, 3, 12));
        SystemServices.waitFor(() -> cache.isCached(WEB));
        File file = new File(cache.getFilePath(WEB));
        assertTrue(file.exists());

        assertTrue(Screens.contextItem(screen, 3, 15));
        assertEquals("Track 3", title(screen));
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player[0]).getDataSource());

        assertTrue(Screens.contextItem(screen, 3, 19));
        SystemServices.waitFor(() -> !cache.isCached(WEB));
        assertFalse(file.exists());
        assertNotNull(contextItem(screen, 3, 12));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        // The track's first bytes come, then the rest only once the test has cancelled.
        CountDownLatch cancelled = new CountDownLatch(1);
        server.createContext("/track3.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            body.write(new byte[4000]);
            exchange.close();
        });
        Application app = RuntimeEnvironment.getApplication();
        Audio43033 screen = Screens.open(Audio43033.class, null).get();
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        FileDownloader downloader = SystemServices.get(FileDownloader.class);

        // The downloader works on its own thread while this, the main thread, cancels.
        screen.onContextItemSelected(contextItem(screen, 3, 12));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        File file = new File(cache.getFilePath(WEB));
        SystemServices.waitFor(file::exists);
        assertTrue(screen.onContextItemSelected(contextItem(screen, 3, 13)));
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // It stopped itself: the system destroys it, dropping the intents it has not handled.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        cancelled.countDown();

        SystemServices.waitFor(() -> !file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(WEB).state);
        assertFalse(cache.isCached(WEB));
    }

    @Test
    public void goToCurrentTrackToastsAndUpReturnsToTheLauncher() throws Exception {
        Audio43033 screen = Screens.open(Audio43033.class, null).get();
        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(screen, android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
