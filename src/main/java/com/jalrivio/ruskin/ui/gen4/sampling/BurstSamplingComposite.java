/*
 * Builds the settings panel for a burst sampling schedule: a rate check box, a measurement-count
 * spinner and a period picker, stacked in that order inside one composite created from the parent.
 * Each control gets a listener that writes edited values back into the instrument model and into
 * the schedule named by scheduleLabel. The composite itself keeps no values beyond its widgets.
 * The superclass stores parent, instrument and label first, so buildControls can use them.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCDateTime;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class BurstSamplingComposite extends Gen4SamplingComposite {

	/**
	 * Constructor
	 * 
	 * @wbp.parser.constructor
	 * @param pTopComposite
	 * @param pInstrument
	 * @param pLabel
	 */
	public BurstSamplingComposite(Composite pTopComposite, Gen4ClientModel pInstrument, String pLabel) {
		super(pTopComposite, pInstrument, pLabel);
		buildControls();
	}

	private void buildControls() {
		// mainComposite has to be assigned here because the inherited dispose and updateState act
		// on it; every later control is created inside it.
		mainComposite = RBRComposite.get(parent);
		createSamplingRateControls(mainComposite);
		createMeasurementCountControls(mainComposite);
		createPeriodControls(mainComposite);
	}

	private void createMeasurementCountControls(Composite parent) {
		// The spinner starts at the schedule's current count, narrowed to int.
		// MeasurementCountSelectionListener writes each change back to both the instrument and the
		// schedule.
		RBRSpinner.getInteger(
				parent,
				Messages.MEASUREMENT_COUNT,
				getSchedule().getMeasurementCount().intValue(),
				new MeasurementCountSelectionListener(instrument, scheduleLabel));
	}

	private void createPeriodControls(Composite parent) {
		CDateTime period = RBRCDateTime.get(parent, true,
				Messages.ContinuousSamplingComposite_PERIOD_RADIO_LABEL,
				new PeriodSelectionListener(instrument, scheduleLabel));
		Long samplingPeriod = instrument.getPeriod();
		// A null or sub-second period falls back to 1000 ms, and the model is set too so the
		// widget and the instrument agree; a stored 800 ms shows and saves as 1000 ms.
		if (samplingPeriod != null && samplingPeriod >= 1000L) {
			period.setSelection(samplingPeriod);
		} else {// fastest possible period when entering the page
			period.setSelection(1000L);
			instrument.setPeriod(1000L);
		}
	}

	private void createSamplingRateControls(Composite parent) {
		Composite samplingRateComposite = RBRComposite.getColumnedWithoutMargins(parent, 2);
		// period composite
		Composite speedRate = RBRComposite.getColumnedWithoutMargins(samplingRateComposite, 2);
		RBRLabel.getTitle(speedRate, Messages.MEASUREMENT_PERIOD);
		// period selection
		Button button = RBRButton.getCheck(
				speedRate,
				false,
				Messages.ContinuousSamplingComposite_RATE_RADIO_LABEL,
				"",
				instrument.supportsFastSampling());
		button.addSelectionListener(new SamplingRateToggleListener(RBRComposite.getWithoutMargins(samplingRateComposite), instrument, scheduleLabel));
		// check which rate is currently used
		button.setSelection(getSchedule().getMeasurementPeriod() <= 1000L);
		// Firing the event by hand lets SamplingRateToggleListener build its controls for the
		// initial state, since setSelection raises no selection event.
		button.notifyListeners(SWT.Selection, new Event());

	}

}
