/*
 * Downloads one URL per request intent on the IntentService worker thread and reports each stage
 * to in-process receivers as a local broadcast. onHandleIntent reads the source URL, a target file
 * or directory, an accept header, rejected MIME types and an overwrite flag. downloadFile resolves
 * the target, holds a Wi-Fi lock and hands the transfer to Downloader with a ProgressListener.
 * Cancels arrive through onStartCommand on the main thread, which checks them against the request
 * now running and raises the cancelled flags that the worker and listener read.
 */
package net.mivorio.dev341420.app361163;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    // Intent-filter constants
    private static final String INTENT_PREFIX = "net.mivorio.dev341420.app361163." + FileDownloader.class.getSimpleName() + ".";
    // Broadcast constants
    static final String BROADCAST_INTENT_PREFIX = "broadcast.";
    // Actions
    private static final String ACTION_INTENT_PREFIX = "action.";

    // Extras to pass to this service
    private static final String EXTRA_INTENT_PREFIX = "net.mivorio.dev341420.app361163.extra.";
    // Data to broadcast to subscribers
    private static final String EXTRA_BROADCAST_PREFIX = "net.mivorio.dev341420.app361163.extra.";

    /**
     * Created anew for each download in downloadFile and kept here so onStartCommand and
     * onDestroy, on the main thread, can set its cancelled flag.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastMgr;

    /**
     * Written and read from both the main thread and the worker thread, hence volatile;
     * downloadUrl and timestamp describe the request being handled now.
     */
    private volatile boolean cancelled;
    private volatile String downloadUrl;
    private volatile long timestamp;

    /**
     * The name is given to the worker thread that runs onHandleIntent one intent at a time.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags before super.onDestroy lets a download still running on the worker
        // thread see the stop.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The full action is "net.mivorio.dev341420.app361163.FileDownloader.action.CANCEL".
            // It is checked here on the main thread because queued intents wait until the running
            // download ends.
            if (action != null && action.equals(INTENT_PREFIX + ACTION_INTENT_PREFIX + "CANCEL")) {
                final String fromUrl = intent.getStringExtra(EXTRA_INTENT_PREFIX + "FROM_URI");
                // A missing TIMESTAMP reads as 0, which turns the age check off.
                long timestamp = intent.getLongExtra(EXTRA_INTENT_PREFIX + "TIMESTAMP", 0);
                boolean expired = false;
                // A cancel is stale only when both stamps are set and it is older than the running
                // request: with a running stamp of 200, a cancel stamped 150 is ignored, while one
                // stamped 200 or 250 applies.
                if (timestamp != 0 && this.timestamp != 0) {
                    if (timestamp < this.timestamp) {
                        expired = true;
                    }
                }
                // A cancel without FROM_URI stops whatever is running; otherwise it must name the
                // current URL exactly, and an empty string never matches.
                if (fromUrl == null || (fromUrl.length() > 0 &&
                        fromUrl.equals(downloadUrl) &&
                        !expired)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(downloadUrl, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand; it is no download request.
        if ((INTENT_PREFIX + ACTION_INTENT_PREFIX + "CANCEL").equals(intent.getAction())) return;
        downloadUrl = intent.getStringExtra(EXTRA_INTENT_PREFIX + "FROM_URI");
        timestamp = intent.getLongExtra(EXTRA_INTENT_PREFIX + "TIMESTAMP", 0);
        // TO_PATH may name a file or an existing directory; OVERWRITE defaults to true when
        // absent.
        String downloadPath = intent.getStringExtra(EXTRA_INTENT_PREFIX + "TO_PATH");
        String acceptHeader = intent.getStringExtra(EXTRA_INTENT_PREFIX + "ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_INTENT_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra(EXTRA_INTENT_PREFIX + "OVERWRITE", true);

        // FROM_URI may be null in this error broadcast.
        if (downloadUrl == null || downloadPath == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            File file = downloadFile(downloadUrl, downloadPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            if (!cancelled) {
                // A null file means downloadFile already broadcast an error, so nothing more is
                // sent.
                if (file != null) {
                    broadcastDownloadComplete(downloadUrl, file.getAbsolutePath(), intent);
                }
            }
            else {
                broadcastCancelled(downloadUrl, intent);
            }
        }
    }

    final class ProgressListener implements Downloader.DownloadCallback {
        private long totalBytes;
        boolean cancelled;
        private String url;
        private Intent intent;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never less than 2097152 bytes: a total of 100,000,000
            // gives 5,000,000, while 10,000,000 gives 500,000 and so 2097152; before setTotalBytes
            // runs the total is 0 and the floor applies.
            int bufferSize = Math.max((int)(totalBytes * 0.05), 2097152);
            return bufferSize;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            if (!cancelled) {
                FileDownloader.this.broadcastDownloadInProgress(url, bytesRead, totalBytes, intent);
            }
            // Progress is broadcast only while not cancelled, and the flag is handed back to the
            // downloader on each call.
            return cancelled;
        }
    }

    @Nullable
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;
        if (fromUrl == null || toPath == null)
            return result;


        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // A directory target gets a file name guessed from the URL; the
            // IllegalArgumentException is not caught below, which handles only IOException.
            String filename = URLUtil.guessFileName(fromUrl, null, null);
            if (filename == null)
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

        // With overwrite off an existing file is returned untouched, so the caller reports it as
        // downloaded with no started or progress broadcast.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-" + FileDownloader.class.getSimpleName());

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock; an
                // unsupported acquire is only logged and the download goes ahead without it.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String localFilename = toFile.getAbsolutePath();
            // The started broadcast carries the resolved absolute path, not the raw TO_PATH.
            broadcastDownloadStarted(fromUrl, localFilename, intent);

            // The listener gets its own copy of the request intent; the field is set before the
            // blocking download call so a cancel during the transfer reaches it.
            progressListener = new ProgressListener(fromUrl, new Intent(intent));
            Downloader.download(fromUrl, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            result = toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUrl, e.getMessage(), intent);
        }
        finally {
            // Released only while held, since acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return result;
    }

    /**
     * Each broadcast carries all of the request's extras. Both extra prefixes are the same string,
     * so the values put afterwards override same-named request extras; here TO_PATH becomes the
     * resolved absolute path. The action reads
     * "net.mivorio.dev341420.app361163.FileDownloader.broadcast.DOWNLOADING".
     */
    private void broadcastDownloadStarted(String fromUrl, String toPath, Intent intent) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction(INTENT_PREFIX + BROADCAST_INTENT_PREFIX + "DOWNLOADING");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            outBroadcast.putExtras(intent.getExtras());
        }
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "FROM_URI", fromUrl);
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "TO_PATH", toPath);
        broadcastMgr.sendBroadcast(outBroadcast);
    }
    /**
     * Sent on each progress call with the bytes read so far and the total given through
     * setTotalBytes.
     */
    private void broadcastDownloadInProgress(String fromUrl, long progressBytes, long totalBytes, Intent intent) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction(INTENT_PREFIX + BROADCAST_INTENT_PREFIX + "PROGRESS");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            outBroadcast.putExtras(intent.getExtras());
        }
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "FROM_URI", fromUrl);
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "PROGRESS_BYTES", progressBytes);
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "TOTAL_BYTES", totalBytes);
        broadcastMgr.sendBroadcast(outBroadcast);
    }

    private void broadcastDownloadComplete(String fromUrl, String localFilePath, Intent intent) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction(INTENT_PREFIX + BROADCAST_INTENT_PREFIX + "DOWNLOADED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            outBroadcast.putExtras(intent.getExtras());
        }
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "FROM_URI", fromUrl);
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "TO_PATH", localFilePath);
        broadcastMgr.sendBroadcast(outBroadcast);
    }
    /**
     * When called from onStartCommand, fromUrl is the running download's URL, which is null if no
     * request has been handled yet.
     */
    private void broadcastCancelled(String fromUrl, Intent intent) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction(INTENT_PREFIX + BROADCAST_INTENT_PREFIX + "CANCELLED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            outBroadcast.putExtras(intent.getExtras());
        }
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "FROM_URI", fromUrl);
        broadcastMgr.sendBroadcast(outBroadcast);
    }
    private void broadcastError(String fromUrl, String message, Intent intent) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction(INTENT_PREFIX + BROADCAST_INTENT_PREFIX + "ERROR");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            outBroadcast.putExtras(intent.getExtras());
        }
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "FROM_URI", fromUrl);
        outBroadcast.putExtra(EXTRA_BROADCAST_PREFIX + "ERROR_MESSAGE", message);
        broadcastMgr.sendBroadcast(outBroadcast);
    }
}
