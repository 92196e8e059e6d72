/*
 * Runs a playlist screen that lists the tracks and drives a bound audio service and a bound cache
 * service through start intents and direct calls. The list is either built at once from resource
 * arrays or loaded and expanded by a separate playlist manager, whose local broadcasts swap the
 * new list in and hand it to the audio service. The service's broadcasts, a one-second progress
 * poller and a blink timer keep the controls in step, but only while isPlayingThisPlaylist holds.
 * Binding and receiver registration happen in onStart and are undone in onStop, and context menu
 * actions are routed by menu group numbers.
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
import android.graphics.Color;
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

/** Activity (screen) that displays all the tracks in a playlist and a player. */
public class Audio43033 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Its onReceive ignores every intent, so a broadcast delivered to it changes nothing on the
     * screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens to the audio service's local broadcasts; registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action picks one of five branches; TRACK_CHANGED is matched but changes nothing,
            // and an action matching none of them is dropped after the playlist check.
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's list, so another
            // screen's playback never moves these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws when the state extra is missing or names an unknown state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("net.mivorio.dev341420.app361163.extra.STATE"));
                int playerType = intent.getIntExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons and the blink: Preparing and Playing show pause and
                // blink the time, Paused shows play and stops the blink, and Stopped shows play,
                // resets the bar to 0:00 and blinks it.
                switch (playbackState) {
                    // A new track is loading, so position and time start again from zero.
                    case Preparing:
                        // The title is read from the service because this branch takes no title
                        // from the intent; without a bound service the old title stays.
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlayerUi reloads the duration, position and title from the service
                        // and schedules the progress poller, so a resumed track shows its real
                        // time at once.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.stop();
                        break;

                    // Stopped also blinks the time, so a stopped player shows a flashing 0:00
                    // rather than a steady one.
                    case Stopped:
                        // onStop clears seekBar, so it may need to be looked up again here.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // The title is blanked only when it is not already the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // Every state change redraws the rows so their play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only when a seek bar has been looked up; the same value
                // moves the bar and, formatted by TimeFormatter, the current-time text.
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev341420.app361163.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track text; while stopped, other text
                // blanks the title unless the no-track text is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                // For example a text "Song" arriving while the service is stopped and the title
                // shows "Song B" is replaced by an empty title, while an empty text always shows
                // the no-track text.
                setTrackTitleText(nowPlayingText);

            } else if ("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev341420.app361163.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and becomes statusText, so later
                // updatePlayerUi calls leave it in place until the no-track text returns.
                String errorMessage = intent.getStringExtra("net.mivorio.dev341420.app361163.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Listens to the playlist manager's local broadcasts; registered in onStart and unregistered
     * in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch acts on the static current playlist of Audio43033_PlaylistManager
            // rather than on anything carried in the intent.
            String action = intent.getAction();

            // restart is true when the service holds no list or a list matching this screen's
            // previous one; then the service is pointed at the loaded list below, while a service
            // playing some other list is left alone.
            if ("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                /* Get the playlist and update the tracks list. */
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to the current playlist's modes; the loaded list then keeps the user's
                // modes instead of those stored in the file.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // A null result leaves the old list in place and skips every step below, including
                // the save and the player refresh.
                Playlist newPlaylist = Audio43033_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service's current track is carried onto the new list before the rows are
                    // redrawn, so the highlighted row is right on the first draw.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only a loaded list is saved back here; an expanded list is saved by the
                    // playlist manager itself, because expandPlaylist sends SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // restart was computed against the previous list before the swap, so it
                    // reflects what the service held then; startIndex is reset to 0 as everywhere
                    // setPlaylist is called in this class.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // updatePlayerUi may restart the blink through startTimeBlink when the
                    // controls are reset, so the Paused check below runs after it to stop the
                    // blink again.
                    updatePlayerUi();
                    // A paused track shows a steady time, so the blinker is stopped.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        switch (playbackState) {
                            case Paused:
                                if (blinker != null) blinker.stop();
                                break;
                        }
                    }
                }
            } else if ("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the tracks are rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, except that the list is not saved here, the
                // player controls are not refreshed and the blink is not touched.
                boolean restart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager's static current playlist is read, the same place expandPlaylist
                // seeded before starting the expansion.
                Playlist newPlaylist = Audio43033_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra changes nothing, and any status other than
                // ERROR_EXPANDING is ignored.
                String statusValue = intent.getStringExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws on a status name it does not know; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; both branches
     * leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev341420.app361163.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's current track; returns true when any record changed so the rows are
     * redrawn. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection right after construction; doInBackground reads the playlist, the
         * services and the recycler view through it from the background thread.
         */
        Audio43033 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever any cache record is written, and goes to onPostExecute as the
            // redraw flag.
            boolean sync = false;

            // The list is read once into a local, but the loops below read activity.playlist again
            // for the size and every item.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
                // wifiOnly holds CacheSettings.isCacheEnabled(); when that is false every
                // fileExists test below is false, so a downloaded record is reset and a DOWNLOADED
                // record falls back to NONE. keepOffline holds CacheSettings.isAutoCacheEnabled().
                boolean wifiOnly = CacheSettings.isCacheEnabled();
                boolean keepOffline = CacheSettings.isAutoCacheEnabled();

                // With a service bound, playing and paused states are also reconciled; without one
                // only the downloaded-file checks run.
                if (activity.audioService != null) {
                    // Only when the service plays a list matching this one can an item be the
                    // service's current track.
                    boolean fromPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list the empty item stands in, so no track
                    // counts as current.
                    AudioItem currentItem = fromPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // The size is read once, so the loop runs over the item count at the start of
                    // the pass.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        // Checked per item so the cancel(true) in onStop ends the pass early.
                        if (isCancelled()) break;

                        // A null item is skipped entirely, with no record written for it.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Against the empty item when fromPlaylist is false;
                            // sameAsCurrentTrack is only acted on together with fromPlaylist.
                            boolean sameAsCurrentTrack = item.matches(currentItem);

                            // Items without a cache record skip the reconciliation below and reach
                            // only the current-track step.
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A stored item whose file check fails is marked as no longer
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    // A file counts as present only when the cache setting is on
                                    // and the record names a non-empty file that exists at the
                                    // service's path; for example a record whose fileName is empty
                                    // fails at once without touching the disk.
                                    boolean fileExists = wifiOnly
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                    /* The item is no longer downloaded. */
                                        activity.audioCacheService.setItem(url, false);
                                        sync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record whose downloaded flag is false is
                                    // repaired either way: a present file sets the flag and a
                                    // missing one resets the state to NONE, and both count as a
                                    // change.
                                    boolean fileExists = wifiOnly
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                    /* The item is no longer downloaded. */
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItem(url, true);
                                    }
                                    sync = true;
                                }
                                // The state comes from the record fetched before the writes above;
                                // the keep-offline request and the STOPPED reset below both act on
                                // it.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With keep-offline on, queued items are requested again, but only
                                // downloadable tracks that are not live.
                                if (keepOffline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!fromPlaylist || !sameAsCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    sync = true;
                                }
                            }

                            /* If this track is the current track, update the state in
                             * the cache.
                             */
                            if (fromPlaylist && sameAsCurrentTrack) {
                                // isPlaying is tested before isPaused and isStreaming picks
                                // STREAMING over PLAYING; a stopped current track leaves its
                                // record as it is and does not set sync.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    sync = true;
                                } else if (activity.audioService.isPaused()) {
                                    audioCacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    sync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same two file checks as the branch above, with the same wifiOnly gate but no
                    // queued, playing or current-track handling.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // Items without a record are skipped, since this branch has no
                            // current-track step.
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = wifiOnly
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                    /* The item is no longer downloaded. */
                                        audioCacheService.setItem(url, false);
                                        sync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = wifiOnly
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                    /* The item is no longer downloaded. */
                                        audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    } else {
                                        audioCacheService.setItem(url, true);
                                    }
                                    sync = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Stays false when there is no playlist or no cache service, so onPostExecute then
            // skips the redraw.
            return sync;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // cache skips the redraw.
            boolean sync = (Boolean)result;

            // Cancellation is checked again here because onStop may cancel the pass after
            // doInBackground has already returned.
            if (isCancelled() || !sync) return;
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A cancelled pass keeps every record it already wrote; nothing is rolled back and no
         * redraw follows.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A row click plays that index through playTrackAt, which also moves the list's current index
     * and so the highlighted row.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu group ids encode the action (1 ringtone, 2 notification sound, 3 alarm, 4
     * share, 6 track info, 11 to 19 offline cache) and every item id carries the track index;
     * onContextItemSelected decodes both, so these numbers must stay in step with its switch.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index builds no menu at all, so every item id added below is a valid track
        // index when the menu is built.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = (AudioItem)playlist.getItem(index);
        // A null item still gets the sound, share and cache entries under a generic header, but no
        // track-info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only where a phone radio is reported.
        if (ringtoneAllowed && isTelephonyAvailable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        // The notification, alarm and share entries depend only on their flags; unlike the
        // ringtone entry they do not need a phone radio.
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        // The offline cache's items, for tracks that can be downloaded, by their cache state.
        PlaylistAdapter.addCacheItems(menu, index, item, audioCacheService, playlist.isCurrentIndex(index));
    }

    /**
     * Last text given to setTrackTitleText, kept even when no title view exists; compared with the
     * no-track text to decide whether a service title may overwrite it, and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * connected is set once the player connection reports the service; connecting marks a bind
     * that has been requested, so onStart and playTrackAt do not bind twice, and onStop clears
     * both after unbinding.
     */
    private boolean connected;
    private boolean connecting;
    private Toast toast = null;

    /**
     * Last non-white toolbar swatch color, applied as the background of the music controls.
     */
    private int swatchColor;
    /**
     * -1 until onCreate fills it from AppNameProvider; it is the id passed to getAppName for the
     * fallback share text.
     */
    int appNameResId = -1;
    /**
     * Both start equal and are recomputed by applyThemeColors; the active color is used for the
     * transport buttons, times and title and for shuffle or repeat when on, the inactive one for
     * those indicators when off.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the track resources need the playlist manager; saved across recreation and checked
     * by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the list are ready; it is cleared
     * once used.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the AutoPlayTrack extra, -1 when none; played once by refreshTrackList or
     * onServiceConnected, whichever gets to it first.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh menu item, or null while the menu has not been built or has no refresh entry;
     * showRefreshAction puts the progress view on it.
     */
    private MenuItem refreshMenuItem;
    private static boolean firstRun = true;
    /**
     * pendingRequestType holds the menu group (1, 2 or 3) and pendingRingtoneType holds the track
     * index; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneType = -1;
    /**
     * True while the track-info dialog should be shown; set by each result path, cleared by the
     * dialog's OK and cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Visibility the next blink tick applies; flipped on every tick.
     */
    private boolean blinkOn;
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;
    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread's
     * looper; lookup results and failures post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * These views are looked up lazily by the set*Text methods and cached; titleView is cleared in
     * onStop and after playTrackAt so the next title update looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Set each time onCreateDialog builds the show dialog; null until then, so
     * updateTrackInfoViews writes nothing before the dialog exists.
     */
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable lists and saved across
     * recreation.
     */
    private boolean needsRefreshAction;
    /**
     * A refresh progress request waiting for the menu item to exist; saved across recreation so a
     * running refresh reappears.
     */
    private boolean refreshing;
    private SeekBar seekBar;
    /**
     * This screen's list, null until one is built or loaded; replaced by the manager's broadcasts
     * and by onServiceConnected when the service already holds a matching list.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder and dropped in onDestroy; code that talks to the
     * service tests it for null first or goes through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set when the cache connection is made; while it is null the cache actions start the cache
     * service with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private CacheApi refreshTask;
    /**
     * The running cache sync pass, started by each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * only local broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Handles clicks on the player controls.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Each control is matched by view id; an id not listed here does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, switching the
                    // service over to it; with no playlist track index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The intent targets the service's own class with its play action and carries
                    // the list's current index, for example 4 after the user moved the local
                    // cursor to row 4 with next.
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
                // Pause and stop are sent whatever list the service is playing; only previous and
                // next look at which list plays.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves to the previous track; otherwise only
                // the local cursor moves and nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only this list's cursor moves and the redraw shows the new highlighted row;
                    // the service hears nothing until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Same rule as previous: the service advances only while it plays this list.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press then turns it back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatType = getRepeatMode();
                // For example a stored OFF becomes ONE_TRACK on the first press, ALL_TRACKS on the
                // second and OFF again on the third.
                switch (repeatType) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                }
            }
        }
    }

    /**
     * Handle selections from the context menu.
     *
     * @param menuItem
     *            Item the user selected.
     *
     * @return Return true if the selection was handled locally.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Item ids are track indexes, so -1 is not one and goes to the superclass.
        if (itemId == -1) return super.onContextItemSelected(menuItem);
        AudioItem item;
        String url;
        // The group id chooses the action and the item id is the track index; each handled group
        // returns true even when its guard breaks out early and nothing is done.
        switch (menuItem.getGroupId()) {
            case 1:
                // A disabled action breaks out and still reports the selection as handled, so the
                // superclass never sees it.
                if (!ringtoneAllowed) break;
                // Writing system sounds needs write access to system settings first; the group
                // number travels along as the pending request type.
                if (!canWriteSystemSettings()) {
                    requestWriteSettingsAndSet(1, itemId);
                } else {
                    setRingtoneWithPermission(1, itemId);
                }
                break;

            case 2:
                if (!notificationAllowed) break;
                if (!canWriteSystemSettings()) {
                    requestWriteSettingsAndSet(2, itemId);
                } else {
                    setRingtoneWithPermission(2, itemId);
                }
                break;

            case 3:
                if (!alarmAllowed) break;
                if (!canWriteSystemSettings()) {
                    requestWriteSettingsAndSet(3, itemId);
                } else {
                    setRingtoneWithPermission(3, itemId);
                }
                break;

            case 4:
                if (!shareAllowed) break;
                Intent intent = null;
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        // The share text comes from the chosen row's item, not from what the
                        // service is playing, unlike the share entry of the options menu.
                        String status = buildNowPlayingText(item);
                        if (status.length() == 0) {
                            status = getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, status);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case 6: /* Track info */
                // The item is kept before the progress dialog is shown because onPrepareDialog
                // reads pendingItem to start the lookup.
                if (playlist != null && (item = playlist.getItem(itemId)) != null) {
                    pendingItem = item;
                    showDialog(DLG_GET_TRACK_INFO);
                }
                break;

            // The cache service downloads the track and then fires pendingPlayIntent to play it;
            // the play intent also carries a PendingIntent that reloads the playlist file, so the
            // audio service can rebuild the list if needed.
            case 11: /* Download and play */
                // Only downloadable tracks that are not live streams are downloaded; any other row
                // does nothing and reports handled.
                if (playlist == null) break;
                item = playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) break;

                // Each PendingIntent gets a fresh request code because PendingIntents with equal
                // intents and equal request codes are the same object, and with flags 0 the first
                // one's extras would be reused for a different track.
                int playRequest = IdGenerator.next();
                Playlist pl = playlist;
                String itemName = item.title;
                Intent playIntent = new Intent("net.mivorio.dev341420.app361163.audio.action.PLAY",
                        null, this, AudioService.class);
                // The play intent targets AudioService directly and carries the row index, the
                // list id when there is a list, and the manager's action prefix; a title is added
                // only when it is non-empty.
                playIntent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
                if (pl != null) playIntent.putExtra(
                        "net.mivorio.dev341420.app361163.extra.PLAYLIST_ID", pl.id);
                playIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio43033_PlaylistManager.getActionPrefix());
                if (itemName != null && !itemName.isEmpty()) {
                    playIntent.putExtra("net.mivorio.dev341420.app361163.extra.TITLE", itemName);
                }
                // The load intent asks the manager to reload PLAYLIST_FILE; wrapped as a service
                // PendingIntent it can still be started after this screen is gone.
                Intent loadIntent = Audio43033_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                playIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequest,
                        playIntent, 0);
                // A null PendingIntent shows a toast and skips both the download and the analytics
                // calls.
                if (pendingPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly; otherwise the service is started with
                // an intent carrying the same URI and auto-play intent.
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri, false, true, pendingPlayIntent);
                } else {
                    Intent cacheIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", item.uri);
                    cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                    startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 12: /* Download */
                if (playlist == null) break;
                item = playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) break;

                // Download without auto-play: an unbound cache service is started with AUTOPLAY
                // false, a bound one gets requestDownload.
                if (audioCacheService == null) {
                    Intent cacheIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", item.uri);
                    cacheIntent.putExtra("net.mivorio.dev341420.app361163.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                } else {
                    audioCacheService.requestDownload(item.uri);
                }
                break;

            case 13: /* Cancel download */
                // Cancelling needs a bound cache service; without one nothing is sent.
                if (playlist == null || audioCacheService == null) break;
                item = playlist.getItem(itemId);
                if (item == null) break;

                audioCacheService.cancelDownload(item.uri);
                break;

            // Both entries take the same path through playTrackAt and the same analytics calls.
            case 14: /* Play */
            case 15: /* Play from cache */
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this list and the index is playable;
            // auto-start is turned off first.
            case 16: /* Pause */
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: /* Stop */
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // The stored progress is reset to zero even when this list is not the one playing.
            case 18: /* Seek to beginning */
                // Needs both a bound service and a list; without them nothing is reset and no
                // redraw happens.
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // For example on row 2 of the list the service is playing, the service
                            // seeks to 0 and the cache record for row 2's URI gets progress 0; on
                            // any other list only the record is reset.
                            audioCacheService.setProgress(playlist.getItemUri(itemId),
                                    0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId),
                                0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: /* Delete downloaded file */
                if (playlist == null) break;
                item = playlist.getItem(itemId);
                if (item == null) break;

                url = item.uri;
                // Deletion goes through a started DELETE intent when the cache service is unbound,
                // and through a direct call when bound, like the download cases.
                if (audioCacheService == null) {
                    Intent deleteIntent = new Intent("net.mivorio.dev341420.app361163.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev341420.app361163.extra.FROM_URI", url);
                    startService(deleteIntent);
                } else {
                    audioCacheService.deleteCachedFile(url);
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio43033_activity_title);
        boolean paused = false;
        // The controls are inflated before the buttons below are looked up; with the stub absent
        // the lookups simply return null and are skipped.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file;
            // onToolbarSwatchReady later looks up R.id.music_controls and casts it to
            // LinearLayout.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener and onClick tells them apart by
        // view id; a control missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The recycler view is used without a null check, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(/* hasFixedSize */ true);
        // Kept in a field because saveListPosition and restoreListPosition read and scroll through
        // it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme color as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }
        // Restored values take effect before the playlist load below, because showingTrackInfo and
        // the pending lookup choose the load's age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info lookup that was in progress at save time counts as paused, which
            // changes the playlist age passed below.
            paused = pendingItem != null;

            // The dialog text survives recreation here and is written to the views when
            // onPrepareDialog runs for the show dialog.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once; updatePlayerUi replaces it later only if it is
            // the no-track text.
            if (statusText != null) setTrackTitleText(statusText);

            // A refresh progress that was showing at save time is shown again once the options
            // menu is built.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A missing intent leaves autoPlayTrack at -1.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; the index is played once the service connects or the track
            // list refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so only autoPlayTrack from the launching intent can start
        // playback.
        pendingAutoPlay = false;

        // When the playlist manager is not running, decide whether the tracks need expanding:
        // expandable lists are loaded through the manager, others are built directly from the
        // resource arrays.
        if (!Audio43033_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio43033_track_types,
                    R.array.Audio43033_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // 86400000 ms is 24 hours, the oldest saved playlist the manager may return; while
                // a track-info dialog is shown or being fetched, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !paused ? 86400000L : 0L);
            } else {
                // The non-expandable path builds the list at once with the fixed id and this
                // class's name, takes the modes from preferences and shows it immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio43033/playlist_8";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio43033_track_files,
                        R.array.Audio43033_track_titles,
                        R.array.Audio43033_track_descriptions,
                        R.array.Audio43033_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // The built list becomes this screen's playlist before any service is bound, so
                // onServiceConnected later reconciles it with the service's list.
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        } else {
            // The manager is already running, as after a recreate; no new load starts, and the
            // flags are recomputed only when no saved state restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio43033_track_types,
                        R.array.Audio43033_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh progress; before the menu exists this only
            // sets refreshing for onCreateOptionsMenu.
            if (Audio43033_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad loads into its container now and again from onDelayedAdLoad.
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
        // displayRotation keeps -1 when no default display is returned.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Color.WHITE is a marker meaning derive the active color from the toolbar theme's primary
     * text color; any other color is used as is. The shuffle and repeat indicators get the
     * inactive color until their update methods recolor them by mode.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == Color.WHITE) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A missing toolbar theme attribute resolves to 0 and leaves activeIconColor at its
            // previous value.
            if (toolbarTheme != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            activeIconColor = iconColor;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary
        // color only when a toolbar theme exists.
        inactiveIconColor = activeIconColor;
        int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(
                    this, toolbarTheme), activeIconColor);
        }
        ImageView imageView;

        // Play, pause, previous, next, the title and both time texts take the active color.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeIconColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(activeIconColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeIconColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case 2: /* Show track info */
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // showDialog reuses the dialog built here; removeDialog forces a rebuild with a
                // fresh trackInfoView.
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both dismiss and cancel clear the flag, so the dialog is not
                                // shown again after a recreate.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: /* Get track info */
                // Only a cancel listener is set, so the dialog otherwise ends through removeDialog
                // in showTrackInfo, the lookup callbacks or the error runnable.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * These ids equal the literal cases 2 and 3 in onCreateDialog.
     */
    private static final int DLG_SHOW_TRACK_INFO = 2;
    private static final int DLG_GET_TRACK_INFO = 3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the entry is forced into the action bar with its icon; otherwise it
        // is removed.
        if (shareMenuVisible) {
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
        // The refresh action exists only for expandable playlists; a refresh that started before
        // the menu was built is shown now.
        if (needsRefreshAction) {
            // The menu's refresh item is kept so showRefreshAction and hideRefreshAction can set
            // its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio43033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The check goes through the static parentChecker shared by every instance.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // The superclass runs first, then the content ad is loaded into the same container as in
        // onCreate.
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The layout must contain the recycler view, since onCreate uses it without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending action is retried only if write access is now granted and both pending
        // values are set; otherwise both are forgotten.
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingRingtoneType != -1) {
                    // pendingRequestType is the menu group 1 to 3 and pendingRingtoneType the
                    // track index, as requestWriteSettingsAndSet stored them;
                    // setRingtoneWithPermission then either sets the sound or asks for the storage
                    // permission.
                    setRingtoneWithPermission(pendingRequestType, pendingRingtoneType);
                }
            } else {
                pendingRequestType = -1;
                pendingRingtoneType = -1;
            }
        }
        // The superclass sees every result too, after the write-settings code is handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its listener does not show dialogs for a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // onStop runs before onDestroy and has already unbound both services, so only the
        // reference is dropped here.
        pendingItem = null;
        audioService = null;
        // Stopping the blinker ends its ticks for this instance.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The position is saved before the expansion so the rebuilt list can scroll back
                // to it in refreshTrackList.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                // Share text tries the service's title and current URI, then this list's current
                // item, then the app name.
                String status = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    // For example a service title "Song" with a web-link item gives the
                    // listening-to text for "Song", a space, then the item's URI; the no-track
                    // title adds no text.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isWebLink()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    status = buildNowPlayingText(item);
                }
                if (status.length() == 0) {
                    status = getString(
                            R.string.listening_to, AppNameProvider.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                // Stop goes to the service whatever list it plays, and the entry counts as handled
                // even with no service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass's onOptionsItemSelected
            // also sees them.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries do nothing without a playlist and then fall through to the
                // superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // The superclass runs first, then the position is saved.
        super.onPause();
        // The list position is saved every time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Text shown in the track-info dialog: written by the lookup callbacks and showTrackInfo,
     * saved and restored across recreation, and read by updateTrackInfoViews.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's content; reset to 0 for each new result and captured in
     * onSaveInstanceState while the dialog shows.
     */
    int trackInfoScrollY;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_SHOW_TRACK_INFO:
                // The views are rewritten every time the dialog is shown, because showDialog
                // reuses the dialog built by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    updateTrackInfoViews();
                }
                break;

            case DLG_GET_TRACK_INFO:
                // Preparation runs each time this dialog is shown, so it is where the lookup
                // starts; pendingItem chooses the track.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get their status page fetched, unless this URL is the last one
                    // that returned no info; then only the title is shown.
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (!isNewStatusHtml(url)) {
                            showTrackInfo(item, StreamInfo.empty());
                        } else {
                            pendingItem = item;
                            DataTask.Listener statusListener = new Audio43033TrackInfoListener(this, item);

                            // The task is stored so cancelling the progress dialog or destroying
                            // the screen can cancel it.
                            DataTask dataTask = new DataTask(statusListener);
                            trackInfoTask = dataTask;
                            dataTask.execute(new String[]{url});
                        }
                    } else {
                        // Non-live tracks have their tag metadata read from the asset or the file;
                        // the dialog title is the item's own title.
                        pendingItem = item;
                        // Asset and file reads answer the same callback, which fills the dialog
                        // from the tags.
                        TrackInfoCallback metadataListener = new Audio43033TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            String uri = item.uri;
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            trackInfoTask = assetTask;
                            try {
                                String folder = playlist.folder;
                                String localPath = uri;
                                if (folder != null && !"".equals(folder)) {
                                    localPath = folder + "/" + uri;
                                }
                                // Assets are opened under the playlist folder, for example folder
                                // "Audio43033/playlist_8" and uri "a.mp3" give
                                // "Audio43033/playlist_8/a.mp3"; an empty or null folder uses the
                                // uri as is.
                                AssetFileDescriptor afd = getAssets().openFd(localPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio43033InfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read by a
                            // FileMetadataTask from their uri.
                            FileMetadataTask task = new FileMetadataTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item to look up, for example after a recreate that lost it, the
                    // progress dialog is removed, with a failure toast, on the next loop pass rather
                    // than inside its own preparation.
                    if (handler != null) {
                        handler.post(new Audio43033ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Writes the trackInfo* fields into the track-info dialog's views, when they are inflated.
     * For each optional field the heading, divider and value are shown or hidden together; an
     * empty field hides all three.
     */
    void updateTrackInfoViews() {
        // Nothing is written before the dialog exists, since trackInfoView is only set in
        // onCreateDialog.
        if (trackInfoView == null) return;
        View headingView;
        View lineView;
        View valueView;

        // A null or empty title shows the no-title text instead of an empty line.
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
        }
        headingView = trackInfoView
                .findViewById(R.id.artist_heading);
        lineView = trackInfoView
                .findViewById(R.id.artist_line);
        valueView = trackInfoView
                .findViewById(R.id.artist_text);

        // For example an empty artist with album "Live" hides the three artist views and shows the
        // three album views with "Live".
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (valueView != null) {
                TextView tv = (TextView) valueView;
                tv.setText(trackInfoArtist);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }
        headingView = trackInfoView
                .findViewById(R.id.album_heading);
        lineView = trackInfoView
                .findViewById(R.id.album_line);
        valueView = trackInfoView
                .findViewById(R.id.album_text);

        if (trackInfoAlbum != null
                && trackInfoAlbum.length() > 0) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (valueView != null) {
                TextView tv = (TextView)valueView;
                tv.setText(trackInfoAlbum);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }
        headingView = trackInfoView
                .findViewById(R.id.year_heading);
        lineView = trackInfoView
                .findViewById(R.id.year_line);
        valueView = trackInfoView
                .findViewById(R.id.year_text);

        if (trackInfoYear != null
                && trackInfoYear.length() > 0) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (valueView != null) {
                TextView tv = (TextView)valueView;
                tv.setText(trackInfoYear);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }

        headingView = trackInfoView
                .findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView
                .findViewById(R.id.shoutcast_line);
        valueView = trackInfoView
                .findViewById(R.id.shoutcast_text);

        // The shoutcast field holds the multi-line stream status that showTrackInfo builds; it is
        // empty for tag lookups.
        if (trackInfoShoutcast != null
                && trackInfoShoutcast.length() > 0) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (valueView != null) {
                TextView tv = (TextView)valueView;
                tv.setText(trackInfoShoutcast);
                valueView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }

        headingView = trackInfoView
                .findViewById(R.id.description_heading);
        lineView = trackInfoView
                .findViewById(R.id.description_line);
        valueView = trackInfoView
                .findViewById(R.id.description_text);

        if (trackInfoDescription != null
                && trackInfoDescription.length() > 0) {
            if (headingView != null) headingView.setVisibility(View.VISIBLE);
            if (lineView != null) lineView.setVisibility(View.VISIBLE);
            if (valueView != null) {
                TextView tv = (TextView)valueView;
                tv.setText(trackInfoDescription);
                valueView.setVisibility(View.VISIBLE);

                final ScrollView scrollView
                        = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after the new text is laid out;
                    // the saved position is restored only when a description is
                    // present.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (headingView != null) headingView.setVisibility(View.GONE);
            if (lineView != null) lineView.setVisibility(View.GONE);
            if (valueView != null) valueView.setVisibility(View.GONE);
        }
    }

    /** Forgets the running lookup and its item, so a new lookup can start. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The track-info dialog opens scrolled to the top. */
    void ensureTrackInfoVisible() {
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the current mode is checked; an unknown repeat mode falls to
        // OFF.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkableItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkableItem = repeatMenu.findItem(id);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These request codes equal the context menu groups 1 to 3: setRingtoneWithPermission passes
     * the group number as the permission request code, and onRequestPermissionsResult maps it back
     * to a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // pendingRingtoneType holds the track index here; an empty grant array, as after an
        // interrupted request, counts as denied and sets nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // For example a ringtone request for row 5 stored pendingRingtoneType 5, so
                    // granting sets row 5 as TYPE_RINGTONE.
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared after every result, including codes handed to the superclass.
        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to the screen reruns the expansion when the manager reports EXPANDED and
        // reloads a saved copy up to 24 hours old when it reports SAVED.
        if (playlistExpandable) {
            // The ad is refreshed only for expandable lists, together with the status check.
            AdManager.refresh();
            // Any other status leaves the list as it is.
            PlaylistStatus status = Audio43033_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Written only while a lookup is in progress; without the key onCreate restores null.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        // These strings are written even when null, and onCreate then reads null back.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while the dialog is showing; otherwise onCreate
        // restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshing);
        state.putBoolean("NeedRefreshAction", needsRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // connecting blocks a second bind before onServiceConnected runs.
        if (!connected && !connecting) {
            connecting = true;
            // BIND_AUTO_CREATE creates each service if it is not running; the START intent carries
            // player type 0.
            Intent playIntent = new Intent(
                    "net.mivorio.dev341420.app361163.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("net.mivorio.dev341420.app361163.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache connection's onServiceConnected starts a new cache sync pass.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null, pairing with onStop, which unregisters and
        // clears each one.
        if (audioServiceReceiver == null) {
            IntentFilter audioReceiverFilter = new IntentFilter(
                    "net.mivorio.dev341420.app361163.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("net.mivorio.dev341420.app361163.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("net.mivorio.dev341420.app361163.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("net.mivorio.dev341420.app361163.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("net.mivorio.dev341420.app361163.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioReceiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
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
            IntentFilter managerFilter = new IntentFilter(
                    "net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }

        // The service may not be connected yet, in which case the controls show the empty state
        // until onServiceConnected.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The list is saved only when the manager is not already saving it.
            if (!Audio43033_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A pass still running is cancelled so it stops at its next item check and skips its
        // redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // An established or pending connection is unbound.
        if (connected || connecting) {
            // Unbinding happens even if onServiceConnected never ran, because connecting marks the
            // pending bind.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            connected = false;
            connecting = false;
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
        // Cleared so the next start looks the views up again.
        titleView = null;
        seekBar = null;
        // hideRefreshAction also clears refreshing, so a later menu build does not show the
        // progress again.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // A white swatch leaves the controls' background unchanged; a white text color makes
        // applyThemeColors fall back to the toolbar theme.
        if (vibrantColor != Color.WHITE) {
            swatchColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager is seeded with a playlist carrying the current modes and id, then told which
     * resource arrays to expand and to save the result to PLAYLIST_FILE.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio43033_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio43033/playlist_8";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The seed list is set on the manager before the intent starts, since the manager works
        // from its static current playlist.
        Audio43033_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio43033_track_files);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio43033_track_titles);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio43033_track_descriptions);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio43033_track_types);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Asks the playlist manager to load the playlist file, accepting a saved
     * copy no older than the given age.
     */
    private void startPlaylistLoad(long expiresAfter) {
        // The receiver handles the outcome: PLAYLIST_LOADED swaps the list in and
        // PLAYLIST_NOT_LOADED starts an expansion.
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.action.LOAD",
                null, this, Audio43033_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresAfter);
        startService(intent);
    }

    /** Shows the playlist in the track list and starts any pending auto-play. */
    private void refreshTrackList() {
        // Without a recycler view nothing is shown and no auto-play runs.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity for its context and both
            // listener roles; later calls only swap the list in.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio43033));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is restored each time the list is shown or replaced.
        restoreListPosition();
        // With no service bound yet, a pending auto-play waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // For example AutoPlayTrack 2 while the service is paused on this same list does
                // not play, but the request is still cleared.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Only start playback when the service is stopped or paused on another playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is used up even when playback was not started, so a later refresh
                // does not start it again.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /** Hands the playlist to the audio service, keeping its current track and playback state. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service, carrying over the service's current track; when the
        // service plays a different list that does not match, the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // When the service already holds an equal list, no index is carried over and only
                // the playback state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example a current item at index 3 that sits at 5
                    // in the new list makes 5 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the right play or
                // pause marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The manager reads the playlist from its static field, so setPlaylist must happen before the
     * SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev341420.app361163.Audio43033.PlaylistManager.action.SAVE",
                null, this, Audio43033_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev341420.app361163.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio43033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Holds the repeat and shuffle modes; the list position lives in the activity's own
     * preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        // A named file shared by every screen using this name, separate from the per-activity file
        // that getPreferences gives.
        return getSharedPreferences("net.mivorio.dev341420.app361163.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only switches to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Any other mode looks like SEQUENTIAL.
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                // An unknown mode looks like OFF.
                default:
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ALL_TRACKS uses the same drawable as OFF and differs from it only by the active
                // color.
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With preferences present the default is OFF, so this returns null only when getPrefs returns
     * null; valueOf throws on a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String modeName = settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * The preference wins whenever it can be read; the playlist, then the service, then OFF are
     * used only when no preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The mode goes to the service, the playlist, the icon and the preferences; commit writes
     * synchronously so the next getRepeatMode reads the new value.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String displayString) {
        // The service gets the mode whatever list it plays.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (displayString != null && displayString.length() > 0) {
            showToast(displayString);
        }
    }

    /**
     * Same rule as loadRepeatMode: SEQUENTIAL is the default, null only without preferences, and
     * an unknown stored name throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            String modeName = settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles this screen's list; the service's list is shuffled separately
     * only when it is not the same list, so one list is never shuffled twice. Turning it off only
     * changes the mode.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String displayString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        } else {
            pl = null;
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }
        // The icon and preference are updated even without a list or a service, so the choice
        // carries to the next list built.
        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (displayString != null && displayString.length() > 0) {
            showToast(displayString);
        }
    }

    private static final String PLAYLIST_FILE = "Audio43033_playlist.json";

    /**
     * With nothing saved the list scrolls to the top.
     */
    private void restoreListPosition() {
        // listIndex is the first fully visible row stored by saveListPosition.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings == null) return;
        int scrollPosition = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(scrollPosition);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) return;

        // With no completely visible item, fall back to the top of the list.
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == RecyclerView.NO_POSITION) listPosition = 0;

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor ed = settings.edit();
        if (ed == null) return;
        ed.putInt("listIndex", listPosition);

        // The list's playback state name and current index are stored with the position;
        // currentTrack is -1 when no track is current.
        if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            int currentTrack = playlist.getCurrentIndex();
            ed.putInt("currentTrack", currentTrack);
        }
        // commit writes before returning.
        ed.commit();
    }

    /**
     * matches() is the test used everywhere for "the service plays this screen's list", not object
     * identity.
     */
    private boolean isPlayingThisPlaylist() {
        // False when either the service or the list is missing; otherwise isSamePlaylist decides.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 write access to system settings is granted at install time, so no request is
     * needed.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE hides and blocks the
     * ringtone option.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) return true;
        return telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount fails the sound checks.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is remembered in
     * refreshing and onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // Cleared once the progress view is attached, so onCreateOptionsMenu does not attach
            // it again.
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // The progress view is cleared if the item exists, and refreshing is cleared either
            // way so a waiting show request is dropped.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshing = false;
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing; it stops once playback stops
     * or the seek bar is gone, and updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service the poller ends and is not rescheduled.
            if (audioService == null) return;
            if (seekBar != null) {
                int currProgress = audioService.getCurrentPosition();
                if (currProgress != -1) {
                    seekBar.setProgress(currProgress);
                    setCurrentTimeText(TimeFormatter.format(currProgress));
                } else {
                    // A position of -1 means the service has none; the text then shows 0:00.
                    seekBar.setProgress(currProgress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posted through the seek bar, so the next tick runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder holds the service by reference, which may return null; every use below
            // checks for that.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.service.get();
            // Set even when the binder held no service.
            connected = true;

            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                switch (playbackState) {
                    case Paused:
                        if (blinker != null) blinker.stop();
                        break;
                }
            }
            // A service with no list or an empty one is given this list; a service playing a
            // matching list has its instance adopted here so both share the same current index and
            // state.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Pending auto-play runs here without the stopped-or-paused check that
                // refreshTrackList applies, and is cleared once started.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are refreshed once the service is known, since the mode getters fall back
            // to it when no preferences exist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the connected flag is cleared here.
            connected = false;
        }
    };

    /**
     * The shared cache file is selected before the per-screen file is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio43033_cache.dat");
            // A new sync pass starts on every cache connection; onStop cancels the previous one.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio43033.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache connection also drops refreshTask.
            cacheBound = false;
            refreshTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkOn only changes when the view exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The time is forced visible when blinking starts, so it begins in the shown state.
     */
    private void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is absent or plays another list, the controls are reset to a
            // disabled, empty state and the rows redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            // Past this point the service is bound and plays this list.
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int total = audioService.getDuration();
                // Progress and max share the units of getDuration, the same values the
                // POSITION_CHANGED broadcasts carry.
                seekBar.setMax(total);
                // The service title is written only when the title shows nothing or the no-track
                // text, so error and now-playing texts stay in place.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                String timeStr;
                int currProgress = audioService.getCurrentPosition();

                // A position of -1 shows 0:00 with the bar at the start.
                if (currProgress != -1) {
                    seekBar.setProgress(currProgress);
                    timeStr = TimeFormatter.format(currProgress);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);

                int duration = audioService.getDuration();
                // A duration of -1 shows a total of 0:00.
                if (duration != -1) {
                    timeStr = TimeFormatter.format(duration);
                } else {
                    timeStr = "0:00";
                }
                setTotalTimeText(timeStr);
                // Only a playing service schedules the first poll; the poller then reschedules
                // itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a track the bar is enabled but left at 0.
                seekBar.setProgress(0);
            }
            // A new listener is installed on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this list is the one playing; the time
                    // text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // nothing to do here
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // nothing to do here
                }
            });
            // The buttons follow the service's playing flag, checked again against this list in
            // updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playback is running and it is this list; in every other
     * case play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // For example isPlaying true while the service plays another list shows play and hides
        // pause.
        boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String timeStr) {
        // The view is looked up once and cached for later calls.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is kept even when the view is missing, because it is saved in onSaveInstanceState
     * and compared against the no-track text elsewhere.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Starts playback of a track of this playlist in the audio service.
     *
     * @param trackIndex
     *            Playlist index of the track to play.
     */
    private void playTrackAt(int trackIndex) {
        // The current index is set before the adapter is asked for the item, so the highlight
        // moves even when the service is not bound and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Playback needs both an adapter item at this index and a bound service; otherwise only
        // the current index has moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (AudioItem)adapter.getItem(trackIndex)
                : null;
        if (audioItem != null && audioService != null) {
            // The whole list is handed over with auto-start off, and the index travels in the play
            // intent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("net.mivorio.dev341420.app361163.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            titleView = null;
            // Without a connection the play intent is also used to bind; connecting stops onStart
            // from binding a second time.
            if (!connected) {
                connecting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // When connected the controls are refreshed at once; otherwise onServiceConnected
                // refreshes them.
                updatePlayerUi();
            }
        }
    }

    /**
     * May be called from task callbacks, so the dialog work is posted to the main-thread handler;
     * the pending item and task are cleared at once so a new lookup can start.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo si) {
        pendingItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GET_TRACK_INFO);
                    // An empty StreamInfo is recognised by identity with StreamInfo.empty(), as
                    // onPrepareDialog passes for a known-bad URL.
                    if (si == null || si == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // The stream name is appended after a blank line, for example title "Show"
                        // and name "Station" give "Show", an empty line, then "Station".
                        trackInfoTitle = si.getSongTitle().length() > 0
                            ? item.title + nl + nl + si.getSongTitle()
                            : item.title;
                        // The status text has five lines: online state, current and unique
                        // listeners, peak, maximum and bitrate, each from a string resource with
                        // the values filled in.
                        StringBuilder sb = new StringBuilder();
                        // Any nonzero online value counts as online.
                        sb.append(getString(si.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners,
                                si.currentListeners,
                                si.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                si.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners,
                                si.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate,
                                si.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_SHOW_TRACK_INFO);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * One toast is reused so quick repeated mode changes replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String s) {
        if (s == null || s.length() == 0) return;
        if (toast == null) {
            // Created once with empty text and LENGTH_SHORT; setText replaces the text on each
            // call.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }

    /**
     * A null URL counts as not new, so no fetch is made for it.
     */
    private boolean isNewStatusHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    private static String getEventName() {
        // For example the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Title with details in brackets, for example title "Intro", artist "Band" and album "Live"
     * give "Intro (Band, Live)"; without a title the URI alone is used, and the result is always
     * wrapped in the listening-to text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String str = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                str = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are joined with commas in the order artist, album, year; for example
                // only album "Live" gives "Intro (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    str += " (";
                    if (hasArtist) {
                        str += artist;
                        if (hasAlbum) {
                            str += ", " + album;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasAlbum) {
                        str += album;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasYear) {
                        str += year;
                    }
                    str += ")";
                }
                // Items reporting isCurrent also get their URI appended.
                if (item.isWebLink()) {
                    if (str.length() > 0) str += " ";
                    str += item.uri;
                }
            } else {
                // Without a title the URI is used whatever the details; an empty URI leaves the
                // text empty before wrapping.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Checks run in this order: external storage mounted, index valid, track not live, and
     * ringtones only with telephony; each failure shows a toast and sets nothing.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                  getString(R.string.unable_to_set_no_external_storage,
                      getSoundTypeName(ringtoneType)),
                  Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(trackIndex))
                ? (AudioItem) playlist.getItem(trackIndex)
                : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the RingtoneManager type are passed to
                // SetRingtoneService.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev341420.app361163.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }
        return getString(id);
    }

    /**
     * ringtoneType receives the menu group and trackIndex the track index; both wait in the
     * pending fields until the settings screen returns to onActivityResult.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int trackIndex) {
        // The group and index are stored before the dialog, so the OK path only has to open the
        // settings screen.
        pendingRequestType = ringtoneType;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Negative and any other button clear the pending values; only OK keeps them
                    // for onActivityResult.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRingtoneType = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the write-settings screen for this package only; its result
                            // arrives in onActivityResult under request code 50.
                            intent.setData(Uri.parse("package:net.mivorio.dev341420.app361163"));
                            startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestType = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * ringtoneType here is the menu group 1 to 3, not a RingtoneManager constant; it is stored as
     * pending and reused as the permission request code.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        pendingRequestType = ringtoneType;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL)
                != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the user is asked first and the permission request, under the
            // stored group as request code, follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, PERMISSION_WRITE_EXTERNAL)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingRingtoneType = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio43033.this,
                                        new String[]{PERMISSION_WRITE_EXTERNAL},
                                        pendingRequestType);
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestType = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                // Otherwise the permission is requested at once; the result comes back to
                // onRequestPermissionsResult under the group number.
                ActivityCompat.requestPermissions(this,
                    new String[]{PERMISSION_WRITE_EXTERNAL},
                    ringtoneType);
            }
        } else {
            // With the permission already granted, the group number is mapped straight to the
            // RingtoneManager type, and any other number sets nothing.
            switch (ringtoneType) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending values are cleared once the sound has been set directly.
            pendingRequestType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checked and requested by setRingtoneWithPermission under the group-number request codes.
     */
    private static final String PERMISSION_WRITE_EXTERNAL = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Item whose track info is being fetched; saved as a parcelable so a recreated screen repeats
     * the lookup.
     */
    AudioItem pendingItem;

    /**
     * The running lookup, a status fetch or a tag read; cancelled by the progress dialog's cancel
     * and by onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URL whose status lookup came back empty; kept across recreation under the
     * saved state key.
     */
    volatile String lastBadHtml;
}
