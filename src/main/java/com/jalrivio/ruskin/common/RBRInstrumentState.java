/*
 * Maps firmware 16-bit state codes to states that carry a localized and an English message, an
 * indicator colour, and stopped and logging flags. hexToState and toRBRStateToString scan the
 * constants in declaration order for a code. The flags drive isEnabled, isDisabled and isLogging,
 * so a state's behaviour follows from its constructor arguments.
 */
package com.jalrivio.ruskin.common;

import com.jalrivio.ruskin.common.l10n.Messages;

import java.util.Locale;

import org.eclipse.swt.graphics.RGB;

/**
 * Defines the various states that an RBR Instrument can have, these are defined
 * in firmware hence they correspond to the Firmware representation of
 * instrument states
 */
public enum RBRInstrumentState implements InstrumentState {

	STATE_NOT_ENABLED(0x0000, Messages.RBRInstrumentState_STOPPED, "Not enabled", InstrumentStateColors.STATUS_STOPPED,
			true),

	STATE_NOT_YET_LOGGING(0x100, Messages.RBRInstrumentState_ENABLED, "Schedule enabled",
			InstrumentStateColors.STATUS_PAUSED, false, true),

	STATE_LOGGING(0x200, Messages.RBRInstrumentState_ENABLED_LOGGING, "Logging in progress",
			InstrumentStateColors.STATUS_LOGGING, false, true),

	STATE_LOGGING_STOPPED(0x400, Messages.RBRInstrumentState_STOPPED, "Stopped", InstrumentStateColors.STATUS_STOPPED,
			true),

	STATE_LOGGING_STOPPED_AFTER_END_TIME(0x401, Messages.RBRInstrumentState_STOPPED_SCHEDULE_COMPLETE,
			"Stopped, schedule complete", InstrumentStateColors.STATUS_STOPPED, true),

	STATE_LOGGING_STOPPED_STOP_COMMAND(0x402, Messages.RBRInstrumentState_STOPPED_USER, "Stopped, user request",
			InstrumentStateColors.STATUS_STOPPED, true),

	STATE_LOGGING_STOPPED_MEMORY_FULL(0x403, Messages.RBRInstrumentState_STOPPED_MEM_FULL, "Stopped, memory full",
			InstrumentStateColors.STATUS_STOPPED, true),

	STATE_LOGGING_STOPPED_CONFIG_ERROR(0x405, Messages.RBRInstrumentState_STOPPED_ERROR, "Stopped, internal error",
			InstrumentStateColors.STATUS_ERROR, true),

	STATE_LOGGING_SUSPENDED(0x500, Messages.RBRInstrumentState_ENABLED_PAUSED, "Logging paused",
			InstrumentStateColors.STATUS_PAUSED, false),

	STATE_LOGGING_PROFILE(0x600, Messages.RBRInstrumentState_ENABLED_LOGGING, "Logging in progress",
			InstrumentStateColors.STATUS_LOGGING, false, true),

	STATE_ERASING_MEMORY(0x7F00, Messages.RBRInstrumentState_STOPPED_ERASING, "Erasing memory",
			InstrumentStateColors.STATUS_STOPPED, false),

	STATE_MEMORY_ERROR(0x8000, Messages.RBRInstrumentState_STOPPED_MEM_FAULT, "Memory fault",
			InstrumentStateColors.STATUS_ERROR, false);

	/**
	 * Accepts the code either as the sign-extended short or as the unsigned 16-bit value, so both
	 * -32768 and 0x8000 give STATE_MEMORY_ERROR; an unknown code returns null.
	 */
	public static RBRInstrumentState hexToState(int hex) {
		for (RBRInstrumentState t : RBRInstrumentState.values()) {
			if (hex == t.getHexValue() || hex == (t.getHexValue() & 0xFFFF)) {
				return t;
			}
		}
		return null;
	}

	/** @return the message of the state with the given value. */
	public static String toRBRStateToString(int hex) {
		// Unlike hexToState, an unknown code here yields the localized unknown-state message
		// instead of null.
		for (RBRInstrumentState t : RBRInstrumentState.values()) {
			if (hex == t.getHexValue() || hex == (t.getHexValue() & 0xFFFF)) {
				return t.getMessage();
			}
		}
		return Messages.RBRInstrumentState_ENABLED_UNKNOWN;
	}

	private final RGB rgb;
	private final String message;
	private final String englishMessage;
	private final short hexValue;
	/**
	 * True for STATE_NOT_ENABLED and the 0x4xx stopped states. STATE_ERASING_MEMORY and
	 * STATE_MEMORY_ERROR are not stopped, so isEnabled reports them as enabled.
	 */
	private final boolean isStopped;
	private final boolean isLogging;

	/**
	 * The five-argument form leaves isLogging false; only STATE_NOT_YET_LOGGING, STATE_LOGGING and
	 * STATE_LOGGING_PROFILE pass true.
	 */
	private RBRInstrumentState(int hexValue, String message, String englishMessage, RGB rgb, boolean isStopped) {
		this(hexValue, message, englishMessage, rgb, isStopped, false);
	}

	private RBRInstrumentState(int hexValue, String message, String englishMessage, RGB rgb, boolean isStopped,
			boolean isProfiling) {
		// Only the low 16 bits are kept, so 0x8000 is stored as a negative short; hexToState
		// also compares the unsigned value, so 0x8000 still matches.
		this.hexValue = (short) (hexValue & 0xFFFF);
		this.rgb = rgb;
		this.message = message;
		this.englishMessage = englishMessage;
		this.isStopped = isStopped;
		this.isLogging = isProfiling;
	}

	@Override
	public RGB getColorIndicator() {
		// Returns a fresh RGB, so a caller that changes its public fields leaves the shared
		// InstrumentStateColors constant untouched.
		return new RGB(rgb.red, rgb.green, rgb.blue);
	}

	public String getEnglishMessage() {
		return englishMessage;
	}

	/**
	 * Returns a boxed short, so STATE_MEMORY_ERROR returns -32768; mask with & 0xFFFF when the
	 * unsigned code is wanted.
	 */
	public Short getHexValue() {
		return hexValue;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Enabled and not stopped
	 */
	public boolean isEnabled() {
		return !isStopped();
	}

	@Override
	public boolean isErasing() {
		return this.equals(RBRInstrumentState.STATE_ERASING_MEMORY);
	}

	public boolean isLogging() {
		return isLogging;
	}

	public boolean isPaused() {
		return this.equals(STATE_LOGGING_SUSPENDED);
	}

	public boolean isStopped() {
		return isStopped;
	}

	@Override
	public String toString() {
		// %6h prints the hex of the Short's hash code, which is its int value, padded to six
		// characters: STATE_LOGGING gives "   200 Logging in progress" and STATE_MEMORY_ERROR
		// gives "ffff8000 Memory fault".
		return String.format(Locale.ENGLISH, "%6h %s", hexValue, englishMessage);
	}

	@Override
	public boolean isDisabled() {
		return isStopped();
	}

}
