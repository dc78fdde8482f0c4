/*
 * A thread-safe, size-bounded map from keys to values with optional expiry.
 */
package unity.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values by key, at most maxSize of them (the least recently used leave first), each valid for
 * the expiry time in milliseconds after it was put (0 for no expiry).
 */
public class Cache {
    private int expiryTime;
    private LinkedHashMap<String, Entry> entries;

    private static class Entry {
        Object value;
        long time;
    }

    public Cache(final int maxSize, int expiryTime) {
        this.expiryTime = expiryTime;
        // Passing true orders the map by access, so get moves an entry to the end and the least
        // recently used entry is first to go. The map is changed even by reads, which is why every
        // method is synchronized.
        entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                // This is checked after each put, so adding the (maxSize+1)th entry evicts the
                // least recently used one.
                return size() > maxSize;
            }
        };
    }

    public synchronized Object get(String key) {
        Entry e = entries.get(key);
        if (e == null)
            return null;
        // Age is measured from put, not from the last get. An expired entry is removed only when
        // it is read. A stored null value looks the same as a missing key.
        if (expiryTime > 0 && System.currentTimeMillis() - e.time > expiryTime) {
            entries.remove(key);
            return null;
        }
        return e.value;
    }

    public synchronized void put(String key, Object value) {
        Entry e = new Entry();
        e.value = value;
        e.time = System.currentTimeMillis();
        entries.put(key, e);
    }

    public synchronized void clear() {
        entries.clear();
    }

    /**
     * Applies to entries already stored, because age is checked on every read.
     */
    public synchronized void setExpiryTime(int ms) {
        expiryTime = ms;
    }
}
