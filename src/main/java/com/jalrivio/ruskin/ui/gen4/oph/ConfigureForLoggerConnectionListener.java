/*
 * On selection, prepares a Gen4 instrument for a logger connection. If the instrument is enabled,
 * logging is turned off first. Then the model is configured, the caller's callback runs, and the
 * inherited enable handling follows last.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4EnableListener;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

public class ConfigureForLoggerConnectionListener extends Gen4EnableListener {
	private final Runnable onConfigured;

	public ConfigureForLoggerConnectionListener(Composite parent, Gen4ClientModel instrument, Runnable onConfigured) {
		super(parent, instrument);
		this.onConfigured = onConfigured;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (instrument.isEnabled()) {
			try {
				instrument.setLoggingEnabled(false);
			} catch (RBRInstrumentException ex) {
				LOG.error("Failed to stop logging before re-deploying as sensor: " + ex.getMessage());
				// When stopping logging fails, configuration, the callback and the inherited
				// handling are all skipped, leaving the instrument as it was.
				return;
			}
		}
		
		instrument.configureForLoggerConnection();
		onConfigured.run();
		
		super.widgetSelected(e);
	}
}
