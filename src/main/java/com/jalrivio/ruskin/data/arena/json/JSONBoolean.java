package com.jalrivio.ruskin.data.arena.json;

/**
 * A JSON boolean.
 */
public final class JSONBoolean extends JSONValue {

	public static final JSONBoolean TRUE = new JSONBoolean(true);
	public static final JSONBoolean FALSE = new JSONBoolean(false);

	private final boolean value;

	/**
	 * Private so that only TRUE and FALSE exist, which makes identity comparison enough without
	 * equals().
	 */
	private JSONBoolean(boolean value) {
		this.value = value;
	}

	public static JSONBoolean valueOf(boolean value) {
		return value ? TRUE : FALSE;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public String toJSONString() {
		return Boolean.toString(value);
	}
}
