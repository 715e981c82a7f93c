/*
 * Adapts PropertyChangeListener so that handler runs on the SWT display thread. propertyChange
 * calls handler directly when already on that thread, otherwise blocks in syncExec, and logs every
 * Throwable instead of letting it escape.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

@FunctionalInterface
public interface SafePropertyChangeListener extends PropertyChangeListener {

	static final Logger LOG = Logger.getLogger(SafePropertyChangeListener.class);
	
	/**
	 * Runs on Display Thread
	 * Handles any exceptions thrown in handler
	 */
	void handler(PropertyChangeEvent evt);
	
	@Override
	default void propertyChange(PropertyChangeEvent evt) {
		try {
			if (Display.getDefault().getThread() == Thread.currentThread()) {
				handler(evt);
			} else {
				Display.getDefault().syncExec(() -> {
					try {
						handler(evt);
					} catch (Throwable t) {
						LOG.error(t.getMessage(), t);
					}
				});
			}
		} catch (Throwable t) {
			LOG.error(t.getMessage(), t);
		}
	}

}
