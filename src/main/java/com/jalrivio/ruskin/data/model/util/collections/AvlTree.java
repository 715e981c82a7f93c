/*
 * Keeps Comparable keys in a self-balancing binary search tree with parent links and presents them
 * as a SortedSet in natural order. Both insertion and removal finish with rebalance. It walks from
 * the changed node up to the root, recomputing heights and balances through setBalance and
 * applying single or double rotations. Ordered traversal needs no stack: iterators, first and last
 * step through the tree with successor and predecessor over parent links. The range views from
 * headSet, subSet and tailSet hold no nodes of their own; they filter this same tree by bounds, so
 * changes made through either side show in the other. Nodes come from a NodeCreator, so a subclass
 * can supply node types that override copyFrom and augment.
 */
package com.jalrivio.ruskin.data.model.util.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

public class AvlTree<K extends Comparable<K>> implements SortedSet<K> {
    /**
     * Builds every node the tree inserts, given its key and the node it hangs under; the parent is
     * null only for a new root.
     */
    @FunctionalInterface
    interface NodeCreator<K extends Comparable<K>> {
        AvlTreeNode<K> createNode(K key, AvlTreeNode<K> parent);
    }

    /**
     * A bounded view of the tree that stores only its bounds, where a null bound means unbounded
     * on that side. It answers every query by testing keys against those bounds, so its membership
     * follows later changes to the tree.
     */
    private class SubAvlTree implements SortedSet<K> {
        private AvlTree<K> backingset;
        private K fromElement;
        private K toElement;
        private boolean fromInclusive;
        private boolean toInclusive;


        public SubAvlTree(AvlTree<K> backingset, K fromElement, boolean fromInclusive, K toElement, boolean toInclusive) {
            this.backingset = backingset;
            this.fromElement = fromElement;
            this.fromInclusive = fromInclusive;
            this.toElement = toElement;
            this.toInclusive = toInclusive;
        }

        /**
         * Half-open range, from inclusive and to exclusive, as subSet requires.
         */
        public SubAvlTree(AvlTree<K> backingset, K fromElement, K toElement) {
            this(backingset, fromElement, true, toElement, false);
        }

        /**
         * Possibly modify the underlying set such that the specified element is a member of the set.
         * @param e the element to add.
         * @return <code>true</code> If this set did not already contain the given element, otherwise <code>false</code>
         * (in other words, <code>false</code> if the add did nothing).
         */
        @Override
        public boolean add(K e) {
            // A key outside the bounds is refused without touching the tree.
            if (!rangeCheck(e)) return false;

            return backingset.add(e);
        }

        /**
         *
         * @param c the collection containing all of the elements whose presence in the set needs to be ensured.
         * @return <code>false</code> if any element of the passed collection lies outside this range (nothing is
         * added then), otherwise <code>true</code> if the set changed.
         */
        @Override
        public boolean addAll(Collection<? extends K> c) {
            // The range test runs over the whole collection before any insert, which is what keeps
            // the all-or-nothing rule.
            if (c.parallelStream().anyMatch((o) -> !rangeCheck(o))) {
                return false;
            }

            return backingset.addAll(c);
        }

        @Override
        public void clear() {
            // Removing through the view's iterator deletes only keys within the bounds; keys
            // outside them stay in the tree.
            final Iterator<K> it = iterator();

            while(it.hasNext()) {
                it.next();
                it.remove();
            }
        }

        @Override
        public Comparator<? super K> comparator() {
            return this.backingset.comparator();
        }

        @Override
        public boolean contains(Object o) {
            return rangeCheck(o) ? backingset.contains(o) : false;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            // An element outside the bounds cannot belong to the view, so the answer is false
            // without searching the tree.
            if (c.parallelStream().anyMatch((o) -> !rangeCheck(o))) {
                return false;
            }

            return backingset.containsAll(c);
        }

        @Override
        public K first() {
            // Returns null rather than throwing when the view holds no key.
            final AvlTreeNode<K> n = firstNode();
            return n == null ? null : n.key;
        }

