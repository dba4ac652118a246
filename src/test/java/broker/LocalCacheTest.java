/*
 * Checks LocalCache's per-entry expiry, its least-recently-used size bound, and that null values
 * count as present.
 */
package broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalCacheTest {

    @Test
    public void entriesLiveForTheirOwnSeconds() {
        LocalCache<String, Object> cache = new LocalCache<>(10);
        // A ttl of 0 sets expiresAt to the current millisecond, and containsKey treats expiresAt
        // <= now as expired, so the entry is gone at once.
        cache.put("gone", "a", 0);
        cache.put("kept", "b", 60);
        assertNull(cache.get("gone"));
        assertFalse(cache.containsKey("gone"));
        assertEquals("b", cache.get("kept"));
    }

    @Test
    public void sizeIsBoundedAndTheLeastRecentlyUsedGoes() {
        LocalCache<String, Object> cache = new LocalCache<>(2);
        cache.put("a", 1, 60);
        cache.put("b", 2, 60);
        // This get moves a to the recent end of the access-ordered map, so putting c evicts b.
        cache.get("a");
        cache.put("c", 3, 60);
        assertEquals(2, cache.size());
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("a"));
    }

    @Test
    public void nullValuesAreKeptAndCleanUpClears() {
        LocalCache<String, Object> cache = new LocalCache<>(10);
        cache.put("miss", null, 60);
        assertTrue(cache.containsKey("miss"));
        assertNull(cache.get("miss"));
        cache.cleanUp();
        assertEquals(0, cache.size());
    }
}
