/*
 * Pairs a speed-of-sound derivation switch with the name of the method to use, accepting the
 * method either as an index into a fixed table or as a string.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

public class DeriveSos {
	
	private static final String SPEED_OF_SOUND_OPTION1 = "UNESCO";
	private static final String SPEED_OF_SOUND_OPTION2 = "Del Grosso";
	private static final String SPEED_OF_SOUND_OPTION3 = "Wilson";

	/**
	 * Index order matters for the int constructor: 0 is UNESCO, 1 is Del Grosso, 2 is Wilson.
	 */
	private static final String[] SOS_METHODS = {SPEED_OF_SOUND_OPTION1, SPEED_OF_SOUND_OPTION2, SPEED_OF_SOUND_OPTION3};

	
	private boolean deriveSpeedOfSound;
	private String speedOfSoundType;

	public DeriveSos(final boolean deriveSpeedOfSound, final int sosType) {
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException; a valid one is turned
		// into its name and passed to the string constructor.
		this(deriveSpeedOfSound, SOS_METHODS[sosType]);
	}

	public DeriveSos(final boolean deriveSpeedOfSound, final String sosType) {
		this.deriveSpeedOfSound = deriveSpeedOfSound;
		// Stored without checking, so names outside SOS_METHODS are kept.
		this.speedOfSoundType = sosType;
	}

	public DeriveSos(final boolean deriveSpeedOfSound, final Parameters parameters) {
		this(deriveSpeedOfSound, parameters.getSpeedOfSoundType());
	}

	/**
	 * @return the speedOfSoundType
	 */
	public String getSpeedOfSoundType() {
		return this.speedOfSoundType;
	}

	/**
	 * @return the deriveSpeedOfSound
	 */
	public boolean isDeriveSpeedOfSound() {
		return this.deriveSpeedOfSound;
	}

	/**
	 * @param deriveSpeedOfSound the deriveSpeedOfSound to set
	 */
	public void setDeriveSpeedOfSound(final boolean deriveSpeedOfSound) {
		this.deriveSpeedOfSound = deriveSpeedOfSound;
	}

	/**
	 * @param speedOfSoundType the speedOfSoundType to set
	 */
	public void setSpeedOfSoundType(final String speedOfSoundType) {
		this.speedOfSoundType = speedOfSoundType;
	}

	
	
}
