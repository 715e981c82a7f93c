/*
 * Enumerates logger models, each pairing a stored model string with a body form factor, and turns
 * free text back into a constant. getModel turns a superscript three into a plain 3 before lookup.
 * When no constant matches, it logs the error and falls back to DEFAULT, and
 * BodyFormFactor.getFormFactor does the same with NONE. getName and getUnicodeName build display
 * text from the stored string, and the size checks delegate to the form factor.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.utils.EnumKey;

import org.apache.log4j.Logger;

/**
 * Current RBR loggers.
 */
public enum L2Model implements EnumKey<L2Model> {
	RBRVIRTUOSO("virtuoso", L2Model.BodyFormFactor.MEDIUM), //
	RBRDUO("duo", L2Model.BodyFormFactor.MEDIUM), //
	RBRCONCERTO("concerto", L2Model.BodyFormFactor.MEDIUM), //
	RBRMAESTRO("maestro", L2Model.BodyFormFactor.LARGE), //
	RBRBREVIO("brevio", L2Model.BodyFormFactor.MEDIUM), //
	RBRQUARTZ("quartz", L2Model.BodyFormFactor.MEDIUM), //

	RBRVIRTUOSO3("virtuoso3", L2Model.BodyFormFactor.MEDIUM), //
	RBRDUO3("duo3", L2Model.BodyFormFactor.MEDIUM), //
	RBRCONCERTO3("concerto3", L2Model.BodyFormFactor.MEDIUM), //
	RBRMAESTRO3("maestro3", L2Model.BodyFormFactor.LARGE), //
	RBRBREVIO3("brevio3", L2Model.BodyFormFactor.MEDIUM), //
	RBRQUARTZ3("quartz3", L2Model.BodyFormFactor.MEDIUM), //
	RBRSOLO3("solo3", L2Model.BodyFormFactor.SMALL), //
	RBRDUET3("duet3", L2Model.BodyFormFactor.SMALL), //

	RBRSOLO("solo", L2Model.BodyFormFactor.SMALL), //
	RBRDUET("duet", L2Model.BodyFormFactor.SMALL), //

	RBROEM("oem", L2Model.BodyFormFactor.NONE), //
	RBROEM3("oem3", L2Model.BodyFormFactor.NONE), //
	RBRARGO("argo", L2Model.BodyFormFactor.NONE), //
	RBRARGO3("argo3", L2Model.BodyFormFactor.NONE), //
	RBRLEGATO("legato", L2Model.BodyFormFactor.NONE), //
	RBRLEGATO3("legato3", L2Model.BodyFormFactor.NONE), //

	RBROPTODE("optode", L2Model.BodyFormFactor.NONE), //
	RBRALTI("alti", L2Model.BodyFormFactor.NONE), //
	RBRSENSOR("sensor", L2Model.BodyFormFactor.NONE), //

	RBRCODA3("coda3", L2Model.BodyFormFactor.SMALL), //
	RBRCODA("coda", L2Model.BodyFormFactor.SMALL), //
	L2("L2", L2Model.BodyFormFactor.NONE), //
	L3("L3", L2Model.BodyFormFactor.NONE), //
	SL3("SL3", L2Model.BodyFormFactor.NONE), //

	/**
	 * getModel returns DEFAULT for any name that fails lookup, so its NONE form factor makes every
	 * size check false for unrecognised models.
	 */
	DEFAULT("l2", L2Model.BodyFormFactor.NONE), // fallback for unknown model names

	DEFAULT_ODO("-ODO", L2Model.BodyFormFactor.NONE), //
	;

	/***************************************************************************
	 * Enumeration class used to specify the body form factor of an RBR device
	 */
	public static enum BodyFormFactor implements EnumKey<BodyFormFactor> {
		SMALL, MEDIUM, LARGE, NONE;

		public static BodyFormFactor getFormFactor(final String formFactor) {
			try {
				// An unmatched string is logged and yields NONE instead of letting the exception
				// escape.
				return EnumKey.valueOf(L2Model.BodyFormFactor.class, formFactor);
			} catch (final IllegalArgumentException iae) {
				L2Model.LOG.error(iae.getMessage(), iae);
				return L2Model.BodyFormFactor.NONE;
			}
		}

		public String getFormFactorString() {
			return toPrettyName();
		}

		public boolean isLarge() {
			return equals(L2Model.BodyFormFactor.LARGE);
		}

		public boolean isMedium() {
			return equals(L2Model.BodyFormFactor.MEDIUM);
		}

		public boolean isSmall() {
			return equals(L2Model.BodyFormFactor.SMALL);
		}
	}

	/**
	 * Both enums' lookup fallbacks share this logger. It is set in the static block, which runs
	 * after the constants are built, so the constructor must not use it.
	 */
	private final static Logger LOG;

	static {
		LOG = Logger.getLogger(L2Model.class);
	}

	public static L2Model getModel(final String name) {
		try {
			// A null name throws NullPointerException from replace, which this catch does not
			// handle.
			return EnumKey.valueOf(L2Model.class, L2Model.toPlainText(name));
		} catch (final IllegalArgumentException iae) {
			L2Model.LOG.error(iae.getMessage(), iae);
			return L2Model.DEFAULT;
		}

	}

	private static String toPlainText(final String superscripted) {
		return superscripted.replace("³", "3");
	}

	private final String model;

	private final BodyFormFactor formFactor;

	private L2Model(final String model, final BodyFormFactor formFactor) {
		this.model = model;
		this.formFactor = formFactor;
	}

	public L2Model.BodyFormFactor getBodyFormFactor() {
		return formFactor;
	}

	public String getName() {
		// Every constant except L3 and SL3 gets an RBR prefix: RBRDUO3 gives RBRduo3 and L2 gives
		// RBRL2, while SL3 stays SL3.
		return !(equals(L2Model.L3) || equals(L2Model.SL3)) ? "RBR" + model : model;
	}

	/**
	 * For searching properties for example.
	 */
	public String getSearchString() {
		return model;
	}

	/**
	 * Unicode as used for external presentation.
	 */
	public String getUnicodeName() {
		String unicode = getName();
		// Replaces every 3 in the name, including those in the unprefixed L3 and SL3, so RBRduo3
		// becomes RBRduo³ and SL3 becomes SL³.
		unicode = unicode.replace("3", "³");
		return unicode;
	}

	public boolean isMaestro() {
		// Among the listed constants, only RBRMAESTRO and RBRMAESTRO3 have the LARGE form factor.
		return isLargeFormFactor();
	}

	public boolean isSmall() {
		return getBodyFormFactor().isSmall();
	}

	public boolean isMediumFormFactor() {
		return getBodyFormFactor().isMedium();
	}

	public boolean isLargeFormFactor() {
		return getBodyFormFactor().isLarge();
	}
}
