/*
 * Keeps one audio download cache per named cache file, runs downloads, saves and loads through
 * separate services, and rebroadcasts their results as local AudioCache broadcasts. Requests come
 * in through onStartCommand or the CacheApi methods, which start FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater. Four inner receivers take those services' broadcasts,
 * update currentCache and answer listeners. A static map shares AudioCacheMap instances by file
 * name across the process. foregroundCount and pendingDownloads decide when the download
 * notification can go; when the count reaches zero, the cache is saved if changed and the service
 * leaves the foreground.
 */
package net.mivorio.dev341420.app361163;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {
  // Preference filename and key prefix
  private static final String PREF_FILE = "AudioCacheService";
  /**
   * A cache file marked missing is stored as a boolean under this prefix followed by its name, so
   * a file named a is kept under the key notfound_a.
   */
  private static final String NOT_FOUND_PREF = "notfound_";

  /**
   * Created on first registerCache and shared by every instance of this service, so savers,
   * loaders and this class can find a cache by its file name.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Name of the cache file being saved, or empty when idle; startSaver skips a request for the
   * same name and the saver receiver ignores results for other names.
   */
  private String savingFile;
  /**
   * Name of the cache file being loaded, or empty when idle; loadFile skips a repeat request for
   * it and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR against it.
   */
  private String loadingFile;
  /**
   * When non-empty, it is loaded as soon as the running save ends, whether that save succeeded,
   * was cancelled or failed.
   */
  private String queuedFile = "";
  /**
   * Stamped on every cache status change and after a load or merge; isDirty compares it with
   * lastSaveTime.
   */
  private long lastActivityTime;
  /**
   * Set only when a save of savingFile reports SAVED, so a cancelled or failed save leaves the
   * cache dirty.
   */
  private long lastSaveTime;
  /**
   * Empty means the current cache is not yet bound to a file; selectFile treats that case by
   * merging instead of saving.
   */
  private String currentFile = "";

  /**
   * Count of outstanding foreground notifications.
   */
  private int foregroundCount;

  /**
   * Set of downloads issued by this service.
   */
  private Set<String> pendingDownloads;

  /**
   * Each receiver is created and registered once in onCreate and unregistered in onDestroy; the
   * null checks there keep registration single.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * All rebroadcasts go through this local manager, so only receivers in this process see them.
   */
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  /**
   * Built once and reused, so each progress update changes the same builder and reposts under the
   * same notification id.
   */
  private NotificationCompat.Builder notificationBuilder;

  private StatusListener listener;

  /**
   * Passed as the first constructor argument to every AudioCacheMap this class creates.
   */
  static int getDefaultSize() {
    return 1024;
  }

  /**
   * Start a foreground notification.
   * <p/>
   * Keeps track of number of outstanding notifications.
   *
   * @param notification  The notification to start.
   */
  private void startForegroundNotification(Notification notification) {
    // Each increment here is paired with one decrement when the download finishes, is cancelled or
    // fails; the notification stays until the count falls to zero.
    foregroundCount++;
    // PROGRESS updates post under this same id, so they replace the foreground notification
    // instead of adding new ones.
    startForeground(R.id.audio_download_notification, notification);
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Actions are tested with separate if blocks; only one matches a given intent.
      final String action = intent.getAction();
      String audioCacheFile = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.AUDIO_CACHE_FILENAME");
      // True when the download was started for the file that is current now; a download for a file
      // selected earlier gives false here.
      boolean targetFile = audioCacheFile != null && audioCacheFile.equals(currentFile);
      if ("net.mivorio.dev341420.app361163.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FROM_URI");
        // Empty or missing URIs are ignored, as in every branch below.
        if (fromUri != null && fromUri.length() > 0) {
          // Only handle downloads for the current cache file or items the current cache knows
          if (targetFile || currentCache.contains(fromUri)) {
            // Reached only for the current file or a URI the current cache already knows.
            final String toPath = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.TO_PATH");
            currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
            // Marking it pending here also covers downloads started elsewhere; when they end,
            // foregroundCount is decremented and held at zero by the clamp.
            addPendingDownload(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
      }

      if ("net.mivorio.dev341420.app361163.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FROM_URI");
        // Only proceed if we are expecting this download
        if (fromUri != null && fromUri.length() > 0) {
          if (targetFile || currentCache.contains(fromUri)) {
            final String toPath = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.TO_PATH");
            // The item is flagged cached before its status changes, so a listener reacting to
            // DOWNLOADED already sees it as cached.
            currentCache.setCached(fromUri, true);
            currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            // The autoplay intent is fired before any bookkeeping; a cancelled PendingIntent is
            // ignored so the rest of this branch still runs.
            if (intent.getBooleanExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false)) {
              PendingIntent presentIntent =
                  intent.getParcelableExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT");
              if (presentIntent != null) {
                try {
                  presentIntent.send();
                }
                catch (PendingIntent.CanceledException ignore) {
                }
              }
            }
            // Only downloads started here hold the foreground notification
            boolean canRemoveNotification = targetFile || isPending(fromUri);
            // The set is dropped when it becomes empty, which is why isPending and every caller
            // check for null.
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            // Example: two queued downloads give a count of two; the first DOWNLOADED leaves one
            // and the notification stays, the second reaches zero, saves a dirty cache and removes
            // the notification.
            if (canRemoveNotification) {
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Runs even when the current cache did not know the URI, so a download for another cache
          // file is still recorded in that file; updateCacheFile does nothing if the file name is
          // empty.
          if (!targetFile) {
            // The download belongs to another cache file; let the updater record it there
            final String toPath = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.TO_PATH");
            updateCacheFile(audioCacheFile, fromUri, toPath, intent);
          }
        }
      }

      if ("net.mivorio.dev341420.app361163.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FROM_URI");
        // Only proceed if we are expecting this download
        if (fromUri != null && fromUri.length() > 0 && (targetFile
            || currentCache.contains(fromUri))) {
          // Missing extras default to zero bytes.
          long bytesRead = intent.getLongExtra("net.mivorio.dev341420.app361163.extra.PROGRESS_BYTES", 0);
          long bytesTotal = intent.getLongExtra("net.mivorio.dev341420.app361163.extra.TOTAL_BYTES", 0);
          String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.TO_PATH");
          if (fileName != null) {
            // Only the last path element is shown: dir/track.mp3 becomes track.mp3; a backslash is
            // tried only when no forward slash is present.
            int slashpos = fileName.lastIndexOf('/');
            if (slashpos < 0) {
              slashpos = fileName.lastIndexOf('\\');
            }
            if (slashpos >= 0) {
              fileName = fileName.substring(slashpos + 1);
            }
          }
          // A path without any separator is shown whole; a missing path is shown as empty text.
          if (fileName == null) {
            fileName = "";
          }
          // Progress updates go straight to the notification manager and do not change
          // foregroundCount.
          Notification notification = getNotificationBuilder()
              .setContentText(fileName)
              .setProgress((int) bytesTotal, (int) bytesRead, false)
              .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      if ("net.mivorio.dev341420.app361163.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FROM_URI");
        // Only proceed if we are expecting this download
        if (fromUri != null && fromUri.length() > 0 && (targetFile
            || currentCache.contains(fromUri))) {
          // Status is set for any known URI, but only a download for the current file or a pending
          // one releases its hold on the notification.
          currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
          if (targetFile || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if ("net.mivorio.dev341420.app361163.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FROM_URI");
        // Only proceed if we are expecting this download
        if (fromUri != null && fromUri.length() > 0 && (targetFile
            || currentCache.contains(fromUri))) {
          currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
          // A non-empty message is sent in the FILE extra of the error broadcast; without one,
          // broadcastError sends an empty FILE.
          String errorMessage = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("net.mivorio.dev341420.app361163.extra.FILE", errorMessage);
            broadcastManager.sendBroadcast(errorIntent);
          }
          else {
            broadcastError();
          }
          // Only downloads started here hold the foreground notification
          if (targetFile || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Results for a file other than savingFile are ignored, so a stale saver broadcast does not
      // clear the current save.
      if ("net.mivorio.dev341420.app361163.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFile)) {
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(fileName);
          // Clearing savingFile lets startSaver accept the same name again.
          savingFile = "";
          // A load waiting on this save starts only now, after the file has been written or the
          // save has ended.
          if (queuedFile != null && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
      if ("net.mivorio.dev341420.app361163.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFile)) {
          broadcastCancelled(fileName);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
      if ("net.mivorio.dev341420.app361163.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("net.mivorio.dev341420.app361163.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          // Merge mode: the loaded file's entries are taken in and the file itself is then
          // removed.
          if (intent.getBooleanExtra("net.mivorio.dev341420.app361163.extra.MERGE_AND_DELETE", false)) {
            boolean merged = false;
            if (fileName.length() > 0 && !fileName.equals(currentFile)) {
              // The cache registered under the loaded name; if none is registered, nothing is
              // merged and no LOADED rebroadcast follows.
              AudioCacheMap cache = getCache(fileName);
              if (cache != null) {
                // The loaded cache becomes current, so its listeners must be this service's before
                // it reports any change.
                cache.deleteListener = deleteListener;
                cache.statusListener = cacheStatusListener;
                // Entries already held in memory are merged into the loaded cache.
                if (cache != currentCache && currentCache != null) {
                  cache.merge(currentCache);
                }
                currentCache = cache;
                // Registered under currentFile, not fileName, so the current file now maps to the
                // merged cache while the fileName entry is removed below.
                registerCache(currentFile, currentCache);
                // getFileStreamPath resolves the name in the app's private files directory; the
                // delete runs in the background and its result is not checked.
                File dir = getFileStreamPath(fileName);
                final String removePath = dir.getAbsolutePath();
                if (dir.exists()) {
                  FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                    @Override
                    public void onResult(boolean result) {
                    }
                  });
                  fileDeleteTask.execute(removePath);
                }
                // Marked so a later mergeAndDelete for this name is skipped.
                markNotFound(AudioCacheService.this, fileName);
                // A local copy of the static map is null-checked before use.
                Map<String, AudioCacheMap> map = caches;
                if (map != null) {
                  map.remove(fileName);
                }
                merged = true;
              }
            }
            if (merged) {
              // Stamping activity makes isDirty true, so the merged cache is saved at the next
              // saveIfChanged.
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          }
          else if (fileName.equals(currentFile)) {
            // With merge true, setCurrentFile switches to the cache registered for this file and
            // merges whatever was current into it; if none is registered, it creates an empty one
            // and calls loadFile, which is skipped while loadingFile still names this file.
            setCurrentFile(fileName, true);
            if (fileName.equals(queuedFile)) {
              queuedFile = "";
            }
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            // Cleared only after setCurrentFile.
            loadingFile = "";
          }
        }
      }
      if ("net.mivorio.dev341420.app361163.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFile)) {
          broadcastCancelled(fileName);
          loadingFile = "";
        }
      }
      if ("net.mivorio.dev341420.app361163.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FILENAME");
        // In merge mode a missing file is only remembered; no error is broadcast.
        if (intent.getBooleanExtra("net.mivorio.dev341420.app361163.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        }
        else if (fileName != null && fileName.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
      if ("net.mivorio.dev341420.app361163.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FILENAME");
        // Errors in merge mode are dropped; only a failed load of loadingFile is reported.
        if (!intent.getBooleanExtra("net.mivorio.dev341420.app361163.extra.MERGE_AND_DELETE", false)
            && fileName != null && fileName.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // The updater has recorded a download in a cache file other than the current one.
      if ("net.mivorio.dev341420.app361163.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.KEY");
        // Only proceed if we are expecting this download
        if (fromUri != null && fromUri.length() > 0) {
          final String toPath = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.PATH");
          if (intent.getBooleanExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false)) {
            PendingIntent presentIntent =
                intent.getParcelableExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT");
            if (presentIntent != null) {
              try {
                presentIntent.send();
              }
              catch (PendingIntent.CanceledException ignore) {
              }
            }
          }
          // Only pending URIs release the notification, but DOWNLOADED is rebroadcast either way.
          boolean removeFromNotification = isPending(fromUri);
          if (removeFromNotification) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      }
      else if ("net.mivorio.dev341420.app361163.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.KEY");
        // Only proceed if we are expecting this download
        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("net.mivorio.dev341420.app361163.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.KEY");
        // Only proceed if we are expecting this download
        if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Declared before currentCache because field initializers run in order; the initializer below
   * passes this listener to the first cache.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDelete(String fileName, String currentPath, boolean success) {
      if (success) {
        broadcastDeleted(fileName, currentPath);
      }
      else {
        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, currentPath));
      }
    }
  };

  /**
   * cacheStatusListener is initialized after this field, so the status listener is attached in
   * onCreate instead.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(getDefaultSize(), deleteListener);

  /**
   * Every status change counts as activity, which makes isDirty true until the next successful
   * save.
   */
  private StatusListener cacheStatusListener = new StatusListener() {
    @Override
    public void onStatusChange(String fileName, CacheItem.CacheState status) {
      // We have activity (any activity)
      lastActivityTime = System.currentTimeMillis();
      broadcastStatus(fileName, status);
      if (listener != null) {
        listener.onStatusChange(fileName, status);
      }
    }
  };

  /**
   * An empty or null name is ignored; a null cache removes the name from the map.
   */
  public static void registerCache(String audioFilename, AudioCacheMap cache) {
    if (audioFilename != null && audioFilename.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (caches != null) {
        if (cache != null) {
          caches.put(audioFilename, cache);
        }
        else {
          caches.remove(audioFilename);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, before any cache is registered, or when the name is unknown.
   */
  public static AudioCacheMap getCache(String audioFilename) {
    AudioCacheMap result = null;
    if (audioFilename != null && audioFilename.length() > 0 && caches != null) {
      result = caches.get(audioFilename);
    }
    return result;
  }

  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      // apply writes the flag in the background; reads through the same SharedPreferences object
      // see it at once.
      SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putBoolean(NOT_FOUND_PREF + fileName, true);
          ed.apply();
        }
      }
    }
  }

  /**
   * False for an empty name or when the flag was never set.
   */
  private static boolean isMarkedNotFound(Context context, String fileName) {
    boolean result = false;
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      if (prefs != null) {
        result = prefs.getBoolean(NOT_FOUND_PREF + fileName, false);
      }
    }
    return result;
  }

  private void startSaver(String filename, AudioCacheMap cache) {
    // Null or empty names and a null cache are ignored.
    if (filename != null && filename.length() > 0 && cache != null) {
      // A second request for the file already being saved is ignored until the saver reports back.
      if (!filename.equals(savingFile)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver is given only the file name; the cache is reached through the static map under
        // that name.
        registerCache(filename, cache);
        intent.putExtra("net.mivorio.dev341420.app361163.extra.FILENAME", filename);
        savingFile = filename;
        // On API 26 and above, a service started this way must call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Asks the updater service to record a finished download in another cache file.
   */
  private void updateCacheFile(String audioCacheFile, String fromUri, String toPath, Intent source) {
    // All three values must be non-empty, or no update is requested.
    if (audioCacheFile != null && !audioCacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty()
        && toPath != null && !toPath.isEmpty()) {
      Intent intent = new Intent("net.mivorio.dev341420.app361163.AudioCacheUpdater.action.SET_DOWNLOADED",
          null, getApplicationContext(), AudioCacheUpdater.class);
      if (source != null) {
        // The source extras are copied first so the puts below override the file name, key and
        // path, while extras such as AUTOPLAY are carried along.
        intent.putExtras(source.getExtras());
      }
      intent.putExtra("net.mivorio.dev341420.app361163.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
      intent.putExtra("net.mivorio.dev341420.app361163.extra.KEY", fromUri);
      intent.putExtra("net.mivorio.dev341420.app361163.extra.PATH", toPath);
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Saves the current cache to the specified file.
   */
  private void saveCache(String filename) {
    // Always saves currentCache, whichever name is given.
    AudioCacheService.this.startSaver(filename, currentCache);
  }

  private void saveIfChanged() {
    // Only a cache changed since the last successful save is written.
    if (isDirty()) {
      long now = System.currentTimeMillis();
      saveCache(currentFile);
    }
  }

  final void loadFile(String filename) {
    if (filename != null && filename.length() > 0) {
      // A repeat request for the file already loading is ignored; the receiver clears loadingFile
      // when the load ends.
      if (!filename.equals(loadingFile)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("net.mivorio.dev341420.app361163.extra.FILENAME", filename);
        loadingFile = filename;
        // Started with startService, unlike the saver and updater, which use
        // startForegroundService.
        startService(intent);
        // A load that was waiting in queuedFile is now running, so the queue entry is cleared.
        if (filename.equals(queuedFile)) {
          queuedFile = "";
        }
      }
    }
  }

  /**
   * Makes filename the current file: it reuses the cache registered under that name, or registers
   * a new empty one and starts loading the file into it.
   */
  private void setCurrentFile(String filename, boolean merge) {
    AudioCacheMap cache = getCache(filename);
    if (cache == null) {
      // The previous currentCache is dropped here; the merge flag only applies when a cache is
      // already registered under the name.
      currentCache = new AudioCacheMap(getDefaultSize(), deleteListener);
      currentCache.statusListener = cacheStatusListener;
      registerCache(filename, currentCache);
      loadFile(filename);
    }
    else {
      // A cache taken from the static map may still carry another owner's listeners, so they are
      // replaced.
      cache.deleteListener = deleteListener;
      cache.statusListener = cacheStatusListener;
      // Merging a cache into itself is avoided by the identity check.
      if (merge && currentCache != null && cache != currentCache) {
        cache.merge(currentCache);
      }
      currentCache = cache;
    }
    // Set last, after currentCache already points at the cache for this name.
    currentFile = filename;
  }

  /**
   * Broadcast that a file is being downloaded.
   */
  void broadcastDownloading(String fromUri, String toPath) {
    // Every rebroadcast below carries CATEGORY_DEFAULT and goes through the local broadcast
    // manager.
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", fromUri);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Creates the broadcast sent to listeners after a cache file has been saved.
   */
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast that a file has been downloaded.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", fromUri);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast status change
   */
  void broadcastStatus(String fileName, CacheItem.CacheState status) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is sent as the enum constant's name, not as the enum itself.
    intent.putExtra("net.mivorio.dev341420.app361163.extra.STATUS", status.name());
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FILE", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast that loading or saving a cache file has been cancelled.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast when a file has been deleted.
   */
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", fromUri);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast that a file has been loaded.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast that an error has occured.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The generic error carries an empty FILE extra and no ERROR_MESSAGE.
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast that an error has occured.
   */
  final void broadcastErrorMessage(String file, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcast that a requested file is already in the cache.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev341420.app361163.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", fromUri);
    intent.putExtra("net.mivorio.dev341420.app361163.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Is the cache associated with the current file dirty?
   *
   * @return  True if the cache should be saved.
   */
  private boolean isDirty() {
    // Example: activity at 5000 ms and last save at 4000 ms gives true; a later SAVED sets
    // lastSaveTime past 5000 ms and gives false.
    return lastActivityTime > lastSaveTime;
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      // Uses the channel id created in onCreate for API 26 and above; ongoing and alert-once, so
      // progress updates neither sound again nor let the user dismiss it.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void addPendingDownload(String fromUri) {
    // Created on demand because the set is dropped whenever it empties; ArraySet keeps one entry
    // per URI.
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * @param fromUri  The URL of the resource to be downloaded.
   * @return True if waiting for this download to complete.
   */
  final boolean isPending(String fromUri) {
    // Null-safe for both a null set and a null URI.
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The binder hands out this service instance to bound clients.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26; low importance with no lights, vibration,
    // badge or lock screen display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Make sure there is a usable cache
    if (currentCache == null
        || currentCache == AudioCacheMap.EMPTY) {
      // A missing or shared EMPTY cache is replaced with a fresh one the service can write to.
      currentCache = new AudioCacheMap(getDefaultSize(), deleteListener);
    }
    // Must follow the replacement above so the cache in use reports status changes.
    currentCache.statusListener = cacheStatusListener;

    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("net.mivorio.dev341420.app361163.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("net.mivorio.dev341420.app361163.FileDownloader.broadcast.PROGRESS");
      filter.addAction("net.mivorio.dev341420.app361163.FileDownloader.broadcast.CANCELLED");
      filter.addAction("net.mivorio.dev341420.app361163.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      // The constructor never returns null, so the receiver is always registered on first
      // creation.
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    // Listen for save stage completions
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("net.mivorio.dev341420.app361163.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("net.mivorio.dev341420.app361163.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // No save can be in progress for a newly registered receiver.
        savingFile = "";
      }
    }

    // Listen for load stage completions
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("net.mivorio.dev341420.app361163.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("net.mivorio.dev341420.app361163.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("net.mivorio.dev341420.app361163.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Likewise, no load is tracked when the loader receiver is first registered.
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("net.mivorio.dev341420.app361163.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("net.mivorio.dev341420.app361163.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before saveIfChanged, so the result of a save started below is
    // not seen by this instance.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // A dirty cache is handed to the saver before the references are dropped.
    saveIfChanged();
    if (currentCache != null) {
      // Listeners are detached because the cache stays in the static map and may outlive this
      // service.
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    // After this, every CacheApi method falls back to its empty result.
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    // START has no work of its own; it only brings the service up.
    if (action.equals("net.mivorio.dev341420.app361163.AudioCache.action.START")) {
    }
    else if (action.equals("net.mivorio.dev341420.app361163.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FILENAME");
      // An empty FILENAME extra falls back to the current file; if both are empty, startSaver
      // ignores the request.
      if ((filename == null || filename.length() == 0) && currentFile != null
          && currentFile.length() > 0) {
        filename = currentFile;
      }
      // With ONLY_IF_CHANGED set, a clean cache is not saved.
      if (!intent.getBooleanExtra("net.mivorio.dev341420.app361163.extra.ONLY_IF_CHANGED", false) || isDirty()) {
        saveCache(filename);
      }
    }
    else if (action.equals("net.mivorio.dev341420.app361163.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FILENAME");
      // Same fallback as SAVE_CACHE; loadFile ignores an empty name.
      if ((filename == null || filename.length() == 0) && currentFile != null
          && currentFile.length() > 0) {
        filename = currentFile;
      }
      AudioCacheService.this.loadFile(filename);
    }
    else if (action.equals("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD")) {
      final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev341420.app361163.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false);
      final PendingIntent autoplayIntent =
          intent.getParcelableExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("net.mivorio.dev341420.app361163.AudioCache.action.DELETE")) {
      final String fromUri = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }
    // The system will not recreate the service with a null intent after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public CacheItem getItem(String fromUri) {
    // Falls back to an empty item once the cache has been dropped in onDestroy.
    if (currentCache != null) {
      return currentCache.getItem(fromUri);
    }
    else {
      return CacheItem.empty();
    }
  }

  @Override
  public void setItem(String fromUri, boolean inCache) {
    if (currentCache != null) {
      currentCache.setCached(fromUri, inCache);
    }
  }

  @Override
  public void setProgress(String fromUri, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(fromUri, progress);
    }
  }

  @Override
  public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
    if (currentCache != null) {
      currentCache.setProgressAndStatus(fromUri, progress, status);
    }
  }

  @Override
  public void setItemStatus(String fromUri, CacheItem.CacheState status) {
    if (currentCache != null) {
      currentCache.setStatus(fromUri, status);
    }
  }

  @Override
  public String getCachePath() {
    // Empty string when there is no current cache.
    String result = "";
    if (currentCache != null) {
      result = currentCache.getCachePath();
    }
    return result;
  }

  @Override
  public boolean isCached(String fromUri) {
    return currentCache != null && currentCache.isCached(fromUri);
  }

  @Override
  public boolean hasItem(String fromUri) {
    return currentCache != null && currentCache.contains(fromUri);
  }

  @Override
  public String getFilePath(String fromUri) {
    return currentCache != null ? currentCache.getFilePath(fromUri) : "";
  }

  @Override
  public String getFileName(String fromUri) {
    return currentCache != null ? currentCache.getFileName(fromUri) : "";
  }

  @Override
  public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayIntent) {

    // A URI already pending is not requested again and counts as success.
    if (isPending(fromUri)) {
      // Already queued for download
      return true;
    }

    // If file is present in cache
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      // A cached entry is trusted only if its file still exists; a missing file falls through to a
      // new download.
      if (!overwrite && currentCache.isCached(fromUri)) {
        String toPath = currentCache.getFilePath(fromUri);
        // Check if file is present in file system
        File saveFile = new File(toPath);
        if (saveFile.exists()) {
          // File is in cache and in file system
          currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(fromUri, toPath);
          return true;
        }
      }
      // With caching disabled, nothing is queued and the method returns false.
      if (CacheSettings.isCacheEnabled()) {
        // Only a queued download adds one to foregroundCount; its result takes it off again.
        startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());
        // QUEUED is set before the downloader starts; DOWNLOADING follows when its broadcast
        // arrives.
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The cache directory is created before a file path inside it is handed out.
        new File(currentCache.getCachePath()).mkdirs();
        String toPath = currentCache.createFilePath(fromUri);
        currentCache.setFilePath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", fromUri);
        // The path is read back from the cache after setFilePath instead of using toPath directly.
        intent.putExtra("net.mivorio.dev341420.app361163.extra.TO_PATH", currentCache.getFilePath(fromUri));
        intent.putExtra("net.mivorio.dev341420.app361163.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", autoplay);
        // The current file name travels with the download, so the receiver can tell later whether
        // it still belongs to the current file and otherwise route it through updateCacheFile.
        intent.putExtra("net.mivorio.dev341420.app361163.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("net.mivorio.dev341420.app361163.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides whether an existing cached copy ends the call early;
        // the downloader is always sent false.
        intent.putExtra("net.mivorio.dev341420.app361163.extra.OVERWRITE", false);
        // An HTML response is listed as unacceptable for an audio download.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("net.mivorio.dev341420.app361163.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Added after the request is sent; the later DOWNLOADING broadcast adds it again, and the
        // set keeps one copy.
        addPendingDownload(fromUri);
        return true;
      }
    }
    // Reached for a null or empty URI, a missing cache, or disabled caching.
    return false;
  }

  @Override
  public boolean requestDownload(String fromUri) {
    return download(fromUri, false, false, null);
  }

  @Override
  public boolean deleteCachedFile(final String fromUri) {
    // Only a cached item, with caching enabled, can be deleted; any other case returns false.
    if (currentCache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled()
        && currentCache.isCached(fromUri)) {
      final String path = currentCache.getFilePath(fromUri);
      if (path != null && path.length() > 0) {
        // Check if still in file system
        File file = new File(path);
        // An existing file is deleted in the background, and the cache is updated only in the
        // callback, after a successful delete.
        if (file.exists()) {
          FileDeleteTask fileDeleteTask =
              new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean result) {
                  if (result) {
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, path);
                  }
                  else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                  }
                }
              });
          fileDeleteTask.execute(path);
        }
        else {
          // The file is already gone, so the entry is just marked uncached straight away.
          currentCache.setCached(fromUri, false);
          currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
        }
      }
      // True even when the path is empty and nothing was changed.
      return true;
    }
    return false;
  }

  @Override
  public void cancelDownload(String fromUri) {
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheState status = currentCache.getStatus(fromUri);
      // Only queued or running downloads are cancelled; the outcome arrives later as a CANCELLED
      // broadcast from the downloader.
      if (status == CacheItem.CacheState.QUEUED
          || status == CacheItem.CacheState.DOWNLOADING) {
        Intent fileDownloaderIntent =
            new Intent("net.mivorio.dev341420.app361163.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        fileDownloaderIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", fromUri);
        fileDownloaderIntent.putExtra("net.mivorio.dev341420.app361163.extra.TIMESTAMP",
            System.currentTimeMillis());
        fileDownloaderIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(fileDownloaderIntent);
      }
    }
  }

  @Override
  public void mergeAndDelete(String filename) {
    // Files already marked missing and the current file are skipped; the loader's LOADED broadcast
    // with MERGE_AND_DELETE does the merge and the deletion.
    if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename
        .equals(currentFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("net.mivorio.dev341420.app361163.extra.FILENAME", filename);
      intent.putExtra("net.mivorio.dev341420.app361163.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  @Override
  public void selectFile(String filename) {
    // An empty name does nothing.
    if (filename.length() > 0) {
      if (currentCache != null) {
        // Selecting the current file again does nothing.
        if (filename.equals(currentFile)) {
          return;
        }
        // Is the cache already designated for a file?
        if (currentFile != null && currentFile.length() > 0) {
          // Save changes to the current file
          registerCache(currentFile, currentCache);
          // The old cache stays registered under its name, so the save started here can still find
          // it after currentCache switches below.
          saveCache(currentFile);
        }
        else {
          // The cache has not been designated for a file.
          // Assume we want to keep everything in the cache.
          setCurrentFile(filename, true);
          return;
        }
      }
      // Switches without merging; also reached when there is no current cache at all.
      setCurrentFile(filename, false);
    }
  }
}
