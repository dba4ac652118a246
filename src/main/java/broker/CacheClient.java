/*
 * Wraps one memcached connection behind a lazily created shared instance, optionally fronted by an
 * in-process LocalCache. Construction reads the database block of the Broker configuration, builds
 * the client for its host and port, and then blocks for ten seconds. set writes to both layers.
 * get checks the local layer first when useKittyCache is enabled. If setup throws, client stays
 * null, and set and get then do nothing.
 */
package broker;

import com.zaltatia.broker.Broker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheClient {
    private final static Object lock = new Object();
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile CacheClient instance = null;
    private MemcachedClient client = null;
    private JSONObject config;
    /**
     * Equals 2,592,000 seconds; set turns any ttl at or above this into an absolute time.
     */
    private int maxRelativeTtl = 30 * 24 * 60 * 60; // 30 days.
    private LocalCache<String, Object> localCache;
    private int secondsToLive = 8 * 3600; // 8 hours.
    private int cacheSize = 200000;
    private boolean useLocalCache = false;
    private static Logger logger = LoggerFactory.getLogger("Broker");

    public CacheClient() {
        initialize();
    }

    public static CacheClient getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CacheClient();
                }
            }
        }

        return instance;
    }

    private void initialize() {
        connect();
    }

    private void connect() {
        try {
            // A missing database block, host or port throws, is logged, and leaves client null.
            config = Broker.getInstance().getConfig().getJSONObject("database");
            try {
                cacheSize = config.getInt("cacheSize");
            } catch (Exception e) {

            }
            try {
                useLocalCache = config.getBoolean("useKittyCache");
            } catch (Exception e) {

            }
            try {
                secondsToLive = config.getInt("secondsToLive");
            } catch (Exception e) {

            }
            localCache = new LocalCache<String, Object>(cacheSize);

            ConnectionFactoryBuilder configBuilder = new ConnectionFactoryBuilder();
            // Operations time out after 5 seconds, and a caller waits at most 1 second for room in
            // the operation queue.
            configBuilder.setOpTimeout(5 * 1000);
            configBuilder.setOpQueueMaxBlockTime(1000);

            List<InetSocketAddress> nodes = new ArrayList<>();
            nodes.add(new InetSocketAddress(config.getString("host"), config.getInt("port")));
            client = new MemcachedClient(configBuilder.build(), nodes);
        } catch (IOException e) {
            logger.error("failed to connect to db: " + e.toString());
            logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        } catch (Exception e) {
            logger.error("----- CouchbaseManager Exception");
            logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }

        try {
            // This runs even when setup failed, so the first getInstance call always takes at
            // least ten seconds.
            Thread.sleep(10 * 1000);
        }catch (Exception e){
            logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }
    }

    public void set(String key, Object obj, int ttl) {
        if (client == null) {
            return;
        }

        // Memcached treats large expirations as absolute unix time
        if (ttl >= maxRelativeTtl) {
            // Example: ttl 2,592,000 becomes the current Unix second plus 2,592,000, while ttl
            // 3600 stays relative.
            ttl = (int) (ttl + System.currentTimeMillis() / 1000);
        }
        if (useLocalCache) {
            // The local copy lives for secondsToLive, not for ttl, so it can outlast the memcached
            // entry.
            localCache.put(key, obj, secondsToLive);
        }

        client.set(key, ttl, obj);
    }

    public Object get(String key) {
        if (client == null) {
            return null;
        }

        Object object;
        if (useLocalCache) {
            object = localCache.get(key);
            if (object == null) {
                // On a local miss, whatever memcached returns is also put into the local layer.
                object = client.get(key);
                localCache.put(key, object, secondsToLive);
            }
        } else {
            object = client.get(key);
        }
        return object;
    }

    public void clearLocalCache() {
        localCache.cleanUp();
    }
}
