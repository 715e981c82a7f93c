/*
 * Maps instrument and model identifier strings to a fixed set of logger models, each with a
 * lowercase search string and a body form factor. getModel normalises the input and scans the
 * constants in declaration order, returning the first match, so constant order decides ties.
 * getSLModelType builds a search string from the channel count, real-time flag and firmware
 * generation, then resolves it through getModel. The remaining predicates classify a model by
 * explicit constant lists, by the CODAS set, or by its BodyFormFactor. The nested Processor and
 * BodyFormFactor enums supply the processor family and the size classification.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.common.utils.EnumKey;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.EnumSet;

import org.apache.log4j.Logger;

/**
 * This enum represents all RBR model names. It converts instrument IDs and
 * model IDs (e.g. RBRSOLO, RBR solo) into a RBR model.
 */
public enum Model implements EnumKey<Model> {

	// Note ordering of these is important. The function getModel() will return the first one that matches a look up string

	// Legacy Loggers -------------------------------------------------------------

	RBRVIRTUOSO("virtuoso", BodyFormFactor.MEDIUM), RBRDUO("duo", BodyFormFactor.MEDIUM), RBRCONCERTO("concerto", BodyFormFactor.MEDIUM), RBRMAESTRO("maestro", BodyFormFactor.LARGE), RBRBREVIO("brevio", BodyFormFactor.MEDIUM), RBRQUARTZ("quartz", BodyFormFactor.MEDIUM),

	// Gen3 Loggers -------------------------------------------------------------

	RBRVIRTUOSO3("virtuoso3", BodyFormFactor.MEDIUM), RBRDUO3("duo3", BodyFormFactor.MEDIUM), RBRCONCERTO3("concerto3", BodyFormFactor.MEDIUM), RBRMAESTRO3("maestro3", BodyFormFactor.LARGE), RBRBREVIO3("brevio3", BodyFormFactor.MEDIUM), RBRQUARTZ3("quartz3", BodyFormFactor.MEDIUM), RBRasnBPR("asnBPR", BodyFormFactor.MEDIUM), RBRasnBPRzero("asnBPRzero", BodyFormFactor.MEDIUM),

	// Small format loggers ----------------------------------------------------------------

	RBRSOLO4("solo4", BodyFormFactor.SMALL), RBRDUET4("duet4", BodyFormFactor.SMALL), RBRSOLO3("solo3", BodyFormFactor.SMALL), RBRDUET3("duet3", BodyFormFactor.SMALL), RBRSOLO("solo", BodyFormFactor.SMALL), RBRDUET("duet", BodyFormFactor.SMALL), RBROEM("oem", BodyFormFactor.NONE), RBROEM3("oem3", BodyFormFactor.NONE), RBROEM4("oem4", BodyFormFactor.NONE), RBRARGO("argo", BodyFormFactor.NONE), RBRARGO3("argo3", BodyFormFactor.NONE), RBRARGO4("argo4", BodyFormFactor.NONE), RBRCENTAURO3("centauro3", BodyFormFactor.NONE), RBRLEGATO("legato", BodyFormFactor.NONE), RBRLEGATO3("legato3", BodyFormFactor.NONE), RBRLEGATO4("legato4", BodyFormFactor.NONE), RBRCERVATA("cervata", BodyFormFactor.NONE), RBRALTI("alti", BodyFormFactor.NONE), RBROPTODE("optode", BodyFormFactor.NONE), RBRQUADRANTE("quadrante", BodyFormFactor.NONE), RBRTRIDENTE("tridente", BodyFormFactor.NONE), RBRSENSOR("sensor", BodyFormFactor.NONE),

	/**
	 * The CODAOPH search string contains a space, so its name from getName is "RBRcoda OpH".
	 */
	CODAOPH("coda OpH", BodyFormFactor.NONE), RBRCODA4("coda4", BodyFormFactor.SMALL), RBRCODA3("coda3", BodyFormFactor.SMALL), RBRCODA("coda", BodyFormFactor.SMALL),

