/*
 * Describes one kind of measurement channel, identified by a string key, together with its display
 * names, units, polarity, sensor model, calibration data and ranging mode. Constructors fill these
 * either from a ChannelKeyEnum entry or from explicit arguments. equals and hashCode compare the
 * key alone, so two instances with the same key are interchangeable in sets. The is...Channel
 * predicates classify a type by comparing its key with ChannelKeyEnum keys, while a second group
 * returns a fixed false. Two parent sets, filled through addRParent and addCParent, record the
 * types a derived channel comes from, and getParents merges them.
 */
package com.jalrivio.ruskin.data.dataset;

import java.util.HashSet;
import java.util.Set;

public class ChannelType implements Cloneable, IChannelType {

	/**
	 * Each constant pairs a text form of its limit with a numeric limit.
	 */
	public enum Polarity {

		UNIPOLAR("FFFFFF", 16777215.0),
		PERCENT99("FD70A3", 16609443.0),
		PERCENT875("E00000", 14680064.0),
		THRESHOLDINGLIMIT("CCCCCC", 13421772.0);

		private final double	limit;
		private final String	limitText;

		/**
		 * The text comes first and the number second, the reverse of the field order, so a swapped
		 * call would not compile but the arguments must still be given in this order.
		 */
		private Polarity(final String stringlimit, final double Limit)
		{
			this.limit = Limit;
			this.limitText = stringlimit;
		}

		public double getLimit()
		{
			return this.limit;
		}

		public String getLimitText()
		{
			return this.limitText;
		}
	}

	/**
	 * isAutoRanging returns true for both AUTO and MANUAL; only NA yields false.
	 */
	public enum Ranging {
		AUTO,
		MANUAL,
		NA
	}

	private String				key;
	private String				unitplaintext;
	private String				shortName;
	private String				calibrationName;
	/**
	 * Boxed so it can be absent: only the ChannelKeyEnum constructor assigns it, so instances
	 * built by the explicit-argument constructors keep null.
	 */
	private Integer				calibrationInterval;
	private String				unit;
	private String				sensorModel;
	private Polarity			polarity;

	private boolean				isderived;
	/**
	 * No constructor assigns this, so it stays 0.0 until setZoomInLimit is called.
	 */
	private double				zoomInLimit;
	private Ranging				ranging;

	/**
	 * Both parent sets stay null until the first addRParent or addCParent call, and getRParents
	 * and getCParents hand back that null; getParents is the accessor that copes with either being
	 * absent.
	 */
	private Set<IChannelType>	rParents	= null;
	private Set<IChannelType>	cParents	= null;

	/**
	 * Copies every descriptive attribute, including ranging mode and calibration interval, from
	 * the enum entry, so the instance mirrors that entry at construction time.
	 */
	public ChannelType(final ChannelKeyEnum key)
	{
		this.setKey(key.getKey());
		this.setUnitPlaintext(key.getUnitPlainText());
		this.setShortName(key.getShortName());
		this.setCalibrationName(key.getCalibrationName());
		this.setUnit(key.getUnit());
		this.setPolarity(key.getPolarity());
		this.setDerived(key.isDerived());
		this.setSensorModel(key.getSensorModel());
		this.setRanging(key.getRangingMode());
		this.setCalibrationInterval(key.getCalibrationInterval());
	}

	/**
	 * Takes only the key from the enum entry and the rest from the arguments; ranging is fixed to
	 * NA, which makes isAutoRanging false, and calibrationInterval is left null.
	 */
	public ChannelType(final ChannelKeyEnum key, final String unitplaintext, final String shortName, final String calName, final String unit, final Polarity polarity, final boolean isderived, final String sensorModel)
	{
		this.setKey(key.getKey());
		this.setUnitPlaintext(unitplaintext);
		this.setShortName(shortName);
		this.setCalibrationName(calName);
		this.setUnit(unit);
		this.setPolarity(polarity);
		this.setDerived(isderived);
		this.setSensorModel(sensorModel);
		this.setRanging(Ranging.NA);
	}

	public ChannelType(final ChannelKeyEnum key, final String unitplaintext, final String shortName, final String calName, final String unit, final Polarity polarity, final boolean isderived, final String sensorModel, final Ranging ranging)
	{
		// Delegating first and then calling setRanging replaces the NA the other constructor set;
		// reversing the order would lose the given mode.
		this(key, unitplaintext, shortName, calName, unit, polarity, isderived, sensorModel);
		this.setRanging(ranging);
	}

