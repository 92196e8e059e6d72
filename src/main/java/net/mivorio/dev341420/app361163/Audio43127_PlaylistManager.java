/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * records each step's PlaylistStatus both in a volatile field and in SharedPreferences, and
 * reports results through in-process LocalBroadcastManager broadcasts. A load reads a file through
 * Playlist.PlaylistFileIo, rejects it when older than the requested max age, and on success keeps
 * it in the static currentPlaylist. An expand builds a new playlist from that one plus four
 * string-array resources, and a save writes currentPlaylist to a named file. Because
 * currentPlaylist is static it outlives each service instance, so a later expand or save still
 * acts on the last loaded or expanded playlist. Cancel requests are caught in onStartCommand on
 * the main thread and flag the running loader or expander; the static is* helpers read the stored
 * status so other components can check progress.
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

public class Audio43127_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built on this prefix, while the extra keys below are built on
	 * STATUS_PREFIX, which differs from it.
	 */
	private static final String INTENT_PREFIX = "net.mivorio.dev341420.app361163.Audio43127.PlaylistManager";
	private static final String ACTION_PREFIX = INTENT_PREFIX + ".action.";
	private static final String BROADCAST_PREFIX = INTENT_PREFIX + ".broadcast.";
	private static final String STATUS_PREFIX = "net.mivorio.dev341420.app361163.PlaylistManager";
	
	/**
	 * Extra keys read in onHandleIntent; MAX_AGE holds milliseconds, and the four *_RES_ID extras
	 * carry string-array resource ids for an expand.
	 */
	private static final String 
	STATUS = STATUS_PREFIX + ".extra.STATUS",
	FILENAME = STATUS_PREFIX + ".extra.FILENAME",
	PLAYLIST_ID = STATUS_PREFIX + ".extra.PLAYLIST_ID",
	FILES_RES_ID = STATUS_PREFIX + ".extra.FILES_RES_ID",
	TITLES_RES_ID = STATUS_PREFIX + ".extra.TITLES_RES_ID",
	DESCRIPTIONS_RES_ID = STATUS_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
	TRACK_TYPES_RES_ID = STATUS_PREFIX + ".extra.TRACK_TYPES_RES_ID",
	MAX_AGE = STATUS_PREFIX + ".extra.MAX_AGE_MILLISECS",
	SAVE_AFTER_EXPAND = STATUS_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
// Actions handled by this service
	private static final String
	ACTION_CANCEL = ACTION_PREFIX + "CANCEL",
	ACTION_LOAD = ACTION_PREFIX + "LOAD",
	ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
	ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; each carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
	PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
	PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
	PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
	ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, so a file of any age is
	 * read.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio43127_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(MAX_AGE, 0l);
        return intent;
	}
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelRequested;
	
// Status - also kept in SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * ACTION_PREFIX and BROADCAST_PREFIX both begin with this string, so a prefix match covers
	 * every action and broadcast name.
	 */
	public static String getActionPrefix() { return INTENT_PREFIX + "."; }
	
// Held by service across requests
	private static Playlist currentPlaylist;
	
