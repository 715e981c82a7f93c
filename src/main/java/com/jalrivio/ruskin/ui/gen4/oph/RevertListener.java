/*
 * Button listener that reverts the instrument model's settings and then runs the callback the
 * caller supplied, so the owning view can react to the reverted state.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class RevertListener extends SelectionAdapter {

	private static final Logger LOG = Logger.getLogger(RevertListener.class);
	private final ClientL2Model instrument;
	private final Runnable onReverted;

	public RevertListener(ClientL2Model instrument, Runnable onReverted) {
		this.instrument = instrument;
		this.onReverted = onReverted;
	}

	@Override
	public void widgetSelected(SelectionEvent ev) {
		LOG.info("Reverting HW to UI");
		instrument.revertSettings();
		// Runs only after revertSettings returns, so the callback sees the reverted values.
		onReverted.run();
	}
}