	/**
	 * Accepts a raw key string; a null key is tolerated by equals and hashCode, but every
	 * key-based predicate calls key.equals and would throw NullPointerException.
	 */
	public ChannelType(final String key, final String unitplaintext, final String shortName, final String calName, final String unit, final Polarity polarity, final boolean isderived, final String sensorModel)
	{
		this.setKey(key);
		this.setUnitPlaintext(unitplaintext);
		this.setShortName(shortName);
		this.setCalibrationName(calName);
		this.setUnit(unit);
		this.setPolarity(polarity);
		this.setDerived(isderived);
		this.setSensorModel(sensorModel);
		this.setRanging(Ranging.NA);
	}

	@Override
	public void addCParent(final IChannelType type)
	{
		// The set is created on first use with initial capacity 1; adding a type equal to one
		// already present leaves the set unchanged, so a second ChannelType parent with the same
		// key is dropped.
		if (this.cParents == null)
			this.cParents = new HashSet<>(1);
		this.cParents.add(type);
	}

	@Override
	public void addRParent(final IChannelType type)
	{
		if (this.rParents == null)
			this.rParents = new HashSet<>(1);
		this.rParents.add(type);
	}

	@Override
	public ChannelType clone() throws CloneNotSupportedException
	{
		// Object.clone copies fields shallowly, so if a parent set already exists the clone and
		// the original share it and a parent added through either appears in both; a set that was
		// still null is created separately by each.
		return (ChannelType) super.clone();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		// instanceof rather than a class comparison lets subclass instances compare equal to a
		// ChannelType with the same key.
		if (!(obj instanceof ChannelType))
			return false;
		final ChannelType other = (ChannelType) obj;
		// Two null keys count as equal, and a null key does not equal a non-null one.
		if (this.key == null)
		{
			if (other.key == null)
				return true;
			else
				return false;
		}
		return this.key.equals(other.key);
	}

	@Override
	public Integer getCalibrationInterval()
	{
		return this.calibrationInterval;
	}

	@Override
	public String getCalibrationName()
	{
		return this.calibrationName;
	}

	@Override
	public String getCalibrationNamePlainText()
	{
		// Returns the same value as getCalibrationName; no separate plain-text form is kept.
		return getCalibrationName();
	}

	@Override
	public Set<IChannelType> getCParents()
	{
		// Returns the stored set itself, or null if no C parent was added; changes made through it
		// alter this type's parents.
		return this.cParents;
	}

	@Override
	public String getKey()
	{
		return this.key;
	}

	@Override
	public Set<IChannelType> getParents()
	{
		// Returns a new set holding the union of both parent sets, empty when neither exists; a
		// type present in both appears once, and changing the result leaves this type unchanged.
		final Set<IChannelType> parents = new HashSet<>();
		// parent sets are created lazily and may still be null
		if (this.rParents != null)
			parents.addAll(this.rParents);
		if (this.cParents != null)
			parents.addAll(this.cParents);
		return parents;
	}

	public Polarity getPolarity()
	{
		return this.polarity;
	}

	@Override
	public Ranging getRanging()
	{
		return this.ranging;
	}

	@Override
	public Set<IChannelType> getRParents()
	{
		// Like getCParents: the stored set itself, or null before the first addRParent.
		return this.rParents;
	}

	@Override
	public String getSensorModel()
	{
		return this.sensorModel;
	}

	@Override
	public String getShortName()
	{
		return this.shortName;
	}

	@Override
	public String getUnit()
	{
		return this.unit;
	}

	@Override
	public String getUnitPlaintext()
	{
		return this.unitplaintext;
	}

	public double getZoomInLimit()
	{
		return this.zoomInLimit;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the key alone, matching equals; a null key gives 31 * 1 + 0 = 31.
		result = prime * result + ((this.key == null) ? 0 : this.key.hashCode());
		return result;
	}

	@Override
	public boolean isAltimeterDistanceChannel()
	{
		// This predicate and the others that return a literal false do not consult the key, so a
		// plain ChannelType answers false whatever its key.
		return false;
	}

	@Override
	public boolean isAltimeterEchoChannel()
	{
		return false;
	}

