/*
 * IntentService that handles one load request at a time on its worker thread. It reads the index
 * file named by the FILENAME extra with AudioCacheMap.load and registers the resulting map with
 * AudioCacheService under that same name. The outcome becomes the suffix of a local broadcast
 * action.
 */
package net.mivorio.dev341420.app361163;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files dir and registers it with AudioCacheService under
 * the file's name; broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "net.mivorio.dev341420.app361163.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Stays LOADED only when both the load and the registration finish; any other exception
        // escapes, and then no broadcast is sent.
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        // The flag is only echoed back, and defaults to false when the request lacks it; this
        // service never merges or deletes anything.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
