package com.jalrivio.ruskin.data.logger2.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * All logger configurations should implement this interface.
 */
public interface Configuration extends Cloneable {

	/**
	 * Convenience object mapper for configurations classes.
	 */
	ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Returns a clone of the configuration object.
	 * @return a clone
	 */
	public default Configuration copy() {
		// These defaults return null or 0. Callers must check for null unless the class overrides
		// the method; for example, the default copy() returns null instead of cloning.
		return null;
	}

	/**
	 * Converts the object to a bytes representation.
	 * @param version data descriptor version
	 * @return the byte representation of the configuration
	 */
	public default char[] getBytes(int version) {
		return null;
	}

	/**
	 * Gets the memory table id of the configuration.
	 * @return id of the configuration
	 */
	public default int getId() {
		return 0;
	}

	/**
	 * Creates a configuration representation of a JsonNode.
	 * @return a JsonNode containing the internal representation of the configuration
	 */
	public JsonNode toJsonNode();

	/**
	 * Creates a configuration representation of a JsonNode.
	 * @return a JsonNode containing the internal representation of the configuration
	 * @see #toJsonNode()
	 */
	public default JsonNode toJsonNodeV2() {
		// By default, version 2 of the JSON matches version 1. Implementations override this only
		// where the two differ.
		return toJsonNode();
	}

	/**
	 * Sets the state of the internal representation of the configuration object, with the values
	 * contained in map.
	 * @param map map of parameters to set in the object
	 */
	public default void set(Map<String, Object> map) {
	}

	/**
	 * Parses the data provided as chars encoded in ISO-8859-1 and populates the internal state
	 * of the object with the data.
	 * @param data chars representing the configuration encoded using ISO-8859-1
	 * @param version configuration descriptor version
	 */
	public default void setBytes(char[] data, int version) {
	}
}
