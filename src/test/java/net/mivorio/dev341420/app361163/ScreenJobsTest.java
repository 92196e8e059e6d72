/*
 * Before each test, starts a local server through Screens.server that answers the pages map and a
 * web track whose last 4000 bytes wait for the resume latch. It also installs a ShadowMediaPlayer
 * provider that records each source and gives every track 10 s. Each test opens the subclass's
 * screen with Screens.open and acts through its views, menus and context groups. It lets the
 * resulting work run with SystemServices.run or waitFor, then checks views, toasts, dialogs,
 * services and files. A test or subclass sets pages, trackType, resume and noTrackToast before
 * opening the screen to vary what is served and expected.
 */
package net.mivorio.dev341420.app361163;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every audio screen's issue asks for, each tested once from the app's start through the
 * screen a subclass names. Every screen's arrays give the same rows: 0 and 1 assets, 2 the live
 * stream, 3 the web track, then the remote list's tracks. Tests that only some screens have are
 * non-test methods here, run by those screens' subclasses.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<T extends MivorioActivity> {
    /**
     * The address that row 3 has on every screen. The cache, the shadow retriever and the share
     * text are keyed by it, and the server from Screens.server is what answers it at /track3.mp3.
     */
    static final String TRACK3 = "http://127.0.0.1:8000/track3.mp3";
    private final Class<T> screenClass;
    /** As the screen's files are named: "Audio" and its number. */
    final String name;
    /** The toast of a track info lookup that has no track. */
    String noTrackToast = "Unable to get track info";
    /**
     * Counted in pages.get, so it counts every lookup of /7.html in the map, whether or not an
     * entry is there; the status page tests compare it with the number of fetches they expect.
     */
    int statusHits;
    /**
     * A HashMap whose get also counts status page lookups. The server answers from this map, so a
     * test changes what is served by putting entries into it before the request.
     */
    final Map<String, String[]> pages = new HashMap<String, String[]>() {
        @Override
        public String[] get(Object path) {
            if ("/7.html".equals(path)) {
                statusHits++;
            }
            return super.get(path);
        }
    };
    /** The web track; the server sends its first 1000 bytes, the rest once resume opens. */
    final byte[] track = new byte[5000];
    /**
     * Counted down once the first 1000 bytes are flushed; it opens only once per test, so later
     * requests don't change it.
     */
    final CountDownLatch sent = new CountDownLatch(1);
    /**
     * A zero count by default, so the handler goes straight on; startHeldDownload swaps in a latch
     * of 1 to hold back the rest of the track. Volatile because the handler reads it on the
     * server's thread.
     */
    volatile CountDownLatch resume = new CountDownLatch(0);
    /**
     * Read by the handler on each request, so a test can change the Content-Type before the
     * download starts.
     */
    volatile String trackType = "audio/mpeg";
    /** What the player was given to play, in order; every track plays for 10 s. */
    final List<DataSource> played = new ArrayList<>();
    Application app;
    HttpServer server;

    ScreenJobsTest(Class<T> screenClass) {
        this.screenClass = screenClass;
        // The screen's simple class name, so Audio43128 gives files such as
        // Audio43128_playlist.json and the title "Audio 43128".
        name = screenClass.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(10000, 0) means a 10 s duration with no preparation delay; every data source
        // the player is given, asset or file, is added to played first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // i cast to a byte repeats 0..255, so a misplaced or repeated chunk fails the byte
        // comparisons.
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
        // One entry in the remote list gives the fifth row; the refresh test replaces this entry.
        pages.put("/list.m3u", new String[] {"audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Remote one\nremote1.mp3\n"});
        server = serve();
    }

    @After
    public void tearDown() {
        // Releases a handler that is still holding back the track, so that stop(0) doesn't leave
        // it waiting up to 10 s.
        resume.countDown();
        server.stop(0);
    }

    private HttpServer serve() throws Exception {
        HttpServer started = Screens.server(pages);
        started.createContext("/track3.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", trackType);
            // The full 5000 bytes are declared up front although the body goes out in two writes,
            // so the client keeps reading until the rest arrives.
            exchange.sendResponseHeaders(200, track.length);
            OutputStream body = exchange.getResponseBody();
            body.write(track, 0, 1000);
            // The flush gets the first 1000 bytes to the client before the handler blocks; sent
            // then tells the test the download is under way.
            body.flush();
            sent.countDown();
            try {
                // Waits at most 10 s; on a timeout or an interrupt the rest is sent anyway, so the
                // download always ends.
                resume.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            body.write(track, 1000, track.length - 1000);
            exchange.close();
        });
        return started;
    }

    /**
     * extras may be null; tests keep the controller when they need to pause, recreate or destroy
     * the screen.
     */
    ActivityController<T> open(Intent extras) throws Exception {
        return Screens.open(screenClass, extras);
    }

    T open() throws Exception {
        return open(null).get();
    }

    static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        SystemServices.run();
    }

    static void menu(Activity screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        SystemServices.run();
    }

    /**
     * The adapter's item for the row, whose title is what the row shows.
     */
    static AudioItem row(Activity screen, int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    static int rows(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Picks the row's context-menu item without running what it starts. */
    static void pick(Activity screen, int row, int group) {
        // The groups the tests pick are plain numbers. The tests bear out 1 to 3 as ringtone,
        // notification and alarm sound, 4 as Share, 6 as Track info, 11 as download and play, 12
        // as Download, 13 as cancel, 15 as Play from cache, 16 to 18 as pause, stop and reset, and
        // 19 as delete.
        assertTrue(screen.onContextItemSelected(Screens.menuItem(screen, row, group)));
    }

    static String sharedText(Activity screen) {
        // The share goes out as a started ACTION_SEND activity, which is read back here from the
        // shadow.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Picks Track info on the row and waits for the info dialog; returns it. */
    static Dialog trackInfo(Activity screen, int row) throws Exception {
        assertTrue(Screens.contextItem(screen, row, 6));
        // The dialog is shown only after the lookup answers, so the test waits for it both to
        // exist and to be showing.
        SystemServices.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        return shadowOf(screen).getDialogById(2);
    }

    /** A text of the dialog, null while its view is gone. */
    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view of the info dialog is either VISIBLE or GONE; INVISIBLE would hide a text while
        // it still counted as present.
        assertNotEquals(View.INVISIBLE, view.getVisibility());
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Setting sounds needs the storage and, without the fake MediaStore, the resolver numbers the inserts. */
    void soundsCanBeStored() {
        // With null for the media authority, the shadow resolver keeps each insert statement and
        // hands back consecutive ids, which defaultFile relies on.
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The file the default sound of this type points at. */
    String defaultFile(int type) {
        // Ids start at 1, so an id of 3 is the third insert, at index 2; its DATA column holds the
        // path of the copied file.
        int row = (int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)) - 1;
        return shadowOf(app.getContentResolver()).getInsertStatements().get(row).getContentValues()
                .getAsString(MediaStore.MediaColumns.DATA);
    }

    static String copy(String directory) {
        // Only the file name track1.wav is fixed: the copy of row 0's asset is expected in the
        // public folder named by directory.
        return new File(Environment.getExternalStoragePublicDirectory(directory), "track1.wav").getAbsolutePath();
    }

    /** The user's choice in the system's write-settings screen. */
    void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The shadow AppOpsManager decides, for the app's uid and package, whether write-settings
        // counts as granted: MODE_ERRORED denies it and MODE_ALLOWED grants it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Picks Download on the web track while the server holds back the rest of it. The download
     * runs on the downloader's thread, not through SystemServices.run(), which would wait for it.
     */
    AudioCacheService startHeldDownload(Activity screen) throws Exception {
        // A fresh latch of 1 for each call. The handler reads it when the request arrives, so it
        // must be set before the pick.
        resume = new CountDownLatch(1);
        pick(screen, 3, 12);
        // The intent that the pick started is delivered to the downloader by hand with start id 1,
        // and the work then goes on in the downloader's thread.
        SystemServices.get(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Once the first 1000 bytes are out, the item must reach DOWNLOADING before the test goes
        // on.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        SystemServices.waitFor(() -> cache.getItem(TRACK3).state == CacheItem.CacheState.DOWNLOADING);
        return cache;
    }

    Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    DataSource lastPlayed() {
        // The most recent source given to the player; this fails on an empty list.
        return played.get(played.size() - 1);
    }

    @Test
    public void rowsAreExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<T> first = open(null);
        T screen = first.get();
        // The title is "Audio " followed by the number, so Audio43128 gives "Audio 43128".
        assertEquals("Audio " + name.substring("Audio".length()), screen.getTitle().toString());
        // Rows 0 to 3 come from the screen's arrays, plus the one remote entry.
        assertEquals(5, rows(screen));
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());
        // The first screen goes through pause, stop and destroy before the second is opened, so
        // the second starts as a new instance.
        first.pause().stop().destroy();

        // With the server down the remote list can't be fetched, so the fifth row on the second
        // open must come from the saved file.
        server.stop(0);
        T again = open();
        assertEquals(5, rows(again));
        assertEquals("Remote one", row(again, 4).title);
        // Restarted for the remaining steps and for tearDown, which stops it.
        server = serve();
    }

    /** A saved list that is empty can't be read: the load ends in an error, and the rows are built again. */
    @Test
    public void anEmptySavedListIsALoadErrorAndTheRowsAreBuiltAgain() throws Exception {
        // A zero-length file is placed where the saved list is read from.
        Files.write(new File(app.getFilesDir(), name + "_playlist.json").toPath(), new byte[0]);
        List<String> statuses = new ArrayList<>();
        IntentFilter notLoaded = new IntentFilter(Screens.PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        SystemServices.get(AudioService.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra(Screens.PREFIX + "PlaylistManager.extra.STATUS"));
            }
        }, notLoaded);
        T screen = open();
        // Exactly one not-loaded broadcast arrives, with status ERROR_LOADING; the five rows are
        // then built again from the arrays and the server.
        assertEquals(Arrays.asList("ERROR_LOADING"), statuses);
        assertEquals(5, rows(screen));
    }

    @Test
    public void aTappedRowPlaysAndTheSeekBarFollows() throws Exception {
        T screen = open();
        // Row 1 is Track 2, and its total of 0:10 is the provider's 10000 ms.
        Screens.tapRow(screen, 1);
        assertEquals("Track 2", title(screen));
        assertEquals("0:10", text(screen, R.id.time_total));
        // While a track plays the play button is gone, leaving pause.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Three simulated seconds move the bar to at least 2000, and the current time shows the
        // same value through TimeFormatter.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(screen, R.id.time_current));
        // fromUser set to true stands for a drag to 7000 ms: the player seeks there and the label
        // shows 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        SystemServices.run();
        assertTrue(SystemServices.get(AudioService.class).getCurrentPosition() >= 7000);
        assertEquals("0:07", text(screen, R.id.time_current));
    }

    @Test
    public void buttonsAndStopDriveTheServiceAndNoPlaylistIsToldOf() throws Exception {
        ActivityController<T> controller = open(null);
        T screen = controller.get();
        AudioService service = SystemServices.get(AudioService.class);
        // With nothing chosen, play starts the first row, Track 1.
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", title(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next and prev each move one row, in opposite directions.
        click(screen, R.id.next);
        assertEquals("Track 2", title(screen));
        click(screen, R.id.prev);
        assertEquals("Track 1", title(screen));
        assertTrue(service.isPlaying());
        // Stop comes from the options menu, not from a button.
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Turned, the new screen waits for the manager's playlist: next has none to move in.
        T turned = controller.recreate().get();
        // No run is needed, because the toast is shown during the click itself.
        turned.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndFollowedByTheService() throws Exception {
        T screen = open();
        AudioService service = SystemServices.get(AudioService.class);
        // All screens share one preference file, named Screens.PREFIX + "AudioActivity".
        SharedPreferences prefs = app.getSharedPreferences(Screens.PREFIX + "AudioActivity", Context.MODE_PRIVATE);
        Screens.tapRow(screen, 0);
        // The first tap on the repeat indicator picks repeating the current track.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Eleven seconds passes the end of the 10 s track; with ONE_TRACK the same track starts
        // again and keeps playing.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        SystemServices.run();
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // From the menu the mode becomes ALL_TRACKS, and both the preference and the service
        // follow.
        menu(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The shuffle indicator turns shuffle on, and the menu item turns it off again.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    /** Next goes by list position once shuffle is off again, and by a shuffled order that a refresh keeps. */
    @Test
    public void thePlayOrderFollowsTheShuffleMode() throws Exception {
        T screen = open();
        AudioService service = SystemServices.get(AudioService.class);
        Screens.tapRow(screen, 0);
        // Two taps turn shuffle on and then off again, so the order starts out sequential.
        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_shuffle);
        // From Track 1, five nexts go through rows 1, 2, 3 and 4 and then wrap to row 0.
        List<String> listOrder = Arrays.asList("Track 2", "Live stream", "Track 3", "Remote one", "Track 1");
        assertEquals(listOrder, nextFive(screen, service));

        // A third tap turns shuffle on.
        click(screen, R.id.indicator_shuffle);
        // A shuffled order may be the list order: each refresh draws a new one, ten draws can't all be.
        List<String> played = listOrder;
        // Stops at the first draw that differs from the list order, after at most ten refreshes.
        for (int i = 0; i < 10 && played.equals(listOrder); i++) {
            menu(screen, R.id.refresh);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            played = nextFive(screen, service);
            // Each draw holds the same five titles, only reordered.
            assertEquals(new HashSet<>(listOrder), new HashSet<>(played));
        }
        assertNotEquals(listOrder, played);
        assertEquals("SHUFFLE", app.getSharedPreferences(Screens.PREFIX + "AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
    }

    private static List<String> nextFive(Activity screen, AudioService service) throws Exception {
        List<String> titles = new ArrayList<>();
        // Each next is clicked and run before the current title is read.
        for (int i = 0; i < 5; i++) {
            click(screen, R.id.next);
            titles.add(service.getCurrentItem().title);
        }
        return titles;
    }

    /** Now playing from the menu, a row from its context menu: an asset, and the web track with its address. */
    @Test
    public void nowPlayingAndATrackAreSharedAsText() throws Exception {
        T screen = open();
        // Indexed by row. Only 0 and 3 are used, as the playing row and as the other row, 3 -
        // playing.
        String[] listening = {"Listening to Track 1", null, null, "Listening to Track 3 " + TRACK3};
        // playing takes the value 0 and then 3.
        for (int playing = 0; playing <= 3; playing += 3) {
            Screens.tapRow(screen, playing);
            // The menu shares the playing track and the context item shares the other row, so each
            // row's text is checked both ways.
            menu(screen, R.id.share);
            assertEquals(listening[playing], sharedText(screen));
            assertTrue(Screens.contextItem(screen, 3 - playing, 4));
            assertEquals(listening[3 - playing], sharedText(screen));
        }
    }

    @Test
    public void refreshExpandsAgainWithTheProgressViewMeanwhile() throws Exception {
        T screen = open();
        // The action bar fills its menu on the next frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The item is kept so its action view can be checked both while the refresh runs and after
        // it.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        // Two entries now, so the list grows from five rows to six.
        pages.put("/list.m3u", new String[] {"audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Remote two\nremote2.mp3\n#EXTINF:-1,Remote three\nremote3.mp3\n"});
        // Clicked without run, so the refresh is still going and the progress view is in place.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        SystemServices.run();
        assertNull(refresh.getActionView());
        assertEquals(6, rows(screen));
        assertEquals("Remote two", row(screen, 4).title);
        assertEquals("Remote three", row(screen, 5).title);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        // AutoPlayTrack is a row index: 1 plays Track 2 as soon as the screen opens.
        T screen = open(new Intent().putExtra("AutoPlayTrack", 1)).get();
        AudioService service = SystemServices.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals("Track 2", title(screen));
    }

    @Test
    public void goToCurrentTrackToastsAndUpReturnsToTheLauncher() throws Exception {
        T screen = open();
        // Nothing was started, so the menu item only shows a toast.
        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // home is Up: it starts the launcher and finishes the screen.
        menu(screen, android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The song title may hold commas; a good page is asked for again on the next look. */
    @Test
    public void aLiveStreamShowsItsStatusPage() throws Exception {
        // Six numbers, then a song title that holds its own comma.
        pages.put("/7.html", new String[] {"text/html", "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>"});
        T screen = open();

        Dialog dialog = trackInfo(screen, 2);
        // The song is added to the title after a blank line.
        assertEquals("Live stream\n\nBand - Song, live", text(dialog, R.id.title_text));
        assertEquals("Online\n12 current listeners, 9 unique\n30 peak listeners\n100 listeners at most\n128 kbit/s",
                text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream on this machine", text(dialog, R.id.description_text));
        dialog.cancel();

        // A second lookup fetches the page again, giving two hits for two lookups.
        trackInfo(screen, 2);
        assertEquals(2, statusHits);
    }

    @Test
    public void aPageThatIsNoStatusLineShowsTheItemAndIsNotFetchedAgain() throws Exception {
        pages.put("/7.html", new String[] {"text/html", "<html><body>Not a stream</body></html>"});
        aBadStatusPageShowsTheItemAndIsNotFetchedAgain();
    }

    /** Shows the live stream's info twice: its own texts with no status, the page fetched once. */
    void aBadStatusPageShowsTheItemAndIsNotFetchedAgain() throws Exception {
        T screen = open();
        // Two lookups are made, yet the status page counter stays at 1.
        for (int i = 0; i < 2; i++) {
            Dialog dialog = trackInfo(screen, 2);
            assertEquals("Live stream", text(dialog, R.id.title_text));
            assertEquals("A live stream on this machine", text(dialog, R.id.description_text));
            // null means the status view is gone.
            assertNull(text(dialog, R.id.shoutcast_text));
            dialog.cancel();
        }
        assertEquals(1, statusHits);
    }

    @Test
    public void anAssetTrackAndAWebTrackShowTheirTags() throws Exception {
        // The host's retriever keys a file descriptor by its object; every asset here is "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // With every asset keyed as "asset", these tags apply to every asset row.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(TRACK3, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web album");
        T screen = open();

        Dialog dialog = trackInfo(screen, 0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("Asset artist", text(dialog, R.id.artist_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        // No album was added for the asset, so its view is gone.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("A short tone", text(dialog, R.id.description_text));
        // Not a live stream, so there is no status text.
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.cancel();

        dialog = trackInfo(screen, 3);
        assertEquals("Track 3", text(dialog, R.id.title_text));
        assertEquals("Web album", text(dialog, R.id.album_text));
        // Only the album was added for the web track.
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void aLookupWithNoTrackShowsTheToast() throws Exception {
        T screen = open();
        // The progress dialog prepared with no track to look up, as when it is restored without one.
        screen.showDialog(3);
        SystemServices.run();
        assertEquals(noTrackToast, ShadowToast.getTextOfLatestToast());
        // After the toast, the progress dialog with id 3 is gone as well.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** The saved list, loaded on the next start, names an asset the app no longer has. */
    void aMissingAssetIsToldOf() throws Exception {
        // A first start writes the saved list; running the queued work afterwards lets it finish
        // before the file is read.
        open(null).pause().stop().destroy();
        SystemServices.run();
        File saved = new File(app.getFilesDir(), name + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renames row 1's asset in the saved list, so the list names an asset the app has no file
        // for.
        Files.write(saved.toPath(), json.replace("track2.wav", "gone.wav").getBytes(StandardCharsets.UTF_8));
        T screen = open();
        // Track info on row 1 shows a toast and opens no info dialog.
        assertTrue(Screens.contextItem(screen, 1, 6));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void eachSoundBecomesTheTrack() throws Exception {
        soundsCanBeStored();
        // The storage permission is granted up front, so no request interrupts the picks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        T screen = open();

        // Groups 1, 2 and 3 on row 0 set the same track as ringtone, notification sound and alarm
        // sound.
        for (int group = 1; group <= 3; group++) {
            assertTrue(Screens.contextItem(screen, 0, group));
        }
        // Each default now points at a copy of track1.wav in the matching public folder.
        assertEquals(copy(Environment.DIRECTORY_RINGTONES), defaultFile(RingtoneManager.TYPE_RINGTONE));
        assertEquals(copy(Environment.DIRECTORY_NOTIFICATIONS), defaultFile(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(copy(Environment.DIRECTORY_ALARMS), defaultFile(RingtoneManager.TYPE_ALARM));
        assertTrue(new File(copy(Environment.DIRECTORY_ALARMS)).exists());
    }

    @Test
    public void aWebTrackBecomesTheRingtoneFromItsAddress() throws Exception {
        soundsCanBeStored();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        T screen = open();

        // Group 1 on the web track sets the ringtone.
        assertTrue(Screens.contextItem(screen, 3, 1));
        // The copy is named after the last segment of the address and holds all 5000 bytes, since
        // resume is already open.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track3.mp3");
        assertEquals(copy.getAbsolutePath(), defaultFile(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        soundsCanBeStored();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        T screen = open();

        String[] sounds = {"ringtone", "notification sound", "alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each sound type is refused with its own toast, and its default stays unset.
        for (int group = 1; group <= 3; group++) {
            assertTrue(Screens.contextItem(screen, 2, group));
            assertEquals("Unable to set a live stream as " + sounds[group - 1], ShadowToast.getTextOfLatestToast());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
        // No insert reaches the resolver at all.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    /** Without the write-settings access the app asks for it, then for the storage, then sets the sound. */
    void withoutWriteSettingsTheSettingsScreenOpensAndThenTheTrackIsSet() throws Exception {
        soundsCanBeStored();
        // Write-settings is denied before the screen opens.
        writeSettings(AppOpsManager.MODE_ERRORED);
        T screen = open();

        // Group 2 asks for the notification sound, which needs write-settings first, so the app
        // shows its request dialog.
        assertTrue(Screens.contextItem(screen, 0, 2));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the system's write-settings screen for a result with request
        // code 50; no sound is set yet.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemServices.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Access is granted before the settings screen returns, as a user would grant it there.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The settings screen sets no result: the user comes back with the back key.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Back from settings, the app next asks for the storage permission.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow records permission requests without answering them, so the grant is delivered
        // by hand.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        SystemServices.run();
        assertEquals(copy(Environment.DIRECTORY_NOTIFICATIONS), defaultFile(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aDownloadLandsInTheCacheAndPlaysFromThere() throws Exception {
        T screen = open();
        AudioCacheService cache = startHeldDownload(screen);
        // While the download is held, the notification's title is the downloading text.
        assertEquals(app.getString(R.string.status_downloading),
                downloadNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Releasing the server lets the download finish, after which the notification goes away.
        resume.countDown();
        SystemServices.waitFor(() -> cache.isCached(TRACK3));
        assertNull(downloadNotification());
        File file = new File(cache.getFilePath(TRACK3));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        // Another track plays; the row now offers Play from cache, and that plays the file.
        Screens.tapRow(screen, 0);
        // Group 15, Play from cache, plays the track from the cached file.
        assertTrue(Screens.contextItem(screen, 3, 15));
        AudioService service = SystemServices.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Track 3", service.getCurrentItem().title);
        assertEquals("Track 3", title(screen));
        // The player got the file's path as its source, not the web address.
        assertEquals(DataSource.toDataSource(file.getPath()), lastPlayed());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds() throws Exception {
        T screen = open();
        // Group 11, download and play, gets the whole track at once because resume is open.
        assertTrue(Screens.contextItem(screen, 3, 11));
        AudioService service = SystemServices.get(AudioService.class);
        SystemServices.waitFor(service::isPlaying);
        assertEquals("Track 3", service.getCurrentItem().title);
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        assertTrue(cache.isCached(TRACK3));
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getFilePath(TRACK3)).toPath()));
        // The last source played is the cached file.
        assertEquals(DataSource.toDataSource(cache.getFilePath(TRACK3)), lastPlayed());
    }

    /**
     * The service holds another screen's list and this screen's saved list is gone: the track plays
     * once the list that the autoplay waits for is built again.
     */
    @Test
    public void downloadAndPlayWaitsForTheListToBeBuiltAgain() throws Exception {
        // Always a screen other than this one: Audio43123 when this is Audio43128, otherwise
        // Audio43128.
        Class<? extends Activity> other = screenClass == Audio43128.class ? Audio43123.class : Audio43128.class;
        // Left paused and stopped but not destroyed, so the service keeps that screen's list.
        Screens.open(other, null).pause().stop();
        T screen = open();
        // Deleting this screen's saved list makes the autoplay wait for the rows to be built
        // again.
        assertTrue(new File(app.getFilesDir(), name + "_playlist.json").delete());
        assertTrue(Screens.contextItem(screen, 3, 11));
        AudioService service = SystemServices.get(AudioService.class);
        SystemServices.waitFor(service::isPlaying);
        assertEquals("Track 3", service.getCurrentItem().title);
        // The service's list now holds this screen's five rows, not the other screen's.
        assertEquals(5, service.getPlaylist().size());
    }

    @Test
    public void cancellingARunningDownloadLeavesNothing() throws Exception {
        T screen = open();
        AudioCacheService cache = startHeldDownload(screen);
        File file = new File(cache.getFilePath(TRACK3));
        // The partial file exists before the cancel.
        SystemServices.waitFor(file::exists);

        // Group 13 cancels; pick leaves the cancel intent queued for the test to deliver.
        pick(screen, 3, 13);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(Screens.PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel reaches the downloader on this (the main) thread while its thread downloads.
        FileDownloader downloader = SystemServices.get(FileDownloader.class);
        // Start id 2 follows the download's id 1.
        downloader.onStartCommand(cancel, 0, 2);
        // It stopped itself: the system destroys it, dropping the intents it has not handled.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // Called by hand, as the system would after the stop.
        downloader.onDestroy();
        // Releases the held response so the downloader's thread can end and the partial file is
        // removed.
        resume.countDown();
        SystemServices.waitFor(() -> !file.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK3).state);
        assertFalse(cache.isCached(TRACK3));
        assertNull(downloadNotification());
        // The row offers Download (12) again instead of cancel (13).
        assertNull(Screens.menuItem(screen, 3, 13));
        assertNotNull(Screens.menuItem(screen, 3, 12));
    }

    @Test
    public void deleteRemovesACachedTrack() throws Exception {
        T screen = open();
        // With resume open, Download runs to the end, so the file exists straight away.
        assertTrue(Screens.contextItem(screen, 3, 12));
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        File file = new File(cache.getFilePath(TRACK3));
        assertTrue(file.exists());

        // Group 19 deletes the cached copy, and the deletion finishes off the test thread.
        assertTrue(Screens.contextItem(screen, 3, 19));
        SystemServices.waitFor(() -> !cache.isCached(TRACK3));
        assertFalse(file.exists());
        // Download is offered again.
        assertNotNull(Screens.menuItem(screen, 3, 12));
    }

    /** Back on the screen, its sync with the cache (run when the cache connects) finds the file gone. */
    void aCachedTrackWhoseFileIsGoneIsOfferedForDownloadAgainWhenTheScreenComesBack() throws Exception {
        ActivityController<T> controller = open(null);
        AudioCacheService cache = SystemServices.get(AudioCacheService.class);
        // Downloads the web track; once it is cached, the row offers Play from cache.
        assertTrue(Screens.contextItem(controller.get(), 3, 12));
        SystemServices.waitFor(() -> cache.isCached(TRACK3));
        assertNotNull(Screens.menuItem(controller.get(), 3, 15));
        controller.pause().stop();
        // The file is deleted while the screen is stopped, so the cache still lists it as
        // downloaded.
        assertTrue(new File(cache.getFilePath(TRACK3)).delete());

        // Coming back runs the sync, after which the item is no longer downloaded and the row
        // offers Download again.
        controller.restart().resume();
        SystemServices.waitFor(() -> !cache.getItem(TRACK3).downloaded);
        assertNotNull(Screens.menuItem(controller.get(), 3, 12));
    }

    /** The index an older version of the screen left, with the web track downloaded. */
    void anOldIndexIsMergedSavedAndLoadedOnTheNextStart() throws Exception {
        // A downloaded copy is placed under the cache dir, as the old index will name it.
        File file = new File(app.getCacheDir(), "audio/track3.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), track);
        // Capacity 1 holds just the web track; null means there is no listener for dropped
        // entries.
        AudioCacheMap old = new AudioCacheMap(1, null);
        old.setFilePath(TRACK3, file.getPath());
        old.setCached(TRACK3, true);
        // Saved in the files dir under the screen's own old name.
        old.save(app, name + "_cache.dat");

        ActivityController<T> first = open(null);
        // Opening the screen merges the old index and deletes its file, and the track then offers
        // Play from cache.
        SystemServices.waitFor(() -> !app.getFileStreamPath(name + "_cache.dat").exists());
        assertNotNull(Screens.menuItem(first.get(), 3, 15));
        first.pause().stop().destroy();
        // A fresh start of the services, so only files carry over.
        SystemServices.restart();
        // The merged index now lives in the shared audio_cache.dat.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        T again = open();
        // Loaded from that file, the row offers Play from cache again.
        SystemServices.waitFor(() -> Screens.menuItem(again, 3, 15) != null);
    }
}
