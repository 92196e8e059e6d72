/*
 * Shows a playlist of audio tracks in a RecyclerView, with player controls that drive a bound
 * AudioService for playback and an AudioCacheService for offline copies. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded and expanded by the
 * Audio43137_PlaylistManager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes both, so the service fields are only reliable between those two calls. Shuffle and repeat
 * modes are kept in shared preferences and copied into both the activity's playlist and the
 * service's playlist. Track info comes from background tasks whose results reach showTrackInfo,
 * which swaps the progress dialog for the info dialog.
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
 * Audio player activity for a playlist of tracks
 */
public class Audio43137 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Extra keys put on the LOAD, EXPAND and SAVE intents that loadPlaylist, expandPlaylist and
     * savePlaylistFile send to the playlist manager service. The same key strings are shared
     * across those intents, so changing one changes what the receiving service finds under it.
     */
    private final static String PLAYLIST_MANAGER_PROPERTY_FILENAME = "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME";
    private final static String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID";
    private final static String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID";
    private final static String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Keys inside the PREFS_NAME file. Each holds an enum constant name, which getSavedShuffleMode
     * and getSavedRepeatMode turn back into a value with valueOf, so anything written here must
     * stay a valid constant name.
     */
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog ids for showDialog and onCreateDialog. The progress dialog stays up while
     * metadata for pendingItem loads, and showTrackInfo then replaces it with the info dialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Storage
     * permission requests use codes 1 to 3 instead, the same numbers as the context menu groups
     * for ringtone, notification and alarm, so this code must not be one of those.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sRetryEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether the parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * True while the cache service connection is up. It is set in cacheConnection's
     * onServiceConnected and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Set when the framework retains a non-configuration instance, which happens during a
     * configuration change, and cleared again on every onPause.
     */
    private boolean retainedInstance;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is saved in the bundle
     * while the dialog is showing, restored in onCreate, reapplied by updateTrackInfoViews, and
     * reset to 0 whenever new info is shown.
     */
    int infoScrollY;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Both start at the same value until applyToolbarColors replaces them from the toolbar theme
     * or swatch. normalColor tints play, pause, previous and next and the text views, while
     * activeColor tints the shuffle and repeat indicators in the state that uses the accent.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;

    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when bindService is called and cleared only in onStop. Together with serviceBound it
     * keeps onStart from binding a second time while a connection is still pending, because
     * serviceBound turns true only once onServiceConnected runs.
     */
    private boolean serviceBinding = false;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * attach the spinner once the refresh item is found. It is also saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set only along the
     * expandable-playlist paths in onCreate or restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * The CacheSyncTask started when the cache service connects. onStop cancels it, and its loop
     * checks isCancelled between tracks.
     */
    private Audio43137.CacheSyncTask cacheTask;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog. updateTrackInfoViews and
     * onSaveInstanceState reach the dialog's fields through it.
     */
    private View trackInfoView;
    /**
     * A value of -1 means the app name resource has not been looked up yet. onCreate fills it
     * once, and the share paths use it for their fallback text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Remember a ringtone request across the write-settings screen and the permission dialogs. The
     * type is 1 for ringtone, 2 for notification or 3 for alarm, and the second field holds the
     * track index, despite its name. -1 in either field means nothing is pending, and every
     * outcome path resets both.
     */
    private int permissionRequestType = -1;
    private int permissionTrackType = -1;

    /**
     * The playlist the adapter shows. The service connection may swap it for the service's own
     * instance when isSamePlaylist matches, and the playlist manager broadcasts replace it after
     * loading or expanding.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog is open. OK and cancel clear it, and it is saved so the
     * dialog's contents are refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. While it is non-null the progress dialog is expected,
     * and it is saved as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;

    /**
     * Whether the playlist comes from the playlist manager rather than being built directly.
     * onStop and onRestart act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both a playlist and the service exist. onCreate clears it,
     * and refreshList and the service connection clear it again after acting.
     */
    private boolean autoPlayPending;

    /**
    * Name for the saved preferences that store the playlist and repeat modes between runs
    */
    private final static String PREFS_NAME = "net.mivorio.dev341420.app361163.AudioActivity";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The running metadata task for pendingItem. Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo or clearTrackInfo drop the reference once it
     * finishes.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream whose uri equals this value skips the network fetch in onPrepareDialog and
     * shows empty stream info instead. It is restored from and saved to the bundle.
     */
    volatile String lastBadHtml;
    private CacheApi playerSession;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast that showToast reuses, so quick repeated shuffle or repeat taps replace the
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * The refresh menu item. It is null until the options menu is built, and stays null when
     * needRefreshAction removed the item; showRefreshAction and hideRefreshAction test for that.
     */
    private MenuItem refreshItem;

    /**
     * Feature switches for the context menu. Each one decides both whether an entry is added and
     * whether selecting it does anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Visibility to apply on the blinker's next tick. Each tick applies it to the elapsed-time
     * view and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. playTrack
     * rebinds when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Bound cache service. It is null until cacheConnection connects, so every use checks it and
     * falls back to sending start intents when it is absent.
     */
    private AudioCacheService cacheService;
    /**
     * Receiver for playback broadcasts. It is created in onStart and set back to null in onStop,
     * and the null test keeps it from being registered twice.
     */
    private AudioServiceReceiver playbackReceiver;
    /**
     * Bound playback service. It is null before the connection and cleared in onDestroy, and many
     * paths send it intents through startService rather than calling it directly.
     */
    private AudioService playbackService;

    /**
     * Created in the constructor without a looper argument, so it posts to the thread that builds
     * the activity. Dialog changes triggered by background metadata tasks are posted through it.
     */
    private final Handler handler;

    /**
     * Display rotation recorded in onCreate; it starts at -1 until a display is found.
     */
    private int lastRotation;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, with -1 meaning none. refreshList
     * or the service connection plays it once and then resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Text shown by the track info dialog. fillTrackInfo fills these fields, updateTrackInfoViews
     * reads them, and they are saved across recreation.
     */
    String infoYear;
    String infoAlbum;
    String infoArtist;
    String infoDescription;
    String infoShoutcast;
    String infoTitle;

    /**
     * Only creates the handler and sets the -1 sentinels here. Views and services are set up later
     * in onCreate and onStart.
     */
    public Audio43137() {
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Initialize the activity, attaching event listeners to controls and initializing any fields
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base class sets up the content view and toolbar, which findViewById below relies on.
        super.onCreate(savedInstanceState);

        // Local broadcast manager, so the receivers registered in onStart only see broadcasts sent
        // inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev341420.app361163.R.string.Audio43137_activity_title);

        // The player controls are inflated from a stub into the music_controls layout. NO_ID keeps
        // the ids declared inside that layout instead of giving the inflated root the stub's id.
        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev341420.app361163.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev341420.app361163.R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up lazily, the same way updatePlayPauseButtons
        // does it, and each listener is attached only when its view exists in the layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is used without a null check, so the content layout
        // must contain it.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev341420.app361163.R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId starts at -1 and is filled once from AppNameProvider.getAppNameResId. The
        // same value is later passed to AppNameProvider.getAppName for the fallback share text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppNameProvider.getAppNameResId(this);
        }

        // True when the activity is being recreated with the info dialog open or an info fetch
        // pending. In that case the playlist is reloaded with a max age of 0 instead of 86400000
        // milliseconds (24 hours).
        boolean showingAfterRecreate = false;
        if (savedInstanceState != null) {
            showingAfterRecreate = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingAfterRecreate;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog will be restored, so it counts as a
            // dialog showing.
            if (this.pendingItem != null) {
                showingAfterRecreate = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist =  savedInstanceState.getString("TrackInfoArtist");
            this.infoYear =  savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription =  savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Menu and expansion state restored here take effect when onCreateOptionsMenu runs.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Example: an intent with AutoPlayTrack 2 makes refreshList or the service connection play
        // track 2 once both a playlist and the service exist.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is idle, decide how to get the playlist now. If a load is already
        // running, for example after a rotation, no second request is sent, and the result arrives
        // through PlaylistManagerReceiver once onStart registers it.
        this.autoPlayPending = false;
        if (!Audio43137_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    net.mivorio.dev341420.app361163.R.array.Audio43137_track_types, net.mivorio.dev341420.app361163.R.array.Audio43137_track_files);

            // An expandable playlist is read asynchronously from the saved json file; the refresh
            // item is enabled so the user can rebuild it from resources.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh launch passes 86400000, while recreation with the info dialog
                // open passes 0. How the age is applied is up to the manager service.
                loadPlaylist(!this.showingTrackInfo && !showingAfterRecreate ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, using the same id that expandPlaylist uses, and shown right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio43137/playlist_6";
                Playlist.PlaylistExpander expander = builder.withResources(this, net.mivorio.dev341420.app361163.R.array.Audio43137_track_files, net.mivorio.dev341420.app361163.R.array.Audio43137_track_titles,
                        net.mivorio.dev341420.app361163.R.array.Audio43137_track_descriptions, net.mivorio.dev341420.app361163.R.array.Audio43137_track_types);
                // The saved shuffle and repeat modes are read before the playlist exists, so
                // getShuffleMode and getRepeatMode fall back to preferences or defaults.
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start during a running load, the flags are recomputed because there is no
            // bundle; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        net.mivorio.dev341420.app361163.R.array.Audio43137_track_types, net.mivorio.dev341420.app361163.R.array.Audio43137_track_files);
            }

            // A running expansion shows the spinner now, or sets startProgressWhenReady if the
            // menu is not built yet.
            if (Audio43137_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the hardware volume keys adjust the music stream while the activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this same call into the content ad layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev341420.app361163.R.id.contentAdLayout));

        // The current display rotation is stored in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Create the options menu to display if the user presses the Menu button
     * @param menu   the menu that will be displayed
     * @return the result of the base class
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Builds the menu and applies the share and refresh rules before handing off to the base
        // class.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev341420.app361163.R.menu.audio_list_options_menu, menu);

        // When shown, share is pinned to the action bar with its share icon; otherwise the item is
        // removed from the menu.
        if (this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(net.mivorio.dev341420.app361163.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(net.mivorio.dev341420.app361163.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev341420.app361163.R.id.share);
        }
        // refreshItem is captured only when refresh is wanted. If an expansion started before the
        // menu existed, startProgressWhenReady is set and the spinner is attached now.
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(net.mivorio.dev341420.app361163.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing refreshItem before removing the item keeps showRefreshAction from touching
            // a view that is no longer in the menu.
            refreshItem = null;
            menu.removeItem(net.mivorio.dev341420.app361163.R.id.refresh);
        }

        // Passes the same inflater to the base class with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The ad layout gets another load once the base class has run its delayed-ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev341420.app361163.R.id.contentAdLayout));
    }

    /**
     * Handle options menu selections
     * @param item the menu item selected
     * @return true  if selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled says whether the base class still needs to see the item. The shuffle cases leave
        // it false, so those selections also reach super.onOptionsItemSelected.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case net.mivorio.dev341420.app361163.R.id.stop: {
                // Stop is sent as an intent carrying the service's own stop action and class, and
                // nothing happens when the service is not bound.
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(),
                            null, this, playbackService.getClass()));
                }
                handled = true;
                break;
            }

            // The share text is built from, in order: the service's now-playing text, skipping the
            // no_track placeholder, with a web link's uri appended; otherwise the activity
            // playlist's current item; otherwise the app name. Example: now playing "Song A" on a
            // web link item with uri U gives the listening_to text for "Song A", a space, then U.
            case net.mivorio.dev341420.app361163.R.id.share: {
                String message = "";
                if (playbackService != null && playbackService.hasTrack()) {
                    String trackTitle = this.playbackService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(net.mivorio.dev341420.app361163.R.string.no_track))) {
                        message = getString(net.mivorio.dev341420.app361163.R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = playbackService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = listeningText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(net.mivorio.dev341420.app361163.R.string.listening_to,
                            AppNameProvider.getAppName(this, this.appNameResId));
                }

                // A plain-text send intent, so the system lets the user pick a target app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The shuffle choices reuse setShuffleMode without a toast message, since the menu
            // check mark already shows the result.
            case net.mivorio.dev341420.app361163.R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case net.mivorio.dev341420.app361163.R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // The repeat choices act and count as handled only when a playlist exists; with no
            // playlist they fall through to the base class.
            case net.mivorio.dev341420.app361163.R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }

            case net.mivorio.dev341420.app361163.R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }

            case net.mivorio.dev341420.app361163.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }

            // The scroll position is saved first because expanding replaces the list and
            // refreshList restores from the saved index.
            case net.mivorio.dev341420.app361163.R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The current-track item shows the no_current_track message and is marked handled.
            case net.mivorio.dev341420.app361163.R.id.goto_current_track: {
                Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Anything not handled here, including unknown ids, goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the radio check marks follow modes that the
        // indicator buttons may have changed.
        MenuItem shuffleItem = menu.findItem(net.mivorio.dev341420.app361163.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? net.mivorio.dev341420.app361163.R.id.shuffle_mode_off
                        : net.mivorio.dev341420.app361163.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(net.mivorio.dev341420.app361163.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed in the switch, checks the "off" entry.
                int itemId = net.mivorio.dev341420.app361163.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = net.mivorio.dev341420.app361163.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = net.mivorio.dev341420.app361163.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set the shuffle mode, updating the indicator, the playlists and the saved preference,
     * and show the message if one is given
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The activity's list is reshuffled when shuffle is switched on; switching to sequential
        // only changes the mode field.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service may hold a different Playlist object. Its copy gets the mode too, and it is
        // shuffled separately only when there is no activity playlist or hasSameOrder reports a
        // different order.
        Playlist servicePlaylist = null;
        if (this.playbackService != null) {
            servicePlaylist = this.playbackService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getSavedShuffleMode sees the new value right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; indicator taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Set the repeat mode, updating the indicator, the playlists and the saved preference,
     * and show the message if one is given
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service is told through its setRepeatMode method, while the activity playlist's
        // field is set directly; preferences are written as in setShuffleMode.
        if (this.playbackService != null) {
            this.playbackService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sequential shows the shuffle icon in activeColor. Shuffle keeps the current drawable and
     * uses normalColor, so the two states differ by tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev341420.app361163.R.drawable.ic_shuffle_black_24dp));
                    color = this.activeColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev341420.app361163.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat off and repeat all share the plain repeat icon, and single-track repeat uses the
     * repeat-one icon. Off is tinted with activeColor and the other two with normalColor through
     * the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev341420.app361163.R.drawable.ic_repeat_black_24dp));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev341420.app361163.R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev341420.app361163.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, net.mivorio.dev341420.app361163.R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(net.mivorio.dev341420.app361163.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings both indicators in line with the modes that getShuffleMode and getRepeatMode
     * currently resolve to.
     */
    private void updateShuffleAndRepeat() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Create the correct type of dialog depending on the value passed in
     * @param id  the integer constant for the dialog, usually passed in to the showDialog call
     * @return the dialog to display
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog. The dialogs are then reused, and onPrepareDialog
        // refills them before each showing.
        Dialog dialog;

        switch(id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach the same views later.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(net.mivorio.dev341420.app361163.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo, so a later save does not
                            // mark the dialog as open.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            // Indeterminate progress while metadataTask runs; cancelling it abandons the fetch.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(net.mivorio.dev341420.app361163.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // The dialog is removed, not just dismissed, so the next showDialog creates it
                // again and onPrepareDialog starts a new fetch. Nothing is removed when no task is
                // running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            // Other ids are left to the base activity.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Before the dialog is displayed to the user, fill in the message corresponding to the
     * current state of the track info.  Track info is loaded in the background if necessary.
     * @param id  the integer constant for the dialog, usually passed in to the showDialog call
     * @param dialog  the dialog to display
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before each showing of a managed dialog, and picks the metadata source for
        // pendingItem when the progress dialog is involved.
        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled only while showingTrackInfo says it is meant to be open.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                updateTrackInfoViews();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each branch below stores a task in metadataTask and returns. The task's listener or
            // callback receives this activity and the item.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch stream info from the item's uri with a DataTask, unless the
                // uri equals lastBadHtml, in which case the info dialog opens at once with
                // StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        DataTask dataTask = new DataTask(new Audio43137TrackInfoListener(this, item));
                        this.metadataTask = dataTask;
                        dataTask.execute(new String[] { item.uri });
                        return;
                    }
                    // Reached when hasNewHtml is false: a null uri, or the uri stored as
                    // lastBadHtml.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingItem = item;
                // Non-stream items use one callback for both the asset and the file task.
                TrackInfoCallback listener = new Audio43137TrackInfoCallback(this, item);

                // Assets are read through a file descriptor from the APK's assets, opened here on
                // the calling thread.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3", while a null
                        // or empty folder gives "a.mp3". This reads playlist.folder, so an
                        // activity playlist must exist when an asset item is pending.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, for example
                        // when the path is wrong.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException ioe) {
                        // On failure the fetch state is cleared and Audio43137InfoRunnable is
                        // posted with the item, so it runs after this preparation returns.
                        ioe.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio43137InfoRunnable(this, item));
                        }
                        return;
                    }
                }

                FileMetadataTask fileTask = new FileMetadataTask(listener);
                this.metadataTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }

            // With no pending item there is nothing to fetch, so Audio43137ErrorRunnable is posted
            // instead.
            if (handler != null) {
                handler.post(new Audio43137ErrorRunnable(this));
            }
        }
    }

    /**
     * Shows the title, falling back to track_has_no_title, and five optional sections: artist,
     * album, year, stream status and description. Each section's heading, divider and text are
     * shown together only when its text is non-empty, and hidden together otherwise.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView == null) {
            return;
        }

        // Missing views are skipped, so a layout without a section still works.
        TextView titleText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.title_text);
        if (titleText != null) {
            titleText.setText(this.infoTitle != null && this.infoTitle.length() > 0 ?
                    this.infoTitle : getString(net.mivorio.dev341420.app361163.R.string.track_has_no_title));
        }

        View artistHeading = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.artist_text);
        if (this.infoArtist != null && this.infoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.infoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        View albumHeading = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.album_text);
        if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.infoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }

        View yearHeading = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.year_text);
        if (this.infoYear != null && this.infoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.infoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.shoutcast_text);
        if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.infoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.description_text);
        if (this.infoDescription != null && this.infoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.infoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // Only a description section restores the scroll offset. It is posted so scrollTo
                // runs after the new text has been laid out and the view has its full height.
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, Audio43137.this.infoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops the fetch references without touching any dialog.
     */
    void clearTrackInfo() {
        this.metadataTask = null;
        this.pendingItem = null;
    }

    /**
     * Resets the saved offset so the next fill starts at the top of the dialog.
     */
    void ensureTrackInfoVisible() {
        this.infoScrollY = 0;
    }

    /**
     * Fill in the track info fields shown by the track info dialog
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // Fills the dialog fields from the item and, for streams, from StreamInfo. Artist, album
        // and year are always emptied, which hides those sections.
        String shoutcastText;
        // StreamInfo.empty() is compared by identity, so only that object, or null, takes the
        // plain branch.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio X" with song title "Tune" gives "Radio X", two line
            // separators, then "Tune"; with an empty song title it is just "Radio X".
            this.infoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // max listeners and bitrate, each from its format string.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? net.mivorio.dev341420.app361163.R.string.metadata_status_online
                            : net.mivorio.dev341420.app361163.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(net.mivorio.dev341420.app361163.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(net.mivorio.dev341420.app361163.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(net.mivorio.dev341420.app361163.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(net.mivorio.dev341420.app361163.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.infoTitle = item.title;
            shoutcastText = "";
        }
        this.infoShoutcast = shoutcastText;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        // The description always comes from the playlist item, not from the fetched metadata.
        this.infoDescription = item.description;
    }

    /**
     * Called with the fetched info. The fields are cleared at once, and the dialog swap is posted
     * to the handler so it runs on the handler's thread after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The order matters: remove the progress dialog, fill the fields, reset the
                    // scroll and set showingTrackInfo before showDialog, so onPrepareDialog sees
                    // the flag and refills the views.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml "s1", uri
     * "s2" returns true and "s1" returns false.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }


    /**
     * Handle the onPause event generated by the system
     */
    @Override
    public void onPause() {
        // Runs on every pause, including config changes.
        super.onPause();

        // Saved here because the activity may be killed after pausing.
        saveListPosition();

        // Cleared here and set again in onRetainCustomNonConfigurationInstance when a
        // configuration change keeps the instance.
        this.retainedInstance = false;
    }

    /**
     * The framework calls this only when retaining across a configuration change, so the flag
     * marks that case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handle the result of the write settings request
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Continues a ringtone request after the user returns from the write-settings screen.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // If the permission was granted and a request is remembered, the next step is the
                // storage permission; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (this.permissionRequestType != -1 && this.permissionTrackType != -1) {
                        requestStorageThenSet(this.permissionRequestType, this.permissionTrackType);
                    }
                } else {
                    this.permissionRequestType = -1;
                    this.permissionTrackType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle the onSaveInstanceState event generated by the system
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match those read in onCreate, including the odd
        // "LastBad7Html".
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is pending, so a recreated activity with a null
        // item shows no progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is open; otherwise the
        // TrackInfoScrollY key is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(net.mivorio.dev341420.app361163.R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        // Written every time, even as null, so a restored dialog shows the same contents.
        savedInstanceState.putString("TrackInfoTitle", this.infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.infoArtist);
        savedInstanceState.putString("TrackInfoYear", this.infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // Returning from the stopped state re-syncs an expandable playlist with the manager's
        // status.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            // EXPANDED triggers a fresh expansion from resources, and SAVED reloads the json file
            // with a max age of 86400000 milliseconds; other statuses do nothing.
            PlaylistStatus status = Audio43137_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The same click listener is used for OK and Cancel, so it has to tell them apart by the which
     * argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step when the app cannot write system settings. The request is remembered so
     * onActivityResult can continue it after the settings screen.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        this.permissionRequestType = requestType;
        this.permissionTrackType = trackIndex;
        String message = getString(net.mivorio.dev341420.app361163.R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the write-settings page for this app's package; the result returns
                        // with REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev341420.app361163"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    // Negative, or any other button, forgets the request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestType = -1;
                        permissionTrackType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            // Dismissing the dialog without a button also forgets the request.
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackType = -1;
            }
        });
    }

    /**
     * Second step, after settings are writable. The storage permission is checked, and the
     * ringtone is set directly when it is already granted.
     */
    private void requestStorageThenSet(final int requestType, final int trackIndex) {
        this.permissionRequestType = requestType;
        this.permissionTrackType = trackIndex;
        // The request type doubles as the permission request code, so onRequestPermissionsResult
        // can map 1, 2 or 3 back to a ringtone type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user is asked before the
            // permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(net.mivorio.dev341420.app361163.R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored field rather than the parameter, but both hold
                                // the same value because it was just assigned.
                                ActivityCompat.requestPermissions(Audio43137.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestType = -1;
                                permissionTrackType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackType = -1;
                    }
                });
            } else {
                // No rationale needed, so the system permission prompt is shown right away.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // Maps 1, 2 and 3 to the RingtoneManager types; any other value sets nothing.
            switch (requestType) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared only on this granted path; the prompt paths keep the request for
            // onRequestPermissionsResult.
            this.permissionRequestType = -1;
            this.permissionTrackType = -1;
        }
    }

    /**
     * The result carries only the request code, so the track index comes from permissionTrackType,
     * set in requestStorageThenSet. Codes 1 to 3 act only when the first result is granted, and
     * every code resets the pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestType = -1;
        this.permissionTrackType = -1;
    }

    /**
     * Handle the onStart event generated by the system
     */
    @Override
    public void onStart() {
        // Binds the services and registers the three local receivers; onStop reverses all of this.
        super.onStart();

        // Re-read on each start so a changed preference is picked up.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, and the guard stops a second bind while the first
        // connection is pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The playback service is bound with its START action and player type 0 in the intent.
            // BIND_AUTO_CREATE creates each service if needed.
            Intent startIntent = new Intent("net.mivorio.dev341420.app361163.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver ignores them unless the service is playing this activity's
        // playlist.
        if (this.playbackReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playbackReceiver = new AudioServiceReceiver();
            if (this.playbackReceiver != null) {
                this.broadcastManager.registerReceiver(this.playbackReceiver, filter);
            }
        }

        // Ringtone service results, using the same local broadcast registration.
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        // PlaylistManagerReceiver has no branch for saved, so that broadcast has no effect.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Usually shows the idle state here, because the service connects asynchronously; the
        // connection callback then calls updatePlaybackUi again.
        updatePlaybackUi();
    }


    /**
     * Handle the onResume event generated by the system
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handle the onStop event generated by the system (after onPause)
     */
    @Override
    public void onStop() {
        // Undoes onStart and saves an expandable playlist.
        super.onStop();

        // Saving is skipped while the manager is already saving, so two save requests do not
        // overlap.
        if (this.playlistExpandable && !Audio43137_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before the cache service is unbound, since it reads
        // cacheService from a background thread.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both services were bound together, so both are unbound whenever either flag is set.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Each receiver is unregistered and its field cleared, so onStart registers a fresh one.
        if (this.playbackReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playbackReceiver);
            this.playbackReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so the next updatePlaybackUi and setTrackTitle look them up
        // again; progressUpdater also stops rescheduling while seekBar is null.
        this.titleView = null;
        this.seekBar = null;
        // Removes the spinner and clears startProgressWhenReady.
        hideRefreshAction();
    }

    /**
     * Handle the onDestroy event generated by the system
     */
    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so its callback cannot reach this destroyed
        // activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        // Cleared after the task, so a pending fetch is not restarted.
        this.pendingItem = null;

        this.playbackService = null;

        // Stops the blinking timer before the base class tears the activity down.
        if (this.blinker != null) this.blinker.stop();
        super.onDestroy();
    }


    /**
     * Handle the onBackPressed event generated by the system
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The audio_main layout must contain the recycler, the music_controls stub and the content ad
     * layout that onCreate uses.
     */
    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev341420.app361163.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev341420.app361163.R.string.Audio43137_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the activities that can act as this one's parent, read from a string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev341420.app361163.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the "material" string to the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the toolbar's background and content colors, with -1 meaning a color is not
     * available.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        // The controls bar gets the toolbar background so the two match; a -1 background leaves it
        // unchanged.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(net.mivorio.dev341420.app361163.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(contentColor);
    }

    /**
     * Apply the toolbar content color to the player controls; -1 takes the color from the toolbar theme
     */
    private void applyToolbarColors(int color) {
        // With -1, the color comes from the toolbar theme's primary text color; if no toolbar
        // theme resolves, normalColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, net.mivorio.dev341420.app361163.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, themeId));
                this.normalColor = color;
            }
        } else {
            this.normalColor = color;
        }
        // activeColor defaults to normalColor and becomes the theme's secondary color when a
        // toolbar theme resolves, with normalColor passed to getSecondaryColor as the fallback.
        this.activeColor = this.normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, net.mivorio.dev341420.app361163.R.attr.toolbar_theme);
        if (themeId != 0) {
            this.activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId), this.normalColor);
        }
        // Play, pause, previous, next and the time and title text use normalColor; the shuffle and
        // repeat indicators use activeColor. Views missing from the layout are skipped.
        ImageView playView = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalColor);
        }
        TextView timeCurrent = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.normalColor);
        }
        ImageView prevView = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(net.mivorio.dev341420.app361163.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.normalColor);
        }
    }

    /**
     * Handles the player control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity playlist to the service first, so the service plays what the
            // list shows, starting at the current index, or 0 without a playlist.
            if (id == net.mivorio.dev341420.app361163.R.id.play) {
                if (this.playbackService != null) {
                    this.playbackService.setPlaylist(this.playlist);
                    this.playbackService.startIndex = 0;
                    Intent playIntent = new Intent(this.playbackService.getPlayAction(),
                            null, this, this.playbackService.getClass());
                    playIntent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == net.mivorio.dev341420.app361163.R.id.pause) {
                // Pause and stop send their actions to the service class, and do nothing when the
                // service is not bound.
                if (this.playbackService != null) {
                    startService(new Intent(this.playbackService.getPauseAction(),
                            null, this, this.playbackService.getClass()));
                }
            } else if (id == net.mivorio.dev341420.app361163.R.id.stop) {
                if (playbackService != null)
                {
                    startService(new Intent(this.playbackService.getStopAction(),
                            null, this, this.playbackService.getClass()));
                }
            } else if (id == net.mivorio.dev341420.app361163.R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the activity's cursor moves and the list redraws to show the new
                // current row.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.playbackService.getPreviousAction(),
                            null, this, this.playbackService.getClass());
                    startService(prevIntent);
                    return;
                }

                // Without a playlist, an error_no_playlist toast is shown instead.
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == net.mivorio.dev341420.app361163.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.playbackService.getNextAction(),
                            null, this, this.playbackService.getClass());
                    startService(nextIntent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == net.mivorio.dev341420.app361163.R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev341420.app361163.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev341420.app361163.R.string.audio_shuffle_is_off));
                }
            } else if (id == net.mivorio.dev341420.app361163.R.id.indicator_repeat) {
                // Cycles repeat off, then single track, then all tracks, then back to off, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev341420.app361163.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev341420.app361163.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev341420.app361163.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the row position;
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists.
                menu.add(6, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev341420.app361163.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and a phone type other than none.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, net.mivorio.dev341420.app361163.R.string.audio_context_menu_share);
            }

            // The offline cache's items, for tracks that can be downloaded, by their cache state.
            PlaylistAdapter.addCacheItems(menu, position, item, this.cacheService, this.playlist.isCurrentIndex(position));
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        AudioItem audioItem;

        // Items with id -1 do not carry a row, so they go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {

            // Track info sets pendingItem and shows the progress dialog; onPrepareDialog starts
            // the fetch.
            case 6: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Groups 1 to 3 share one flow: ask for write-settings access first if needed, then
            // storage permission, then setRingtone. The group number is passed on as the request
            // type.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }

            // Shares the selected row's text in the same way as the options-menu share, falling
            // back to the app name when the text is empty.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    String message;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            message = listeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(net.mivorio.dev341420.app361163.R.string.listening_to,
                                        AppNameProvider.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Group 11 applies only to downloadable items that are not live streams.
            case 11: {
                // download the track and play it when the download is done
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching earlier ones, which, with flags 0, would return the earlier
                        // intent and its old extras.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev341420.app361163.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_MANAGER_PREFIX", Audio43137_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev341420.app361163.extra.TITLE", title);
                        }
                        // The play intent carries a second PendingIntent that reloads the saved
                        // json playlist, alongside the playlist id and manager prefix.
                        Intent playlistLoadIntent = Audio43137_PlaylistManager.createLoadIntent(this, "Audio43137_playlist.json");
                        playIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                IdGenerator.next(),
                                playlistLoadIntent,
                                0));

                        // With the cache service bound, the download is requested directly with
                        // the PendingIntent attached; otherwise a DOWNLOAD start intent carries
                        // the uri, the autoplay flag and the PendingIntent.
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                Intent autoPlayDownloadIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                autoPlayDownloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", audioItem.uri);
                                autoPlayDownloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", true);
                                autoPlayDownloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT", pending);
                                startService(autoPlayDownloadIntent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 downloads without playing, through the bound service or else through a
            // start intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(position);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service plays this playlist and the row is its
            // current track, and both disable auto-start before sending the action.
            case 16: {
                if (this.playbackService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.playbackService.startIndex = 0;
                        this.playbackService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.playbackService.getPauseAction(),
                                null, this, this.playbackService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                if (this.playbackService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.playbackService.startIndex = 0;
                        this.playbackService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.playbackService.getStopAction(),
                                null, this, this.playbackService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // Rewind: for the current track the service seeks to 0 and the cache progress is
            // reset; for another row only the cache progress is reset, which needs the cache
            // service.
            case 18: {
                boolean changed = false;
                if (this.playbackService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.playbackService.startIndex = 0;
                        this.playbackService.setAutoStart(false);
                        this.playbackService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                            changed = true;
                        }
                    }
                }
                // Redraws only when a progress value actually changed, so the rows show the reset.
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Group 19 deletes the cached copy through the bound service, or else through a DELETE
            // start intent.
            case 19: {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the selection as consumed, even when it did nothing.
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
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

    /**
     * Handle any broadcast intents that affect the audio player UI or interaction
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the playback broadcasts registered in onStart, but only while the service is
         * playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are dropped so they do not overwrite this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.STATE");
                intent.getIntExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // rewinds the bar and the time to 0:00.
                    case Preparing: {
                        if (playbackService != null) {
                            setTrackTitle(playbackService.getNowPlayingText());
                        }
                        Audio43137.this.updatePlayPauseButtons(true);
                        Audio43137.this.stopBlink();
                        if (Audio43137.this.seekBar != null) {
                            Audio43137.this.seekBar.setProgress(0);
                        }
                        Audio43137.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar, shows play, stops blinking and clears the title
                    // unless it already reads no_track.
                    case Stopped: {
                        Audio43137.this.resetSeekBar();
                        Audio43137.this.updatePlayPauseButtons(false);
                        Audio43137.this.stopBlink();

                        if (Audio43137.this.statusText != null && !Audio43137.this.statusText.equals(Audio43137.this.getString(net.mivorio.dev341420.app361163.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the whole player UI, which also restarts the once-a-second
                    // progress loop.
                    case Playing: {
                        updatePlaybackUi();
                        Audio43137.this.updatePlayPauseButtons(true);
                        Audio43137.this.stopBlink();
                        break;
                    }
                    // Paused shows play and makes the elapsed time blink.
                    case Paused: {
                        Audio43137.this.updatePlayPauseButtons(false);
                        Audio43137.this.startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time text; they are skipped while seekBar
                // is null after onStop.
                if (Audio43137.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev341420.app361163.extra.SEEK_POSITION", 0);
                    Audio43137.this.seekBar.setProgress(position);
                    Audio43137.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and a real title is showing, which matches the Stopped handling above.
                String message = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(net.mivorio.dev341420.app361163.R.string.no_track);
                } else {
                    if (Audio43137.this.playbackService != null && Audio43137.this.playbackService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio43137.this.statusText != null && !Audio43137.this.statusText.equals(Audio43137.this.getString(net.mivorio.dev341420.app361163.R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("net.mivorio.dev341420.app361163.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String error = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results for load, expand and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the loaded playlist only if it has none or is playing this one
                boolean updateService = Audio43137.this.playbackService != null
                        && (Audio43137.this.playbackService.getPlaylist() == null
                        || Audio43137.this.playbackService.getPlaylist().isSamePlaylist(Audio43137.this.playlist));
                // The current modes are read before the loaded playlist replaces the field, and
                // then copied onto it, so the user's modes override whatever the file held.
                Playlist.RepeatMode repeatMode = Audio43137.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio43137.this.getShuffleMode();
                // The manager passes the playlist through a static field rather than the intent,
                // so a null value leaves the current list in place.
                Playlist loaded = Audio43137_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio43137.this.playlist = loaded;
                    Audio43137.this.playlist.repeatMode = repeatMode;
                    Audio43137.this.playlist.shuffleMode = shuffleMode;
                    // The service gets the new list before the adapter shows it, keeping its
                    // current track if it was playing the same playlist.
                    Audio43137.this.insertPlaylistItems(Audio43137.this.playlist);
                    Audio43137.this.refreshList();
                    Audio43137.this.updateShuffleAndRepeat();
                    // The playlist is saved again right after loading, so the file holds the
                    // current modes.
                    Audio43137.this.savePlaylistFile();

                    // updateService was computed against the old playlist, before the field was
                    // replaced.
                    if (updateService) {
                        Audio43137.this.playbackService.setPlaylist(Audio43137.this.playlist);
                        Audio43137.this.playbackService.startIndex = 0;
                    }
                    Audio43137.this.updatePlaybackUi();

                    // Blinking restarts if the service was paused on this playlist when the load
                    // finished.
                    if (Audio43137.this.playbackService != null && isPlayingCurrentPlaylist() && Audio43137.this.playbackService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio43137.this.startBlink();
                    }
                }

            } else if ("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the playlist is rebuilt from
                // the resource arrays.
                Audio43137.this.expandPlaylist();

            } else if ("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without an explicit save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean updateService = Audio43137.this.playbackService != null
                        && (Audio43137.this.playbackService.getPlaylist() == null
                        || Audio43137.this.playbackService.getPlaylist().isSamePlaylist(Audio43137.this.playlist));
                Playlist.RepeatMode repeatMode = Audio43137.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio43137.this.getShuffleMode();
                Playlist expanded = Audio43137_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio43137.this.playlist = expanded;
                    Audio43137.this.playlist.repeatMode = repeatMode;
                    Audio43137.this.playlist.shuffleMode = shuffleMode;
                    Audio43137.this.insertPlaylistItems(Audio43137.this.playlist);
                    Audio43137.this.refreshList();
                    Audio43137.this.updateShuffleAndRepeat();

                    if (updateService) {
                        Audio43137.this.playbackService.setPlaylist(Audio43137.this.playlist);
                        Audio43137.this.playbackService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshAction();

            } else if ("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner. valueOf throws if the
                // STATUS extra holds an unknown name.
                String statusString = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connects the playback service and reconciles its playlist with the activity's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // The binder holds the service in a field reached with get(), and the result may be
            // null, so later uses check playbackService again.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            Audio43137.this.playbackService = (AudioService) binder.service.get();
            Audio43137.this.serviceBound = true;
            updatePlaybackUi();

            // Restores the blinking for a playlist that was paused while the activity was away.
            if (Audio43137.this.playbackService != null && isPlayingCurrentPlaylist() && Audio43137.this.playbackService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio43137.this.startBlink();
            }

            // If the service already has a non-empty playlist that is the same playlist, the
            // activity adopts the service's instance so both share the current index and state; a
            // different playlist is left alone.
            if (Audio43137.this.playlist != null && Audio43137.this.playbackService != null) {
                Playlist servicePlaylist = Audio43137.this.playbackService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio43137.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio43137.this.playlist = servicePlaylist;
                        Audio43137.this.playbackService.startIndex = 0;
                        Audio43137.this.playbackService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio43137.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service without tracks gets the activity's playlist, with auto-start
                    // disabled so it does not begin playing by itself.
                    Audio43137.this.playbackService.setPlaylist(Audio43137.this.playlist);
                    Audio43137.this.playbackService.startIndex = 0;
                    Audio43137.this.playbackService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index takes priority over a pending start at track 0,
                // and each is used only once.
                if (Audio43137.this.autoPlayTrack >= 0) {
                    Audio43137.this.playTrack(Audio43137.this.autoPlayTrack);
                    Audio43137.this.autoPlayTrack = -1;
                    Audio43137.this.autoPlayPending = false;
                } else if (Audio43137.this.autoPlayPending) {
                    Audio43137.this.playTrack(0);
                    Audio43137.this.autoPlayPending = false;
                }
            }

            // Indicators are refreshed last because getShuffleMode and getRepeatMode can now fall
            // back to the service.
            Audio43137.this.updateShuffleAndRepeat();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; playbackService keeps its reference until onDestroy.
            Audio43137.this.serviceBound = false;
        }
    };

    /**
     * Connects the cache service, prepares its data file and starts syncing cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The cache service is taken from the binder in the same way as the playback service.
            Audio43137.this.cacheService = (AudioCacheService) binder.service.get();

            Audio43137.this.cacheBound  = true;
            // selectFile is called before mergeAndDelete, and both run before the sync task
            // starts, so the task reads items after both calls.
            Audio43137.this.cacheService.selectFile("audio_cache.dat");
            Audio43137.this.cacheService.mergeAndDelete("Audio43137_cache.dat");
            // The task is stored so onStop can cancel it.
            Audio43137.this.cacheTask = new CacheSyncTask();
            Audio43137.this.cacheTask.execute();
        }

        // Clears the bound flag and the session reference; cacheService itself is not cleared.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio43137.this.cacheBound = false;
            Audio43137.this.playerSession = null;
        }
    };

    /**
     * Blinks the elapsed time while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up, which setCurrentTimeText
            // does.
            if (Audio43137.this.currentTimeView != null) {
                Audio43137.this.currentTimeView.setVisibility(Audio43137.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio43137.this.blinkVisible = !Audio43137.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time elapsed indicators while a track is playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position once per run. -1 means the service has no position, and the text
            // shows 0:00.
            if (Audio43137.this.playbackService != null) {
                if (Audio43137.this.seekBar != null) {
                    int position = Audio43137.this.playbackService.getCurrentPosition();
                    if (position != -1) {
                        Audio43137.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio43137.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules itself one second later only while playing, so the loop ends on
                    // pause or stop until updatePlaybackUi starts it again.
                    if  (Audio43137.this.playbackService.isPlaying()) {
                        Audio43137.this.seekBar.postDelayed(Audio43137.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title with optional details in parentheses, the uri
     * appended for web links, or the bare uri when there is no title, all wrapped in the
     * listening_to format.
     */
    private String listeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details keep the order artist, album, year, joined by ", ". Examples: artist A,
                // album B and year Y give "T (A, B, Y)"; only year Y gives "T (Y)"; album B with
                // year Y gives "T (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A web link appends a space and its uri after the title.
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the uri alone is used; with neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The format string is applied even to empty text.
        return getString(net.mivorio.dev341420.app361163.R.string.listening_to, text);
    }

    /**
     * Asks the manager service to load the saved json playlist; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.action.LOAD", null, this,
                Audio43137_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_PROPERTY_FILENAME, "Audio43137_playlist.json");
        // maxAge is in milliseconds. onCreate passes 0 or 86400000, and onRestart passes 86400000.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays, sending the intent from
     * the application context.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio43137_PlaylistManager.class);
        // The manager is seeded with a playlist that carries the shared id, the modes and the
        // class name before the intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio43137/playlist_6";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio43137_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,
                net.mivorio.dev341420.app361163.R.array.Audio43137_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
                net.mivorio.dev341420.app361163.R.array.Audio43137_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
                net.mivorio.dev341420.app361163.R.array.Audio43137_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
                net.mivorio.dev341420.app361163.R.array.Audio43137_track_types);
        intent.putExtra(PLAYLIST_MANAGER_PROPERTY_FILENAME, "Audio43137_playlist.json");
        // Requests a save after expanding, which is why the expanded broadcast handler does not
        // save.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast, or onStop.
        showRefreshAction();
    }

    /**
     * Saves the playlist to the json file through the manager.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43137.PlaylistManager.action.SAVE", null, this,
                Audio43137_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_PROPERTY_FILENAME, "Audio43137_playlist.json");
        // The playlist travels through the manager's static field, so it must be set before the
        // service starts.
        Audio43137_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the playback service, keeping the current track
     * when the service is already playing the same playlist
     */
    private void insertPlaylistItems(Playlist newPlaylist) {
        // Hands a new playlist to the service, keeping the current track when the service is
        // playing the same playlist.
        if (this.playbackService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.playbackService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareCompare is called before the isSameObject and isSamePlaylist checks
                // below.
                Playlist.prepareCompare();
                // When the service still holds the very object the activity had, there is no
                // current track to carry over; otherwise the position is moved into the new list.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // A service playing some other playlist is left alone, and the method returns
                    // without handing over the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if its item is still the service's current
                    // item. Otherwise the current item is searched for in the new list, first with
                    // indexOf and then by uri. Example: the service at index 3 whose current item
                    // now sits at 5 sets index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.playbackService.getCurrentItem())) {
                        AudioItem current = this.playbackService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found, or not valid, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows can show it.
                newPlaylist.playbackState = this.playbackService.getPlaybackState();
            }
            // The service takes the new list, including when it had no playlist at all.
            this.playbackService.setPlaylist(newPlaylist);
            this.playbackService.startIndex = 0;
        }
    }

    /**
     * Shows the current playlist in the recycler and performs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listener for clicks, the context
        // menu and the row layout; later calls only swap in the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, net.mivorio.dev341420.app361163.R.layout.audio_list_row_audio43137));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the position saved by saveListPosition.
        restoreListPosition();
        if (playlist != null && playbackService != null) {
            // Auto-play needs both a playlist and the service, so it waits for whichever arrives
            // last.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(playbackService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist; &&
                // binds tighter than ||, so a service paused on this same playlist is not
                // restarted.
                if (playbackService.isStopped() || playbackService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // The index is used up even when playback was skipped.
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns and leaves autoPlayPending false.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() || playbackService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the shared preferences holding the playlist and repeat modes
     *
     * @return the shared preferences
     */
    private SharedPreferences getPrefs() {
        // This file is shared by name, unlike the per-activity file used for the list position.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the playlist, then the service, then OFF. getSavedRepeatMode
     * supplies OFF as its own default, so the later fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playbackService != null) {
                repeatMode = playbackService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playbackService != null) {
                shuffleMode = playbackService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the list position from the activity's private preferences file, which is separate from
     * PREFS_NAME.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll position and, when a playlist exists, its state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is completely visible or the list is empty, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The enum name of the playback state is stored with the current index,
                        // which is -1 when no item is current.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then rewinds it and sets the time to 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(net.mivorio.dev341420.app361163.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Pause is shown only when playing and the service's playlist is this one; in every other case
     * play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev341420.app361163.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Redraws the player area from the service. It is called on start, on connect, on Playing
     * broadcasts and after playTrack.
     */
    private void updatePlaybackUi() {
        // Looked up again on each call because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(net.mivorio.dev341420.app361163.R.id.seekbar);
        if (this.seekBar != null) {
            // The active branch applies only when the service plays this activity's playlist;
            // otherwise the idle branch below resets everything.
            if (playbackService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (playbackService.hasTrack()) {
                    // The bar's maximum is the track duration, in the same units as the positions
                    // sent to seekTo.
                    this.seekBar.setMax(playbackService.getDuration());
                    // The service's title is taken when no real title is showing yet, so a title
                    // set by a broadcast is not replaced.
                    if (titleView == null || statusText == null || statusText.equals(getString(net.mivorio.dev341420.app361163.R.string.no_track))) {
                        setTrackTitle(playbackService.getNowPlayingText());
                    }
                    int position = playbackService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = playbackService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing.
                    if (playbackService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is still the service's;
                // changes made by code just update nothing.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio43137.this.playbackService != null) {
                            if (Audio43137.this.isPlayingCurrentPlaylist()) {
                                Audio43137.this.playbackService.seekTo(progress);
                            }
                            Audio43137.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Returns here so the idle reset below does not run.
                updatePlayPauseButtons(playbackService.isPlaying());
                return;
            }
            // Idle state: bar disabled, times at 0:00, no_track title, no blinking, and the list
            // redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(net.mivorio.dev341420.app361163.R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The view is found once and cached, and the text is dropped when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Caches the view that the blinker also uses.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * stay correct.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(net.mivorio.dev341420.app361163.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Attaches the spinner layout to the refresh item when the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu attach it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Removes the spinner and cancels any pending request for one.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the blinker; it stops in stopBlink and in onDestroy.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops blinking and makes the elapsed time visible, in case a tick left it hidden. Nothing
     * happens before the time view has been found.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the event name "audio_event" from the activity type string.
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Ringtones are set only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having
     * phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands one track to SetRingtoneService after checks in this order: storage mounted, playlist
     * present, valid index, not a live stream, and phone service for the ringtone type only. Each
     * failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without phone service; only
                        // the ringtone type needs it.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type; its result arrives as a local broadcast to
                            // ringtoneReceiver.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(net.mivorio.dev341420.app361163.R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev341420.app361163.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(net.mivorio.dev341420.app361163.R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The check that most playback UI updates depend on: both objects exist and isSamePlaylist
     * matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.playbackService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.playbackService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its display name for toast messages.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = net.mivorio.dev341420.app361163.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = net.mivorio.dev341420.app361163.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = net.mivorio.dev341420.app361163.R.string.alarm_sound;
                break;
            default:
                // Other types throw; the callers here pass only these three RingtoneManager
                // constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Makes the row current, hands the playlist to the service and asks it to play that index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // Setting the index first lets the adapter and the service both see the new current
            // track.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which shows the same playlist; playback needs both an
        // item and a service.
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;

        if (item != null && this.playbackService != null) {
            this.playbackService.setPlaylist(this.playlist);
            this.playbackService.startIndex = 0;
            this.playbackService.setAutoStart(false);
            Intent playIntent = new Intent(this.playbackService.getPlayAction(),
                    null, this, this.playbackService.getClass());
            playIntent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Cleared so the next setTrackTitle looks up the title view again.
            this.titleView = null;
            // If the service was disconnected, it is bound again with the play intent and the UI
            // waits for onServiceConnected; otherwise the player area is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Brings the cache states of the playlist tracks in line with the cached files and the player
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Runs on a background thread, reading the activity's playlist and services, and returns
         * whether any cache state changed so onPostExecute knows to redraw.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Both a playlist and the cache service are needed; otherwise it returns false.
            if (playlist != null && cacheService != null) {
                // Cache settings are read once per run rather than for each track.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoCacheEnabled();
                if (playbackService != null) {
                    // With the playback service bound, playing states are reconciled too; the else
                    // branch below only checks downloaded files.
                    boolean currentPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with
                    // AudioItem.empty() instead of the current item.
                    AudioItem playingItem = currentPlaylist ? playbackService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled between tracks, so onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.matches(playingItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                // A downloaded flag is kept only when caching is enabled and the
                                // file exists; otherwise it is cleared.
                                if (cached.downloaded) {
                                    if (!(storageAvailable && cachedFileExists(cached.fileName))) {
                                        cacheService.setItem(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag becomes a downloaded
                                    // item if the file exists, and NONE if it does not.
                                    if (storageAvailable && cachedFileExists(cached.fileName)) {
                                        cacheService.setItem(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // With auto-cache allowed, queued downloadable tracks that are not
                                // live streams are requested again.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isPlayingTrack)) {
                                    // A PLAYING or STREAMING state on a track that is not playing
                                    // now is set to STOPPED.
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused.
                            if (currentPlaylist && isPlayingTrack) {
                                CacheItem.CacheState playState;
                                if (playbackService.isPlaying()) {
                                    playState = playbackService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // A stopped service leaves the track's state as set above and
                                    // moves on to the next track.
                                    if (!playbackService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are reconciled,
                    // following the same file-exists rules as above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                if (cached.downloaded) {
                                    if (storageAvailable && cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItem(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cached.fileName)) {
                                        cacheService.setItem(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True if any track's cache data was changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed, the task was not cancelled and the
         * recycler exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
