package com.jalrivio.ruskin.data.gen4;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;

/**
 * This represents a single power profile.
 * <p>
 * Used in PCBA Power and Sensor Power to describe the power consumption, used for estimating battery usage.
 * </p>
 * <p>
 * Values - idlePower, energyPerSample and inrushEnergy - are stored in milli-units;
 * {@link #getMap()} divides them by 1000.
 * </p>
 */
public class PowerDescription {

	/**
	 * A unique identifier for this power, corresponds to a power mapping identifier.
	 * <p>
	 * Example: <code>unknown_sensor</code>
	 * </p>
	 */
	private String identifier;

	/**
	 * A description of this power profile.
	 */
	private String description;

	/** Amount of energy consumed during one sample. */
	private float energyPerSample;

	/** The idle power draw. */
	private float idlePower;

	/** Amount of energy consumed during initialization. */
	private float inrushEnergy;

	/** The deep sleep power draw. */
	private float sleepPower;

	/**
	 * No-argument constructor, as required by Jackson.
	 */
	public PowerDescription() {
		// no-op
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param energyPerSample Amount of energy consumed during one sample.
	 * @param idlePower Amount of power consumed during idle.
	 * @param inrushEnergy Amount of energy consumed during initialization.
	 */
	public PowerDescription(float energyPerSample, float idlePower, float inrushEnergy) {
		// Delegates with a null identifier, so getIdentifier() returns null until it is set.
		this(null, energyPerSample, idlePower, inrushEnergy);
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param identifier A unique identifier for this power, corresponds to a power mapping identifier.
	 * @param energyPerSample Amount of energy consumed during one sample.
	 * @param idlePower Amount of power consumed during idle.
	 * @param inrushEnergy Amount of energy consumed during initialization.
	 */
	public PowerDescription(final String identifier, float energyPerSample, float idlePower, float inrushEnergy) {
		this.identifier = identifier;
		// The description starts empty, not null, when none is given.
		this.description = "";
		this.energyPerSample = energyPerSample;
		this.idlePower = idlePower;
		this.inrushEnergy = inrushEnergy;
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param identifier A unique identifier for this power, corresponds to a power mapping identifier.
	 * @param description A description of this power profile.
	 * @param energyPerSample Amount of energy consumed during one sample.
	 * @param idlePower Amount of power consumed during idle.
	 * @param inrushEnergy Amount of energy consumed during initialization.
	 */
	public PowerDescription(final String identifier, final String description, float energyPerSample, float idlePower, float inrushEnergy) {
		this.identifier = identifier;
		this.description = description;
		this.energyPerSample = energyPerSample;
		this.idlePower = idlePower;
		this.inrushEnergy = inrushEnergy;
	}

	/**
	 * Convenience constructor.
	 * 
	 * @param identifier A unique identifier for this power, corresponds to a power mapping identifier.
	 * @param description A description of this power profile.
	 * @param energyPerSample Amount of energy consumed during one sample.
	 * @param idlePower Amount of power consumed during idle.
	 * @param inrushEnergy Amount of energy consumed during initialization.
	 * @param sleepPower Amount of power consumed during deep sleep.
	 */
	public PowerDescription(final String identifier, final String description, float energyPerSample, float idlePower, float inrushEnergy, float sleepPower) {
		// Delegates and then sets sleepPower. All the other constructors leave it at 0.
		this(identifier, description, energyPerSample, idlePower, inrushEnergy);
		this.sleepPower = sleepPower;
	}

	/**
	 * Amount of energy consumed during one sample, as stored.
	 * 
	 * @return Amount of energy consumed during one sample.
	 */
	public float getEnergyPerSample() {
		return this.energyPerSample;
	}

	/**
	 * A unique identifier for this power, corresponds to a power mapping identifier.
	 * <p>
	 * Example: <code>unknown_sensor</code>
	 * </p>
	 * 
	 * @return The identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Amount of power consumed during idle, as stored.
	 * 
	 * @return Amount of power consumed during idle.
	 */
	public float getIdlePower() {
		return this.idlePower;
	}

	/**
	 * Amount of energy consumed during initialization, as stored.
	 *
	 * @return Amount of energy consumed during initialization.
	 */
	public float getInrushEnergy() {
		return this.inrushEnergy;
	}
	
	/**
	 * The deep sleep sensor power draw for a battery powered sensor.
	 * 
	 * @return The deep sleep sensor power draw.
	 */
	public float getSleepPower() {
		return this.sleepPower;
	}
	
	/**
	 * Returns the power values divided by 1000.
	 * 
	 * @return LinkedHashMap of the scaled power values.
	 */
	@JsonIgnore
	public LinkedHashMap<String, String> getMap() {
		final LinkedHashMap<String, String> map = new LinkedHashMap<>();
		// Stored values are in milli-units, so each is divided by 1000, e.g. 2500 becomes "2.5".
		// Insertion order is inrush, idle, then per-sample.
		map.put("inrushenergy", Float.toString(this.inrushEnergy / 1000));
		// sleepPower is left out of this map and out of toString.
		map.put("idlepower", Float.toString(this.idlePower / 1000));
		map.put("energypersample", Float.toString(this.energyPerSample / 1000));
		return map;
	}
	
	/**
	 * Set the amount of energy consumed during one sample.
	 * 
	 * @param energyPerSample Amount of energy consumed during one sample.
	 */
	public void setEnergyPerSample(float energyPerSample) {
		this.energyPerSample = energyPerSample;
	}

	/**
	 * A unique identifier for this power, corresponds to a power mapping identifier.
	 * <p>
	 * Example: <code>unknown_sensor</code>
	 * </p>
	 * 
	 * @param identifier A unique identifier for this power, corresponds to a power mapping identifier.
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Set the amount of power consumed during idle.
	 * 
	 * @param idlePower Amount of power consumed during idle.
	 */
	public void setIdlePower(float idlePower) {
		this.idlePower = idlePower;
	}

	/**
	 * Set the amount of energy consumed during initialization.
	 * 
	 * @param inrushEnergy Amount of energy consumed during initialization.
	 */
	public void setInrushEnergy(float inrushEnergy) {
		this.inrushEnergy = inrushEnergy;
	}

	/**
	 * For a battery powered sensor, the amount of power consumed during deep sleep.
	 * 
	 * @param sleepPower The amount of power consumed during deep sleep.
	 */
	public void setSleepPower(float sleepPower) {
		this.sleepPower = sleepPower;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return String.format(
				"PowerDescription [identifier=%s, description=%s, energyPerSample=%f, idlePower=%f, inrushEnergy=%f]",
				identifier, description, energyPerSample, idlePower, inrushEnergy);
	}
}
