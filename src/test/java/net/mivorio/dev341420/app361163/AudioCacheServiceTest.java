/*
 * Drives AudioCacheService and FileDownloader with start intents against a local HttpServer that
 * serves a 5000-byte track. It then checks the cache items, the files on disk, the download
 * notification and the saved index. Action and extra names are P plus a fixed suffix, such as
 * "AudioCache.action.DOWNLOAD" or "extra.FROM_URI". SystemServices.waitFor is used wherever the
 * result comes from work off the test thread. restart stands in for the next start of the app, so
 * the index tests show what survives in files alone.
 */
package net.mivorio.dev341420.app361163;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package name and a dot; every action and extra name in this test is this prefix plus a
     * suffix.
     */
    private static final String P = "net.mivorio.dev341420.app361163.";
    /**
     * Filled with i cast to a byte, which gives a repeating 0..255 pattern, so a chunk written in
     * the wrong place or twice makes the byte comparison fail.
     */
    private final byte[] track = new byte[5000];
    private Application app;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        cache = SystemServices.get(AudioCacheService.class);
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back; the backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> send(exchange, "audio/mpeg", track));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The length is sent before the body so the client reads exactly body.length bytes; close then
     * ends the exchange.
     */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) {
        // The intent names the service class explicitly, so the action only selects what the
        // service does.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        app.startService(intent);
    }

    private File download(String uri) throws Exception {
        start("DOWNLOAD", "FROM_URI", uri);
        // Returns only once the item reaches DOWNLOADED; the file is then looked up by the item's
        // fileName, not by the address.
        SystemServices.waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        return new File(cache.getFilePath(cache.getItem(uri).fileName));
    }

    /** The next start of the app: a new service, and no cache in memory. */
    private AudioCacheService restart() throws Exception {
        // SystemServices.restart gives a fresh service, so only what is in files carries over.
        SystemServices.restart();
        return SystemServices.get(AudioCacheService.class);
    }

    @Test
    public void downloadLandsTheFileInTheCache() throws Exception {
        String uri = url("/track.mp3");
        File file = download(uri);
        assertTrue(cache.getItem(uri).downloaded);
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));

        // Asked again, the track is already in the cache: the download notification stays gone.
        start("DOWNLOAD", "FROM_URI", uri);
        SystemServices.run();
        // A second request for an address that is already cached ends in READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    private Intent downloader(String action, String uri) {
        return new Intent(action, null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri);
    }

    @Test
    public void theDownloaderNamesAFileInAFolderAfterItsAddress() throws Exception {
        // mkdirs returns false when the folder already exists, so the folder is new and holds
        // nothing from before.
        File folder = new File(app.getCacheDir(), "downloads");
        assertTrue(folder.mkdirs());
        // No action is set. TO_PATH gives the folder, and the file name comes from the last
        // segment of the address, track.mp3.
        app.startService(downloader(null, url("/track.mp3")).putExtra(P + "extra.TO_PATH", folder.getPath()));
        SystemServices.run();
        assertArrayEquals(track, Files.readAllBytes(new File(folder, "track.mp3").toPath()));
    }

    /** A cancel that names no running download is not taken for a download request. */
    @Test
    public void aCancelForNoRunningDownloadSendsNoError() throws Exception {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        app.startService(downloader(P + "FileDownloader.action.CANCEL", url("/track.mp3")));
        SystemServices.run();
        assertEquals(new ArrayList<String>(), errors);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/track.mp3");
        File file = download(uri);
        start("DELETE", "FROM_URI", uri);
        // The deletion finishes off the test thread, so the test waits for the item to stop
        // counting as cached before it looks at the file.
        SystemServices.waitFor(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void theIndexIsSavedAndLoadedOnTheNextStart() throws Exception {
        // Selecting the index file before the download makes that download's item part of what
        // SAVE_CACHE writes.
        cache.selectFile("audio_cache.dat");
        String uri = url("/track.mp3");
        File file = download(uri);
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        // getFileStreamPath resolves the name inside the app's files dir, which is where the saved
        // index is expected.
        SystemServices.waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists());

        AudioCacheService next = restart();
        // The new service has no cache in memory, so isCached only turns true once it has read
        // audio_cache.dat; the path it reports must match the first service's.
        next.selectFile("audio_cache.dat");
        SystemServices.waitFor(() -> next.isCached(uri));
        assertEquals(file.getPath(), next.getFilePath(uri));
    }

    @Test
    public void anOldScreenIndexIsMergedAndDeleted() throws Exception {
        cache.selectFile("Audio43128_cache.dat");
        String uri = url("/track.mp3");
        download(uri);
        File old = app.getFileStreamPath("Audio43128_cache.dat");
        // Nothing asks for a save here: the old file appears from the download alone.
        SystemServices.waitFor(old::exists);

        AudioCacheService next = restart();
        next.selectFile("audio_cache.dat");
        // The old screen's index is merged into the file selected just before, and its own file
        // must be gone by the time the track counts as cached.
        next.mergeAndDelete("Audio43128_cache.dat");
        SystemServices.waitFor(() -> next.isCached(uri) && !old.exists());
    }
}
