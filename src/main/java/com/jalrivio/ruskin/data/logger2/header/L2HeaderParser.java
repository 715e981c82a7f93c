/*
 * Chooses a header format from the first byte of a downloaded buffer and forwards most queries to
 * that format's parser. A first byte of 0 selects L2HeaderFormat0 and 1 selects L2HeaderFormat1.
 * An empty buffer or any other value throws IllegalArgumentException, so a constructed object
 * always holds a parser. getSamplingMode is its one piece of logic, ranking the format's feature
 * flags into a single mode.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

public class L2HeaderParser implements IHeaderParser {

	public L2HeaderParser(byte[] memory) {
		if (memory.length < 1)
		{
			throw new IllegalArgumentException(
					"Ruskin cannot determine the type of parser to use without valid data.  The data buffer provided is empty.");
		}

		// The whole buffer, including this byte, goes to the format parser. For format 1, the same
		// byte is the metadata section type that L2HeaderFormat1 checks again.
		type = parseType(memory[0]).intValue();
		switch (type) {
		case 0:
			headerParser = new L2HeaderFormat0(memory);
			break;
		case 1:
			headerParser = new L2HeaderFormat1(memory);
			break;
		default:
			throw new IllegalArgumentException(
					"Ruskin could not determine a header type based on the provided data.  "
							+ "Either the data is not from an instrument download, or it "
							+ "could be mobile formatted data and missing the required headers "
							+ "to reconstruct an RSK file.");
		}
	}

	/**
	 * Java runs field initializers before the constructor body, even though these fields are
	 * declared below it. The constructor's assignments are therefore not overwritten with 0 and
	 * null.
	 */
	private int type = 0;

	private IL2HeaderFormat headerParser;

	@Override
	public Double getBurstingAltitude()
	{
		return headerParser.getBurstingAltitude();
	}

	@Override
	public Integer getBurstingCount()
	{
		return headerParser.getBurstingCount();
	}

	@Override
	public Integer getBurstingInterval()
	{
		return headerParser.getBurstingInterval();
	}

	@Override
	public L2RuskinChannel[] getChannels()
	{
		// For format 1, the channel arrays come from its channel section parser.
		return headerParser.getChannels();
	}

	public L2RuskinChannel[] getDerivedChannels()
	{
		return headerParser.getDerivedChannels();
	}

	@Override
	public DirectionalSamplingSchedule getDirectionalSamplingInformation()
	{
		return headerParser.getDirectionalSamplingInformation();
	}

	@Override
	public long getEndTime()
	{
		return headerParser.getEndTime();
	}

	public Integer getFetchPowerOffDelay(){
		return headerParser.getFetchPowerOffDelay();
	}

	@Override
	public FirmwareType getFirmwareType()
	{
		return headerParser.getFirmwareType();
	}

	@Override
	public FirmwareVersion getFirmwareVersion()
	{
		return headerParser.getFirmwareVersion();
	}

	@Override
	public Integer getHeaderLength()
	{
		return headerParser == null ? null : headerParser.getHeaderLength();
	}

	@Override
	public int getHeaderType() {
		// getHeaderType and getType both return the first-byte format code, which can only be 0 or
		// 1.
		return type;
	}

	@Override
	public double getHeaderVersion()
	{
		return headerParser.getVersion();
	}

	@Override
	public long getLoggerTime()
	{
		return headerParser.getLoggerTime();
	}

	public L2RuskinChannel[] getMeasuredChannels()
	{
		return headerParser.getMeasuredChannels();
	}

	@Override
	public String getModel()
	{
		// For format 1, the model text depends on how many measured channels are visible.
		return headerParser.getModel();
	}

	@Override
	public L2Parameters getParameters()
	{
		return headerParser.getParameters();
	}

	@Override
	public ParosCalibration[] getParosCalibrations()
	{
		return headerParser.getParosCalibrations();
	}

	@Override
	public RegimesSamplingSchedule getRegimesInformation()
	{
		return headerParser.getRegimesInformation();
	}

	@Override
	public SamplingMode getSamplingMode()
	{
		// Modes are tried in a fixed priority: waves, tides, bursting, averaging, enabled regimes,
		// directional sampling, then continuous. With both waves and bursting enabled, the result
		// is WAVE.
		if (isWavesEnabled())
		{
			return SamplingMode.WAVE;
		}
		else if (isTidesEnabled())
		{
			return SamplingMode.TIDE;
		}
		else if (isBurstingEnabled())
		{
			return SamplingMode.BURST;
		}
		else if (isAveragingEnabled())
		{
			return SamplingMode.AVERAGE;
		}
		else if (getRegimesInformation() != null
				&& getRegimesInformation().isEnabled())
		{
			return SamplingMode.REGIMES;
		}
		else if (getDirectionalSamplingInformation() != null
				&& getDirectionalSamplingInformation()
						.hasDirectionalSampling())
		{
			return SamplingMode.DDSAMPLING;
		}
		else
		{
			return SamplingMode.CONTINUOUS;
		}
	}

	@Override
	public Integer getSamplingPeriod()
	{
		return headerParser.getSamplingPeriod();
	}

	@Override
	public Integer getSerial()
	{
		return headerParser.getSerial();
	}

	@Override
	public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
		return headerParser.getSerialAuxiliarySettings();
	}

	@Override
	public L2SerialMode getSerialMode()
	{
		return headerParser.getSerialMode();
	}

	@Override
	public Integer getSimulatedSamplingPeriod()
	{
		// Zero is returned without asking the format parser, and isSimulationModeEnabled likewise
		// always reports false.
		return 0;
	}

	@Override
	public long getStartTime()
	{
		return headerParser.getStartTime();
	}

	@Override
	public L2ThresholdingInformation getThresholdingInformation()
	{
		return headerParser.getThresholdingInformation();
	}

	@Override
	public L2TwistActivationInformation getTwistActivationInformation()
	{
		return headerParser.getTwistActivationInformation();
	}

	public Integer getType()
	{
		return type;
	}

	@Override
	public boolean isAveragingEnabled()
	{
		return headerParser.isAveragingEnabled();
	}

	@Override
	public boolean isBurstingEnabled()
	{
		return headerParser.isBurstingEnabled();
	}

	@Override
	public boolean isCastDetectionEnabled()
	{
		return headerParser.isCastDetectionEnabled();
	}

	@Override
	public boolean isConfirmationEnabled()
	{
		return headerParser.isConfirmationEnabled();
	}

	@Override
	public boolean isDeveloperVersion()
	{
		return headerParser.isDeveloperVersion();
	}

	@Override
	public boolean isPromptEnabled()
	{
		return headerParser.isPromptEnabled();
	}

	@Override
	public boolean isSensorPowerAlwaysOn()
	{
		return headerParser.isSensorPowerAlwaysOn();
	}

	@Override
	public boolean isSerialStreamEnabled()
	{
		return headerParser.isSerialStreamEnabled();
	}

	@Override
	public boolean isSimulationModeEnabled() { return false; }

	@Override
	public boolean isTidesEnabled()
	{
		return headerParser.isTidesEnabled();
	}

	@Override
	public boolean isUSBStreamEnabled()
	{
		return headerParser.isUSBStreamEnabled();
	}

	@Override
	public boolean isValid()
	{
		return headerParser == null ? false : headerParser.isValid();
	}

	@Override
	public boolean isWavesEnabled()
	{
		return headerParser.isWavesEnabled();
	}

	private Long parseType(byte type) {
		// Masking the char-cast byte with 0xff reads it as unsigned, 0 to 255. A byte of -1 reads
		// as 255 and falls to the default branch of the constructor.
		return 0XffL & (char) type;
	}
}