        /**
         * Starts at the smallest key of the whole tree and steps forward until a key passes the
         * bounds. The cost therefore grows with the number of keys below the lower bound, and the
         * whole tree is walked when no key is in range.
         */
        private AvlTreeNode<K> firstNode() {
            AvlTreeNode<K> n = AvlTree.this.findMinimum(backingset.root);
            while (n != null && !rangeCheck(n)) {
                n = AvlTree.this.successor(n);
            }

            return n;
        }

        @Override
        public SortedSet<K> headSet(K toElement) {
            // A new upper bound beyond this view's own is ignored, so a view can only narrow; the
            // lower key is carried over.
            final boolean keepTo = widerTo(toElement);
            return new SubAvlTree(this.backingset, this.fromElement, true, keepTo ? this.toElement : toElement, keepTo ? this.toInclusive : false);
        }

        @Override
        public boolean isEmpty() {
            // Counts by iterating, so this walks the whole view.
            return size() == 0;
        }

        @Override
        public Iterator<K> iterator() {
            // Walks the view in order. current is the next node to return, or null once the walk
            // leaves the bounds or the tree; last is the node just returned, which remove needs.
            return new Iterator<K>() {
                AvlTreeNode<K> current;
                AvlTreeNode<K> last = null;

                {
                    this.current = firstNode();
                }

                @Override
                public boolean hasNext() {
                    return this.current != null && SubAvlTree.this.rangeCheck(this.current);
                }

                @Override
                public K next() {
                    if (this.current == null) {
                        throw new NoSuchElementException();
                    }
                    this.last = this.current;
                    this.current = SubAvlTree.this.backingset.successor(this.current);
                    // Stops the walk at the first key past the upper bound; keys come in ascending
                    // order, so no later key can fall back into range.
                    if (this.current != null && !SubAvlTree.this.rangeCheck(current)) this.current = null;

                    return this.last.key;
                }

                @Override
                public void remove() {
                    if (this.last == null) {
                        throw new IllegalStateException();
                    }
                    // Tested before removal, because removing a node with two children moves its
                    // successor's key into that same node.
                    boolean twoChildren = this.last.left != null && this.last.right != null;
                    SubAvlTree.this.backingset.remove(this.last.key);
                    // In that case the next key now sits in last's node, so the walk resumes
                    // there; if the walk had already ended, current stays null.
                    if (twoChildren && this.current != null) {
                        this.current = this.last;
                    }
                    this.last = null;
                }
            };
        }

        @Override
        public K last() {
            AvlTreeNode<K> n = lastNode();
            return n == null ? null : n.key;
        }

        private AvlTreeNode<K> lastNode() {
            // Mirror of firstNode: starts at the tree's largest key and steps backward until a key
            // lies within the bounds.
            AvlTreeNode<K> n = AvlTree.this.findMaximum(backingset.root);
            while (n != null && !rangeCheck(n)) {
                n = AvlTree.this.predecessor(n);
            }

            return n;
        }

        private boolean outsideRange(K e) {
            // Inclusiveness is set by comparing against 0 or 1. Example: with fromElement 3, a key
            // of 3 compares as 0; an inclusive bound keeps it inside because 0 is not below 0,
            // while an exclusive bound puts it outside because 0 is below 1.
            if (this.fromElement != null && this.backingset.comparator().compare(e, this.fromElement) < (this.fromInclusive ? 0 : 1)) {
                return true;
            }
            // Same test with the operands swapped: with toElement 7 exclusive, a key of 7 compares
            // as 0, which is below 1, so it falls outside.
            if (this.toElement != null && this.backingset.comparator().compare(this.toElement, e) < (this.toInclusive ? 0 : 1)) {
                return true;
            }

            return false;
        }

        private boolean rangeCheck(AvlTreeNode<K> node) {
            return rangeCheck(node.key);
        }

        private boolean rangeCheck(K e) {
            return !outsideRange(e);
        }

        @SuppressWarnings("unchecked")
        private boolean rangeCheck(Object o) {
            // Objects that are not Comparable can never be members, so they test as out of range.
            if (o instanceof Comparable) {
                return rangeCheck((K) o);
            }
            return false;
        }

