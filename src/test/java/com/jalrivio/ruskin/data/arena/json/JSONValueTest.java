package com.jalrivio.ruskin.data.arena.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The JSON model the Arena and Jira clients exchange: parsing, writing and member access.
 */
public class JSONValueTest {

	@Test
	public void roundTripKeepsStructureAndOrder() throws IOException {
		// Covers nesting, an escaped quote, a null element, an integer, a fraction, a boolean, an
		// escaped newline and a non-ASCII character.
		String text = "{\"results\":[{\"guid\":\"A1\",\"file\":{\"category\":{\"guid\":\"C\\\"1\"}}},null],"
				+ "\"count\":2,\"ratio\":0.25,\"ok\":true,\"note\":\"line\\nbreak é\"}";
		JSONValue parsed = JSONValue.parse(text);

		// Exact text equality means key order and the number forms survive parsing.
		assertEquals(text, parsed.toJSONString());
		assertEquals(parsed, JSONValue.parse(parsed.toJSONString()));

		JSONArray results = (JSONArray) parsed.get("results");
		assertEquals(2, results.size());
		assertEquals("C\"1", results.get(0).get("file").get("category").get("guid").stringValue());
		assertNull(results.get(1), "a JSON null element is a Java null");
		assertEquals("2", parsed.get("count").stringValue());
		assertEquals("line\nbreak é", ((JSONString) parsed.get("note")).getValue());
		assertNull(parsed.get("missing"));
		assertNull(parsed.get("count").get("anything"), "only objects have members");
	}

	@Test
	public void numbersAreWrittenWithoutNeedlessFraction() {
		JSONObject query = new JSONObject();
		query.put("offset", 0);
		query.put("limit", (double) 100);
		query.put("ratio", 0.5);
		// 1e21 must be written in full digits, not in exponent form.
		query.put("big", 1e21);
		assertEquals("{\"offset\":0,\"limit\":100,\"ratio\":0.5,\"big\":1000000000000000000000}", query.toJSONString());
		// A double of 100 is equal to the integer JSONNumber 100.
		assertEquals(new JSONNumber(100), query.get("limit"));
	}

	@Test
	public void putReplacesInPlaceAndStringsAreEscaped() {
		JSONObject args = new JSONObject();
		args.put("guid", "one");
		args.put("email", "a\\b\t<c>");
		// A second put replaces the value but keeps the key in its first position.
		args.put("guid", "two");
		// The backslash and tab are escaped, while < and > are written as is.
		assertEquals("{\"guid\":\"two\",\"email\":\"a\\\\b\\t<c>\"}", args.toJSONString());
		assertTrue(args.contains("email"));
	}

	@Test
	public void malformedTextIsRefused() {
		assertThrows(IOException.class, () -> JSONValue.parse("{\"a\":"));
	}
}
