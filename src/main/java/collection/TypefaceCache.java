/*
 * Bounded cache in access order: each get or put makes its key the newest, and a put that exceeds
 * maxSize drops the least recently used entry. With maxSize 2, putting a and b, reading a, then
 * putting c evicts b.
 */
package collection;

import java.util.LinkedHashMap;
import java.util.Map;

/** Least-recently-used cache of at most maxSize entries. */
public final class TypefaceCache {
    public final LinkedHashMap<Object, Object> map;

    public TypefaceCache(int maxSize) {
        map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * Reads are synchronized too, because an access-ordered get reorders the map.
     */
    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized Object put(Object key, Object value) {
        return map.put(key, value);
    }
}
