/*
 * Fills an AudioCacheMap of capacity 2 with entries keyed by address. It checks that each insert
 * beyond the capacity drops the least recently used entry, and that only a dropped entry with a
 * cached file leads to a deletion report.
 */
package net.mivorio.dev341420.app361163;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private String tmpdir;

    @Before
    public void setUp() {
        // Android points java.io.tmpdir at the app's cache dir.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
    }

    @After
    public void tearDown() {
        // Restores the property so that later tests in the same JVM see the value it had before.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @Test
    public void keepsTheRecentlyUsedWithinCapacityAndDeletesTheDroppedFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener gets the address, the path and whether the file deletion succeeded; each
        // call adds one line to the list.
        AudioCacheMap cache = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + (ok ? " deleted" : " kept")));
        cache.setFilePath("http://a/a.mp3", cache.createFilePath("http://a/a.mp3"));
        cache.setCached("http://a/a.mp3", true);
        File file = new File(cache.getFilePath("http://a/a.mp3"));
        // The file's folder under the cache dir may not exist yet, and createNewFile does not
        // create it.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setStatus("http://b/b.mp3", CacheItem.CacheState.QUEUED);
        // Reading a makes it recently used, so adding c drops b; b never had a file, and no report
        // is made for it.
        cache.getItem("http://a/a.mp3");
        cache.setStatus("http://c/c.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(cache.contains("http://b/b.mp3"));
        assertTrue(file.exists());

        // d now drops a, the least recently used entry, and a's file is deleted with it.
        cache.setStatus("http://d/d.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(cache.contains("http://a/a.mp3"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("http://a/a.mp3 deleted"), deleted);
    }
}
