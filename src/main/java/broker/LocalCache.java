package broker;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-process cache in front of memcached. Holds at most maxSize entries, dropping the least
 * recently used one; each entry is gone once its seconds to live have passed. Null values are
 * kept. All methods are synchronized, since the consumer thread and the game's threads share it.
 */
public class LocalCache<K, V> implements Cache<K, V> {
    private final LinkedHashMap<K, Entry<V>> entries;

    public LocalCache(final int maxSize) {
        entries = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
                return size() > maxSize;
            }
        };
    }

    @Override
    public synchronized void put(K key, V value, int ttl) {
        entries.put(key, new Entry<>(value, System.currentTimeMillis() + ttl * 1000L));
    }

    @Override
    public synchronized V get(K key) {
        return containsKey(key) ? entries.get(key).value : null;
    }

    @Override
    public synchronized Map<K, V> getAll(Collection<K> keys) {
        Map<K, V> result = new HashMap<>();
        for (K key : keys) {
            if (containsKey(key)) {
                result.put(key, entries.get(key).value);
            }
        }
        return result;
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Drops every entry, so the next get goes to memcached again.
     */
    public void cleanUp() {
        clear();
    }

    @Override
    public synchronized boolean containsKey(K key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return false;
        }
        if (entry.expiresAt <= System.currentTimeMillis()) {
            entries.remove(key);
            return false;
        }
        return true;
    }

    @Override
    public synchronized V remove(K key) {
        Entry<V> entry = entries.remove(key);
        return entry == null ? null : entry.value;
    }

    @Override
    public synchronized int size() {
        return entries.size();
    }

    private static class Entry<V> {
        private final V value;
        private final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
