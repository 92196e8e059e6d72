/*
 * Presents an audio playlist screen with transport buttons, a seek bar, shuffle and repeat toggles
 * and a context menu of per-track actions. The activity binds to AudioService and
 * AudioCacheService in onStart and releases both, along with its three local broadcast receivers,
 * in onStop. The playlist comes either straight from string-array resources or from
 * Audio127631_PlaylistManager, which loads, expands and saves it in a service and reports back by
 * broadcast. Each reported list replaces the shared playlist field and is pushed into the audio
 * service. Playback commands go out as service intents, and the service's state broadcasts drive
 * the controls and list redraws.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click listener for the player buttons, its own row-click listener and
 * its own row context-menu builder for PlaylistAdapter. The playlist field is the one list shared
 * by the adapter, the cache sync task and, when they match, the audio service.
 */
public class Audio127631 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Information about this screen
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppNameProvider, and the share
     * captions use it for the app-name fallback text.
     */
    int appNameResId = -1;

    // Pending ringtone request while waiting for permissions
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingItemId carry a ringtone request (code 1, 2 or 3 plus a track
     * index) across the permission dialogs and the settings screen; -1 in either means nothing is
     * pending, and every exit path resets both.
     */
    private int pendingItemId = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Members used for the player controls
    private TextView titleView = null;
    /**
     * Looked up lazily by setCurrentTime; the blink timer toggles its visibility while playback is
     * paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again by updateSeekBar on every call and nulled in onStop, so a restarted activity
     * never uses a stale view.
     */
    private SeekBar seekBar;
    /**
     * Only written by onToolbarSwatchReady when it receives a real seed colour, and then used as
     * the player block background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several callers
     * compare it with the R.string.no_track text to decide whether a title may be overwritten, and
     * it survives recreation through the instance state.
     */
    private String statusText;
    /**
     * One Toast is reused so that quick mode changes replace the shown text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors overwrites it when it gets a seed colour or resolves a
     * toolbar theme.
     */
    private int iconColor = -1 & ~(1 << 29);
    /**
     * Recomputed from iconColor on every applyThemeColors call and used to tint the shuffle and
     * repeat indicators in their off state.
     */
    private int accentColor = -1 & ~(1 << 29);

    // Members used for playback
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is issued. onStart binds only when neither this nor
     * serviceBound is set, and onStop unbinds when either is set, so the connection is never bound
     * twice.
     */
    private boolean bindInProgress = false;
    /**
     * The bound service instance; null before onServiceConnected and after onDestroy, which is why
     * nearly every use is guarded.
     */
    private AudioService audioService;

    /**
     * These flags gate both the context-menu entries offered in onCreateItemContextMenu and the
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the next blink tick will apply; it flips on every tick so the time alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created as a field while the activity is constructed on the main thread, so runnables posted
     * to it run on the UI thread; background track-info results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by the next onPause.
     */
    private boolean configurationRetained;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // On connection the controls are synced first, then the service and the activity reconcile
        // their playlists, then any auto-play request is honoured.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a holder of the service; if its get() yields null, audioService
            // stays null and the guarded steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Runs first so the seek bar, times and title reflect a track the service was already
            // playing, or fall back to the no-track state if it plays some other list.
            updateSeekBar();

            // A Paused broadcast may have been missed while unbound, so blinking is restarted here
            // when the service is paused on this list.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // Did the list load earlier while the service was unavailable?
            if (playlist != null && audioService != null) {
                // Three cases: the service has no list, so it takes ours without starting; it has
                // the same list, so the activity adopts the service's copy to share its current
                // index and state; or it has another list, which is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Resetting startIndex and turning auto start off hands the list over without
                    // beginning playback.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist: use the copy held by the service
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter still points at the old list object, so it must be repointed
                    // after the field changes.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over a pending play-from-start
                // request. Both are cleared once used, so reconnecting does not replay them; this
                // only runs once a playlist exists, and refreshList covers the other order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn now that the service can be consulted by the mode getters.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and playTrack uses
            // serviceBound to decide whether to bind again.
            serviceBound = false;
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id: the transport buttons talk to the service, the indicator
        // buttons change modes.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the whole list to the service and starts at the list's current index, or
            // 0 with no list, with player type 0. Nothing happens before the service is connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves itself; otherwise only the local current
            // index moves and the rows redraw, without starting any playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, and the message becomes a toast via
            // setShuffleMode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announcing
            // the new mode in a toast.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The null check covers ticks that arrive before the time view has been looked up;
            // stopBlinking later forces the view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Handling for the seek bar
    private Runnable progressUpdater = new Runnable() {
        // Re-arms itself every 1000 ms while the service is playing; once playback pauses or stops
        // the loop ends, and updateSeekBar starts it again.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // The service reports -1 when it has no position; the bar gets -1, which ProgressBar
            // clamps to its minimum, and the time shows 0:00.
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A request to start track 0 once both the list and the service are ready; refreshList and
     * onServiceConnected consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheApi pendingCacheItem;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each cache connection opens the shared cache store, folds in the activity-specific store,
     * then reconciles the list rows with the cache in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // selectFile runs before mergeAndDelete, so the merge works against "audio_cache.dat"
            // as the selected store.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio127631_cache.dat");
            // A fresh task per connection; the task reads the activity's fields directly, so
            // activity must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio127631.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingCacheItem is dropped with the connection; cacheService itself keeps its last
            // reference.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
        }

    }

    /**
     * Local broadcasts stay inside the app process; all three receivers below are registered on
     * this manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * when null, onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives state broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles state, position, now-playing text and error broadcasts from the audio service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service plays this activity's list, so
            // playback started from another screen never moves these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold the exact name of a PlaybackState constant, because
                // valueOf rejects anything else with an exception.
                String value = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Playing re-syncs the seek bar, which restarts the progress loop, shows the
                    // pause button and stops blinking.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped: {
                        // The seek bar may be null after onStop nulled it, so it is looked up
                        // again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track text, so
                        // that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the position to zero for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the per-row play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry milliseconds in SEEK_POSITION; TimeFormatter turns
                // them into the displayed time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev341420.app361163.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // A missing or empty text becomes the no-track text. While the service is stopped
                // and a real title is shown, the title is blanked instead, so a late text update
                // cannot bring back a stopped track's name.
                String musicMetadata = intent
                        .getStringExtra("net.mivorio.dev341420.app361163.extra.NOW_PLAYING_TEXT");
                if (musicMetadata == null || musicMetadata.length() == 0) {
                    musicMetadata = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    musicMetadata = "";
                }
                setTrackTitle(musicMetadata);
            } else if ("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev341420.app361163.broadcast.ERROR".equals(action)) {
                // Errors with a message replace the track title; without a message nothing
                // changes.
                String message = intent
                        .getStringExtra("net.mivorio.dev341420.app361163.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio127631.this.setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the current track
     * and playback state when the service is playing a compatible playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // When the service has no list, the new one is handed over directly below with no index or
        // state to carry.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Comparison state is prepared before the identity and playlist comparisons that
            // follow.
            Playlist.prepareCompare();
            // If the service still holds the activity's previous list object, the new list is
            // handed over without re-indexing; only the playback state is copied.
            if (!servicePlaylist.isSameObject(playlist)) {
                // A service playing a different list is left untouched, so loading this screen
                // never takes over another screen's playback.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Find the current track in the new playlist
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if the item at that index is the one
                // playing. Otherwise the playing item is searched in the new list, first as an
                // item, then by URI; for example, playing item found at 5 after reordering gives
                // index 5.
                if (trackIndex == -1 ||
                        !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        trackIndex = newPlaylist.indexOf(current);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // A -1 from both searches leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The new list takes the service's playback state so its rows draw the correct play
            // icons.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // startIndex 0 hands the list over without choosing a start track.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Receives load, expand, save and error results from Audio127631_PlaylistManager and swaps the
     * new list in.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean handleSyncToPlaylist;
            String action = intent.getAction();

            // handleSyncToPlaylist is computed before the swap, against the old list, so the
            // service is given the new list only if it had none or was playing this screen's list.
            if ("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Do we need to hand the loaded playlist to the service?
                handleSyncToPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap, so the freshly loaded list inherits the current
                // settings instead of whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the new data but keep the settings
                Playlist managerPlaylist = Audio127631_PlaylistManager.getCurrentPlaylist();
                // The manager passes the list through its static getter; a null there means
                // nothing is replaced.
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    // Preserve original settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is synced, the adapter repointed, the indicators
                    // redrawn, then the list saved with the carried-over modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes back the list with this screen's repeat
                    // and shuffle modes applied.
                    savePlaylist();

                    // Applied after syncServicePlaylist, so the service ends up with the new list
                    // even when the sync returned early.
                    if (handleSyncToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the list from resources, which ends in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion follows the same swap as a load but skips savePlaylist, because the
                // expand request asked the manager to save after expanding.
                handleSyncToPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use the new data but keep the settings
                Playlist managerPlaylist = Audio127631_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    // Preserve original settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handleSyncToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden even when no list came back, so it cannot spin
                // forever.
                hideRefreshItem();
            } else if ("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // by hiding the spinner.
                String message = intent
                        .getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
    }

    /**
     * Checks run in order: mounted external storage, a list, a valid index, a non-live item and,
     * for ringtones only, a phone radio. Each failure shows a toast and stops; success hands the
     * work to SetRingtoneService.
     */
    private void setRingtone(int track, int type) {
        final int trackIndex = track;
        final int ringtoneType = type;

        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast
                    .makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to copy, so they are refused for every sound type.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed on devices without telephony; only ringtones
        // need a phone radio.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder and the RingtoneManager type; it
        // reports back with RINGTONE_SET or ERROR broadcasts.
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        i.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(i);
    }

    // Members for support of the playlist
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the resource tracks must be expanded by the manager; it
     * chooses between loading through the manager and building directly, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Running CacheSyncTask; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The in-flight track-info task; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Used to save and restore the first fully visible row across stops.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item, kept so the spinner can be attached later; null when the menu has no
     * refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it and
     * it survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set when the list is expandable.
     */
    private boolean needRefresh;
    /**
     * Track index from the launching intent to play once list and service are ready; -1 means
     * none.
     */
    private int autoPlayTrack = -1;

    // Track info
    boolean showingTrackInfo = false;
    /**
     * Item whose info is being fetched or about to be; onPrepareDialog for GETTING_DIALOG reads
     * it, and it is saved under GettingTrackInfo so a recreated activity can resume.
     */
    AudioItem pendingItem;
    /**
     * A URI for which hasNewHtml answers false, so stream info is not fetched for it again; saved
     * and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track-info dialog, captured on save and reapplied after the description
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings back the track-info dialog; showTrackInfo and the fetch callbacks fill them,
     * updateTrackInfoViews renders them and the instance state keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated each time onCreateDialog builds the info dialog, so updateTrackInfoViews always
     * fills the current dialog.
     */
    private View trackInfoView;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio127631_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Null or empty messages are ignored; otherwise the single shared toast gets new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending ringtone request and explains the write-settings requirement. OK opens
     * the system screen, whose return arrives in onActivityResult with request code 50; any other
     * button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int targetRequestCode, final int trackId) {
        pendingRequestCode = targetRequestCode;
        pendingItemId = trackId;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The data URI names this package so the settings screen opens on
                                // this app's own toggle.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev341420.app361163"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // The cases fall through, so cancel, the neutral button and
                                // anything else all clear the pending request.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * The request code doubles as the sound type (1 ringtone, 2 notification, 3 alarm), so
     * onRequestPermissionsResult knows which sound to set. With the permission already granted the
     * sound is set at once and the pending state cleared.
     */
    private void requestStoragePermission(final int targetRequestCode, final int trackId) {
        pendingRequestCode = targetRequestCode;
        pendingItemId = trackId;
        // Without the permission, either a rationale dialog precedes the system request or the
        // request is made straight away; the result comes back in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio127631.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // The request code sent to the system is the target code itself, matching the
                // cases in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, targetRequestCode);
            }
        } else {
            // We can do this
            switch (targetRequestCode) {
                // Codes 1, 2 and 3 are the same values used as context-menu groups and permission
                // request codes.
                case 1: {
                    setRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // The request is complete, so nothing must remain pending for a later result callback.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * statusText is stored before the view lookup, so the intended title is remembered even while
     * the layout lacks a title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Pause shows only when asked to show playing and the service plays this list; in every other
     * case play shows. For example, a Playing broadcast while another list plays would still show
     * the play button, but that receiver returns early anyway.
     */
    private void updatePlayPauseButtons(boolean showAsPlaying) {
        // Are we playing Audio127631?
        boolean playingAudio127631 = false;
        if (showAsPlaying && isPlayingPlaylist()) {
            playingAudio127631 = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playingAudio127631 ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playingAudio127631 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Besides stopping the timer, the time is forced visible, because the last tick may have left
     * it hidden.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Name for analytics events
    private static final String EVENT_TYPE_AUDIO = "Audio";

    /**
     * Builds "audio_event" from the lowercased event type plus a fixed suffix.
     */
    private static String getEventName() {
        return EVENT_TYPE_AUDIO.toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A seed of -1 means no seed colour, leaving the player block background unchanged; the swatch
     * then drives the icon and indicator tints through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int seedColor, int swatchColor) {
        if (seedColor != -1) {
            toolbarColor = seedColor;
            LinearLayout playerBlock = (LinearLayout) findViewById(R.id.music_controls);
            if (playerBlock != null) {
                playerBlock.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the content ad into its layout once the base class signals the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both buttons are looked up lazily, in onCreate or in updatePlayPauseButtons, whichever runs
     * first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Setup order: inflate the player controls, wire the buttons, build the list view, restore
     * saved state, then obtain the playlist, either directly from resources or through the
     * playlist manager.
     */
    @Override
    public void onCreate(Bundle icicle) {
        ImageButton prevButton;
        ImageButton nextButton;
        ImageButton shuffleButton;
        ImageButton repeatButton;
        ViewStub viewStub;

        super.onCreate(icicle);

        // Enable object to send out notifications
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio127631_activity_title);

        // The player controls live in a ViewStub; setInflatedId(-1) is View.NO_ID, so the inflated
        // layout keeps its own root id, and a failed inflate hides the stub.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields may already be set, so they are looked up only when still
        // null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required: it is used without a null check here and in several later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; recreation creates a new instance, so this runs again then.
        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        // Whether track info was showing or being fetched before the activity was recreated
        boolean trackInfoRestored = false;
        // Keys read here mirror those written in onSaveInstanceState; a pending fetch also counts
        // as restored track info, which changes the load below.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            trackInfoRestored = showingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was underway, so its dialog state is treated as
            // restored.
            if (pendingItem != null) {
                trackInfoRestored = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before any service connection refreshes it.
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh spinner request, the refresh menu entry and
            // the chosen loading path.
            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Get track to play when we're done
        Intent dataIntent = getIntent();
        // AutoPlayTrack defaults to -1, meaning no track requested.
        if (dataIntent != null) {
            autoPlayTrack = dataIntent.getIntExtra("AutoPlayTrack", -1);
            dataIntent.getBooleanExtra("fromNotification", false);
        }

        // Initialize initial state of this activity
        autoPlayPending = false;

        // If the manager is already loading, a second request is skipped and only the spinner
        // state is restored.
        if (!Audio127631_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio127631_track_types, R.array.Audio127631_track_files);

            // Expandable lists load the saved file with a maximum age of 86400000 ms, one day;
            // when track info was showing or being fetched the age passed is 0 instead.
            if (playlistExpandable) {
                // Start things processing in the background
                needRefresh = true;

                // Load the saved playlist
                loadPlaylist(!showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same fixed id is used by expandPlaylist, so lists built either way carry
                // identical ids.
                expander.id = "Audio127631/playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio127631_track_files, R.array.Audio127631_track_titles,
                        R.array.Audio127631_track_descriptions, R.array.Audio127631_track_types);
                // The built list takes the current shuffle and repeat modes and this class's name
                // before it replaces the field.
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                Playlist loadingPlaylist = resourceExpander.build();
                playlist = loadingPlaylist;
                refreshList();
            }
        } else {
            // We're loading. Show the progress
            if (icicle == null) {
                // On a fresh start the expandable flag must be computed here; on recreation it
                // came from the saved state.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio127631_track_types, R.array.Audio127631_track_files);
                needRefresh = playlistExpandable;
            }

            // Is the list being expanded? In that case we want to bring back the progress icon.
            if (Audio127631_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If we have a content ad, show it
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display can be missing, in which case lastRotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialog ids passed to showDialog; GETTING_DIALOG shows progress while track info
     * loads, TRACK_INFO_DIALOG shows the result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_DIALOG = 3;
    /**
     * Bundle keys shared by onSaveInstanceState and the matching reads in onCreate.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Builds each managed dialog once; onPrepareDialog fills or starts work for it every time it
     * is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so updateTrackInfoViews can refill it on each
                // showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or cancel clears the flag, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GETTING_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item;
                        // removeDialog makes the next request build a fresh dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * For artist, album, year, stream status and description, the heading, divider and text are
     * shown only when the value is non-empty and hidden otherwise; the title falls back to the
     * no-title text.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView textView;
            View view;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String val = getString(R.string.track_has_no_title);
                // An empty title counts as missing, like null.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    val = trackInfoTitle;
                }
                textView.setText(val);
            }
            textView = null;

            view = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // The heading and divider go with the text, so an absent field leaves no empty section
            // behind.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = null;
            lineView = null;
            textView = null;

            view = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = null;
            lineView = null;
            textView = null;

            view = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = null;
            lineView = null;
            textView = null;

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = null;
            lineView = null;
            textView = null;

            view = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the dialog has laid out the
                    // newly set description; earlier, the scroll view has no content height to
                    // scroll.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Forgets the task and item without cancelling the task.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * The next display of the info dialog starts at the top.
     */
    void ensureTrackInfoVisible() {
        trackInfoScrollY = 0;
    }

    /**
     * Showing TRACK_INFO_DIALOG refills its views; showing GETTING_DIALOG starts the right fetch
     * for pendingItem: stream info for live streams, asset metadata for bundled files, file
     * metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // A stale dialog restored while the flag is clear is left unfilled.
            if (!showingTrackInfo) {
                return;
            }
            updateTrackInfoViews();
        } else if (id == GETTING_DIALOG) {
            final AudioItem item = pendingItem;
            // No item to fetch means the progress dialog is dismissed through the posted error
            // runnable.
            if (item == null) {
                if (handler == null) {
                    return;
                }
                handler.post(new Audio127631ErrorRunnable(this));
                return;
            }

            // Live streams query stream info only when hasNewHtml allows it; otherwise the dialog
            // shows the item's own data with empty stream info.
            if (item.type.isLiveStream()) {
                if (hasNewHtml(item.uri)) {
                    DataTask.Listener loadListener = new Audio127631TrackInfoListener(this, item);
                    pendingItem = item;
                    DataTask theTask = new DataTask(loadListener);
                    currentTask = theTask;
                    String[] args = new String[1];
                    args[0] = item.uri;
                    theTask.execute(args);
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
                return;
            }

            pendingItem = item;
            // The same callback receives the result for both the asset and file tasks.
            TrackInfoCallback loadListener = new Audio127631TrackInfoCallback(this, item);

            // Assets are opened through the AssetManager, since they are not plain files on disk.
            if (item.isAsset()) {
                AssetInfoTask theTask = new AssetInfoTask(loadListener);
                currentTask = theTask;
                try {
                    // Assemble the path to the file.
                    String path = item.uri;

                    // Prepend the base path, if any
                    String directory = playlist.folder;
                    // The playlist folder is prefixed when set; for example, folder "audio" and
                    // uri "a.mp3" give "audio/a.mp3".
                    if (directory != null && !"".equals(directory)) {
                        path = directory + "/" + path;
                    }
                    AssetFileDescriptor[] args = new AssetFileDescriptor[1];
                    // openFd throws IOException when the asset is missing or stored compressed,
                    // which lands in the catch below.
                    args[0] = getAssets().openFd(path);
                    theTask.execute(args);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The failed fetch is forgotten and the posted runnable takes over the
                    // progress dialog.
                    currentTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio127631InfoRunnable(this, item));
                    }
                }
            } else {
                // Non-asset items pass their URI to the metadata task.
                FileMetadataTask theTask = new FileMetadataTask(loadListener);
                currentTask = theTask;
                String[] args = new String[1];
                args[0] = item.uri;
                theTask.execute(args);
            }
        }
    }

    /**
     * Unbinding already happened in onStop; this cancels the info fetch, drops the service
     * reference and stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        // Clearing the reference makes later guarded calls skip the service.
        audioService = null;
        if (blinkHandler != null) blinkHandler.stop();
        super.onDestroy();
    }

    /**
     * Binds the services, registers the three receivers, then syncs the controls; until the
     * service connects, updateSeekBar shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read each time the activity becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not bound yet
        if (!serviceBound && !bindInProgress) {
            // Marked before bindService so a second onStart before connection cannot bind again.
            bindInProgress = true;
            Intent i = new Intent("net.mivorio.dev341420.app361163.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
            // Binding uses the service's START action with player type 0, and BIND_AUTO_CREATE
            // creates the service if needed.
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service binds and unbinds together with the audio service under the same
            // flags.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service
        if (audioReceiver == null) {
            // The filter lists every audio-service action AudioServiceReceiver handles.
            IntentFilter audioFilter = new IntentFilter(
                    "net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev341420.app361163.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so broadcasts sent with that category
            // still match.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register for broadcasts from the ringtone service
            IntentFilter ringtoneFilter = new IntentFilter(
                    "net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls from whatever service state is known at this point.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and playback state while the activity is still intact.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Runs after super.onPause but before the activity can be stopped or destroyed.
        saveListIndex();
        // A later onRetainCustomNonConfigurationInstance sets it again during a configuration
        // change.
        configurationRetained = false;
    }

    /**
     * Coming back to an expandable list repeats the manager's last finished step: an expanded list
     * is expanded again, a saved list is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Lists built straight from resources need no refresh.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio127631_PlaylistManager.getStatus(this);
            // Expansion takes priority and returns early, so the load below does not also run.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Other statuses start nothing.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list, cancels the cache sync, unbinds both services, unregisters every receiver
     * and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save already in progress in the manager is not duplicated.
        if (playlistExpandable && !Audio127631_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The task reads activity fields in the background, so it is cancelled before the services
        // go away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are checked, so a bind still in flight is also undone.
        if (serviceBound || bindInProgress) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindInProgress = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // We'll get this again later
        titleView = null;
        // The title view above and the seek bar are looked up again after restart.
        seekBar = null;

        // Also clears progressWhenReady, so a returning activity does not show a stale spinner.
        hideRefreshItem();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * AsyncTask that synchronizes the cache state of the playlist items with the
     * audio service in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the background pass reads this activity's list and both
         * services directly.
         */
        Audio127631 activity;

        /**
         * Runs on the UI thread with the Boolean from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object p1) {
            Boolean result = (Boolean)p1;
            // A cancelled run or one with no changes leaves the list as drawn.
            if ((isCancelled()) || (!result)) {
                return;
            }
            // The activity may have released its views while the task ran.
            if (activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the list and brings each cached item's record in line with the files on disk and
         * the service's live state; returns true when any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] p1) {
            // Without a list or a cache service there is nothing to reconcile, so the result is
            // false.
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(false);
            }

            // The cache settings are read once per run and apply to every item.
            boolean saveToStorage = CacheSettings.isCacheEnabled();
            boolean prefetchTrack = CacheSettings.isAutoCacheEnabled();

            boolean changed = false;

            // Are we connected to the service?
            if (activity.audioService != null) {
                // Are we playing this playlist?
                boolean isPlayingAudio127631 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // Get the current track
                AudioItem currentTrack = isPlayingAudio127631 ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                // Update its status in the list
                int total = activity.playlist.size();
                // Cancellation is checked on each item, so onStop can stop a long pass between
                // items.
                for (int i = 0; i < total; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String audioItemUri = item.uri;
                    // When the service plays another list the comparison is made against
                    // AudioItem.empty().
                    boolean isCurrentTrack = item.matches(currentTrack);

                    // Only items the cache already knows are checked against disk.
                    if (activity.cacheService.hasItem(audioItemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(audioItemUri);

                        // A downloaded item keeps its record only when storage caching is on and
                        // its file exists. For example, with storage caching off, every downloaded
                        // item gets setItem(uri, false).
                        if (cacheItem.downloaded) {
                            boolean isSavedOnHardDrive = false;
                            if (saveToStorage) {
                                if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isSavedOnHardDrive = true;
                                        }
                                    }
                                }
                            }

                            // The file is missing or not checked, so the record stops counting as
                            // downloaded.
                            if (!isSavedOnHardDrive) {
                                // The file no longer exists; remove it from the list.
                                activity.cacheService.setItem(audioItemUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isSavedOnHardDrive = false;
                            if (saveToStorage) {
                                if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isSavedOnHardDrive = true;
                                        }
                                    }
                                }
                            }

                            // Both outcomes change the record, hence changed is set after either
                            // branch.
                            if (isSavedOnHardDrive) {
                                activity.cacheService.setItem(audioItemUri, true);
                            } else {
                                // The file is gone; mark the item as not downloaded.
                                activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // QUEUED items are requested only with auto caching enabled; a PLAYING or
                        // STREAMING mark on anything but the current track of this list becomes
                        // STOPPED.
                        CacheItem.CacheState currentState = cacheItem.state;

                        // Live streams and non-downloadable items are never requested, even when
                        // queued.
                        if (prefetchTrack && currentState == CacheItem.CacheState.QUEUED) {
                            // Fetch queued items when prefetch is enabled
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.requestDownload(item.uri);
                            }
                        } else if (currentState == CacheItem.CacheState.PLAYING ||
                                currentState == CacheItem.CacheState.STREAMING) {
                            // Items marked as playing that are not the current track are stopped.
                            if (!isPlayingAudio127631 || !isCurrentTrack) {
                                // A stale playing mark left by an earlier run is cleared so the
                                // row stops showing it.
                                activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // If this is the track we're playing now, update its status
                    if (isPlayingAudio127631 && isCurrentTrack) {
                        // The current track takes its mark from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves the record
                        // as it is.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the service, only check that downloaded items still have their files.
                int total = activity.playlist.size();
                // Without the service only the file checks run; playing marks are left alone
                // because there is no live state to compare.
                for (int i = 0; i < total; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String audioItemUri = item.uri;

                    // The checks mirror the loop above: downloaded flags need an existing file,
                    // and DOWNLOADED states are confirmed or reset.
                    if (activity.cacheService.hasItem(audioItemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(audioItemUri);

                        if (cacheItem.downloaded) {
                            boolean isSavedOnHardDrive = false;
                            if (saveToStorage) {
                                if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isSavedOnHardDrive = true;
                                        }
                                    }
                                }
                            }

                            if (!isSavedOnHardDrive) {
                                // The file no longer exists; remove it from the list.
                                activity.cacheService.setItem(audioItemUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isSavedOnHardDrive = false;
                            if (saveToStorage) {
                                if (activity.cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isSavedOnHardDrive = true;
                                        }
                                    }
                                }
                            }

                            if (isSavedOnHardDrive) {
                                activity.cacheService.setItem(audioItemUri, true);
                            } else {
                                // The file is gone; mark the item as not downloaded.
                                activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed into the Boolean that onPostExecute unwraps.
            return changed;
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Kick off the playlist loading service
        Intent i = new Intent(
                "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.action.LOAD",
                null, this, Audio127631_PlaylistManager.class);
        // The same file name is used by saving, expanding and the load intent in the
        // download-and-play action.
        i.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME",
                "Audio127631_playlist.json");
        // The age is passed in milliseconds; callers pass one day or 0.
        i.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(i);
    }

    /**
     * The SAVE intent carries only the file name, so the list travels through the manager's static
     * slot, set just before the service starts.
     */
    private void savePlaylist() {
        // Kick off the playlist saving service
        Intent i = new Intent(
                "net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.action.SAVE",
                null, this, Audio127631_PlaylistManager.class);
        i.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME",
                "Audio127631_playlist.json");

        // Must precede startService so the manager sees this list when it handles the save.
        Audio127631_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener handles back-press and outside taps.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK maps to BUTTON_POSITIVE and cancel to BUTTON_NEGATIVE, the two cases the callers
        // switch on.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * May be called off the UI thread: the task references are cleared at once and all dialog work
     * is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // The fetch is over, so the cancel handler of the progress dialog has nothing left to
        // cancel.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting keeps removeDialog and showDialog on the UI thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_DIALOG);
                    // A null result and the shared StreamInfo.empty() instance, compared by
                    // reference, both mean no stream data.
                    if (result != null && result != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A current song is appended under the item title after a blank line; for
                        // example, "Radio X" with song "Song" gives "Radio X", an empty line, then
                        // "Song".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator +
                                        result.getSongTitle() : item.title;

                        // A non-zero online value selects the online label.
                        String onlineStatus = getString(result.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String metadataLine = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners));
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners));
                        String bitRate = getString(R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate));

                        // Five lines: online status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = onlineStatus + lineSeparator
                                + metadataLine + lineSeparator + peakListeners + lineSeparator
                                + maxListeners + lineSeparator + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those sections are hidden by
                    // updateTrackInfoViews.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio127631.this.showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Menu item ids carry the track index and group ids carry the action, as set up in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is passed straight to the base class without acting on any track.
        int trackId = item.getItemId();
        if (trackId == -1) {
            // Invalid item. All choices generate a valid trackId
            return super.onContextItemSelected(item);
        }

        // Groups: 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 19 handle downloading, playback
        // and cache entries.
        switch (item.getGroupId()) {
            case 1: {
                // Set as ringtone
                if (ringtoneEnabled) {
                    // With write-settings access the storage permission step follows; otherwise
                    // the chain is settings screen, onActivityResult, storage permission,
                    // onRequestPermissionsResult, setRingtone.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackId);
                    } else {
                        requestWriteSettingsPermission(1, trackId);
                    }
                }
                break;
            }
            case 2: {
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackId);
                    } else {
                        requestWriteSettingsPermission(2, trackId);
                    }
                }
                break;
            }
            case 3: {
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackId);
                    } else {
                        requestWriteSettingsPermission(3, trackId);
                    }
                }
                break;
            }
            // Shares a plain-text description of the chosen track; without a list or a valid item
            // a toast explains why nothing was shared.
            case 4: {
                // Share with others
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null) {
                        // describeTrack already wraps the name in the listening-to text.
                        String status = describeTrack(selectedItem);
                        String caption = status.length() == 0
                                ? getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId)) : status;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, caption);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Setting pendingItem before showDialog lets onPrepareDialog start the right fetch for
            // this track.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(GETTING_DIALOG);
                    }
                }
                break;
            }
            // Download, then play
            case 11: {
                // Only downloadable, non-live items can be downloaded and then played.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Distinct request codes keep the PendingIntents from replacing one
                            // another, because PendingIntent matching ignores extras.
                            int notificationId = IdGenerator.next();

                            // Assemble the playback intent.
                            Playlist autoPlaylist = playlist;

                            // Get the long-form title for this item
                            String title = selectedItem.title;

                            // The play intent names the track index, player type 0, the list id,
                            // the manager's action prefix and the title when present, so the
                            // service can start this track after the download.
                            Intent intent = new Intent("net.mivorio.dev341420.app361163.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", trackId);
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                            if (autoPlaylist != null) {
                                intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_ID",
                                        autoPlaylist.id);
                            }
                            // The nested PendingIntent to the manager's load action for the same
                            // file travels with the play intent.
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio127631_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev341420.app361163.extra.TITLE", title);
                            }

                            // Add a playlist load request
                            Intent plIntent = Audio127631_PlaylistManager.createLoadIntent(this, "Audio127631_playlist.json");
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));

                            // Create the pending intent to autoplay
                            PendingIntent autoIntent = PendingIntent.getService(this, notificationId, intent, 0);
                            // With the cache bound the download is requested directly; otherwise a
                            // DOWNLOAD intent carries the URI, the autoplay flag and the play
                            // PendingIntent.
                            if (autoIntent != null) {
                                // The booleans false and true and the PendingIntent are passed
                                // straight to the cache service's download method.
                                if (cacheService != null) {
                                    cacheService
                                            .download(selectedItem.uri, false, true, autoIntent);
                                } else {
                                    // Not bound to the cache service; send the request as an intent
                                    Intent i = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    i.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", selectedItem.uri);
                                    i.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", true);
                                    i.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT", autoIntent);
                                    startService(i);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Download
            case 12: {
                // Plain download: a bound cache takes requestDownload directly, an unbound one
                // gets a DOWNLOAD intent with autoplay off.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            Intent intent = null;
                            // Exactly one path runs, since the intent is built only when the cache
                            // is unbound.
                            if (cacheService == null) {
                                intent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false);
                            } else {
                                cacheService.requestDownload(selectedItem.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Stop download
            case 13: {
                // Cancelling needs a bound cache service; without one the action does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Play
            case 14:
            // Both play groups start the track through playTrack.
            case 15: {
                playTrack(trackId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause
            case 16: {
                // Pause acts only when the service plays this list and trackId is its current
                // index; other rows do nothing.
                boolean playingThisTrack = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        playingThisTrack = true;
                    }
                }
                // Auto start is turned off before pausing so the service does not restart playback
                // by itself.
                if (playingThisTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Stop
            case 17: {
                // Stop follows the same rule as pause: only the current track of this list in the
                // service is stopped.
                boolean playingThisTrack = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        playingThisTrack = true;
                    }
                }
                if (playingThisTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Seek to beginning
            case 18: {
                // Rewinding the current track of this list seeks the service to 0 and zeroes the
                // cached progress; any other track only has its cached progress zeroed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Requires both the same list in the service and the chosen row being current.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // Without a cache service a non-current track has nothing to rewind, and
                        // changed stays false.
                        cacheService.setProgress(playlist.getItemUri(trackId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete item from cache
            case 19: {
                // Removes the cached file, directly when the cache is bound, otherwise through a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null) {
                        Intent intent = null;
                        if (cacheService == null) {
                            intent = new Intent(
                                    "net.mivorio.dev341420.app361163.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", selectedItem.uri);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the base class, whose answer is returned.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Handled groups report true even when a guard made them do nothing.
        return true;
    }

    /**
     * Each entry uses the action as its group and the row position as its id, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Without a list, or for a position outside it, no menu is built.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            // Track info is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, matching the check in setRingtone.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The offline cache's items, for tracks that can be downloaded, by their cache state.
        PlaylistAdapter.addCacheItems(menu, position, selectedItem, cacheService, playlist.isCurrentIndex(position));
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Anything other than SEQUENTIAL marks the shuffle-on entry.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleMenu.findItem(itemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // OFF and any unlisted mode check the repeat-off entry.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: break;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins share to the toolbar when enabled and keeps refresh only for lists that need it,
     * restoring a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when enabled and removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured so the spinner can be attached to it; without refresh the field
        // is nulled and the entry removed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu with the inflater passed
        // along.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items left unhandled here fall through to the base class at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // The caption comes first from the service, then from this list's current item,
                // then from the app name.
                String caption = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared. For example, now-playing "Song A"
                    // gives the listening-to text for "Song A", followed by a space and the URI
                    // when the item is a web link.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        caption = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    // Only web links get their URI appended.
                    if (currentTrack != null && currentTrack.isWebLink()) {
                        if (caption.length() > 0) {
                            caption += " ";
                        }
                        caption += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the list's current item is described instead.
                    caption = describeTrack(playlist.getCurrentItem());
                }
                // An empty caption falls back to the listening-to text with the app name.
                if (caption.length() == 0) {
                    caption = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, caption);
                startActivity(share);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the base class also sees these items.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                // Repeat changes need a list; without one the item goes to the base class.
                if (playlist == null) {
                    break;
                }

                Playlist.RepeatMode targetMode = Playlist.RepeatMode.OFF;
                switch (item.getItemId()) {
                    case R.id.repeat_mode_single: {
                        targetMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    }
                    case R.id.repeat_mode_all: {
                        targetMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    }
                    default:
                        break;
                }

                setRepeatMode(targetMode, null);
                handled = true;
                break;
            }
            // The scroll position is saved before the list is rebuilt so refreshList can restore
            // it.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Starts a rebuild of the list from the resource arrays in the manager and shows the spinner;
     * the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio127631.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio127631_PlaylistManager.class);
        // The expander carries the list id, expand policy, current modes and class name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio127631/playlist_7";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The manager receives the list built here through its static slot, set before the service
        // starts.
        Audio127631_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID", R.array.Audio127631_track_files);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio127631_track_titles);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio127631_track_descriptions);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio127631_track_types);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio127631_playlist.json");
        // The manager is told to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and repoints it afterwards, restores the scroll position,
     * then honours a pending auto-play once both list and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity three times, as its context and its click and
        // context-menu listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio127631));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is applied after the adapter has the list.
        restoreListIndex();

        // Start any pending auto-play now that the list is ready
        if (playlist != null && audioService != null) {
            // The requested track plays only if the service is idle or paused on another list.
            // Because && binds tighter than ||, the test is isStopped() || (isPaused() &&
            // !samePlaylist); for example, paused on this list does not restart.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when the test refused it, so it never fires later.
                autoPlayTrack = -1;
            } else {
                // With nothing pending, autoPlayPending is not touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Null never counts as new; any other URI is new unless it equals lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Formats "Title (Album, Artist, Year)" with missing parts skipped, the URI appended for web
     * links, and only the URI when there is no title. For example, title "T", no album, artist "A"
     * and year "1999" give "T (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String name = "";

        if (item != null) {
            String title = item.title;
            boolean hasTitle = false;
            if (title != null && title.length() > 0) {
                hasTitle = true;
                name = title;
            }

            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Parentheses appear only when at least one of album, artist or year is present.
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                // Web links add their URI after the name, separated by a space.
                if (item.isWebLink()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                // Without a title the URI stands in, when it is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }

        // A null item or one with neither title nor URI still yields the listening-to text with an
        // empty name.
        return getString(R.string.listening_to, name);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);

    }

    /**
     * Keys here mirror the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // The pending item is stored only when a fetch is underway; its presence on restore counts
        // as restored track info.
        if (pendingItem != null) {
            icicle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        icicle.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        icicle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is captured only while the dialog shows; onCreate defaults it to 0
        // when absent.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                // Stored under "TrackInfoScrollY", the key onCreate reads back.
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        icicle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefresh);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    /**
     * The saved preference wins: with preferences available it is always non-null, defaulting to
     * OFF. The list, the service and OFF are used only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        // The fallback order is the local list, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, stores it under
     * "REPEAT_MODE" and toasts the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // The stored name is what getSavedRepeatMode reads back, so it overrides the list's own
        // mode from then on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the method
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Active modes are tinted with iconColor, OFF and unknown modes with accentColor; ONE_TRACK
     * uses the repeat-one drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            switch (mode) {
                case ONE_TRACK: {
                    indicatorRepeat
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorRepeat
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat
                            .setColorFilter(
                                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    indicatorRepeat
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorRepeat
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Mirrors getRepeatMode: the saved preference wins, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shuffles the local list, shuffles the service's list only when its order differs, redraws
     * the indicator and stores the mode under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders; switching back to SEQUENTIAL only changes the flag.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // When the service holds the same object, the local shuffle already reordered it and
            // hasSameOrder is true, so it is not shuffled twice.
            boolean alreadyShuffled = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !alreadyShuffled) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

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
     * SHUFFLE only re-tints with iconColor and keeps the current drawable; other modes reset the
     * drawable and use accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (mode) {
                // The tint alone marks shuffle as active.
                case SHUFFLE: {
                    indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicatorShuffle
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorShuffle
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // A stored value must be an exact ShuffleMode name, or valueOf throws.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; a stored value must be an exact RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * A named preferences file for the modes, separate from the activity's own preferences used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev341420.app361163.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to the first row.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A stale index larger than the list is left to the layout manager.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current index when a
     * list exists.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state is stored by enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * From API 23 the write-settings access must be granted on a system screen; older releases
     * always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Ringtones need a phone radio; a missing TelephonyManager is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE returns false.
        if (telephonyManager == null) {
            return true;
        }
        //noinspection SimplifiableIfStatement
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // This is what blocks the ringtone entry and action on devices without telephony.
            return false;
        }
        return true;
    }

    /*
     * Method to verify that external storage is available.
     */
    private static boolean isStorageMounted() {
        // MEDIA_MOUNTED means readable and writable; a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals((Environment.getExternalStorageState()));
    }

    /**
     * Attaches the spinner when the refresh item exists; otherwise records the request in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean setPending = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            setPending = false;
        }
        // The request stays pending only when the spinner could not be attached yet.
        progressWhenReady = setPending;
    }

    /**
     * Also clears any pending spinner request, so a later menu build does not show it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingItemId when granted; an empty grantResults,
     * as from an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, since exactly one permission was requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Clear the pending request in every case
        pendingRequestCode = -1;
        // Clearing happens after every result, including codes passed on to the base class.
        pendingItemId = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen opened in
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code is not consulted; the access is read again directly. Granted and
            // still pending continues with the storage step, otherwise the request is dropped.
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            } else {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Enables the seek bar only when the service plays this list, then syncs maximum, position,
     * times, title and buttons and starts the progress loop; otherwise everything resets to the
     * no-track state.
     */
    private void updateSeekBar() {
        // Re-fetched on every call, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = false;
            // The maximum is the service's duration in milliseconds, the same unit as positions.
            if (audioService != null && isPlayingPlaylist()) {
                enabled = true;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // A -1 duration is still set as the maximum here, while the total time shows
                    // 0:00.
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service when the view has not been looked up, no
                    // title is known or the placeholder shows, so a specific title already shown
                    // is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress loop starts only during playback; a paused track shows a fixed
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each enabled sync.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Programmatic updates from the progress loop and broadcasts also fire
                        // this callback, so only user drags seek.
                        if (!fromUser) {
                            // We're not changing things.
                            return;
                        }

                        if (audioService == null) {
                            return;
                        }
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }

            // The reset also redraws the rows so no row keeps a playing mark.
            if (!enabled) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * A seed of -1 takes the primary text colour of the toolbar theme; with no toolbar theme
     * iconColor keeps its value. accentColor is the theme's secondary colour with iconColor as
     * fallback.
     */
    private void applyThemeColors(int seedColor) {
        // -1 is the marker for no seed colour, as onCreate and onToolbarSwatchReady pass it.
        if (seedColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int baseColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, themeResId));
                seedColor = baseColor;
                iconColor = seedColor;
            }
        } else {
            iconColor = seedColor;
        }

        // Derive the indicator color from the toolbar theme, if any
        accentColor = iconColor;
        // Without a toolbar theme accentColor equals iconColor.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeResId), iconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Looked up lazily, like the current time view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The gate for most UI syncing: the service must hold a list that isSamePlaylist accepts as
     * this activity's list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the list's current index, then hands the whole list to the service and starts the
     * chosen track; the index changes even when no item is found.
     */
    private void playTrack(int trackIndex) {
        // Make the chosen track the current one
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item comes from the adapter, so nothing plays before refreshList has created it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        // Without an item, or before the service connects, nothing starts.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Forcing a fresh lookup lets the next updateSeekBar take the title from the
                // service.
                titleView = null;

                // An unbound service is bound with the same play intent and synced on connection;
                // a bound one is synced now.
                if (!serviceBound) {
                    bindInProgress = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
}
