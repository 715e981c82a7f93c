package com.jalrivio.ruskin.data.arena.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array. Elements may be null (the JSON literal null).
 */
public class JSONArray extends JSONValue {

	/**
	 * Null elements are kept, so size() counts JSON nulls and toJSONString writes them as null.
	 */
	private final List<JSONValue> values = new ArrayList<>();

	public int size() {
		return values.size();
	}

	/**
	 * @throws IndexOutOfBoundsException when there is no element at that index
	 */
	public JSONValue get(int index) {
		return values.get(index);
	}

	public JSONArray add(JSONValue value) {
		values.add(value);
		return this;
	}

	public JSONArray add(String value) {
		// A null string adds a JSON null instead of failing in JSONString.
		return add(value == null ? null : new JSONString(value));
	}

	@Override
	public String toJSONString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(toJSONString(values.get(i)));
		}
		return sb.append(']').toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares element by element in order, so [1,2] differs from [2,1].
		return obj instanceof JSONArray && values.equals(((JSONArray) obj).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}
}
