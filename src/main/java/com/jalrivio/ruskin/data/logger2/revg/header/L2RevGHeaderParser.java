/*
 * Chooses the header format from the first byte of a downloaded memory image and then forwards
 * every header query to that format's parser. Only type 0x01 is recognised, and any other type or
 * an empty buffer throws IllegalArgumentException from the constructor, so a built instance always
 * has a parser. Most getters simply delegate, boxing primitive results where the interface asks
 * for wrapper types. getSamplingMode is the one derived value: it checks the mode flags and
 * schedules in a fixed priority order.
 */
package com.jalrivio.ruskin.data.logger2.revg.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.header.IL2HeaderFormat;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

public class L2RevGHeaderParser implements IHeaderParser {	

	/**
	 * Unsigned value of the first buffer byte, kept for getHeaderType and getType.
	 */
	private int type = 0;
	
	private IL2HeaderFormat headerParser;
	
	public L2RevGHeaderParser(byte[] memory){
		
		// A zero-length buffer has no type byte to read, so it is rejected before memory[0] is
		// touched.
		if (memory.length < 1){
			throw new IllegalArgumentException("Ruskin cannot determine the type of parser to use without valid data.  The data buffer provided is empty.");
		}
		type = parseType(memory[0]).intValue();	
		
		switch (type){
		case 0x01:
			// The format parser takes the whole buffer, because its own metadata section also
			// starts at byte 0.
			headerParser = new L2RevGHeaderFormat1(memory);
			break;
		default:
			throw new IllegalArgumentException("Ruskin could not determine a header type based on the provided data.  Either the data is not from an instrument download, or it could be mobile formatted data and missing the required headers to reconstruct an RSK file.");
		}
	}
	
	@Override
	public Double getBurstingAltitude() {
		return headerParser.getBurstingAltitude();
	}

	@Override
	public Integer getBurstingCount() {
		return headerParser.getBurstingCount();
	}

	@Override
	public Integer getBurstingInterval() {
		return headerParser.getBurstingInterval();
	}

	@Override
	public L2RuskinChannel[] getChannels() {
		return headerParser.getChannels();
	}

	public L2RuskinChannel[] getDerivedChannels() {
		return headerParser.getDerivedChannels();
	}

	@Override
	public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
		return headerParser.getDirectionalSamplingInformation();
	}

	@Override
	public long getEndTime() {
		return headerParser.getEndTime();
	}

	public Integer getFetchPowerOffDelay() {
		return headerParser.getFetchPowerOffDelay();
	}

	@Override
	public FirmwareType getFirmwareType() {
		return headerParser.getFirmwareType();
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		return headerParser.getFirmwareVersion();
	}

	@Override
	public Integer getHeaderLength() {
		// The null check returns null rather than throwing, although a constructor that completes
		// always leaves a parser set.
		return headerParser == null ? null : headerParser.getHeaderLength();
	}

	@Override
	public int getHeaderType() {
		return type;
	}

	@Override
	public double getHeaderVersion() {
		return headerParser.getVersion();
	}

	@Override
	public long getLoggerTime() {
		return headerParser.getLoggerTime();
	}

	public L2RuskinChannel[] getMeasuredChannels() {
		return headerParser.getMeasuredChannels();
	}

	@Override
	public String getModel() {
		return headerParser.getModel();
	}

	@Override
	public L2Parameters getParameters() {
		return headerParser.getParameters();
	}

	@Override
	public ParosCalibration[] getParosCalibrations() {
		return headerParser.getParosCalibrations();
	}

	@Override
	public RegimesSamplingSchedule getRegimesInformation() {
		return headerParser.getRegimesInformation();
	}

	@Override
	public SamplingMode getSamplingMode() {
		
		// Order sets priority when several modes are on: a header with both waves and tides
		// enabled reports WAVE, and CONTINUOUS is only returned when no flag or schedule matches.
		if (this.isWavesEnabled()){
			return SamplingMode.WAVE;
		} else if (this.isTidesEnabled()){
			return SamplingMode.TIDE;
		} else if (this.isBurstingEnabled()){
			return SamplingMode.BURST;
		} else if (this.isAveragingEnabled()){
			return SamplingMode.AVERAGE;
		} else if (this.getRegimesInformation() != null && this.getRegimesInformation().isEnabled()){
			return SamplingMode.REGIMES;
		} else if (this.getDirectionalSamplingInformation() != null && this.getDirectionalSamplingInformation().hasDirectionalSampling()){
			return SamplingMode.DDSAMPLING;
		} else {
			return SamplingMode.CONTINUOUS;
		}
	}

	@Override
	public Integer getSamplingPeriod() {
		return headerParser.getSamplingPeriod();
	}

	@Override
	public Integer getSerial() {
		return headerParser.getSerial();
	}

	@Override
	public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
		return headerParser.getSerialAuxiliarySettings();
	}

	@Override
	public L2SerialMode getSerialMode() {
		return headerParser.getSerialMode();
	}

	@Override
	public Integer getSimulatedSamplingPeriod() {
		return headerParser.getSimulatedSamplingPeriod();
	}

	@Override
	public long getStartTime() {
		return headerParser.getStartTime();
	}

	@Override
	public L2ThresholdingInformation getThresholdingInformation() {
		return headerParser.getThresholdingInformation();
	}

	@Override
	public L2TwistActivationInformation getTwistActivationInformation() {
		return headerParser.getTwistActivationInformation();
	}

	public Integer getType() {
		return type;
	}

	@Override
	public boolean isAveragingEnabled() {
		return headerParser.isAveragingEnabled();
	}

	@Override
	public boolean isBurstingEnabled() {
		return headerParser.isBurstingEnabled();
	}

	@Override
	public boolean isCastDetectionEnabled() {
		return headerParser.isCastDetectionEnabled();
	}

	@Override
	public boolean isConfirmationEnabled() {
		return headerParser.isConfirmationEnabled();
	}

	@Override
	public boolean isDeveloperVersion() {
		return headerParser.isDeveloperVersion();
	}

	@Override
	public boolean isPromptEnabled() {
		return headerParser.isPromptEnabled();
	}

	@Override
	public boolean isSensorPowerAlwaysOn() {
		return headerParser.isSensorPowerAlwaysOn();
	}

	@Override
	public boolean isSerialStreamEnabled() {
		return headerParser.isSerialStreamEnabled();
	}

	@Override
	public boolean isSimulationModeEnabled() {
		return headerParser.isSimulationModeEnabled();
	}

	@Override
	public boolean isTidesEnabled() {
		return headerParser.isTidesEnabled();
	}

	@Override
	public boolean isUSBStreamEnabled() {
		return headerParser.isUSBStreamEnabled();
	}

	@Override
	public boolean isValid() {
		// Reports false when no parser is set; otherwise it reports the format parser's own
		// validity flag.
		return headerParser == null ? false : headerParser.isValid();
	}

	@Override
	public boolean isWavesEnabled() {
		return headerParser.isWavesEnabled();
	}
	
	private Long parseType(byte type){

		// Masking with a long constant turns the signed byte into 0..255, so 0x81 becomes 129
		// rather than -127, and intValue in the constructor keeps that value.
		return ((char) type & 0x000000FFL);
	}
}
