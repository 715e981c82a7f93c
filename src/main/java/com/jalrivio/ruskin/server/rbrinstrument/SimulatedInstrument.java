/*
 * Simulates a connected logger by keeping its configuration in an L2Description field: getters
 * read from it and setters write into it instead of exchanging commands over the transport.
 * Logging state lives in a separate L2State field that only setLoggingEnabled changes. An
 * L2ServerModel built around this instance gets instrumentFound and initialize from initialise,
 * instrumentLost from shutdown, and every time write through its FSM, so initialise should run
 * before anything relies on the server side.
 */
package com.jalrivio.ruskin.server.rbrinstrument;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2ServerModel;
import com.jalrivio.ruskin.server.sensors.StreamingData;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SimulatedInstrument implements ICoreInstrument, IProtocol {


	/**
	 * Starts as DISABLED in the constructor, is returned by getInstrumentState, and is reassigned
	 * only by setLoggingEnabled.
	 */
	private L2State state;
	private static final Logger LOG = Logger.getLogger(SimulatedInstrument.class);

	protected L2Description description;
	protected ITransport transport;
	protected L2ServerModel server;
	/**
	 * Gains one entry for every calibration applied through setCalibrationCoefficients and is
	 * never cleared here.
	 */
	private final ArrayList<IL2Calibration> calibrationList = new ArrayList<>();

	protected ClockSync syncType;

	public SimulatedInstrument(L2Description description, ITransport transport) {
		this.syncType = ClockSync.LOCAL;
		this.state = L2State.DISABLED;
		this.description = description.copy();
		this.transport = transport;

		// Built last so that the description, transport and sync type are already set when the
		// server model receives this instance.
		this.server = new L2ServerModel(this);
	}

	/**
	 * Builds an array parallel to the measured channels, so slot i holds channel i's calibration;
	 * with no measured channels the result is an empty array.
	 */
	public IL2Calibration[] getCalibrationCoefficients() throws InstrCommException {
		L2RuskinChannel[] measuredChannels = description.getMeasuredChannels();
		IL2Calibration[] hc = new IL2Calibration[measuredChannels.length];

		for (int i = 0; i < hc.length; i++)
			hc[i] = measuredChannels[i].getCalibration();

		return hc;
	}

	@Override
	public L2Description getDescription() {
		return description;
	}

	@Override
	public String getFirmwareString() {
		return description.getFirmwareString();
	}

	@Override
	public FirmwareType getFirmwareType() {
		return description.getFirmwareType();
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		return description.getFirmwareVersion();
	}

	public L2RuskinChannel[] getInstrumentChannels() {
        return description.getMeasuredChannels();
    }

	@Override
	public String getInstrumentName() {
		return description.getInstrumentName();
	}

	@Override
	public L2State getInstrumentState() throws InstrCommException {
		return state;
	}
	@Override
	public Link getLink(){
		return Link.getLink(description.getLink());
	}

	public long getLoggingEndTime() throws InstrCommException {
		return description.getLoggingEndTime();
	}

	public Integer getLoggingSamplingPeriod() throws InstrCommException {
		return description.getLoggingSamplingPeriod();
	}

	public long getLoggingStartTime() throws InstrCommException {
		return description.getLoggingStartTime();
	}

	public Long getMemoryCapacity() {
		return description.getMemoryCapacity();
	}

	/**
	 * getMemoryUsed is not overridden here, so the interface default of 0 applies and free memory
	 * equals the full capacity.
	 */
	public Long getMemoryFree() throws InstrCommException {
		return getMemoryCapacity() - getMemoryUsed();
	}

    @Override
    public int getMemoryHeaderLength() {
        return description.getMemoryHeaderLength();
    }

	@Override
	public String getModel() {
		return description.getModelName();
	}

	@Override
	public int getNumberOfInstrumentChannels() {
        return description.getMeasuredChannels().length;
    }

	@Override
	public String getPort(){
		return transport.getName();
	}

	@Override
	public int getSerialConnectionSpeed() {
		return description.getSerialConnectionSpeed();
	}

	@Override
	public String getSerialID() {
		return description.getSerialID();
	}

	@Override
	public String getServiceName() {
		return description.getServiceName();
	}

	@Override
	public ITransport getTransport() {
		return transport;
	}

	public Boolean getWakeupFirst() {
		return false;
	}

	@Override
	public int getWifiConnectionSpeed() {
		return description.getWifiConnectionSpeed();
	}

	public boolean hasAveraging() {
		return description.hasAveraging();
	}

	/**
	 * Waits one second between announcing the instrument and initialising the server model;
	 * failures from either step are logged and not rethrown, so callers cannot tell whether
	 * initialisation completed.
	 */
	@Override
	public void initialise() {
		try {
			this.server.instrumentFound();
			Thread.sleep(1000);
			this.server.initialize();
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
		} catch (InterruptedException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public boolean isDeveloperVersion() {
        return description.isDeveloperVersion();
    }

	@Override
	public boolean isSimulated() {
		return true;
	}

	@Override
	public boolean isSupported() {
        // A firmware version equal to the minimum for its type counts as supported; only a
        // strictly older version fails.
        return !description.getFirmwareVersion().isOlderThan(description.getFirmwareType().getMinimumSupportedVersion());
	}

	public boolean isUploadEnabled() {
        return false;
    }

	@Override
    public boolean isVirgin(){
		// An instrument with no measured channels is treated as unconfigured.
		if(description.getMeasuredChannels().length == 0)
			return true;
		return false;
	}

	@Override
	public Map<String, String> readPowerStatusInformation() throws InstrCommException {
		Map<String, String> m = new HashMap<>();
		m.put("source", description.getPowerSource().toString());
		m.put("int", String.valueOf(description.getInternalPower()));
		m.put("ext", String.valueOf(description.getExternalPower()));

		return m;
	}

	@Override
	public void reboot() throws InstrCommException {}

	/**
	 * Readings are numbered from 1 over all channels in the description, so three channels produce
	 * readings 1, 2 and 3, each taken from StreamingData.
	 */
	@Override
	public Sample sampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
		Sample s = new Sample();
		s.setTimestamp(System.currentTimeMillis());
		int i = 1;
		for (L2RuskinChannel lc : this.getDescription().getChannels()) {
            s.setReading(i++, StreamingData.getSample(lc));
        }
		return s;
	}

	/**
	 * Each incoming calibration is rebuilt as an L2GenericCalibration stamped with the current
	 * time. Channel indices are 1-based: index 1 lands in array slot 0, and an index of 0 or one
	 * above the channel count throws. The description is marked calibrated even when the array is
	 * empty.
	 */
	@Override
	public boolean setCalibrationCoefficients(IL2Calibration[] newCalibrations) throws InstrCommException {
		L2RuskinChannel[] measuredChannels = description.getChannels();

		for (IL2Calibration newCalibration : newCalibrations) {
			IL2Calibration i = new L2GenericCalibration(System.currentTimeMillis(), newCalibration.getCoreCoefficients(), newCalibration.getCorrectionCoefficients(), newCalibration.getCorrectionChannelIndices(), newCalibration.getEquation(), newCalibration.getChannelIndex());
			measuredChannels[i.getChannelIndex() -1].setCalibration(i);
			i.setIsCalibrated(true);
			this.calibrationList.add(i);
		}
		this.description.setIsCalibrated(true);
		return true;
	}

	public boolean setCalibrationDefaults(IL2Calibration[] channels) throws InstrCommException {
		return false;
	}

	/**
	 * getTime is not overridden, so the start time is compared with the PC clock. A start already
	 * in the past gives "logging"; a start at or after now, for example one second ahead, gives
	 * "pending". Disabling always gives "stopped".
	 */
	@Override
	public void setLoggingEnabled(boolean enable) throws InstrCommException {
		if(enable){
			if(getLoggingStartTime() < getTime()){
				this.state = L2State.getState("logging");
			}else if(getLoggingStartTime() >= getTime())
				this.state = L2State.getState("pending");
		}else{
			this.state = L2State.getState("stopped");
		}

	}

	/**
	 * Writes the deployment end time, while getLoggingEndTime reads the logging end time from the
	 * description.
	 */
	public boolean setLoggingEndTime(long endTime) {
		description.setDeploymentEndTime(endTime);
		return true;
	}

	public boolean setLoggingSamplingPeriod(int seconds) {
		description.setLoggingSamplingPeriod(seconds);
		return true;
	}

	/**
	 * Writes the deployment start time, which is not the field that getLoggingStartTime reads.
	 */
	public boolean setLoggingStartTime(long startTime) {
		description.setDeploymentStartTime(startTime);
		return true;
	}

	@Override
	public boolean setOutputFormat(L2OutputFormat outputFormat)
			throws InstrCommException {
		description.setOutputFormat(outputFormat);
		return true;
	}

	@Override
	public boolean setSerialConnectionSpeed(int baud)
			throws InstrCommException, RBRIllegalArgumentException {
		description.setSerialConnectionSpeed(baud);
		return true;
	}

	/**
	 * The time goes to the server model's FSM rather than the description, so getTime still
	 * reports the PC clock.
	 */
	@Override
	public boolean setTime(long currentTime) throws RBRIllegalArgumentException, InstrCommException {
		server.getFSM().setTime(currentTime);
		return true;
	}

	@Override
	public void shutdown() {
		this.server.instrumentLost();
		LOG.info("Shutdown called (but not really doing anything)");
	}

	/**
	 * Stores the requested sync type, then sets the time to the PC clock whatever type was
	 * requested, so every ClockSync value produces the same time.
	 */
	@Override
	public boolean syncTime(ClockSync desiredSyncType) throws RBRIllegalArgumentException, InstrCommException {
		LOG.info("Sync time: "+desiredSyncType.name());
		syncType = desiredSyncType;
		return this.setTime(System.currentTimeMillis());
	}

	@Override
	public void tearDownUI() {
		this.server.tearDownUI();
	}

	/**
	 * Statuses follow the order of getChannels, one entry per channel, measured or not.
	 */
	@Override
	public int[] updateChannelStatus() throws InstrCommException {
		int[] statuses = new int[description.getChannels().length];

		for (int i = 0; i < statuses.length; i++) {
            statuses[i] = description.getChannels()[i].getStatusBits();
        }

		return statuses;
	}

	@Override
	public void updateParameters(L2Parameters parameters) {
		this.description.setParameters(parameters);
	}

	/**
	 * Replaces the held description with the caller's object itself, so any later setter here
	 * changes that object and the caller sees the change.
	 */
	@Override
	public boolean writeDescriptionToLogger(L2Description description)
			throws RBRIllegalArgumentException, InstrCommException {
		this.description = description;
		return true;
	}

	/**
	 * Returns true without storing the factory description or changing any state.
	 */
	@Override
	public boolean writeFactoryDescriptionToLogger(
			L2Description factoryDescription) throws InstrCommException,
			RBRIllegalArgumentException {
		return true;
	}

}
