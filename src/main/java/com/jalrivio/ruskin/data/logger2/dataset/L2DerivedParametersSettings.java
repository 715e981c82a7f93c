/*
 * Holds the per-dataset settings for deriving depth, density anomaly, salinity, specific
 * conductivity, speed of sound and dissolved oxygen concentration. Every field starts null. On its
 * first read of a null field, each getter fills that field from RBRPreferences or a fixed default
 * and keeps the value, so later preference changes do not reach an instance that has already been
 * read. The full constructor loads the values from the Derive* records, and the get*Parameters
 * methods pack them back into new records. The copy constructor keeps the original object as a
 * snapshot, so isDirty can report whether any value has changed since.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveConductivity;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDO;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDefaults;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveDepth;
import com.jalrivio.ruskin.database.sqlite.datatypes.DeriveSos;

/**
 * Settings used to derive parameters for a dataset. Values that are not set
 * fall back to the user preferences when first read.
 */
public class L2DerivedParametersSettings {
	/**
	 * A null field means no value has been chosen yet; passing null to a Double or enum setter
	 * returns that field to its default on the next read.
	 */
	private Double atmPressure;
	private Double waterDensity;
	private Double latitude;
	private Double longitude;
	private Double hydrostaticPressure;
	private Double temperature;
	private Double salinity;
	private SoSType sosType;
	private DOWeissUnits optodeConcUnits;
	private DOWeissUnits oxyguardConcUnits;
	private DOWeissUnits rinkoConcUnits;
	private Double instrumentHeight;
	private Boolean deriveDepth;
	private Boolean isDepthCalculationSimplified;
	private Boolean deriveDensityAnomaly;
	private Boolean deriveSalinity;
	private Boolean deriveSpecificConductivity;
	private Boolean deriveSpeedOfSound;
	private Boolean deriveOxyguardConcentration;
	private Boolean deriveOptodeConcentrationWeiss;
	private Boolean deriveOptodeConcentrationGG;
	private Boolean deriveRinkoConcentration;
	/**
	 * Snapshot that isDirty compares against; only the copy constructor sets it, so it is null for
	 * instances built any other way.
	 */
	private L2DerivedParametersSettings oldSettings;
	
	/**
	 * Leaves every field null, so each value comes from preferences or a fixed default when it is
	 * first read.
	 */
	public L2DerivedParametersSettings() {}

	/**
	 * Values come from the stored records rather than preferences, except where a record yields
	 * null for a Double or enum field; altitude is boxed and becomes the instrument height.
	 */
	public L2DerivedParametersSettings(DeriveDepth depth, DeriveDefaults defaults, DeriveConductivity conductivity, DeriveSos sos, DeriveDO dissolvedO2, double altitude) {
		setInstrumentHeight(altitude);
		deriveDepth(depth.isEnableDepthChannel());
		deriveDensityAnomaly(depth.isDeriveDensity());
		setSimplifiedDepth(depth.isSimplifiedDerivation());
		setATMPressure(depth.getAtmosphericPressure());
		setWaterDensity(depth.getDensity());
		setLatitude(depth.getLatitude());
		setLongitude(depth.getLongitude());
		
		setDefaultSalinity(defaults.getDefaultSalinity());
		setHydrostaticPressure(defaults.getDefaultPressure());
		setDefaultTemperature(defaults.getDefaultTemp());
		
		deriveSalinity(conductivity.isDeriveSalinity());
		deriveSpecificConductivity(conductivity.isDeriveSpecificConductivity());
		
		deriveSpeedOfSound(sos.isDeriveSpeedOfSound());
		// The speed-of-sound and unit records store display names, which are mapped back to enum
		// constants here; a null speed-of-sound name gives UNESCO.
		setSpeedOfSoundType(SoSType.getType(sos.getSpeedOfSoundType()));
		
		deriveOptodeConcentrationWeiss(dissolvedO2.isDeriveOptConcWeiss());
		setOptodeConcUnits(DOWeissUnits.getType(dissolvedO2.getOptConcWeissUnit()));
		deriveOptodeConcentrationGG(dissolvedO2.isDeriveOptConcentrationGG());
		deriveOxyguardConcentration(dissolvedO2.isDeriveOxyConcWeiss());
		setOxyguardConcUnits(DOWeissUnits.getType(dissolvedO2.getOxyConcWeissUnit()));
		deriveRinkoConcentration(dissolvedO2.isDeriveRinkoConcWeiss());
		setRinkoConcUnits(DOWeissUnits.getType(dissolvedO2.getRinkoConcWeissUnit()));
	}
	
