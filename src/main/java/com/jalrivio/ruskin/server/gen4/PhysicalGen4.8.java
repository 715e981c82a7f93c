package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadCancelledEvent;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.AggregateSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.ContinuousSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.gen4.command.CommandTransport;
import com.jalrivio.ruskin.server.gen4.command.ScheduleCommand;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentDownloader;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLock;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentStreamer;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentTransport;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.TransportService;
import com.jalrivio.ruskin.server.transports.TransportServiceManager;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class PhysicalGen4 implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener, CommandTransport, Gen4Commands {
	private static final Logger LOG = Logger.getLogger(PhysicalGen4.class);

	// Subsystems
	protected final InstrumentTransport transport = new InstrumentTransport();
	protected final InstrumentDownloader downloader = new InstrumentDownloader();
	protected final InstrumentStreamer streamer = new InstrumentStreamer();
	protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();
	protected final InstrumentLock instrumentLock = new InstrumentLock();

	private final EventManager eventManager = new EventManager(this);

	// General Information
	protected Gen4Description description;

	protected boolean expectResponseFromSetCommands = true;

	/**
	 * @return a list of available k-factors for use with this instrument
	 */
	private List<KFactor> getAvailableKFactors() {
		try {
			// The revision suffix is stripped, so "XYZrev3" looks up k-factors for "XYZ". A part
			// number without "rev" is used whole.
			String partNumber = this.description.getPartNumber().split("rev")[0];
			return DatabaseManager.getSingleton().getAvailableKFactorList(partNumber);
		} catch (DatabaseException e) {
			LOG.error(e.getMessage(), e);
		}
		// On a database error an empty immutable list is returned, not null.
		return List.of();
	}

	protected String containerKey = "NO_CONTAINER";

	private boolean updateConfigurations(List<Configuration> configurations) throws InstrCommException {
		boolean success = true;
		for (Configuration configuration : configurations) {
			// Short-circuit AND: after the first failure, the rest of the list is not sent at all,
			// and false is returned.
			success = success && updateConfiguration(configuration);
		}
		return success;
	}

	private boolean updateSchedule(SamplingSchedule newSchedule) throws InstrCommException {
		// The schedule currently on the instrument is looked up by managed id. Its list position
		// is captured before any removal, so the replacement lands in the same slot.
		final SamplingSchedule schedule = description.getSchedule(newSchedule.getManagedId());
		final int index = description.getIndexOrInsertionPoint(description.getSamplingSchedules(), schedule);

		// A label change cannot be applied in place. The old schedule is deleted on the instrument
		// and a new one is created. This path returns true without checking either command's
		// result.
		if (!schedule.getLabel().equals(newSchedule.getLabel())) {
			ScheduleCommand.delete(this, List.of(schedule.getLabel()), expectResponseFromSetCommands);
			description.removeSamplingSchedule(schedule);

			// When the instrument does not allow storage, the store flag is cleared to null before
			// sending, so the create command does not ask for memory storage.
			if (!description.isStorageAllowed()) {
				newSchedule.setStoreInMemory(null);
			}

			ScheduleCommand.create(this, newSchedule, expectResponseFromSetCommands);
			description.addSamplingSchedule(index, newSchedule);

			return true;
		}

		// If the mode changed, the whole new schedule is sent as is. Otherwise a per-mode helper
		// merges the details into a transfer object. Any mode without a case yields null and the
		// update reports failure.
		SamplingSchedule transferObj = (schedule.getMode() != newSchedule.getMode()) ? newSchedule : switch (newSchedule.getMode()) {
			case CONTINUOUS -> setContinuousSamplingDetails(
					(ContinuousSamplingSchedule) schedule,
					(ContinuousSamplingSchedule) newSchedule
			);
			case AGGREGATE -> updateAggregateSamplingDetails(
					(AggregateSamplingSchedule) schedule,
					(AggregateSamplingSchedule) newSchedule
			);
			case AVERAGING -> setAverageSamplingDetails(
					(AverageSamplingSchedule) schedule,
					(AverageSamplingSchedule) newSchedule
			);
			case BURST -> setBurstSamplingDetails(
					(BurstSamplingSchedule) schedule,
					(BurstSamplingSchedule) newSchedule
			);
			case TIDE -> setTideSamplingDetails(
					(TideSamplingSchedule) schedule,
					(TideSamplingSchedule) newSchedule
			);
			case WAVE -> setWaveSamplingDetails(
					(WaveSamplingSchedule) schedule,
					(WaveSamplingSchedule) newSchedule
			);
			case REGIMES -> setRegimesSamplingDetails(
					(Gen4RegimesSamplingSchedule) schedule,
					(Gen4RegimesSamplingSchedule) newSchedule
			);
			case DIRECTIONAL -> setDirectionalSamplingDetails(
					(DirectionalSamplingSchedule) schedule,
					(DirectionalSamplingSchedule) newSchedule
			);
			default -> null;
		};

		if (Objects.isNull(transferObj)) {
			return false;
		}

		if (!newSchedule.getChannelGroupLabels().equals(schedule.getChannelGroupLabels())) {
			// the channel group labels are different, so apply them to the new schedule object
			transferObj.setChannelGroups(newSchedule.getChannelGroups().isEmpty() ?
					List.of(new ChannelGroup("none")) :
					newSchedule.getChannelGroups()
			);
		}
		transferObj.setStream(newSchedule.getStream());

		// Storage is forced to null when not allowed. Otherwise the flag is copied only when it
		// differs from what the transfer object already carries.
		if (!this.description.isStorageAllowed()) {
			transferObj.setStoreInMemory(null);
		} else if (newSchedule.isStoredInMemory() != transferObj.isStoredInMemory()) {
			transferObj.setStoreInMemory(newSchedule.isStoredInMemory());
		}

		// The local description changes only after the instrument accepts the update. A rejected
		// update leaves the cached schedule list untouched.
		if (!ScheduleCommand.update(this, transferObj, expectResponseFromSetCommands)) {
			return false;
		}

		// if we were able to update the schedule, then that means that whatever was in
		// this slot has been removed.  remove it from the schedule list
		description.removeSamplingSchedule(schedule);

		// insert the current instrument schedule object into the given index
		description.addSamplingSchedule(index, newSchedule);

		return true;
	}

	private boolean updateSchedules(List<SamplingSchedule> schedules) throws InstrCommException {
		boolean success = true;
		for (SamplingSchedule schedule : schedules) {
			// As with configurations, the first failed schedule stops the remaining ones from
			// being applied to the instrument.
			success = success && updateSchedule(schedule);
		}
		return success;
	}

	private void startDownloadBase(final DownloadProperties props) throws InstrCommException, InstrMemoryEmptyException {
		throw new UnsupportedOperationException("Gen4 instruments require Gen4DownloadProperties");
	}

	/**
	 * Log some pertinent information about the instrument.
	 */
	private void logSupportedInstrumentInformationBase(Logger log) {
		Character tab = '\t';
		StringBuilder builder = new StringBuilder(4096);
		try {
			builder.append("\r\n");
			builder.append("^^^^^^^^^^^^^^^").append(" FOUND INSTRUMENT: ").append(getTransportName()).append("^^^^^^^^^^^^^^^").append("\r\n");
			builder.append("-- RUSKIN --").append("\r\n");
			builder.append(tab).append("VERSION: ").append(System.getProperty("Ruskin.fullversion")).append("\r\n");

			builder.append("-- LOGGER --").append("\r\n");

			builder.append(tab).append("MODEL: ").append(getModel()).append("\r\n");
			builder.append(tab).append("SERIAL: ").append(getSerialID()).append("\r\n");
			builder.append(tab).append("VERSION: ").append(getFirmwareVersion()).append("\r\n");
			builder.append(tab).append("CLOCK: ").append(TimeUtils.formatInstantWithOffset(getTime(), getOffsetFromUTC())).append("\r\n");
			builder.append(tab).append("STATE: ").append(getInstrumentState().getEnglishMessage()).append("\r\n");

			builder.append("-- MEMORY--").append("\r\n");
			builder.append(tab).append("USED: ").append(getMemoryUsed()).append("\r\n");

			builder.append("-- POWER --").append("\r\n");
			builder.append(tab).append("INTERNAL: ").append(String.valueOf(this.description.getInternalPower())).append("V").append("\r\n");
			builder.append(tab).append("EXTERNAL: ").append(String.valueOf(this.description.getExternalPower())).append("V").append("\r\n");

			builder.append("-- LINK --").append("\r\n");
			builder.append(tab).append("TYPE: ").append(this.description.getLink()).append("\r\n");

			builder.append("-- CHANNELS --").append("\r\n");
			L2RuskinChannel[] temp = this.description.getChannels();
			for (int i = 0; i < temp.length; i++) {
				builder.append(tab).append("CHANNEL ").append((i + 1)).append(" ").append(temp[i].getName()).append(" (").append(temp[i].getTypeKey()).append(")").append("\r\n");
			}

			builder.append("-- CALIBRATION --").append("\r\n");
			for (L2RuskinChannel channel : this.description.getChannels()) {
				IL2Calibration calibration = channel.getCalibration();
				StringBuilder coefString = new StringBuilder("DATE: ");
				coefString.append(TimeUtils.formatInstantForUTC(calibration.getCalibrationTime()));

				if (calibration.getCoreCoefficients() != null && calibration.getCoreCoefficients().length > 0) {
					for (int k = 0; k < calibration.getCoreCoefficients().length; k++) {
						coefString.append(", c").append(k).append(": ").append(calibration.getCoreCoefficients()[k]);
					}
				}
				if (calibration.getCorrectionCoefficients() != null && calibration.getCorrectionCoefficients().length > 0) {
					for (int k = 0; k < calibration.getCorrectionCoefficients().length; k++) {
						coefString.append(", x").append(k).append(": ").append(calibration.getCorrectionCoefficients()[k]);
					}
				}
				builder.append(tab).append("CHANNEL ").append(calibration.getChannelIndex()).append(": ").append(coefString.toString()).append("\r\n");

			}
			builder.append("^^^^^^^^^^^^^^^").append(" END OF LOGGER INFORMATION ").append("^^^^^^^^^^^^^^^").append("\r\n");
			log.info(builder.toString());

		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public void cancelDownload() {
		this.downloader.cancelDownload();
		// The cancel event is posted asynchronously after the downloader has been told to stop.
		EventManager.async(
				new DownloadCancelledEvent(this, description.getSerialID())
		);
	}

	/**
	 * Get the transport used by the instrument.
	 *
	 * @return the transport used by the instrument
	 */
	@Override
	public ITransport getTransport() {
		return transport.getTransport();
	}

	/**
	 * Get the last time that this instrument heard from its transport.
	 *
	 * @return the time the instrument last heard from its transport.
	 */
	@Override
	public long getLastHeardFrom() {
		return getTransport().getLastHeardFrom();
	}

	/**
	 * Get the last time that this instrument spoke to its transport.
	 *
	 * @return the time the instrument last spoke to its transport.
	 */
	@Override
	public long getLastSpokenTo() {
		return getTransport().getLastSpokenTo();
	}

	/**
	 * Get the {@link com.jalrivio.ruskin.server.portio.IPortIO} used by this instrument.
	 *
	 * @return {@link com.jalrivio.ruskin.server.portio.IPortIO} used by this instrument.
	 */
	public IPortIO getTransportIO() {
		return transport.getTransportIO();
	}

	public int getTransportBaud() {
		return transport.getTransportBaud();
	}

	public void setTransportBaud(int baud) throws IOException {
		transport.setTransportBaud(baud);
	}

	public TransportService getTransportService() {
		return transport.getTransportService();
	}

	/**
	 * Get the transport by which this instrument is communicating.
	 *
	 * @return the transport by which this instrument is communicating.
	 */
	@Override
	public String getTransportName() {
		return transport.getTransportName();
	}

	/**
	 * Get the name of the port to which the instrument is connected.
	 *
	 * @return the name of the port to which the instrument is connected
	 */
	@Override
	public String getPort() {
		return getTransportName();
	}

	/**
	 * Check if this instrument is connected via the network.
	 *
	 * @return true if this instrument is connected via the network
	 */
	@Override
	public boolean isConnectedViaNetwork() {
		return this.description.isConnectedViaNetwork();
	}

	@Override
	public String getSerialID() {
		return description.getSerialID();
	}

	@Override
	public String getModel() {
		return description.getModelName();
	}

	@Override
	public String getInstrumentName() {
		return description.getInstrumentName();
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

	@Override
	public boolean isDeveloperVersion() {
		return description.isDeveloperVersion();
	}

	@Override
	public L2Flavour getFlavour() {
		return description.getFlavour();
	}

	@Override
	public Model.Processor getProcessor() {
		return description.getProcessor();
	}

	@Override
	public int getMemoryHeaderLength() {
		return description.getMemoryHeaderLength();
	}

	@Override
	public int getSerialConnectionSpeed() {
		return description.getSerialConnectionSpeed();
	}

	@Override
	public int getWifiConnectionSpeed() {
		return description.getWifiConnectionSpeed();
	}

	@Override
	public boolean isVirgin() {
		// An instrument counts as virgin when it reports no measured channels or still carries the
		// default model.
		return description.getMeasuredChannels().length == 0 || this.description.getModel().equals(Model.DEFAULT);
	}

	@Override
	public long getMinimumTimeoutForDownload() {
		return 4000;
	}

	@Override
	public boolean isDownloading() {
		return downloader.isDownloading();
	}

	@Override
	public double getDownloadProgress() throws InstrCommException {
		return downloader.getDownloadProgress();
	}

	@Override
	public final int getDownloadSecondsRemaining() throws InstrCommException {
		return downloader.getDownloadSecondsRemaining();
	}

	@Override
	public boolean didDownloadFail() {
		return downloader.didDownloadFail();
	}

	@Override
	public boolean wasDownloadCanceled() {
		return downloader.wasDownloadCanceled();
	}

	@Override
	public String getDownloadFailureMessage() {
		return downloader.getDownloadFailureMessage();
	}

	@Override
	public void initializeDownloadBuffer() {
		downloader.initializeDownloadBuffer();
	}

	@Override
	public void stopDownload() {
		downloader.stopDownload();
	}

	@Override
	public void setDownloadFailed(String message) {
		downloader.setDownloadFailed(message);
	}

	@Override
	public final FixedLengthFIFO<Sample> getStreamingBuffer() {
		return this.streamer.getStreamingBuffer();
	}

	@Override
	public void clearStreamingBuffer() {
		this.streamer.clearStreamingBuffer();
	}

	@Override
	public boolean isErasingMemory() {
		return lifecycle.isErasingMemory();
	}

	@Override
	public String getErrorMessage() {
		return lifecycle.getErrorMessage();
	}

	@Override
	public String getContainerKey() {
		return containerKey;
	}

	protected boolean lockOff() throws InstrCommException {
		// no key yet: reading the time lets a key be generated
		if (instrumentLock.getLockKey() == 0) {
			getTime();
		}
		try {
			return unlock(instrumentLock.getLockKey());
		} catch (InstrCommException e) {
			LOG.error("Failed to unlock the device...trying again");
			getTime();
			return unlock(instrumentLock.getLockKey());
		}
	}

	/**
	 * Marks the instrument as locked and stops the lock monitor.
	 *
	 * @return returns true Always
	 */
	protected boolean lockOn() {
		instrumentLock.setLocked(true);
		instrumentLock.killMonitor();
		return true;
	}

	/**
	 * Computes the unlock key from the serial number and the logger time: the high word mixes the
	 * serial number with the CRC of the time, the low word mixes the time with the CRC of the serial number.
	 *
	 * @param date logger time
	 * @return the unlock key
	 */
	protected long computeKey(final long date) {
		// The logger time is cut to int. Values past Integer.MAX_VALUE seconds would wrap, but
		// only the low 16 bits and the CRC of these 4 bytes are used below.
		int secondsSinceYear2000 = (int) TimeUtils.getSecondsSinceLoggerEpoch(date);
		// This throws NumberFormatException if the serial ID is not a plain decimal integer that
		// fits in an int. The exception escapes to the caller of computeKey and updateLockKey.
		int serialNumber = Integer.parseInt(getSerialID());

		// The serial and the time are each turned into chars so that the CRC runs over the same
		// representation on both sides of the key.
		char[] serial = L2HexUtilities.intArrayToCharArray(new int[]{serialNumber});
		char[] time = L2HexUtilities.intArrayToCharArray(new int[]{secondsSinceYear2000});

		int serialCRC = CRC16CCITT.calculateCRC(serial);
		int timeCRC = CRC16CCITT.calculateCRC(time);


		// High word: top 16 bits of the serial number XOR the CRC of the time. Only bits 16-31 of
		// the serial take part here; the final mask keeps the XOR to 16 bits even if the CRC
		// helper returns a wider int.
		long MSW = (((serialNumber >> 16) & 0xFFFF) ^ timeCRC) & 0xFFFF;
		// Low word: bottom 16 bits of the seconds count XOR the CRC of the serial. For example,
		// with a seconds count of 0x00012345 only 0x2345 is mixed in, so two times 65536 seconds
		// apart differ only through the CRC in the high word.
		long LSW = ((secondsSinceYear2000 & 0xFFFF) ^ serialCRC) & 0xFFFF;

		// Both words are masked to 16 bits, so this addition cannot carry and acts like an OR. The
		// result always lies in 0..0xFFFFFFFF and is never negative, even when the high bit of MSW
		// is set.
		return (MSW << 16) + LSW;
	}

	protected void killLockMonitor() {
		instrumentLock.killMonitor();
	}

	protected void resetLockMonitor() {
		instrumentLock.restartTimeout();
	}

	protected void throwAwayKey() {
		instrumentLock.throwAwayKey();
	}

	protected void resetLock() {
		instrumentLock.resetLock();
	}

	protected void updateLockKey() {
		// This uses the last "now" time seen by the streamer, not the PC clock, so the key matches
		// the instrument's own notion of time.
		updateLockKey(this.streamer.getLastNowDate());
	}

	protected void updateLockKey(long time) {
		// The key is computed from logger-local time, so the epoch time is converted with the
		// instrument's UTC offset first. Using the raw epoch would give a key the instrument
		// rejects.
		instrumentLock.setLockKey(computeKey(epochToLogger(time)));
	}

	protected long epochToLogger(long time) {
		return TimeUtils.epochToLogger(time, description.getParameters().getOffsetFromUTC());
	}

	protected long loggerToEpoch(long time) {
		return TimeUtils.loggerToEpoch(time, description.getParameters().getOffsetFromUTC().doubleValue());
	}

	protected double getOffsetFromUTC() {
		return this.description.getParameters().getOffsetFromUTC();
	}

	/**
	 * Initialise this instrument.
	 */
	@Override
	public void initialise() {
		lifecycle.setInitialising(true);
		try {
			LOG.info("Instrument: " + description.getModelName() + " " + getFirmwareString() + " "
					+ description.getSerialID() + " connected");

			getTransportService().addTransportControl(this);

			getServer().instrumentFound();

			if (isSupported()) {
				setup();        // Sub-classed processing
				// Initialising is cleared before the server is initialised, so that step sees the
				// instrument as ready. Line 610 clears it again for the paths that skip this
				// branch.
				lifecycle.setInitialising(false);
				getServer().initialize();
			}
			logLoggerInformation();
		} catch (InstrCommException | RuntimeException e) {
			lifecycle.setErrorMessage(e.getMessage());
			LOG.error(lifecycle.getErrorMessage(), e);
			lifecycle.setFailToInterrogate(true);
			try {
				getServer().initialize();
			} catch (InstrCommException e1) {
				LOG.error(e1.getMessage(), e1);
			}
		}
		lifecycle.setInitialising(false);
		// This runs whether or not interrogation succeeded.
		uploadMissingSalesforceCalibrations();
	}

	// Upload any calibrations missing from Salesforce
	void uploadMissingSalesforceCalibrations() {
		// Uploads happen only in factory mode and never in developer mode. Only Salesforce
		// channels with no calibrations at all get the local calibration.
		if (!RuntimeOptions.isDeveloper() && RuntimeOptions.isFactory()) {
			try {
				SFInstrument sfInstrument = SalesforceManager.getSFDescription(description.getSerialID());
				for (SFChannel sfChannel : sfInstrument.getChannels()) {
					if (!sfChannel.getCalibrations().isEmpty()) {
						continue;
					}
					for (L2RuskinChannel channel : description.getChannels()) {
						if (sfChannel.getChannelIndex() == channel.getIndex()) {
							SFCalibration calibration = channel.getCalibration().toSFCalibration();
							calibration.setDateStoredInLogger(System.currentTimeMillis());
							SalesforceManager.addCalibration(sfInstrument, sfChannel, calibration);
							break;
						}
					}
				}
			} catch (Throwable t) {
				LOG.error(t.getMessage(), t);
			}
		}
	}

	@Override
	public void shutdown() {
		LOG.warn("Instrument shutdown");
		// Passthrough is exited first, while the transport is still usable. Disconnecting and
		// removing the transport come last because the earlier steps may still need it.
		exitPassthroughOnShutdown();
		lifecycle.setShutdown(true);
		eventManager.dispose();
		instrumentLock.shutdown();
		downloader.shutdown();
		shutdownInterrogationThread();
		getTransport().instrumentDisconnected();
		TransportServiceManager.remove(getTransport());
	}

	@Override
	public void tearDownUI() {
		getServer().tearDownUI();
	}

	@Override
	public void transitionTransportControl(String serialId) {
		// Control is captured or released depending on whether this instrument is the CPU and
		// whether the named serial is this instrument. Passthrough and interrogate states use
		// opposite actions for the same conditions.
		boolean isCpu = getTransportService().isCpu(getSerialID());
		switch (getTransportService().getState()) {
			case CONNECTED_PASSTHROUGH -> {
				if (isCpu && serialId.equals(getSerialID())) {
					captureTransportControl();
				} else if (!isCpu && !serialId.equals(getSerialID())) {
					releaseTransportControl();
				}
			}
			case CONNECTED_INTERROGATE -> {
				if (isCpu && serialId.equals(getSerialID())) {
					releaseTransportControl();
				} else if (!isCpu && !serialId.equals(getSerialID())) {
					captureTransportControl();
				}
			}
			default -> {
			}
		}
	}
}
