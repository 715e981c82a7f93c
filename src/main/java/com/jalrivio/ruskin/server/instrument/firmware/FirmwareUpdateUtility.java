/*
 * Serves as the base for firmware flashing strategies and as a factory that picks one from the
 * instrument, transport and image at hand. Each instance holds a percentage, a state string and
 * the last error. Every progress or state change posts an event through a fresh EventManager, and
 * construction itself posts the initial RUNNING state.
 */
package com.jalrivio.ruskin.server.instrument.firmware;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateProgressEvent;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateStatusEvent;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.io.IOException;

public abstract class FirmwareUpdateUtility {

	public static FirmwareUpdateUtility getUpdateUtility(FirmwareImage firmwareImage) {
		return new MSP43xFirmwareFlashUtility(firmwareImage);
	}
	
	public static FirmwareUpdateUtility getJtagUpdateUtility(FirmwareImage firmwareImage) {
		return new DSLiteFirmwareFlashUtility(firmwareImage);
	}
	
	public static FirmwareUpdateUtility getUpdateUtility(ITransport serialTransport, FirmwareImage firmwareImage) {

		// A missing transport, image or image description falls back to the MSP43x utility, which
		// finds its own transport through the BSL provider.
		if(serialTransport == null || firmwareImage == null || firmwareImage.getDescription() == null) {
			return getUpdateUtility(firmwareImage);
		}
		if(FirmwareService.isSTMFirmware(firmwareImage)) {
			return new STM32FirmwareFlashUtility(serialTransport, firmwareImage);
		}
		return new SerialFirmwareUpdater(serialTransport, firmwareImage);
	}
	
	public static FirmwareUpdateUtility getUpdateUtility(ICoreInstrument instrument, FirmwareImage firmwareImage) {
		
		if(instrument == null) {
			return getUpdateUtility(firmwareImage);
		}
		// The STM check runs before the description check, so an STM instrument gets the STM
		// utility even when the image has no description.
		if(instrument.getFirmwareType().isSTMFirmware() || instrument.getProcessor().isSTM32()) {
			return new STM32FirmwareFlashUtility(instrument, firmwareImage);
		}
		if (firmwareImage.getDescription() == null) {
			return getUpdateUtility(firmwareImage);
		}
		// Serial-linked instruments use their own transport. Every other link type falls through
		// to the MSP43x utility.
		if (instrument.getLink().isSerial()) {
			return new SerialFirmwareUpdater(instrument.getTransport(), firmwareImage);
		}
		return new MSP43xFirmwareFlashUtility(firmwareImage);
	}	
	
	/**
	 * Always builds a front-end module updater, whatever the instrument type, and passes the
	 * module address through unchanged.
	 */
	public static FirmwareUpdateUtility getUpdateUtility(ICoreInstrument instrument, int moduleAddress, FirmwareImage firmwareImage) {
		return new FEModuleFirmwareUpdater( instrument, moduleAddress, firmwareImage);
	}
		
	protected static final String ERROR_INSTRUMENT_IN_BSL_MODE = "The logger is in BSL mode now";
	
	protected int percentComplete;
	protected FirmwareImage firmwareImage;
	
	protected String error;
	
	protected String state = UpdateState.RUNNING;
	
	protected FirmwareUpdateUtility() {
		this(null);
	}
	
	/**
	 * The status event posted here carries this object before any subclass constructor has run its
	 * own field setup.
	 */
	protected FirmwareUpdateUtility(FirmwareImage firmwareImage) {
		percentComplete = 0;
		this.firmwareImage = firmwareImage;

		// Set state to notify client this events are occuring in the background
		updateStatus(state);
	}

	public abstract void flash() throws InterruptedException, IOException;
	
	public String getError() {
		return this.error;
	}
	
	protected FirmwareImage getFirmwareImage() {
		return this.firmwareImage;
	}

	public abstract String getFlashUtilityString() throws InterruptedException, IOException;

	public int getProgress() {
		return percentComplete;
	}
	
	public String getStatus() {
		return this.state;
	}

	/**
	 * Posts a progress event on every call, even when the value is unchanged, so callers that want
	 * fewer events compare with getProgress first.
	 */
	public void updateProgress(int progress) {
		this.percentComplete = progress;
		new EventManager().post(new FirmwareUpdateProgressEvent(this, percentComplete));
	}
	
	/**
	 * The state is assigned before posting, so a listener that calls getStatus sees the same value
	 * the event carries.
	 */
	protected void updateStatus(String status) {
		this.state = status;
		new EventManager().post(new FirmwareUpdateStatusEvent(this, state));
	}
	
}
