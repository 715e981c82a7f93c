package com.jalrivio.ruskin.server.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;

/**
 * A class to manage server events and their listeners
 *
 * @param <E> the listener type
 */
public class ServerEventManager<E> {

    /**
     * Created lazily on the first add and set back to null when the last listener is removed.
     */
    private transient ListenerList<E> listenerList = null;

    // ----------------------------------------------------------------- METHODS

    /**
     * Add an event listener.
     *
     * @param listener The listener to add
     */
    public synchronized void addListenerObject(final E listener) {
        if (listenerList == null) {
            listenerList = new ListenerList<E>(ListenerList.IDENTITY);
        }

        listenerList.add(listener);
    }

    /**
     * Remove all event listeners
     */
    public synchronized void clearListeners() {
        if (listenerList != null) {
            listenerList.clear();
        }
    }

    /**
     * Get all event listeners
     *
     * @return list of interfaces
     */
    public List<E> getListeners() {
        final ListenerList<E> listeners = listenerList;
        if (listeners == null || listeners.getListeners().length == 0) {
            return new ArrayList<E>();
        } else {
            return Arrays.asList((E[]) listeners.getListeners());
        }
    }

    /**
     * Not synchronized; it reads the field twice, so a concurrent removal can null it between the
     * check and size.
     */
    public boolean isListenerAttached() {
        if (listenerList != null && listenerList.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Remove an event listener
     *
     * @param listener The listener to remove
     */
    public synchronized void removeListenerObject(final E listener) {
        if (listenerList != null) {
            listenerList.remove(listener);
            // Drop the empty list; it is recreated on the next add
            if (listenerList.isEmpty()) {
                listenerList = null;
            }
        }
    }

}
