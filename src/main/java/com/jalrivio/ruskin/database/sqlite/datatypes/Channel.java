package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;

/**
 * Value object representing a channel.
 */
public class Channel
{
	/** the ID of the channel */
	private int channelID;
	/** the channel order */
	private final int channelOrder;
	/** the serial number ID for the channel's module */
	private final int serialID;
	/** the short name of a channel  */
	private final String shortName;
	/** the long name of the channel */
	private final String longName;
	/** the units of the channel */
	private final String units;
	/** the plain text version of longName */
	private final String longNamePlainText;
	/** the plain text version of units */
	private final String unitsPlainText;
	/** the ranging mode */
	private final String rangingMode;
	/** the current selected gain Setting */
	private final float rangingGain;
	/** available discrete gain values for this range type */
	private final String availableGains;
	/** status of the channel */
	private final int channelStatus;
	/** label for this channel */
	private final String label;
	/** label for the front end module */
	private final String feModuleType;
	/** version of the front end module */
	private final FirmwareVersion feModuleVersion;
	/** front end module address */
	private final int address;
	/** Whether the channel is measured or derived */
	private final String nature;

	/**
	 * Nulls are accepted here; most string getters turn null into an empty string when read.
	 */
	public Channel(int channelID, int channelOrder, int serialID, String shortName, String longName, String units,
			String longNamePlainText, String unitsPlainText, int channelStatus, String rangingMode,
			float rangingGain, String label, String availableGains, String feModuleType,
			FirmwareVersion feModuleVersion, int address, String nature)
	{
		this.channelID = channelID;
		this.channelOrder = channelOrder;
		this.serialID = serialID;
		this.shortName = shortName;
		this.longName = longName;
		this.units = units;
		this.longNamePlainText = longNamePlainText;
		this.unitsPlainText = unitsPlainText;
		this.nature = nature;
		this.rangingMode = rangingMode;
		this.rangingGain = rangingGain;
		this.availableGains = availableGains;
		this.channelStatus = channelStatus;
		this.label = label;
		this.feModuleType = feModuleType;
		this.feModuleVersion = feModuleVersion;
		this.address = address;
	}

	public int getChannelID()
	{
		return channelID;
	}

	public int getChannelOrder()
	{
		return channelOrder;
	}

	public int getChannelStatus()
	{
		return channelStatus;
	}

	public String getLongName()
	{
		return longName == null ? "" : longName;
	}

	public String getLabel()
	{
		return label == null ?  "" : label;
	}

	public String getFeModuleType()
	{
		return feModuleType == null ? "" : feModuleType;
	}

	public FirmwareVersion getFeModuleVersion()
	{
		// A missing module version reads as 0.0.0 rather than null.
		return feModuleVersion == null ? FirmwareVersion.of("0.0.0") : feModuleVersion;
	}

	public String getLongNamePlainText()
	{
		return longNamePlainText == null ? "" : longNamePlainText;
	}

	public String getNature()
	{
		// Unlike the other string getters, this one can return null.
		return nature;
	}

	public int getSerialID()
	{
		return serialID;
	}

	public String getShortName()
	{
		return shortName == null ? "" : shortName;
	}

	public String getUnits()
	{
		return units == null ? "" : units;
	}

	public String getUnitsPlainText()
	{
		return unitsPlainText == null ? "" : unitsPlainText;
	}

	public boolean isDerived()
	{
		// Reads the nature text through ChannelNature each time, so the stored string must be one
		// it recognises.
		return ChannelNature.get(nature).isDerived();
	}

	public String getRangingMode()
	{
		return rangingMode;
	}

	public float getRangingGain()
	{
		return rangingGain;
	}

	public String getAvailableGains()
	{
		return availableGains;
	}

	public int getAddress()
	{
		return address;
	}

	public void setId(int id)
	{
		channelID = id;
	}

	@Override
	public String toString()
	{
		return String.format("Channel[%d:%s:%s]", channelID, shortName, unitsPlainText);
	}
}
