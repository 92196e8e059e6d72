/*
 * Runs playlist load, expand and save requests as IntentService jobs on one worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static helpers without binding to the service. The loaded or expanded playlist is kept in a
 * static field that later expand and save requests read, so those requests need a prior load or
 * setCurrentPlaylist call. Cancel requests are handled in onStartCommand, ahead of the queue, and
 * flag the file reader or expander that the worker thread is using.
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

public class Audio43125_PlaylistManager extends IntentService {
    /**
     * Shared namespace for the prefs file name and, through TAG, for every action and broadcast
     * string.
     */
    private static final String AUDIO_PREFIX = "net.mivorio.dev341420.app361163.Audio43125.";

    private static final String TAG = AUDIO_PREFIX + "PlaylistManager";

    /**
     * Action names begin with TAG + ".action." and broadcast names with TAG + ".broadcast.", so
     * both share the prefix returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = TAG + ".action.LOAD";
    private static final String ACTION_SAVE = TAG + ".action.SAVE";
    private static final String ACTION_EXPAND = TAG + ".action.EXPAND";
    private static final String ACTION_CANCEL = TAG + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = TAG + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = TAG + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = TAG + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = TAG + ".broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILENAME = "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME";
    /**
     * Within this class only createLoadIntent sets it, to 0, which skips the age check;
     * ACTION_LOAD falls back to 86400000 ms (24 hours) when it is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFS_NAME = "net.mivorio.dev341420.app361163.Audio43125.PlaylistManager";

    /**
     * The single prefs key, holding the PlaylistStatus name that setStatus last wrote.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; the prefs copy outlives this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it survives between service instances; set after a successful load or expand or
     * through setCurrentPlaylist, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a cancel intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    /**
     * Holds the reader or writer in use, so that a cancel or onDestroy on the main thread can set
     * its state to CANCELLED mid-operation.
     */
    private volatile Playlist.PlaylistFileIo loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an IntentService.
     */
    public Audio43125_PlaylistManager() {
        super("Audio43125_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check and accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio43125_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Lets receivers match every action and broadcast of this service by one prefix.
     */
    public static String getActionPrefix() {
        return TAG + ".";
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. The cancelled
     * path sets no status, so the caller's LOADING remains. Example: with a max age of
     * 86400000 ms, a file written 25 hours ago has an age of 90000000 ms and is STALE. A timestamp
     * in the future (negative age) is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before open so that a cancel arriving during the read can reach it.
        loader = new Playlist.PlaylistFileIo();
        if (loader == null) return null;
        PlaylistStatus error;
        try {
            // The clock is read before opening, so the age is measured from when the request
            // began.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            if (maxAgeMillisecs > 0) {
                long age = now - loader.timestamp;
                if (age < 0 || age > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // map a missing file to NOT_FOUND instead of ERROR_LOADING.
            error = PlaylistStatus.NOT_FOUND;
            setStatus(error);
        } catch (IOException e) {
            e.printStackTrace();
            error = PlaylistStatus.ERROR_LOADING;
            setStatus(error);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so that code outside the service can check progress, and gives
     * UNKNOWN when nothing has been saved yet. A stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusStr = prefs.getString(STATUS_KEY, result.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The extras carry the current status field, so every caller sets the error status first; a
     * null filename or id is left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call right after setStatus returns already sees
     * the new value.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(statusKey, status.name());
        editor.commit();
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio43125_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise status goes to SAVING and then SAVED with a saved broadcast, or to
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so that onDestroy sees this writer; onDestroy leaves it running while
        // status is SAVING.
        loader = new Playlist.PlaylistFileIo(playlist);
        if (loader == null) return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory copy, which broadcasts read, in step with the persisted copy, which the
     * static queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the prefs, not the field, so they work from any component even when no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked CANCELLED unless status is SAVING, so a save
        // already under way is not abandoned when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isWriting() || loader.isReading()) {
                loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled as well.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, in arrival order.
        if ((intent != null)) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an intent from createLoadIntent carries 0 and loads a file of any age,
                // while one without the extra rejects files older than 86400000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over the result: even a playlist that was read completely is
                // dropped and reported as CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the source for later expand and save
                            // requests.
                            Audio43125_PlaylistManager.currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                    } else {
                        // The status set in loadPlaylist tells why nothing loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(responseIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist; when it is null, ERROR_EXPANDING is
                // broadcast with no filename or id.
                final Playlist expandFrom = currentPlaylist;
                if (expandFrom == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so that the error broadcasts name the source playlist.
                final String playlistId = expandFrom.id;
                // Each id must name a string-array resource; the default 0 names none, and
                // getStringArray then throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: the filename "" gives false whatever the flag says, while a missing
                // filename with the flag true gives true, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expanded;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandFrom.id);
                    expanded = null;
                    return;
                } else if (expandFrom != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes its id and name from the source playlist, and the
                        // lines below copy artist, album, artwork and description across.
                        expander = new Playlist.PlaylistExpander(expandFrom.id, expandFrom.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = expandFrom.artist;
                            expander.album = expandFrom.album;
                            expander.artwork = expandFrom.artwork;
                            expander.description = expandFrom.description;
                            // Runs synchronously on this worker thread, while a cancel from the
                            // main thread can flag the expander.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // A cancel during expansion wins over any result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded != null) {
                        // Order: status EXPANDED, then AudioService, then the static playlist and
                        // the broadcast, then the optional save, whose SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio43125_PlaylistManager.currentPlaylist = expanded;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds; a null one gives ERROR_SAVING from
                // savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore here because we handle intent in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander that the worker thread is still using.
        if ((intent != null)) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, goes to the base class, which queues it for
        // onHandleIntent, where the cancel action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
