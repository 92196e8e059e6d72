/*
 * An Android activity that shows one audio playlist in a list, with music controls, and drives
 * playback through a bound AudioService and offline caching through a bound AudioCacheService. The
 * playlist comes from Audio43127_PlaylistManager, which is started with LOAD, EXPAND or SAVE
 * intents and answers with local broadcasts. PlaylistManagerReceiver installs the playlist it gets
 * back and hands it to the playback service, and AudioServiceReceiver keeps the title, seek bar,
 * times and play/pause buttons in step with playback state. Per-track context menus open a track
 * info dialog, set a track as ringtone, notification or alarm sound behind a permission and
 * write-settings flow, share it, and manage its cached download. Shuffle and repeat modes are
 * stored in shared preferences and copied into both the displayed playlist and the service's
 * playlist. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the two methods must stay paired.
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
 * Implements the click listener for the control buttons and the adapter's item-click and
 * context-menu callbacks, so the adapter built in refreshList reports row taps and long presses
 * back to this activity.
 */
public class Audio43127 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    static private boolean enabled = true;

    /**
     * Static, so all instances of this activity share one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    static private MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();

    /**
     * Shows the playlist rows; its adapter is a PlaylistAdapter created once by refreshList and
     * then only given new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Remembers that a refresh began before the options menu existed, so onCreateOptionsMenu can
     * start the progress spinner on the refresh item; it is also saved and restored across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays; when true, onStop saves
     * the playlist file and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service are present; refreshList and
     * the playback connection clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * One Toast reused by showToast, so quick mode toggles replace the message shown instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private MenuItem refreshItem;
    /**
     * True while the track info dialog is open; saved in the instance state so onCreate can tell a
     * restore of that dialog apart from a plain start.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog; read from the live view in onSaveInstanceState and
     * reapplied by updateTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, written into the dialog by
     * updateTrackInfoViews, and saved and restored so the dialog shows the same text after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched; a non-null value tells onPrepareDialog which
     * item to query and is saved as a parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running track info fetch; kept so the progress dialog's cancel and onDestroy can cancel
     * it, and cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri that isNewHtml treats as already tried, so a live stream with this uri skips the
     * network lookup and shows empty stream info; volatile makes a write from any thread visible
     * to readers on the others.
     */
    volatile String lastBadHtml;
    /**
     * The inflated track info layout, created in onCreateDialog and reused by updateTrackInfoViews
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * The playlist on screen; after the playback service connects it may be the very same object
     * the service plays, so index changes are then shared.
     */
    private Playlist playlist;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle; compared against the no_track string to decide whether a
     * title may be overwritten or cleared, and saved across recreation.
     */
    private String statusText;

    /**
     * Set only when the playback binder connects, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache binder connects; when null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers go through this manager, so they only get broadcasts sent inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Dialog ids for showDialog; TRACK_INFO_GET_DIALOG shows progress while metadata is fetched
     * and is then replaced by TRACK_INFO_DIALOG.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int TRACK_INFO_GET_DIALOG = 3;

    /**
     * These three values serve at once as context-menu group ids, the type argument of
     * requestRingtoneSet and permission request codes, so onRequestPermissionsResult can tell
     * which sound type was asked for.
     */
    private final static int RC_PERMISSION_RINGTONE = 1;
    private final static int RC_PERMISSION_NOTIFICATION = 2;
    private final static int RC_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; kept apart from 1 to 3 so
     * onActivityResult cannot confuse it with a permission request.
     */
    private final static int RC_WRITE_SETTINGS = 50;
    /**
     * ringtoneType and trackIndex hold a sound request across the permission or write-settings
     * round trip; -1 in either means no request is pending.
     */
    private int ringtoneType = -1;
    private int trackIndex = -1;
    /**
     * The running cache reconciliation, started on each cache service connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * Starting colour for the control icons; applyColors(-1) in onCreate replaces it with a theme
     * colour, and accentColor is derived from it the same way.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * String resource for the app name, used in share text when nothing better is known; looked up
     * once in onCreate while still -1.
     */
    int appNameResId = -1;
    /**
     * serviceBound is true between the playback connection's connect and disconnect callbacks;
     * bindPending covers the gap after bindService before the callback, so onStart does not bind
     * twice.
     */
    private boolean serviceBound = false;
    private ServiceConnection playbackConnection;
    private boolean bindPending = false;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private CacheApi cacheApi;
    /**
     * These flags gate the sound, share and share-menu options; they are all true here and never
     * changed in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase of the current time view while blinking; flipped on each timer tick.
     */
    private boolean blinkOn = false;
    /**
     * Blinks the current time view while playback of this playlist is paused; started from the
     * service and playlist callbacks and stopped by hideBlink.
     */
    private BlinkTimer blinkTimer = createBlinkTimer();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; consumed once
     * by the playback connection or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item as title plus any of artist, album and year in brackets.
     * For example title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)", which
     * is then placed into the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // The locals genre, rating and collection hold the item's artist, album and year
                // respectively.
                String genre = audioItem.artist;
                String rating = audioItem.album;
                String collection = audioItem.year;
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasRating = (rating != null && rating.length() > 0);
                boolean hasCollection = (collection != null && collection.length() > 0);
                // The brackets are only added when at least one of the three extras is present;
                // otherwise the bare title is used.
                if (hasGenre || hasRating || hasCollection) {
                    text = title + " (";
                    // The nested branches put ", " only between parts that are present, so no
                    // leading, trailing or doubled commas appear.
                    if (hasGenre) {
                        text += genre;
                        if (hasRating) {
                            text += ", " + rating;
                            if (hasCollection)
                                text += ", " + collection;
                        } else if (hasCollection) {
                            text += ", " + collection;
                        }
                    } else if (hasRating) {
                        text += rating;
                        if (hasCollection)
                            text += ", " + collection;
                    } else if (hasCollection) {
                        text += collection;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Web link items get their uri appended after a space so the shared text can be
                // opened.
                if (audioItem.isWebLink()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else {
                // With no title, the uri alone is used; if that is empty too the text stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Always formatted through listening_to, also when the item is null or all its fields are
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control buttons by view id; prev and next behave differently depending on
     * whether the service is playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the displayed playlist to the service first, so the play intent starts
            // this playlist at its current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with every play or start intent in this class.
                    intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String eventId = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist the service moves the track; otherwise
                // only the displayed playlist's current index moves and the list is redrawn to
                // mark it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE only; any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each new mode.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Handle item click, start playing on current playlist from selected track
    @Override
    public void onItemClick(final int position) {

        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        String eventName = getEventName();
        String eventId = getActivityTitleForAnalytics();
    }

    /**
     * Starts setting a track as a sound once storage write permission is present. The type is kept
     * in ringtoneType and also used as the permission request code, so onRequestPermissionsResult
     * knows which sound to set.
     */
    private void requestRingtoneSet(int type, final int index) {
        this.ringtoneType = type;
        this.trackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission the request goes through the system dialog, optionally after a
        // rationale; with permission the sound is set at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Check if we need rationale for requesting read/write external storage permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored type as request code;
                                // Cancel or any other button clears the pending request.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio43127.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                ringtoneType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        ringtoneType = -1;
                                        trackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ringtoneType = -1;
                                trackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation required; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already granted, so the pending request is served now and cleared
            // right after.
            switch (type) {
                case RC_PERMISSION_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_PERMISSION_NOTIFICATION:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_PERMISSION_ALARM:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            ringtoneType = -1;
            trackIndex = -1;
        }
    }

    /**
     * Continues a sound request after the permission dialog, using the trackIndex saved by
     * requestRingtoneSet; the request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm; other codes go to the superclass.
        switch (requestCode) {
            case RC_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case RC_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case RC_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        ringtoneType = -1;
        trackIndex = -1;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
     * ringtones a phone device; the first failing check shows a toast and stops. Only then is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(Audio43127.this, toastText, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on devices without telephony, matching the context
                    // menu, which only offers it there.
                    if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio43127.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio43127.this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio43127.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(Audio43127.this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when external storage is mounted read-write, as MEDIA_MOUNTED means.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant;
     * back or outside taps go to the cancel listener.
     */
    private void showPermissionRationale(String s,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    // Handle long click, showing a context menu
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int position) {
        // Each menu item's id is the row position, so onContextItemSelected gets the track index
        // back from getItemId and the group id tells which action was chosen.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // Group 6 is track info; items with no AudioItem get a generic header and no track
                // info entry.
                menu.setHeaderTitle(audioItem.title);
                // Track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isCellular, so devices without telephony never see it.
            if (ringtoneEnabled && isCellular()) {
                menu.add(RC_PERMISSION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(RC_PERMISSION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(RC_PERMISSION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Share
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The offline cache's items, for tracks that can be downloaded, by their cache state.
            PlaylistAdapter.addCacheItems(menu, position, audioItem, cacheService, playlist.isCurrentIndex(position));
        }
    }

    /**
     * Routes context menu choices by group id; an item id of -1 means the item is not one of this
     * activity's rows and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int idx = item.getItemId();
        if (idx == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info stores the item in pendingItem and shows the progress dialog;
            // onPrepareDialog then starts the actual fetch.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        Audio43127.this.showDialog(TRACK_INFO_GET_DIALOG);
                    }
                }
                break;

            // Sound types first need the system write-settings grant on newer releases; without it
            // requestWriteSettings asks for it and resumes the request afterwards.
            case RC_PERMISSION_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtoneSet(RC_PERMISSION_RINGTONE, idx);
                    else
                        requestWriteSettings(RC_PERMISSION_RINGTONE, idx);
                }
                break;

            case RC_PERMISSION_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtoneSet(RC_PERMISSION_NOTIFICATION, idx);
                    else
                        requestWriteSettings(RC_PERMISSION_NOTIFICATION, idx);
                }
                break;

            case RC_PERMISSION_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtoneSet(RC_PERMISSION_ALARM, idx);
                    else
                        requestWriteSettings(RC_PERMISSION_ALARM, idx);
                }
                break;

            // Shares the row's text with ACTION_SEND; if the built text were empty the app name
            // would be used instead.
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                Context context = Audio43127.this;
                                String which = AppNameProvider.getAppName(context, appNameResId);
                                text = getString(R.string.listening_to, which);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio43127.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio43127.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Play once cached builds the play intent for this row and wraps it in a PendingIntent
            // that the cache side fires after the download completes.
            case 11: // Play once cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Create a PendingIntent to start the AudioService and play the selected
                        // track. The PendingIntent will be sent by the AudioCacheService when the
                        // selected track has been completely downloaded.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev341420.app361163.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", idx);
                        intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);

                        // Add extra info
                        if (playlist != null) {
                            // Playlist id and manager prefix tell the service which playlist the
                            // index refers to.
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio43127_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.TITLE", title);
                        // A nested PendingIntent for loading the saved playlist file travels with
                        // the play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio43127_PlaylistManager.buildLoadIntent(this,
                                "Audio43127_playlist.json");
                        PendingIntent startExpandIntent = PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadIntent, 0);
                        intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_LOAD_INTENT",
                                startExpandIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same PendingIntent as AUTOPLAY_INTENT.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            String eventName = getEventName();
                            String eventId = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, by direct call or by DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: // Add to the download queue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel only works through a bound cache service; when it is not bound nothing
            // happens.
            case 13: // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
            // Groups 14 and 15 both play the row's track.
            case 15: // Play the track
                playTrack(idx);
                String eventName = getEventName();
                String eventId = getActivityTitleForAnalytics();
                break;

            // Pause and Stop act only when the row is the current track of the playlist the
            // service is playing; autostart is turned off first so the service does not resume by
            // itself.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean selectedIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(idx);
                    if (selectedIsCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent button = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(button);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean selectedIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(idx);
                    if (selectedIsCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent button = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(button);
                    }
                }
                break;

            // Retry rewinds to 0 for the current track and resets its cached progress to 0; for
            // other rows only the cached progress is reset, and the list is redrawn if anything
            // changed.
            case 18: // Retry
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean selectedIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(idx);
                    if (selectedIsCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(idx), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(idx), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file by direct call or by DELETE intent when the cache service is
            // not bound.
            case 19: // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Below API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Saves the pending request and explains the need; OK opens the system screen for this package
     * and the answer arrives in onActivityResult with RC_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, final int index) {
        this.ringtoneType = type;
        this.trackIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev341420.app361163"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                ringtoneType = -1;
                                trackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ringtoneType = -1;
                        trackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks canWriteSettings again instead of the result code; with the grant and a pending
     * request it continues into requestRingtoneSet, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (ringtoneType != -1 && trackIndex != -1)
                        requestRingtoneSet(ringtoneType, trackIndex);
                } else {
                    ringtoneType = -1;
                    trackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts a device as cellular unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as cellular.
     */
    private boolean isCellular() {
        boolean isCellular;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        isCellular = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isCellular;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Marks the track current, hands the playlist to the service and starts it at that position.
     * Nothing is played when the adapter has no item there or the service is not connected yet.
     */
    private void playTrack(final int position) {

        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // The current index was already set above, so a later connection still sees the chosen
        // track.
        if (item == null || audioService == null)
            return;

        // Make current playlist equal playlist displayed and playing
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        // Get the service to play the selected track
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", position);
        startService(intent);

        // Force reloading of last track title
        titleView = null;
        // titleView is cleared so setTrackTitle finds the view again; if not bound yet, binding
        // with the same intent lets the connection callback refresh the views, otherwise they are
        // refreshed now.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackViews();
        }
    }

    /**
     * On connect, the displayed playlist and the service's playlist are reconciled and any pending
     * autoplay is carried out.
     */
    private ServiceConnection createPlaybackConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).service.get();
                serviceBound = true;
                updatePlaybackViews();
                if (audioService != null) {
                    // A paused service playing this playlist starts the time blink at once.
                    if (isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Display blink
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }

                // Make current playlist equal playlist active when starting the service
                if (playlist != null && audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    // If the service already plays the same playlist, the activity adopts the
                    // service's instance so both share one object and one current index; if the
                    // service has none or an empty one, it is given the displayed playlist.
                    if (current != null && current.size() != 0) {
                        if (playlist.isSamePlaylist(current)) {
                            playlist = current;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(current);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }

                    // An explicit autoplay track wins over autoPlayFirst; both are cleared after
                    // use so a reconnect does not replay.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

                updateShuffleIcon(getShuffleModeOrDefault());
                updateRepeatIcon(getRepeatModeOrDefault());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
    }

    /**
     * On connect, the cache service selects its data file and merges the older per-activity file
     * into it before a CacheSyncTask reconciles cache records with the playlist.
     */
    private ServiceConnection createCacheConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio43127_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio43127.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheApi = null;
            }
        };
    }

    /**
     * Each tick flips the current time view between visible and invisible, giving the blink seen
     * while paused.
     */
    private BlinkTimer createBlinkTimer() {
        return new BlinkTimer(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                            blinkOn = !blinkOn;
                        }
                    }
                });
    }

    /**
     * Stops the blink and forces the time view visible so it never stays hidden; nothing happens
     * before the view has been looked up.
     */
    private void hideBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The title is stored in statusText even when the view cannot be found, so it is saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title) {
        // Save title, in case we need to restore it
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The time views are looked up once and cached; onStop drops only titleView and seekBar, not
     * these.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * SHUFFLE tints the icon with iconColor to show it is on and keeps the current drawable; other
     * modes reset the drawable and use accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The saved preference wins whenever preferences are available; the playlist, then the
     * service, then SEQUENTIAL are used only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shuffles the displayed playlist and then the service's playlist, the latter only when its
     * order differs, so a shared or already matching playlist is not shuffled twice. The mode is
     * stored under PLAYLIST_MODE and announced when a toast text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist service = audioService != null ? audioService.getPlaylist() : null;
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !service.hasSameOrder(playlist)))
                service.shuffle();
        }
        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Missing values default to SEQUENTIAL; a stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * OFF and the fallback use the plain repeat icon with accentColor; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain one, both with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio43127.this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Missing values default to OFF; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Unlike shuffle, repeat needs no reordering, so the mode is just set on the service and the
     * playlist, then drawn, stored under REPEAT_MODE and announced.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither outcome needs handling here
            if ("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing the playlist this activity shows,
     * so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle service state messages
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the service's now-playing text, resets progress and
                        // shows pause.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            hideBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            break;
                        // Stopped resets progress and the play button, and clears the title unless
                        // it is already the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            hideBlink();
                            // Reset title if player is stopped
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // Playing reloads duration, position and title from the service and stops
                        // any blink.
                        case Playing:
                            updatePlaybackViews();
                            updatePlayPauseButtons(true);
                            hideBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Display blink
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the list so rows can show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are only shown when updatePlaybackViews has already found the seek
                    // bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev341420.app361163.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Handle changing title
                    String text = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text is blanked while the
                    // service is stopped and a real title is showing.
                    if (text != null && text.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("net.mivorio.dev341420.app361163.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("net.mivorio.dev341420.app361163.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies; both LOADED and EXPANDED install the manager's
     * current playlist with the user's saved shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resetStatus is decided against the old playlist before it is replaced; it is
                // true only with a connected service that has no playlist or the same one, so the
                // service is updated only then.
                boolean resetStatus = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null) {
                        // There is no current playlist
                        resetStatus = true;
                    } else if (audioServicePlaylist.isSamePlaylist(playlist)) {
                        // Current player playlist equals display playlist
                        resetStatus = true;
                    }
                }
                // The modes are read before the playlist is replaced, so the saved values carry
                // over to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist iPlaylist = Audio43127_PlaylistManager.getCurrentPlaylist();
                if (iPlaylist != null) {
                    playlist = iPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlistSetup copies the service's current track and playback state into the
                    // new playlist before the list is redrawn.
                    playlistSetup(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // Since the playlist may have been expanded and differ from the one that
                    // was saved, save it again.
                    savePlaylistFile();

                    if (resetStatus) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackViews();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                // Display blink
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built from the resource arrays instead.
                expandPlaylist();
            } else if ("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetStatus = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null) {
                        // There is no current playlist
                        resetStatus = true;
                    } else if (current.isSamePlaylist(playlist)) {
                        // Current player playlist equals display playlist
                        resetStatus = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist iPlaylist = Audio43127_PlaylistManager.getCurrentPlaylist();
                if (iPlaylist != null) {
                    playlist = iPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistSetup(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // No save here, because expandPlaylist asks the manager to save after
                    // expanding.
                    if (resetStatus) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh spinner whether or not a playlist came back.
                stopRefresh();
            } else if ("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        // Only an expansion error stops the spinner; other statuses are ignored.
                        case ERROR_EXPANDING: {
                            stopRefresh();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each receiver is created and registered only while its field is null, so repeated onStart
     * calls do not register twice; teardownBroadcasts nulls them so the next start registers
     * again.
     */
    private void setupBroadcasts() {
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev341420.app361163.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Unregisters and nulls each receiver, undoing setupBroadcasts; called from onStop.
     */
    private void teardownBroadcasts() {
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Pause is shown only when the caller says playback is active and the service is playing this
     * playlist; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean isThisPlaylist) {

        boolean showPause = isThisPlaylist && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the seek bar afresh and returns when the controls are not inflated. With the
     * service playing this playlist it loads duration, position and title, and schedules progress
     * updates while playing; otherwise every control is reset to the stopped look.
     */
    private void updatePlaybackViews() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        boolean enabled = audioService != null && isPlayingThisPlaylist();
        seekBar.setEnabled(enabled);
        if (enabled) {
            if (audioService.hasTrack()) {
                // The seek bar's range is the track duration, so its progress is a position in the
                // same unit the service reports.
                seekBar.setMax(audioService.getDuration());
                // Set track title if it is not set
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // Set current progress
                int position = audioService.getCurrentPosition();
                String text = "0:00";
                // A position or duration of -1 means unknown and is shown as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(text);

                // Set duration
                int duration = audioService.getDuration();
                text = "0:00";
                if (duration != -1) {
                    text = TimeFormatter.format(duration);
                }
                setTotalTime(text);

                // Start progress update if audioService is playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);

            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // time label follows the drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            hideBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    // Update UI to show current progress
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Update progress again if audioService is playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Keep the new playlist's current track in step with the playlist the service is playing
    private void playlistSetup(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareCompare();
                // When the service already holds the displayed playlist object there is nothing to
                // line up, and only the playback state is copied.
                if (!current.isSameObject(this.playlist)) {
                    if (!current.isSamePlaylist(playlist))
                        return;
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only if its item is the track actually
                    // playing; otherwise the playing item is searched in the new playlist, first
                    // as an item, then by uri. For example, if the playing track is at 5 in the
                    // new playlist but the service's index still says 3, the index becomes 5.
                    if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preference file, apart from getPreferences,
     * which holds the scroll position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev341420.app361163.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is handed over with setCurrentPlaylist before the SAVE intent is started, and
     * written to the same file name LOAD reads.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.action.SAVE", null, this,
                Audio43127_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio43127_playlist.json");
        Audio43127_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveScroll() {

        // Save current scroll position and last played track

        if (layoutManager != null) {
            // When no row is fully visible the first completely visible position is -1, which is
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playerState and currentTrack are written along with listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored first visible row, 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio43127));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScroll();

        // Start the requested or the first track if the player is free to play it
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServiceCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on another playlist,
                // so playback the user left running or paused here is not interrupted. The request
                // is cleared even when nothing is started.
                if (audioService.isStopped() || (audioService.isPaused() && !isServiceCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst)
                    return;
                boolean isServiceCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServiceCurrent))
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * under the playlist file. A placeholder with the id, modes and class name is set as current
     * first, and the spinner starts until EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio43127_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio43127/playlist_3";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.className = getClass().getName();
        Audio43127_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio43127_track_files);
        expandIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio43127_track_titles);
        expandIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio43127_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio43127_track_types);
        expandIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio43127_playlist.json");
        // Tell the manager to save the playlist after it has been expanded.
        expandIntent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefresh();
    }

    /**
     * If the options menu does not exist yet, only the flag is set and onCreateOptionsMenu starts
     * the spinner later.
     */
    private void startRefresh() {

        boolean showProgress = false;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            showProgress = true;
        }
        startProgressWhenReady = showProgress;
    }

    /**
     * Clears both the spinner and the pending flag, so the menu does not restart it.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Items not handled here, or left unhandled by their case, are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                // Prefers the service's now-playing text plus a web link's uri; without a track it
                // uses the displayed playlist's current item, and as a last resort the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.isWebLink()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item_.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item_ = playlist.getCurrentItem();
                    String listeningTo = buildListeningText(item_);
                    text = listeningTo;
                }
                if (text.length() == 0) {
                    String which = AppNameProvider.getAppName(Audio43127.this, appNameResId);
                    text = getString(R.string.listening_to, which);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle cases leave handled false, so the superclass also sees these items after
            // the mode changes.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
            }
            break;

            // Repeat items act only with a loaded playlist; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                String eventName = getEventName();
                String eventId = getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shows the no_current_track toast in all cases.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A bgColor of -1 keeps the controls' background; textColor goes to applyColors, where -1
     * means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // If no color found, keep original values
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout color = (LinearLayout) findViewById(R.id.music_controls);
            if (color != null)
                color.setBackgroundColor(toolbarColor);
        }

        applyColors(textColor);
    }

    /**
     * Picks iconColor from the argument or the toolbar theme's primary text colour, derives
     * accentColor from the theme's secondary colour, and tints every control. If the toolbar theme
     * attribute does not resolve, the colours keep their previous values.
     */
    private void applyColors(int color) {
        // If no color given, use the toolbar theme's color
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            iconColor = color;
        }

        // Accent color defaults to the icon color
        accentColor = iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId), iconColor);
        }

        // Apply the new icon color to all the icons
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(iconColor);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(iconColor);
    }

    /**
     * The share item is pinned as an action with its own icon or removed; the refresh item is kept
     * and stored only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        MenuItem menuItem;
        if (needRefreshAction) {
            menuItem = menu.findItem(R.id.refresh);
            this.refreshItem = menuItem;
            // Starts a spinner requested earlier by startRefresh before the menu existed.
            if (startProgressWhenReady)
                startRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = submenu.findItem(resId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                int resId = R.id.repeat_mode_off;
                // Modes other than ONE_TRACK and ALL_TRACKS tick repeat_mode_off.
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = submenu.findItem(resId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio43127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True only when the service is connected, a playlist is shown and the service's playlist is
     * the same playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * False for a missing service or an empty name; otherwise asks the cache service for the
     * file's path and checks it on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with current
     * playback, on a background thread, and redraws the list if any record changed; owner must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio43127 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // changed becomes the task result; onPostExecute redraws only when it is true.
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean checkOffline = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoCacheEnabled();
                if (owner.audioService != null) {
                    boolean isPlayingPlaylist =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in, so no row matches
                    // as current.
                    AudioItem currentItem =
                            isPlayingPlaylist ? owner.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemId = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (owner.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem = owner.cacheService.getItem(itemId);
                            if (cacheItem.downloaded) {
                                // A record marked downloaded is unmarked when the file is gone or
                                // offline checks are off; a DOWNLOADED state not yet marked is
                                // marked if the file exists, otherwise reset to NONE.
                                if (!(checkOffline && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItem(itemId, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Item has been downloaded to offline storage
                                if (checkOffline && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItem(itemId, true);
                                } else {
                                    owner.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto caching on, queued downloadable non-live items are
                            // requested again; PLAYING or STREAMING states left on rows that are
                            // not playing now become STOPPED.
                            if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrentItem)) {
                                owner.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // If the current item is the item being played, save its current status
                        if (isPlayingPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(itemId,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(itemId,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(itemId,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, since no row can be
                    // current.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemId = item.uri;
                        if (owner.cacheService.hasItem(itemId)) {
                            CacheItem cacheItem = owner.cacheService.getItem(itemId);
                            if (cacheItem.downloaded) {
                                if (!(checkOffline && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItem(itemId, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Item has been downloaded to offline storage
                                if (checkOffline && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItem(itemId, true);
                                } else {
                                    owner.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cancelled tasks and runs without changes leave the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return appChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * TRACK_INFO_DIALOG shows the filled-in fields; TRACK_INFO_GET_DIALOG is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Inflate track info view
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can reach it after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not show the dialog again.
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
            break;

            case TRACK_INFO_GET_DIALOG: {
                // Use general purpose "getting data" progress display
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = ((ProgressDialog) dialog);
                int resId = R.string.getting_track_info;
                progressDialog.setMessage(getString(resId));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also removes the dialog so the next showDialog creates a
                        // fresh one rather than reusing this instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_GET_DIALOG);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Preparing a dialog starts its work: the info dialog refreshes its views, and the progress
     * dialog launches the metadata fetch for pendingItem, so each showing of it starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fields are only written while the dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    updateTrackInfoViews();

                    break;
                }
                break;

            case TRACK_INFO_GET_DIALOG:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    boolean isStream = audioItem.type.isLiveStream();
                    if (isStream) {
                        // A live stream whose uri is not the last bad one is queried with a
                        // DataTask; a stream matching lastBadHtml shows empty stream info straight
                        // away.
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;

                            DataTask.Listener dataTaskCallback = new ItemDownloadCallback(this, audioItem);
                            DataTask dataTask = new DataTask(dataTaskCallback);
                            trackInfoTask = dataTask;
                            dataTask.execute(new String[]{audioItem.uri});
                            break;
                        } else {
                            displayTrackInfo(audioItem, StreamInfo.empty());
                            break;
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoCallback metadataCallback = new ItemTrackInfoCallback(this, audioItem);
                        // Assets are opened relative to the playlist folder when one is set, e.g.
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = audioItem.uri;
                                String folderPath = playlist.folder;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    filename = folderPath + "/" + filename;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ItemDialogRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Other items have their uri read by a FileMetadataTask.
                            FileMetadataTask fileMetadataTask =
                                    new FileMetadataTask(metadataCallback);
                            trackInfoTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item ItemToastRunnable is posted instead of fetching.
                    if (handler != null) {
                        handler.post(new ItemToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Writes the trackInfo* fields into the track info views, when they have been inflated.
     */
    void updateTrackInfoViews() {
        // Returns when the dialog has not been inflated, so it is safe to call before the first
        // showing.
        if (trackInfoView == null)
            return;
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title);
            text.setText(title);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional field shows its heading, divider line and text only when non-empty, and
        // hides all three otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);
                // The saved scroll is applied in a posted runnable, after the new text has been
                // laid out, since scrolling before layout has nothing to scroll.
                final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the fetch task and pending item without touching any dialog.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void ensureTrackInfoVisible() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null uri or the one stored in lastBadHtml; true for any other.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Fill in the track info and show it once the stream info is known
    void displayTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_GET_DIALOG);
                    showTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Only the title, the stream block and the description are filled; artist, album and year are
     * always blanked, so their rows are hidden.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        String shoutcast;

        // StreamInfo.empty() is compared by identity, so only that shared instance or null counts
        // as no stream info.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            // Use default text
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // The stream's song title goes below the item title after one blank line.
                trackInfoTitle = audioItem.title + lineSeparator +
                        lineSeparator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            StringBuilder b = new StringBuilder();
            // The stream block is five lines: status, current and unique listeners, peak, maximum
            // and bitrate.
            b.append(getString(streamInfo.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            b.append(lineSeparator);

            b.append(getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners));
            b.append(lineSeparator);

            b.append(getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners));
            b.append(lineSeparator);

            b.append(getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners));
            b.append(lineSeparator);

            b.append(getString(R.string.metadata_bitrate,
                    streamInfo.bitrate));
            shoutcast = b.toString();
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Empty or null messages are skipped; the single Toast is created on first use and then only
     * gets new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets up controls and list, restores the track info and refresh state, then either loads the
     * playlist through the manager or builds it directly. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio43127_activity_title);

        playbackConnection = createPlaybackConnection();
        cacheConnection = createCacheConnection();

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        boolean stateLoaded = false;
        // Restoring track info or a pending fetch counts as loaded state, which changes the max
        // age used for loading below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            stateLoaded = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                stateLoaded = true;
            // Get saved track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent gives no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already loading or expanding, only the refresh flags are set and the
        // spinner starts if it is expanding; the pending broadcast will deliver the playlist.
        if (!Audio43127_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if playlist has files to expand
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio43127_track_types, R.array.Audio43127_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restore passes 0 as max age instead of DAY_INTERVAL; a plain start allows a
                // saved file up to a day old, 86,400,000 ms.
                long maxAge = showingTrackInfo || stateLoaded ? 0 : DAY_INTERVAL;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio43127/playlist_3";
                expander = expander.withResources(this, R.array.Audio43127_track_files,
                        R.array.Audio43127_track_titles,
                        R.array.Audio43127_track_descriptions,
                        R.array.Audio43127_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio43127_track_types, R.array.Audio43127_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio43127_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Set the volume controls to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading ad
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keeps the current rotation in lastRotation.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation =
                    display.getRotation();

        // -1 asks applyColors to take the colours from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the playback and cache services once per start, registers receivers and refreshes the
     * controls; onStop undoes all three.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending covers the time until the connection callback, so a second start before it
        // does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Bind to the audio service that controls music playback
            Intent intent = new Intent("net.mivorio.dev341420.app361163.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Setup broadcast receivers to receive messages from background services
        setupBroadcasts();
        updatePlaybackViews();
    }

    /**
     * Saves the expandable playlist unless the manager is busy, cancels cache sync, unbinds both
     * services and unregisters the receivers. Cached title and seek bar views are dropped so they
     * are found again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Only save if not already saving or expanding
            if (!Audio43127_PlaylistManager.isSavingOrExpanding(Audio43127.this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind playback service
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Unregister for broadcasts
        teardownBroadcasts();
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list scroll and track state are saved on every pause, so restoreScroll can return to
     * them after the playlist reloads.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    /**
     * Brings an expandable playlist up to date on return: re-expanded if the manager's stored
     * status is EXPANDED, reloaded with a one-day max age if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            Context context = this;
            PlaylistStatus status = Audio43127_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DAY_INTERVAL);
            }
        }
    }

    /**
     * Sends a LOAD intent for the playlist file with the given maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Context context = this;
        Class<?> playlistClass = Audio43127_PlaylistManager.class;
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43127.PlaylistManager.action.LOAD", null,
                context, playlistClass);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", "Audio43127_playlist.json");
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Cancels a running track info fetch and stops the blink before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    final static long DAY_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Saves the track info dialog state, the pending fetch item, the refresh flags and the status
     * text; the dialog's scroll is read from the live view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets retainingInstance just before a configuration-change recreation; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
