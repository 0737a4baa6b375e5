/*
 * Checks, under Robolectric, that AudioCacheMap evicts past its size limit and that merging keeps
 * existing items.
 */
package com.bridatix.weeknd.aslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridatix.weeknd.aslam.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void pastItsSizeTheMapDropsTheOldestUnkeptItemAndDeletesItsFile() throws Exception {
        Host host = new Host();
        List<String> deleted = new ArrayList<>();
        // Size limit 2, with a listener recording each dropped key and its result. Adding a, b and
        // c exceeds the limit, and a is kept, so b, the oldest unkept item, is dropped; the
        // expected record is "b true".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File file = new File(host.app.getCacheDir(), "b.mp3");
        assertTrue(file.createNewFile());
        // Marking a as kept exempts it from eviction, which leaves b as the item the limit
        // removes.
        map.setKeep("a", true);
        map.setPath("b", file.getPath());
        map.setStatus("c", CacheStatus.QUEUED);
        host.settle();
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertTrue(map.contains("c"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("b true"), deleted);
    }

    @Test
    public void mergeFromTakesOnlyTheItemsTheMapLacks() {
        // Passes no listener, as nothing is evicted within a size of 10.
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setSize("a", 1);
        other.setSize("a", 2);
        other.setSize("b", 3);
        // The existing a keeps size 1 rather than taking the other map's 2, while the absent b
        // comes over with size 3.
        map.mergeFrom(other);
        assertEquals(1, map.getItem("a").size);
        assertEquals(3, map.getItem("b").size);
    }
}
