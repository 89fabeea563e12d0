/*
 * A size-limited map in access order: every get or put moves an entry to the end, so the first key
 * is the least recently used. It never evicts by itself; callers test h() and remove the key g()
 * returns.
 */
package a.a.a.a.b;

import java.util.LinkedHashMap;

/**
 * A map of at most a given number of entries, kept in least recently used order: the TTS engines'
 * cache of synthesized audio files, which they empty through g() when h() says it is full.
 */
public class c<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    private final int maxSize;

    public c(int maxSize) {
        // The third argument, true, selects access order instead of insertion order.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    /**
     * Whether the map holds its maximum number of entries.
     */
    public boolean h() {
        return size() >= maxSize;
    }

    /**
     * The maximum number of entries.
     */
    public int i() {
        return maxSize;
    }

    /**
     * The least recently used key, or null when the map is empty.
     */
    public K g() {
        // After put a, b, c and then get a, the order is b, c, a, and g() returns b.
        return isEmpty() ? null : keySet().iterator().next();
    }
}