        @Override
        public boolean remove(Object o) {
            // Out-of-range keys stay in the tree even when present.
            if (!rangeCheck(o)) return false;

            return backingset.remove(o);
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            // Elements outside the view are not members of it and are skipped.
            boolean changed = false;
            for (Object o : c) {
                if (remove(o)) changed = true;
            }
            return changed;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            boolean changed = false;
            // Iterating the view means only keys within the bounds are candidates for removal.
            final Iterator<K> it = iterator();
            while(it.hasNext()) {
                K key = it.next();
                if (!c.contains(key)) {
                    it.remove();
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        public int size() {
            int i = 0;
            final Iterator<K> it = iterator();
            while (it.hasNext()) {
                ++i;
                it.next();
            }
            return i;
        }

        @Override
        public SortedSet<K> subSet(K fromElement, K toElement) {
            // Each new bound is used only where it narrows this view; otherwise the view keeps its
            // own bound and inclusiveness. Example: on a view over [3, 7), subSet(1, 5) keeps the
            // lower bound 3 and takes 5 as an exclusive upper bound, giving [3, 5).
            final boolean keepFrom = widerFrom(fromElement);
            final boolean keepTo = widerTo(toElement);
            return new SubAvlTree(this.backingset, keepFrom ? this.fromElement : fromElement, keepFrom ? this.fromInclusive : true,
                    keepTo ? this.toElement : toElement, keepTo ? this.toInclusive : false);
        }

        private boolean widerFrom(K e) {
            // True when this view has a lower bound and e is null or not above it, meaning e would
            // not narrow the view.
            return this.fromElement != null && (e == null || this.backingset.comparator().compare(e, this.fromElement) <= 0);
        }

        private boolean widerTo(K e) {
            // True when this view has an upper bound and e is null or beyond it; an e equal to the
            // current bound counts as narrowing and is taken as exclusive.
            return this.toElement != null && (e == null || this.backingset.comparator().compare(e, this.toElement) > 0);
        }

        @Override
        public SortedSet<K> tailSet(K fromElement) {
            final boolean keepFrom = widerFrom(fromElement);
            return new SubAvlTree(this.backingset, keepFrom ? this.fromElement : fromElement, keepFrom ? this.fromInclusive : true, this.toElement, false);
        }

        @Override
        public Object[] toArray() {
            // The array length comes from a full count of the view taken before copying.
            final Object[] array = new Object[size()];
            final Iterator<K> it = iterator();
            int i = 0;

            while (it.hasNext()) {
                array[i++] = it.next();
            }

            return array;
        }

        @Override
        public <T> T[] toArray(T[] a) {
            final int size = size();
            // Reuses the caller's array when it is large enough; otherwise allocates one of the
            // same component type with exactly size slots.
            final Object[] result = a.length >= size ? a : (Object[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
            final Iterator<K> it = iterator();

            for (int i = 0; i < result.length; ++i) {
                if (!it.hasNext()) {
                    // When the caller's array had room to spare, the slot after the last element
                    // is set to null. Example: an array of length 5 for a view of 3 keys gets keys
                    // in slots 0 to 2 and null in slot 3.
                    if (a == result) {
                        result[i] = null;
                        return (T[]) result;
                    }

                    // A freshly allocated array that the iterator did not fill is cut down to the
                    // elements written.
                    return Arrays.copyOf((T[])result, i);
                }
                result[i] = it.next();
            }

            return (T[])result;
        }
    }

    /**
     * Supplies every node the tree inserts; the default constructor passes one that makes plain
     * AvlTreeNode instances.
     */
    protected final NodeCreator<K> nodeCreator;
    /**
     * Null when the tree is empty; rebalance replaces it when a rotation moves another node to the
     * top.
     */
    protected AvlTreeNode<K> root;
    /**
     * Number of keys, raised on each insert and lowered on each removal; size and the results of
     * addAll, removeAll and retainAll rely on it being exact.
     */
    protected int count;

    public AvlTree() {
        this((key, parent) -> new AvlTreeNode<>(key, parent));
    }

    public AvlTree(NodeCreator<K> creator) {
        this.nodeCreator = creator;
    }

    /**
     * @param e the element to add.
     * @return <code>true</code> If this set did not already contain the given element, otherwise <code>false</code>
     * (in other words, <code>false</code> if the add did nothing).
     */
    @Override
    public boolean add(K e) {
        AvlTreeNode<K> n = addNode(e);
        return n != null;
    }

    /**
     * @param c the collection containing all of the elements whose presence in the set needs to be ensured.
     * @return <code>true</code> if the set changed.
     */
    @Override
    public boolean addAll(Collection<? extends K> c) {
        // A change is detected by comparing counts, since add reports on each key separately.
        int previous = count;
        c.forEach(this::add);
        return previous != count;
    }

    /**
     * Returns the new node, or null when the key is already present.
     */
    AvlTreeNode<K> addNode(K e) {
        return addOrFindNode(e, false);
    }

    /**
     * Descends from the root, going left when the node's key is greater than e and right
     * otherwise, and attaches a new node where the path ends. With find set, an existing equal key
     * yields its node instead of null. Example: with root 5, inserting 3 gets a positive c at 5,
     * finds no left child and hangs 3 on the left of 5.
     */
    AvlTreeNode<K> addOrFindNode(K e, boolean find) {
        AvlTreeNode<K> result;

        // The first key becomes the root directly, with nothing to compare or rebalance.
        if (root == null) {
            root = this.nodeCreator.createNode(e, null);
            result = root;
            count++;
            return result;
        }

        int c = 0;
        AvlTreeNode<K> n = root;
        AvlTreeNode<K> parent = n;

        while (true) {
            if (n == null) {
                // c still holds the comparison made at parent, the last node visited, so it
                // chooses the side.
                if (c > 0) {
                    parent.left = this.nodeCreator.createNode(e, parent);
                    result = parent.left;
                } else {
                    parent.right = this.nodeCreator.createNode(e, parent);
                    result = parent.right;
                }

                // Heights change only along the path from the new node's parent to the root, which
                // is the path rebalance walks.
                rebalance(parent);
                count++;
                return result;
            }

            // parent is set before moving on, so when c is 0 it is the node with the equal key.
            parent = n;
            c = n.key.compareTo(e);
            if (c > 0) {
                n = n.left;
            } else {
                n = n.right;
            }

            if (c == 0) return find ? parent : null;
        }
    }

    @Override
    public void clear() {
        // Drops the whole tree at once; views made earlier see it as empty too.
        root = null;
        count = 0;
    }

    @Override
    public Comparator<? super K> comparator() {
        // Natural ordering of the keys, which findNodeByKey and the range views compare through.
        return (k1, k2) -> k1.compareTo(k2);
    }

    @Override
    public boolean contains(Object o) {
        return findNodeByKey(o) != null;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        // Each lookup only reads the tree.
        return c.parallelStream().allMatch((o) -> findNodeByKey(o) != null);
    }

    /**
     * Follows right links to the largest key of the subtree; returns null for an empty subtree.
     */
    private AvlTreeNode<K> findMaximum(AvlTreeNode<K> n) {
        if (n == null) return null;
        return n.right == null ? n : findMaximum(n.right);
    }

    /**
     * Follows left links to the smallest key of the subtree; returns null for an empty subtree.
     */
    private AvlTreeNode<K> findMinimum(AvlTreeNode<K> n) {
        if (n == null) return null;
        return n.left == null ? n : findMinimum(n.left);
    }

    /**
     * Binary search from the root in natural order; it returns null when the key is absent,
     * because the loop has run off a leaf.
     */
    @SuppressWarnings("unchecked")
    AvlTreeNode<K> findNodeByKey(Object o) {
        K key = (K) o;
        AvlTreeNode<K> n = root;

        while (n != null) {
            int c = comparator().compare(n.key, key);
            if (c == 0)
                return n;
            n = c > 0 ? n.left : n.right;
        }

        return n;
    }

    @Override
    public K first() {
        AvlTreeNode<K> n = findMinimum(root);
        return n == null ? null : n.key;
    }

    @Override
    public SortedSet<K> headSet(K toElement) {
        // Unbounded below and exclusive of toElement.
        return new SubAvlTree(this, null, true, toElement, false);
    }

    /**
     * An empty subtree counts as height -1, so a leaf has height 0 and balance differences come
     * out exact.
     */
    private int height(AvlTreeNode<K> n) {
        if (n == null) return -1;
        return n.height;
    }

    @Override
    public boolean isEmpty() {
        return root == null;
    }

    @Override
    public Iterator<K> iterator() {
        // In-order walk that starts at the smallest node and moves by successor, so keys come out
        // in ascending order.
        return new Iterator<K>() {
            private AvlTreeNode<K> current;
            private AvlTreeNode<K> last;
            {
                this.current = findMinimum(AvlTree.this.root);
                this.last = null;
            }

            @Override
            public boolean hasNext() {
                return this.current != null;
            }

            @Override
            public K next() {
                if (this.current == null) {
                    throw new NoSuchElementException();
                }
                this.last = this.current;
                this.current = successor(this.current);
                return this.last.key;
            }

            @Override
            public void remove() {
                // With no prior next(), last is null and removeNode returns false without
                // throwing.
                // A node with two children takes its successor's key, so it is the next one.
                boolean twoChildren = this.last != null && this.last.left != null && this.last.right != null;
                AvlTree.this.removeNode(this.last);
                if (twoChildren) {
                    this.current = this.last;
                }
                this.last = null;
            }
        };
    }

    @Override
    public K last() {
        AvlTreeNode<K> n = findMaximum(root);
        return n == null ? null : n.key;
    }

    /**
     * Returns the largest key in the left subtree if there is one. Otherwise it climbs while the
     * node is a left child; the first parent reached from its right side holds the next smaller
     * key, and the result is null at the smallest key.
     */
    AvlTreeNode<K> predecessor(AvlTreeNode<K> n) {
        AvlTreeNode<K> node = n;
        if (node.left != null) {
            return findMaximum(node.left);
        }

        while (node.parent != null && node.parent.left == node) {
            node = node.parent;
        }

        return node.parent;
    }

    /**
     * Walks from node to the root, updating height and balance at each step. A balance of -2 means
     * left-heavy by two: a single right rotation fixes a left-left shape and a left-right double
     * rotation fixes a left-right shape, with +2 as the mirror. Example: inserting 3, 2, 1 leaves
     * 3 with left height 1 and right height -1, so its balance is -2; since 1 is the left-left
     * child, 3 is rotated right under 2.
     */
    private void rebalance(AvlTreeNode<K> node) {
        AvlTreeNode<K> n = node;
        for (; ; ) {
            setBalance(n);
            if (n.balance == -2) {
                if (height(n.left.left) >= height(n.left.right))
                    n = rotateRight(n);
                else
                    n = rotateLeftThenRight(n);

            } else if (n.balance == 2) {
                if (height(n.right.right) >= height(n.right.left))
                    n = rotateLeft(n);
                else
                    n = rotateRightThenLeft(n);
            }

            // A rotation returns the new subtree top, whose parent continues the walk; the node
            // with no parent is the top of the tree, so it is stored as root.
            if (n.parent != null)
                n = n.parent;
            else {
                root = n;
                return;
            }
        }
    }

    @Override
    public boolean remove(Object o) {
        AvlTreeNode<K> n = findNodeByKey(o);

        return n == null ? false : removeNode(n);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        int previous = count;
        c.forEach(this::remove);
        return previous != count;
    }

    /**
     * Splices out a node with at most one child, links that child to the node's parent and
     * rebalances from that parent upward.
     */
    private boolean removeNode(AvlTreeNode<K> n) {
        if (n == null) {
            return false;
        }

        // A node with two children takes the key of its successor, which has no left child and
        // is spliced out in its place.
        if (n.left != null && n.right != null) {
            AvlTreeNode<K> s = successor(n);
            n.copyFrom(s);
            n = s;
        }

        // At this point n has at most one child, which takes n's place.
        AvlTreeNode<K> child = n.left != null ? n.left : n.right;
        if (child != null) {
            child.parent = n.parent;
        }

        // Removing the root leaves its single child's subtree, already balanced, as the new root,
        // so no rebalance runs.
        if (n == root) {
            root = child;
        } else {
            if (n.parent.left == n) {
                n.parent.left = child;
            } else {
                n.parent.right = child;
            }

            // Only ancestors of the spliced node changed height.
            rebalance(n.parent);
        }

        count--;
        return true;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        int previous = count;
        // Removes through the iterator so that two-child removals keep the walk in place.
        final Iterator<K> it = iterator();
        while(it.hasNext()) {
            K key = it.next();
            if (!c.contains(key)) it.remove();
        }
        return previous != count;
    }

    /**
     * Lifts a's right child b into a's place: b's left subtree becomes a's right subtree, a
     * becomes b's left child, and a's former parent is pointed at b. Returns b as the new subtree
     * top.
     */
    private AvlTreeNode<K> rotateLeft(AvlTreeNode<K> a) {
        AvlTreeNode<K> b = a.right;
        b.parent = a.parent;
        a.right = b.left;
        if (a.right != null)
            a.right.parent = a;
        b.left = a;
        a.parent = b;
        if (b.parent != null) {
            if (b.parent.right == a) {
                b.parent.right = b;
            } else {
                b.parent.left = b;
            }
        }
        // a is updated before b because a is now b's child and b's height depends on it.
        setBalance(a, b);
        return b;
    }

    /**
     * Handles a left child that leans right: rotating the child left first turns the shape into
     * left-left, which one right rotation then fixes. Example: 3 with left child 1, whose right
     * child is 2, ends with 2 on top of 1 and 3.
     */
    private AvlTreeNode<K> rotateLeftThenRight(AvlTreeNode<K> n) {
        n.left = rotateLeft(n.left);
        return rotateRight(n);
    }

    /**
     * Mirror of rotateLeft: a's left child b takes a's place, and b's right subtree becomes a's
     * left subtree.
     */
    private AvlTreeNode<K> rotateRight(AvlTreeNode<K> a) {
        AvlTreeNode<K> b = a.left;
        b.parent = a.parent;
        a.left = b.right;
        if (a.left != null)
            a.left.parent = a;
        b.right = a;
        a.parent = b;
        if (b.parent != null) {
            if (b.parent.right == a) {
                b.parent.right = b;
            } else {
                b.parent.left = b;
            }
        }
        setBalance(a, b);
        return b;
    }

    /**
     * Mirror of rotateLeftThenRight for a right child that leans left.
     */
    private AvlTreeNode<K> rotateRightThenLeft(AvlTreeNode<K> n) {
        n.right = rotateRight(n.right);
        return rotateLeft(n);
    }

    /**
     * Recomputes each given node from its children's stored heights, so the children must be up to
     * date first; balance is right height minus left height. augment runs after the height is set,
     * giving node subclasses a place to update data kept per subtree.
     */
    @SafeVarargs
    private final void setBalance(AvlTreeNode<K>... nodes) {
        for (AvlTreeNode<K> n : nodes) {
            int lh = height(n.left);
            int rh = height(n.right);
            n.height = 1 + Math.max(lh, rh);
            n.balance = rh - lh;

            n.augment();
        }
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public SortedSet<K> subSet(K fromElement, K toElement) {
        // Half-open range from fromElement inclusive to toElement exclusive.
        return new SubAvlTree(this, fromElement, toElement);
    }

    /**
     * Returns the smallest key in the right subtree if there is one. Otherwise it climbs while the
     * node is a right child; the first ancestor entered from its left side holds the next key, and
     * the result is null past the largest key.
     */
    AvlTreeNode<K> successor(AvlTreeNode<K> n) {
        AvlTreeNode<K> node = n;
        if (node.right != null) {
            return findMinimum(node.right);
        }

        while (node.parent != null && node == node.parent.right) {
            node = node.parent;
        }

        return node.parent;
    }

    @Override
    public SortedSet<K> tailSet(K fromElement) {
        // Inclusive of fromElement and unbounded above.
        return new SubAvlTree(this, fromElement, true, null, true);
    }

    @Override
    public Object[] toArray() {
        final Object[] array = new Object[size()];
        final Iterator<K> it = iterator();
        int i = 0;

        while (it.hasNext()) {
            array[i++] = it.next();
        }

        return array;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        final int size = size();
        // Reuses the caller's array when it is large enough; otherwise allocates one of the same
        // component type with exactly size slots.
        final Object[] result = a.length >= size ? a : (Object[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
        final Iterator<K> it = iterator();

        for (int i = 0; i < result.length; ++i) {
            if (!it.hasNext()) {
                // When the caller's array had spare room, the slot right after the last key is set
                // to null.
                if (a == result) {
                    result[i] = null;
                    return (T[]) result;
                }

                return Arrays.copyOf((T[])result, i);
            }
            result[i] = it.next();
        }

        return (T[])result;
    }
}
