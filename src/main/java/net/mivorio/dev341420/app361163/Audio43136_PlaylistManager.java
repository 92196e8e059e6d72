/*
 * Runs playlist work in a background service: loading a saved playlist file, expanding the current
 * playlist from string-array resources, and saving a playlist to a file. Callers start it with
 * action intents, and onHandleIntent handles each request on the worker thread. Results go into a
 * static current playlist that later requests read, and outcomes go out as local broadcasts with
 * file name, playlist id or status extras. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so static helpers can ask from another component what the service last
 * reported. A CANCEL intent is caught in onStartCommand before queueing; it sets flags and cancels
 * the loader and expander, which the worker checks after loading or expanding.
 */
package net.mivorio.dev341420.app361163;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it takes queued intents one at a time on a single worker thread, so LOAD,
 * EXPAND and SAVE never run at the same time here. onStartCommand, onCreate and onDestroy run on
 * the main thread.
 */
public class Audio43136_PlaylistManager
        extends IntentService
{
    // Default maximum age of a cached playlist file when the load intent does not give one.
    private static final long MAX_LOCAL_FILE_CACHE_MILLISECS = 1000 * 60 * 60 * 24;   // 1 day

    /**
     * Name of the SharedPreferences file that holds the last status under the PREFS_STATUS key,
     * read back by readStatus.
     */
    private static final String PREFS_NAME = "net.mivorio.dev341420.app361163.Audio43136.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";


    /**
     * Written by the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy to cancel work, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFileIo loader;
    private volatile boolean cancelled;             // Flag if user asked to cancel by stopping this IntentService.
    /**
     * Read in onDestroy on the main thread while setStatus may change it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;      // Intents to broadcast back to caller.

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;



    public Audio43136_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio43136_PlaylistManager");
    }



    /**
     * Builds an intent that loads a playlist from a saved file.
     * @param context
     * @param playlistFileName name of the saved playlist file.
     * @return an intent already setup with extras to start this service to load the playlist from a local file.
     */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        // The LOAD action is handled in onHandleIntent, which reads the FILENAME and
        // MAX_AGE_MILLISECS extras set here.
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.action.LOAD", null,
            context, Audio43136_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved file loads however
        // old it is. An intent without this extra gets the one-day default instead.
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * @return a command prefix used to help differentiate an action name specific to this app.
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast name in this class starts with this string; the extra keys do
        // not.
        return "net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.";
    }


    /**
     * Process a load from file command.
     * @param fileName file name of the serialized playlist file.
     * @param maxFileCacheMilliSecs the load fails if the file on disk is older than this setting (0 or less disables the check).
     * @return the playlist built from the file or null.
     */
    private Playlist loadPlaylist(String fileName, long maxFileCacheMilliSecs)
    {
        // Stays null unless the file opens, is fresh enough and is read; the cause of a null
        // result is left in status.
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while the read runs.
        loader = new Playlist.PlaylistFileIo();
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so the age below is measured from when loading
                // started.
                long now = System.currentTimeMillis();

                loader.open(this, fileName);

                // A failed open sets ERROR_LOADING, and the check below then skips the read, so
                // null is returned.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (! loader.isCancelled() && ! loader.hasFailed())
                {
                    // Example: with the one-day limit of 86,400,000 ms, a file stamped two days
                    // ago gives an age of 172,800,000 ms and is marked STALE. A timestamp later
                    // than now gives a negative age and is also STALE.
                    long ageInMilliSecs = now - loader.timestamp;

                    // Kill off loads of cached local files that are considered too old.
                    if (maxFileCacheMilliSecs > 0 && (ageInMilliSecs < 0L || ageInMilliSecs > maxFileCacheMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and picks which broadcast to send.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }



    /**
     * Static and taking a context, so any component can read the status this service last saved,
     * even while the service is not running.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS))
        {
            // Enum valueOf needs the stored text to match a PlaylistStatus name; saveStatus only
            // writes status.name().
            playlistStatus = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra carries the status set just before the call, so receivers can tell a cancel
     * from a load, expand or save error. The file name and id extras are added only when given.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is in the preferences before the caller's
     * next step, and readStatus calls from elsewhere see it.
     */
    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other components set the playlist that a later SAVE or EXPAND intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, such as SAVE before any load or expand, or a null or empty name,
        // reports ERROR_SAVING through an ERROR broadcast without touching any file.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist to write, and replaces the field so a CANCEL while
            // writing reaches it.
            loader = new Playlist.PlaylistFileIo(playlist);
            if (loader != null)
            {
                try
                {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the saved preference stay the same.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PREFS_STATUS, status);
    }


    /**
     * @return the current playlist, or null if none has been set.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean expanding = false;
        // Reflects the last value written by setStatus, not whether the service is running.
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean working = false;

        PlaylistStatus status = readStatus(contextWrapper);
        // The LOADING status is set when a LOAD intent starts, and EXPANDING when an EXPAND
        // starts; each later becomes a final or error status.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            working = true;
        }

        return working;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean working = false;

        PlaylistStatus status = readStatus(contextWrapper);
        // SAVING is set both by the SAVE action and again inside savePlaylist.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            working = true;
        }

        return working;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Need an instance of the broadcast manager to send broadcast intents back to the caller.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Cancel unfinished file work unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
        {
            // The same state change onStartCommand uses for CANCEL.
            loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
        }

        // An expander that is running or pending is cancelled so expand work does not keep going
        // after the service ends.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE_MILLISECS extra the limit is one day; createLoadIntent passes
                // 0 to turn the check off.
                long maxFileCacheMilliSecs = intent.getLongExtra(
                    "net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_LOCAL_FILE_CACHE_MILLISECS);

                Playlist playlist = null;

                // An empty or missing file name fails at once with ERROR_LOADING, without creating
                // a loader.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    playlist = loadPlaylist(fileName, maxFileCacheMilliSecs);

                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was already read.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist == null)
                    {
                        // The STATUS extra tells why nothing loaded, for example STALE, NOT_FOUND
                        // or ERROR_LOADING as set in loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }

            }

            else if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expansion starts from whatever LOAD or setCurrentPlaylist last stored; with
                // none, the request ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    // The four extras are resource ids of string arrays; each defaults to 0 when
                    // absent.
                    int expandedPlaylistFilesRes = intent.getIntExtra(
                        "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID", 0);
                    int expandedPlaylistTitlesRes = intent.getIntExtra(
                        "net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int expandedPlaylistDescriptionsRes = intent.getIntExtra(
                        "net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int expandedPlaylistTrackTypesRes = intent.getIntExtra(
                        "net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty check here, so when saving is asked for,
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel already seen skips expansion and returns at once with
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // during expand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] expandedUriStrings = res.getStringArray(expandedPlaylistFilesRes);
                                String[] titles = res.getStringArray(expandedPlaylistTitlesRes);
                                String[] descriptions = res.getStringArray(expandedPlaylistDescriptionsRes);
                                String[] trackTypes = res.getStringArray(expandedPlaylistTrackTypesRes);
                                // The album, artist, description and artwork of the current
                                // playlist are copied so the expanded playlist keeps them.
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(expandedUriStrings, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand wins over any result; the expanded
                    // playlist is then discarded.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the expanded playlist before the static playlist
                            // is replaced and the broadcast sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static playlist means a later SAVE intent writes
                                // the expanded list.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs after the EXPANDED broadcast, so receivers first see
                            // EXPANDED and then a PLAYLIST_SAVED or ERROR broadcast.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, fileName);
                            }

                        }
                        else
                        {
                            // A null result without a cancel, such as missing resources, is
                            // reported as ERROR_EXPANDING with the source playlist's id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current, which is the last loaded or expanded one
                // unless setCurrentPlaylist changed it.
                savePlaylist(currentPlaylist, fileName);
            }
            else if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.action.CANCEL".equals(action))
            {
                // Ignore it. We're stopping ourselves when we get it.
            }
        }
    }


    /**
     * A cancel intent stops any running load or expand and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // CANCEL is seen while earlier work is still running on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is checked by the worker after loading and before expanding, while the
                // loader state and expander cancel reach work already under way.
                cancelled = true;
                if (loader != null)
                {
                    loader.state =  Playlist.PlaylistFileIo.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stops the service; its onDestroy also cancels any loader or expander still
                // working.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued as usual; onHandleIntent ignores that
        // action.
        return super.onStartCommand(intent, flags, startId);
    }
}
