/*
 * Checks that CacheClient values round-trip through memcached, and that a client built with
 * useKittyCache set keeps a local copy that answers first until clearLocalCache.
 */
package broker;

import static org.junit.Assert.assertEquals;

import com.zaltatia.broker.Broker;

import org.json.JSONObject;
import org.junit.Test;

/** Values round-trip through memcached; a local copy answers first until clearLocalCache. */
public class CacheClientTest {

    @Test
    public void valuesRoundTripAndTheLocalCopyAnswersFirst() throws Exception {
        String key = "cacheClientTest" + System.nanoTime();
        CacheClient remote = CacheClient.getInstance();
        remote.set(key, "v1", 60);
        assertEquals("v1", remote.get(key));

        JSONObject database = Broker.getInstance().getConfig().getJSONObject("database");
        // The flag sits in the shared config only while this client is built, and finally removes
        // it so clients made later see the config unchanged.
        database.put("useKittyCache", true);
        CacheClient local;
        try {
            local = new CacheClient();
        } finally {
            database.remove("useKittyCache");
        }
        assertEquals("v1", local.get(key));
        remote.set(key, "v2", 60);
        assertEquals("v2", remote.get(key));
        // The local client still gives v1 because its first get kept a copy, while remote reads
        // memcached's v2.
        assertEquals("v1", local.get(key));
        local.clearLocalCache();
        assertEquals("v2", local.get(key));
    }
}