	@Override
	public boolean isAutoRanging()
	{
		// A null ranging makes the switch throw NullPointerException; the ChannelKeyEnum
		// constructor copies whatever getRangingMode returns.
		switch (this.ranging)
		{
		case NA:
			return false;
		default:
			return true;
		}
		
	}

	@Override
	public boolean isBPRChannel()
	{
		return false;
	}

	@Override
	public boolean isBPRPressurePeriodChannel()
	{
		return false;
	}

	@Override
	public boolean isBPRTemperaturePeriodChannel()
	{
		return false;
	}

	@Override
	public boolean isChlorophyllChannel()
	{
		// FLUOROMETRY_CHLOROPHYLL also satisfies isFluorometerChannel, so the two predicates
		// overlap.
		if (this.key.equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()) || this.key.equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey()))
			return true;
		else
			return false;
	}

	@Override
	public boolean isConductivityChannel()
	{
		if (this.key.equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()) || this.key.equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()))
			return true;
		else
			return false;
	}

	@Override
	public boolean isDensityAnomalyChannel()
	{
		return this.key.equals(ChannelKeyEnum.DENSITY_ANOMOLY.getKey());
	}

	@Override
	public boolean isDepthChannel()
	{
		return this.key.equals(ChannelKeyEnum.DEPTH.getKey());
	}

	@Override
	public boolean isDerived()
	{
		return this.isderived;
	}

	@Override
	public boolean isDerivedBPRPressureChannel()
	{
		return false;
	}

	@Override
	public boolean isDerivedBPRTemperatureChannel()
	{
		return false;
	}

	@Override
	public boolean isDissolvedOxygenChannel()
	{
		// Matches the optode concentration and saturation keys and the Oxyguard saturation key,
		// not the derived concentration keys tested by isOptodeOxygenConcentrationChannel and
		// isOxyguardOxygenConcentrationChannel.
		if (this.key.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey()) || this.key.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey()) || this.key.equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()))
			return true;
		else
			return false;
	}

	@Override
	public boolean isFluorometerChannel()
	{
		// Four fluorometry keys qualify; TURNER_CHLOROPHYLL_A counts as chlorophyll but not as a
		// fluorometer channel.
		if (this.key.equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey()) || this.key.equals(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey()) || this.key.equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey()) || this.key.equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey()))
		{
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean isDynamicCorrectionChannel()
	{
		return false;
	}

	@Override
	public boolean isFREQChannel()
	{
		return false;
	}

	@Override
	public boolean isFreshWaterConductivityChannel()
	{
		return false;
	}

	@Override
	public boolean isMarineTemperatureChannel()
	{
		// Same test as isTemperatureChannel; both are true for the TEMPERATURE key alone.
		return this.key.equals(ChannelKeyEnum.TEMPERATURE.getKey());
	}

	@Override
	public boolean isOptodeOxygenConcentrationChannel()
	{
		return this.key.equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON_DERIVED.getKey());
	}

	@Override
	public boolean isOptodeOxygenSaturationChannel()
	{
		return false;
	}

	@Override
	public boolean isOptodeTemperatureChannel()
	{
		return false;
	}

	@Override
	public boolean isORPChannel()
	{
		return false;
	}

	@Override
	public boolean isOxyguardOxygenConcentrationChannel()
	{
		return this.key.equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_CON_DERIVED.getKey());
	}

	@Override
	public boolean isOxyguardOxygenSaturationChannel()
	{
		return false;
	}

	@Override
	public boolean isPARChannel()
	{
		return this.key.equals(ChannelKeyEnum.PAR.getKey());
	}

	@Override
	public boolean ispHChannel()
	{
		return this.key.equals(ChannelKeyEnum.PH.getKey());
	}

	@Override
	public boolean isPA10PressureChannel()
	{
		return false;
	}

	@Override
	public boolean isPressureChannel()
	{
		return this.key.equals(ChannelKeyEnum.PRESSURE.getKey());
	}

	@Override
	public boolean isRBROptodeOxygenConcentrationChannel()
	{
		return false;
	}

	@Override
	public boolean isRBROptodeOxygenSaturationChannel()
	{
		return false;
	}

	@Override
	public boolean isRinkoOxygenConcentrationChannel()
	{
		return this.key.equals(ChannelKeyEnum.DISOLVED_02_RINKO_CON_DERIVED.getKey());
	}

	@Override
	public boolean isRinkoOxygenSaturationChannel()
	{
		// Keyed on RINKO_DISOLVED_O2, whereas the Rinko concentration predicate above uses the
		// derived Rinko key.
		return this.key.equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey());
	}

	@Override
	public boolean isRinkoTemperatureChannel()
	{
		return false;
	}

	@Override
	public boolean isSalinityChannel()
	{
		return this.key.equals(ChannelKeyEnum.SALINITY.getKey());
	}

	@Override
	public boolean isSeapressureChannel()
	{
		return false;
	}

	@Override
	public boolean isSpecificConductivityChannel()
	{
		return this.key.equals(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey());
	}

	@Override
	public boolean isSpeedOfSoundChannel()
	{
		if (this.key.equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey()) || this.key.equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()) || this.key.equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey()))
			return true;
		else
			return false;
	}

	@Override
	public boolean isTemperatureChannel()
	{
		return this.key.equals(ChannelKeyEnum.TEMPERATURE.getKey());
	}

	@Override
	public boolean isTidalSlopeChannel()
	{
		return this.key.equals(ChannelKeyEnum.TIDAL_SLOPE.getKey());
	}

	@Override
	public boolean isTransmittanceChannel()
	{
		return this.key.equals(ChannelKeyEnum.TRANSMITTANCE.getKey());
	}

	@Override
	public boolean isTurbidityChannel()
	{
		if (this.key.equals(ChannelKeyEnum.TURBIDITY.getKey()) || this.key.equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey()))
			return true;
		else
			return false;
	}

	@Override
	public boolean isUnknownChannel()
	{
		return this.key.equals(ChannelKeyEnum.UNKNOWN.getKey());
	}

	@Override
	public boolean isVoltageChannel()
	{
		if (this.key.equals(ChannelKeyEnum.VOLTAGE_BIPOLAR.getKey()) || this.key.equals(ChannelKeyEnum.VOLTAGE_UNIPOLAR.getKey()))
			return true;
		else
			return false;
	}

	@Override
	public boolean isWaveChannel()
	{
		return false;
	}

	public void setCalibrationInterval(final Integer interval)
	{
		this.calibrationInterval = interval;
	}

	public void setCalibrationName(final String calibrationName)
	{
		this.calibrationName = calibrationName;
	}

	@Override
	public void setDerived(final boolean derived)
	{
		this.isderived = derived;
	}

	public void setKey(final String key)
	{
		this.key = key;
	}

	/**
	 * The argument is discarded, since this class keeps no notes field.
	 */
	@Override
	public void setNotes(final String name)
	{
	}

	public void setPolarity(final Polarity polarity)
	{
		this.polarity = polarity;
	}

	@Override
	public void setRanging(final Ranging ranging)
	{
		this.ranging = ranging;
	}

	/**
	 * Private, so the sensor model is fixed by the constructors and has no public setter here.
	 */
	private void setSensorModel(final String model)
	{
		this.sensorModel = model;
	}

	public void setShortName(final String shortName)
	{
		this.shortName = shortName;
	}

	@Override
	public void setUnit(final String unit)
	{
		this.unit = unit;
	}

	public void setUnitPlaintext(final String unit_plaintext)
	{
		this.unitplaintext = unit_plaintext;
	}

	public void setZoomInLimit(final double rangeLimit)
	{
		this.zoomInLimit = rangeLimit;
	}

	@Override
	public String toString()
	{
		// Delegates with an empty indent, so the header line starts without leading whitespace.
		return toString("");
	}

	@Override
	public String toString(final String indent)
	{
		// Builds five newline-terminated lines: a header with the key, then four attribute lines
		// that add a tab after the indent; with an indent of two spaces every line begins with
		// those spaces. Null attributes appear as the text null through string concatenation.
		String s = indent + "Channel type " + this.key + "\n";
		s += indent + "\tShort name: " + getShortName() + "\n";
		s += indent + "\tCalibration name: " + getCalibrationName() + "\n";
		s += indent + "\tUnit (plaintext): " + getUnitPlaintext() + "\n";
		s += indent + "\tUnit (unicode): " + getUnit() + "\n";
		return s;
	}

}
