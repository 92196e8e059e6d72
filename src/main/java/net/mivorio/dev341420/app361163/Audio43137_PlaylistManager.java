/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting
 * results through local broadcasts and recording progress as a status name in SharedPreferences.
 * LOAD reads a file through Playlist.PlaylistFileIo, rejects it if too old, and stores it in the
 * static currentPlaylist. EXPAND builds a new playlist from four string-array resources named in
 * the intent, replaces currentPlaylist and may then save it. SAVE writes currentPlaylist to a
 * file. CANCEL is acted on in onStartCommand on the main thread, which sets volatile flags and
 * cancels the loader or expander held in fields while onHandleIntent is still working.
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

public class Audio43137_PlaylistManager extends IntentService
{
  private static final String ACTION_CANCEL = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.action.CANCEL";

  private static final String ACTION_EXPAND = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.action.EXPAND";

  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String ACTION_LOAD = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.action.LOAD";

  private static final String EXTRA_FILENAME = "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String ACTION_SAVE = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.action.SAVE";

  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_STATUS = "net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.ERROR";

  /**
   * Holds the same string as EXTRA_FILENAME, so result broadcasts carry the filename under the
   * same key that request intents use.
   */
  private static final String BROADCAST_PLAYLIST_FILENAME = "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME";

  /**
   * Preferences file shared by setStatus, which writes it, and the static getStatus helpers, which
   * read it from any ContextWrapper without a service instance.
   */
  public static final String PREFS_NAME = "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager";

  private static final String PREFS_KEY_STATUS = "STATUS";