// State
	private volatile Playlist.PlaylistFileIo loader;
	/**
	 * The loader and expander of the request in progress; onStartCommand and onDestroy reach them
	 * from the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
    public Audio43127_PlaylistManager() {
        super("Audio43127_PlaylistManager");
    }
    
    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed file. For cancelled loads
     * the status is left as it was; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	Playlist tempPlaylist = null;
    	// Stored in the field so a cancel arriving during open or read can mark this loader
    	// CANCELLED.
    	loader = new Playlist.PlaylistFileIo();
    	if (loader != null){
		    try {
		    		// Taken before open, so the age is measured from when this load began.
		    		long saved = System.currentTimeMillis();
		    		loader.open(this, fileName); 
		    	    // Neither of these cases reads the file, so tempPlaylist stays null.
		    	    if (loader.isCancelled() || loader.hasFailed()) {
		    	    	if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		    	    } else {
			    	    long age = saved - loader.timestamp;
		    	    		// A maxAge of 0 or less accepts any age. With the one-day default of
		    	    		// 86,400,000 ms, a timestamp two hours earlier gives age 7,200,000 and
		    	    		// is read; one 25 hours earlier (90,000,000) or later than now
		    	    		// (negative age) is STALE.
		    	    		if (maxAge <= 0l || (age >= 0 && age <= maxAge)) {
				    	    	tempPlaylist = loader.read(this);
				    	    	setStatus(PlaylistStatus.FRESH);
				    	    	// AudioService is told before onHandleIntent broadcasts
				    	    	// PLAYLIST_LOADED.
				    	    	AudioService.onPlaylistLoaded(tempPlaylist);
			    	    } else {
			    	    	tempPlaylist = null;
			    	    	setStatus(PlaylistStatus.STALE);
			    	    }
		    	    }
		    } catch (FileNotFoundException e) {
		    		// Caught ahead of IOException, its superclass, so a missing file is reported
		    		// as NOT_FOUND instead of ERROR_LOADING.
		    		tempPlaylist = null;
		    	    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { 
		    	    tempPlaylist = null;
		    		e.printStackTrace(); 
		    	    setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
    	return tempPlaylist;
    }
	
    /**
     * Returns the status last written by setStatus in the preferences file named INTENT_PREFIX, or
     * UNKNOWN when none is stored; a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(INTENT_PREFIX, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * Sent only after write returns without an exception.
     */
    private void broadcastPlaylistSaved(String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(FILENAME, fileName);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Carries the current status name, so callers set the failing status first; a cancelled load,
     * for example, sends CANCELLED_LOADING. A null fileName or playlistId is left out of the
     * extras.
     */
    private void broadcastError( String fileName, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(STATUS, status.name());
    	if (fileName != null) intent.putExtra(FILENAME, fileName);
    	if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes to storage before returning, on the worker thread that calls setStatus.
     */
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(INTENT_PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on; being static, it is shared
     * by every service instance in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING; otherwise status
     * goes SAVING, then SAVED with PLAYLIST_SAVED or ERROR_SAVING with ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Kept in the field, but onDestroy leaves it uncancelled while status is SAVING.
	    	loader = new Playlist.PlaylistFileIo(playlist);
	    	if (loader != null) {
				try {
					loader.write(this, fileName);
			    	setStatus(PlaylistStatus.SAVED);
			    	broadcastPlaylistSaved( fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError( fileName, null);
				}
	    	}
		}
    }
    
    /**
     * Updates both the field that broadcasts report and the stored copy the static checks read,
     * keeping the two in step.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		saveStatus("STATUS", status);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These checks read the stored status, not the field, so they need only a context and no
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// On teardown a loader is marked CANCELLED only when no save is in progress, so an
		// unfinished write is not flagged; a pending or running expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
		    	loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
	    	expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Stored first so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(FILENAME);
            	// Defaults to one day
            	long maxAge = intent.getLongExtra(MAX_AGE, 86400000L);
            	if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
            }
            else {
            	Playlist playlist = loadPlaylist(fileName, maxAge);
            	// Checked before the result, so a cancel replaces whatever status loadPlaylist
            	// left with CANCELLED_LOADING; && binds tighter than ||, so each null check guards
            	// only its own isCancelled call.
            	if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
            	}
            	else if (playlist == null) {
            		// The STATUS extra tells receivers why nothing was loaded, for example STALE
            		// or NOT_FOUND as set by loadPlaylist.
            		Intent broadcast = new Intent();
            		broadcast.setAction(PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcast.putExtra(STATUS, status.name());
            		broadcast.putExtra(FILENAME, fileName);
            		broadcastManager.sendBroadcast(broadcast);
            	}
            	else {
            		if (playlist != null) {
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(PLAYLIST_LOADED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		// currentPlaylist is set before broadcast is passed on, so
	            		// getCurrentPlaylist already returns it.
	            		currentPlaylist = playlist;
	            		broadcast.putExtra(FILENAME, fileName);
	            		broadcast.putExtra(PLAYLIST_ID, playlist.id);
	            		broadcastManager.sendBroadcast(broadcast);
            		}
            	}
            }
            }            
            else if (ACTION_EXPAND.equals(action)) {
            	// Acts on the static currentPlaylist; with none loaded or expanded earlier, the
            	// request ends as ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = currentPlaylist;
        		Playlist newPlaylist = null;
            	if (playlist != null) {
            		String playlistId = playlist.id;
            		// Each id is read with 0 as the default and passed straight to getStringArray,
            		// so a sender supplies all four.
            		int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            		final String fileName = intent.getStringExtra(FILENAME);
            		// An empty FILENAME turns saving off even when SAVE_AFTER_EXPAND is true.
            		boolean saveItAfter = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPAND, false);
                	// A cancel that arrived before this point ends the request before any
                	// resources are read.
                	if (cancelRequested) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                    } else {
                    	if (playlist != null) {
                        	Resources res = getResources();
                    		if (res != null) {
		                    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		                    	if (expander != null){
			                    	String files[] = res.getStringArray(filesResId);
			                    	String titles[] = res.getStringArray(titlesResId);
			                    	String descriptions[] = res.getStringArray(descriptionsResId);
			                    	String trackTypes[] = res.getStringArray(trackTypesResId);
			                    	// The new playlist keeps id and name through the constructor
			                    	// and these four fields from the current one; its tracks come
			                    	// from the resource arrays.
			                    	expander.description = playlist.description;
			                    	expander.album = playlist.album;
			                    	expander.artist = playlist.artist;
			                    	expander.artwork = playlist.artwork;
			                    	newPlaylist = expander.expand(files, titles,	descriptions, trackTypes).build();
		                    	}	
		                    }
                    	}
                    }
	            	// A cancel during expand wins over any result, and newPlaylist is then not
	            	// used.
	            	if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
	            	else if (newPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(newPlaylist);
	            		if (newPlaylist != null) {
		            		Intent broadcast = new Intent();
		            		broadcast.setAction(PLAYLIST_EXPANDED);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Replaced before broadcasting so receivers calling getCurrentPlaylist
		            		// get the expanded playlist.
		            		currentPlaylist = newPlaylist;
		            		broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);
		            		broadcastManager.sendBroadcast(broadcast);
	            		}
	            		// Saving runs on this same worker thread after the broadcast, so the final
	            		// stored status is SAVED or ERROR_SAVING rather than EXPANDED.
	            		if (saveItAfter) {
                			savePlaylist(newPlaylist, fileName);
	            		}
	            	}
	            	else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	            	}
            	}
            	else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            }            
            else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds now; with none, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
        		Playlist playlist = currentPlaylist;
            	final String fileName = intent.getStringExtra(FILENAME);
            	savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before super queues the intent,
		// so a cancel reaches a load or expand already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelRequested = true;
		    if (loader != null) {
		    	loader.state = Playlist.PlaylistFileIo.LoaderState.CANCELLED;
		    }
		    if (expander != null) {
		    	expander.cancel();
		    }
			// Asks the service to end, which leads to onDestroy and its own cancel checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
