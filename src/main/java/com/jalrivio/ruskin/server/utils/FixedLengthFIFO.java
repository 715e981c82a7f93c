/*
 * A LinkedList whose offer keeps the list at a fixed cap by dropping the oldest entries from the
 * head before appending at the tail. The main method offers twenty strings to a ten-item queue and
 * drains it, so it logs "Add Me11" to "Add Me20" at trace level.
 */
package com.jalrivio.ruskin.server.utils;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

public class FixedLengthFIFO<E> extends LinkedList<E> {
    private static final Logger LOG = Logger.getLogger(FixedLengthFIFO.class);
    private static final long serialVersionUID = -7482205030375182003L;

    public static void main(final String[] args) 
    {
        final Queue<String> myQueue = new FixedLengthFIFO<String>(10);
        for (int n = 1; n <= 20; n++) {
            myQueue.offer("Add Me" +Integer.toString(n));
        }
        while (true) {
            final Object pull = myQueue.peek();
            if (pull == null) {
                break;
            }
            LOG.trace(myQueue.poll());
        }
    }

    int maxitems = 10;

    public FixedLengthFIFO(final int n)
    {
        maxitems = n;
    }

    public boolean isFull() {
        if (size() == maxitems) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean offer(final E o) {
        // Loops rather than polling once, so a list already at or above the cap (for example after
        // add, which is not overridden) is cut down to maxitems - 1 before the append.
        while ((size() >= maxitems)) {
            poll();
        }
        return super.offer(o);
    }
}
