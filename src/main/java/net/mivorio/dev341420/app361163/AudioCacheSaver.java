/*
 * IntentService that saves the AudioCacheMap registered with AudioCacheService under the requested
 * file name, using AudioCacheMap.save, and reports SAVED or ERROR in a local broadcast that
 * carries the file name. onStartCommand puts the service in the foreground for each start request
 * before handing it to the base class. onHandleIntent then runs the requests one at a time on the
 * worker thread.
 */
package net.mivorio.dev341420.app361163;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache AudioCacheService registered under a file name to that file in the app's files
 * dir, in the foreground; broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "net.mivorio.dev341420.app361163.";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The foreground notification of the cache's services, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // Builds on the "audio_cache" channel id; nothing in this class creates that channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request with the same id, so repeated starts keep updating one
        // notification.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Starts as ERROR, so both an unregistered file name and a failed write report ERROR; only
        // a completed save sets SAVED.
        String result = "ERROR";
        try {
            if (cache != null) {
                cache.save(this, fileName);
                result = "SAVED";
            }
        }
        catch (IOException e) {
            // The failure is only printed, and the broadcast below still goes out.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
