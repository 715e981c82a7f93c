/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.version;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jalrivio.firmware.FirmwareException;

/**
 * A legacy firmware version: a single decimal number such as "1.070" or "10.22", or a developer
 * build of one written with an "X" for the point ("1X050"). It compares as the number it is.
 */
public class LegacyFirmwareVersion extends FirmwareVersion {

	private static final Pattern LEGACY = Pattern.compile("(\\d+)(?:([.xX])(\\d+))?");

	private final BigDecimal number;
	private final boolean developer;

	private LegacyFirmwareVersion(String text, BigDecimal number, boolean developer) {
		super(text, toParts(number));
		this.number = number;
		this.developer = developer;
	}

	/**
	 * @return the version, or null when the text is not a single number
	 */
	static LegacyFirmwareVersion parse(String text) {
		Matcher matcher = LEGACY.matcher(text);
		if (!matcher.matches()) {
			return null;
		}
		String fraction = matcher.group(3) == null ? "0" : matcher.group(3);
		BigDecimal number = new BigDecimal(matcher.group(1) + "." + fraction);
		boolean developer = matcher.group(2) != null && !".".equals(matcher.group(2));
		return new LegacyFirmwareVersion(text, number, developer);
	}

	private static int[] toParts(BigDecimal number) {
		BigDecimal whole = number.setScale(0, RoundingMode.DOWN);
		int thousandths = number.subtract(whole).movePointRight(3).setScale(0, RoundingMode.DOWN).intValue();
		return new int[] { whole.intValueExact(), thousandths };
	}

	BigDecimal getNumber() {
		return number;
	}

	@Override
	public boolean isDeveloper() {
		return developer;
	}

	/**
	 * The number cut to two decimals: "11.610" gives "11.61", "10.7" stays "10.70".
	 */
	@Override
	public FirmwareVersion getTruncatedVersion() throws FirmwareException {
		BigDecimal truncated = number.setScale(2, RoundingMode.DOWN);
		String text = truncated.toPlainString();
		if (developer) {
			text = text.replace('.', 'X');
		}
		return new LegacyFirmwareVersion(text, truncated, developer);
	}
}
