/*
 * Parses a logger's header memory into typed sections and answers configuration queries from them.
 * The constructor reads the metadata section at the start of the buffer, which gives the total
 * header length and the version. It then walks the remaining sections in order and hands each one
 * to a deployment or channel parser chosen by its type byte. Every section starts with a one-byte
 * type and a two-byte little-endian length, and that length counts those three bytes too. Most
 * getters delegate to the deployment or channel parser, which stays null when its section was
 * never reached, so callers should check isValid first.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class L2HeaderFormat1 implements IL2HeaderFormat
{
	private static final Logger LOG = Logger.getLogger(L2HeaderFormat1.class);

	/**
	 * Type codes are read from the first byte of each section. METADATA_TYPE must come first and
	 * may appear only once.
	 */
	public static final int METADATA_TYPE = 1;
	public static final int DEPLOYMENT_TYPE = 2;
	public static final int CHANNEL_TYPE = 3;

	L2HeaderMetadataParser metadata;
	L2HeaderDeploymentParser_1v009 deployment;
	L2HeaderChannelParser channel;

	private int headerLength = 0;
	private double headerVersion = 0.0;
	private boolean isValidHeader = true;

	/**
	 * This is the next unread byte of memory. It starts just past the metadata section.
	 */
	private int offset = 0;

	/**
	 * The buffer needs at least three bytes, because parseMetadataSection reads bytes 0 to 2
	 * before any length check.
	 */
	public L2HeaderFormat1(byte[] memory)
	{
		if (!parseMetadataSection(memory) || memory.length < headerLength)
		{
			isValidHeader = false;
			return;
		}

		int sectionType;
		try
		{
			// Keeping offset below headerLength - 2 ensures the type and both length bytes lie
			// inside the header. With headerLength 100, the loop runs while offset is at most 97.
			while (offset < headerLength - 2 && isValidHeader)
			{
				// Figure out the next sections type
				sectionType = parseSectionType(memory[offset]).intValue();
				// The byte after the type is the low byte, so 0x10 followed by 0x02 gives 0x0210,
				// which is 528.
				int sectionLength = parseSectionLength(
						new byte[] { memory[offset + 1], memory[offset + 2] }).intValue();

				// Make sure the section will not crash.
				if (sectionLength + offset > memory.length)
				{
					isValidHeader = false;
					break;
				}

				// Copy the section into its own array
				byte[] section = new byte[sectionLength];
				for (int i = 0; i < section.length; i++)
				{
					section[i] = memory[offset + i];
				}

				// Parse the section based on its type
				switch (sectionType)
				{
					case METADATA_TYPE:
						// A second metadata section anywhere after the first invalidates the whole
						// header.
						LOG.error("Mutliple metadata sections found!!!");
						isValidHeader = false;
						break;
					case DEPLOYMENT_TYPE:
						// The deployment parser receives the version from the metadata section. A
						// later deployment section would replace this one.
						deployment = new L2HeaderDeploymentParser_1v014(section, headerVersion);
						isValidHeader = deployment.isValid();
						break;
					case CHANNEL_TYPE:
						// The deployment's firmware version is read here, so a channel section
						// must come after a deployment section. Without one, the null deployment
						// throws and the catch below marks the header invalid.
						channel = new L2HeaderChannelParser(section, headerVersion, deployment.getFirmwareVersion());
						isValidHeader = channel.isValid();
						break;
					// Type 0xff sections are skipped, which allows erased-flash padding between
					// sections. A zero length would never advance the offset, so it is rejected.
					case 0xff:
						isValidHeader = sectionLength > 0;
						break;
					default:
						// Any other type ends parsing at once and leaves isValidHeader unchanged.
						// Sections before it still count, and later ones are ignored.
						return;

				}
				// Move the offset to the next section.
				offset += sectionLength;
			}
		}
		catch (Exception e)
		{
			// Fields set by sections parsed before the exception stay set, even though the header
			// is now invalid.
			isValidHeader = false;
			LOG.error(e.getMessage());
		}
	}

	@Override
	public double getBurstingAltitude()
	{
		return deployment.getBurstingAltitude();
	}

	@Override
	public int getBurstingCount()
	{
		return deployment.getBurstingCount();
	}

	@Override
	public int getBurstingInterval()
	{
		return deployment.getBurstingInterval();
	}

	@Override
	public L2RuskinChannel[] getChannels()
	{
		return channel.getChannels();
	}

	@Override
	public L2RuskinChannel[] getDerivedChannels()
	{
		return channel.getDerivedChannels();
	}

	@Override
	public DirectionalSamplingSchedule getDirectionalSamplingInformation()
	{
		// Returns a fresh schedule built from false rather than reading the header.
		// getSerialAuxiliarySettings does the same.
		return new DirectionalSamplingSchedule(false);
	}

	@Override
	public long getEndTime()
	{
		return deployment.getEndTime();
	}

	@Override
	public int getFetchPowerOffDelay()
	{
		return deployment.getFetchPowerOffDelay();
	}

	@Override
	public FirmwareType getFirmwareType()
	{
		return deployment.getFirmwareType();
	}

	@Override
	public FirmwareVersion getFirmwareVersion()
	{
		return deployment.getFirmwareVersion();
	}

	@Override
	public int getHeaderLength()
	{
		// Reads from metadata, which is null when the first byte of memory was not METADATA_TYPE.
		return metadata.getHeaderLength();
	}

	@Override
	public long getLoggerTime()
	{
		return deployment.getLoggerTime();
	}

	@Override
	public L2RuskinChannel[] getMeasuredChannels()
	{
		return channel.getMeasuredChannels();
	}

	@Override
	public String getModel()
	{
		// The model depends on how many measured channels are also visible. One gives SOLO or
		// VIRTUOSO, two gives DUO, and zero or three or more give CONCERTO. For example, three
		// visible measured channels return "RBR" followed by the CONCERTO search string.
		switch (getVisibleMeasuredChannelCount()) {
		case 1:
			// SOLO is chosen when the module type string of the first entry of getMeasuredChannels
			// starts with "SOLO".
			if (
				L2ChannelKeyEnum
				.get(getMeasuredChannels()[0].getTypeKey())
				.getModuleType()
				.getTypeString()
				.startsWith("SOLO")
			)
			{
				return ("RBR" + Model.RBRSOLO.getSearchString());
			}
			else
			{
				return ("RBR" + Model.RBRVIRTUOSO.getSearchString());
			}
		case 2:
			return ("RBR" + Model.RBRDUO.getSearchString());
		default:
			return ("RBR" + Model.RBRCONCERTO.getSearchString());
		}
	}

	@Override
	public L2Parameters getParameters()
	{
		return deployment.getParameters();
	}

	@Override
	public ParosCalibration[] getParosCalibrations()
	{
		return channel.getParosCalibrations();
	}

	public L2FactoryParosModuleInformation[] getParosFactorySettings()
	{
		return channel.getParosFactorySettings();
	}

	public L2ParosUserSettings[] getParosSettings()
	{
		return channel.getParosSettings();
	}

	@Override
	public RegimesSamplingSchedule getRegimesInformation()
	{
		return deployment.getRegimesInformation();
	}

	@Override
	public int getSamplingPeriod()
	{
		return deployment.getSamplingPeriod();
	}

	@Override
	public int getSerial()
	{
		return deployment.getSerial();
	}

	@Override
	public StreamSerialAuxilarySettings getSerialAuxiliarySettings()
	{
		return new StreamSerialAuxilarySettings(false);
	}

	@Override
	public L2SerialMode getSerialMode()
	{
		return deployment.getSerialMode();
	}

	@Override
	public int getSimulatedSamplingPeriod()
	{
		// This is fixed at zero and not read from the header, just as isCastDetectionEnabled and
		// isSimulationModeEnabled always return false.
		return 0;
	}

	@Override
	public long getStartTime()
	{
		return deployment.getStartTime();
	}

	@Override
	public L2ThresholdingInformation getThresholdingInformation()
	{
		return deployment.getThresholdingInformation();
	}

	@Override
	public L2TwistActivationInformation getTwistActivationInformation()
	{
		return deployment.getTwistActivationInformation();
	}

	@Override
	public double getVersion()
	{
		return headerVersion;
	}

	private int getVisibleMeasuredChannelCount()
	{
		return (int)Arrays.asList(getChannels())
				.stream()
				.filter(ruskinChannel -> ruskinChannel.isMeasured() && ruskinChannel.isStatusVisible())
				.count();
	}

	@Override
	public boolean isAveragingEnabled()
	{
		return deployment.isAveragingEnabled();
	}

	@Override
	public boolean isBurstingEnabled()
	{
		return deployment.isBurstingEnabled();
	}

	@Override
	public boolean isCastDetectionEnabled()
	{
		return false;
	}

	@Override
	public boolean isConfirmationEnabled()
	{
		return deployment.isConfirmationEnabled();
	}

	@Override
	public boolean isDeveloperVersion()
	{
		return deployment.isDeveloperVersion();
	}

	@Override
	public boolean isPromptEnabled()
	{
		return deployment.isPromptEnabled();
	}

	@Override
	public boolean isSensorPowerAlwaysOn()
	{
		return deployment.isSensorPowerAlwaysOn();
	}

	@Override
	public boolean isSerialStreamEnabled()
	{
		return deployment.isSerialStreamEnabled();
	}

	@Override
	public boolean isSimulationModeEnabled() { return false; }

	@Override
	public boolean isTidesEnabled()
	{
		return deployment.isTidesEnabled();
	}

	@Override
	public boolean isUSBStreamEnabled()
	{
		return deployment.isUSBStreamEnabled();
	}

	@Override
	public boolean isValid()
	{
		return isValidHeader;
	}

	@Override
	public boolean isWavesEnabled()
	{
		return deployment.isWavesEnabled();
	}

	private Boolean parseMetadataSection(byte[] memory)
	{
		// Make sure the findings and the expectations are the same
		int sectionType = parseSectionType(memory[0]).intValue();
		// The buffer must open with the metadata section; otherwise no metadata parser is built.
		if (sectionType != METADATA_TYPE)
		{
			isValidHeader = false;
			return false;
		}

		// Get the total length of the metadata section in bytes
		int sectionLength = parseSectionLength(new byte[] { memory[1], memory[2] })
				.intValue();

		// Making sure the section will not point past the number of avaliable
		// bytes provided
		if (sectionLength > memory.length)
		{
			isValidHeader = false;
			return false;
		}

		// Copy the specific section into its own byte array
		byte[] section = new byte[sectionLength];
		for (int i = 0; i < section.length; i++)
		{
			section[i] = memory[i];
		}

		metadata = new L2HeaderMetadataParser(section);
		isValidHeader = metadata.isValid();
		// headerLength spans every section of the header, while sectionLength covers only this
		// metadata section.
		headerLength = metadata.getHeaderLength();
		headerVersion = metadata.getHeaderVersion();
		// The parser's own validity result is combined with the version bound; versions of 2.0
		// and above are rejected.
		isValidHeader = isValidHeader && (headerVersion < 2.0);

		// This increments the offset by the size of the METADATA_TYPE section
		offset = sectionLength;
		// Returns false for a version of 2.0 or above, such as 2.005, even when the metadata
		// parser accepted its bytes.
		return isValidHeader;
	}

	private Long parseSectionLength(byte[] length)
	{
		// Casting a byte to char sign-extends it, and the 0xff mask keeps the low eight bits, so
		// byte -1 reads as 255. length[1] is the high byte, so {0x10, 0x02} gives 528.
		Long temp = (0XffL & (char) length[1]) << 8;
		temp = temp + (0XffL & (char) length[0]);
		return temp;
	}

	private Long parseSectionType(byte type)
	{
		// Uses the same unsigned conversion as parseSectionLength, so a type byte of -1 reads as
		// 0xff, the padding type.
		return 0XffL & (char) type;
	}
}