	/**
	 * Reads the old object through its getters, which resolves and caches any still-null value on
	 * the old object and copies the resolved value here, so both objects start with the same
	 * values.
	 */
	public L2DerivedParametersSettings(L2DerivedParametersSettings oldSettings) {
		this.oldSettings = oldSettings;

		atmPressure = oldSettings.getATMPressure();
		waterDensity = oldSettings.getWaterDensity();
		latitude = oldSettings.getLatitude();
		longitude = oldSettings.getLongitude();
		hydrostaticPressure = oldSettings.getHydrostaticPressure();
		temperature = oldSettings.getDefaultTemperature();
		salinity = oldSettings.getDefaultSalinity();
		sosType = oldSettings.getSpeedOfSoundType();
		optodeConcUnits = oldSettings.getOptodeConcUnits();
		oxyguardConcUnits = oldSettings.getOxyguardConcUnits();
		rinkoConcUnits = oldSettings.getRinkoConcUnits();
		
		instrumentHeight = oldSettings.getInstrumentHeight();
		deriveDepth = oldSettings.isDepthDerived();
		isDepthCalculationSimplified = oldSettings.isDepthCalculationSimplified();
		deriveDensityAnomaly = oldSettings.isDensityAnomalyDerived();
		deriveSalinity = oldSettings.isSalinityDerived();
		deriveSpecificConductivity = oldSettings.isSpecificConductivityDerived();
		deriveSpeedOfSound = oldSettings.isSpeedOfSoundDerived();
		deriveOxyguardConcentration = oldSettings.isOxyguardConcentrationDerived();
		deriveOptodeConcentrationWeiss = oldSettings.isOptodeConcentrationWeissDerived();
		deriveOptodeConcentrationGG = oldSettings.isOptodeConcentrationGGDerived();
		deriveRinkoConcentration = oldSettings.isRinkoConcentrationDerived();
	}

	/**
	 * The derive* setters take a primitive, so once one is called, that flag no longer falls back
	 * to preferences.
	 */
	public void deriveDensityAnomaly(boolean deriveDensityAnomaly) {
		this.deriveDensityAnomaly = deriveDensityAnomaly;
	}
	public void deriveDepth(boolean deriveDepth) {
		this.deriveDepth = deriveDepth;
	}
	public void deriveOptodeConcentrationGG(boolean deriveOptodeConcentration) {
		this.deriveOptodeConcentrationGG = deriveOptodeConcentration;
	}
	public void deriveOptodeConcentrationWeiss(boolean deriveOptodeConcentration) {
		this.deriveOptodeConcentrationWeiss = deriveOptodeConcentration;
	}
	public void deriveOxyguardConcentration(boolean deriveOxyguardConcentration) {
		this.deriveOxyguardConcentration = deriveOxyguardConcentration;
	}
	public void deriveRinkoConcentration(boolean deriveRinkoConcentration) {
		this.deriveRinkoConcentration = deriveRinkoConcentration;
	}
	public void deriveSalinity(boolean deriveSalinity) {
		this.deriveSalinity = deriveSalinity;
	}
	public void deriveSpecificConductivity(boolean deriveSpecificConductivity) {
		this.deriveSpecificConductivity = deriveSpecificConductivity;
	}
	public void deriveSpeedOfSound(boolean deriveSpeedOfSound) {
		this.deriveSpeedOfSound = deriveSpeedOfSound;
	}
	
