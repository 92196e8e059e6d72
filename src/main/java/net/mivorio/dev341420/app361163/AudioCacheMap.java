/*
 * Keeps, for each track URI, a CacheItem with a file name, state, downloaded flag and progress, in
 * a LinkedHashMap ordered by access. Setters create the entry on demand and return early when
 * nothing would change. Otherwise they call changed, which trims the map to capacity, deletes the
 * files of evicted downloaded entries and notifies both listeners outside the lock. save and load
 * share one binary layout, and copies gives snapshots so that file I/O and merge never touch live
 * entries.
 */
package net.mivorio.dev341420.app361163;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache index: a CacheItem per track URI, at most capacity of them (adding one more
 * drops the least recently used, and deletes its file). Thread-safe; every change is told to
 * statusListener. The files live in "audio" under java.io.tmpdir, which Android points at the
 * app's cache directory.
 */
public class AudioCacheMap {
    /**
     * Capacity 0: any setter that adds an entry makes changed evict it at once, so this map never
     * keeps an entry and reports each change as NONE.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String uri, String path, boolean ok);
    }

    /**
     * Volatile so a listener can be swapped from another thread without the lock; readers copy it
     * into a local once, so a swap cannot null it between check and call.
     */
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;

    /**
     * Enforced only in changed; load puts entries directly, so a loaded map can exceed capacity
     * until its next change trims it.
     */
    private final int capacity;
    /** In access order: the eldest entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        // containsKey is not an access, so unlike the get-based readers it leaves the eviction
        // order alone.
        return items.containsKey(uri);
    }

    /** A copy of the entry, or an empty item. */
    public synchronized CacheItem getItem(String uri) {
        // get counts as an access and moves the entry to the newest end, so reading an entry
        // protects it from the next eviction.
        CacheItem item = items.get(uri);
        // The caller gets a copy, so editing it never reaches the map; changes must go through the
        // setters.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * Reads no field, so it needs no lock; files named by createFilePath and getFilePath all sit
     * in this directory.
     */
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** The path of a URI's file, or of a file name in the cache directory; "" if none. */
    public synchronized String getFilePath(String uriOrName) {
        CacheItem item = items.get(uriOrName);
        String name = item != null ? item.fileName : uriOrName;
        // With an entry, its stored name is used; without one, the argument counts as a bare name
        // and any '/' rejects it. For example, "abc.mp3" gives cachePath/abc.mp3, "x/abc.mp3"
        // gives "", and an entry with a null or empty name also gives "".
        if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getCachePath(), name).getPath();
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** A new path in the cache directory for a URI: its hash, then the file name it names. */
    public String createFilePath(String uri) {
        // toHexString treats the hash as unsigned, so a hashCode of -1 yields the prefix
        // "ffffffff_". Nothing is recorded here; setFilePath must store the result.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getCachePath(), name).getPath();
    }

    public void setFilePath(String uri, String path) {
        // Only the last path component is kept, so "/any/dir/abc.mp3" stores "abc.mp3", and
        // getFilePath later rebuilds the path under getCachePath.
        String name = new File(path).getName();
        // Check and write happen under the lock, but changed runs after the lock is released, so
        // listener callbacks never run while this thread holds it.
        synchronized (this) {
            CacheItem item = entry(uri);
            if (name.equals(item.fileName)) {
                return;
            }
            item.fileName = name;
        }
        changed(uri);
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        changed(uri);
    }

    public void setCached(String uri, boolean cached) {
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item.downloaded == cached) {
                return;
            }
            item.downloaded = cached;
        }
        changed(uri);
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
        }
        changed(uri);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = entry(uri);
            // Returns early only when both already match; changing either one counts as a single
            // change with one notice.
            if (item.progress == progress && item.state == status) {
                return;
            }
            item.progress = progress;
            item.state = status;
        }
        changed(uri);
    }

    /** Copies every entry of other into this map, replacing entries of the same URI. */
    public void merge(AudioCacheMap other) {
        // The snapshot is taken under other's lock alone, and each put then takes this lock
        // separately, so the two maps' locks are never held together.
        Map<String, CacheItem> copies = other.copies();
        for (Map.Entry<String, CacheItem> copy : copies.entrySet()) {
            synchronized (this) {
                // Put appends a new key or moves an existing one to the newest end, so merged
                // entries become most recent in other's order, each followed by its own eviction
                // check and notice.
                items.put(copy.getKey(), copy.getValue());
            }
            changed(copy.getKey());
        }
    }

    /** Writes the index to a file in the app's files dir. */
    void save(Context context, String fileName) throws IOException {
        // Works from a snapshot, so the lock is not held during file I/O while other threads keep
        // changing entries.
        Map<String, CacheItem> copies = copies();
        // MODE_PRIVATE replaces any existing file of the same name.
        DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            // Layout: an int count, then for each entry the URI, the file name and the state name
            // as modified UTF-8, the downloaded flag and progress as an int; load reads exactly
            // this order.
            out.writeInt(copies.size());
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        }
        finally {
            out.close();
        }
    }

    /** Reads an index written by save; FileNotFoundException if there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // Capacity comes from AudioCacheService.getDefaultSize rather than from the file, and the
        // new map has no delete listener.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            // A count of 0 or less reads no entries; the entries are put straight into items, so
            // nothing is evicted or reported while loading.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException, not IOException, for a name that is not
                // a CacheState.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                cache.items.put(uri, item);
            }
        }
        finally {
            in.close();
        }
        return cache;
    }

    private synchronized Map<String, CacheItem> copies() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        // Iterating is not an access, so the snapshot keeps the oldest-first order without
        // disturbing it.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    /** The entry for a URI, made if missing; called holding the lock. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // A new entry is appended at the newest end; the capacity check waits until changed.
            items.put(uri, item);
        }
        return item;
    }

    /** Drops the entries over capacity, then tells the listeners. */
    private void changed(String uri) {
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        CacheItem.CacheState status;
        synchronized (this) {
            // The iterator starts at the least recently used entry, so the loop removes from the
            // oldest end. For example, capacity 2 with A, B, C (C newest) drops only A.
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > capacity) {
                Map.Entry<String, CacheItem> entry = eldest.next();
                evicted.put(entry.getKey(), entry.getValue());
                eldest.remove();
            }
            // Read after eviction, so an evicted uri yields NONE; the get inside also moves a
            // surviving uri to the newest end.
            status = getStatus(uri);
        }
        // File deletion and every callback run outside the lock.
        for (Map.Entry<String, CacheItem> entry : evicted.entrySet()) {
            DeleteListener deleteListener = this.deleteListener;
            if (entry.getValue().downloaded) {
                File file = new File(getCachePath(), entry.getValue().fileName);
                // A missing file counts as a success, so ok is false only when an existing file
                // could not be deleted.
                boolean ok = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), file.getPath(), ok);
                }
            }
            // Every evicted entry is reported as NONE, whether or not it had a file.
            tell(entry.getKey(), CacheItem.CacheState.NONE);
        }
        // An evicted uri was already reported as NONE above, so it gets no second notice.
        if (!evicted.containsKey(uri)) {
            tell(uri, status);
        }
    }

    private void tell(String uri, CacheItem.CacheState status) {
        // Read once, so a concurrent swap cannot change it between the null check and the call.
        StatusListener statusListener = this.statusListener;
        if (statusListener != null) {
            statusListener.onStatusChange(uri, status);
        }
    }
}
