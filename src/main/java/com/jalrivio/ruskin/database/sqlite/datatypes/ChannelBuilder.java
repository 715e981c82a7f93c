/*
 * Collects channel attributes through chained with-calls and turns them into a Channel in build,
 * filling in a status when none was given. A nature must be set, by withNature or withDerived,
 * before build, because build always calls nature.getString(). Unset strings stay null, except the
 * two plain-text fields, which start empty.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;

public class ChannelBuilder
{
	/**
	 * Starts at -1, so a channel built without withId carries -1 as its ID.
	 */
	private int id = -1;
	private int serialId;
	private int address;
	private int order;
	private ChannelNature nature;
	/**
	 * Boxed so that build can tell an unset status from an explicit 0.
	 */
	private Integer status;
	private String shortName;
	private String longName;
	private String label;
	private String units;
	private String longNamePlainText = "";
	private String unitsPlainText = "";
	private String mode;
	private float gain;
	private String availableGains;
	private String feModuleType;
	private FirmwareVersion feModuleVersion;

	/**
	 * build writes the chosen status back into the field, so a second build from the same builder
	 * keeps it even if the nature changed in between. For example, a derived build stores 4, and a
	 * later measured build still gets 4.
	 */
	public Channel build()
	{
		// Check for null, otherwise an unboxing NPE is thrown
		if ((status == null) && nature.isDerived())
		{
			// Derived channels without an explicit status get 4.
			status = 4;
		}
		// If we are still null, it's a measured channel.
		if (status == null)
		{
			status = 0;
		}

		// nature.getString() throws NullPointerException if no nature was set, even when a status
		// was given.
		return new Channel(id, order, serialId, shortName, longName, units, longNamePlainText, unitsPlainText,
				status, mode, gain, label, availableGains, feModuleType, feModuleVersion, address, nature.getString());
	}

	public ChannelBuilder withAddress(int address)
	{
		this.address = address;
		return this;
	}

	public ChannelBuilder withAvailableGains(String availableGains)
	{
		this.availableGains = availableGains;
		return this;
	}

	/**
	 * Use nature
	 *
	 * @param derived whether the channel is derived
	 * @return this builder
	 *
	 * @see ChannelBuilder#withNature(com.jalrivio.ruskin.data.logger2.dataset.ChannelNature)
	 */
	@Deprecated
	public ChannelBuilder withDerived(boolean derived)
	{
		// true maps to DERIVED and false maps to MEASURED.
		nature = derived ? ChannelNature.DERIVED : ChannelNature.MEASURED;
		return this;
	}

	public ChannelBuilder withFeModuleType(String feModuleType)
	{
		this.feModuleType = feModuleType;
		return this;
	}

	public ChannelBuilder withFeModuleVersion(FirmwareVersion feModuleVersion)
	{
		this.feModuleVersion = feModuleVersion;
		return this;
	}

	public ChannelBuilder withGain(float gain)
	{
		this.gain = gain;
		return this;
	}

	public ChannelBuilder withId(int id)
	{
		this.id = id;
		return this;
	}

	public ChannelBuilder withLabel(String label)
	{
		this.label = label;
		return this;
	}

	public ChannelBuilder withLongName(String longName)
	{
		this.longName = longName;
		return this;
	}

	public ChannelBuilder withLongNamePlainText(String longNamePlainText)
	{
		this.longNamePlainText = longNamePlainText;
		return this;
	}

	public ChannelBuilder withMode(String mode)
	{
		this.mode = mode;
		return this;
	}

	public ChannelBuilder withNature(ChannelNature nature)
	{
		this.nature = nature;
		return this;
	}

	public ChannelBuilder withNature(String nature)
	{
		// Resolves the string through ChannelNature.get, as Channel.isDerived does.
		this.nature = ChannelNature.get(nature);
		return this;
	}

	public ChannelBuilder withOrder(int order)
	{
		this.order = order;
		return this;
	}

	public ChannelBuilder withSerialId(int serialId)
	{
		this.serialId = serialId;
		return this;

	}

	public ChannelBuilder withShortName(String shortName)
	{
		this.shortName = shortName;
		return this;
	}

	/**
	 * An explicit status, including 0, overrides the default that build would choose.
	 */
	public ChannelBuilder withStatus(int status)
	{
		this.status = status;
		return this;
	}

	public ChannelBuilder withUnits(String units)
	{
		this.units = units;
		return this;
	}

	public ChannelBuilder withUnitsPlainText(String unitsPlainText)
	{
		this.unitsPlainText = unitsPlainText;
		return this;
	}
}