	public Double getATMPressure() {
		if(atmPressure == null) {
			atmPressure = RBRPreferences.getAtmosphericPressure();
		}
		return atmPressure;
	}
	public DeriveConductivity getConductivityParameters() {
		// cell temperature option is always disabled here
		return new DeriveConductivity(false, isSpecificConductivityDerived(), isSalinityDerived());
	}
	/**
	 * The argument order is salinity, pressure, temperature, matching the order in which the full
	 * constructor reads from DeriveDefaults.
	 */
	public DeriveDefaults getDefaults() {
		return new DeriveDefaults(getDefaultSalinity(), getHydrostaticPressure(), getDefaultTemperature());
	}
	public Double getDefaultSalinity() {
		if(salinity == null) {
			salinity = RBRPreferences.getSalinityWhenNoSensor();
		}
		return salinity;
	}
	
	public Double getDefaultTemperature() {
		if(temperature == null) {
			temperature = RBRPreferences.getTemperatureWhenNoSensor();
		}
		return temperature;
	}
	
	/**
	 * Builds a new record through the getters on each call, so any unset value is resolved and
	 * cached before it is packed.
	 */
	public DeriveDepth getDepthParameters() {
		return new DeriveDepth(isDepthDerived(), getATMPressure(), getLatitude(), getLongitude(), getHydrostaticPressure(), isDensityAnomalyDerived(), getWaterDensity(), isDepthCalculationSimplified());
	}
	
	/**
	 * The enable flag is read straight from preferences on every call and is not stored here, so
	 * isDirty never sees it; unit enums are passed by display name.
	 */
	public DeriveDO getDissolvedOxygenParamters() {
		return new DeriveDO(RBRPreferences.isEnableDissolvedOxygen(), 
				isOxyguardConcentrationDerived(), 
				getOxyguardConcUnits().getName(), 
				isOptodeConcentrationWeissDerived(), 
				getOptodeConcUnits().getName(), 
				isOptodeConcentrationGGDerived(), 
				isRinkoConcentrationDerived(), 
				getRinkoConcUnits().getName());
	}
	
	public Double getHydrostaticPressure() {
		if(hydrostaticPressure == null) {
			hydrostaticPressure = RBRPreferences.getHydrostaticPressure();
		}
		return hydrostaticPressure;
	}
	/**
	 * Unlike the other values, a missing height defaults to 0.0 rather than to a preference.
	 */
	public Double getInstrumentHeight() {
		if(instrumentHeight == null) {
			instrumentHeight = 0.0d;
		}
		return instrumentHeight;
	}
	
	public Double getLatitude() {
		if(latitude == null) {
			latitude = RBRPreferences.getLatitude();
		}
		return latitude;
	}
	public Double getLongitude() {
		if(longitude == null) {
			longitude = RBRPreferences.getLongitude();
		}
		return longitude;
	}
	/**
	 * Preference index 1 gives LITRE and any other index, for example 0 or 2, gives GRAM; this
	 * mapping differs from the one used for the oxyguard and Rinko units.
	 */
	public DOWeissUnits getOptodeConcUnits() {
		if(optodeConcUnits == null) {
			int value = RBRPreferences.getOptodeDissolvedOxygenConcentrationUnitsIndex();
			
			switch(value) {
			case 1: optodeConcUnits = DOWeissUnits.LITRE;
			break;
			default : optodeConcUnits = DOWeissUnits.GRAM;
			}
		}
		return optodeConcUnits;
	}
	/**
	 * Index 1 gives GRAM, 2 gives LITRE, and anything else, such as 0, gives MOL;
	 * getRinkoConcUnits uses the same mapping.
	 */
	public DOWeissUnits getOxyguardConcUnits() {
		if(oxyguardConcUnits == null) {
			int value = RBRPreferences.getOxyguardDissolvedOxygenConcentrationUnitsIndex();
			
			switch(value) {
			case 1: oxyguardConcUnits = DOWeissUnits.GRAM;
			break;
			case 2: oxyguardConcUnits = DOWeissUnits.LITRE;
			break;
			default: oxyguardConcUnits = DOWeissUnits.MOL;
			}
		}
		return oxyguardConcUnits;
	}
	
