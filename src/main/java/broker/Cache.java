/*
 * Generic key-value cache contract with a time-to-live on each put, bulk lookup, removal and size.
 */
package broker;

import java.util.Collection;
import java.util.Map;

public interface Cache<K, V> {
    void put(K key, V value, int ttl);
    V get(K key);
    Map<K, V> getAll(Collection<K> keys);
    void clear();
    boolean containsKey(K key);
    V remove(K key);
    int size();
}
