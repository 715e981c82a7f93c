package com.jalrivio.ruskin.data.arena.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON value as exchanged with the Arena and Jira REST APIs: an object, an array, a string, a
 * number or a boolean. A JSON null is held as a Java null.
 */
public abstract class JSONValue {

	/**
	 * One shared mapper; an ObjectMapper that is not reconfigured can be used from several
	 * threads.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * @return the member of that name when this is an object that has it, otherwise null.
	 */
	public JSONValue get(String key) {
		// Overridden only by JSONObject, so arrays, strings, numbers and booleans answer null for
		// every key.
		return null;
	}

	/**
	 * @return the value as text: a string's own characters, a number or boolean as written in JSON,
	 *         an object or array as its JSON text.
	 */
	public String stringValue() {
		// JSONString overrides this to drop the quotes; a number read as 2.50 gives "2.5".
		return toJSONString();
	}

	/**
	 * @return this value written as JSON text.
	 */
	public abstract String toJSONString();

	@Override
	public String toString() {
		return toJSONString();
	}

	/**
	 * Parses JSON text.
	 *
	 * @return the value, or null when the text is the JSON literal null
	 * @throws IOException when the text is not JSON
	 */
	public static JSONValue parse(String text) throws IOException {
		return fromNode(MAPPER.readTree(text));
	}

	/**
	 * Parses JSON bytes in UTF-8.
	 */
	public static JSONValue parse(byte[] bytes) throws IOException {
		return fromNode(MAPPER.readTree(bytes));
	}

	private static JSONValue fromNode(JsonNode node) {
		// Jackson gives a null or missing node for empty input, and that, like the JSON literal
		// null, becomes a Java null.
		if (node == null || node.isNull() || node.isMissingNode()) {
			return null;
		}
		if (node.isObject()) {
			JSONObject object = new JSONObject();
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				// A member whose value is JSON null is still put, so contains() reports it.
				object.put(field.getKey(), fromNode(field.getValue()));
			}
			return object;
		}
		if (node.isArray()) {
			JSONArray array = new JSONArray();
			for (JsonNode element : node) {
				array.add(fromNode(element));
			}
			return array;
		}
		if (node.isNumber()) {
			// Integers stay exact at any size, but under the default mapper settings decimals pass
			// through double first.
			return new JSONNumber(node.decimalValue());
		}
		if (node.isBoolean()) {
			return JSONBoolean.valueOf(node.booleanValue());
		}
		// Every remaining node type is kept as its text.
		return new JSONString(node.asText());
	}

	/**
	 * Writes a value, a Java null being written as the JSON literal null.
	 */
	static String toJSONString(JSONValue value) {
		return value == null ? "null" : value.toJSONString();
	}
}
