/*
 * Holds the settings of an auxiliary serial control line: an on/off state, setup and hold times in
 * milliseconds, active and sleep levels, and a flag saying whether the logger offers the command.
 * The copy constructor copies all six fields, and equals and hashCode compare all six, so a copy
 * equals its source until a setter changes one. Two text forms are built: CRLF lines with
 * lowercase levels, and a multi-line dump of every field.
 */
package com.jalrivio.ruskin.data.logger2.revg;

import java.util.Locale;
import java.util.Objects;

public class StreamSerialAuxilarySettings {
	/**
	 * Two minutes, 2 × 60 × 1000 = 120000 ms; neither bound is checked by the setters here.
	 */
	public static final int MAX_MS_VALUE = 2 * 60 * 1000;
	public static final int MIN_MS_VALUE = 10;

	/**
	 * Read back by both isEnabled and isStateOn; starts off.
	 */
	private boolean state = false;

	/**
	 * Both times start at 1000 ms, inside the 10 to 120000 ms bounds.
	 */
	private int setup = 1000; // ms
	private int hold  = 1000; // ms

	private ActiveState active = ActiveState.HIGH;
	private SleepState   sleep  = SleepState.LOW;

	// This is used to determine if this section is valid.
	private boolean hasAuxilaryCommand = false;

	/**
	 * Constructor
	 *
	 * @param hasAuxilaryCommand Whether or not the logger has this settings available.
	 */
	public StreamSerialAuxilarySettings( boolean hasAuxilaryCommand ) {
		this.hasAuxilaryCommand = hasAuxilaryCommand;
	}

	/**
	 * Copy Constructor
	 *
	 * @param oldModel the object to make a copy of
	 */
	public StreamSerialAuxilarySettings( StreamSerialAuxilarySettings oldModel ) {
		// Fails with a NullPointerException carrying this message before any field is read.
		Objects.requireNonNull(oldModel, "StreamSerialAuxilarySettings cannot be null");
		this.hasAuxilaryCommand = oldModel.hasAuxilaryCommand;
		this.active = oldModel.getActive();
		this.sleep = oldModel.getSleep();
		this.hold = oldModel.getHold();
		this.setup = oldModel.getSetup();
		this.state = oldModel.isEnabled();
	}

	@Override
	public boolean equals( Object obj ) {
		if (this == obj) {
			return true;
		}
		// A null argument fails this test and returns false; subclasses can still compare equal.
		if (obj instanceof StreamSerialAuxilarySettings) {
			// Equality is decided by comparing every field that is hashed.
			StreamSerialAuxilarySettings other = (StreamSerialAuxilarySettings) obj;
			return Objects.equals(active, other.active) && hasAuxilaryCommand == other.hasAuxilaryCommand
					&& hold == other.hold && setup == other.setup && Objects.equals(sleep, other.sleep)
					&& state == other.state;
		}
		return false;
	}

	public ActiveState getActive() {
		return active;
	}

	public int getHold() {
		return hold;
	}

	public int getSetup() {
		return setup;
	}

	public SleepState getSleep() {
		return sleep;
	}

	/**
	 * This invokes if the logger has auxillary command or not.
	 *
	 * @return True is available, false if not available.
	 */
	public boolean hasAuxilaryCommand() {
		return hasAuxilaryCommand;
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal objects get equal hashes.
		return Objects.hash(active, hasAuxilaryCommand, hold, setup, sleep, state);
	}

	public boolean isEnabled() {
		return state;
	}

	public boolean isStateOn() {
		return state;
	}

	public void setActive( ActiveState active ) {
		this.active = active;
	}

	public void setHold( int hold ) {
		this.hold = hold;
	}

	public void setSetup( int setup ) {
		this.setup = setup;
	}

	public void setSleep( SleepState sleep ) {
		this.sleep = sleep;
	}

	public void setState( final boolean state ) {
		this.state = state;
	}

	public String toSalesforceString() {
        StringBuilder buf = new StringBuilder();
        // Lines end in CRLF; Enabled prints hasAuxilaryCommand rather than state, state itself is
        // left out, and levels are lowercased, e.g. "  Active = high".
        buf.append("RS232 Auxiliary control\r\n")
           .append("  Enabled = ").append(hasAuxilaryCommand).append("\r\n")
           .append("  Setup = ").append(setup).append("\r\n")
           .append("  Hold = ").append(hold).append("\r\n")
           .append("  Active = ").append(active.name().toLowerCase(Locale.ROOT)).append("\r\n")
           .append("  Sleep = ").append(sleep.name().toLowerCase(Locale.ROOT)).append("\r\n");
        return buf.toString();
    }

	@Override
	public String toString() {
		// Lines end in the platform separator and levels print as upper-case enum names, e.g.
		// "Active:     HIGH".
		StringBuilder b = new StringBuilder("StreamSerialAuxilarySettings").append(System.lineSeparator());
		b.append("Enabled:    ").append(hasAuxilaryCommand).append(System.lineSeparator());
		b.append("Active:     ").append(active).append(System.lineSeparator());
		b.append("Hold:       ").append(hold).append(System.lineSeparator());
		b.append("Setup:      ").append(setup).append(System.lineSeparator());
		b.append("Sleep:      ").append(sleep).append(System.lineSeparator());
		b.append("State:      ").append(state).append(System.lineSeparator());
		return b.toString();
	}

}
