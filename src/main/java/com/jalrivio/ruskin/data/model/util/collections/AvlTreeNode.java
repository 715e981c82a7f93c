package com.jalrivio.ruskin.data.model.util.collections;

/**
 * A node in the AVL tree. Subclasses may carry extra data kept up by augment().
 */
class AvlTreeNode<K extends Comparable<K>> {
    K key;
    int balance;
    int height;
    AvlTreeNode<K> parent;
    AvlTreeNode<K> left;
    AvlTreeNode<K> right;

    AvlTreeNode(K key, AvlTreeNode<K> parent) {
        this.key = key;
        this.parent = parent;
    }

    /**
     * Takes over the key (and, in subclasses, the payload) of another node, when the tree removes
     * a node with two children by moving its successor's key into it.
     */
    void copyFrom(AvlTreeNode<K> other) {
        this.key = other.key;
    }

    /**
     * Called after height and balance are recomputed, so children are already up to date when this
     * runs.
     */
    public void augment() {
    }
}
