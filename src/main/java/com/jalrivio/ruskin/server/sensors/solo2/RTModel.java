package com.jalrivio.ruskin.server.sensors.solo2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.sensors.GenericSensorModel;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.Map;

public class RTModel extends GenericSensorModel {

	/**
	 * Creates a new Solo2 instrument.
	 * 
	 * @param _transport
	 *            The transport for this instrument.
	 */
	public RTModel(ITransport _transport, Map<String, String> id) {
		super(_transport, id);
	}

	/**
	 * Writes the description into instrument's memory. If the new data format
	 * is not NONE the generic write is used, otherwise only the streaming,
	 * period, baud and channel details are written.
	 * 
	 * @param newDescription
	 *            the new instrument description to write.
	 * @return true if the operation succeeded, else false
	 * @throws InstrCommException
	 * @throws RBRIllegalArgumentException
	 */
	@Override
	public boolean writeDescriptionToLogger(L2Description newDescription) throws InstrCommException, RBRIllegalArgumentException {
		// Change the memory format if it differs from the requested one.
		if(!description.getDataFormat().equals(newDescription.getNewDataFormat()) || !description.getNewDataFormat().equals(newDescription.getNewDataFormat())) {
			setNewMemoryFormat(newDescription.getNewDataFormat());
		}
		// Any format other than NONE uses the generic write. Only NONE continues below with the
		// streaming-only write.
		if(!newDescription.getNewDataFormat().equals(L2DataFormat.NONE)) {
			return super.writeDescriptionToLogger(newDescription);
		} // Operation Begins.
		// From here on, streamed data is ignored until the operation ends, whether it succeeds,
		// returns false or throws.
		lockOff();
		// Ignore streamed data while writing.
		streamer.setIgnoreStreamedData(true);
		try {
		// Write the streaming details.
		if(!setStreamingDetails(newDescription)) {
			return false;
		}
		// Setting bauds and period
		// Write Sequence, whether we have to change first, the period before
		// the bauds or vice verse.
		if(isPeriodToFastForBaud(newDescription)) {
			if(!changeBaudBeforePeriod(newDescription)) {
				return false;
			}
		} else { // !isPeriodToFastForBaud(newDescription)
			if(!changePeriodBeforeBaud(newDescription)) {
				return false;
			}
		}
		// Purging of RX stream and clearing of the streaming data buffer
		// is done for safety precaution. Maybe something could have left
		// in the both streams.
		synchronized (commandhandler) {
			commandhandler.purgeRX();
			commandhandler.getStreamingBuffer().clear();
		}
		// The lock is set only after the period and baud writes and the buffer purge have
		// succeeded.
		instrumentLock.setLocked(true);
		// Channel details are only written while the logger is not enabled.
		if(!getInstrumentState().isEnabled() && !setChannelDetails(newDescription)) {
			return false;
		}
		streamer.clearStreamingBuffer();
		// If the time length is unknown make a time check.
		if(initializeConnectionTime) {
			// Resetting streamer duration time so it counts from when we
			// write and not since the connection was created.
			streamer.setLastNowDate(TimeUtils.getMinimumLoggerTime());
			initializeConnectionTime();
		}
		// Ending operation.
		return true;
		} finally {
			streamer.setIgnoreStreamedData(false);
		}
	}

	/**
	 * Writes the factory description to the instrument.
	 * 
	 * @param newfactoryDescription
	 *            the new factory description to write.
	 * @return true if the operation succeeded, else false or exception from
	 *         setIDParameters, setChannels, setAveragePermission,
	 *         setBurstPermission, setTidePermission, setWavePermission,
	 *         setExternalDetails, setUserPeriodLimit and
	 *         setSerialConnectionSpeed
	 */
	@Override
	public boolean writeFactoryDescriptionToLogger(L2Description newfactoryDescription) throws InstrCommException, RBRIllegalArgumentException {
		// Write Sequence
		// 1. setIDParameters
		// 2. setChannels
		// 3. setAveragePermission
		// 4. setBurstPermission
		// 5. setTidePermission
		// 6. setWavePermission
		// 7. setExternalDetails
		// 8. setUserPeriodLimit
		// 9. setSerialConnectionSpeed (if the instrument has serial)
		if(!setIDParameters(newfactoryDescription)) {
			return false;
		}
		if(!setChannels(newfactoryDescription)) {
			return false;
		}
		if(!setAveragePermission(newfactoryDescription)) {
			return false;
		}
		if(!setBurstPermission(newfactoryDescription)) {
			return false;
		}
		if(!setTidePermission(newfactoryDescription)) {
			return false;
		}
		if(!setWavePermission(newfactoryDescription)) {
			return false;
		}
		if(!setExternalDetails(newfactoryDescription)) {
			return false;
		}
		if(!setUserPeriodLimit(newfactoryDescription)) {
			return false;
		}
		if(description.hasSerial() && !setSerialConnectionSpeed(newfactoryDescription)) {
			return false;
		}
		// The lock is turned on only after all factory steps succeed. Any failure returns early
		// with the lock left off.
		lockOn();
		return true;
	}

	protected void readFeatures() throws InstrCommException {
		readContinuousDetails();
		readTideDetails();
		readWaveDetails();
	}

	@Override
	protected void startFEInterrogation() {
		if(moduleInterrogationThread == null || !moduleInterrogationThread.isInterrogatingFEModules()) {
			moduleInterrogationThread = new ModuleInterrogationThread(this, getPort(), getCommandHandler(), serverLoggerModel.getFSM());
			moduleInterrogationThread.start();
		}
	}

	/**
	 * @see com.jalrivio.ruskin.server.sensors.GenericSensorModel#enterBSLMode(java.lang.String, java.lang.String, int)
	 */
	@Override
	public boolean enterBSLMode(String fwVersion, String l2FlashString, int firmwareType) throws InstrCommException {
		// USB goes through the explicit "#bsl" command after stopping the logger, and serial
		// defers to the superclass. Any other link does nothing and reports success.
		switch (Link.getLink(description.getLink())) {
		case USB:
			// Stop the logger.
			stopLogger();
			return enterBSLMode("#bsl", getBSLMap(l2FlashString, firmwareType, fwVersion));
		case SERIAL:
			return super.enterBSLMode(fwVersion, l2FlashString, firmwareType);
		default:
			return true;
		}
	}

	/**
	 * Sends Stop command if logger is enabled to make sure it is stopped.
	 * 
	 * @throws InstrCommException
	 *             If the stop command failed.
	 */
	private void stopLogger() throws InstrCommException {
		// The check of the enabled state and the stop command run under the command handler lock,
		// so no other command can interleave between them.
		synchronized (getCommandHandler()) {
			if(getInstrumentState().isEnabled()) {
				String response = getCommandHandler().readValueFromLogger("stop", "(.*)\r\n", getCommandHandler().getGeneralTimeout());
				getCommandHandler().parseValueFromResponse("stop", response);
			}
		}

	}

}
