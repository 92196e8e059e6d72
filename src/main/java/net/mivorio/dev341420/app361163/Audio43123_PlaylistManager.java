/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each job moves a PlaylistStatus through
 * setStatus, which keeps it both in a field and in a private SharedPreferences file, so the static
 * query helpers can check progress from any context without the service instance. A loaded or
 * expanded playlist becomes the static currentPlaylist, which a later EXPAND or SAVE reads, so
 * EXPAND needs a prior successful LOAD or a setCurrentPlaylist call. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, setting flags that the worker checks after loading or
 * expanding; onDestroy cancels in-flight work the same way, except a save.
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

public class Audio43123_PlaylistManager extends IntentService {

    /**
     * Intent actions the service accepts; all share ACTIONS_PREFIX, which getActionPrefix exposes.
     */
    static final String ACTIONS_PREFIX = "net.mivorio.dev341420.app361163.Audio43123.PlaylistManager.";
    static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";

    /**
     * Actions of the local broadcasts sent back: LOADED carries filename and playlist id,
     * NOT_LOADED carries status and filename, SAVED carries filename, EXPANDED carries the id, and
     * ERROR carries the status plus whichever of filename and id is non-null.
     */
    static final String BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_PREFIX = "net.mivorio.dev341420.app361163.PlaylistManager.";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Maximum age of the playlist file for LOAD; zero or negative turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays that EXPAND reads and hands to the expander.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file; STATUS is the key under which setStatus stores the
     * enum name.
     */
    static final String STATUS_PREFS = "net.mivorio.dev341420.app361163.Audio43123.PlaylistManager";
    static final String STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and read by other classes through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each job on the worker thread and read on the main thread by onStartCommand and
     * onDestroy to cancel it, which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistFileIo loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; LOAD and EXPAND check it on the worker.
     */
    private volatile boolean cancelled;

    /**
     * Written by the worker and read by onDestroy on the main thread; always changed through
     * setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio43123_PlaylistManager() {
        super("Audio43123_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist read the file whatever its timestamp; the one-day
     * default applies only to intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio43123_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    /**
     * Opens the file and reads it only if its timestamp is recent enough, ending at FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING and returning a playlist only when it reads one. The loader is
     * stored in the field before opening so a cancel from the main thread can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFileIo();
        Playlist.PlaylistFileIo loader = this.loader;
        if (loader == null) {
            return null;
        }

        try {
            long start = System.currentTimeMillis();
            loader.open(this, filename);
            // If the load was cancelled, status is left unchanged and null is returned; an empty
            // file is ERROR_LOADING.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long lastUpdate = loader.timestamp;
                // Example: maxAgeMillis 86400000 and a file stamped 3600000 ms before start gives
                // age 3600000, so it is read; a timestamp after start gives a negative age, which
                // is STALE unless the check is off.
                long ageInMillis = start - lastUpdate;
                if ( maxAgeMillis <= 0L ||
                        (ageInMillis >= 0L && ageInMillis <= maxAgeMillis) ) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when none has been stored yet; a stored string
     * that is not an enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Sends the current status field, so each caller sets the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { msg.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { msg.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * commit blocks until the value is written; every shown caller runs on the worker thread, off
     * the main thread.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when write throws
     * IOException, it ends at ERROR_SAVING with an error broadcast. The writer goes into loader,
     * which onDestroy leaves running while status is SAVING.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        boolean saved = false;
        if ( currentPlaylist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileIo(currentPlaylist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences copy equal; the static helpers below see only the
     * preferences copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return Audio43123_PlaylistManager.currentPlaylist;
    }

    /**
     * These read the persisted status rather than the field, so they reflect the last status
     * written by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast below goes through it and stays
        // within the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt saves
        if (status != PlaylistStatus.SAVING) {
            // Only a loader in the middle of a read or write is marked cancelled; an idle one is
            // left as it is.
            if (loader != null) {
                if (loader.isWriting() || loader.isReading()) {
                    loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its in-progress status first so the static queries report it while the
        // job runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of these flags turns even a successfully read playlist into
                    // CANCELLED_LOADING, because this test comes before the null check.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers that call getCurrentPlaylist get the
                            // new playlist.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        // status here is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist, so without a prior load or
                // setCurrentPlaylist it fails at once.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // Missing ids read as 0, which is never a valid resource id, so callers must
                // supply all four for getStringArray below to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        ! "".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Check cancelled flag before we start
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so a cancel can reach it; the name,
                        // id and metadata fields copied below carry the current playlist's details
                        // into the expanded one.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.album = currentPlaylist.album;
                            expander.artwork = currentPlaylist.artwork;
                            expander.description = currentPlaylist.description;
                            expander.artist = currentPlaylist.artist;

                            expandedPlaylist = (
                                    expander.expand(files, titles, descs, trackTypes)
                                    .build());
                        }
                    }
                }

                // Checked after expansion because a cancel arriving on the main thread during
                // expand only marks the expander.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Order: AudioService is notified, then the static playlist is replaced and
                    // EXPANDED broadcast, then an optional save moves status on to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Save to central store
                    if (expandedPlaylist != null) {
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    // Autosave
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status reads SAVING even when savePlaylist then rejects its inputs and switches
                // it to ERROR_SAVING; the local variable shadows the static field.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service stop; onDestroy then cancels any loader or expander still
                // active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
