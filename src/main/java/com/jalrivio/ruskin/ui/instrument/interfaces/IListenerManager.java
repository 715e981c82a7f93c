package com.jalrivio.ruskin.ui.instrument.interfaces;

import java.util.List;

/**
 * Contract for registering, removing and enumerating listeners of type E; implementations decide
 * how duplicates and ordering are handled.
 */
public interface IListenerManager<E> {

	/**
	 * Adds a listener
	 * @param listener The listener to be added
	 */
	void addListenerObject(E listener);

	/**
	 * Clear all listeners.
	 */
	void clearListeners();

	/**
	 * Return all attached listeners.
	 * @return The listeners
	 */
	List<E> getListeners();

	/**
	 * Returns true if one or more listener is attached
	 * @return true if listener attached
	 */
	boolean isListenerAttached();

	/**
	 * Removes a listener
	 * @param listener The listener to be removed
	 */
	void removeListenerObject(E listener);

}