	public DOWeissUnits getRinkoConcUnits() {
		if(rinkoConcUnits == null) {
			int value = RBRPreferences.getRinkoDissolvedOxygenConcentrationUnitsIndex();
			
			switch(value) {
			case 1: rinkoConcUnits = DOWeissUnits.GRAM;
			break;
			case 2: rinkoConcUnits = DOWeissUnits.LITRE;
			break;
			default: rinkoConcUnits = DOWeissUnits.MOL;
			}
		}
		return rinkoConcUnits;
	}

	public DeriveSos getSpeedOfSoundParamters() {
		return new DeriveSos(isSpeedOfSoundDerived(), getSpeedOfSoundType().getName());
	}
	
	/**
	 * The preference index selects a constant by SoSType declaration order: 0 is UNESCO, 1 is
	 * DELGROSO, 2 is WILSON.
	 */
	public SoSType getSpeedOfSoundType() {
		if(sosType == null) {
			int value = RBRPreferences.getSpeedOfSoundCalculationMethodIndex();
			sosType = SoSType.values()[value];
		}
		return sosType;
	}
	public Double getWaterDensity() {
		if(waterDensity == null) {
			waterDensity = RBRPreferences.getDensity();
		}
		return waterDensity;
	}
	
	public Boolean isDensityAnomalyDerived() {
		if(deriveDensityAnomaly == null) {
			deriveDensityAnomaly = RBRPreferences.isEnableDensityAnomaly();
		}
		
		return deriveDensityAnomaly;
	}
	
	public Boolean isDepthCalculationSimplified() {
		if(isDepthCalculationSimplified == null) {
			isDepthCalculationSimplified = RBRPreferences.isSimpleDepthCalculationEnabled();
		}
		return isDepthCalculationSimplified;
	}
	public Boolean isDepthDerived() {
		if(deriveDepth == null) {
			deriveDepth = RBRPreferences.isEnabledDepth();
		}
		return deriveDepth;
	}
	
	/**
	 * Compares all 22 settings fields, read directly rather than through the getters, against the
	 * snapshot's getters and returns true at the first difference. It needs oldSettings, which
	 * only the copy constructor sets. Values are compared with equals, so two boxed Doubles
	 * holding the same number count as unchanged.
	 */
	public Boolean isDirty() {
		if(!atmPressure.equals(oldSettings.getATMPressure()) ||
		   !waterDensity.equals(oldSettings.getWaterDensity()) ||
		   !latitude.equals(oldSettings.getLatitude()) ||
		   !longitude.equals(oldSettings.getLongitude()) ||
		   !hydrostaticPressure.equals(oldSettings.getHydrostaticPressure()) ||
		   !temperature.equals(oldSettings.getDefaultTemperature()) ||
		   !salinity.equals(oldSettings.getDefaultSalinity()) ||
		   !sosType.equals(oldSettings.getSpeedOfSoundType()) ||
		   !optodeConcUnits.equals(oldSettings.getOptodeConcUnits()) ||
		   !oxyguardConcUnits.equals(oldSettings.getOxyguardConcUnits()) ||
		   !rinkoConcUnits.equals(oldSettings.getRinkoConcUnits()) ||
		   
		   !instrumentHeight.equals(oldSettings.getInstrumentHeight()) ||
		   !deriveDepth.equals(oldSettings.isDepthDerived()) ||
		   !isDepthCalculationSimplified.equals(oldSettings.isDepthCalculationSimplified()) ||
		   !deriveDensityAnomaly.equals(oldSettings.isDensityAnomalyDerived()) ||
		   !deriveSalinity. equals(oldSettings.isSalinityDerived()) ||
		   !deriveSpecificConductivity.equals(oldSettings.isSpecificConductivityDerived()) ||
		   !deriveSpeedOfSound.equals(oldSettings.isSpeedOfSoundDerived()) ||
		   !deriveOxyguardConcentration.equals(oldSettings.isOxyguardConcentrationDerived()) ||
		   !deriveOptodeConcentrationWeiss.equals(oldSettings.isOptodeConcentrationWeissDerived()) ||
		   !deriveOptodeConcentrationGG.equals(oldSettings.isOptodeConcentrationGGDerived()) ||
		   !deriveRinkoConcentration.equals(oldSettings.isRinkoConcentrationDerived())
		   ) {
			return true;
		}
		return false;
	}
	
