/*
 * Keeps a two-way mapping in two HashMaps, forwards from key to value and backwards from value to
 * key, and updates both on every put, remove and clear. Reads through the Map interface, size, and
 * the key, value and entry views all use forwards, while the inverse methods read backwards
 * directly. inverse builds a separate BiMap from copies of the two maps with their roles swapped,
 * so later changes to either one do not reach the other.
 */
package com.jalrivio.ruskin.data.model.util.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class BiMap<K, V> implements Map<K, V> {
    private final Map<K, V> forwards = new HashMap<>();
    private final Map<V, K> backwards = new HashMap<>();

    public BiMap() {}

    /**
     * Copies the entries of both maps instead of holding on to them; inverse passes the two maps
     * swapped.
     */
    protected BiMap(Map<K, V> forwards, Map<V, K> backwards) {
        Objects.requireNonNull(forwards);
        Objects.requireNonNull(backwards);

        this.forwards.putAll(forwards);
        this.backwards.putAll(backwards);
    }

    @Override
    public void clear() {
        this.forwards.clear();
        this.backwards.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        // A key is found if it is a key of forwards or a value recorded in backwards.
        return this.forwards.containsKey(key) || this.backwards.containsValue(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return this.forwards.containsValue(value) || backwards.containsKey(value);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return this.forwards.entrySet();
    }

    @Override
    public V get(Object key) {
        return this.forwards.get(key);
    }

    public Map<V, K> inverse() {
        return new BiMap<>(this.backwards, this.forwards);
    }

    public Set<Entry<V, K>> inverseEntrySet() {
        return this.backwards.entrySet();
    }

    public K inverseGet(V key) {
        return this.backwards.get(key);
    }

    public Set<V> inverseKeySet() {
        return this.backwards.keySet();
    }

    public Collection<K> inverseValues() {
        return this.backwards.values();
    }

    @Override
    public boolean isEmpty() {
        return this.forwards.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return this.forwards.keySet();
    }

    @Override
    public V put(K key, V value) {
        // When an existing key gets a new value, the old value's entry for this key is dropped
        // from backwards.
        if (this.forwards.containsKey(key)) {
            this.backwards.remove(this.forwards.get(key), key);
        }
        // The value now maps back to this key, replacing any key it mapped back to before.
        this.backwards.put(value, key);
        return this.forwards.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Goes through put for each entry so that backwards is kept in step.
        m.keySet().forEach((k) -> this.put(k, m.get(k)));
    }

    @Override
    public V remove(Object key) {
        K k = (K) key;
        // remove returns null both for an absent key and for a key mapped to null, so presence is
        // checked first.
        boolean present = this.forwards.containsKey(k);
        V v = this.forwards.remove(k);
        // As in put, the value's entry in backwards is dropped only while it names this key, and
        // also for a key mapped to null.
        if (present) {
            this.backwards.remove(v, k);
        }

        return v;
    }

    @Override
    public int size() {
        return this.forwards.size();
    }

    @Override
    public Collection<V> values() {
        return this.forwards.values();
    }
}
