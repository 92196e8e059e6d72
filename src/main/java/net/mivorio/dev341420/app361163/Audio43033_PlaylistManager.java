/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as an in-process local broadcast. Every status change goes
 * through setStatus, which keeps the value in a volatile field and commits it to a private
 * SharedPreferences file, so the static helpers can read it through readStatus without a service
 * instance. The static currentPlaylist holds the last loaded or expanded playlist; EXPAND uses it
 * as its source and SAVE writes it out, so both need an earlier LOAD, EXPAND or
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the calling thread, and
 * onHandleIntent checks the resulting flags after each job's work returns.
 */
package net.mivorio.dev341420.app361163;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio43033_PlaylistManager extends IntentService {
   /**
    * Written on the worker thread and read in onDestroy on the main thread, which is why it is
    * volatile; broadcastError and the not-loaded broadcast send its name.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
    * getCurrentPlaylist callers.
    */
   private static Playlist currentPlaylist;
   /**
    * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
    * handled by the same instance ends as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Replaced for each load or save so that onStartCommand and onDestroy can cancel whichever file
    * job is current.
    */
   private volatile Playlist.PlaylistFileIo fileIo;
   private volatile Playlist.PlaylistExpander expander;

   public Audio43033_PlaylistManager() {
      super("Audio43033_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the age test in loadPlaylist, so a file of any age loads; an intent
    * without this extra gets the 24-hour default in onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.action.LOAD", null, context, Audio43033_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Every action string in this class starts with this prefix, followed by "action." for requests
    * or "broadcast." for results.
    */
   public static String getActionPrefix() {
      return "net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.";
   }

   /**
    * Returns null on cancel, failure or staleness, leaving the reason in status. On success it
    * sets FRESH and notifies AudioService but does not touch currentPlaylist; onHandleIntent sets
    * that only after its cancel checks pass.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      PlaylistStatus failureStatus;
      this.fileIo = new Playlist.PlaylistFileIo();
      Playlist result = null;
      if(this.fileIo != null) {
         try {
            // The time is taken before opening, so the age is measured from when the open started.
            long now = System.currentTimeMillis();
            this.fileIo.open(this, fileName);
            // A cancelled open leaves the status as the caller set it.
            if(this.fileIo.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            if(this.fileIo.isCancelled() || this.fileIo.hasFailed()) {
               return result;
            }

            // With a max age of 86400000, now at 100000000 and a timestamp of 10000000, the age is
            // 90000000, which is over the limit, so the result is STALE and the file is never
            // read.
            long age = now - this.fileIo.timestamp;
            // a negative age means the file's timestamp lies in the future
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return result;
            }

            Playlist playlist = this.fileIo.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failureStatus);
      }

      return result;
   }

   /**
    * Gives UNKNOWN when no status has ever been saved. Because it reads the persisted copy, it
    * works from any component while the service is not running.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // This is the same preferences file that saveStatus writes.
      SharedPreferences prefs = wrapper.getSharedPreferences("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Uses LocalBroadcastManager, so only receivers in this process get it; broadcastManager is set
    * in onCreate, which must run first.
    */
   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * The status extra tells receivers which failure occurred, since every failure shares this
    * action; the file name and playlist id are added only when known.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously, so the new status is stored before any broadcast that follows it
    * and a receiver calling readStatus sees it.
    */
   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }

   }

   /**
    * Lets other code supply the playlist that a later EXPAND or SAVE works on without going
    * through LOAD.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
    * broadcast, without creating a file job. Otherwise a successful write gives SAVED and a saved
    * broadcast, and an IOException gives ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.fileIo = new Playlist.PlaylistFileIo(playlist);
         if(this.fileIo != null) {
            PlaylistStatus failureStatus;
            try {
               this.fileIo.write(this, fileName);
               this.setStatus(PlaylistStatus.SAVED);
               this.broadcastPlaylistSaved(fileName);
               return;
            } catch (IOException e) {
               e.printStackTrace();
               failureStatus = PlaylistStatus.ERROR_SAVING;
            }

            this.setStatus(failureStatus);
            this.broadcastError(fileName, (String)null);
         }
      } else {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, (String)null);
      }

   }

   /**
    * The single place status changes, keeping the field and the persisted value in step.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * Counts LOADING and EXPANDING but not SAVING, while isSavingOrExpanding counts SAVING and
    * EXPANDING but not LOADING, so callers pick the check that matches what they must wait for.
    */
   static boolean isBusy(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A read or write still in progress is marked cancelled unless the status is SAVING, which
      // lets a save run to completion; a running or pending expander is always cancelled.
      if(this.status != PlaylistStatus.SAVING && this.fileIo != null && (this.fileIo.isReading() || this.fileIo.isWriting())) {
         this.fileIo.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Intent broadcast;
         if("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the name is checked, so an empty or missing name still passes
            // through LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME");
            // 86400000 ms is 24 hours, used when the intent carries no max age.
            long maxAgeMillis = intent.getLongExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // A cancel during the load is detected here from the flag, the file job or the
               // expander. It overrides whatever status loadPlaylist set with CANCELLED_LOADING,
               // drops the loaded playlist and leaves currentPlaylist unchanged.
               if(!this.cancelled && (this.fileIo == null || !this.fileIo.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     broadcast = new Intent();
                     broadcast.setAction("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = loaded;
                     broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", fileName);
                     broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                     return;
                  }

                  // Receivers read the reason from the status extra, such as NOT_FOUND, STALE or
                  // ERROR_LOADING as set by loadPlaylist.
                  broadcast = new Intent();
                  broadcast.setAction("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(broadcast);
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, (String)null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, (String)null);
            }
         } else if("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               // Each missing resource id extra defaults to 0 and is passed straight to
               // getStringArray.
               int filesResId = intent.getIntExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME");
               // Only a true save flag with a non-empty name sets this. A null name also passes,
               // since "".equals(null) is false, and savePlaylist then turns it into ERROR_SAVING.
               byte saveAfterExpanding = 0;
               if(!"".equals(fileName)) {
                  boolean saveRequested = intent.getBooleanExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  saveAfterExpanding = 0;
                  if(saveRequested) {
                     saveAfterExpanding = 1;
                  }
               }

               Playlist expanded = null;
               // A cancel that came before the build started skips the expansion and reports
               // CANCELLED_EXPANDING using the source id.
               if(!this.cancelled) {
                  if(source != null) {
                     Resources resources = this.getResources();
                     expanded = null;
                     if(resources != null) {
                        // The expander is given the source id and name plus its description,
                        // album, artist and artwork, then the four resource arrays.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                        expanded = null;
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           this.expander.description = source.description;
                           this.expander.album = source.album;
                           this.expander.artist = source.artist;
                           this.expander.artwork = source.artwork;
                           Playlist built = this.expander.expand(files, titles, descriptions, trackTypes).build();
                           expanded = null;
                           if(built != null) {
                              expanded = built;
                           }
                        }
                     }
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, source.id);
                  return;
               }

               // A cancel during the build wins over a built result: the expanded playlist is
               // dropped and currentPlaylist keeps the source.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, playlistId);
               } else if(expanded != null) {
                  // AudioService is told first, then currentPlaylist is replaced and the expanded
                  // broadcast sent, and only then the optional save runs. The save therefore
                  // writes the expanded playlist and reports its result in a separate SAVED or
                  // error broadcast.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     broadcast = new Intent();
                     broadcast.setAction("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expanded;
                     broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  if(saveAfterExpanding != 0) {
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String)null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError((String)null, (String)null);
            }
         } else if("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME"));
            return;
         }

         "net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.action.CANCEL".equals(action);
         return;
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread, so a CANCEL takes effect while the worker is busy instead of
      // waiting behind the current job. The intent is still passed on and queued, and
      // onHandleIntent then does nothing with it; stopSelf leads to onDestroy, which cancels any
      // remaining work.
      if(intent != null && "net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.fileIo != null) {
            this.fileIo.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
