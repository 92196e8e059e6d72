/*
 * Plays a screen's playlist with one MediaPlayer at a time, driven by start commands and by calls
 * from bound screens. startTrack builds a player for the chosen track and prepares it
 * asynchronously; onPrepared starts playback, and onCompletion picks the next step from the repeat
 * mode. setState keeps the service state and the playlist's playbackState equal, broadcasts the
 * state, and runs a once-a-second position ticker while playing. A static instance lets the
 * playlist managers hand loaded lists over from worker threads, and those hand-overs are posted to
 * the main thread.
 */
package net.mivorio.dev341420.app361163;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: asset tracks from the playlist's asset folder, files
 * and web URLs by URI. Started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and bound by
 * the screens; tells its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The constants are broadcast by name in STATE_CHANGED and copied into Playlist.playbackState.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "net.mivorio.dev341420.app361163.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_PREFIX = PREFIX + "extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * The number of milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 1000;

    /** The service that runs, for the playlist managers' static hand-over. */
    private static volatile AudioService instance;

    /** The track a PLAY starts at; the screens set it to 0 before each play or hand-over. */
    public int startIndex;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * This is true only from onPrepared until release. Position, duration, seek and resume all
     * check it before touching the player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * This repeat mode is used only while no playlist is set; once one is, the playlist's own mode
     * is used.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoStart;
    /** An autoplay PLAY waiting for its playlist to be loaded: its id and track. */
    private String waitingPlaylistId;
    private int waitingIndex = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The ticker re-posts itself only while Playing. setState removes any pending tick on every
     * change, so at most one loop runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                        .putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance lets handOver reach the running service from the managers' static
        // calls.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Once this is cleared, hand-overs from the managers do nothing.
        instance = null;
        handler.removeCallbacks(positionTicker);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or null action matches none of the actions below, so the command does
        // nothing.
        String action = intent != null ? intent.getAction() : null;
        // A TRACK_INDEX of -1 means no index was given, and play resolves it.
        int index = intent != null ? intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1) : -1;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY that names a playlist other than the one set, or arrives with none set, waits
            // for that list through autoPlay. Without an id, or with the same id, the current list
            // plays.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                autoPlay(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            move(1);
        } else if (getPreviousAction().equals(action)) {
            move(-1);
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * A download's autoplay names its playlist: when idle, or paused on another list, the service
     * asks the manager to load it and plays the track once onPlaylistLoaded hands it over.
     */
    private void autoPlay(String playlistId, int index, Intent intent) {
        // While Playing or Preparing, the autoplay request is dropped and the current track keeps
        // playing.
        if (!isStopped() && !isPaused()) {
            return;
        }
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
            if (load != null) {
                // Sending the manager's load intent makes it load the list, and it then calls
                // onPlaylistLoaded, which completes the wait.
                load.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // The wait is cleared so no later hand-over matches it.
            waitingPlaylistId = null;
        }
    }

    /** A playlist manager loaded a list (worker thread): a waiting autoplay may start. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** A playlist manager expanded a list (worker thread): a waiting autoplay may start. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist list) {
        final AudioService service = instance;
        if (service == null || list == null) {
            return;
        }
        // The hand-over is posted to the main looper, so the playlist and player are changed on
        // the same thread as the other commands.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A waiting autoplay takes precedence. An empty list with the awaited id is
                // skipped and the wait stays open.
                if (list.id != null && list.id.equals(service.waitingPlaylistId) && list.size() > 0) {
                    service.waitingPlaylistId = null;
                    service.setPlaylist(list);
                    service.play(service.waitingIndex);
                } else if (service.autoStart && service.isStopped() && list.isSamePlaylist(service.playlist)) {
                    service.setPlaylist(list);
                    service.play(list.getCurrentIndex());
                }
            }
        });
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // A negative index falls back to the playlist's current index when that is valid, else to
        // startIndex. For example, if the current index is 3, a PLAY with no index restarts track
        // 3.
        if (index < 0) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        // A paused player is resumed without preparing again only when it is prepared, the index
        // is the current one and the item there has the same URI. Any other case builds a new
        // player.
        if (state == PlaybackState.Paused && prepared && index == playlist.getCurrentIndex()
                && AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        startTrack(index);
    }

    private void move(int by) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (by > 0) {
            // The playlist picks the next or previous track under its own shuffle and repeat
            // rules; the service then plays whatever index the playlist reports as current.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        startTrack(playlist.getCurrentIndex());
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.no_track));
            return;
        }
        // The old player is released before the playlist's index moves, so a failure below leaves
        // no player behind.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The offline cache the screens select; a downloaded track plays from its file.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        try {
            if (item.isAsset()) {
                // An asset track is looked up as folder/uri inside the app's assets. The
                // descriptor can be closed once setDataSource has taken its offset and length.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (item.isDownloadable() && cache != null && cache.isCached(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparing, TRACK_CHANGED and the title are broadcast before prepareAsync, and
            // onPrepared later moves the state to Playing.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            setNowPlayingText(item.title);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            setState(PlaybackState.Stopped);
            sendError(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(playlist.getCurrentIndex());
        } else if (getRepeatMode() == Playlist.RepeatMode.OFF && playlist.isLastInOrder()) {
            stop();
        } else {
            move(1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(PlaybackState.Stopped);
        sendError("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
        // Pending ticks are always removed first. Entering Playing then runs the ticker at once,
        // so the position is broadcast immediately and then every second.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            positionTicker.run();
        }
    }

    private void setNowPlayingText(String text) {
        // A null text becomes the empty string, so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /** Whether a list handed over by its manager starts playing at once. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getCurrentPosition() {
        // The value is -1 while no player is prepared. getDuration does the same.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return prepared;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // Any http or https track counts as streaming while not stopped, even one played from a
        // cached file.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isWebLink();
    }

    public void seekTo(int ms) {
        if (prepared) {
            // Seeking does nothing until the player is prepared. The broadcast reports the
            // requested position, not one read back from the player.
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is stored in both places, so it outlives a later playlist change and also
        // applies to the current list.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
