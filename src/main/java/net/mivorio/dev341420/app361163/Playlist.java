/*
 * Holds a list's tracks, metadata and playback position, and finds the next or previous track
 * either in list order or in a stored shuffled order. PlaylistExpander builds a Playlist from
 * parallel string arrays, fetching each M3U entry over HTTP and adding the tracks it names; build
 * then fills the order with 0..n-1 and shuffles it in SHUFFLE mode. PlaylistFileIo saves a list as
 * JSON and loads it back through open followed by read. readAll is the stream-to-bytes helper that
 * both use. currentIndex and the entries of order are positions in items, never places in order.
 */
package net.mivorio.dev341420.app361163;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play order, current track and modes. The list is keyed by
 * its id, "Audio&lt;N&gt;/playlist_&lt;K&gt;", which is also the asset folder of its tracks.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandPolicy {AUTOMATIC}

    public enum AdvanceReason {MANUAL}

    public String id;
    public String name;
    public String folder;
    public String className;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    /**
     * These defaults hold until build or read overwrite them.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Only the nested builder and loader add to items, and they fill items and order together.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order: positions in items. */
    private final List<Integer> order = new ArrayList<>();
    /** Whether order was shuffled; a list set to SHUFFLE without it shuffles at its first step. */
    private boolean shuffled;
    /**
     * -1 = no current track: getCurrentItem then gives null, and step picks the first entry of the
     * play order.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range position, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, because it fails isValidIndex.
        return isValidIndex(index) && index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Gives the first item equal to the argument by equals, or -1 when there is none.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so a null argument never matches and the result
            // is -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The track before the current one in play order, wrapping round. */
    public void previous() {
        step(-1);
    }

    /** The track after the current one in play order, wrapping round. */
    public void advance(AdvanceReason reason) {
        step(1);
    }

    /** True when the current track is the last in play order. */
    boolean isLastInOrder() {
        List<Integer> playOrder = playOrder();
        // An empty order, or a current track missing from it, makes indexOf -1, which can never
        // equal size - 1 here, so the result is false.
        return !playOrder.isEmpty() && playOrder.indexOf(currentIndex) == playOrder.size() - 1;
    }

    private void step(int by) {
        List<Integer> playOrder = playOrder();
        if (playOrder.isEmpty()) {
            return;
        }
        // at is the current track's place in the play order, not its position in items.
        int at = playOrder.indexOf(currentIndex);
        // Adding size before the modulo keeps a backward step non-negative. With 5 entries and at
        // = 0, (0 - 1 + 5) % 5 = 4, the last entry; from at = 4 a forward step gives 0. With no
        // current track, either direction lands on the first entry.
        currentIndex = at < 0 ? playOrder.get(0) : playOrder.get((at + by + playOrder.size()) % playOrder.size());
    }

    /** The order the mode plays in: list position while SEQUENTIAL, the shuffled order while SHUFFLE. */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // A fresh identity order is built on each call, so SEQUENTIAL mode ignores whatever is
            // stored in order.
            List<Integer> positions = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                positions.add(i);
            }
            return positions;
        }
        if (!shuffled) {
            // Shuffles only once; later calls return the stored order until shuffle is called
            // again.
            shuffle();
        }
        return order;
    }

    public void shuffle() {
        // Permutes the stored positions in place; build and read must already have filled order,
        // otherwise an empty list stays empty.
        Collections.shuffle(order, new Random());
        shuffled = true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compared by id alone; two lists that both lack an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored orders, even in SEQUENTIAL mode, where playOrder does not use them.
        return other != null && order.equals(other.order);
    }

    /** Runs before the service-sync comparisons; they read the lists' own fields, so nothing is to be done. */
    public static void prepareCompare() {
    }

    /** True when the arrays name a remote list that must be fetched while expanding. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        // A single M3U entry among the types is enough to make the list expandable.
        for (String type : context.getResources().getStringArray(typesArray)) {
            if (AudioItem.TrackType.of(type) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist: on a screen from its four string arrays, in a playlist manager by
     * expanding a template list (fetching its remote lists). Cancelled from the main thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String className;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * running is true only while expand runs, done is true once build has run, and cancelled
         * is set by cancel. They are volatile because cancel comes from a different thread than
         * expand.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds a track for each entry; an M3U entry is fetched and adds the tracks it lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            // The four arrays are read at the same index, so each must be at least as long as
            // files. cancelled is checked between entries, so an M3U fetch already under way still
            // finishes.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                if (type != AudioItem.TrackType.M3U) {
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    continue;
                }
                try {
                    addM3u(files[i], descriptions[i]);
                } catch (IOException e) {
                    // A list that cannot be fetched adds no tracks; the others stay.
                    e.printStackTrace();
                }
            }
            // running drops even after a cancel, so isPending (not running and not done) reads
            // true again until build.
            running = false;
            return this;
        }

        private void addM3u(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String title = null;
            try (InputStream in = connection.getInputStream()) {
                // The whole response is read into memory, decoded as UTF-8 and split on LF or
                // CRLF.
                for (String line : new String(readAll(in), "UTF-8").split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:10,Song" gives
                        // "Song". With no comma, indexOf is -1 and the line is kept from index 0.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A relative entry such as "a.mp3" resolves against the list's own URL; an
                        // absolute URL stays as it is.
                        String uri = new URL(new URL(url), line).toString();
                        // A title applies only to the next URI line and is cleared after it;
                        // without one, the raw line becomes the title. Every fetched track is
                        // typed WEB.
                        items.add(new AudioItem(title != null ? title : line, uri, description, AudioItem.TrackType.WEB));
                        title = null;
                    }
                }
            } finally {
                // Disconnects after the stream closes, and also when reading throws.
                connection.disconnect();
            }
        }

        public Playlist build() {
            // Setting done first keeps isPending false from here on.
            done = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            // A built list always has folder equal to id; read falls back to id when the file has
            // no folder.
            playlist.folder = id;
            playlist.name = name;
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            // The references are copied into a new list, so later expand calls on this builder
            // leave the built playlist unchanged.
            playlist.items.addAll(items);
            // order starts as the identity 0..n-1, which is the input shuffle permutes.
            for (int i = 0; i < items.size(); i++) {
                playlist.order.add(i);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffling here also sets shuffled, so playOrder will not reshuffle at the first
                // step.
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !done;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /** Writes and reads a playlist as a JSON file in the app's files dir. */
    public static class PlaylistFileIo {
        public enum LoaderState {IDLE, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * volatile so a state set on one thread is seen by another thread polling isReading,
         * isWriting or the other checks.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * The save time in milliseconds, filled in by open.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Parsed by open; read works on it, so open must succeed first.
         */
        private JSONObject json;

        public PlaylistFileIo() {
            this(null);
        }

        public PlaylistFileIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String file) throws IOException {
            state = LoaderState.READING;
            // openFileInput throws FileNotFoundException for a missing file; it passes out as an
            // IOException and leaves state at READING.
            try (InputStream in = context.openFileInput(file)) {
                json = new JSONObject(new String(readAll(in), "UTF-8"));
                // A file without a timestamp throws JSONException here and ends as FAILED.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // id is required; the text fields fall back to null when missing, and folder falls
                // back to id.
                p.id = json.getString("id");
                p.folder = json.optString("folder", p.id);
                p.name = json.optString("name", null);
                p.className = json.optString("className", null);
                p.description = json.optString("description", null);
                p.album = json.optString("album", null);
                p.artist = json.optString("artist", null);
                p.artwork = json.optString("artwork", null);
                // valueOf throws IllegalArgumentException for an unknown name; that, like a
                // missing key, becomes the IOException below.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.getString("uri"),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    p.order.add(order.getInt(i));
                }
                // optBoolean gives false for a file without the flag, so a SHUFFLE list loaded
                // from it reshuffles at its first step.
                p.shuffled = json.optBoolean("shuffled");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist file", e);
            }
        }

        public void write(Context context, String file) throws IOException {
            state = LoaderState.WRITING;
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                // order and shuffled are saved along with the items, so a loaded SHUFFLE list
                // keeps its play order.
                JSONObject o = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("folder", playlist.folder).put("name", playlist.name)
                        .put("className", playlist.className).put("description", playlist.description)
                        .put("album", playlist.album).put("artist", playlist.artist).put("artwork", playlist.artwork)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order))
                        .put("shuffled", playlist.shuffled);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value drops the key, so null fields are left out
                    // and read back as null through optString.
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // The complete JSON text is written in one call as UTF-8 bytes.
                out.write(o.put("items", items).toString().getBytes("UTF-8"));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // write both sets FAILED and throws, while open only sets FAILED on bad JSON.
                throw new IOException(e);
            }
        }

        /** A cancel from the main thread wins over the end state. */
        private synchronized void finish(LoaderState end) {
            // A CANCELLED state is kept; any other state is replaced by end.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream; the loop also stops on a 0 return.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
