/*
 * Shows a track list with play, pause, previous, next, shuffle and repeat controls, drives
 * playback through a bound AudioService, and uses a bound AudioCacheService to track downloads.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes all
 * of that, so the service-driven UI only works between the two. The playlist comes either straight
 * from resource arrays or, when it is expandable, from Audio43136_PlaylistManager through LOAD,
 * EXPAND and SAVE service intents. Those results arrive as broadcasts and replace the playlist
 * field. The activity and the service can each hold a Playlist, and isSamePlaylist and
 * syncServicePlaylist keep them matched before any service state is shown. Shuffle and repeat
 * modes are stored in shared preferences and override the playlist's own modes, and the context
 * menu adds track info, sharing, caching and setting a track as a ringtone, notification or alarm
 * sound behind the needed permissions.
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
 * An activity that plays a list of audio tracks.
 */
public class Audio43136 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    private static boolean enableDebug = true;

    /**
     * Lowercases the type name and appends a suffix, giving "audio_event"; it reads no state, so
     * calling it has no side effect.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent named by the key "material" can be reached from here.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    @Override
    public String[] getParentClassNamesArray() {

        // Reads the parent class names from a string-array resource, so the list can change
        // without touching this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio43136_activity_title);
    }
    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return activityHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Holds the last highlight colour from onToolbarSwatchReady; it is only updated when that
     * colour is not -1.
     */
    private int toolbarColor;
    @Override
    protected void onToolbarSwatchReady(int highlightColor, int titleColor) {
        // A highlight of -1 means no colour was extracted, so the controls bar keeps its current
        // background. The title colour is still passed on, and applyToolbarColors treats its own
        // -1 as a request for theme colours.
        if (highlightColor != -1) {
            toolbarColor = highlightColor;

            // The inflated controls bar is found by the stub's id; if it isn't there the
            // background step is skipped without error.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    // Save state
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy. It is null until the first bind
     * completes and stays set after onServiceDisconnected, so every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; CacheSyncTask, the context menu and hasCachedFile all
     * fall back or skip when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The info dialog's content view, inflated in onCreateDialog; updateTrackInfoViews and
     * onSaveInstanceState read from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog shows,
     * reset to 0 for each new track, and applied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows. They survive recreation through the
     * saved-state bundle, and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. A non-null value means the progress dialog flow has
     * started, and a saved copy after recreation makes onCreate treat the info dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can stop it; it is
     * cleared when the fetch ends, fails or is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL compared by hasChangedHtml. When a live stream's URL equals it, onPrepareDialog
     * skips the fetch and shows empty stream info. volatile makes a write from any thread visible
     * to that check.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate looks up the app name resource once; the share actions use that name as
     * fallback text.
     */
    private int appNameResId = -1;
    /**
     * True when the track arrays describe a playlist that Audio43136_PlaylistManager must build.
     * It switches onStop and onRestart into save and reload work.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the playlist and the service exist. onServiceConnected
     * or refreshPlaylistView consumes it, whichever sees both first.
     */
    private boolean autoStartPending;
    /**
     * Set when the framework retains state for a configuration change and cleared in onPause.
     */
    private boolean inConfigChange;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, present only when needRefresh kept it in the menu. When it is
     * null, the refresh animation methods only record the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed; saved across
     * recreation so onCreateOptionsMenu can start it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog should be visible; the dialog's OK and cancel handlers set it to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be replaced by the service's instance or by a loaded
     * or expanded one, and the adapter is handed each replacement.
     */
    private Playlist playlist;
    /**
     * A sound request waiting on the write-settings screen or the storage permission. -1 in both
     * fields means nothing is pending, and each dialog's cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    // State of player
    private PlayerType playerType = PlayerType.STREAM;
    // Transient
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheApi trackInfoLoader;
    /**
     * One Toast reused for every message, so quick mode changes replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    // Theming
    private int activeColor = DEFAULT_COLOR;
    /**
     * activeColor tints the transport buttons, the texts and the enabled mode indicators;
     * inactiveColor tints indicators whose mode is off. Both start at DEFAULT_COLOR until
     * applyToolbarColors resolves theme or swatch colours.
     */
    private int inactiveColor = DEFAULT_COLOR;
    // Playing
    private boolean serviceBound = false;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false; onStop unbinds when either is true and then
     * clears both.
     */
    private boolean serviceBinding = false;
    /**
     * The seek bar. onStop nulls it so progressUpdater ends its loop, and updateProgressUi looks
     * it up again.
     */
    private SeekBar progressBar;
    // Setting ringtones, etc.
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act; the
     * ringtone entry also needs telephony.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered with the
     * LocalBroadcastManager. onStart creates and registers them; onStop unregisters and clears
     * them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Views
    private TextView titleView;
    /**
     * The phase of the blinking play time: the blinker shows the label when this is true, hides it
     * when false, then flips the value.
     */
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that constructs the activity, so posted error and info runnables run
     * there after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; it stays -1 if no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * both the playlist and the service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Service connections

    private ServiceConnection audioConnection = new ServiceConnection() {
        // On each connection the service is taken from the binder, the progress bar is refreshed,
        // a paused session's blinking resumes, the two playlists are reconciled, and any pending
        // autoplay request is carried out.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object. The result may still be null,
            // which is why the following steps test audioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateProgressUi();

            // Only a service paused on this same playlist restarts the blinking time; a service
            // busy with another playlist leaves the display alone.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // With no playlist in the service, ours is handed over with autoStart off, so
                // binding alone never starts playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {          // Change to the service's copy of our playlist.
                    // Using the service's instance means the list shows the current index and
                    // playback state the service tracks. The adapter must be switched too, or it
                    // would keep drawing the old object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over autoStartPending, and both are
                // cleared so a later reconnect doesn't start it again; e.g. AutoPlayTrack 3 calls
                // playTrack(3). This runs only when the playlist is ready; otherwise
                // refreshPlaylistView handles the request later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Update UI indicators with the current playback modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, so playTrack can
            // still send intents and will rebind because serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the metadata file is selected and the per-activity cache
     * file is merged into it before the sync task starts, so the task reads the service after both
     * calls have returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.selectFile(CACHE_METADATA_FILE_NAME);
            cacheService.mergeAndDelete("Audio43136_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it sees the
            // fields' values as they are while it runs.
            cacheTask.activity = Audio43136.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the cache service connection.
            trackInfoLoader = null;
        }
    };

    // Show and hide the current play time.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run toggles the play-time label between visible and invisible. The BlinkTimer
        // decides how often it runs, and showCurrentTime stops it and leaves the label visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after the visibility is applied, so the next run does the opposite.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Show progress during play
    private Runnable progressUpdater = new Runnable() {
        // Reads the service's position and reschedules itself one second later only while the
        // service is playing. Pausing, stopping or a nulled progressBar ends the loop on its next
        // run.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar != null) {
                // -1 stands for no known position; the label then falls back to 0:00.
                int position = audioService.getCurrentPosition();
                String text;

                if (position != -1) {
                    progressBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else {
                    progressBar.setProgress(position);
                    text = "0:00";
                }

                setCurrentTime(text);

                // Continue to update if still playing
                if (audioService.isPlaying()) {
                    // Posting through the seek bar puts the callback on that view's queue;
                    // updateProgressUi starts the loop the same way.
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio43136_activity_title);

        // Inflate player controls for track list.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID the inflated controls keep the id from their own layout instead of
        // taking the stub's; if inflation returns nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Buttons are looked up once and cached. updatePlayPauseButtons uses the same lazy
            // lookup, so either path can run first.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Indicators
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // The mode indicators share this activity's onClick: the shuffle one toggles and the
        // repeat one cycles through the modes.
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get our layout manager
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // trackList is used without a null check here and in later handlers, so the layout must
        // contain R.id.recycler. setHasFixedSize tells RecyclerView that adapter changes don't
        // alter its own size.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        // A local copy that also becomes true when a track-info fetch was running before
        // recreation, while the field keeps only the saved flag. Both are read when choosing the
        // playlist load age.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also fills statusText, which later decides
            // whether service text may overwrite it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation that was pending at save time is restarted by
            // onCreateOptionsMenu once the menu exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; only non-negative values trigger playback later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // Each creation starts with no pending auto-start, so only autoPlayTrack from the intent
        // can request playback here.
        autoStartPending = false;

        // Get playlist
        if (!Audio43136_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the playlist manager is idle, an expandable playlist is loaded from its saved
            // file in the background. A plain one is built right here from the four resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio43136_track_types, R.array.Audio43136_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Passes DEFAULT_MAX_AGE normally and 0 when either form of the track-info flag is
                // set, e.g. after recreation with the info dialog open. LOAD receives it as the
                // maximum age in milliseconds.
                loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? DEFAULT_MAX_AGE : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio43136/playlist_5";
                // withResources returns the expander that reads files, titles, descriptions and
                // types from these arrays. The saved shuffle and repeat modes and the class name
                // are copied in before build().
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio43136_track_files, R.array.Audio43136_track_titles, R.array.Audio43136_track_descriptions, R.array.Audio43136_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();
                // Creates or updates the adapter, and may start autoplay if the service is already
                // connected.
                refreshPlaylistView();
            }
        }
        else {
            // Loading or expanding was already in progress.
            if (savedInstanceState == null) {
                // The manager is already busy from an earlier instance. A fresh start recomputes
                // the expandable flag, while a recreated activity keeps its restored flags. Only
                // an expansion, not a load, shows the refresh spinner, and the manager's broadcast
                // later delivers the playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio43136_track_types, R.array.Audio43136_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio43136_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once per creation.
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's colours until a swatch supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being torn down for a configuration change rather than
        // finishing.
        inConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a change made elsewhere applies when the user returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect to background service.
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a repeated onStart during binding doesn't
            // bind twice. The cache service is bound under the same flag, and onStop unbinds both
            // together.
            serviceBinding = true;
            Intent audioIntent = new Intent("net.mivorio.dev341420.app361163.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running; the connection callbacks
            // then arrive on the main thread.
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages.
        if (audioServiceReceiver == null) {
            // State, position, text, track and error broadcasts go to AudioServiceReceiver. They
            // are local broadcasts, so only this process can deliver them.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev341420.app361163.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Result broadcasts from the ringtone service.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results; PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the shown
            // playlist.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start this runs before the service connects, so it shows the disabled, zeroed
        // state until onServiceConnected calls it again.
        updateProgressUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart. An EXPANDED status expands again and a
        // SAVED status reloads the file with the one-day age limit; any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio43136_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running, so onCreate can tell an interrupted
        // fetch from none.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Stored under "StartProgressWhenActionReady" and read back into refreshAnimating by
        // onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row and the current track are written to the activity's own
        // preferences before the activity may be stopped.
        saveScrollPosition();
        inConfigChange = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio43136_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) also interrupts the worker; the sync loops check isCancelled on each
            // track.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound under the same flags that bound them; audioService itself
        // stays set until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart; clearing
        // progressBar also ends progressUpdater on its next run.
        titleView = null;
        progressBar = null;

        // Clears both the spinner and any pending request to start one.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled so its callback, which holds this activity, doesn't go on to
        // show dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Stops the blinking timer so its runnable no longer runs after destruction.
        if (blinker != null) blinker.stop();
        super.onDestroy();

    }

    /**
     * Resolves activeColor from the swatch title colour or, for -1, from the toolbar theme's
     * primary text colour. inactiveColor comes from the theme's secondary colour, or equals
     * activeColor when the theme attribute is missing. Transport controls and times get
     * activeColor; the mode indicators get inactiveColor.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            // If the toolbar theme attribute doesn't resolve, activeColor keeps its current value,
            // which is DEFAULT_COLOR on first use.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarThemeStyle = ThemeUtils.themedContext(this, toolbarThemeId);
                activeColor = ThemeUtils.getPrimaryTextColor(toolbarThemeStyle);
            }
        }
        else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarThemeStyle = ThemeUtils.themedContext(this, toolbarThemeId);
            // Computed by ThemeUtils from the toolbar theme together with activeColor.
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarThemeStyle, activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // Indicators start with the inactive tint; updateModeIndicators recolours the enabled
            // ones once a mode is known.
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is either pinned to the action bar or removed. The refresh item is kept only when
        // needRefresh is set, and keeping its reference lets a pending spinner start now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested while the menu was absent is started here, now that
            // refreshMenuItem exists.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload finishes menu setup with the inflater passed in.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each showing of the menu, so the checked radio items follow the current
        // saved modes rather than what was checked last time.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeSubmenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // ONE_TRACK checks the single item and ALL_TRACKS the all item; any other mode
                // checks off.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = repeatModeSubmenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        // Shuffle choices report unhandled, so the base class also sees them. Repeat choices count
        // as handled only when a playlist exists, and the result is OR-ed with super's.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is stored first so the rebuilt list can return to it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This entry only ever shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Sent as a service intent whose action name the service itself supplies.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                // Builds the share text in order of preference: the service's now-playing text
                // plus the link for web tracks, then the list's current track, then a line naming
                // the app.
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared. For example, now-playing "Song" on a
                    // web link gives the listening_to text for "Song", a space, and the track URI.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // The last fallback when nothing above produced text.
                    text = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission with a pending request
        // moves on to the storage-permission step; without the grant the pending request is
        // dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Each branch matches a view id registered in onCreate; unmatched ids do nothing.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The whole list playlist goes to the service before playing, so the play intent's
                // index refers to this list; without a playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this list, it moves tracks itself. Otherwise only the
            // list's selection moves and the rows are redrawn, with no playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // The MANUAL reason is passed to the playlist for this user-driven step.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        // Off -> Single -> All -> Off
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // There is no default case, so any other mode value leaves the repeat mode unchanged.
            switch (repeatMode) {
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        // The info dialog is refilled from the trackInfo fields each time it is shown again.
        if (id == ITEM_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                updateTrackInfoViews();
            }
        }
        else if (id == PROGRESS_DIALOG_ID) {
            // Showing the progress dialog starts the fetch for trackInfoItem. Live streams go to a
            // DataTask on the URL, asset tracks to an AssetInfoTask on the opened asset, and other
            // tracks to a FileMetadataTask on the URI, each with a callback that holds this
            // activity and the item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // hasChangedHtml is false for a null URL or one equal to lastBadHtml; then no
                    // request is made and empty stream info is shown at once.
                    if (hasChangedHtml(item.uri)) {
                        trackInfoItem = item;
                        DataTask.Listener callback = new Audio43136TrackInfoListener(this, item);
                        DataTask dataTask = new DataTask(callback);
                        trackInfoTask = dataTask;
                        dataTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Audio43136TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetFile = item.uri;
                            String folderName = playlist.folder;
                            // A non-empty folder prefixes the asset path, e.g. folder "music" and
                            // uri "a.mp3" open "music/a.mp3"; an empty or null folder opens the
                            // uri as given.
                            if ((folderName != null) && !"".equals(folderName)) {
                                assetFile = folderName + "/" + assetFile;
                            }
                            // openFd throws IOException when the asset can't be opened this way,
                            // which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // Both fetch fields are cleared so a later attempt starts fresh, and
                            // the error runnable is posted so it runs after onPrepareDialog
                            // returns.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio43136ErrorRunnable(this));
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to describe, the error path runs instead.
                if (handler != null) {
                    handler.post(new Audio43136ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Writes the trackInfo* fields into the info dialog's views, when they are inflated.
     */
    void updateTrackInfoViews() {
        // Acts only once onCreateDialog has inflated the view. The title always shows, using a
        // placeholder when empty. Artist, album, year, trackInfoShoutcast and description each
        // show heading, divider line and text only when their string is non-empty; otherwise all
        // three are hidden.
        if (trackInfoView == null) {
            return;
        }

        TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (t != null) {
            // Null and empty titles both get the placeholder string.
            t.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View aHeading = trackInfoView.findViewById(R.id.artist_heading);
        View aLine = trackInfoView.findViewById(R.id.artist_line);
        t = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (aHeading != null) {
                aHeading.setVisibility(View.VISIBLE);
            }
            if (aLine != null) {
                aLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoArtist);
                t.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (aHeading != null) {
                aHeading.setVisibility(View.GONE);
            }
            if (aLine != null) {
                aLine.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }

        View alHeading = trackInfoView.findViewById(R.id.album_heading);
        View alLine = trackInfoView.findViewById(R.id.album_line);
        t = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (alHeading != null) {
                alHeading.setVisibility(View.VISIBLE);
            }
            if (alLine != null) {
                alLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoAlbum);
                t.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (alHeading != null) {
                alHeading.setVisibility(View.GONE);
            }
            if (alLine != null) {
                alLine.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }

        View yHeading = trackInfoView.findViewById(R.id.year_heading);
        View yLine = trackInfoView.findViewById(R.id.year_line);
        t = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yHeading != null) {
                yHeading.setVisibility(View.VISIBLE);
            }
            if (yLine != null) {
                yLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoYear);
                t.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (yHeading != null) {
                yHeading.setVisibility(View.GONE);
            }
            if (yLine != null) {
                yLine.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }

        View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
        t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (scHeading != null) {
                scHeading.setVisibility(View.VISIBLE);
            }
            if (scLine != null) {
                scLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoShoutcast);
                t.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (scHeading != null) {
                scHeading.setVisibility(View.GONE);
            }
            if (scLine != null) {
                scLine.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }

        View dHeading = trackInfoView.findViewById(R.id.description_heading);
        View dLine = trackInfoView.findViewById(R.id.description_line);
        t = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (dHeading != null) {
                dHeading.setVisibility(View.VISIBLE);
            }
            if (dLine != null) {
                dLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoDescription);
                t.setVisibility(View.VISIBLE);
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    // Posted so the scroll happens after the description text is laid out;
                    // scrolling earlier would be limited to the old content height.
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads trackInfoScrollY when the runnable runs, not when it is
                            // posted.
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (dHeading != null) {
                dHeading.setVisibility(View.GONE);
            }
            if (dLine != null) {
                dLine.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }
    }

    void clearTrackInfo() {
        // Marks that no info fetch is running; the dialogs themselves are left alone.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void ensureTrackInfoVisible() {
        // The next display of the info dialog starts at the top.
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ITEM_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; the reference is
                // kept so later calls can fill the view and save its scroll.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, which is saved in the bundle,
                                // so a recreated activity won't reopen the dialog.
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
            }

            case PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Cancelling the spinner stops the fetch and removes the dialog so the next
                // request builds it afresh; nothing happens if no task is running.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the cached dialog instead of just hiding it.
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev341420.app361163.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * STATE_CHANGED drives the buttons, seek bar and blinking time; POSITION_CHANGED moves the
         * bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title line; TRACK_CHANGED does nothing
         * here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages from other playlists.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED".equals(action)) {
                String output = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the service must send a valid
                // state name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(output);

                switch (playerState) {
                    case Stopped: {
                        // Reset the seekbar and play time.
                        if (progressBar == null) {
                            // onStop nulls the cached bar, so it is looked up again here.
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        showCurrentTime();

                        // After a stop the title is blanked unless it already shows the no-track
                        // placeholder; e.g. "Song" becomes an empty line.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Paused: {
                        // Paused shows the play button and makes the time blink until another
                        // state stops it.
                        updatePlayPauseButtons(false);
                        // Continuously blink the play time.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Preparing:
                        if (audioService != null) {
                            // Preparing takes the new track's text from the service and resets the
                            // time to 0:00 before playback begins.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing: {
                        // Playing refreshes the whole progress display, which also restarts the
                        // once-per-second updater.
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // Sent after a seek; the bar and label jump to the reported position, but only
                    // when the seek bar is cached.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev341420.app361163.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. A non-empty one is blanked while the
                // service is stopped and the title isn't already the placeholder, which matches
                // the Stopped handling above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(Audio43136.this.getString(
                            R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("net.mivorio.dev341420.app361163.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.ERROR_MESSAGE");
                // The error text replaces the title line; a missing message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both swap in the manager's playlist with the current modes.
            // LOADED also saves it and refreshes progress and blinking, while EXPANDED always ends
            // the spinner. NOT_LOADED falls back to expanding from resources, and an ERROR with
            // ERROR_EXPANDING ends the spinner.
            String action = intent.getAction();

            if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist; it is false when the service isn't connected.
                boolean serviceHasPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are captured first so the loaded playlist takes the activity's current
                // modes rather than the ones it was saved with.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loaded = Audio43136_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Matches the service's current track into the new playlist before the list
                    // shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();
                    // Writes the loaded playlist back with the current modes applied.
                    savePlaylist();

                    // When the service held no playlist or the previous one, it is given the new
                    // playlist with start index 0.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressUi();

                    // Start the blinking.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;
            }

            if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loaded = Audio43136_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never outlives an
                // expansion.
                stopRefreshAnimation();
                return;
            }

            if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
                return;
            }

            if ("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for an unknown status name; a missing extra skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs the user's grant, checked with
        // Settings.System.canWrite. Earlier versions need only the manifest permission, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Sets the mode on the list playlist and on the service's playlist, updates the indicator,
     * stores the mode name under PLAYLIST_MODE, and shows msg if one is given. Menu calls pass
     * null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Set the playlist in the UI.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles right away; switching back to SEQUENTIAL only
                // changes the mode field here.
                playlist.shuffle();
            }
        }

        // Set the playlist in the service.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder says its order differs
                // from the list playlist's, or when there is no list playlist.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save last used mode.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next getShuffleMode, which prefers the
                // stored value, already sees it.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Repeat goes through the same steps as setShuffleMode: the service is told first, then the
     * list playlist, the indicator, the stored REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Set the mode in the service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the playlist in the UI.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI indicator
        updateRepeatIndicator(mode);

        // Save last used mode.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // The Toast is created once with empty text and reused; setText plus show updates a
            // toast that may still be visible.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the plain shuffle icon in inactiveColor, and SHUFFLE keeps the current
        // icon in activeColor. Any other value falls back to the plain icon in inactiveColor.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in inactiveColor; ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the repeat icon, both in activeColor. The tint is applied after the switch.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Reads the effective modes, so the indicators follow the stored preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service only counts when it plays this playlist; otherwise the play button
        // shows. When both buttons exist, exactly one of them is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasChangedHtml(String url) {
        // True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private boolean hasCachedFile(String fileName) {
        // Needs the cache service, a non-empty name, and a real file at the path the service
        // reports. It touches the disk, and CacheSyncTask calls it off the main thread.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared at once; the dialog work is posted to the handler and runs on its
        // thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(PROGRESS_DIALOG_ID);
                    // StreamInfo.empty() is compared by identity; that object and null both give
                    // the title-only form.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title, e.g. item "Radio" and song "Tune", the title
                            // becomes Radio, a blank line, then Tune.
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The stream status reads online when info.online is non-zero, then the
                        // listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the item and the scroll returns to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(ITEM_INFO_DIALOG_ID);
                    hasChangedHtml(item.uri);
                }
            };
            handler.post(callback);
        }
    }

    // Brings the service's copy of the playlist in line with the given one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without touching the service when it holds a different object that isn't the
        // same logical playlist as newPlaylist. Otherwise it may look up the service's playing
        // track in newPlaylist, first by item and then by URI, copies the service's playback
        // state, and gives the service newPlaylist with start index 0. A service with no playlist
        // simply receives newPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // prepareCompare is called before any of the comparisons that follow.
                Playlist.prepareCompare();
                // Callers here set the playlist field to newPlaylist first, so this asks whether
                // the service already holds that exact object; if it does, the index search is
                // skipped.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its item is the track the service
                    // is playing; e.g. index 2 pointing at a different track than getCurrentItem
                    // forces a search.
                    if ((currentTrackIndex == -1) ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // First, search by item.
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            // If that fails, search by URI.
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            // With no playing track the index stays -1, which the validity check
                            // below rejects.
                            currentTrackIndex = -1;
                        }
                    }

                    // A failed search (-1) or an out-of-range index leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Get the player state from the audio service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Uses the logical comparison isSamePlaylist rather than identity, so a reloaded copy of
        // the same list still counts.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTotalTime(String time) {
        // Looked up on first use and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a sound type of 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException. The same values are sent to SetRingtoneService.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case 1: {
                resourceId = R.string.ringtone;
                break;
            }

            case 2: {
                resourceId = R.string.notification_sound;
                break;
            }

            case 4: {
                resourceId = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Reports telephony when there is no TelephonyManager at all or the phone type isn't NONE.
        // Only a device reporting PHONE_TYPE_NONE counts as lacking it, which hides and blocks the
        // ringtone option.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Puts artist, album and year in parentheses after the title, joined by commas and skipping
     * empty ones, and adds the URI for web links. Without a title it falls back to the URI. E.g.
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)"; album "B" alone gives "Song
     * (B)".
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";

        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            details += year;
                        }
                    }
                    title = details + ")";
                }

                if (track.isWebLink()) {
                    text = (title.length() > 0 ? title + " " : title) + track.uri;
                }
                else {
                    text = title;
                }
            }
            else if ((track.uri != null) && (track.uri.length() > 0)) {
                text = track.uri;
            }
        }

        // Even a null track produces the listening_to text, wrapped around an empty string.
        return getString(R.string.listening_to, text);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage fails the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored before any dialog, because the permission callbacks receive only a
        // request code and read the track from pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without the storage permission it either explains first or asks directly, then returns;
        // onRequestPermissionsResult carries on from there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio43136.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Both dialog buttons share positiveListener, which tells them apart by which;
                // back or an outside tap goes to cancelListener.
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
                return;
            }

            // Directly ask for permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // With permission granted, the request code picks the sound type (ringtone 1, notification
        // 2, alarm 4), and the pending request is then cleared.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                setAsSound(trackIndex, 1);
                break;
            }

            case REQUEST_NOTIFICATION_SOUND: {
                setAsSound(trackIndex, 2);
                break;
            }

            case REQUEST_ALARM_SOUND: {
                setAsSound(trackIndex, 4);
                break;
            }

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and for ringtones a telephony device. Each failure shows its own toast. If
        // all pass, SetRingtoneService receives the item, the playlist folder and the sound type,
        // and reports back through broadcasts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String itemType = getSoundTypeName(soundType);
                        Toast.makeText(Audio43136.this, getString(R.string.unable_to_set_live_stream, itemType), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (soundType == 1)) {
                        Toast.makeText(Audio43136.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio43136.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio43136.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio43136.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio43136.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each sound request code goes on to setAsSound only when the first result is granted; an
        // empty result array, as when the request is interrupted, does nothing. The pending
        // request is cleared after every code, including those passed to super.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices are ignored; any other row starts that track.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Only valid rows get a menu. Each entry's group id names the action and its item id is
        // the row index; e.g. row 5 yields items with id 5, which onContextItemSelected reads back
        // as the track.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                // The info entry needs the item itself; a missing item gets a generic header
                // instead.
                menu.add(PODCAST_CONTEXT_MENU_INFO, trackIndex, MENU_ORDER_ZERO, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(PODCAST_CONTEXT_MENU_SET_RINGTONE, trackIndex, MENU_ORDER_ZERO, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(PODCAST_CONTEXT_MENU_SET_NOTIFICATION, trackIndex, MENU_ORDER_ZERO, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(PODCAST_CONTEXT_MENU_SET_ALARM, trackIndex, MENU_ORDER_ZERO, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(PODCAST_CONTEXT_MENU_SHARE, trackIndex, MENU_ORDER_ZERO, R.string.audio_context_menu_share);
            }

            // The offline cache's items, for tracks that can be downloaded, by their cache state.
            PlaylistAdapter.addCacheItems(menu, trackIndex, selectedItem, cacheService, playlist.isCurrentIndex(trackIndex));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id carries the row index set in
        // onCreateItemContextMenu. -1 or an unknown group goes to super; everything else reports
        // handled.
        int groupId = item.getGroupId();
        int menuIndex = item.getItemId();

        if (menuIndex != -1) {
            switch (groupId) {
                case PODCAST_CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuIndex);
                        // Live streams and non-downloadable tracks are never downloaded. Without a
                        // bound cache service, the request goes out as a DOWNLOAD service intent
                        // with autoplay off.
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                cacheService.requestDownload(track.uri);
                            }
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service; there is no intent path for it.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(menuIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuIndex);
                        if (track != null) {
                            // Like download, deletion falls back to a DELETE service intent when
                            // the cache service isn't bound.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            }
                            else {
                                cacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_PLAY_AFTER_DOWNLOAD: {
                    // Download the file and start playback when the download is complete.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuIndex);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct. With flags
                            // 0, getService returns any existing PendingIntent for an equal intent
                            // and code without updating its extras, so a reused code could carry
                            // another track's index.
                            int callbackCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;

                            Intent serviceIntent = new Intent("net.mivorio.dev341420.app361163.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", menuIndex);
                            serviceIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_MANAGER_PREFIX", Audio43136_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("net.mivorio.dev341420.app361163.extra.TITLE", trackTitle);
                            }

                            // A pending LOAD intent for the saved playlist file travels along in
                            // the play intent's extras.
                            Intent loadIntent = Audio43136_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            serviceIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // The play intent is wrapped so the cache service can fire it when the
                            // download finishes. A bound service gets it directly; otherwise it
                            // rides in a DOWNLOAD intent with autoplay on.
                            PendingIntent nowPlaying = PendingIntent.getService(this, callbackCode, serviceIntent, 0);
                            if (nowPlaying != null) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, nowPlaying);
                                }
                                else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT", nowPlaying);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_PAUSE_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        // Pause, stop and reset act on the player only when this row is the
                        // current track of the playlist the service is playing.
                        boolean reset = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
                        if (reset) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_STOP_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex);
                        if (reset) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_RESET_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // Resetting the playing track seeks to 0 and zeroes its stored
                            // progress. Any other row only has its stored progress zeroed, and
                            // only if the cache service is bound.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(menuIndex), 0);
                            }
                            reset = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(menuIndex), 0);
                                reset = true;
                            }
                        }
                        // Rows are redrawn only when something was reset.
                        if (reset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_PLAY_TRACK:
                // Both entries simply play the row.
                case PODCAST_CONTEXT_MENU_ADD_PLAYLIST: {
                    playTrack(menuIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PODCAST_CONTEXT_MENU_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuIndex);
                        if (track != null) {
                            // Showing the progress dialog is what starts the info fetch, in
                            // onPrepareDialog.
                            trackInfoItem = track;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(menuIndex);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                // buildNowPlayingText wraps even empty text, so this fallback
                                // applies only if that wrapped string is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(Audio43136.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio43136.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_SET_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Each sound entry first needs the write-settings grant. With it the flow
                        // goes to the storage-permission step; without it the user is sent to
                        // grant it first.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE, menuIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, menuIndex);
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_SET_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, menuIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, menuIndex);
                        }
                    }
                    break;
                }

                case PODCAST_CONTEXT_MENU_SET_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_SOUND, menuIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, menuIndex);
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request, then asks the user. OK opens the system write-settings screen for
        // this package, and the answer comes back through onActivityResult; Cancel or back clears
        // the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI tells the settings screen which app to show.
                        intent.setData(Uri.parse("package:net.mivorio.dev341420.app361163"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        // positiveListener serves both buttons, so its which argument decides; dismissal goes to
        // cancelListener.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Audio43136.this);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set before the row is looked up, so the list and the intent
            // agree on the track.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // With no adapter, or no item at this index, nothing is sent to the service.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((track != null) && (this.audioService != null)) {
            // The service gets the whole list playlist with autoStart off, then is told to play
            // this index.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropped so the title view is looked up again on the next setTrackTitle.
            this.titleView = null;

            // audioService stays set after a disconnect. In that case the service is bound again
            // with the play intent, and the progress refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateProgressUi();
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load PLAYLIST_FILENAME, accepting it only within maxAge
        // milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // latter falls back to expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.action.LOAD", null, this, Audio43136_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // An empty expander with this list's id, policy, modes and class name is published as the
        // manager's current playlist before the intent is sent. The resource array ids go in the
        // intent, the result is saved to PLAYLIST_FILENAME, and PLAYLIST_EXPANDED or ERROR ends
        // the spinner.
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio43136_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio43136/playlist_5";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio43136_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43136_track_files);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43136_track_titles);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43136_track_descriptions);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43136_track_types);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, or records it as pending if the menu isn't built yet.
        startRefreshAnimation();
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the modes, separate from the activity-private preferences
        // used for the scroll position.
        return getSharedPreferences("net.mivorio.dev341420.app361163.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPrefs();

        if (pref != null) {
            // A missing key gives OFF; a stored name that isn't a RepeatMode makes valueOf throw.
            // The result is null only when getPrefs returns null.
            String modeName = pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPrefs();

        if (pref != null) {
            // Same pattern for shuffle, with SEQUENTIAL as the default.
            String modeName = pref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The playlist, then the service, then OFF are consulted only
        // when the saved mode is null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order for shuffle, ending at SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylist() {
        // The playlist is published to the manager before the SAVE intent is sent; PLAYLIST_SAVED
        // needs no follow-up.
        Intent saveIntent = new Intent("net.mivorio.dev341420.app361163.Audio43136.PlaylistManager.action.SAVE", null, Audio43136.this, Audio43136_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio43136_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Default 0 scrolls to the top when nothing was saved.
            int index = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row; NO_POSITION, as for an empty or not yet laid out list, is
        // stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // Alongside the scroll index, the playlist's playback state name and current
                    // index are stored.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity
                // continues pausing.
                editor.commit();
            }
        }
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the RecyclerView.
        if (trackList == null) {
            return;
        }

        // Refresh the playlist view.
        if (trackList.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, click listener and
            // context-menu listener; later calls swap its playlist.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio43136));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Pending autoplay runs only once the service is connected; otherwise the request waits
        // for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped or paused on another playlist,
                // so a session paused on this list isn't replaced. The request is cleared either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoStartPending) {
                    // With nothing pending, returns without clearing anything.
                    return;
                }
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    private void updateProgressUi() {
        // Looked up on every call because onStop clears the cached bar.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            // Controls are live only while the service plays this playlist. Otherwise everything
            // is disabled and zeroed, and the title shows the placeholder.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit.
                    progressBar.setMax(audioService.getDuration());

                    // Service text replaces the title only when no title view is cached yet, no
                    // status exists, or the status is the placeholder, so an error message already
                    // shown survives.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        progressBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTime(text);

                    position = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    }
                    else {
                        text = "0:00";
                    }

                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        // Keep updating the seekbar and play time while playing.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the updater's setProgress calls, so only a
                        // user drag seeks, and only when this playlist is active.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The buttons follow the service's real playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                showCurrentTime();

                // Rows are redrawn so none still shows a play state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view isn't found, so later checks and
        // onSaveInstanceState see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Stops blinking and leaves the play time visible.
    private void showCurrentTime() {
        // Does nothing until setCurrentTime has looked up currentTimeView.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu item exists, its action view becomes the refresh_progress layout and
     * refreshAnimating is false. Without it, refreshAnimating becomes true so onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            // Start once the menu item exists.
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void stopRefreshAnimation() {
        // Restores the plain refresh item and cancels any pending start.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    // Brings the cache status of each track in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the playlist, both services
         * and trackList through it.
         */
        Audio43136 activity;

        /**
         * With an audio service connected, it reconciles download flags with files on disk and
         * requests queued downloads when auto-caching is on. It also marks stale PLAYING or
         * STREAMING rows STOPPED and sets the current row to STREAMING, PLAYING or PAUSED. Without
         * the service it only reconciles download flags. It returns whether any cache entry was
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    // isCurrent is only acted on together with isActive below.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem track = activity.playlist.getItem(n);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry loses its flag when caching is off or the
                                    // file is gone.
                                    if (!(cachingEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItem(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItem(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This is the state read before the updates above in this
                                // iteration.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(track.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isActive || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For example, the service streaming row 2 of this list marks row 2
                            // STREAMING; if the service is stopped, the row is left as it is.
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the downloaded flag and the DOWNLOADED state
                    // are reconciled; rows that need no change skip the changed flag.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem track = activity.playlist.getItem(n);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItem(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItem(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when an entry changed and the task wasn't cancelled.
            if (!isCancelled() && changed && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request codes for the storage permission and the pending sound request. They differ from the
     * sound type values; e.g. REQUEST_ALARM_SOUND 3 maps to type 4.
     */
    private static final int REQUEST_RINGTONE = 1;

    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int ITEM_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    private static final int MENU_ORDER_ZERO = 0;

    /**
     * 86,400,000 milliseconds, i.e. 24 hours; the load age limit used by onCreate and onRestart.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * The file used by LOAD, SAVE and EXPAND.
     */
    private static final String PLAYLIST_FILENAME = "Audio43136_playlist.json";
    private static final String CACHE_METADATA_FILE_NAME = "audio_cache.dat";
    /**
     * Preference keys under which the mode names are stored.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final int DEFAULT_COLOR = -536870913;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group, while the item id
     * carries the row.
     */
    private static final int PODCAST_CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int PODCAST_CONTEXT_MENU_STOP_TRACK = 17;
    private static final int PODCAST_CONTEXT_MENU_RESET_TRACK = 18;
    private static final int PODCAST_CONTEXT_MENU_DELETE = 19;
    private static final int PODCAST_CONTEXT_MENU_PLAY_AFTER_DOWNLOAD = 11;
    private static final int PODCAST_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int PODCAST_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int PODCAST_CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int PODCAST_CONTEXT_MENU_ADD_PLAYLIST = 15;
    private static final int PODCAST_CONTEXT_MENU_SHARE = 4;
    private static final int PODCAST_CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int PODCAST_CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int PODCAST_CONTEXT_MENU_SET_ALARM = 3;
    private static final int PODCAST_CONTEXT_MENU_INFO = 6;
}
