package com.jalrivio.ruskin.server.solo2;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.util.Arrays;
import java.util.Map;

public class PhysicalSolo2rt extends PhysicalSolo2 {

	public PhysicalSolo2rt(final ITransport _transport) {
		super(_transport);

		if (getTransport() instanceof RS232Transport) {
			description.setLink(Link.SERIAL.toString());
		}

	}

	public PhysicalSolo2rt(final ITransport _transport, final Map<String, String> id) {
		super(_transport, id);

		if (getTransport() instanceof RS232Transport) {
			description.setSerialConnectionSpeed(getTransportBaud());
			description.setLink(Link.SERIAL.toString());
			description.setHasSerial(true);

		}
		description.setHasFastContinuous(true);
		description.setOutputFormat(L2OutputFormat.CALTEXT06);
		description.setSupportedOutputFormats(new L2OutputFormat[] { description.getOutputFormat() });
		description.setHasDataFormat(false);
		description.setDataFormat(L2DataFormat.NONE);
		description.setNewDataFormat(L2DataFormat.NONE);
		description.setSupportedDataFormats(new L2DataFormat[] { L2DataFormat.RAWBIN00, L2DataFormat.NONE });
		description.setHasRS232Streaming(true);
	}

	protected boolean changeBaudBeforePeriod(final L2Description uiDescription)
			throws InstrCommException, RBRIllegalArgumentException {
		// change baud first, then sampling period
		return (setSerialDetails(uiDescription) && setSampling(uiDescription));
	}

