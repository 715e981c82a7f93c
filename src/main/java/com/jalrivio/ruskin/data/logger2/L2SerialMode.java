package com.jalrivio.ruskin.data.logger2;

import java.util.Locale;

/**
 * Serial interface modes of a logger. Each mode has the text the instrument uses in its
 * {@code serial} / {@code link} commands, the text shown to the user and the code stored in the
 * deployment header.
 */
public enum L2SerialMode {
	/**
	 * NONE's code -1 is not a real header code; getMode(int) returns NONE both for -1 and for any
	 * unknown code, so the two cannot be told apart.
	 */
	NONE(-1, "none", "None"), //$NON-NLS-1$ //$NON-NLS-2$
	RS232(0, "rs232", "RS-232"), //$NON-NLS-1$ //$NON-NLS-2$
	RS485_FULL(1, "rs485f", "RS-485 full duplex"), //$NON-NLS-1$ //$NON-NLS-2$
	UART(2, "uart", "UART"), //$NON-NLS-1$ //$NON-NLS-2$
	UART_IDLELOW(3, "uart_idlelow", "UART idle low"), //$NON-NLS-1$ //$NON-NLS-2$
	RS485_HALF(4, "rs485h", "RS-485 half duplex"); //$NON-NLS-1$ //$NON-NLS-2$

	private final int code;
	private final String modeText;
	private final String uiText;

	L2SerialMode(int code, String modeText, String uiText) {
		this.code = code;
		this.modeText = modeText;
		this.uiText = uiText;
	}

	/**
	 * @return the text of this mode in instrument commands, for example "rs232"
	 */
	public String getModeText() {
		return modeText;
	}

	/**
	 * @return the text of this mode shown to the user, for example "RS-232"
	 */
	public String getUIText() {
		return uiText;
	}

	/**
	 * Finds a mode from its command text, its UI text or its constant name, ignoring case.
	 *
	 * @return the mode, or NONE when the text names no mode
	 */
	public static L2SerialMode getMode(String text) {
		if (text == null) {
			return NONE;
		}
		// All three comparisons use the trimmed text, so " rs232 " finds RS232.
		String trimmed = text.trim();
		for (L2SerialMode mode : values()) {
			if (mode.modeText.equalsIgnoreCase(trimmed) || mode.uiText.equalsIgnoreCase(trimmed)
					|| mode.name().equals(trimmed.toUpperCase(Locale.ROOT))) {
				return mode;
			}
		}
		return NONE;
	}

	/**
	 * @return the mode stored in a header under {@code code}, or NONE for an unknown code
	 */
	public static L2SerialMode getMode(int code) {
		for (L2SerialMode mode : values()) {
			if (mode.code == code) {
				return mode;
			}
		}
		return NONE;
	}

	/**
	 * @return the UI texts of the modes a RevG logger offers
	 */
	public static String[] getRevGUIOptionsList() {
		// NONE and RS485_HALF are not offered; the array order is the order the user sees.
		return new String[] { RS232.uiText, RS485_FULL.uiText, UART.uiText, UART_IDLELOW.uiText };
	}
}
