/*
 * Runs playlist work on the IntentService's single worker thread: LOAD reads a playlist file into
 * the static current playlist, EXPAND builds a fuller playlist from four string-array resources
 * and can save it afterwards, and SAVE writes the current playlist to a file. Each step goes
 * through setStatus, which also persists the status to private preferences so the static
 * isLoading, isExpanding and isSaving checks can read it through any context. Outcomes go out as
 * local broadcasts. A CANCEL intent is caught on the main thread in onStartCommand, which flags
 * the running loader or expander so the worker drops its result.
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
 * Background service for loading, expanding, and saving playlists.
 * Results and errors are sent as local broadcasts.
 */
public class Audio43128_PlaylistManager extends IntentService {

	private static final String STATUS_PUBLIC_KEY = "STATUS";
	private static final String PRIVATE_PREF_NAME = "net.mivorio.dev341420.app361163.Audio43128.PlaylistManager";

	/**
	 * Holds the latest step and is copied into error broadcasts, so it must be set before
	 * broadcastError is called. It is volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Constants for passing data
	private static final String PLAYLIST_MANAGER_PREFIX =
			"net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"net.mivorio.dev341420.app361163.PlaylistManager.extra.";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance while the process lives. LOAD and a successful
	 * EXPAND replace it, and SAVE and EXPAND read it; when it is null, both of those report an
	 * error.
	 */
	private static Playlist currentPlaylist;

	// Broadcast actions sent to local listeners
	private static final String BROADCAST_PREFIX =
			PLAYLIST_MANAGER_PREFIX + "broadcast.";

	/**
	 * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
	 * volatile. The loader and expander fields are volatile for the same reason, so a cancel
	 * reaches the object currently in use.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFileIo loader;
	private volatile Playlist.PlaylistExpander expander;

	// Local broadcasts alert listeners of results and errors
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that loads the given playlist file regardless of its
	 * age.
	 * 
	 * @param context
	 *            the Activity (or application context)
	 * @param filename
	 *            the playlist file to load
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(
				Audio43128_PlaylistManager.ACTION_LOAD, null, context,	Audio43128_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A zero age limit makes loadPlaylist accept the file at any age, unlike the one-day
		// default used when this extra is missing.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, such as NOT_FOUND or CANCELLED_LOADING, so receivers
		// learn why the request failed. The filename and playlist id are added only when they are
		// known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Falls back to UNKNOWN when no value is stored. A stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName = status.name();
		final SharedPreferences prefs = context.getSharedPreferences(
				PRIVATE_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PUBLIC_KEY))
			statusName = prefs.getString(STATUS_PUBLIC_KEY,
					PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(statusName);
		return status;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				PRIVATE_PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit blocks until the write finishes, so the stored status is current before
				// the next step or broadcast.
				prefsEditor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing or empty filename, or no playlist, fails at once with ERROR_SAVING and an
		// error broadcast, before any file I/O.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader is kept in the field so a cancel in onStartCommand can reach it. onDestroy
		// leaves it alone while the status is SAVING.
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
	 * Every status change goes through here, so the in-memory field and the persisted preference
	 * stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(Audio43128_PlaylistManager.STATUS_PUBLIC_KEY, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands these intents over one at a time in arrival order, so LOAD, EXPAND
		// and SAVE never overlap within one instance.
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Returns null on any failure, leaving the reason in status.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Don't send broadcasts of a cancelled playlist.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Any cancel flag wins over the load result. A playlist read before the cancel
				// arrived is dropped, and currentPlaylist is left unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes current before the broadcast goes out, so a
					// receiver calling getCurrentPlaylist sees it.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left, for example STALE for a file
				// older than the age limit or NOT_FOUND for a missing file.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a local copy of the static field, so a later setCurrentPlaylist does not
			// change the playlist being expanded.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each missing resource id defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException, so callers must pass all four ids.
			final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With the save flag set, an empty filename turns saving off, while a null one still
			// lets savePlaylist run and report ERROR_SAVING.
			final boolean saveOnCompletion = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			final Resources resources;
			Playlist expanded = null;
			// A cancel that arrived before expansion starts is reported with the loaded playlist's
			// id, and nothing is built.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist == null || (resources = getResources()) == null) expanded = null;
			else {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander == null) expanded = null;
				else {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					// Carries the shuffle and repeat modes over so the expanded playlist plays as the
					// loaded one did.
					expander.shuffleMode = playlist.shuffleMode;
					expander.repeatMode = playlist.repeatMode;
					expander.artist = playlist.artist;
					expander.artwork = playlist.artwork;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}

			// Checked after expand returns because cancel() may land mid-expansion; any result is
			// then discarded.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast is sent and before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs only after the expanded playlist is current and broadcast, so a
				// failed save turns EXPANDED into ERROR_SAVING while the expansion stands.
				if (saveOnCompletion)
					savePlaylist(expanded, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING, SAVED or ERROR_SAVING itself. With no current playlist it
			// fails with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
			;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled right away instead of being queued.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread before super queues the intent, so it takes effect
			// while an earlier intent is still being handled. The queued CANCEL later reaches the
			// empty branch in onHandleIntent.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// On destroy, a loader still reading or writing is marked cancelled unless the status is
		// SAVING, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() ||
				loader.isWriting())) loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
		if (expander!= null && (expander.isPending() ||
				expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	public Audio43128_PlaylistManager() {
		super(Audio43128_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Counts EXPANDING as well, so this is true while either LOAD or EXPAND work is in
		// progress.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the playlist file. Returns null if it could not be loaded or is
	 * older than maxAgeMillisecs (a value of 0 or less accepts any age).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFileIo();
		if (loader == null) return playlist;
		try {
			// The time is taken before open. For example, with the one-day limit of 86,400,000 ms,
			// a file stamped 3,600,000 ms earlier is read, while one 90,000,000 ms old becomes
			// STALE and null is returned.
			final long timeStamp = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return playlist;
			long age = timeStamp - loader.timestamp;
			// A limit below 1 accepts any age. A negative age, from a file timestamp later than
			// now, is rejected under any positive limit.
			if (maxAgeMillisecs < 1 || (age >= 0 && age <= maxAgeMillisecs)) {
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else setStatus(PlaylistStatus.STALE);
		} catch (FileNotFoundException e) {
			// A missing file gets its own NOT_FOUND status instead of ERROR_LOADING. This catch
			// must come before the IOException one, since FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// True for SAVING and also for EXPANDING.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Receivers can build the broadcast action names from this prefix: the prefix plus
	 * "broadcast." and a name such as PLAYLIST_LOADED.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

}
