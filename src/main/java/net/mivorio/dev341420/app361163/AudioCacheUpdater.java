/*
 * Marks one track as downloaded in an offline-cache index file, then reports how that went.
 * onStartCommand puts the service in the foreground and then passes the intent to IntentService,
 * which runs onHandleIntent on its worker thread, one intent at a time. onHandleIntent finds or
 * builds an AudioCacheMap, records the key's path and DOWNLOADED state, saves the map under the
 * same file name and sends a local broadcast. The key, path and autoplay extras are copied into
 * that broadcast whatever the result.
 */
package net.mivorio.dev341420.app361163;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache index file other than AudioCacheService's current one
 * (its registered cache, else the file), in the foreground; broadcasts SAVED or ERROR with the
 * request's KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "net.mivorio.dev341420.app361163.";
    /**
     * The foreground notification's id. It stays the same for every request, so repeated starts
     * reuse one notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground on every start command, before the intent is queued,
        // so it is in the foreground while the save runs.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        // The result stays SAVED unless loading or saving the map throws an IOException.
        String result = "SAVED";
        try {
            // A map that AudioCacheService has registered is used first, so the in-memory map sees
            // the change. Otherwise the saved file is loaded, and when there is no such file an
            // empty map of the default size is started.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = getFileStreamPath(fileName).exists() ? AudioCacheMap.load(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
            }
            cache.setFilePath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The map is written back under the file name it was read from, so the index on disk
            // holds the new entry.
            cache.save(this, fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in the result, giving ...AudioCacheUpdater.broadcast.SAVED or
        // ...AudioCacheUpdater.broadcast.ERROR.
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.KEY", key);
        broadcast.putExtra(PREFIX + "extra.PATH", path);
        broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        // The request's autoplay PendingIntent is passed on as it is, so a receiver can start
        // playback from it.
        PendingIntent autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
        broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
