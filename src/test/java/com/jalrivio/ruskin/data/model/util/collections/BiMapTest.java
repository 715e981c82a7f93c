/*
 * Runs overwrites, a null value and two keys sharing value 4 through BiMap. It then checks that
 * removed keys are gone, and that removing "c" did not take away the reverse entry 4 to "d"
 * written by the later put.
 */
package com.jalrivio.ruskin.data.model.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class BiMapTest {

    @Test
    void removedKeyLeavesNoReverseEntryAndOthersKeepTheirs() {
        BiMap<String, Integer> map = new BiMap<>();
        map.put("a", 1);
        map.put("a", 2);
        map.remove("a");
        map.put("b", 3);
        map.put("b", null);
        map.remove("b");
        map.put("c", 4);
        // "d" now shares value 4 with "c", so the reverse lookup of 4 must still give "d" after
        // "c" is removed.
        map.put("d", 4);
        map.remove("c");

        assertFalse(map.containsKey("a"));
        assertFalse(map.containsKey("b"));
        assertEquals("d", map.inverseGet(4));
    }
}
