/*
 * Combo selection listener that turns the chosen text into a stream mode on the instrument's
 * selected sampling schedule, then posts an asynchronous configuration-modified event carrying the
 * instrument's serial ID.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class RealtimeOptionListener extends SelectionAdapter {

	private static final String SERIAL_REALTIME_LABEL = Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL;

	private final Gen4ClientModel instrument;

	public RealtimeOptionListener(Gen4ClientModel instrument) {
		this.instrument = instrument;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Combo combo = (Combo) e.widget;
		// Only an exact match with the localized serial realtime label gives SERIAL; any other
		// text, including an empty one, sets streaming to OFF.
		instrument.getSelectedSamplingSchedule().setStream(
				combo.getText().equals(SERIAL_REALTIME_LABEL) ? StreamMode.SERIAL : StreamMode.OFF);
		EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
	}
}
