package com.jalrivio.ruskin.data.model.util.collections;

import java.util.Map;

/**
 * A node of an {@link AvlTreeMap}: an AVL tree node that also holds the value mapped to its key.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
class AvlTreeMapNode<K extends Comparable<K>, V> extends AvlTreeNode<K> implements Map.Entry<K, V> {
    V value;

    AvlTreeMapNode(K key, AvlTreeNode<K> parent) {
        super(key, parent);
    }

    @Override
    void copyFrom(AvlTreeNode<K> other) {
        super.copyFrom(other);
        // The value moves with the key when the tree copies one node into another, for example
        // during removal. Without it a key would end up with another key's value.
        this.value = ((AvlTreeMapNode<K, V>) other).value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        V old = this.value;
        // Writing here changes the value held in the map.
        this.value = value;
        return old;
    }
}
