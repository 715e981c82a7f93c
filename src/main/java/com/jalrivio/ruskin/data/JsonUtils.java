package com.jalrivio.ruskin.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * <p>Utility functions to serialise / deserialise JSON.</p>
 */
public final class JsonUtils
{
	private final static Logger LOG = Logger.getLogger(JsonUtils.class);

	/**
	 * Shared and mutable: each loader reconfigures it before use, so settings persist across calls
	 * and threads share them.
	 */
	static final ObjectMapper mapper = new ObjectMapper();

	private final static String NODE_MISSING = "Missing JSON Node";
	private final static String INCORRECT_VALUE = "Incorrect Value";
	private final static String DEFAULT_VALUE_LOG = "Using Default Value %s for the key '%s'";

	/**
	 * Deserialise JSON, by default ignoring unknown properties, but failing safely.
	 *
	 * @param json Inline JSON string.
	 * @param classType Class Type.
	 * @return parsed JSON into Java Object or null.
	 */
	public static <T> T fromString(final String json, final Class<T> classType)
	{
		try
		{
			// Unknown JSON fields are skipped instead of failing the whole parse.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			return mapper.readValue(json, classType);
		}
		catch (Exception e)
		{
			LOG.error(String.format("Failed to deserialise inline JSON: %s", e.getMessage()));
			// Any parse failure becomes null after logging; callers must null-check.
			return null;
		}
	}

	/**
	 * Load JSON from a configuration file, by default ignoring unknown properties, but failing safely.
	 *
	 * @param fileName Configuration file name.
	 * @param classType Class Type.
	 * @return deserialised object or null.
	 */
	public static <T> T loadConfigurationJson(final String fileName, final Class<T> classType)
	{
		try
		{
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			T value = null;
			// getResourceAsStream returns null for a missing resource, so readAllBytes throws and
			// the catch returns null.
			try (InputStream json = JsonUtils.class.getClassLoader().getResourceAsStream(fileName))
			{
				byte[] bytes = json.readAllBytes();
				value = mapper.readValue(bytes, classType);
			}
			return value;
		}
		catch (Exception e)
		{
			LOG.error(String.format("Failed to deserialise %s : %s", fileName, e.getMessage()));
			return null;
		}
	}

	/**
	 * Load JSON from a configuration file, by default ignoring unknown properties, but failing safely.
	 *
	 * @param fileName Configuration file name.
	 * @param typeRef Jackson type reference for generic type.
	 * @return deserialised list, or an empty list on failure.
	 */
	public static <T> List<T> loadConfigurationJson(final String fileName, final TypeReference<List<T>> typeRef)
	{
		try
		{
			// Lets a single JSON object load as a one-element list; this stays enabled on the
			// shared mapper for every later call.
			mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			List<T> values = null;
			try (InputStream json = JsonUtils.class.getClassLoader().getResourceAsStream(fileName))
			{
				byte[] bytes = json.readAllBytes();
				values = mapper.readValue(bytes, typeRef);
			}
			return values;
		}
		catch (Exception e)
		{
			LOG.error(String.format("Failed to deserialise %s : %s", fileName, e.getMessage()));
			// Failures give an empty mutable list, never null.
			return new ArrayList<>();
		}
	}

	/**
	 * <p>Retrieve the value of a key from the JSON get method, returning an empty node if not found.</p>
	 *
	 * @param node JSON node to search key for.
	 * @param key key to return value for.
	 * @return the JSON Node representing the key value, or empty.
	 */
	public static JsonNode get(final JsonNode node, final String key)
	{
		JsonNode subNode = node.get(key);

		if (subNode == null)
		{
			LOG.warn(String.format("Missing JSON Node: %s", key));
			// Returns NullNode rather than null so callers can chain further calls without a null
			// check.
			return NullNode.getInstance();
		}
		else
		{
			return subNode;
		}
	}