	/**
	 * GG concentration defaults to false rather than to a preference.
	 */
	public Boolean isOptodeConcentrationGGDerived() {
		if(deriveOptodeConcentrationGG == null) {
			deriveOptodeConcentrationGG =false;
		}
		return deriveOptodeConcentrationGG;
	}
	
	public Boolean isOptodeConcentrationWeissDerived() {
		if(deriveOptodeConcentrationWeiss == null) {
			deriveOptodeConcentrationWeiss = RBRPreferences.isOptodeDissolvedOxygenConcentration();
		}
		return deriveOptodeConcentrationWeiss;
	}
	public Boolean isOxyguardConcentrationDerived() {
		if(deriveOxyguardConcentration == null) {
			deriveOxyguardConcentration = RBRPreferences.isOxyguardDissolvedOxygenConcentration();
		}
		
		return deriveOxyguardConcentration;
	}
	public Boolean isRinkoConcentrationDerived() {
		if(deriveRinkoConcentration == null) {
			deriveRinkoConcentration = RBRPreferences.isRinkoDissolvedOxygenConcentration();
		}
		
		return deriveRinkoConcentration;
	}
	
	public Boolean isSalinityDerived() {
		if(deriveSalinity == null) {
			deriveSalinity = RBRPreferences.isEnableSalinity();
		}
		
		return deriveSalinity;
	}
	public Boolean isSpecificConductivityDerived() {
		if(deriveSpecificConductivity == null) {
			deriveSpecificConductivity = RBRPreferences.isEnableSpecificConductivity();
		}
		
		return deriveSpecificConductivity;
	}
	
	public Boolean isSpeedOfSoundDerived() {
		if(deriveSpeedOfSound == null) {
			deriveSpeedOfSound = RBRPreferences.isEnableSpeedOfSound();
		}
		
		return deriveSpeedOfSound;
	}
	
	public void setATMPressure(Double pressure) {
		atmPressure = pressure;
	}
	
	public void setDefaultSalinity(Double salinity) {
		this.salinity = salinity;
	}
	
	public void setDefaultTemperature(Double temperature) {
		this.temperature = temperature;
	}
	
	public void setHydrostaticPressure(Double pressure) {
		hydrostaticPressure = pressure;
	}
	
	public void setInstrumentHeight(Double altitude) {
		instrumentHeight = altitude;
	}
	
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	public void setOptodeConcUnits(DOWeissUnits type) {
		optodeConcUnits = type;
	}
	
	public void setOxyguardConcUnits(DOWeissUnits type) {
		oxyguardConcUnits = type;
	}
	
	public void setRinkoConcUnits(DOWeissUnits type) {
		rinkoConcUnits = type;
	}
	
	public void setSimplifiedDepth(boolean simplifiedDepth) {
		isDepthCalculationSimplified = simplifiedDepth;
	}
	
	public void setSpeedOfSoundType(SoSType type) {
		sosType = type;
	}
	
	public void setWaterDensity(Double density) {
		waterDensity = density;
	}
}
