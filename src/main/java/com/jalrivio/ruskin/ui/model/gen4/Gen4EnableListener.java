package com.jalrivio.ruskin.ui.model.gen4;

import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.logger2.L2EnableListener;

import org.eclipse.swt.widgets.Composite;

/**
 * Represents the action of enabling a Gen4 logger.
 */
public class Gen4EnableListener extends L2EnableListener {

	public Gen4EnableListener(Composite parent, Gen4ClientModel instrument) {
		super(parent, instrument);
	}

	/**
	 * Gen3.5 firmware skips the dataset limit check; other firmware cannot be enabled once the
	 * maximum number of datasets is reached.
	 */
	@Override
	protected boolean canEnable() {
		return super.canEnable()
				&& (instrument.getFirmwareType().isGeneration3_5() || !((Gen4ClientModel) instrument).hasMaxDatasets());
	}

	/**
	 * Only Gen3.5 firmware erases memory before enabling. Other firmware keeps its datasets and
	 * reports success without erasing.
	 */
	@Override
	protected boolean eraseMemory() {
		return instrument.getFirmwareType().isGeneration3_5() ? super.eraseMemory() : true;
	}

	/**
	 * Sets Gen4-specific logging parameters, which are usually mirrored in its description.
	 * Parameters include:
	 * - their new logging start time
	 * - the data format
	 * - the dataset name
	 * 
	 * @throws InstrCommException
	 */
	@Override
	protected void setLoggingParameters() throws InstrCommException {
		// The end time is always pushed to the maximum. The start time is only replaced when
		// logging is not time-gated, because a gated start keeps its user-set time.
		instrument.setDeploymentEndTime(instrument.getMaximumEndTime());

		if (!instrument.isTimeGated()) {
			instrument.setDeploymentStartTime(instrument.getTimeOrCurrent());
		}

		// A UV antifouling schedule may move the logging start time, so it runs before the dataset
		// name is built from that start time.
		if (instrument.isUVAntifoulingScheduledWithCurrentPowerOptions()) {
			instrument.setLoggingStartTimeForUVSchedule();
		}

		// ensures that the date and time set in the UI model is set in the instrument before it starts logging.
		if (resetsClockDateTimeOnPowerCycle()) {
			getInstrument().syncTimeToNow();
		}

		// The pending data format is committed before the dataset label is chosen.
		instrument.setDataFormat(instrument.getNewDataFormat());
		Gen4ClientModel gen4Instrument = (Gen4ClientModel) instrument;
		String suggestedFilename = FilenameUtils.getSuggestedFilenameForStartTime(gen4Instrument.getSerialID(),
				gen4Instrument.getLoggingStartTime(), gen4Instrument.getOffsetFromUtc());
		// The suggested name is made unique against the logger's existing dataset names, so a new
		// dataset never reuses one.
		gen4Instrument.setDatasetLabel(FilenameUtils.getNextAvailableDatasetName(
				suggestedFilename, gen4Instrument.getDatasetNames()));
	}

	private Gen4ClientModel getInstrument() {
		return (Gen4ClientModel) this.instrument;
	}

	private boolean resetsClockDateTimeOnPowerCycle() {
		return getInstrument().isGeneration4Sensor();
	}
}
