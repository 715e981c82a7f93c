/*
 * Base for the sampling panels. It holds the parent, the instrument model and the schedule label
 * that subclasses and their listeners share, and resolves the schedule from them. It also enables
 * or disposes mainComposite, which each subclass must assign in its own build step.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.widgets.Composite;

class Gen4SamplingComposite implements ISamplingControl {

	protected Composite mainComposite;
	protected final Gen4ClientModel instrument;
	protected final String scheduleLabel;
	protected final Composite parent;

	/**
	 * Constructor
	 * 
	 * @param pParent
	 * @param pInstrument
	 * @param pLabel
	 */
	protected Gen4SamplingComposite(Composite pParent, Gen4ClientModel pInstrument, String pLabel) {
		this.parent = pParent;
		this.instrument = pInstrument;
		this.scheduleLabel = pLabel;
	}

	@Override
	public void dispose() {
		WidgetUtilities.disposeControls(mainComposite);
	}

	protected SamplingSchedule getSchedule() {
		// The schedule is looked up on every call rather than cached, so callers always get
		// whatever the model currently holds under this label.
		return instrument.getSamplingSchedule(scheduleLabel);
	}

	@Override
	public void revert() {
		// do nothing
	}

	@Override
	public void updateState() {
		if (!WidgetUtilities.isAccessible(mainComposite)) {
			return;
		}
		// The controls are editable only while the instrument is idle.
		mainComposite.setEnabled(instrument.isInstrumentIdle());
	}

}