	/**
	 * L2 comes before DEFAULT, and both have the search string "l2" when case is ignored, so a
	 * lookup of "L2" or "l2" returns L2.
	 */
	L2("L2", BodyFormFactor.NONE), L3("L3", BodyFormFactor.NONE), L4("L4", BodyFormFactor.NONE),

	SL3("SL3", BodyFormFactor.NONE), SL4("SL4", BodyFormFactor.SMALL),

	// Duraturo Logger --------------------------------------------------------------------

	DURATURO4("duraturo4", BodyFormFactor.LARGE),

	// Gen4 loggers ------------------------------------------------------------------------

	RBRVIRTUOSO4("virtuoso4", BodyFormFactor.MEDIUM), RBRDUO4("duo4", BodyFormFactor.MEDIUM), RBRCONCERTO4("concerto4", BodyFormFactor.MEDIUM),

	// The Default Logger -----------------------------------------------------------------

	DEFAULT("l2", BodyFormFactor.NONE),

	// ODO Loggers ------------------------------------------------------------------------

	DEFAULT_ODO("-ODO", BodyFormFactor.NONE),

	;

	/**
	 * The three small-body Coda models; isCodaSensor and isExternallyPowered use this set, while
	 * CODAOPH is not in it.
	 */
	public static final EnumSet<Model> CODAS = EnumSet.of(RBRCODA, RBRCODA3, RBRCODA4);

	private static final Logger LOG = Logger.getLogger(Model.class);

	/**
	 * Lowercase search string that getModel matches against; getName prefixes it with "RBR" for
	 * most models.
	 */
	private final String model;
	private final BodyFormFactor formFactor;

	/**
	 * Converts an instrument ID or a model ID into a RBR model name.
	 *
	 * @param _value (can be null)
	 * @return Model not null
	 */
	public static Model getModel(String _value) {

		String value;

		// A null input falls back to DEFAULT and does not log a warning.
		if (_value == null) {
			return DEFAULT;

		} else if (_value.contains(Model.RBRTRIDENTE.getSearchString())) {
			return RBRTRIDENTE;

		} else {
			// Both removals are case-sensitive. For example, if the plain text is "RBRduet4sim",
			// both removals leave "duet4", and the scan returns RBRDUET4.
			value = StringUtilities.toPlainText(_value).replace("RBR", "").replace("sim", "");
		}

		for (final Model model : Model.values()) {
			// Compares ignoring case and returns the first constant in declaration order, so
			// "SOLO3" returns RBRSOLO3.
			if (model.getSearchString().equalsIgnoreCase(value)) {
				return model;
			}
		}

		// An unmatched string is logged with its original input and falls back to DEFAULT, so this
		// method never returns null.
		LOG.warn("Unable to find instrument model type: " + _value);

		return DEFAULT;
	}

	private Model(String model, BodyFormFactor formFactor) {
		this.model = model;
		this.formFactor = formFactor;
	}

	public BodyFormFactor getBodyFormFactor() {
		return formFactor;
	}

	public static Model getSLModelType(int sampleChannels, boolean isRealTime, int firmwareType) {

		// Real-time takes precedence over channel count: a real-time instrument becomes a Coda
		// even with two channels, and a two-channel non-real-time instrument becomes a Duet. Any
		// other case stays a Solo.
		String model = RBRSOLO.getSearchString();

		if (isRealTime) {
			model = RBRCODA.getSearchString();

		} else if (sampleChannels == 2) {
			model = RBRDUET.getSearchString();
		}

		final FirmwareType firmware = FirmwareType.getFirmwareType(firmwareType);
		// Generation 4 is tested before generation 3. For example, a real-time generation-4
		// firmware yields "coda4", which resolves to RBRCODA4, and a firmware of neither
		// generation adds no suffix.
		if (firmware.isGeneration4()) {
			model += "4";

		} else if (firmware.isGeneration3()) {
			model += "3";
		}

		return getModel(model);
	}

	public String getName() {
		// L3 and SL3 return their bare search string; every other model is prefixed with "RBR", so
		// RBRSOLO4 gives "RBRsolo4" and L2 gives "RBRL2".
		return (this.equals(L3) || this.equals(SL3)) ? this.model : "RBR" + this.model;
	}

