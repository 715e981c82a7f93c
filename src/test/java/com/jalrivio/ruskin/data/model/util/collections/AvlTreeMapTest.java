package com.jalrivio.ruskin.data.model.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class AvlTreeMapTest {

    @Test
    void keepsKeysOrderedThroughInsertsAndRemovals() {
        AvlTreeMap<Integer, String> map = new AvlTreeMap<>();
        TreeMap<Integer, String> expected = new TreeMap<>();
        // The fixed seed repeats the same operations on every run.
        Random random = new Random(42);
        for (int i = 0; i < 2000; i++) {
            int key = random.nextInt(500);
            // About one step in three removes; keys repeat within 0 to 499, so puts also replace
            // and removes also miss.
            if (random.nextInt(3) == 0) {
                // Return values must match TreeMap's: the old value, or null for a key not
                // present.
                assertEquals(expected.remove(key), map.remove(key));
            } else {
                assertEquals(expected.put(key, "v" + i), map.put(key, "v" + i));
            }
        }
        assertEquals(expected.size(), map.size());
        assertEquals(new ArrayList<>(expected.keySet()), new ArrayList<>(map.keySet()));
        assertEquals(new ArrayList<>(expected.values()), new ArrayList<>(map.values()));
    }

    @Test
    void removingANodeWithTwoChildrenKeepsItsSubtrees() {
        AvlTreeMap<Integer, String> map = new AvlTreeMap<>();
        // In this order the keys make a full tree with 4 at the root, so removing 4 removes a node
        // with two children.
        for (int key : new int[] { 4, 2, 6, 1, 3, 5, 7 }) {
            map.put(key, "v" + key);
        }
        assertEquals("v4", map.remove(4));
        assertEquals(List.of(1, 2, 3, 5, 6, 7), new ArrayList<>(map.keySet()));
        // 5 is the in-order successor that takes the removed root's place.
        assertEquals("v5", map.get(5));
        assertNull(map.get(4));
    }

    @Test
    void iteratorRemovalVisitsEveryOtherKey() {
        AvlTreeMap<Integer, Integer> map = new AvlTreeMap<>();
        for (int i = 0; i < 50; i++) {
            map.put(i, i * i);
        }
        List<Integer> seen = new ArrayList<>();
        Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> e = it.next();
            seen.add(e.getKey());
            if (e.getKey() % 2 == 0) {
                // Removing through the iterator must not skip the next key: all 50 keys are still
                // seen.
                it.remove();
            }
        }
        assertEquals(50, seen.size());
        assertEquals(25, map.size());
        assertFalse(map.containsKey(10));
        // 11 was kept, with its value 11 * 11 = 121.
        assertEquals(121, map.get(11));
    }

    @Test
    void intervalMultimapFindsOverlapsAfterRemoval() {
        IntervalTreeMultimap<double[]> tree = new IntervalTreeMultimap<>(v -> new Interval(v[0], v[1]));
        double[] a = { 0, 10 };
        double[] b = { 5, 15 };
        double[] c = { 20, 30 };
        double[] d = { 12, 13 };
        tree.addItem(a);
        tree.addItem(b);
        tree.addItem(c);
        tree.addItem(d);
        // Once b (5 to 15) is removed, 9 to 21 overlaps only a (0 to 10), d (12 to 13) and c (20
        // to 30).
        tree.removeItem(b);
        List<double[]> found = tree.overlapped(9, 21);
        assertEquals(3, found.size());
        assertFalse(found.contains(b));
    }
}
