package com.jalrivio.ruskin.ui.consoles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The debug console keeps only its most recent events for redrawing: the oldest go first, and a
 * snapshot does not follow later additions.
 */
public class ConsoleEventBufferTest {

    @Test
    void keepsTheMostRecentEventsOldestFirst() {
        // The capacity is 3, so a fourth add drops the oldest event.
        ConsoleEventBuffer<String> buffer = new ConsoleEventBuffer<>(3);
        buffer.add("a");
        buffer.add("b");
        assertEquals(List.of("a", "b"), buffer.snapshot());

        buffer.add("c");
        buffer.add("d");
        buffer.add("e");
        // After five adds, a and b have been dropped, and the rest stay in the order they were
        // added.
        assertEquals(List.of("c", "d", "e"), buffer.snapshot());
    }

    @Test
    void snapshotIsACopy() {
        ConsoleEventBuffer<String> buffer = new ConsoleEventBuffer<>(2);
        buffer.add("a");
        List<String> snapshot = buffer.snapshot();
        buffer.add("b");
        // An add after the snapshot must not change the list already taken.
        assertEquals(List.of("a"), snapshot);
    }

    @Test
    void rejectsACapacityBelowOne() {
        // Zero is the first capacity refused.
        assertThrows(IllegalArgumentException.class, () -> new ConsoleEventBuffer<String>(0));
    }
}