	protected boolean changePeriodBeforeBaud(final L2Description uiDescription)
			throws InstrCommException, RBRIllegalArgumentException {
		// change sampling period first, then baud
		// due to the way baud changes we need to ensure the connection actually comes back first
		try {
			// Both steps short-circuit: if the period change fails the baud is left untouched.
			return (setSampling(uiDescription) && setSerialDetails(uiDescription));
		}finally {
			// Blocks with no timeout until the link reports connected, even when a step threw;
			// interrupts are swallowed and the wait goes on.
			while (!isConnected()) {
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
				}
			}
		}
	}

	@Override
	public synchronized InstrumentState getInstrumentState() throws InstrCommException {
		// we are always enabled logging -- so return what we think
		lifecycle.setState(L2State.ENABLED_LOGGING);
		return lifecycle.getState();
	}

	/**
	 * Find the highest possible sampling rate for us to use at a particular BAUD rate.
	 * 
	 * Each sample is sent as a 10 byte value per channel, with a 2 byte delimiter
	 * between channels, plus 11 bytes of fixed overhead.
	 * 
	 * @param baudRate serial connection speed
	 * @return the fastest sub-second rate whose output fits within the baud rate, or one Hz
	 */
	private SubSecondPeriod getMinimumSamplingSpeedForBaud(final int baudRate) {

		SubSecondPeriod maximumSaplingRate = SubSecondPeriod.ONE_HZ;

		// Ten serial bit times per byte (start, eight data, stop), so 9600 baud gives 960 bytes
		// per second.
		final int maxBytesPerSecond = (baudRate / 10);

		// With 3 visible channels a sample is 3*10 + 2*2 + 11 = 45 bytes.
		final int bytesPerSample = ((getNumberOfInstrumentChannels() * 10) + ((getNumberOfInstrumentChannels() - 1) * 2) + 11);

		// Later rates overwrite earlier ones, so the result is the last fitting rate in list
		// order; if none fits it stays one Hz.
		for (final SubSecondPeriod rate : SubSecondPeriod.getFast16Rates()) {
			if (rate.getPeriod() < 1000) {
				final long bytesPerSecond = rate.getSamplesPerSecond() * bytesPerSample;
				// Strictly less than, so a rate that exactly fills the line is rejected.
				if (bytesPerSecond < maxBytesPerSecond) {
					maximumSaplingRate = rate;
				}
			}
		}
		return maximumSaplingRate;
	}

	@Override
	public int getNumberOfInstrumentChannels() {
		// Quiet and concealed channels are left out of the count, since only visible channels feed
		// the byte estimate above.
		return (int) Arrays.asList(description.getChannels()).stream().filter(c -> !c.isStatusQuiet() && !c.isStatusConcealed()).count();
	}

	protected boolean isPeriodToFastForBaud(final L2Description uiDescription) {
		// True when the fastest rate the current baud allows still has a longer period than the
		// requested one.
		if (getMinimumSamplingSpeedForBaud(description.getSerialConnectionSpeed()).getPeriod() > uiDescription.getLoggingSamplingPeriod()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void readDeployment() throws InstrCommException {
		// Does not have deployment
	}

	/**
	 * The cached streaming flag changes only after the instrument accepts the command.
	 */
	protected boolean setRS232StreamingEnabled(final boolean enable) throws InstrCommException {
		if (! writeStateToLogger("streamserial", enable, expectResponseFromSetCommands)) {
			return false;
		}

		description.setIsRS232StreamingEnabled(enable);
		return true;
	}

	@Override
	protected synchronized void setup() throws InstrCommException {

		// If routing through to factory code use the parent setup
		if (RuntimeOptions.isFactory()) {
			super.setup();
		} else {

			// Unsupported instruments are left completely unconfigured here.
			if (isSupported()) {
				// solo2rt also cares about streaming state
				// so make sure streaming is off in case something crashed and didn't turn it off prior.
				setRS232StreamingEnabled(false);
				// order matters
				readChannelInformation();
				readCalibrationInformation();
				readWaveDetails();
				readTideDetails();
				readSamplingDetails();
				readAltitudeDetails();
				readMemoryFormatInformation();
				checkFirmwareUpgradability();

				// turn on the lock monitor
				lockOn();

				// restart streaming
				streamer.setIgnoreStreamedData(false);
				// Streaming is turned on again only after the lock monitor is on and the streamer
				// accepts data again.
				setRS232StreamingEnabled(true);
			}
		}
	}

	@Override
	public boolean writeDescriptionToLogger(final L2Description uiDescription) throws InstrCommException, RBRIllegalArgumentException {
		// always turn off the lock monitor
		lockOff();

		// we are about to pause streaming, so inform streamer so it can interpret timeout errors correctly
		streamer.setIgnoreStreamedData(true);
		try {

		// channel details need to be written first as they
		// fix certain aspects of the devices configuration
		// (e.g. samples/latch)
		if (!setChannelDetails(uiDescription)) {
			// Returns with the lock monitor off; streamed data is accepted again on every return.
			return false;
		}

		/*
		 * Below IMPORTANT
		 * 
		 * order of operations is important below to
		 * ensure we don't try to set an illegal baud rate
		 * some sampling rates are not supported for some baud rates.
		 * Thus:
		 * 
		 * 1) If the requested sampling period is too fast for the
		 * current baud rate, change the baud rate first.
		 * 
		 * 2) Otherwise change the sampling period first,
		 * then the baud rate.
		 */
		if (isPeriodToFastForBaud(uiDescription)) {
			// Baud goes first so the faster period is never applied at a baud too slow to carry
			// it.
			if (!changeBaudBeforePeriod(uiDescription)) {
				return false;
			}
		} else {
			if (!changePeriodBeforeBaud(uiDescription)) {
				return false;
			}
		}

		// once baud changed wipe anything outstanding in buffer -- this will have baud changes outstanding.
		synchronized (commandhandler) {
			commandhandler.purgeRX();
			commandhandler.getStreamingBuffer().clear();
		}

		// Cleared after the handler buffers so no data from the old baud reaches the streamer.
		streamer.clearStreamingBuffer();

		// setup an informational representation of the session
		if (initializeConnectionTime) {
			// backup date
			streamer.setLastNowDate(TimeUtils.getMinimumLoggerTime());
			initializeConnectionTime();
		}

		// The lock monitor stays off after a write; it is turned on again in setup.
		return true;
		} finally {
			// restart streaming
			streamer.setIgnoreStreamedData(false);
		}
	}

}
