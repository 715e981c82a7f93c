/*
 * Represents a statistics channel that, once it has a parent channel, builds its names by wrapping
 * the parent's calibration name in its own type's calibration name. With a parent set, it also
 * takes its units, sensor and sensor model from the parent; without one, each accessor falls back
 * to the base channel. The parent takes part in copying, equals and hashCode, so two statistics
 * channels over different parents differ.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import java.util.Objects;
import java.util.Optional;

public class StatisticsChannel extends L2RuskinChannel {

	private static final long serialVersionUID = -529347075301609093L;
	
	private L2RuskinChannel parentChannel = null;

	public StatisticsChannel(String key) {
		super(key);
	}
	
	/**
	 * Leaves the parent null; a StatisticsChannel passed with static type L2RuskinChannel reaches
	 * this overload and does not carry its parent over.
	 */
	public StatisticsChannel(L2RuskinChannel other) {
		super(other);
	}

	public StatisticsChannel(StatisticsChannel other) {
		super(other);
		// Stores a copy() of the other channel's parent rather than the parent itself; a null
		// parent stays null.
		Optional.ofNullable(other.parentChannel).ifPresent(c -> parentChannel = c.copy());
	}

	public StatisticsChannel(L2ChannelKeyEnum key) {
		super(key);
	}
	
	@Override
	public StatisticsChannel copy() {
		return new StatisticsChannel(this);
	}
	
	@Override
	public boolean equals(Object other) {
		
		if (this == other) return true;
		
		// Base fields are checked before the type check, and the instanceof test then guards the
		// cast below.
		if (!super.equals(other)) return false;
		
		if (!(other instanceof StatisticsChannel)) return false;

		// The parent channel must be equal as well.
		return Objects.equals(parentChannel, ((StatisticsChannel) other).parentChannel);
	}
	
	@Override
	public String getCalibrationName() {
		if (parentChannel == null) {
			return super.getCalibrationName();
		}
		else {
			// With type calibration name A and parent calibration name B, this gives A(B).
			return String.format("%s(%s)", type.getCalibrationName(), parentChannel.getCalibrationName());
		}
	}

	@Override
	public String getCalibrationNamePlainText() {
		if (parentChannel == null) {
			return super.getCalibrationNamePlainText();
		}
		else {
			return String.format("%s(%s)", type.getCalibrationNamePlainText(), parentChannel.getCalibrationNamePlainText());
		}
	}

	@Override
	public String getName() {
		if (parentChannel == null) {
			return super.getName();
		}
		else {
			// Appends the parent's sensor name component after a space, giving A(B W), or A(B)
			// when the component is empty; the parent's calibration name is used, not its full
			// name.
			String wavelength = parentChannel.getNameComponentFromSensor();
			return String.format("%s(%s%s)", type.getCalibrationName(), parentChannel.getCalibrationName(), wavelength.isEmpty() ? "" : " " + wavelength);
		}
	}
	
	@Override
	public String getNamePlainText() {
		// Uses the plain-text calibration form, so unlike getName it never includes the sensor
		// name component.
		return getCalibrationNamePlainText();
	}
	
	@Override
	public IL2Sensor getSensor() {
		if (parentChannel == null) {
			return super.getSensor();
		}
		else {
			return parentChannel.getSensor();
		}
	}

	@Override
	public String getSensorModel() {
		if (parentChannel == null) {
			return super.getSensorModel();
		}
		else {
			return parentChannel.getSensorModel();
		}
	}

	@Override
	public String getSFName() {
		return getCalibrationName();
	}
	
	@Override
	public String getUnits() {
		if (parentChannel == null) {
			return super.getUnits();
		}
		else {
			// statistics take the units of the parent channel
			return parentChannel.getUnits();
		}
	}

	@Override
	public String getUnitsPlainText() {
		if (parentChannel == null) {
			return super.getUnitsPlainText();
		}
		else {
			// statistics take the units of the parent channel
			return parentChannel.getUnitsPlainText();
		}
	}
	
	@Override
	public int hashCode() {
		// Includes the parent, so channels that are equal under equals also produce the same hash.
		return Objects.hash(super.hashCode(), parentChannel);
	}
	
	/**
	 * Stores the given reference as it is, whereas the copy constructor stores a copy.
	 */
	@Override
	public void setParentChannel(L2RuskinChannel parent) {
		parentChannel = parent;
    }

}
