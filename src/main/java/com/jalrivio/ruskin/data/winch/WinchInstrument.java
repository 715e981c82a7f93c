package com.jalrivio.ruskin.data.winch;

import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.ITransport;

/**
 * The instrument that stands for a winch in the instrument views: it has the winch's model and
 * serial number and two channels, cable length (index 1) and velocity (index 2), read from the
 * winch's state. It has no transport and is not a logger, so logger commands are refused.
 */
public class WinchInstrument implements ICoreInstrument {

	private final Winch winch;
	private final L2Description description;

	public WinchInstrument(Winch winch) {
		this.winch = winch;
		this.description = new L2Description();
		// These are copied once: the description keeps the serial number and simulated flag from
		// construction, while getSerialID asks the winch each time.
		description.setSerialID(winch.getSerialNumber());
		description.setIsSimulated(winch.isSimulated());

		L2RuskinChannel length = new L2RuskinChannel("leng00");
		// Indices 1 and 2 must match the reading indices set in sampleAllChannels.
		length.setIndex(1);
		length.setCalibration(new L2GenericCalibration(new double[0]));
		L2RuskinChannel velocity = new L2RuskinChannel("velo00");
		velocity.setIndex(2);
		velocity.setCalibration(new L2GenericCalibration(new double[0]));
		// The channel order here is the order of the statuses returned by updateChannelStatus.
		description.setChannels(new L2RuskinChannel[] { length, velocity });
	}

	public Winch getWinch() {
		return winch;
	}

	public String getSerialID() {
		return winch.getSerialNumber();
	}

	@Override
	public String getModel() {
		return winch.getModel();
	}

	@Override
	public String getInstrumentName() {
		return winch.getModel();
	}

	@Override
	public L2Description getDescription() {
		return description;
	}

	@Override
	public boolean isConnected() {
		return winch.isConnected();
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean isDeveloperVersion() {
		return false;
	}

	/**
	 * @return null: the winch is reached over its own UDP link, not an instrument transport.
	 */
	@Override
	public ITransport getTransport() {
		return null;
	}

	/**
	 * A sample of the winch's current cable length (m) and velocity (m/s).
	 */
	@Override
	public Sample sampleAllChannels() {
		// Stamped with this computer's clock at sampling time; the winch has no clock, as setTime
		// shows.
		Sample sample = new Sample(System.currentTimeMillis());
		sample.setReading(1, winch.getPosition());
		sample.setReading(2, winch.getVelocity());
		return sample;
	}

	@Override
	public int[] updateChannelStatus() {
		L2RuskinChannel[] channels = description.getChannels();
		// One status per channel, read from the description's channels rather than from the winch.
		int[] statuses = new int[channels.length];
		for (int i = 0; i < statuses.length; i++) {
			statuses[i] = channels[i].getStatusBits();
		}
		return statuses;
	}

	/**
	 * The winch has no clock to set.
	 */
	@Override
	public boolean setTime(long currentTime) {
		return false;
	}

	@Override
	public boolean syncTime(ClockSync desiredSyncType) {
		// Reports failure for every sync type without contacting the winch.
		return false;
	}

	@Override
	public void shutdown() {
		// Shutting down the persona disconnects the winch itself.
		winch.disconnect();
	}

	@Override
	public void tearDownUI() {
		// The winch's pages are closed with the winch itself.
	}

	@Override
	public void reboot() throws InstrCommException {
		// Logger commands throw instead of returning false, so a caller sees which command the
		// winch refused.
		throw notALogger("reboot");
	}

	@Override
	public boolean setCalibrationCoefficients(IL2Calibration[] newCC) throws InstrCommException {
		throw notALogger("setCalibrationCoefficients");
	}

	@Override
	public void updateParameters(L2Parameters parameters) throws InstrCommException {
		throw notALogger("updateParameters");
	}

	@Override
	public boolean setSerialConnectionSpeed(int serialBaud) throws InstrCommException {
		throw notALogger("setSerialConnectionSpeed");
	}

	@Override
	public boolean setOutputFormat(L2OutputFormat outputFormat) throws InstrCommException {
		throw notALogger("setOutputFormat");
	}

	@Override
	public boolean writeFactoryDescriptionToLogger(L2Description description) throws InstrCommException {
		throw notALogger("writeFactoryDescriptionToLogger");
	}

	@Override
	public boolean writeDescriptionToLogger(L2Description description) throws InstrCommException {
		throw notALogger("writeDescriptionToLogger");
	}

	@Override
	public void setLoggingEnabled(boolean enabled) throws InstrCommException {
		throw notALogger("setLoggingEnabled");
	}

	private InstrCommException notALogger(String command) {
		// The message names the command and the winch's model, for example "reboot is not
		// available on the winch " followed by the model.
		return new InstrCommException(String.format("%s is not available on the winch %s", command, winch.getModel()));
	}
}
