/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with play, pause, seek, previous,
 * next, shuffle and repeat controls that drive a bound AudioService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio43125_PlaylistManager to load or expand it;
 * the manager's answer comes back as local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds AudioService and AudioCacheService and registers the local receivers, and onStop undoes
 * both and saves the playlist. The connection callbacks reconcile the activity's playlist with the
 * service's copy, run any deferred autoplay, and start CacheSyncTask to bring cache entries in
 * line with files on disk and with the playback state. Row clicks, context menus and option menus
 * become intents to those services; shuffle and repeat modes persist in shared preferences, and
 * track details are fetched while dialog 3 shows progress, then displayed in dialog 2.
 */
package net.mivorio.dev341420.app361163;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for row clicks, row context menus and the control buttons, so
 * onItemClick, onCreateItemContextMenu and onClick are where user input from the list and the
 * control bar enters.
 */
@SuppressWarnings("deprecation")
public class Audio43125 extends MivorioActivity implements
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		View.OnClickListener {

    private static boolean sRestoreEnabled = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppNameProvider only while it is still -1,
     * and the share actions use it for their fallback text.
     */
    int appNameResId = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. It is null until onCreate builds it or a manager broadcast
     * delivers it, which is why most handlers check it first. onServiceConnected can swap it for
     * the service's own object when both describe the same playlist, so the two then share one
     * cursor.
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Set in onCreate from Playlist.isExpandable and kept in saved state. When true, the playlist
     * is loaded or expanded through the manager service, re-checked in onRestart and saved in
     * onStop; when false it is built directly.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Remembers a request to show the refresh spinner that arrived before the options menu
     * existed; onCreateOptionsMenu applies it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; only expandable
     * playlists get one.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * -1 means no ringtone request is in flight. Otherwise it holds the context-menu group (1
     * ringtone, 2 notification, 3 alarm), reused as the permission request code so the result can
     * be matched.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this carries the playlist position picked in the context menu, because
     * callers pass the menu item id here and startSetRingtone reads it as the selected index. -1
     * means nothing pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshAdapter and onServiceConnected first has both a playlist and a service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean startPlaybackPending;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Text and icon tint for the control bar; applyToolbarColors overwrites this and
     * secondaryColor during onCreate, before the indicators read them.
     */
    private int themeColor = -536870913;
    /**
     * Tint for shuffle and repeat when their mode is off; active modes use themeColor instead.
     */
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Set true when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingConfig;
    private TextView titleView;
    /**
     * Mirrors the text last put in the title view. It is saved across recreation and compared with
     * the no_track string to decide whether a new now-playing text may replace it.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True between onServiceConnected and onStop or a disconnect; with serviceBindRequested it
     * keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, before the connection arrives, so onStop unbinds even a
     * bind that has not completed yet.
     */
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private CacheApi cacheBinding;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio43125.CacheSyncTask cacheTask;
    /**
     * These switches gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Toggles the current-time text each tick while playback is paused, producing a blink; started
     * on Paused and stopped through stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	
    	@Override
    	public final void run() {
    		if (currentTimeView != null) {
                // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the view's space,
                // so the time label blinks without shifting the layout.
                currentTimeView.setVisibility(blinkVisible ? 0 : 4);
                blinkVisible = !blinkVisible;
            }
    	}
    });
    /**
     * The visibility to apply on the next tick; flipped after each use.
     */
    private boolean blinkVisible = false;

    /**
     * Created with no looper argument, so it binds to the thread that constructs the activity;
     * posts from background callbacks therefore run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Filled from the default display's rotation in onCreate.
     */
    private int displayRotation = -1;

    /**
     * These trackInfo fields hold what dialog 2 shows. They are written by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so a recreated activity can redraw the open
     * dialog through onPrepareDialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured on save and reapplied after layout in
     * updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * The track whose details are being fetched while progress dialog 3 is up. It is parcelled
     * into the saved state so a recreated activity can fetch again.
     */
    AudioItem trackItemPending;
    /**
     * The running detail fetch; it is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared when results or errors arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * The last stream uri recorded as giving bad metadata; isNewBadHtml compares against it to
     * skip refetching. volatile makes a write from any thread visible to the UI thread that reads
     * it.
     */
    volatile String lastBadHtml;

    /**
     * Yields "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
     */
    private static String getAnalyticsEventName() {
    	return "Audio".toLowerCase() + "_event";
    }

    /**
     * A bgColor of -1 means no swatch colour, so the control bar keeps its background; the text
     * and icon colours are reapplied either way, and a textColor of -1 makes applyToolbarColors
     * fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
	    	toolbarColor = bgColor;
            LinearLayout cabView = (LinearLayout) findViewById(net.mivorio.dev341420.app361163.R.id.music_controls);
            if (cabView != null) {
            	cabView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Starts a background expansion of the playlist. A placeholder list carrying the current id,
     * modes and class name is published as the manager's current playlist, then the EXPAND intent
     * passes the resource arrays of files, titles, descriptions and types. The result comes back
     * as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides the spinner this
     * method turns on.
     */
    private void expandPlaylist() {
        
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio43125_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
        		this);
        
        // The same id that onCreate gives a directly built playlist, so both paths produce
        // playlists with one identity.
        expander.id = "Audio43125/playlist_1";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The manager's current playlist is set before the service is started, so it is in place
        // when the EXPAND intent is handled.
        Audio43125_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev341420.app361163.R.array.Audio43125_track_files);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev341420.app361163.R.array.Audio43125_track_titles);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev341420.app361163.R.array.Audio43125_track_descriptions);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev341420.app361163.R.array.Audio43125_track_types);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio43125_playlist.json");
        // Asks the manager to write the expanded list to the JSON file named above; for that
        // reason the EXPANDED branch of the receiver does not save again.
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list: the adapter is created on first use and afterwards only
     * given the new playlist, so its listeners and row layout stay the same. It then restores the
     * saved scroll and, when the service is already bound, runs any deferred autoplay.
     */
    private void refreshAdapter() {
    	
    	if (recyclerView == null) {
			return;
		}
    	
        if (recyclerView.getAdapter() == null) {
            
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, net.mivorio.dev341420.app361163.R.layout.audio_list_row_audio43125));
        }
        else {
        	
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }
        
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
        		boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
	        	// Playback starts only if the service is stopped, or paused on a different
	        	// playlist; a pause on this very playlist is left alone. For example, with
	        	// autoPlayTrack 3 and the service paused on this list, nothing plays and
	        	// autoPlayTrack still drops to -1.
	        	if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
	        		playTrack(autoPlayTrack);
	        	}
        		autoPlayTrack = -1;
        	}
        	else if (startPlaybackPending) {
        		boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !playThis)) {
        			playTrack(0);
        		}
        	}
        	else {
        		// Nothing was pending, so return without touching startPlaybackPending.
        		return;
        	}
    		startPlaybackPending = false;
        }
    }

    /**
     * A named preferences file for the REPEAT_MODE and PLAYLIST_MODE keys, separate from the
     * activity-private preferences that hold scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev341420.app361163.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because loadRepeatModePref supplies OFF when the key is missing,
     * the playlist and service fallbacks apply only when it returns null, which happens only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = loadRepeatModePref();
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.repeatMode;
    		}
    		else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		}
    		else {
    			mode = Playlist.RepeatMode.OFF;
    		}
    	}
        return mode;
    }

    /**
     * Works like getRepeatMode: a missing key already yields SEQUENTIAL, so the playlist, service
     * and default branches run only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = loadShuffleModePref();
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		}
    		else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		}
    		else {
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", 
            		Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not an exact
            // RepeatMode constant name, so the key must only be written with mode.name().
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        
        return result;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", 
            		Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as the repeat key: PLAYLIST_MODE must hold a ShuffleMode constant name, as
            // setShuffleMode writes it.
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        
        return result;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, written by saveScrollState, and
     * scrolls there; with no saved value the list starts at row 0.
     */
    private void restoreScrollPosition() {
    	
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's playback state and current
     * index when a playlist exists. Called from onPause and before a refresh re-expands the list,
     * so refreshAdapter can restore the position.
     */
    private void saveScrollState() {
    	
        if (layoutManager != null) {
        	
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list;
            // storing 0 keeps the later scrollToPosition in range.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
            	
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                	
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                	// commit writes synchronously and returns only after the write, so the
                	// position is on disk before the activity can be stopped.
                	editor.commit();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev341420.app361163.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev341420.app361163.R.string.Audio43125_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
    	setContentView(net.mivorio.dev341420.app361163.R.layout.audio_main);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
        
    	// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
    	// screen. If the grant now holds and a ringtone request was parked, the flow resumes at
    	// the storage-permission step; otherwise the parked request is dropped.
    	if (requestCode == 50) {

            if (canWriteSettings()) {
            	if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
            		requestRingtonePermission(permissionRequestCode, pendingRingtoneType);
            	}
            }
            else {
            	permissionRequestCode = -1;
            	pendingRingtoneType = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. Play, pause and stop act only once the service is bound;
     * previous and next fall back to moving the activity's own cursor when the service holds
     * another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == net.mivorio.dev341420.app361163.R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and asks it to start at
                    // the playlist's current index, or 0 without a playlist; player type 0 is sent
                    // as the launch extra.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
    				getActivityTitleForAnalytics();
                }
            } else if (id == net.mivorio.dev341420.app361163.R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                }
            } else if (id == net.mivorio.dev341420.app361163.R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
            } else {
                if (id == net.mivorio.dev341420.app361163.R.id.prev) {
                    // With this playlist loaded in the service, the service moves tracks;
                    // otherwise only the local cursor moves and rows are redrawn so the highlight
                    // follows.
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(),
                                null, this, this.audioService.getClass()));
                    } else {
                        if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == net.mivorio.dev341420.app361163.R.id.next) {
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(),
                                null, this, this.audioService.getClass()));
                    } else {
                        if (this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == net.mivorio.dev341420.app361163.R.id.indicator_shuffle) {
                    // Toggles between the two shuffle modes, with a toast naming the new state.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                        		this.getString(net.mivorio.dev341420.app361163.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                            this.getString(net.mivorio.dev341420.app361163.R.string.audio_shuffle_is_off));
                    }
                } else if (id == net.mivorio.dev341420.app361163.R.id.indicator_repeat) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    switch (this.getRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(net.mivorio.dev341420.app361163.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                                    this.getString(net.mivorio.dev341420.app361163.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, 
                            		this.getString(net.mivorio.dev341420.app361163.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the sharing sentence for a track. With a title, any non-empty album, artist and year
     * are added in brackets, comma separated; web links append their uri. Without a title the uri
     * alone is used. For example, title "Song", empty album, artist "Band", year "1999" gives
     * "Song (Band, 1999)", then it is wrapped in the listening_to format.
     */
    private String getNowPlayingText(AudioItem track) {
        String description = "";
        
        if (track != null) {
        	
        	String title = track.title;
        	if (title != null && title.length() > 0) {
	        	String album = track.album;
	        	String artist = track.artist;
	        	String details = track.year;
	        	boolean hasAlbum = album != null && album.length() > 0;
	        	boolean hasArtist = artist != null && artist.length() > 0;
	        	boolean hasDetails = details != null && details.length() > 0;
	        	if (hasAlbum || hasArtist || hasDetails) {
	            	title += " (";
	            	if (hasAlbum) {
	            		title += album;
	                	if (hasArtist) {
	                		title += ", " + artist;
	                	}
	                	if (hasDetails) {
	                		title += ", " + details;
	                	}
	            	}
	            	else if (hasArtist) {
	            		title += artist;
	                	if (hasDetails) {
	                		title += ", " + details;
	                	}
	            	}
	            	else if (hasDetails) {
	                	title += details;
	            	}
	            	title += ")";
	        	}
	        	// A web link's uri goes after the title, separated by one space.
	        	if (track.isWebLink()) {
	        		String uriString = track.uri;
	        		if (title.length() > 0) {
	        			title += " ";
	        		}
	        		title += uriString;
	        	}
	        	description = title;
        	}
        	else {
            	String uriString = track.uri;
            	if (uriString != null && uriString.length() > 0) {
            		description = track.uri;
            	}
        	}
        }

    	return getString(net.mivorio.dev341420.app361163.R.string.listening_to, description);
    }

    /**
     * Context entries carry the action as the group id and the playlist position as the item id,
     * as onCreateItemContextMenu adds them. Groups not handled here fall to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();
		// An id of -1 is not a row position, so such items go to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
        AudioItem track;
        switch (item.getGroupId()) {
        
            // For ringtone, notification and alarm alike, the write-settings grant is needed
            // first; without it the user is sent to the system screen and the flow resumes in
            // onActivityResult. Both paths record the group and the position.
            case 1: // set as ringtone
            	if (showRingtoneOption) {
                    if (canWriteSettings()) {
                    	requestRingtonePermission(1, id);
                    }
                    else {
                    	requestWriteSettingsPermission(1, id);
                    }
            	}
                break;
                
            case 2: // set as notification sound
            	if (showNotificationOption) {
                    if (canWriteSettings()) {
                    	requestRingtonePermission(2, id);
                    }
                    else {
                    	requestWriteSettingsPermission(2, id);
                    }
            	}
                break;
                
            case 3: // set as alarm sound
            	if (showAlarmOption) {
                    if (canWriteSettings()) {
                    	requestRingtonePermission(3, id);
                    }
                    else {
                    	requestWriteSettingsPermission(3, id);
                    }
            	}
                break;

            // Shares the row's track as plain text through the system chooser, falling back to a
            // sentence with the app name when the description is empty.
            case 4: // share
            	if (showShareOption) {
	                if (this.playlist != null) {
	                    track = this.playlist.getItem(id);
	                    if (track != null) {
	                    	String description = getNowPlayingText(track);
	                    	if (description.length() == 0) {
	                    		description = getString(net.mivorio.dev341420.app361163.R.string.listening_to, 
	                    				AppNameProvider.getAppName(this, appNameResId));
	                    	}
	                        Intent intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, description);
	                        startActivity(intent);
	                    } else {
	                        Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                } else {
	                    Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
            	}
                break;
                
            // Parks the track and shows progress dialog 3; the fetch itself starts in
            // onPrepareDialog, so it also restarts when a recreated activity re-shows the dialog.
            case 6: // track info
            	if (this.playlist != null) {
            		track = this.playlist.getItem(id);
            		if (track != null) {
            			trackItemPending = track;
            			showDialog(3);
            		}
            	}
            	break;

            // Download then play: a PendingIntent that starts AudioService's PLAY action for this
            // row, this playlist and the manager's prefix is handed to the cache service to fire
            // when the file is ready. A nested PendingIntent lets that playback reload the saved
            // playlist JSON first. Live streams and non-downloadable tracks are skipped.
            case 11: // download and play when done
                if (playlist != null) {
			        track = playlist.getItem(id);
		            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
		            	// A fresh request code per call keeps each PendingIntent separate, since
		            	// PendingIntent matching ignores extras and would otherwise reuse an
		            	// earlier one with stale track data.
		            	int requestCode = IdGenerator.next();
		            	Intent startIntent = new Intent("net.mivorio.dev341420.app361163.audio.action.PLAY",
	                            null, Audio43125.this, AudioService.class);
	            		startIntent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", id);
	            		startIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
	                    if (playlist != null) {
	                    	startIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_ID", playlist.id);
	                    }
	                    startIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_MANAGER_PREFIX",
	                    		Audio43125_PlaylistManager.getActionPrefix());
	                    String title = track.title;
	                    if (title != null && !title.isEmpty()) {
	                    	startIntent.putExtra("net.mivorio.dev341420.app361163.extra.TITLE", title);
	                    }
	                    Intent loadIntent = Audio43125_PlaylistManager.createLoadIntent(Audio43125.this,
	                    		"Audio43125_playlist.json");
	                    startIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_LOAD_INTENT",
	                    		PendingIntent.getService(Audio43125.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(Audio43125.this, 
                        		requestCode, startIntent, 0);
                        if (autoPlay != null) {
    		            	// If the cache service is bound it is called directly; if not, the
    		            	// same request is sent as a DOWNLOAD intent so it still works before
    		            	// binding completes.
    		            	if (audioCacheService != null) {
	    		            	audioCacheService.download(track.uri, false, true, autoPlay);
		            		}
		            		else {
				            	Intent downloadIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD",
		                            null, getApplicationContext(), AudioCacheService.class);
				            	downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", track.uri);
				            	downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", true);
				            	downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT", autoPlay);
				            	startService(downloadIntent);
                            }
		                    getAnalyticsEventName();
							getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio43125.this, net.mivorio.dev341420.app361163.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
		            }
                }
                break;

            // Plain download with no autoplay, using the same direct-call or intent fallback as
            // group 11.
            case 12: // download
                if (playlist != null) {
			        track = playlist.getItem(id);
		            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
		            	if (audioCacheService != null) {
	                        audioCacheService.requestDownload(track.uri);
		            	}
		            	else {
		            		Intent saveIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD",
		                            null, getApplicationContext(), AudioCacheService.class);
		            		saveIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", track.uri);
		            		saveIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false);
		            		startService(saveIntent);
		            	}
		            }
                }
                break;

            // Cancelling needs the bound cache service; no intent fallback exists for it.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
			        track = playlist.getItem(id);
		            if (track != null) {
		            	audioCacheService.cancelDownload(track.uri);
		            }
                }
                break;

            // Both groups start playback of the row through playTrack.
            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEventName();
				getActivityTitleForAnalytics();
                break;
                
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; startIndex and autoStart are reset first so the service does not
            // restart on its own.
            case 16: // pause
                if (audioService != null && playlist != null) {

                    boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id);
                    if (playThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {

                    boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id);
                    if (playThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;
                
            // Resetting the current track also seeks the service to 0; any other row only has its
            // saved cache progress zeroed, which needs the cache service. Rows are redrawn only
            // when something was actually reset.
            case 18: // reset progress
                boolean progressReset = false;
                if (audioService != null && playlist != null) {

                    boolean playThis = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id);
                    if (playThis) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
	                        audioCacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        progressReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(id), 0);
                    	progressReset = true;
                    }

                    if (progressReset) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
                    }
                }
                break;

            // Deletes the cached copy directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19: // delete cached file
                if (playlist != null) {
			        track = playlist.getItem(id);
		            if (track != null) {
		            	if (audioCacheService != null) {
		            		audioCacheService.deleteCachedFile(track.uri);
		            	}
		            	else {
		            		Intent deleteIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DELETE",
		                            null, getApplicationContext(), AudioCacheService.class);
		            		deleteIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", track.uri);
		            		startService(deleteIntent);
		            	}
		            }
                }
                break;
                
           default:
        	   return super.onContextItemSelected(item);
        }

        return true;
    }
    
    /**
     * Inflates the options menu. Share is forced into the toolbar or removed; refresh is kept only
     * when needRefreshAction is set, and a spinner asked for before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev341420.app361163.R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(net.mivorio.dev341420.app361163.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareItem != null) {
            		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		shareItem.setIcon(net.mivorio.dev341420.app361163.R.drawable.ic_share_black_24dp);
            	}
            }
        }
        else {
            menu.removeItem(net.mivorio.dev341420.app361163.R.id.share);
        }

        if (needRefreshAction) {
        	
        	refreshMenuItem = menu.findItem(net.mivorio.dev341420.app361163.R.id.refresh);
        	if (startProgressWhenReady) {
        		showRefreshAction();
        	}
        }
        else {
        	
        	// refreshMenuItem is cleared so showRefreshAction and hideRefreshAction no longer
        	// touch a removed item.
        	refreshMenuItem = null;
        	menu.removeItem(net.mivorio.dev341420.app361163.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, 
        		(LinearLayout) findViewById(net.mivorio.dev341420.app361163.R.id.contentAdLayout));
    }

    /**
     * Cancels an in-flight detail fetch and drops references to the track and the service before
     * the activity goes away; the blink timer is stopped so it stops touching the time view.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.trackItemPending = null;
    	this.audioService = null;
        if (this.blinker != null) this.blinker.stop();
        super.onDestroy();
    }
    
    /**
     * Handles toolbar menu items. Repeat choices need a loaded playlist; refresh saves scroll
     * state before re-expanding so the list position survives the reload.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        boolean handled = false;
        switch (item.getItemId()) {
            case net.mivorio.dev341420.app361163.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case net.mivorio.dev341420.app361163.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case net.mivorio.dev341420.app361163.R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev341420.app361163.R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev341420.app361163.R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev341420.app361163.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            break;
            case net.mivorio.dev341420.app361163.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            break;
            case net.mivorio.dev341420.app361163.R.id.refresh:
            	saveScrollState();
                expandPlaylist();
                getAnalyticsEventName();
				getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share prefers the service's now-playing text, unless it is the no_track placeholder,
            // plus the web uri of its current item. Without a track in the service, the activity
            // playlist's current item is described; with nothing at all, the app name is used.
            case net.mivorio.dev341420.app361163.R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                	String title = audioService.getNowPlayingText();
                	if (title != null && title.length() > 0) {
                		if (!title.equals(getString(net.mivorio.dev341420.app361163.R.string.no_track))) {
                			description = getString(net.mivorio.dev341420.app361163.R.string.listening_to, title);
                		}
                	}
                	AudioItem currentTrack = audioService.getCurrentItem();
                	if (currentTrack != null && currentTrack.isWebLink()) {
                		if (description.length() > 0) {
                			description += " ";
                		}
                		description += currentTrack.uri;
                	}
                }
                else {
		            if (playlist != null && playlist.getCurrentIndex() != -1) {
			            AudioItem track = playlist.getCurrentItem();
			            description = getNowPlayingText(track);
		            }
                }

            	if (description.length() == 0) {
            		description = getString(net.mivorio.dev341420.app361163.R.string.listening_to, 
            				AppNameProvider.getAppName(this, appNameResId));
            	}
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
            	break;
            default:
				break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Scroll position is persisted on every pause so refreshAdapter can restore it after
        // recreation or reload.
        saveScrollState();
        
        this.retainingConfig = false;
    }
    

    /**
     * Dialog 2 is refilled from the saved trackInfo fields. Dialog 3 starts a fetch chosen by
     * track kind: live streams use DataTask unless the uri is the last bad one, assets open a file
     * descriptor, and other tracks read file metadata. A missing parked track closes the dialog
     * with a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2) {
    		
    		if (this.showingTrackInfo && this.trackInfoView != null) {
    			updateTrackInfoViews();
    		}
    	}
    	else if (id == 3) {
    		
    		final AudioItem item = trackItemPending;
    		if (item != null) {
        		if (item.type.isLiveStream()) {
        			String uriString = item.uri;
                    // A live stream whose uri matches lastBadHtml is not fetched again; it goes
                    // straight to showTrackInfo with empty stream info.
                    if (this.isNewBadHtml(uriString)) {
                		this.trackItemPending = item;
                        DataTask.Listener callback = new Audio43125TrackInfoListener(this, item);
                        DataTask task = new DataTask(callback);
                        pendingTask = task;
                        task.execute(uriString);
                    }
                    else {
                    	showTrackInfo(item, StreamInfo.empty());
                    }
        		}
        		else {
            		this.trackItemPending = item;
                    TrackInfoCallback callback = new Audio43125TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                		AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        
                        try {
	                        // Asset paths are prefixed with the playlist's folder when one is set;
	                        // for example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
	                        String folder = this.playlist.folder;
	                        String filename = item.uri;
	                        if (folder != null && !"".equals(folder)) {
	                        	filename = folder + "/" + filename;
	                        }
	                        
	                        task.execute(getAssets().openFd(filename));
	                    } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.trackItemPending = null;
                            if (uiHandler != null) {
                            	uiHandler.post(new Audio43125ErrorRunnable(this));
                            }
	                    }
                    }
                    else {
                		FileMetadataTask task = new FileMetadataTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
        		}
    		}
    		else if (uiHandler != null) {
    			// Posted rather than run inline, so the dialog is removed after this prepare
    			// callback has finished.
    			uiHandler.post(new Runnable() {
    				@Override
    				public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio43125.this, net.mivorio.dev341420.app361163.R.string.track_no_longer_exists, Toast.LENGTH_LONG).show();
    				}
    			});
    		}
    	}
    }

    /**
     * Fills dialog 2 from the trackInfo fields. The title falls back to track_has_no_title, and
     * each optional section (artist, album, year, stream status, description) shows its heading,
     * divider and text only when its value is non-empty, otherwise all three are GONE.
     */
    void updateTrackInfoViews() {
    	if (this.trackInfoView == null) {
    		return;
    	}
    	TextView title = (TextView) trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.title_text);
    	if (title != null) {
    		title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 
    				? this.trackInfoTitle : getString(net.mivorio.dev341420.app361163.R.string.track_has_no_title));
    	}

    	View heading = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.artist_heading);
    	View divider = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.artist_line);
    	TextView textView = (TextView) trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.artist_text);
    	if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (heading != null) {
            	heading.setVisibility(View.VISIBLE);
            }
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
    			textView.setText(this.trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
    	}
    	else {
            if (heading != null) {
            	heading.setVisibility(View.GONE);
            }
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
    	}

    	heading = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.album_heading);
    	divider = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.album_line);
    	textView = (TextView) trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.album_text);
    	if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (heading != null) {
            	heading.setVisibility(View.VISIBLE);
            }
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
    			textView.setText(this.trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
    	}
    	else {
            if (heading != null) {
            	heading.setVisibility(View.GONE);
            }
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
    	}

    	heading = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.year_heading);
    	divider = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.year_line);
    	textView = (TextView) trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.year_text);
    	if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (heading != null) {
            	heading.setVisibility(View.VISIBLE);
            }
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
    			textView.setText(this.trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
    	}
    	else {
            if (heading != null) {
            	heading.setVisibility(View.GONE);
            }
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
    	}

    	heading = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.shoutcast_heading);
    	divider = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.shoutcast_line);
    	textView = (TextView) trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.shoutcast_text);
    	if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (heading != null) {
            	heading.setVisibility(View.VISIBLE);
            }
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
    			textView.setText(this.trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
    	}
    	else {
            if (heading != null) {
            	heading.setVisibility(View.GONE);
            }
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
    	}

    	heading = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.description_heading);
    	divider = trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.description_line);
    	textView = (TextView) trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.description_text);
    	if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (heading != null) {
            	heading.setVisibility(View.VISIBLE);
            }
			if (divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
    			textView.setText(this.trackInfoDescription);
				textView.setVisibility(View.VISIBLE);

    			// The saved scroll is applied in a posted runnable, after layout has given the
    			// description its height; scrolling earlier would be clamped to a shorter view.
    			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
    					net.mivorio.dev341420.app361163.R.id.scrollview);
    			if (scrollView != null) {
    				scrollView.post(new Runnable() {
    					@Override
    					public void run() {
    						scrollView.scrollTo(0, trackInfoScrollY);
    					}
    				});
    			}
			}
    	}
    	else {
            if (heading != null) {
            	heading.setVisibility(View.GONE);
            }
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
    	}
    }

    /**
     * Forgets the running fetch and its track without cancelling anything.
     */
    void clearTrackInfo() {
    	this.pendingTask = null;
    	this.trackItemPending = null;
    }

    /**
     * Puts the info dialog back at the top on its next redraw.
     */
    void ensureTrackInfoVisible() {
    	this.trackInfoScrollY = 0;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so menu state follows changes made through the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
        MenuItem item = menu.findItem(net.mivorio.dev341420.app361163.R.id.shuffle_mode);
        if (item != null) {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null) {
        		MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
        				? net.mivorio.dev341420.app361163.R.id.shuffle_mode_off
        				: net.mivorio.dev341420.app361163.R.id.shuffle_mode_on);
        		if (checkedItem != null) {
        			checkedItem.setChecked(true);
        		}
        	}
        }
        item = menu.findItem(net.mivorio.dev341420.app361163.R.id.repeat_mode);
        if (item != null) {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null) {
		        // OFF is the default, so any repeat mode not listed below checks the off entry.
		        int id = net.mivorio.dev341420.app361163.R.id.repeat_mode_off;
		        switch (getRepeatMode()) {
		        case ONE_TRACK:
		        	id = net.mivorio.dev341420.app361163.R.id.repeat_mode_single;
		        	break;
		        case ALL_TRACKS:
		        	id = net.mivorio.dev341420.app361163.R.id.repeat_mode_all;
		        	break;
		        default:
		        	break;
		        }
		        MenuItem checkedItem = subMenu.findItem(id);
		        if (checkedItem != null) {
		        	checkedItem.setChecked(true);
		        }
        	}
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group passed by requestRingtonePermission. On a grant,
     * setting the sound starts for the parked row with the matching RingtoneManager type; the
     * parked values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
    		String[] permissions, int[] grantResults) {
        
    	switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
    	}
    	permissionRequestCode = -1;
    	pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, coming back to the activity refreshes the ad and re-syncs the
     * list: an EXPANDED status triggers a new expansion, and a SAVED status reloads the file if it
     * is at most 86400000 ms, one day, old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

        	AdManager.refresh();

        	PlaylistStatus status = Audio43125_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                
            	loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the detail-dialog state, refresh-action flags and title text. Keys must match those
     * onCreate reads, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (this.trackItemPending != null) {
            outState.putParcelable("GettingTrackInfo", this.trackItemPending);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view at save time, since the field is
                // only updated here.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
		outState.putString("StatusText", statusText);
    }
  

    /**
     * Binds both services once per start cycle and registers three local receivers for playback,
     * ringtone and playlist-manager events. The playback UI is refreshed immediately; if the
     * service is not bound yet, that shows the stopped state until onServiceConnected refreshes
     * again.
     */
    @Override
    public void onStart() {
    	super.onStart();
        
        // The stored player type is re-read on every start, so a preference change made elsewhere
        // is picked up.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev341420.app361163.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and the START action
            // travels in the bind intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
            	// broadcastManager is set at the top of onCreate, which always runs before
            	// onStart.
            	this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
            	this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
            	this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is still writing or expanding it, stops the
     * cache sync, unbinds both services, unregisters all receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        
		if (this.playlistExpandable && !Audio43125_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }

        if (this.cacheTask != null) {
        	this.cacheTask.cancel(true);
        	this.cacheTask = null;
        }

        // A completed or pending binding is released here.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
        	this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
        	this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
        	this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped so that setTrackTitle and refreshPlaybackUi look the views up again after the
        // next start.
        this.titleView = null;
        this.seekBar = null;

        // Also clears a pending spinner request, so a stale one is not shown when the menu is
        // rebuilt.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; startSetRingtone needs that before
     * copying a sound out.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony being present; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * From API 23 (M) writing system settings needs a user grant checked with
     * Settings.System.canWrite; earlier versions have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	
		int nameId;
	   	switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = net.mivorio.dev341420.app361163.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = net.mivorio.dev341420.app361163.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = net.mivorio.dev341420.app361163.R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(nameId);
    }

    /**
     * Parks the group and row, then asks the user to allow writing system settings. OK opens the
     * system screen for this package with request code 50, handled in onActivityResult; cancel,
     * any other button or dismissal clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    	permissionRequestCode = requestCode;
    	pendingRingtoneType = ringtoneType;

    	showPermissionDialog(getString(net.mivorio.dev341420.app361163.R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                	
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show system "write settings" activity.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev341420.app361163"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // default sits above BUTTON_NEGATIVE, so any button other than OK also
                            // clears the parked request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                } , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Parks the group and row, then makes sure storage writing is granted. Without it the user
     * gets a rationale dialog or the system prompt, and onRequestPermissionsResult finishes the
     * job with the same request code; with it, setting the sound starts right away and the parked
     * values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
    	
    	permissionRequestCode = requestCode;
    	pendingRingtoneType = ringtoneType;
    	
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        		!= PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                showPermissionDialog(getString(net.mivorio.dev341420.app361163.R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                        	
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio43125.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, permissionRequestCode);
                                        break;
                                    }
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        } , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                // The group number is the permission request code, which
                // onRequestPermissionsResult uses to pick the ringtone type.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
            // Returns with the parked values kept, so the permission result can still find the
            // row.
            return;
        }
        // Start saving file.
        switch (requestCode) {
			case 1:
				startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
	   	
    	permissionRequestCode = -1;
    	pendingRingtoneType = -1;
    }

    /**
     * Checks in order for mounted storage, a playlist, a valid row, a non-live track and, for
     * ringtones only, telephony; then SetRingtoneService is started with the track, the playlist
     * folder and the type. Each failed check shows its own toast.
     */
    private void startSetRingtone(int selectedIndex, int ringtoneType) {
    	
    	if (isExternalStorageMounted()) {

    		AudioItem track = null;
    		if (playlist != null) {
		        if (playlist.isValidIndex(selectedIndex)) {
		            track = playlist.getItem(selectedIndex);
		        }
		        if (track != null) {
		        	if (!track.type.isLiveStream()) {
	        			// Only the phone ringtone needs telephony; notification and alarm sounds
	        			// can be set on a device without it.
	        			if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
			        		Intent intent = new Intent(this, SetRingtoneService.class);
			            	intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_ITEM", track);
			            	intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			            	intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			            	startService(intent);
	        			}
	        			else {
	        				Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        			}
		        	}
			        else {
			        	
			            Toast.makeText(this, getString(net.mivorio.dev341420.app361163.R.string.unable_to_set_live_stream, 
			            		getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			        }
		        } else {
		            Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
		    }
		    else {
		        Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
    	}
    	else {
	        Toast.makeText(this, getString(net.mivorio.dev341420.app361163.R.string.unable_to_set_no_external_storage, 
	        		getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
	}

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
		            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

    	new AlertDialog.Builder(this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, listener)
		        .setNegativeButton(android.R.string.cancel, listener)
		        .setOnCancelListener(cancelListener)
		        .create().show();
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file at the path
     * the cache service resolves.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with the playlist on a background thread: downloaded flags are
     * checked against files on disk, queued downloads are resumed when auto-download is on, and
     * playing, streaming or paused marks are moved to the service's current track. activity must
     * be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
    	
    	Audio43125 activity;
    	
	    @Override
	    protected final Object doInBackground(Object... params) {
	    	boolean updated = false;
	    	
	    	// Sync playlist to cache.
	    	
	        if (activity.playlist != null && activity.audioCacheService != null) {
			    boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
			    boolean kickOffDownloads = CacheSettings.isAutoCacheEnabled();
			    if (activity.audioService != null) {
			    	boolean playlistIsLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			    	// When the service holds another playlist, an empty item stands in as the
			    	// current track, so no row matches it.
			    	AudioItem track = playlistIsLoaded 
			    			? activity.audioService.getCurrentItem() : AudioItem.empty();
		            int playlistSize = activity.playlist.size();

	                // The loop checks isCancelled each step, so onStop's cancel ends a long scan
	                // early.
	                for (int idx = 0; idx < playlistSize && !isCancelled(); ++idx) {
				        AudioItem item = activity.playlist.getItem(idx);
				        if (item != null) {
				            String uri = item.uri;
			            	boolean useThis = item.matches(track);
			            	
					        if (activity.audioCacheService.hasItem(uri)) {

				            	CacheItem cache = activity.audioCacheService.getItem(uri);
				                if (cache.downloaded) {
				                	
				                	// If there's a downloaded local file,
				                	// make sure it's still there.
				                	
			                		if (!(autoCacheEnabled && activity.isCachedFilePresent(cache.fileName))) {
			                			activity.audioCacheService.setItem(uri, false);
			                			updated = true;
			                		}
				                }
				                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheEnabled && activity.isCachedFilePresent(cache.fileName)) {
					            		activity.audioCacheService.setItem(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
			                		updated = true;
			                	}

				            	CacheItem.CacheState state = cache.state;
			                	// Queued entries are re-requested only for downloadable, non-live
			                	// tracks.
			                	if (kickOffDownloads && state == CacheItem.CacheState.QUEUED) {

						            if (item.isDownloadable() && !item.type.isLiveStream()) {
	                                    activity.audioCacheService.requestDownload(item.uri);
	                                }
				            	}
				            	else if ((state == CacheItem.CacheState.PLAYING
				            			|| state == CacheItem.CacheState.STREAMING)
						    			&& (!playlistIsLoaded 
						    					|| !useThis)) {
	                                
 						        	activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
					        		updated = true;
				            	}
					        }

			            	// The service's current track gets STREAMING or PLAYING while it
			            	// plays, or PAUSED; a stopped service leaves its mark unchanged.
			            	if (playlistIsLoaded && useThis) {
					            if (activity.audioService.isPlaying()) {
						            if (activity.audioService.isStreaming()) {
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
							        	updated = true;
						            }
						            else {
	                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							        	updated = true;
						            }
					            } else if (activity.audioService.isPaused()) {
	                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
						        	updated = true;
					            }
			            	}
				        }
	                }
			    }
			    else {
		            int playlistSize = activity.playlist.size();

	                for (int idx = 0; idx < playlistSize && !isCancelled(); ++idx) {
				        AudioItem item = activity.playlist.getItem(idx);
				        if (item != null) {
				            String uri = item.uri;
					        if (activity.audioCacheService.hasItem(uri)) {

				            	CacheItem cache = activity.audioCacheService.getItem(uri);
				                if (cache.downloaded) {
				                	
				                	// If there's a downloaded local file,
				                	// make sure it's still there.
				                	
				                	if (!(autoCacheEnabled && activity.isCachedFilePresent(cache.fileName))) {
				                		activity.audioCacheService.setItem(uri, false);
				                		updated = true;
				                	}
				                }
				                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheEnabled && activity.isCachedFilePresent(cache.fileName)) {
					            		activity.audioCacheService.setItem(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
				                	updated = true;
				            	}
		            		}
			        	}
	                }
			    }
	    	}
			
	        return updated;
	    }

	    @Override
	    protected final void onCancelled() {
	    }

	    @Override
	    protected final void onPostExecute(Object result) {
        	// doInBackground returns a boolean, autoboxed, so this cast holds; rows are redrawn
        	// only when something changed and the task was not cancelled.
        	Boolean updated = (Boolean) result;
	        if (!this.isCancelled() && updated && activity.recyclerView != null) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	    }
	}

    /**
     * Hands a freshly loaded list to the service. If the service holds a different object of the
     * same playlist, the loaded list takes over the service's current track, found first by the
     * service's own index, then by item, then by uri, and the service's playback state. If the
     * service plays another playlist, nothing is changed.
     */
    private void sameAsLoaded(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // Find the service's current track in the loaded list.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service reports as current; otherwise the track is searched for in the
                    // loaded list.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = loadedList.indexOf(currentTrack);
                            if (index == -1) {
                                index = loadedList.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's cursor where it was.
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                loadedList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist. The buttons are looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	
    	boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.play);
        }
        if (playButton != null) {
        	if (showPause) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.pause);
        }
        if (pauseButton != null) {
        	if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
                pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved and can be
     * reapplied after recreation.
     */
    private void setTrackTitle(String text) {
    	this.statusText = text;
    	if (titleView == null) {
    		titleView = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(text);
    	}
    }

    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }

    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(text);
    	}
    }

    /**
     * A textColor of -1 means the primary text colour is taken from the toolbar theme attribute;
     * the secondary colour is derived from that theme as well. Play, pause, previous, next and
     * both time labels then get the main colour, and the shuffle and repeat indicators the
     * secondary one.
     */
    private void applyToolbarColors(int textColor) {
    	
    	if (textColor == -1) {
            final int themeAttr = ThemeUtils.resolveResourceId(this, 
            		net.mivorio.dev341420.app361163.R.attr.toolbar_theme);
            if (themeAttr != 0) {
                final Context themeRes = ThemeUtils.themedContext(this, themeAttr);
                this.themeColor = ThemeUtils.getPrimaryTextColor(themeRes);
            }
    	}
    	else {
    		this.themeColor = textColor;
    	}
		this.secondaryColor = this.themeColor;
        {
            final int themeAttr = ThemeUtils.resolveResourceId(this,
            		net.mivorio.dev341420.app361163.R.attr.toolbar_theme);
            if (themeAttr != 0) {
                final Context themeRes = ThemeUtils.themedContext(this, themeAttr);
                this.secondaryColor = ThemeUtils.getSecondaryColor(themeRes, this.themeColor);
            }
        }

        ImageView play = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.play);
        if (play != null) {
        	play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.pause);
        if (pause != null) {
        	pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

		TextView title = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.track_title);
		if (title != null) {
		    title.setTextColor(this.themeColor);
		}

		TextView time = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.time_current);
		if (time != null) {
		    time.setTextColor(this.themeColor);
		}

        ImageView prev = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.prev);
        if (prev != null) {
        	prev.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.next);
        if (next != null) {
        	next.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

		ImageView shuffle = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_shuffle);
		if (shuffle != null) {
	        shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
				
		ImageView repeat = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_repeat);
		if (repeat != null) {
	        repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.time_total);
		if (totalTime != null) {
		    totalTime.setTextColor(this.themeColor);
		}
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, shuffling each when turned
     * on, then updates the indicator, stores the mode name and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
        	playlist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
    	Playlist audioPlaylist = null;
    	if (audioService != null) {
        	audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
        	audioPlaylist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE) {
        		// The service's list is shuffled only when its order differs from the activity's.
        		// When both are the same object it has just been shuffled above, so it is not
        		// shuffled a second time.
        		boolean change = playlist != null 
        				? !audioPlaylist.hasSameOrder(playlist) : true;
        		if (change) {
        			audioPlaylist.shuffle();
        		}
        	}
        }
    	this.updateShuffleIndicator(mode);
    	SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("PLAYLIST_MODE", mode.name());
            	editor.commit();
            }
        }
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    /**
     * Sequential shows the plain shuffle icon in the secondary colour; shuffle keeps the current
     * icon and uses the main colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
	    ImageButton shuffle = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_shuffle);
	    if (shuffle != null) {
		    int color;
	    	switch (mode) {
	    	case SEQUENTIAL:
    			shuffle.setImageDrawable(this.getResources().getDrawable(
    					net.mivorio.dev341420.app361163.R.drawable.ic_shuffle_black_24dp));
    			color = this.secondaryColor;
	    		break;
	    	case SHUFFLE:
			    color = this.themeColor;
		        break;
	    	default:
    			shuffle.setImageDrawable(this.getResources().getDrawable(
    					net.mivorio.dev341420.app361163.R.drawable.ic_shuffle_black_24dp));
    			shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    			return;
	    	}
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * Applies the mode to the service and the activity playlist, updates the indicator and stores
     * the mode name so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
      	if (playlist != null) {
      		playlist.repeatMode = mode;
      	}
        this.updateRepeatIndicator(mode);
    	SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("REPEAT_MODE", mode.name());
            	editor.commit();
            }
        }
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    /**
     * Off shows the plain repeat icon in the secondary colour; one track shows the single-repeat
     * icon and all tracks the plain icon, both in the main colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
	    ImageView repeat = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_repeat);
	    if (repeat != null) {
	    	int color;
	        switch(mode) {
    	    case OFF:
	    		repeat.setImageDrawable(this.getResources().getDrawable(
	    				net.mivorio.dev341420.app361163.R.drawable.ic_repeat_black_24dp));
	    		color = this.secondaryColor;
                break;
            case ONE_TRACK:
	    		repeat.setImageDrawable(this.getResources().getDrawable(
	    				net.mivorio.dev341420.app361163.R.drawable.ic_repeat_one_black_24dp));
			    color = this.themeColor;
                break;
            case ALL_TRACKS:
	    		repeat.setImageDrawable(this.getResources().getDrawable(
	    				net.mivorio.dev341420.app361163.R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, 
                		net.mivorio.dev341420.app361163.R.attr.colorPrimary));
			    color = this.themeColor;
                break;
            default:
	    		repeat.setImageDrawable(this.getResources().getDrawable(
	    				net.mivorio.dev341420.app361163.R.drawable.ic_repeat_black_24dp));
	    		repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
	    		return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
	        if (this.toast == null) {
	            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (this.toast != null) {
	            this.toast.setText(message);
	            this.toast.show();
	        }
    	}
    }

    /**
     * True when the service holds the same playlist as the activity, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());

        return result;
    }

    /**
     * Redraws the control bar. With this playlist in the service it enables seeking, sets
     * duration, progress and times, fills an empty or no_track title, starts the once-per-second
     * progress loop while playing and installs the seek listener. Otherwise everything is reset to
     * 0:00 and no_track and the blink stops.
     */
    private void refreshPlaybackUi() {

    	this.seekBar = (SeekBar) findViewById(net.mivorio.dev341420.app361163.R.id.seekbar);
    	if (this.seekBar != null) {
	        if(this.audioService != null && isPlayingThisPlaylist()) {
	        	this.seekBar.setEnabled(true);
	            if (this.audioService.hasTrack()) {
	                this.seekBar.setMax(this.audioService.getDuration());
	                if (titleView == null || statusText == null 
	                		|| statusText.equals(getString(net.mivorio.dev341420.app361163.R.string.no_track))) {
	                	setTrackTitle(this.audioService.getNowPlayingText());
	                }
	                String timeString = "";
	                int currentPosition = this.audioService.getCurrentPosition();
	                // -1 means the position is unknown, so the bar and label show 0.
	                if(currentPosition != -1) {
	                    this.seekBar.setProgress(currentPosition);
	                    timeString = TimeFormatter.format(currentPosition);
	                }
	                else {
	                    this.seekBar.setProgress(0);
	                    timeString = "0:00";
	                }
	                setCurrentTimeText(timeString);
	                timeString = "";
	                int duration = this.audioService.getDuration();
	                if(duration != -1) {
	                	timeString = TimeFormatter.format(duration);
	                }
	                else {
	                	timeString = "0:00";
	                }
	                setTotalTimeText(timeString);
	                if (this.audioService.isPlaying()) {
	                	// Starts the progress loop; progressUpdater re-posts itself every 1000 ms
	                	// while the service keeps playing.
	                	seekBar.postDelayed(this.progressUpdater, 1000);
	                }
	            }
	            else {
	                this.seekBar.setProgress(0);
	            }
	            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    // Programmatic setProgress calls also arrive here with fromUser false and
	                    // are ignored, so only drags seek; the service is sought only if it holds
	                    // this playlist.
	                    if(fromUser && Audio43125.this.audioService != null) {
	                        if (isPlayingThisPlaylist()) {
	                        	Audio43125.this.audioService.seekTo(progress);
	                        }
	                        Audio43125.this.setCurrentTimeText(TimeFormatter.format(progress));
	                    }
	                }

	                @Override
	                public void onStartTrackingTouch(SeekBar seekBar) {

	                }

	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar) {

	                }
	            });
	            this.updatePlayPauseButtons(this.audioService.isPlaying());
	        }
	        else {
	        	this.seekBar.setEnabled(false);
	            this.seekBar.setProgress(0);
	            this.updatePlayPauseButtons(false);
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
	            setTrackTitle(getString(net.mivorio.dev341420.app361163.R.string.no_track));
	            this.stopBlinking();

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
	        }
    	}
    }

    /**
     * Polls the service once per second and re-posts itself only while playing, so the loop stops
     * on pause or stop and refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
	        if(Audio43125.this.audioService != null && Audio43125.this.seekBar != null) {
	            int currentPosition = Audio43125.this.audioService.getCurrentPosition();
	            if(currentPosition != -1) {
	                Audio43125.this.seekBar.setProgress(currentPosition);
		            setCurrentTimeText(TimeFormatter.format(currentPosition));
	            }
	            else {
	            	Audio43125.this.seekBar.setProgress(currentPosition);
		            setCurrentTimeText("0:00");
	            }
                if (Audio43125.this.audioService.isPlaying()) {
                	Audio43125.this.seekBar.postDelayed(Audio43125.this.progressUpdater, 1000);
                }
	        }
        }
    };

    /**
     * Stops the blink and leaves the time visible; it only acts once the time view has been found.
     */
    private void stopBlinking() {
        if(this.blinker != null) {
	        if (currentTimeView != null) {
	            this.blinker.stop();
	            currentTimeView.setVisibility(View.VISIBLE);
	        }
        }
    }

    /**
     * Moves the cursor to the row, hands the playlist to the service and sends a PLAY intent for
     * that index. The title view is dropped so it is looked up again. If the service is not bound
     * yet, the play intent also serves to bind; otherwise the UI is refreshed right away.
     */
    private void playTrack(int trackIndex) {
    	
    	if (this.playlist != null) {
    		this.playlist.setCurrentIndex(trackIndex);
    	}
        
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {

        	if (this.audioService != null) {
        		this.audioService.setPlaylist(this.playlist);
        		this.audioService.startIndex = 0;
        		this.audioService.setAutoStart(false);
	            Intent intent = new Intent(this.audioService.getPlayAction(),
	                    null, this, this.audioService.getClass());
	            intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", trackIndex);
	            startService(intent);
	    		titleView = null;

	            if (!this.serviceBound) {
	            	this.serviceBindRequested = true;
	                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	            }
	            else {
	            	refreshPlaybackUi();
	            }
        	}
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist starts the blink at once, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service holds a non-empty copy of the same playlist, the activity adopts the
            // service's object so both share one cursor and state; if the service has no tracks it
            // receives ours. A service playing another playlist is left as it is.
            if (playlist != null && audioService != null) {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		if (servicePlaylist != null && servicePlaylist.size() != 0) {
        			// Take the service's playlist, only if it is the same.
        			if (playlist.isSamePlaylist(servicePlaylist)) {
	        			playlist = servicePlaylist;
	        			audioService.startIndex = 0;
	                    audioService.setAutoStart(false);

	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			            if (adapter != null) {
			            	adapter.setPlaylist(servicePlaylist);
			            }
        			}
        		}
        		else {
	        		// Give the service our loaded playlist.
        			audioService.setPlaylist(playlist);
        			audioService.startIndex = 0;
                    audioService.setAutoStart(false);
        		}
		        // Deferred autoplay runs here when the service binds after the playlist was ready;
		        // refreshAdapter covers the reverse order.
		        if (autoPlayTrack >= 0) {
		            playTrack(autoPlayTrack);
		            autoPlayTrack = -1;
		        	startPlaybackPending = false;
		        }
		        else if (startPlaybackPending) {
		            playTrack(0);
		        	startPlaybackPending = false;
		        }
            }

            // Indicators are redrawn now because the mode fallbacks may read the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio43125_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio43125.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Asks the manager to load the saved JSON if it is at most age milliseconds old; the outcome
     * arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long age) {
        
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.action.LOAD",
                null, this, Audio43125_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio43125_playlist.json");
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Shows the progress action view on the refresh item, or, before the menu exists, flags the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
    	
        if(this.refreshMenuItem != null) {
        	MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
        	this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
        	MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Publishes the current playlist to the manager, then asks it to write the playlist to the
     * JSON file; the order matters, since the playlist is set before the SAVE intent goes out.
     */
    private void savePlaylist() {
        
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.action.SAVE",
                null, this, Audio43125_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio43125_playlist.json");
        
        Audio43125_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    /**
     * Clears the fetch state, then posts to the UI handler to close the progress dialog, fill the
     * trackInfo fields and open dialog 2. With stream info, the title adds the current song after
     * a blank line and the status block lists online state, listeners, peak, maximum and bitrate;
     * without it only the item title and description are shown.
     */
    void showTrackInfo(AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.trackItemPending = null;
        if (this.uiHandler != null) {
	    	final AudioItem theItem = item;
        	this.uiHandler.post(new Runnable() {
            	@Override
            	public final void run() {
			        removeDialog(3);

		            String description = "";
		            if (info != null && info != StreamInfo.empty()) {
		                String lineSep = System.getProperty("line.separator");
		                Audio43125.this.trackInfoTitle = info.getSongTitle()
		                        .length() > 0 ? theItem.title + lineSep + lineSep + info.getSongTitle() : theItem.title;
		                description = getString(info.online != 0 ? net.mivorio.dev341420.app361163.R.string.metadata_status_online :
		                    net.mivorio.dev341420.app361163.R.string.metadata_status_offline) + lineSep + 
		                    		getString(net.mivorio.dev341420.app361163.R.string.metadata_current_listeners, 
		                    	info.currentListeners, info.uniqueListeners) + lineSep + 
		                    	getString(net.mivorio.dev341420.app361163.R.string.metadata_peak_listeners, 
		                    	info.peakListeners) + lineSep + 
		                    	getString(net.mivorio.dev341420.app361163.R.string.metadata_max_listeners, 
		                    	info.maxListeners) + lineSep + 
		                    	getString(net.mivorio.dev341420.app361163.R.string.metadata_bitrate, 
		                    	info.bitrate);
		            } else {
		                Audio43125.this.trackInfoTitle = theItem.title;
		            }

		            Audio43125.this.trackInfoShoutcast = description;
		            Audio43125.this.trackInfoArtist = "";
		            Audio43125.this.trackInfoAlbum = "";
		            Audio43125.this.trackInfoYear = "";
		            Audio43125.this.trackInfoDescription = theItem.description;
		            Audio43125.this.trackInfoScrollY = 0;
		            Audio43125.this.showingTrackInfo = true;
		            Audio43125.this.showDialog(2);

		            isNewBadHtml(theItem.uri);
	        }});
        }
    }

    /**
     * True for a non-null uri different from the last recorded bad one; for example, with
     * lastBadHtml null any non-null uri returns true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Dialog 2 inflates the detail layout and keeps it in trackInfoView for updateTrackInfoViews;
     * OK or cancel marks it closed. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the fetch and removes the dialog, so a fresh one is built next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;
        
        switch (id) {
        
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev341420.app361163.R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
            		.setView( trackInfoView )
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio43125.this.showingTrackInfo = false;
                        }
                    }) .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio43125.this.showingTrackInfo = false;
                        }
                    }) .create();
            break;

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(this.getString(net.mivorio.dev341420.app361163.
						R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                @Override
		                public final void onCancel(DialogInterface dialog) {
			if ( pendingTask != null ) {
				pendingTask.cancel(true);
				pendingTask = null;
				trackItemPending = null;
                                removeDialog(3);
			}
		}
		                });
				result = pd;
			break;

		default:
			result = super.onCreateDialog(id);
			break;
        }
        return result;
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list is adopted, a failed
     * load triggers an expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            
            if ("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
	            // Same-as-playing is decided against the old local playlist before it is replaced;
	            // a service with no playlist counts as the same.
	            boolean isSameAsPlaying = Audio43125.this.audioService != null;
	            
            	if (isSameAsPlaying) {

        			Playlist servicePlaylist = Audio43125.this.audioService.getPlaylist();
        			isSameAsPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
            	}
	            
	            Playlist.RepeatMode repeat = Audio43125.this.getRepeatMode();
	            Playlist.ShuffleMode shuffle = Audio43125.this.getShuffleMode();

	            Playlist loadedList = Audio43125_PlaylistManager.getCurrentPlaylist();
	            if (loadedList != null) {
	            	
	                // Assign it locally.
	            	playlist = loadedList;

	            	// Apply modes and save.
	                
	            	playlist.repeatMode = repeat;
	                // Modes are read before the replacement and then applied, so the user's
	                // choices carry over to the loaded list.
	                playlist.shuffleMode = shuffle;
	                Audio43125.this.sameAsLoaded(playlist);
	                Audio43125.this.refreshAdapter();
	                Audio43125.this.updateShuffleIndicator(Audio43125.this.getShuffleMode());
	                Audio43125.this.updateRepeatIndicator(Audio43125.this.getRepeatMode());
	                // Writes the list back with its modes applied.
	                Audio43125.this.savePlaylist();
	                if (isSameAsPlaying) {
	                	// This is the same list as playing. Assign it to the service.
                        Audio43125.this.audioService.setPlaylist(playlist);
                		Audio43125.this.audioService.startIndex = 0;
	                }
	                
	                Audio43125.this.refreshPlaybackUi();
    	            // If the service is paused on this list, the blink starts as it would on a
    	            // Paused broadcast.
    	            if (Audio43125.this.audioService != null && isPlayingThisPlaylist()
    	                    && Audio43125.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                    if (Audio43125.this.blinker != null) {
	                        Audio43125.this.blinker.start();
	                    }
    	            }
	            }
	        }
	        
            else if ("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                Audio43125.this.expandPlaylist();
            }
            
            else if ("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

	            boolean isSameAsPlaying = Audio43125.this.audioService != null;
	            
            	if (isSameAsPlaying) {

        			Playlist servicePlaylist = Audio43125.this.audioService.getPlaylist();
        			isSameAsPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
            	}
	            
	            Playlist.RepeatMode repeat = Audio43125.this.getRepeatMode();
	            Playlist.ShuffleMode shuffle = Audio43125.this.getShuffleMode();

	            Playlist loadedList = Audio43125_PlaylistManager.getCurrentPlaylist();
	            if (loadedList != null) {
	            	
	                // Assign it locally.
	            	playlist = loadedList;

	            	// Apply modes.
	                
	                playlist.repeatMode = repeat;
	                playlist.shuffleMode = shuffle;
	                Audio43125.this.sameAsLoaded(playlist);
	                Audio43125.this.refreshAdapter();
	                Audio43125.this.updateShuffleIndicator(Audio43125.this.getShuffleMode());
	                Audio43125.this.updateRepeatIndicator(Audio43125.this.getRepeatMode());
	                if (isSameAsPlaying) {
	                	// This is the same list as playing. Assign it to the service.
                        Audio43125.this.audioService.setPlaylist(playlist);
                		Audio43125.this.audioService.startIndex = 0;
	                }
	            }
	            
	            Audio43125.this.hideRefreshAction();
	        }
            
            else if ("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        }
	        
            else if ("net.mivorio.dev341420.app361163.Audio43125.PlaylistManager.broadcast.ERROR".equals(action)) {
            	
                String reasonString = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS");
                if (reasonString != null) {
                	// valueOf needs an exact PlaylistStatus constant name; only ERROR_EXPANDING
                	// changes the UI, by hiding the spinner.
                	PlaylistStatus status = PlaylistStatus.valueOf(reasonString);
                	switch (status) {
                	case ERROR_EXPANDING:
                		Audio43125.this.hideRefreshAction();
                		break;
                	default:
                		break;
                	}
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            
            if ("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	
            }
            
            else if ("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR".equals(action)) {
            	
            }
        }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
	    }
	}

    /**
     * Updates the control bar from playback broadcasts, ignoring them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            int position;
            
            if ( !isPlayingThisPlaylist() ) 
            {
            	return;
            }
            
            if ("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing already shows the pause button and resets progress, so the bar
                    // responds before audio starts.
                    case Preparing:
            	    	if (Audio43125.this.audioService != null) {
            	    		setTrackTitle(Audio43125.this.audioService.getNowPlayingText());
            	    	}
                        Audio43125.this.updatePlayPauseButtons(true);
                        Audio43125.this.stopBlinking();
                        if (Audio43125.this.seekBar != null) {
                        	Audio43125.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio43125.this.refreshPlaybackUi();
                       	Audio43125.this.updatePlayPauseButtons(true);
                        Audio43125.this.stopBlinking();
                        break;
                    // Paused shows play and makes the current time blink.
                    case Paused:
                        Audio43125.this.updatePlayPauseButtons(false);
                        if (Audio43125.this.blinker != null) {
                            Audio43125.this.blinker.start();
                        }
                        break;
                    // Stopped resets the bar and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
            	    	if (Audio43125.this.seekBar == null) {
            	    		Audio43125.this.seekBar = (SeekBar) findViewById(net.mivorio.dev341420.app361163.R.id.seekbar);
            	    	}
            	    	if (Audio43125.this.seekBar != null) {
            	    		Audio43125.this.seekBar.setProgress(0);
            	    	}
                        setCurrentTimeText("0:00");
                        Audio43125.this.updatePlayPauseButtons(false);
                        Audio43125.this.stopBlinking();
            	    	if (statusText != null && 
            	    			!statusText.equals(getString(
            	    					net.mivorio.dev341420.app361163.R.string.no_track))) {
                    		setTrackTitle("");
            	    	}
                	    break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing-row highlight follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is attached, that is after
                // refreshPlaybackUi has found it.
                if (Audio43125.this.seekBar != null) {
                    position = intent.getIntExtra("net.mivorio.dev341420.app361163.extra.SEEK_POSITION", 0);
                    Audio43125.this.seekBar.setProgress(position);
		            setCurrentTimeText(TimeFormatter.format(position));
            	}
            }
            else if ("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.NOW_PLAYING_TEXT");
                
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, so a stopped player
                // does not show a stale track.
                if (npText != null && npText.length() != 0) {
                    if (Audio43125.this.audioService != null
                    		&& Audio43125.this.audioService
                    				.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio43125.this.statusText != null
                            && !statusText.equals(getString(
                            		net.mivorio.dev341420.app361163.R.string.no_track))) {
            	    	npText = "";
            	    }
                }
                else {
                    npText = getString(net.mivorio.dev341420.app361163.R.string.no_track);
                }
		    	setTrackTitle(npText);
            }
            else if ("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev341420.app361163.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in place of the track title.
                String message = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.ERROR_MESSAGE");
                if (message != null) {
			    	setTrackTitle(message);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
		getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the action in the group id and the row position as the item
     * id, which is the layout onContextItemSelected expects. The ringtone entry also needs
     * telephony; cache entries depend on the track and on whether it is the current one.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

        	AudioItem item = playlist.getItem(position);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
            	menu.add(6, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_track_info);
        	}
        	else {
        		menu.setHeaderTitle(net.mivorio.dev341420.app361163.R.string.audio_context_menu_title);
        	}
        	if (showRingtoneOption && hasTelephony()) {
            	menu.add(1, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_ringtone);
        	}
        	if (showNotificationOption) {
            	menu.add(2, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_notification_sound);
        	}
        	if (showAlarmOption) {
            	menu.add(3, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_alarm_sound);
        	}
        	if (showShareOption) {
            	menu.add(4, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_share);
        	}

        	// The offline cache's items, for tracks that can be downloaded, by their cache state.
        	PlaylistAdapter.addCacheItems(menu, position, item, audioCacheService, playlist.isCurrentIndex(position));
        }
    }

    /**
     * Sets up views, restores saved state, reads autoplay from the intent and chooses how the
     * playlist is obtained; the broadcast manager is set first because onStart registers receivers
     * with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    	
        setToolbarTitle(net.mivorio.dev341420.app361163.R.string.Audio43125_activity_title);

        ViewStub cabStub = (ViewStub) findViewById(net.mivorio.dev341420.app361163.R.id.music_controls);
        if (cabStub != null) {
        	cabStub.setLayoutResource(net.mivorio.dev341420.app361163.R.layout.music_controls);
        	// NO_ID lets the inflated root keep the id from its own layout instead of taking a new
        	// one from the stub.
        	cabStub.setInflatedId(ViewStub.NO_ID);
            View view = cabStub.inflate();
            if (view == null) {
            	cabStub.setVisibility(View.GONE);
            }
        }
        
        if (this.playButton == null) {
        	this.playButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.play);
        }
        if (this.playButton != null) {
        	this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
        	this.pauseButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.pause);
        }
        if (this.pauseButton != null) {
        	this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.prev);
        if (prev != null) {
        	prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.next);
        if (next != null) {
        	next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_shuffle);
        if (shuffle != null) {
        	shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_repeat);
        if (repeat != null) {
        	repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(net.mivorio.dev341420.app361163.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (appNameResId == -1) {
        	appNameResId = AppNameProvider.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
        	restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.showingTrackInfo = restoringTrackInfo;
        	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	// A parked track means a fetch was running when the activity was destroyed, so the
        	// dialog is treated as being restored too.
        	this.trackItemPending = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackItemPending != null) {
            	restoringTrackInfo = true;
            }
        	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
            	setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
	        this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
	    this.startPlaybackPending = false;

        // If the manager is not already working on this playlist, the path is chosen here;
        // otherwise the running job's broadcast will deliver the list.
        if (!Audio43125_PlaylistManager.isLoadingOrExpanding(this)) {
            
	        this.playlistExpandable = Playlist.isExpandable(this, 
	        		net.mivorio.dev341420.app361163.R.array.Audio43125_track_types, 
	        		net.mivorio.dev341420.app361163.R.array.Audio43125_track_files);
	        
            if (this.playlistExpandable) {
            	
                this.needRefreshAction = true;
                
                // Load the saved playlist; if that fails, the playlist receiver expands it.
                long age = this.showingTrackInfo || restoringTrackInfo 
                		? 0
                		: 86400000L; 

                loadPlaylist(age);
            }
            else {
            	// A non-expandable playlist is built synchronously from the resource arrays, with
            	// the same id and current modes as the expand path, and shown at once.
            	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
            			this);
        		playlistExpander.id = "Audio43125/playlist_1";
        		
        		playlistExpander = playlistExpander.withResources(this, 
                		net.mivorio.dev341420.app361163.R.array.Audio43125_track_files,
                		net.mivorio.dev341420.app361163.R.array.Audio43125_track_titles,
                		net.mivorio.dev341420.app361163.R.array.Audio43125_track_descriptions,
                		net.mivorio.dev341420.app361163.R.array.Audio43125_track_types);

	            playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        		playlistExpander.shuffleMode = getShuffleMode();
        		playlistExpander.repeatMode = getRepeatMode();
        		playlistExpander.className = getClass().getName();
                
                this.playlist = playlistExpander.build();
                
                this.refreshAdapter();
            }
        }
        else {
        	// With the manager busy, the flags are recomputed only on a fresh start, since saved
        	// state already restored them; an expansion in progress shows the spinner.
        	if (savedInstanceState == null) {
		        this.playlistExpandable = Playlist.isExpandable(this, 
		        		net.mivorio.dev341420.app361163.R.array.Audio43125_track_types, 
		        		net.mivorio.dev341420.app361163.R.array.Audio43125_track_files);
	            this.needRefreshAction = this.playlistExpandable;
        	}

	        if (Audio43125_PlaylistManager.isExpanding(this)) {
	    		this.showRefreshAction();
	        }
        }
        
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        setVolumeControlStream(3);

        AdManager.loadContentAd(this, 
        		(LinearLayout) findViewById(net.mivorio.dev341420.app361163.R.id.contentAdLayout));

        // Get the current display rotation.
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display!=null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive its colours from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        this.applyToolbarColors(-1);
    }
}
