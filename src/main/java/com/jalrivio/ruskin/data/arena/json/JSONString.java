package com.jalrivio.ruskin.data.arena.json;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.Objects;

/**
 * A JSON string.
 */
public class JSONString extends JSONValue {

	private final String value;

	public JSONString(String value) {
		// Null is refused, because JSON null is held as a Java null JSONValue instead.
		this.value = Objects.requireNonNull(value);
	}

	public String getValue() {
		return value;
	}

	@Override
	public String stringValue() {
		return value;
	}

	@Override
	public String toJSONString() {
		// Jackson escapes quotes, backslashes and control characters, so the text a"b is written
		// "a\"b".
		return '"' + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + '"';
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof JSONString && value.equals(((JSONString) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