	/**
	 * returns simple model search string
	 *
	 * @return search string
	 */
	public String getSearchString() {
		return this.model;
	}

	// Tridente and Quadrante use an STM32, all other models an MSP43x
	public Processor getProcessor() {
		// Only RBRTRIDENTE and RBRQUADRANTE map to STM32; the default branch covers every other
		// constant, so this method never returns NONE.
		switch (this) {
		default:
			return Processor.MSP43X;

		case RBRTRIDENTE:
			return Processor.STM32;

		case RBRQUADRANTE:
			return Processor.STM32;
		}
	}

	public String getUnicodeName() {
		return StringUtilities.toUnicode(getName());
	}

	public boolean isDuraturo() { return this.equals(DURATURO4); }

	public boolean isGen4() {
		// Uses an explicit list rather than the search-string suffix, so RBROEM4, RBRARGO4,
		// RBRCODA4 and DURATURO4's form factor play no part except as listed here; for example,
		// RBRARGO4 returns false.
		return (isDuraturo() || this.equals(SL4) || this.equals(L4) || this.equals(RBRSOLO4) || this.equals(RBRDUET4) || this.equals(RBRLEGATO4) || this.equals(RBRVIRTUOSO4) || this.equals(RBRDUO4) || this.equals(RBRCONCERTO4));
	}

	public boolean isMaestro() {
		// True for any LARGE form factor: RBRMAESTRO, RBRMAESTRO3 and DURATURO4.
		return this.isLargeFormFactor();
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

	boolean isLegato() {
		return (this.equals(RBRLEGATO3) || this.equals(RBRLEGATO4));
	}

	public boolean isOptical() {
		// Among the Codas, only the plain RBRCODA counts as optical; RBRCODA3 and RBRCODA4 return
		// false.
		return (this.equals(RBRTRIDENTE) || this.equals(RBRQUADRANTE) || this.equals(RBRCODA));
	}

	public boolean isQuartz() {
		return (this.equals(RBRQUARTZ) || this.equals(RBRQUARTZ3));
	}

	public boolean isCodaSensor() {
		return CODAS.contains(this);
	}

	public boolean isTridente() {
		return (this.equals(RBRTRIDENTE));
	}

	// Require an external power supply to operate (battery or USB power sources)
	public boolean isExternallyPowered() {
		// Includes all three Coda models through isCodaSensor, as well as CODAOPH.
		return (this.equals(RBRLEGATO) || this.equals(RBRLEGATO3) || this.equals(RBRLEGATO4) || this.equals(RBROEM) || this.equals(RBROEM3) || this.equals(RBROEM4) || this.equals(RBRARGO) || this.equals(RBRARGO3) || this.equals(RBRARGO4) || this.isCodaSensor() || this.equals(CODAOPH) || this.equals(RBRTRIDENTE) || this.equals(RBRQUADRANTE));
	}

	public static enum Processor {
		MSP43X,
		STM32,
		NONE;

		public boolean isMSP43X() {
			return this.equals(MSP43X);
		}

		public boolean isSTM32() {
			return this.equals(STM32);
		}

		public boolean isUnknown() {
			return this.equals(NONE);
		}
	}

	public static enum BodyFormFactor implements EnumKey<BodyFormFactor> {
		SMALL, MEDIUM, LARGE, NONE;

		public static BodyFormFactor getFormFactor(String s) {
			try {
				// If EnumKey.valueOf throws IllegalArgumentException for the string, the error is
				// logged and NONE is returned.
				return EnumKey.valueOf(BodyFormFactor.class, s);

			} catch (final IllegalArgumentException e) {
				LOG.error(e.getMessage(), e);

			}
			return BodyFormFactor.NONE;
		}

		public String getFormFactorString() {
			// Delegates to EnumKey's toPrettyName.
			return toPrettyName();
		}

		public boolean isLarge() {
			return this.equals(LARGE);
		}

		public boolean isMedium() {
			return this.equals(MEDIUM);
		}

		public boolean isSmall() {
			return this.equals(SMALL);
		}
	}
}
