package com.jalrivio.ruskin.data.model.util.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map kept sorted by key in an {@link AvlTree}: the values live in the tree nodes, so look-ups,
 * insertions and removals take O(log n) and iteration runs in ascending key order.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class AvlTreeMap<K extends Comparable<K>, V> extends AbstractMap<K, V> {

    /**
     * The tree holding the keys; its nodes are {@link AvlTreeMapNode}s.
     */
    protected final AvlTree<K> tree;

    public AvlTreeMap() {
        // Nodes must be AvlTreeMapNodes, because the lookups cast to that type.
        this((key, parent) -> new AvlTreeMapNode<K, V>(key, parent));
    }

    /**
     * @param creator builds the nodes; they must be {@link AvlTreeMapNode}s
     */
    protected AvlTreeMap(AvlTree.NodeCreator<K> creator) {
        this.tree = new AvlTree<>(creator);
    }

    @SuppressWarnings("unchecked")
    private AvlTreeMapNode<K, V> node(Object key) {
        // Null is never a key, so it is answered without searching the tree.
        if (key == null) {
            return null;
        }
        try {
            // A key of another type fails in compareTo; that counts as absent and does not throw.
            return (AvlTreeMapNode<K, V>) tree.findNodeByKey(key);
        } catch (ClassCastException e) {
            // a key of another type is not in the map
            return null;
        }
    }

    @Override
    public boolean containsKey(Object key) {
        return node(key) != null;
    }

    @Override
    public V get(Object key) {
        AvlTreeMapNode<K, V> n = node(key);
        return n == null ? null : n.value;
    }

    /**
     * @throws NullPointerException when the key is null
     */
    @SuppressWarnings("unchecked")
    @Override
    public V put(K key, V value) {
        if (key == null) {
            throw new NullPointerException("AvlTreeMap does not accept null keys");
        }
        AvlTreeMapNode<K, V> n = (AvlTreeMapNode<K, V>) tree.addOrFindNode(key, true);
        // Returns the previous value, or null for a new key, since a new node's value starts null.
        return n.setValue(value);
    }

    @Override
    public V remove(Object key) {
        AvlTreeMapNode<K, V> n = node(key);
        if (n == null) {
            return null;
        }
        // The value is read before removal, because removal may move another key and value into
        // this node.
        V old = n.value;
        tree.remove(key);
        return old;
    }

    @Override
    public int size() {
        return tree.size();
    }

    @Override
    public void clear() {
        tree.clear();
    }

    /**
     * @return the entries in ascending key order; removing through the iterator removes from the
     *         map
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new Iterator<Map.Entry<K, V>>() {
                    // Iteration starts at the smallest key and follows successors.
                    private AvlTreeNode<K> next = minimum(tree.root);
                    private K lastKey;

                    @Override
                    public boolean hasNext() {
                        return next != null;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Map.Entry<K, V> next() {
                        if (next == null) {
                            throw new NoSuchElementException();
                        }
                        AvlTreeMapNode<K, V> current = (AvlTreeMapNode<K, V>) next;
                        next = tree.successor(next);
                        lastKey = current.key;
                        // The entry is a snapshot: its setValue does not write to the map.
                        return new SimpleEntry<>(current.key, current.value);
                    }

                    @Override
                    public void remove() {
                        // This guards against remove() before next() and against two removes in a
                        // row.
                        if (lastKey == null) {
                            throw new IllegalStateException();
                        }
                        // The successor is found again by key, because removal may move keys
                        // between nodes.
                        K following = next == null ? null : next.key;
                        tree.remove(lastKey);
                        lastKey = null;
                        next = following == null ? null : tree.findNodeByKey(following);
                    }
                };
            }

            @Override
            public int size() {
                return tree.size();
            }
        };
    }

    private static <K extends Comparable<K>> AvlTreeNode<K> minimum(AvlTreeNode<K> n) {
        if (n == null) {
            return null;
        }
        while (n.left != null) {
            n = n.left;
        }
        return n;
    }
}
