/*
 * Runs playlist load, expand and save jobs as an IntentService, so onHandleIntent takes one intent
 * at a time on a worker thread while onStartCommand runs on the main thread. Each job records its
 * progress through setStatus, which keeps the status both in a volatile field and in private
 * shared preferences; the static status queries read the preference copy. Outcomes go out as local
 * broadcasts carrying a file name, playlist id or status name. The static current playlist is the
 * shared hand-off: a successful load or expand replaces it, and expand and save act on it, so one
 * must be set before either. Cancel requests set volatile flags from the main thread that the
 * worker checks between steps.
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

public class Audio127631_PlaylistManager extends IntentService {
    /**
     * Every action string in this class begins with this prefix, but none of the extra keys do.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.";
    private static final String PREFERENCES_KEY = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name of the status.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_ERROR = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so every instance of the service and every caller of the static accessors share it;
     * it outlives the service being destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request on the main thread and read by the worker; nothing here clears it,
     * so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent reader or writer, so onStartCommand and onDestroy can mark whichever
     * one is in progress as cancelled.
     */
    private volatile Playlist.PlaylistFileIo loader;
    /**
     * Holds the last expander this instance created; its cancelled state is still consulted by
     * later load and expand intents.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio127631_PlaylistManager() {
        super("Audio127631_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio127631_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero takes the branch of loadPlaylist that skips the age check, unlike the 24-hour
        // default used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or paused loader is cancelled unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // The state is written to the field directly; the load path notices it through
            // isCancelled().
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
            }
        }
        // Expansion is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                PlaylistStatus exitStatus = PlaylistStatus.ERROR_LOADING;
                // exitStatus starts as the failure value and is used only on the empty-name and
                // cancelled paths.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, files older than a day count as stale. A file 25
                // hours old then yields STALE, a null playlist and a not-loaded broadcast.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any of the three cancel signals overrides the result, even when a playlist
                    // was read. The expander checked here may be one left over from an earlier
                    // expand intent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        exitStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(exitStatus);
                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlist != null) {
                            broadcastLoaded(fileName, playlist);
                        }
                        else {
                            // The broadcast carries whatever status loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            broadcastNotLoaded(fileName);
                        }
                    }
                }
                else {
                    setStatus(exitStatus);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                PlaylistStatus exitStatus = PlaylistStatus.ERROR_EXPANDING;
                String playlistId;
                Playlist target = getCurrentPlaylist(); // Current playlist must be set first.
                if (target != null) {
                    playlistId = target.id;
                    // The four array resource ids default to 0 when absent. Callers need to supply
                    // real ids, because each one goes straight to getStringArray.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so with the save flag set the later
                    // savePlaylist call ends in ERROR_SAVING. An empty name turns saving off
                    // outright.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point ends the job before any resources are
                    // read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, target.id);
                        return;
                    }
                    else {
                        if (target != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander is stored in the field before expanding, so a
                                // cancel request that arrives meanwhile reaches it. The target's
                                // metadata is copied onto it before expand runs.
                                expander = new Playlist.PlaylistExpander(target.id, target.name);
                                if (expander != null) {
                                    String[] items = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] types = resources.getStringArray(typesId);
                                    expander.description = target.description;
                                    expander.album = target.album;
                                    expander.artist = target.artist;
                                    expander.artwork = target.artwork;
                                    playlist = expander.expand(items, titles, descriptions, types).build();
                                }
                                else {
                                    playlist = null;
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    if (expander != null) {
                        // This is checked before the null test, so a cancelled expansion reports
                        // CANCELLED_EXPANDING instead of ERROR_EXPANDING and never saves.
                        if (expander.isCancelled()) {
                            exitStatus = PlaylistStatus.CANCELLED_EXPANDING;
                            setStatus(exitStatus);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    if (playlist != null) {
                        // The order is: status EXPANDED, then the audio service is told, then the
                        // broadcast makes this the current playlist. Only then does the optional
                        // save move the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        setStatus(exitStatus);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(exitStatus);
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and it reports ERROR_SAVING when either the
                // current playlist or the file name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Determines whether an expand operation is taking place.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status comes from shared preferences, so these checks work from any component
        // without a service instance. They report the last recorded status, which may belong to a
        // job that has already finished.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a load OR expand operation is taking place.
     * Note that this method does not also return true when saving is taking place.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a save OR expand operation is taking place.
     * Note that this method does not also return true when loading is taking place.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the last stored status from the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus exitStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusKey = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; saveStatus only ever writes enum names.
                exitStatus = PlaylistStatus.valueOf(statusKey);
            }
        }
        return exitStatus;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Expand and save read this when their intent is handled, not when the intent was sent.
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is caught here on the main thread because onHandleIntent handles intents one
            // at a time, so a queued cancel would run only after the job it targets.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop. The intent still goes to super below, and
                // onHandleIntent does nothing for a cancel action.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        try {
            if (playlist != null && fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // The writer replaces the loader field so that a cancel or onDestroy can reach the
                // write in progress.
                loader = new Playlist.PlaylistFileIo(playlist);
                if (loader == null) {
                    return;
                }
                // An IOException from write skips SAVED and the saved broadcast, and the catch
                // below sets ERROR_SAVING instead.
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            }
            else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns null unless a fresh file was read. If prepare leaves the loader cancelled, the
     * status stays LOADING; a file that could not be read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus exitStatus;
        Playlist exitPlaylist = null;
        loader = new Playlist.PlaylistFileIo();
        if (loader != null) {
            try {
                // The time is taken before open, so the file's age is measured from the start of
                // the load.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The following will help us determine if we have a stale playlist or not.
                    long fileAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // Stale or expired cache file.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is set only after read returns, and the audio service gets the
                        // playlist before onHandleIntent sends the loaded broadcast.
                        exitPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(exitPlaylist);
                    }
                }
            }
            catch (FileNotFoundException notFound) {
                exitStatus = PlaylistStatus.NOT_FOUND;
                setStatus(exitStatus);
            }
            catch (IOException e) {
                e.printStackTrace();
                exitStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(exitStatus);
            }
        }
        return exitPlaylist;
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set it before broadcasting; every call site
        // of this method does so.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastNotLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here makes a loaded playlist the target of later expand and
            // save intents.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // An expanded playlist replaces the one it was built from as the target for later
            // saves and expansions.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is on disk before any
                // broadcast sent after setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds broadcasts and onDestroy in this instance, while the preference copy
        // serves the static status queries.
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }
}