	/**
	 * <p>Retrieve the value of a key from a json tree.</p>
	 *
	 * @param jsonNode JSON Tree.
	 * @param key      key to look for.
	 * @param defaultValue value to fall back on.
	 * @return value stored at key, otherwise the defaultValue if not present.
	 */
	public static String get(final JsonNode jsonNode, final String key, final String defaultValue)
	{
		try
		{
			JsonNode value = jsonNode.get(key);
			// A missing key makes get return null and asText throw NullPointerException, which
			// selects the default; an explicit JSON null yields the text "null".
			return value.asText();
		}
		catch (NullPointerException e)
		{
			LOG.info(String.format("Missing JSON Node - " + DEFAULT_VALUE_LOG, defaultValue, key));
			return defaultValue;
		}
	}

	/**
	 * <p>Retrieve the value of a key from a json tree.</p>
	 *
	 * @param jsonNode JSON Tree.
	 * @param key      key to look for.
	 * @param defaultValue value to fall back on.
	 * @return value stored at key, otherwise the defaultValue if not present.
	 */
	public static double get(final JsonNode jsonNode, final String key, final double defaultValue)
	{
		try
		{
			String value = jsonNode.get(key).asText();
			// A JSON null or non-numeric text fails parsing and falls back to the default, e.g.
			// "abc" returns defaultValue.
			return Double.parseDouble(value);
		}
		catch (NullPointerException e)
		{
			LOG.info(String.format("Missing JSON Node - " + DEFAULT_VALUE_LOG, defaultValue, key));
			return defaultValue;
		}
		catch (NumberFormatException e)
		{
			LOG.info(String.format("Incorrect Value - " + DEFAULT_VALUE_LOG, defaultValue, key));
			return defaultValue;
		}
	}

	/**
	 * <p>Retrieve the value of a key from a json tree.</p>
	 *
	 * @param jsonNode JSON Tree.
	 * @param key      key to look for.
	 * @param defaultValue value to fall back on.
	 * @return value stored at key, otherwise the defaultValue if not present.
	 */
	public static long get(final JsonNode jsonNode, final String key, final long defaultValue)
	{
		try
		{
			String value = jsonNode.get(key).asText();
			// Decimal values such as "1.5" fail Long.parseLong and return the default.
			return Long.parseLong(value);
		}
		catch (NullPointerException e)
		{
			LOG.info(String.format("Missing JSON Node - " + DEFAULT_VALUE_LOG, defaultValue, key));
			return defaultValue;
		}
		catch (NumberFormatException e)
		{
			LOG.info(String.format("Incorrect Value - " + DEFAULT_VALUE_LOG, defaultValue, key));
			return defaultValue;
		}
	}

	/**
	 * <p>Retrieve the value of a key from a json tree.</p>
	 *
	 * @param jsonNode JSON Tree.
	 * @param key      key to look for.
	 * @param defaultValue value to fall back on.
	 * @return value stored at key, otherwise the defaultValue if not present.
	 */
	public static int get(final JsonNode jsonNode, final String key, final int defaultValue)
	{
		try
		{
			String value = jsonNode.get(key).asText();
			// Values outside int range, e.g. "3000000000", fail parsing and return the default.
			return Integer.parseInt(value);
		}
		catch (NullPointerException e)
		{
			LOG.info(String.format("Missing JSON Node - " + DEFAULT_VALUE_LOG, defaultValue, key));
			return defaultValue;
		}
		catch (NumberFormatException e)
		{
			LOG.info(String.format("Incorrect Value - " + DEFAULT_VALUE_LOG, defaultValue, key));
			return defaultValue;
		}
	}

	/**
	 * <p>Simple JSON Tree search method to find a sub tree with a known key/value pair.</p>
	 * <p>This does not recurse through the whole Tree.</p>
	 *
	 * @param fieldName key to check the value of.
	 * @param match     value to check for.
	 * @param container tree containing matches.
	 * @return sub tree if found.
	 */
	public static Optional<JsonNode> getNodeWithFieldValue(String fieldName, String match, JsonNode container)
	{
		// Iterates only the direct children; nested matches are not found, and the first match
		// wins.
		Iterator<JsonNode> contents = container.iterator();
		while (contents.hasNext())
		{
			JsonNode content = contents.next();
			// Values compare as text, so a numeric field 5 matches "5".
			if (content.has(fieldName) && match.equals(content.get(fieldName).asText()))
			{
				return Optional.ofNullable(content);
			}
		}

		return Optional.empty();
	}

	private JsonUtils()
	{
		// Utility class must not be instantiable.
	}
}