  /**
   * Static so it outlives each service instance, keeping the last loaded or expanded playlist for
   * getCurrentPlaylist and for later EXPAND and SAVE requests.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  /**
   * Written on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the last status passed to setStatus; onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Kept in fields rather than locals so onStartCommand and onDestroy can reach the loader or
   * expander in progress and cancel it.
   */
  private volatile Playlist.PlaylistFileIo playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Audio43137_PlaylistManager()
  {
    super("Audio43137_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept a file of any age; without this extra onHandleIntent
   * would apply its one-day default.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio43137_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(Audio43137_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * The extras keys do not carry this prefix; only the actions and broadcasts start with it.
   */
  public static String getActionPrefix()
  {
    return "net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.";
  }

  /**
   * Returns null when the file is missing, unreadable, cancelled or too old, and the status set
   * along the way records which case occurred.
   */
  private Playlist loadPlaylist(String filename, long maxage)
  {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistFileIo();
    if (null != playlistLoader)
    {
      try
      {
        // Taken before opening, so the file's age is measured from when the request began, not
        // from when open finished.
        long now = System.currentTimeMillis();
        playlistLoader.open(this, filename);
        if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          // Check the age of the loaded playlist is acceptable
          long age = now - playlistLoader.timestamp;
          // Example: with maxage 86,400,000 and a file stamped 3,600,000 ms before now, age is
          // 3,600,000 and the file is read; a timestamp later than now gives a negative age and is
          // rejected as STALE unless maxage is 0 or less.
          if (maxage <= 0l || (age >= 0 && age <= maxage))
          {
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist here, before onHandleIntent stores it in
            // currentPlaylist and sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException x)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has ever been stored; stored values come from setStatus, so
   * they are enum constant names.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs && prefs.contains(PREFS_KEY_STATUS))
    {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void sendPlaylistSavedBroadcast(String filename)
  {
    Intent complete = new Intent();
    complete.setAction(BROADCAST_PLAYLIST_SAVED);
    complete.addCategory(Intent.CATEGORY_DEFAULT);
    complete.putExtra(BROADCAST_PLAYLIST_FILENAME, filename);
    broadcastManager.sendBroadcast(complete);
  }

  /**
   * The current status name lets receivers tell failures apart; filename and playlist id are added
   * only when non-null.
   */
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent error = new Intent();
    error.setAction(BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(EXTRA_STATUS, status.name());
    if (null != filename)
      error.putExtra(BROADCAST_PLAYLIST_FILENAME, filename);
    if (null != playlistId)
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(error);
  }

  private void persistStatus(String id, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (null != prefs)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor)
      {
        editor.putString(id, status.name());
        // commit writes synchronously, so the status is stored before the caller goes on to send
        // its broadcast.
        editor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
   * plus an error broadcast; only success returns early after SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (null != playlist && null != filename && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier loader in the field, so a later cancel in onStartCommand targets this
      // write.
      playlistLoader = new Playlist.PlaylistFileIo(playlist);
      if (null == playlistLoader)
        return;
      try
      {
        playlistLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSavedBroadcast(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Failed to save playlist
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  /**
   * Keeps the in-memory and persisted status in step so the static helpers see the same value the
   * worker thread uses.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus(PREFS_KEY_STATUS, status);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return PlaylistStatus.EXPANDING == getStatus(context);
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading, and below as saving too, since an expansion can end in a save.
    return PlaylistStatus.LOADING == status
      || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return PlaylistStatus.SAVING == status
      || PlaylistStatus.EXPANDING == status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancel any active loader
    if (status != PlaylistStatus.SAVING && null != playlistLoader
      && (playlistLoader.isReading() || playlistLoader.isWriting()))
      playlistLoader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;

    // Cancel any active expander
    if (null != playlistExpander
      && (playlistExpander.isRunning() || playlistExpander.isPending()))
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService delivers intents here one at a time on a single worker thread, so load, expand
    // and save never overlap.
    if (null != intent)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set the status early on to indicate we've started working
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default when the extra is missing is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
        long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24l);

        if (null != filename && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxage);

          // Abort if loading was cancelled
          if (cancelled
              || (null != playlistLoader && playlistLoader.isCancelled())
              || (null != playlistExpander && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
            return;
          }

          if (null != playlist)
          {
            if (null != playlist)
            {
              Intent complete = new Intent();
              complete.setAction(BROADCAST_PLAYLIST_LOADED);
              complete.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              complete.putExtra(BROADCAST_PLAYLIST_FILENAME, filename);
              complete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(complete);
            }
          }
          else
          {
            // Failed to load playlist for some reason
            // Notify anyone listening in we have a problem
            Intent error = new Intent();
            error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_STATUS, status.name());
            error.putExtra(BROADCAST_PLAYLIST_FILENAME, filename);
            broadcastManager.sendBroadcast(error);
          }
        }
        else
        {
          // Failed to load playlist
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Retrieve playlist
        Playlist playlist = Audio43137_PlaylistManager.currentPlaylist;
        if (null != playlist)
        {
          // Save the currently active playlist id in case we need to
          // send an error broadcast
          final String enclosingPlaylistId = playlist.id;

          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Requires the extra to be true and the filename not empty; a null filename passes this
          // test and is then rejected by savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // Run the playlist expander code
          Playlist expandedPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
            return;
          }
          else if (null != playlist)
          {
            Resources r = getResources();
            if (null != r)
            {
              // The new playlist keeps the current playlist's id and name, and its description,
              // album, artist and artwork are copied over before expanding.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (null != playlistExpander)
              {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                playlistExpander.description = playlist.description;
                playlistExpander.album = playlist.album;
                playlistExpander.artist = playlist.artist;
                playlistExpander.artwork = playlist.artwork;
                expandedPlaylist = playlistExpander.expand(files, titles,
                  descriptions, trackTypes).build();
              }
            }
          }

          // Checked after expansion because a cancel from the main thread can arrive while expand
          // is running.
          if (null != playlistExpander && playlistExpander.isCancelled())
          {
            // Expansion was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, enclosingPlaylistId);
            return;
          }

          if (null != expandedPlaylist)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before currentPlaylist is replaced and the expanded broadcast
            // goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (null != expandedPlaylist)
            {
              Intent complete = new Intent();
              complete.setAction(BROADCAST_PLAYLIST_EXPANDED);
              complete.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              complete.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(complete);
            }
            if (saveAfterExpanding)
            {
              // Runs within the same request, so the status moves from EXPANDED to SAVING and then
              // to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            // Failed to expand playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, enclosingPlaylistId);
          }
        }
        else
        {
          // No playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Set here as well as inside savePlaylist so the status changes before the filename is
        // read and checked.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(Audio43137_PlaylistManager.currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, so a CANCEL reaches work already running
    // instead of waiting in the queue behind it; the CANCEL intent is still queued by super and
    // then ignored by onHandleIntent.
    if (null != intent)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        if (null != playlistLoader)
          playlistLoader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;

        if (null != playlistExpander)
          playlistExpander.cancel();

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
