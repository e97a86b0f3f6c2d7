/*
 * Maps objects by identity to values without keeping the keys alive. Each key is wrapped in a weak
 * reference hashed by identityHashCode. Every method first drains the reference queue, so entries
 * whose keys were collected are dropped. All methods synchronize on the ledger.
 */
package dev.belnerix.protection;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Identity-keyed ledger that never strongly retains its keys. */
final class IdentityLedger<K, V> {
    private static final class Key<T> extends WeakReference<T> {
        final int hash;
        Key(T value, ReferenceQueue<T> queue) { super(value, queue); hash = System.identityHashCode(value); }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) {
            // A cleared reference equals only itself, so a probe never matches a collected key.
            // Probes built with a null queue are never enqueued and match live entries by referent
            // identity.
            return this == other || other instanceof Key<?> key && get() != null && get() == key.get();
        }
    }

    private final ReferenceQueue<K> queue = new ReferenceQueue<>();
    private final Map<Key<K>, V> values = new HashMap<>();

    private void drain() {
        Reference<? extends K> ref;
        while ((ref = queue.poll()) != null) values.remove(ref);
    }

    synchronized V get(K key) { drain(); return values.get(new Key<>(key, null)); }

    synchronized V computeIfAbsent(K key, Function<K, V> factory) {
        drain();
        Key<K> ref = new Key<>(key, queue);
        V value = values.get(ref);
        if (value == null) { value = factory.apply(key); values.put(ref, value); }
        return value;
    }

    synchronized void put(K key, V value) { drain(); values.put(new Key<>(key, queue), value); }

    synchronized void remove(K key) { drain(); values.remove(new Key<>(key, null)); }
}
