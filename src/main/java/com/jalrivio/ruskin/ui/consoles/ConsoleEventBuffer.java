package com.jalrivio.ruskin.ui.consoles;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the most recent events written to a console, so its output can be redrawn. Once the
 * capacity is reached, each new event pushes the oldest one out. Events are added from any thread
 * and read on the UI thread, so every access is synchronized.
 *
 * @param <T>
 *            the type of the events kept
 */
public class ConsoleEventBuffer<T> {

    private final int capacity;

    private final Deque<T> events;

    /**
     * @param capacity
     *            the most events kept; must be at least 1
     */
    public ConsoleEventBuffer(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be at least 1: " + capacity);
        }
        this.capacity = capacity;
        this.events = new ArrayDeque<>(capacity);
    }

    /**
     * Adds an event, dropping the oldest one when the buffer is full.
     */
    public synchronized void add(T event) {
        // The size never passes capacity, so one removal makes room; e.g. with capacity 3, adding
        // d to [a, b, c] leaves [b, c, d].
        if (events.size() == capacity) {
            events.removeFirst();
        }
        // ArrayDeque refuses a null event with a NullPointerException.
        events.addLast(event);
    }

    /**
     * @return a copy of the events kept, oldest first; later additions do not change it
     */
    public synchronized List<T> snapshot() {
        return new ArrayList<>(events);
    }
}
