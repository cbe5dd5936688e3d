/*
 * Unit tests for AudioCacheMap's path rules, its size-bounded eviction and its merging. Paths of
 * tracked URIs are built inside a static cache folder that must be set before the map is used. A
 * capacity of 2 makes a third entry evict the least recently used item, whose file is deleted and
 * reported to the listener. Merged entries replace the target's own and keep no link to the source
 * map.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filePathsOfUrisAndOfNames() {
        // The cache path is static, so it has to be set before generateFilePath is called.
        AudioCacheMap.setCachePath(folder.getRoot().getPath());
        AudioCacheMap map = new AudioCacheMap(8, null);
        String path = map.generateFilePath("http://localhost/media/a.wav");
        map.setFilePath("http://localhost/media/a.wav", path);

        assertEquals(folder.getRoot(), new File(path).getParentFile());
        assertTrue(path.endsWith("a.wav"));
        // A tracked URI gives its path; the screens pass that path back, which stays as it is.
        assertEquals(path, map.getFilePath("http://localhost/media/a.wav"));
        assertEquals(path, map.getFilePath(path));
        // A bare name that is not tracked resolves to a file of that name inside the cache folder.
        assertEquals(new File(folder.getRoot(), "b.wav").getPath(), map.getFilePath("b.wav"));
    }

    @Test
    public void theLeastRecentlyUsedItemIsDroppedWithItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String fromUri, String filePath, boolean result) {
                deleted.add(fromUri + " " + result);
            }
        });
        File a = folder.newFile("a.wav");
        File b = folder.newFile("b.wav");
        map.setFilePath("a", a.getPath());
        map.setItemFlag("a", true);
        map.setFilePath("b", b.getPath());
        map.setItemFlag("b", true);
        // Reading "a" makes "b" the least recently used of the two entries.
        map.getItem("a");
        // Adding "c" takes the map over its capacity of two, so "b" is dropped and its file
        // deleted even though its flag was set; the listener gets result true.
        map.setItemStatus("c", CacheItem.CacheState.QUEUED);

        assertTrue(map.isFileCached("a") && a.exists());
        assertFalse(map.isTracked("b") || b.exists());
        assertEquals("[b true]", deleted.toString());
    }

    @Test
    public void mergedItemsWinAndStaySeparate() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setItemStatus("x", CacheItem.CacheState.DOWNLOADED);
        map.setItemStatus("y", CacheItem.CacheState.READY);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemStatus("x", CacheItem.CacheState.QUEUED);

        map.mergeFrom(other);
        // Changing "other" after the merge leaves "map" at QUEUED, so the merged item is not
        // shared between the two maps.
        other.setItemStatus("x", CacheItem.CacheState.ERROR);

        assertEquals(CacheItem.CacheState.QUEUED, map.getItemStatus("x"));
        assertEquals(CacheItem.CacheState.READY, map.getItemStatus("y"));
    }
}
