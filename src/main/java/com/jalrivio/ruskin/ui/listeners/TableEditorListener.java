/*
 * Callback for receiving an edit event described by a string.
 */
package com.jalrivio.ruskin.ui.listeners;

public interface TableEditorListener {

	void handleEditEvent(String event);
	
}
