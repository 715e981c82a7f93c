package com.jalrivio.ruskin.data.arena.json;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object. Members keep the order in which they were put; putting a name again replaces its
 * value in place.
 */
public class JSONObject extends JSONValue {

	/**
	 * A null value stands for a JSON null and is distinct from an absent key, which contains()
	 * tells apart.
	 */
	private final Map<String, JSONValue> members = new LinkedHashMap<>();

	@Override
	public JSONValue get(String key) {
		// Returns null both for an absent key and for a JSON null member.
		return members.get(key);
	}

	public boolean contains(String key) {
		return members.containsKey(key);
	}

	public JSONObject put(String key, JSONValue value) {
		members.put(key, value);
		return this;
	}

	public JSONObject put(String key, String value) {
		return put(key, value == null ? null : new JSONString(value));
	}

	public JSONObject put(String key, long value) {
		return put(key, new JSONNumber(value));
	}

	public JSONObject put(String key, double value) {
		// NaN or an infinity throws NumberFormatException from JSONNumber.
		return put(key, new JSONNumber(value));
	}

	public JSONObject put(String key, boolean value) {
		return put(key, JSONBoolean.valueOf(value));
	}

	public JSONValue remove(String key) {
		return members.remove(key);
	}

	/**
	 * @return the member names, in order; the set cannot be changed.
	 */
	public Set<String> keySet() {
		// This is a read-only view, not a copy, so it follows later puts and removes; changing the
		// object while iterating the set fails.
		return Collections.unmodifiableSet(members.keySet());
	}

	public int size() {
		return members.size();
	}

	@Override
	public String toJSONString() {
		StringBuilder sb = new StringBuilder("{");
		boolean first = true;
		for (Map.Entry<String, JSONValue> member : members.entrySet()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			// Names go through JSONString so that quotes and control characters in them are
			// escaped.
			sb.append(new JSONString(member.getKey()).toJSONString()).append(':').append(toJSONString(member.getValue()));
		}
		return sb.append('}').toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Map equality ignores order, so {"a":1,"b":2} equals {"b":2,"a":1}, even though they are
		// written differently.
		return obj instanceof JSONObject && members.equals(((JSONObject) obj).members);
	}

	@Override
	public int hashCode() {
		return members.hashCode();
	}
}
