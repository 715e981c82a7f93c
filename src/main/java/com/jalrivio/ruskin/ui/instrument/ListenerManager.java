package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.ui.instrument.interfaces.IListenerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;

/**
* @deprecated replace with {@link org.eclipse.core.runtime.ListenerList}
*/
@Deprecated
public final class ListenerManager<E> implements IListenerManager<E> {
	//list of registered listeners
	private transient ListenerList<E> listenerList = null;
	
	/**
	 * Adds a listener
	 * @param listener The listener to be added
	 */
	@Override
	public synchronized void addListenerObject(E listener) {
		if(listenerList == null) {
			// The list is created lazily with identity comparison, so two listeners that are
			// equal() but distinct objects are both kept, and adding the same instance twice keeps
			// one.
			listenerList = new ListenerList<>(ListenerList.IDENTITY);
		}
		listenerList.add(listener);
	}
	
	/**
	 * Clear all listeners.
	 */
	@Override
	public synchronized void clearListeners() {
		if (listenerList != null) {
			listenerList.clear();
		}
	}
	
	/**
	 * Return all attached listeners.
	 * @return The listeners
	 */
	@Override
	public List<E> getListeners() {
		final ListenerList<E> ll = listenerList;
		// Returns a fresh empty list when nothing is registered, so callers never get null;
		// otherwise the result is a fixed-size list over the listener array.
		if (ll == null || ll.getListeners().length == 0) {return new ArrayList<>();}
		
		return Arrays.asList((E[]) ll.getListeners());
	}
	
	/**
	 * Returns true if one or more listener is attached
	 * @return true if listener attached
	 */
	@Override
	public boolean isListenerAttached() {
		// Reads the field without synchronization, so the answer can be stale while another thread
		// adds or removes.
		if(listenerList != null && listenerList.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes a listener
	 * @param listener The listener to be removed
	 */
	@Override
	public synchronized void removeListenerObject(E listener) {
		if (listenerList != null) {
			listenerList.remove(listener);
			
			// Dropping the list once it empties brings the object back to its never-used state;
			// the next add creates a new list.
			if(listenerList.isEmpty()) {
				listenerList = null;
			}
		}
	}
}
