/*
 * Parses a logger header laid out as a run of sections, each opened by a type byte and a
 * little-endian two-byte length that counts the whole section. The first section must be metadata,
 * which supplies the header length and version. The constructor then walks the remaining sections,
 * handing deployment and channel sections to their own parsers and folding each parser's validity
 * into one flag. Every accessor after that reads from whichever parser holds the data, so
 * deployment getters need a deployment section and channel getters a channel section to have been
 * found.
 */
package com.jalrivio.ruskin.data.logger2.revg.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IL2HeaderFormat;
import com.jalrivio.ruskin.data.logger2.header.L2HeaderDeploymentParser_1v014;
import com.jalrivio.ruskin.data.logger2.header.L2HeaderMetadataParser;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class L2RevGHeaderFormat1 implements IL2HeaderFormat {

	private static final Logger LOG = Logger.getLogger(L2RevGHeaderFormat1.class);
	
	public static final int METADATA_TYPE 		= 0x01;
	public static final int DEPLOYMENT_TYPE 	= 0x02;
	public static final int CHANNEL_TYPE		= 0x03;	
	
	L2HeaderMetadataParser metadata;
	L2HeaderDeploymentParser_1v014 deployment;
	L2RevGHeaderChannelParser channel;
	
	/**
	 * Filled from the metadata section; it bounds the section loop and must not exceed the buffer.
	 */
	private int headerLength = 0;
	private double headerVersion = 0;
	/**
	 * Cleared by any rejected section, oversized length, duplicate metadata or exception, and
	 * never set back to true once cleared.
	 */
	private boolean isValidHeader = true;
	/**
	 * Byte position of the next section, starting just past the metadata section.
	 */
	private int offset = 0;
	
	public L2RevGHeaderFormat1(byte[] memory) {

		// parseMetadataSection runs outside the try, so a buffer shorter than three bytes throws
		// out of the constructor instead of marking the header invalid.
		if (!parseMetadataSection(memory) || memory.length < headerLength){
			isValidHeader = false;
			return;
		}

		try{
			// Stopping before headerLength - 2 keeps the type byte and both length bytes of the
			// next section inside the header.
			while(offset < (headerLength - 2) && isValidHeader){

				int sectionType 	= parseSectionType(memory[offset]);
				int sectionLength 	= parseSectionLength(new byte[]{memory[offset + 1],memory[offset + 2]});

				if (sectionLength + offset > memory.length){
					isValidHeader = false;
					return;
				}

				// The copy starts at the type byte, so each section parser gets its own three-byte
				// prefix as well.
				byte[] section = new byte[sectionLength];
				for(int i=0; i < section.length; i++){
					section[i] = memory[offset + i];
				}

				switch(sectionType){
				case METADATA_TYPE:
					LOG.error("Mutliple metadata sections found!!!");
					isValidHeader = false;
					break;
				case DEPLOYMENT_TYPE:
					deployment  = new L2HeaderDeploymentParser_1v014(section,headerVersion);
					isValidHeader = deployment.isValid();
					break;
				case CHANNEL_TYPE:
					channel = new L2RevGHeaderChannelParser(section,headerVersion);
					isValidHeader = channel.isValid();
					break;
				// 0xFF marks an empty section, skipped by its length; a zero length is rejected.
				case 0xFF: //empty section
					isValidHeader = sectionLength > 0;
					break;
				default:
					// An unknown section type ends parsing and leaves the valid flag as it stands.
					return;
				}
				offset += sectionLength;
			}
		} catch (Exception e){
			isValidHeader = false;
			LOG.error(e.getMessage());
		}

	}
	@Override
	public double getBurstingAltitude() {
		return deployment.getBurstingAltitude();
	}

	@Override
	public int getBurstingCount() {
		return deployment.getBurstingCount();
	}

	@Override
	public int getBurstingInterval() {
		return deployment.getBurstingInterval();
	}

	@Override
	public L2RuskinChannel[] getChannels() {
		return channel.getChannels();
	}

	@Override
	public L2RuskinChannel[] getDerivedChannels() {
		return channel.getDerivedChannels();
	}

	@Override
	public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
		return deployment.getDirectionalSamplingInformation();
	}

	@Override
	public long getEndTime() {
		return deployment.getEndTime();
	}

	@Override
	public int getFetchPowerOffDelay() {
		return deployment.getFetchPowerOffDelay();
	}

	@Override
	public FirmwareType getFirmwareType() {
		return deployment.getFirmwareType();
	}

	@Override
	public FirmwareVersion getFirmwareVersion() {
		return deployment.getFirmwareVersion();
	}

	@Override
	public int getHeaderLength() {
		// Reads the length from the metadata parser, which matches the stored headerLength.
		return metadata.getHeaderLength();
	}

	@Override
	public long getLoggerTime() {
		return deployment.getLoggerTime();
	}

	@Override
	public L2RuskinChannel[] getMeasuredChannels() {
		return channel.getMeasuredChannels();
	}

	@Override
	public String getModel() {
		// One visible measured channel selects the first model constant and two select the second;
		// any other count, including 0, selects the third. Each is prefixed with the same fixed
		// string.
		switch (getVisibleMeasuredChannelCount()){
		case 1: 
			return "RBR"+Model.RBRVIRTUOSO.getSearchString();
		case 2:
			return "RBR"+Model.RBRDUO.getSearchString();
		default:
			return "RBR"+Model.RBRCONCERTO.getSearchString();
		}
	}

	@Override
	public L2Parameters getParameters() {
		return deployment.getParameters();
	}

	@Override
	public ParosCalibration[] getParosCalibrations() {
		return channel.getParosCalibrations();
	}

	@Override
	public RegimesSamplingSchedule getRegimesInformation() {
		return deployment.getRegimesInformation();
	}

	@Override
	public int getSamplingPeriod() {
		return deployment.getSamplingPeriod();
	}

	@Override
	public int getSerial() {
		return deployment.getSerial();
	}

	@Override
	public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
		return deployment.getSerialAuxiliarySettings();
	}

	@Override
	public L2SerialMode getSerialMode() {
		return deployment.getSerialMode();
	}

	@Override
	public int getSimulatedSamplingPeriod() {
		return deployment.getSimulatedSamplingPeriod();
	}

	@Override
	public long getStartTime() {
		return deployment.getStartTime();
	}

	@Override
	public L2ThresholdingInformation getThresholdingInformation() {
		return deployment.getThresholdingInformation();
	}

	@Override
	public L2TwistActivationInformation getTwistActivationInformation() {
		return deployment.getTwistActivationInformation();
	}

	@Override
	public double getVersion() {
		return headerVersion;
	}
	
	private int getVisibleMeasuredChannelCount() {
		return (int) Arrays.asList(getChannels()).stream()
				.filter(c -> c.isMeasured() && c.isStatusVisible())
				.count();
	}

	@Override
	public boolean isAveragingEnabled() {
		return deployment.isAveragingEnabled();
	}

	@Override
	public boolean isBurstingEnabled() {
		return deployment.isBurstingEnabled();
	}

	@Override
	public boolean isCastDetectionEnabled() {
		return deployment.isCastDetectionEnabled();
	}

	@Override
	public boolean isConfirmationEnabled() {
		return deployment.isConfirmationEnabled();
	}

	@Override
	public boolean isDeveloperVersion() {
		return deployment.isDeveloperVersion();
	}

	@Override
	public boolean isPromptEnabled() {
		return deployment.isPromptEnabled();
	}

	@Override
	public boolean isSensorPowerAlwaysOn() {
		return deployment.isSensorPowerAlwaysOn();
	}

	@Override
	public boolean isSerialStreamEnabled() {
		return deployment.isSerialStreamEnabled();
	}

	@Override
	public boolean isSimulationModeEnabled() {
		return deployment.isSimulationModeEnabled();
	}

	@Override
	public boolean isTidesEnabled() {
		return deployment.isTidesEnabled();
	}

	@Override
	public boolean isUSBStreamEnabled() {
		return deployment.isUSBStreamEnabled();
	}

	@Override
	public boolean isValid() {
		return isValidHeader;
	}

	@Override
	public boolean isWavesEnabled() {
		return deployment.isWavesEnabled();
	}
	
	private boolean parseMetadataSection(byte[] memory){

 		//read the first section.
		int sectionType 	= parseSectionType(memory[0]);
		// Parsing fails at once when the first section is not metadata, since the version and
		// header length it carries are needed for everything that follows.
		if (sectionType != METADATA_TYPE){
			isValidHeader = false;
			return false;
		}
		int sectionLength 	= parseSectionLength(new byte[]{memory[1],memory[2]});
		
		// Something is wrong with the file - section length exceeds remaining data length
		if (sectionLength > memory.length)
		{
			isValidHeader = false;
			return false;
		}
		
		byte[] section = new byte[sectionLength];
		for(int i=0; i < section.length; i++){
			section[i] = memory[i];
		}
		
		metadata = new L2HeaderMetadataParser(section);
		isValidHeader = metadata.isValid();
		headerLength = metadata.getHeaderLength();
		headerVersion = metadata.getHeaderVersion();
		// Starts the constructor's section loop right after the metadata section.
		offset = sectionLength;
		
		return isValidHeader;

	}
	
	private int parseSectionLength(byte[] length){

		// Low byte first, masked to stop sign extension: bytes {0x10, 0x82} give 0x82 << 8 + 0x10
		// = 33296, not a negative value.
		int value = ((int) length[1] & 0x000000FF) << 8;
		value += ((int) length[0] & 0x000000FF);
		return value;
	}
	
	private int parseSectionType(byte type){
		// Masking turns the signed byte into 0..255, so 0xFF compares equal to the empty-section
		// case.
		return ((char) type & 0x000000FF);
	}
	
}
