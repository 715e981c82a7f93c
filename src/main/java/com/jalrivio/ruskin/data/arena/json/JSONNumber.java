package com.jalrivio.ruskin.data.arena.json;

import java.math.BigDecimal;

/**
 * A JSON number. JSON does not tell integers from decimals, so 100 and 100.0 are the same number
 * and are both written 100.
 */
public class JSONNumber extends JSONValue {

	private final BigDecimal value;

	public JSONNumber(BigDecimal value) {
		this.value = value;
	}

	public JSONNumber(long value) {
		this(BigDecimal.valueOf(value));
	}

	/**
	 * @throws NumberFormatException for NaN or an infinity, which JSON cannot hold
	 */
	public JSONNumber(double value) {
		// valueOf uses the double's shortest decimal text, so 0.1 stays 0.1 and not its full
		// binary expansion.
		this(BigDecimal.valueOf(value));
	}

	public double doubleValue() {
		return value.doubleValue();
	}

	public long longValue() {
		return value.longValue();
	}

	@Override
	public String toJSONString() {
		BigDecimal stripped = value.stripTrailingZeros();
		// For example, 100.0 strips to 1E+2 (scale -2) and is written 100, while 2.50 is written
		// 2.5.
		return stripped.scale() < 0 ? stripped.toBigInteger().toString() : stripped.toPlainString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JSONNumber && value.compareTo(((JSONNumber) obj).value) == 0;
	}

	@Override
	public int hashCode() {
		// Hashes the stripped value so that 1.0 and 1.00, equal under compareTo, get the same
		// hash.
		return value.stripTrailingZeros().hashCode();
	}
}
