/*
 * Presents an MLM's settings to the UI by reading each value from the hardware model on first
 * request and caching it in the inherited field, so later calls skip the hardware. A cached value
 * is re-read only while it is null, so a null from the hardware is asked for again on the next
 * call. The setters change only the cached timeouts and never write to the hardware. Sleep status
 * is held locally and notifies instrument change listeners when it moves to any state but
 * sleeping.
 */
package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;

public class UIMLMModel extends AbstractMLMModel {
	private HWMLMModel hardwareModel = null;

	private SleepStatus instrumentSleepStatus;

	/**
	 * Package-private, so instances are created from within this package around an existing
	 * hardware model.
	 */
	UIMLMModel(HWMLMModel hardwareModel) {
		this.hardwareModel = hardwareModel;
	}

	public FirmwareVersion getFirmwareVersion() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		if (firmwareVersion == null) {
			firmwareVersion = hardwareModel.getFirmwareVersion();
		}
		return firmwareVersion;
	}

	public Integer getHEMBaud() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		if (hemBaud == null) {
			hemBaud = hardwareModel.getHEMBaud();
		}
		return hemBaud;
	}

	public Double getHEMChannelTimeout() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		if (hemChannelTimeout == null) {
			hemChannelTimeout = hardwareModel.getHEMChannelTimeout();
		}
		return hemChannelTimeout;
	}

	public HEMDescription getHEMDetails() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		if (mlmDescription == null) {
			mlmDescription = hardwareModel.getHEMDetails();
		}
		return mlmDescription;
	}

	public Double getHEMSleepTimeout() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		if (hemSleepTimeout == null) {
			hemSleepTimeout = hardwareModel.getHEMSleepTimeout();
		}
		return hemSleepTimeout;
	}

	public String getModel() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		if (model == null) {
			model = hardwareModel.getModel();
		}
		return model;
	}

	public String getSerialID() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		if (serialID == null) {
			serialID = hardwareModel.getSerialID();
		}
		return serialID;
	}

	public SleepStatus getSleepStatus() {
		// A status never set reads as UNSURE, and that default is then stored.
		if (instrumentSleepStatus == null)
			instrumentSleepStatus = SleepStatus.UNSURE;
		return instrumentSleepStatus;
	}

	public Integer[] getSSMChannels() throws RBRFatalException,
			RBRErrorException, RBRWarningException {
		// Not cached: each call goes to the hardware model, as does isHardwareConnected.
		return this.hardwareModel.getSSMChannels();
	}

	public boolean isHardwareConnected() throws RBRFatalException,
			RBRWarningException, RBRErrorException {
		return hardwareModel.isHardwareConnected();
	}

	public boolean isSimulated() throws RBRFatalException, RBRErrorException,
			RBRWarningException {
		if (isSimulated == null) {
			isSimulated = hardwareModel.isSimulated();
		}
		return isSimulated;
	}

	public void setHEMChannelTimeout(Double hemChannelTimeout)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Only the cached value changes; the next getter returns it, and passing null makes the
		// getter read the hardware again.
		this.hemChannelTimeout = hemChannelTimeout;
	}

	public void setHEMSleepTimeout(Double hemSleepTimeout)
			throws RBRFatalException, RBRErrorException, RBRWarningException {
		this.hemSleepTimeout = hemSleepTimeout;
	}

	public void setSleepStatus(SleepStatus sleepStatus) {
		this.instrumentSleepStatus = sleepStatus;
		// sleepStatus must not be null, since equals is called on it; a move to SLEEPING is stored
		// without notifying listeners.
		if (!sleepStatus.equals(SleepStatus.SLEEPING)) {
			notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		}

	}

}
