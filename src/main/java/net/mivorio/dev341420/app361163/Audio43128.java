/*
 * Activity that lists one audio playlist and drives playback through a bound AudioService, keeping
 * offline copies in step through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so any code that touches
 * audioService or cacheService checks for null first. Playback state, position and now-playing
 * text arrive as broadcasts and update the seek bar, time labels, title and play/pause buttons.
 * Loading, expanding and saving the playlist are requests sent to Audio43128_PlaylistManager,
 * whose results come back through PlaylistManagerReceiver. Shuffle and repeat modes are stored in
 * SharedPreferences and copied into both the activity's playlist and the service's playlist.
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
import android.content.res.Resources;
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

public class Audio43128 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Root view of track-info dialog 2, inflated again each time onCreateDialog builds that
     * dialog; updateTrackInfoViews fills it and returns early while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view. onSaveInstanceState captures it,
     * onCreate restores it, and updateTrackInfoViews reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text for the five track-info sections, set by showTrackInfo and kept across instance state;
     * a null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3. It is saved under
     * "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist with a
     * zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * hasNewBadHtml compares a stream URI against this value; a live stream whose URI differs gets
     * a fresh DataTask fetch when its info is requested.
     */
    volatile String lastBadHtml;
    private int swatchColor;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retained;
    /**
     * The activity's playlist. onServiceConnected can swap it for the service's own instance when
     * both describe the same playlist, so index and state changes are then seen by both.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private String statusText;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
     */
    int appNameResId = -1;
    /**
     * Request code of a pending "set as sound" request: 1 ringtone, 2 notification, 3 alarm, -1
     * none. With pendingItemIndex it survives the permission dialogs and the system settings
     * screen until a result arrives.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast toast = null;
    /**
     * Default control colour is white at alpha 0xDF; applyThemeColors replaces both colours from
     * the theme or the toolbar swatch.
     */
    private int foregroundColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound is set once the player connection reports in, serviceBinding as soon as binding
     * starts; onStart binds only while both are false, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * Switches for the context-menu entries; each is checked both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * True while track-info dialog 2 is shown; its OK and cancel listeners clear it, and it is
     * saved so a recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps its refresh entry; it is set for expandable playlists.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 once both the playlist
     * and the service exist.
     */
    private boolean playlistPending;
    /**
     * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu
     * starts the animation when it sees the flag.
     */
    private boolean progressWhenReady;
    /**
     * Refresh menu entry whose action view shows the spinner; null while no menu has been created
     * or the entry was removed.
     */
    private MenuItem refreshItem;
    private CacheApi serviceHelper;
    /**
     * Visibility used on the next blink tick for the current-time label; each tick flips it.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView handles it first resets it to -1.
     */
    private int autoPlayTrack = -1;
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates for state changes, position ticks, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts about a playlist other than the one shown are dropped, so another
            // screen's playback cannot change these controls.
            if(!isPlayingCurrentPlaylist()) { return; }

            if("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch(playbackState)
                {
                    // A track is starting, so the title is taken from the service and the seek bar
                    // and elapsed time restart from zero.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so a stop arriving afterwards looks
                        // it up again before resetting it.
                        if(seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if(seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Blanks the title unless it already shows the "no track" text.
                        if(statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the elapsed-time label blinks; stopTitleBlink ends that on
                        // the next play, prepare or stop.
                        if(titleBlinker != null) { titleBlinker.start(); }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so each row's playing or paused marker follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing extra yields 0, which resets the bar and shows the time formatted
                    // for position 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev341420.app361163.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A non-empty text is blanked while
                // the service is stopped and the title shows something other than "no track",
                // matching the Stopped case above.
                if(nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if("net.mivorio.dev341420.app361163.broadcast.ERROR".equals(action))
            {
                // Errors replace the title only when the broadcast carries a message.
                String errorText = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.ERROR_MESSAGE");
                if(errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * Receives the playlist manager's results for loading, expanding and errors; a saved result is
     * registered for in onStart but has no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so it compares the service's playlist
                // with the playlist shown until now. A service with no playlist also counts.
                final boolean shouldStartPlaying = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read first so the loaded playlist takes the user's current shuffle and
                // repeat choices rather than whatever was stored with it.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audio43128_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service is synced before the view is refreshed so the list shows the
                    // current track carried over from the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back right away through the manager's
                    // save action.
                    savePlaylist();

                    if(shouldStartPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        // startIndex is set to 0 at every place that hands a playlist to the
                        // service.
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // A loaded playlist that the service holds paused resumes the blinking time
                    // label.
                    if(audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(titleBlinker != null) { titleBlinker.start(); }
                    }
                }
            }
            else if("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, without calling savePlaylist; the expand
                // request already carries SAVE_AFTER_EXPANDING.
                final boolean shouldStartPlaying = audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist loadedPlaylist = Audio43128_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(shouldStartPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager has no current playlist.
                stopRefreshAnimation();
            }
            else if("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        // Only a failed expansion needs handling here: it stops the refresh
                        // spinner that expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Results from SetRingtoneService; both recognised actions are accepted without any further
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the audio service is playing. The caller sets owner before execute; the result is
     * a Boolean telling whether any record changed, and onPostExecute redraws the list when it
     * did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio43128 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by every change, so an unchanged cache costs no list redraw.
            boolean dirty = false;

            // Without both a playlist and a bound cache service there is nothing to compare, and
            // the task reports no change.
            if((owner.playlist == null) || (owner.cacheService == null)) {
                if (owner.playlist != null) {
                    AudioCacheService svc = owner.cacheService;
                }

            } else {
                // Settings are read once per run, so a change during the loop applies from the
                // next run.
                boolean saveOfflineCopy = CacheSettings.isCacheEnabled();
                boolean autocacheEnabled = CacheSettings.isAutoCacheEnabled();
                if (owner.audioService != null) {
                    // When the service plays another playlist, rows are compared against an empty
                    // item instead of that playlist's current track.
                    boolean playlistMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem serviceItem = playlistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = owner.playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends it between
                    // tracks.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item == null)
                            continue;

                        final String fromUri = item.uri;
                        final boolean matchesServiceItem = item.matches(serviceItem);
                        // Tracks without a cache record are skipped in this block but can still be
                        // marked as playing below.
                        if (owner.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                // A record flagged as downloaded loses the flag when caching is
                                // off or its file is gone; for example, a deleted cache file turns
                                // the row back to not downloaded.
                                if (!(saveOfflineCopy && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItem(fromUri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (saveOfflineCopy && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItem(fromUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                dirty = true;
                            }

                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // Queued tracks are requested only with auto-caching on and only when
                            // they are downloadable and not live streams.
                            if (autocacheEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.requestDownload(item.uri);
                                }
                            } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                if(!playlistMatch || !matchesServiceItem) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // The service's current track gets its state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused, and no change otherwise.
                        if (playlistMatch && matchesServiceItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }

                                dirty = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the file-on-disk checks run; playing marks
                    // are left as they are.
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item == null)
                            continue;

                        final String fromUri = item.uri;
                        if (owner.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (!(saveOfflineCopy && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItem(fromUri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (saveOfflineCopy && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItem(fromUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // No redraw after cancellation or when nothing changed; the recycler view may already
            // be gone.
            Boolean isDirty = (Boolean)result;
            if(!isCancelled() && isDirty && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Connection to AudioService. On connect it matches the service's playlist with the
     * activity's, then plays any track asked for by the intent or by playlistPending.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            Audio43128.this.audioService = (AudioService) b.service.get();
            Audio43128.this.serviceBound = true;
            // Refreshes the controls now that the service's state can be read.
            updatePlaybackUi();

            if(audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if(titleBlinker != null) { titleBlinker.start(); }
            }

            // A service without tracks gets this playlist; a service already holding the same
            // playlist keeps its own instance, and the activity and adapter switch to it so both
            // share one current index.
            if(playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if(svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if(playlist.isSamePlaylist(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // An explicit auto-play index takes precedence over playlistPending; both are
                // cleared once one of them has started a track.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                }
                else
                {
                    if(playlistPending)
                    {
                        playTrack(0);
                        playlistPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Audio43128.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it chooses the shared cache file, calls
     * mergeAndDelete with this activity's own cache file name, and starts a new CacheSyncTask,
     * which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            Audio43128.this.cacheService = (AudioCacheService) b.service.get();
            Audio43128.this.cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio43128_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio43128.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio43128.this.cacheBound = false;
            // serviceHelper is cleared together with the cache flag.
            Audio43128.this.serviceHelper = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, giving the blink shown
     * while playback is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if(titleBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms while the
     * service is still playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if(seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        // Once playback stops or pauses the chain ends; updatePlaybackUi starts it
                        // again.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view through setContentView(), so the views looked up
        // below exist after this call.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio43128_activity_title);

        // The controls are inflated from a stub; NO_ID lets the inflated root keep its own layout
        // id, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub controlStub = findViewById(R.id.music_controls);
        if(controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlStub.inflate();
            if(inflated == null)
                controlStub.setVisibility(View.GONE);
        }

        playButton = findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton rewindButton = findViewById(R.id.prev);
        if(rewindButton != null) rewindButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1)
            appNameResId = AppNameProvider.getAppNameResId(this);

        // Set when a track-info fetch was under way before recreation, so the playlist is loaded
        // without an age limit.
        boolean needPlaylist = false;

        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                needPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText, keeping the two in step.
            if(statusText != null) { setTrackTitle(statusText); }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if(i != null) {
            // A notification or other launcher can ask for a track to start once the playlist and
            // service are ready.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        playlistPending = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // manager, and any other playlist is built here directly from the resource arrays.
        if(!Audio43128_PlaylistManager.isLoading(this)) {
            boolean onlineMode = Playlist.isExpandable(
                                    this,
                                    R.array.Audio43128_track_types,
                                    R.array.Audio43128_track_files);
            playlistExpandable = onlineMode;
            if(onlineMode) {
                refreshNeeded = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, well within int range
                // before widening to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // Reopening with the track-info dialog or a pending fetch passes 0 instead of a
                // day.
                if(showingTrackInfo || needPlaylist)
                    maxAgeMillis = 0;
                load(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so playlists from either route compare as the same
                // playlist.
                builder.id = "Audio43128/playlist_4";
                builder = builder.withResources(this,
                        R.array.Audio43128_track_files, R.array.Audio43128_track_titles, R.array.Audio43128_track_descriptions, R.array.Audio43128_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running. Only a fresh start recomputes the expandable flags; after
            // recreation they came from the bundle.
            if(savedInstanceState == null) {
                boolean onlineMode = Playlist.isExpandable(
                                        this,
                                        R.array.Audio43128_track_types,
                                        R.array.Audio43128_track_files);
                refreshNeeded = playlistExpandable = onlineMode;
            }

            // An expansion still running from before recreation gets its spinner back.
            if(Audio43128_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 means the control colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Called with a swatch colour for the controls' background and a text colour; a swatch of -1
     * leaves the background alone, and the text colour goes to applyThemeColors, where -1 again
     * means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int text)
    {
        if(swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(swatchColor);
        }

        applyThemeColors(text);
    }

    /**
     * Loads the content ad once more when the delayed ad load runs.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio43128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Result of the storage permission requested by setAsSoundWithPermission with codes 1 to 3.
     * The sound is set only if the first result is granted; the pending code and index are cleared
     * afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Checks the parent with the "material" key through the shared static ParentChecker.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] arr = res.getStringArray(R.array.activity_000_classes);
        return arr;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share entry is pinned to the toolbar when sharing is on. The refresh entry is kept for
     * expandable playlists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareOptionEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's overload takes the inflater and menu with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entry matching the current mode. Any shuffle mode other than SEQUENTIAL
     * ticks "on"; repeat defaults to "off" for modes other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {

                int shuffleItemId;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleItemId = R.id.shuffle_mode_off;
                else
                    shuffleItemId = R.id.shuffle_mode_on;

                MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId())
        {
            // Repeat choices need a playlist; without one the item goes on to the superclass.
            case R.id.repeat_mode_all:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            // Shuffle choices are applied, and handled stays false so the superclass also receives
            // the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is stored before the expansion so restoreListPosition can
                // return to it when the expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Share text prefers the service's now-playing text, followed by the track URI for web
            // links. Otherwise it uses the playlist's current item, and if still empty it says the
            // user is listening to this app. Example: now-playing "Song A" on a web link gives the
            // listening_to text for "Song A", a space and the URI.
            case R.id.share: {
                String shareText = "";
                if(audioService != null && audioService.hasTrack())
                {
                    final String currentSongText = audioService.getNowPlayingText();
                    if (currentSongText != null && currentSongText.length() > 0 && !currentSongText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentSongText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case R.id.goto_current_track:
                // This entry shows a toast saying there is no current track and moves nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    // Stop goes to the service as a started-service intent rather than as a direct
                    // call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default: handled = false; break;
        }

        if(!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                    startService(i);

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
                // When the service plays this playlist the service steps back itself; otherwise
                // only the local playlist's index moves, and the list is redrawn to show the new
                // selection.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    Playlist ply = this.playlist;
                    if (ply != null) {
                        ply.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Mirrors previous: the service skips if it owns this playlist, otherwise the
                // local index advances as a manual step.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    Playlist ply = this.playlist;
                    if (ply != null) {
                        ply.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle switches between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new state.
                Playlist.ShuffleMode currentShuffle = this.getShuffleMode();
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // the new mode.
                Playlist.RepeatMode currentRepeat = this.getRepeatMode();
                switch (currentRepeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row index, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog; it is added only when the row's item
                // exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a phone radio.
            if(ringtoneMenuEnabled && this.hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // The offline cache's items, for tracks that can be downloaded, by their cache state.
            PlaylistAdapter.addCacheItems(menu, index, item, cacheService, playlist.isCurrentIndex(index));
        }
    }

    /**
     * Dispatches on group id, with the item id as the row index; -1 and unknown groups go to the
     * superclass. Choices that start playback or a download with autoplay also fire the analytics
     * calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        final int itemId = item.getItemId();
        if(itemId != -1)
        {
            boolean trackEvent = false;
            final Intent intent;
            switch(item.getGroupId())
            {
                case 6:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            pendingItem = audioItem;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the info
                            // fetch for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if(ringtoneMenuEnabled)
                    {
                        // Setting a sound needs the system write-settings permission first.
                        // Without it, requestWriteSettings stores the code and row and sends the
                        // user to settings, and onActivityResult resumes from there.
                        if(canWriteSettings())
                            setAsSoundWithPermission(1, itemId);
                        else
                            requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if(notificationMenuEnabled)
                    {
                        if(canWriteSettings())
                            setAsSoundWithPermission(2, itemId);
                        else
                            requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if(alarmMenuEnabled)
                    {
                        if(canWriteSettings())
                            setAsSoundWithPermission(3, itemId);
                        else
                            requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if(shareMenuEnabled)
                    {
                        intent = onShareItem(itemId);
                        if(intent != null)
                            startActivity(intent);
                    }
                    break;
                case 11:
                    // Download the track and play it once the download is done
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Separate request codes for the two PendingIntents keep the system
                            // from treating them as one; PendingIntents with the same request code
                            // and equal intents are merged, and extras do not count.
                            int notificationId = IdGenerator.next();
                            Playlist pl = playlist;
                            String trackTitle = audioItem.title;
                            final Intent autoPlayIntent = new Intent("net.mivorio.dev341420.app361163.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);

                            if(pl != null)
                                autoPlayIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_ID", pl.id);

                            // The play intent carries the playlist id, manager prefix, title and a
                            // PendingIntent that reloads the saved playlist, giving the service
                            // what it needs to start the track once the download finishes.
                            autoPlayIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_MANAGER_PREFIX", Audio43128_PlaylistManager.getActionPrefix());

                            if((trackTitle != null) && (!trackTitle.isEmpty()))
                                autoPlayIntent.putExtra("net.mivorio.dev341420.app361163.extra.TITLE", trackTitle);

                            final Intent playlistLoadIntent = Audio43128_PlaylistManager.createLoadIntent(this, "Audio43128_playlist.json");
                            autoPlayIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
                            if(pending != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // download with autoplay is sent as a started-service intent.
                                if(cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pending);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT",
                                            pending);
                                    startService(downloadIntent);
                                }
                                trackEvent = true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, again skipped for non-downloadable items and
                // live streams.
                case 12:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if(cacheService == null)
                            {
                                Intent downloadIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                cacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both start the chosen row.
                    playTrack(itemId);
                    trackEvent = true;
                    break;
                case 16:
                    // Pause applies only when the service holds this playlist and the row is its
                    // current track.
                    if(audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart from the beginning. On the service's current track it seeks to 0 and
                // clears saved progress; on any other row it only clears saved progress, which
                // needs the cache service.
                case 18:
                    if(audioService != null && playlist != null)
                    {
                        boolean playlistChanged = false;
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if(cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            playlistChanged = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            playlistChanged = true;
                        }

                        if(playlistChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null)
                        {
                            // Without a bound cache service the delete is sent as a
                            // started-service intent.
                            if(cacheService == null)
                            {
                                Intent deleteIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass at once and skip the analytics step.
                    return super.onContextItemSelected(item);
            }

            if(trackEvent)
            {
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Dialog 2 shows the track info and clears showingTrackInfo when closed; dialog 3 is the
     * indeterminate progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder = builder.setView(trackInfoView);
                DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder = builder.setPositiveButton(android.R.string.ok, dismissListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder = builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case 3:
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds it anew and onPrepareDialog runs again.
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String msg = getString(R.string.getting_track_info);
                progress.setMessage(msg);
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(progressCancelListener);
                break;
            default: dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called before each showing: dialog 2 refills its fields, and dialog 3 starts a fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if(showingTrackInfo && trackInfoView != null)
                    updateTrackInfoViews();
                break;
            case 3:
                if(pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    // For live streams a new DataTask fetch runs only when hasNewBadHtml reports a
                    // changed URI; otherwise the dialog opens at once with empty stream info.
                    if(item.type.isLiveStream())
                    {
                        if(hasNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            DataTask.Listener metadataListener = new TrackInfoDataListener(this, item);
                            DataTask loadTask = new DataTask(metadataListener);
                            infoTask = loadTask;
                            String[] infoParams = new String[] { item.uri };
                            loadTask.execute(infoParams);
                        }
                        else
                            showTrackInfo(item, StreamInfo.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback infoCallback = new TrackInfoReadyCallback(this, item);
                        // Assets are opened under the playlist's folder. For example folder
                        // "audio" with URI "a.mp3" opens "audio/a.mp3", and a null or empty folder
                        // uses the URI alone.
                        if(item.isAsset()) {
                            AssetInfoTask loadTask = new AssetInfoTask(infoCallback);
                            infoTask = loadTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                String fullFileName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                                AssetFileDescriptor[] params = new AssetFileDescriptor[] {
                                    getAssets().openFd(fullFileName)
                                };
                                loadTask.execute(params);
                            } catch(IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Tracks that are not assets have their metadata read by
                            // FileMetadataTask from the item's URI.
                            FileMetadataTask loadTask = new FileMetadataTask(infoCallback);
                            infoTask = loadTask;
                            String[] infoParams = new String[] { item.uri };
                            loadTask.execute(infoParams);
                        }
                    }
                } else {
                    // Dialog 3 without an item posts the error runnable instead of fetching.
                    if(handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Fills dialog 2 from the stored fields. Each of the artist, album, year, stream and
     * description sections shows its heading, divider and text only when its string is non-empty,
     * and a missing title shows a placeholder.
     */
    void updateTrackInfoViews()
    {
        if(trackInfoView == null)
            return;

        TextView nowPlayingText = trackInfoView.findViewById(R.id.title_text);
        if(nowPlayingText != null)
        {
            String title;
            if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                title = trackInfoTitle;
            else
                title = getString(R.string.track_has_no_title);
            nowPlayingText.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
            if(artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

            if(artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if(artistText != null)
            {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(artistHeading != null)
                artistHeading.setVisibility(View.GONE);

            if(artistLine != null)
                artistLine.setVisibility(View.GONE);

            if(artistText != null)
                artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
            if(albumHeading != null)
                albumHeading.setVisibility(View.VISIBLE);

            if(albumLine != null)
                albumLine.setVisibility(View.VISIBLE);

            if(albumText != null)
            {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(albumHeading != null)
                albumHeading.setVisibility(View.GONE);

            if(albumLine != null)
                albumLine.setVisibility(View.GONE);

            if(albumText != null)
                albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
            if(yearHeading != null)
                yearHeading.setVisibility(View.VISIBLE);

            if(yearLine != null)
                yearLine.setVisibility(View.VISIBLE);

            if(yearText != null)
            {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(yearHeading != null)
                yearHeading.setVisibility(View.GONE);

            if(yearLine != null)
                yearLine.setVisibility(View.GONE);

            if(yearText != null)
                yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
            if(shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.VISIBLE);

            if(shoutcastLine != null)
                shoutcastLine.setVisibility(View.VISIBLE);

            if(shoutcastText != null)
            {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.GONE);

            if(shoutcastLine != null)
                shoutcastLine.setVisibility(View.GONE);

            if(shoutcastText != null)
                shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
            if(descriptionHeading != null)
                descriptionHeading.setVisibility(View.VISIBLE);

            if(descriptionLine != null)
                descriptionLine.setVisibility(View.VISIBLE);

            if(descriptionText != null)
            {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                if(scrollview != null)
                {
                    // The scroll is posted so it runs after the new text is laid out; scrolling
                    // earlier would be limited by the old content height.
                    scrollview.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if(descriptionHeading != null)
                descriptionHeading.setVisibility(View.GONE);

            if(descriptionLine != null)
                descriptionLine.setVisibility(View.GONE);

            if(descriptionText != null)
                descriptionText.setVisibility(View.GONE);
        }
    }

    /**
     * Forgets the running fetch and its item without cancelling the task.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Next fill of dialog 2 starts at the top.
     */
    void ensureTrackInfoVisible()
    {
        trackInfoScrollY = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the list's scroll position each time the activity leaves the foreground.
        saveListPosition();
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services once and registers the three receivers if they are missing, then draws
     * the controls, showing the stopped look until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent serviceIntent = new Intent("net.mivorio.dev341420.app361163.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views that the next start
     * looks up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio43128_PlaylistManager.isSaving(this)) { savePlaylist(); }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound together because onStart binds them together.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the title and seek bar are looked up afresh after restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so it cannot show a dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * For expandable playlists the manager's saved status decides: EXPANDED re-runs the expansion
     * and SAVED reloads with a one-day limit. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio43128_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                load(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Key names here must match those read in onCreate. The scroll offset is taken from the live
     * view only while the dialog is showing; otherwise the stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the write-settings screen opened with code 50. If permission is now granted
		// the stored request resumes; otherwise the pending code and row are dropped.
		if(requestCode == 50)
		{
            if(canWriteSettings())
            {
                if((permissionRequestCode != -1) && (pendingItemIndex != -1))
                    setAsSoundWithPermission(permissionRequestCode, pendingItemIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions are ignored.
		if(index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the row current, then starts it in the service with this playlist. Nothing is started
	 * when the adapter has no item at that index or the service is not bound.
	 */
	private void playTrack(final int index)
	{
		Playlist playlist = this.playlist;
		if(playlist != null) playlist.setCurrentIndex(index);
		AudioItem item;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null)
			item = (AudioItem) adapter.getItem(index);
		else
			item = null;

		if(item != null &&
		   audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", index);
			startService(i);

			// Cleared so setTrackTitle looks the title view up again.
			titleView = null;

			// If the service was not bound yet, it is bound with the same play intent; otherwise
			// the controls refresh at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

    /**
     * Can be called from a task callback, so the UI work is posted to the handler. For stream info
     * the title becomes the item title, a blank line and the current song, and the stream section
     * lists status, listeners, peak, maximum and bitrate; without info only the item title and
     * description are shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        infoTask = null;
        pendingItem = null;
        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String title;
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity, as the empty result passed in by
                    // onPrepareDialog.
                    if(result != null && result != StreamInfo.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        if(result.getSongTitle().length() > 0)
                            title = item.title + eol + eol + result.getSongTitle();
                        else
                            title = item.title;

                        StringBuilder builder = new StringBuilder();
                        String temp = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        builder.append(temp);
                        builder.append(eol);
                        temp = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        builder.append(temp);
                        builder.append(eol);
                        temp = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        builder.append(temp);
                        builder.append(eol);
                        temp = getString(R.string.metadata_max_listeners, result.maxListeners);
                        builder.append(temp);
                        builder.append(eol);
                        temp = getString(R.string.metadata_bitrate, result.bitrate);
                        builder.append(temp);
                        shoutcast = builder.toString();
                    }
                    else
                    {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * the JSON file, showing the spinner until an EXPANDED or ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist()
	{
		final Intent playlistIntent = new Intent("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.action.EXPAND",
												 null,
												 getApplicationContext(),
												 Audio43128_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio43128/playlist_4";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.className = getClass().getName();
		final Playlist pl = builder.build();
		// The manager is given a built playlist carrying the shared id and current modes; the
		// resource ids travel in the intent extras instead.
		Audio43128_PlaylistManager.setCurrentPlaylist(pl);

		playlistIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43128_track_files);
		playlistIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43128_track_titles);
		playlistIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43128_track_descriptions);
		playlistIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43128_track_types);
		playlistIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio43128_playlist.json");
		playlistIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		startRefreshAnimation();
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself goes through
	 * setCurrentPlaylist.
	 */
	private void savePlaylist()
	{
		final Intent playlistIntent = new Intent("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.action.SAVE",
												 null,
												 this,
												 Audio43128_PlaylistManager.class);
		playlistIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio43128_playlist.json");
		Audio43128_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Asks the manager for the saved playlist no older than the given age; the reply comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void load(long maxAgeMilliseconds) {
		final Intent playlistIntent = new Intent("net.mivorio.dev341420.app361163.Audio43128.PlaylistManager.action.LOAD",
												 null,
												 this,
												 Audio43128_PlaylistManager.class);
		playlistIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio43128_playlist.json");
		playlistIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(playlistIntent);
	}

	/**
	 * Returns a plain-text share intent for one row, or null after a toast when there is no
	 * playlist or no item at that index.
	 */
	private Intent onShareItem(int index)
	{
        Intent shareIntent = null;
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                String shareText = getListeningToText(item);
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            AppNameProvider.getAppName(this, appNameResId));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        return shareIntent;
	}

    /**
     * Builds the listening_to text from the title plus any artist, album and year in brackets.
     * Example: title "Song", artist "A", album "B" gives "Song (A, B)"; album "B" alone gives
     * "Song (B)". Without a title the URI is used.
     */
    private String getListeningToText(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    else if(!hasAlbum)
                    {
                        if(hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Web links get their URI after the title, separated by a space when the title is
                // non-empty.
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Before Android M the write-settings permission does not exist, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value: -1 is
     * positive, -2 is negative.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Stores the pending request, then checks storage permission. If it is missing, the rationale
     * dialog or a direct request is shown and the method returns with the request still pending
     * for onRequestPermissionsResult; otherwise the sound is set now and the pending state is
     * cleared.
     */
    private void setAsSoundWithPermission(final int permissionRequestCode, final int itemId)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = itemId;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(result != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(shouldShowRationale)
            {
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which)
                        {
                            case -1:
                                ActivityCompat.requestPermissions(Audio43128.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio43128.this.permissionRequestCode);
                                break;
                            case -2:
                                Audio43128.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                Audio43128.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio43128.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }

            return;
        }
        else
        {
            switch(permissionRequestCode)
            {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }

        this.permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the request, then explains the need; OK opens this app's system write-settings page
     * with request code 50, and cancel or back drops the request.
     */
    private void requestWriteSettings(final int permissionId, final int itemIndex)
    {
        this.permissionRequestCode = permissionId;
        this.pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which)
                {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev341420.app361163"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * A device counts as having telephony unless a TelephonyManager reports phone type NONE;
     * without a manager the answer stays true.
     */
    private boolean hasTelephony()
    {
        boolean foundTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null)
        {
            if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                foundTelephony = false;
        }
        return foundTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        // Compares with Environment.MEDIA_MOUNTED's value.
        return "mounted".equals(Environment.getExternalStorageState());
    }

	/**
	 * Label for a RingtoneManager type; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type)
	{
		int id;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid row, not a live stream, and telephony
	 * for ringtones. Each failure shows its own toast; on success SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setAsSound(int trackToSet, int typeToSet)
	{
        if(isExternalStorageMounted())
        {
            AudioItem item = null;
            if(playlist != null)
            {
                if(playlist.isValidIndex(trackToSet))
                    item = playlist.getItem(trackToSet);

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(typeToSet)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony();
                        // Equivalent to hasTelephony || type != TYPE_RINGTONE, so notification and
                        // alarm sounds work without a phone radio.
                        if(hasTelephony || (!hasTelephony && (typeToSet != RingtoneManager.TYPE_RINGTONE)))
                        {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_TYPE", typeToSet);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeToSet)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the indicator, and stores it under
	 * REPEAT_MODE with a synchronous commit; a non-empty feedback string is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);

		if(playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(feedback != null && feedback.length() > 0)
			showToast(feedback);
	}

	/**
	 * Applies the shuffle mode to both playlists and stores it under PLAYLIST_MODE. The service's
	 * playlist is reshuffled only when its order differs from the freshly shuffled local one,
	 * which keeps a shared instance from being shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist svcPlaylist;
		if(audioService != null)
			svcPlaylist = audioService.getPlaylist();
		else
			svcPlaylist = null;

		if(svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
			{
				svcPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(feedback != null && feedback.length() > 0)
			showToast(feedback);
	}

	/**
	 * One Toast is reused, so quick repeated presses replace the text instead of queueing toasts.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0)
		{
    		if(toast == null)
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		if(toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
		}
	}

	private SharedPreferences getPrefs() {
		// Private preferences file holding the shuffle and repeat modes, separate from the
		// getPreferences file used for the list position.
		return getSharedPreferences("net.mivorio.dev341420.app361163.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Because the stored lookup defaults to OFF, the fallback chain is used only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if(result == null)
		{
			if(playlist != null)
				result = playlist.repeatMode;
			else if(audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String flagName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored name matches no RepeatMode constant.
			result = Playlist.RepeatMode.valueOf(flagName);
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if(result == null)
		{
			if(playlist != null)
				result = playlist.shuffleMode;
			else if(audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String flagName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(flagName);
		}
		return result;
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or row 0 when none was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int listViewIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listViewIndex);
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is) together with the playlist's playback
	 * state name and current index in the activity's own preferences.
	 */
	private void saveListPosition()
	{
		LinearLayoutManager mgr = layoutManager;
		if(mgr != null)
		{
			int listViewIndex = mgr.findFirstCompletelyVisibleItemPosition();
			if (listViewIndex == RecyclerView.NO_POSITION)
				listViewIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listViewIndex);
					Playlist pl = playlist;
					if (pl != null) {
						editor.putString("playerState", pl.playbackState.name());
						int currentTrack = pl.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * True when the service is bound and holds the same playlist as this screen; many UI paths use
     * it to ignore another playlist's playback.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result;
        result = this.audioService != null &&
                this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return result;
    }

    /**
     * False for a null or empty name or without a bound cache service; otherwise checks the file
     * at the cache service's path.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, carrying over the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds a different object that is also a different playlist, it is left
        // unchanged. Otherwise the service's current track is found in the new list, first by
        // index, then by item, then by URI, so a track at index 3 that moved to index 5 stays
        // current. The playback state is copied before the hand-over.
        if(audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null)
            {
                Playlist.prepareCompare();
                if(!oldPlaylist.isSameObject(playlist))
                {
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int oldTrack = oldPlaylist.getCurrentIndex();

                    if(oldTrack == -1 ||
                            !AudioItem.sameTrack(oldPlaylist.getItem(oldTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if(currentAudioItem != null)
                        {
                            oldTrack = newPlaylist.indexOf(currentAudioItem);
                            if(oldTrack == -1)
                                oldTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
                        }
                        else
                            oldTrack = -1;
                    }

                    // An index of -1 or one past the end leaves the new playlist's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(oldTrack))
                        newPlaylist.setCurrentIndex(oldTrack);
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	/**
	 * SHUFFLE colours the indicator with the foreground colour; SEQUENTIAL resets the icon and
	 * uses the dimmer tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if(indicator != null)
		{
			int color = tintColor;
			switch(mode) {
				case SHUFFLE:
					color = foregroundColor;
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * ONE_TRACK and ALL_TRACKS show their icons in the foreground colour and OFF in the tint
     * colour; the final setColorFilter sets the colour for all three.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if(indicator != null)
		{
			int color = tintColor;
			switch(mode)
			{
				case ONE_TRACK:
					color = foregroundColor;
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					color = foregroundColor;
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					final int attr = R.attr.colorPrimary;
					indicator.setColorFilter(ThemeUtils.resolveColor(this, attr));
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Without a menu entry yet, the request is remembered in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		progressWhenReady = refreshItem == null;

		if(refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);

		progressWhenReady = false;
	}

	/**
	 * Creates the adapter once, with this activity as click and context-menu listener, and
	 * afterwards only swaps the playlist. It then restores the scroll position and starts a
	 * pending auto-play track or track 0.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null) return;

		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this,
										  this,
										  this,
										  playlist,
										  R.layout.audio_list_row_audio43128));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if(playlist == null || audioService == null) { return; }

		if(autoPlayTrack >= 0)
		{
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			// A track is started only when the service is stopped, or paused on a different
			// playlist, so ongoing playback is not interrupted.
			if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
			{
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else
		{
			if(!playlistPending) return;

			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
			{
				playTrack(0);
			}
		}

		playlistPending = false;
	}

	/**
	 * Foreground is the toolbar theme's primary text colour, or the colour passed in; tint is the
	 * theme's secondary colour derived from it. Main buttons and texts take the foreground, and
	 * the shuffle and repeat indicators take the tint.
	 */
	private void applyThemeColors(int themeColor)
	{
		if(themeColor == -1)
		{
			final int resId = R.attr.toolbar_theme;
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, resId);
			if(toolbarTheme != 0)
			{
				final Context theme = ThemeUtils.themedContext(this, toolbarTheme);
				foregroundColor = ThemeUtils.getPrimaryTextColor(theme);
			}
		}
		else
			foregroundColor = themeColor;

		tintColor = foregroundColor;
		final int resId = R.attr.toolbar_theme;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, resId);
		if(toolbarTheme != 0)
		{
			final Context theme = ThemeUtils.themedContext(this, toolbarTheme);
			tintColor = ThemeUtils.getSecondaryColor(theme, foregroundColor);
		}

		ImageView playView = findViewById(R.id.play);
		if(playView != null)
			playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = findViewById(R.id.pause);
		if(pauseView != null)
			pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setTextColor(foregroundColor);

		TextView currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
            currentTimeView.setTextColor(foregroundColor);

		ImageView skipBackView = findViewById(R.id.prev);
		if(skipBackView != null)
			skipBackView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		ImageView skipForwardView = findViewById(R.id.next);
		if(skipForwardView != null)
			skipForwardView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if(repeatView != null)
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setTextColor(foregroundColor);
	}

    /**
     * Looks the seek bar up again on each call. With the service on this playlist it sets the
     * range to the duration, the title, both times and the play/pause state, and starts the
     * progress ticks while playing; otherwise it shows the stopped look.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar == null)
            return;

        if(audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title is shown yet or it
                // reads "no track".
                if(titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentSeekPosition = audioService.getCurrentPosition();
                if(currentSeekPosition != -1) {
                    seekBar.setProgress(currentSeekPosition);
                    String timeText = TimeFormatter.format(currentSeekPosition);
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 shows "0:00" as the total.
                int totalSeconds = audioService.getDuration();
                String timeText = totalSeconds != -1 ? TimeFormatter.format(totalSeconds) : "0:00";
                setTotalTimeText(timeText);

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // User drags seek the service only while it plays this playlist, but the elapsed time
            // label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser) {
                        if(audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * Shows exactly one of play and pause: pause while this playlist is playing, play otherwise,
	 * whatever the caller passed.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the label up lazily and skips the update if the layout has none.
	 */
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when no title view exists, so saved state and later "no track"
	 * comparisons still see it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if(titleView == null)
			titleView = findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(text);
	}

	/**
	 * Stops the blink and leaves the time label visible; with no label looked up yet, nothing is
	 * done.
	 */
	private void stopTitleBlink()
	{
		if(titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null gives false; any other URI gives true unless it equals lastBadHtml, including when
	 * lastBadHtml is null.
	 */
	private boolean hasNewBadHtml(String html)
	{
		if(html == null) { return false; }
		return !html.equals(lastBadHtml);
    }
}
