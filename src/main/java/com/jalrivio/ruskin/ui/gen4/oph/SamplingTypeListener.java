/*
 * Combo listener that sets the instrument's sampling mode from the combo's selected index and then
 * runs a callback the caller supplied.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class SamplingTypeListener extends SelectionAdapter {

	private final ClientL2Model instrument;
	private final Runnable onModeChanged;

	public SamplingTypeListener(ClientL2Model instrument, Runnable onModeChanged) {
		this.instrument = instrument;
		this.onModeChanged = onModeChanged;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Combo combo = (Combo) e.getSource();
		// The combo's items must be in the same order as getAvailableSamplingModes, because
		// selection index i picks the i-th entry of that list.
		instrument.setSamplingMode((SamplingMode) instrument.getAvailableSamplingModes().get(combo.getSelectionIndex()));
		onModeChanged.run();
	}
}
