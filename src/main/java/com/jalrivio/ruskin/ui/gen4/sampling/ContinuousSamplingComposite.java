/*
 * Shows a title and a single rate check box in a three-column composite for a continuous schedule.
 * SamplingRateToggleListener receives an extra composite in which to place its own controls. On
 * each state update, the button's enabled state follows whether the instrument can sample faster
 * than once per second.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ContinuousSamplingComposite extends Gen4SamplingComposite {

	private Button rateButton;

	public ContinuousSamplingComposite(Composite pTopComposite, Gen4ClientModel pInstrument, String pLabel) {
		super(pTopComposite, pInstrument, pLabel);
		buildControls();
	}

	@Override
	public void updateState() {
		super.updateState();
		// The WidgetUtilities.isAccessible guard leaves the button alone when it is not usable.
		if (WidgetUtilities.isAccessible(rateButton)) {
			// The button is enabled only when the fastest supported period is under 1000 ms: 250
			// enables it, 1000 disables it.
			rateButton.setEnabled(instrument.getFastestSupportedSamplingPeriod() < 1000);
		}
	}

	private void buildControls() {
		mainComposite = RBRComposite.getColumned(parent, 3);
		createSamplingRateControls(mainComposite);
	}

	private void createSamplingRateControls(Composite parent) {
		RBRLabel.getTitle(parent, Messages.ContinuousSamplingComposite_PERIOD_RADIO_LABEL);
		rateButton = RBRButton.getCheck(parent, false, Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL, "", instrument.isFastSampling());
		rateButton.addSelectionListener(new SamplingRateToggleListener(RBRComposite.get(parent), instrument, scheduleLabel));
		// check which rate is currently used
		rateButton.setSelection(getSchedule().getMeasurementPeriod() <= 1000L && instrument.supportsFastSampling());
		// The selection event is fired by hand so the toggle listener sets up its controls for
		// this starting state.
		rateButton.notifyListeners(SWT.Selection, new Event());
	}

}
