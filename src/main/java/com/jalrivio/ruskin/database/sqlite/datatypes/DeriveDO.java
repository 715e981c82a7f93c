/*
 * Holds dissolved-oxygen derivation switches together with the concentration unit chosen for each
 * of three derivations (oxy, opt and rinko Weiss). Units are kept as display strings. The integer
 * constructor turns indices into these strings through two lookup tables, the string constructor
 * stores them directly, and the Parameters constructor applies one unit value to all three. After
 * construction, every flag and unit can be changed through setters without validation.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

public class DeriveDO {
	
	private static final String WEISS_UNIT_OPTION1 = "\u00b5mol/L";
	private static final String WEISS_UNIT_OPTION2 = "mg/L";
	private static final String WEISS_UNIT_OPTION3 = "mL/L";
	/**
	 * Index table for oxy and rinko units: 0 is µmol/L, 1 is mg/L, 2 is mL/L.
	 */
	private static final String[] WEISS_UNITS = {WEISS_UNIT_OPTION1, WEISS_UNIT_OPTION2, WEISS_UNIT_OPTION3};
	
	
	private static final String OPT_UNIT_OPTION1 = WEISS_UNIT_OPTION2;
	private static final String OPT_UNIT_OPTION2 = WEISS_UNIT_OPTION3;
	/**
	 * Shorter table for opt units that reuses the last two Weiss strings: 0 is mg/L, 1 is mL/L.
	 * The same index therefore means different units, e.g. index 1 gives mg/L for oxy but mL/L for
	 * opt.
	 */
	private static final String[] OPT_UNITS = {OPT_UNIT_OPTION1, OPT_UNIT_OPTION2};

	
	private boolean enableDissolvedOxygen;
	private boolean deriveOxyConcWeiss;
	private String oxyConcWeissUnit;
	private boolean deriveOptConcWeiss;
	private String optConcWeissUnit;
	private boolean deriveOptConcGG;
	private boolean deriveRinkoConcWeiss;
	private String rinkoConcWeissUnit;
	
	/**
	 * Each index must be in range for its table: oxy and rinko take 0 to 2, opt takes 0 to 1.
	 * Anything else, such as an opt index of 2, throws ArrayIndexOutOfBoundsException before the
	 * object exists.
	 */
	public DeriveDO(final boolean enableDissolvedOxygen, final boolean deriveOxyConcWeiss, final int oxyConcWeissUnit, final boolean deriveOptConcWeiss, final int optConcWeissUnit, final boolean deriveOptConcGG, final boolean deriveRinkoConcWeiss, final int rinkoConcWeissUnit) {
		this.enableDissolvedOxygen = enableDissolvedOxygen;
		this.deriveOxyConcWeiss = deriveOxyConcWeiss;
		this.oxyConcWeissUnit = WEISS_UNITS[oxyConcWeissUnit];
		this.deriveOptConcWeiss = deriveOptConcWeiss;
		this.optConcWeissUnit = OPT_UNITS[optConcWeissUnit];
		this.deriveOptConcGG = deriveOptConcGG;
		this.deriveRinkoConcWeiss = deriveRinkoConcWeiss;
		this.rinkoConcWeissUnit = WEISS_UNITS[rinkoConcWeissUnit];
	}

	/**
	 * Stores unit strings as passed, without checking them against the lookup tables, so values
	 * outside those lists, or null, are accepted.
	 */
	public DeriveDO(final boolean enableDissolvedOxygen, final boolean deriveOxyConcWeiss, final String oxyConcWeissUnit, final boolean deriveOptConcWeiss, final String optConcWeissUnit, final boolean deriveOptConcGG, final boolean deriveRinkoConcWeiss, final String rinkoConcWeissUnit) {
		this.enableDissolvedOxygen = enableDissolvedOxygen;
		this.deriveOxyConcWeiss = deriveOxyConcWeiss;
		this.oxyConcWeissUnit = oxyConcWeissUnit;
		this.deriveOptConcWeiss = deriveOptConcWeiss;
		this.optConcWeissUnit = optConcWeissUnit;
		this.deriveOptConcGG = deriveOptConcGG;
		this.deriveRinkoConcWeiss = deriveRinkoConcWeiss;
		this.rinkoConcWeissUnit = rinkoConcWeissUnit;
	}

	/**
	 * Passes parameters.getOxygenConcentrationUnit() for all three units, so they start out
	 * identical. That method's return type decides which constructor above runs; if it is an
	 * index, it must also be valid for the two-entry opt table.
	 */
	public DeriveDO(final boolean enableDissolvedOxygen, final boolean deriveOxyConcWeiss, final boolean deriveOptConcWeiss, final boolean deriveOptConcGG, final boolean deriveRinkoConcWeiss, final Parameters parameters) {
		this(enableDissolvedOxygen, deriveOxyConcWeiss, parameters.getOxygenConcentrationUnit(), deriveOptConcWeiss, parameters.getOxygenConcentrationUnit(), deriveOptConcGG, deriveRinkoConcWeiss, parameters.getOxygenConcentrationUnit());
	}

	/**
	 * @return the optConcWeissUnit
	 */
	public String getOptConcWeissUnit() {
		return this.optConcWeissUnit;
	}
	
	/**
	 * @return the oxyConcWeissUnit
	 */
	public String getOxyConcWeissUnit() {
		return this.oxyConcWeissUnit;
	}

	/**
	 * @return the rinkoConcWeissUnit
	 */
	public String getRinkoConcWeissUnit() {
		return this.rinkoConcWeissUnit;
	}


	/**
	 * @return the deriveOptConcentrationGG
	 */
	public boolean isDeriveOptConcentrationGG() {
		// Reads deriveOptConcGG; the accessor names spell the field out in full.
		return this.deriveOptConcGG;
	}

	/**
	 * @return the deriveOptConcWeiss
	 */
	public boolean isDeriveOptConcWeiss() {
		return this.deriveOptConcWeiss;
	}

	/**
	 * @return the deriveOxyConcWeiss
	 */
	public boolean isDeriveOxyConcWeiss() {
		return this.deriveOxyConcWeiss;
	}

	/**
	 * @return the deriveRinkoConcWeiss
	 */
	public boolean isDeriveRinkoConcWeiss() {
		return this.deriveRinkoConcWeiss;
	}

	/**
	 * @return the enableDissolvedOxygen
	 */
	public boolean isEnableDissolvedOxygen() {
		return this.enableDissolvedOxygen;
	}

	/**
	 * @param deriveOptConcentrationGG the deriveOptConcentrationGG to set
	 */
	public void setDeriveOptCncentrationGG(final boolean deriveOptConcentrationGG) {
		// Writes the same deriveOptConcGG field that isDeriveOptConcentrationGG reads.
		this.deriveOptConcGG = deriveOptConcentrationGG;
	}

	/**
	 * @param deriveOptConcWeiss the deriveOptConcWeiss to set
	 */
	public void setDeriveOptConcWeiss(final boolean deriveOptConcWeiss) {
		this.deriveOptConcWeiss = deriveOptConcWeiss;
	}

	/**
	 * @param deriveOxyConcWeiss the deriveOxyConcWeiss to set
	 */
	public void setDeriveOxyConcWeiss(final boolean deriveOxyConcWeiss) {
		this.deriveOxyConcWeiss = deriveOxyConcWeiss;
	}

	/**
	 * @param deriveRinkoConcWeiss the deriveRinkoConcWeiss to set
	 */
	public void setDeriveRinkoConcWeiss(final boolean deriveRinkoConcWeiss) {
		this.deriveRinkoConcWeiss = deriveRinkoConcWeiss;
	}

	/**
	 * @param enableDissolvedOxygen the enableDissolvedOxygen to set
	 */
	public void setEnableDissolvedOxygen(final boolean enableDissolvedOxygen) {
		this.enableDissolvedOxygen = enableDissolvedOxygen;
	}
	
	/**
	 * @param optConcWeissUnit the optConcWeissUnit to set
	 */
	public void setOptConcWeissUnit(final String optConcWeissUnit) {
		this.optConcWeissUnit = optConcWeissUnit;
	}
	
	/**
	 * @param oxyConcWeissUnit the oxyConcWeissUnit to set
	 */
	public void setOxyConcWeissUnit(final String oxyConcWeissUnit) {
		this.oxyConcWeissUnit = oxyConcWeissUnit;
	}

	/**
	 * @param rinkoConcWeissUnit the rinkoConcWeissUnit to set
	 */
	public void setRinkoConcWeissUnit(final String rinkoConcWeissUnit) {
		this.rinkoConcWeissUnit = rinkoConcWeissUnit;
	}
	
}
