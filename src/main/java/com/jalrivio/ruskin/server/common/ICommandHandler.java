package com.jalrivio.ruskin.server.common;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.List;
import java.util.Map;

/**
 * Interface for the primary methods required to execute calibration commands on a connected instrument for the main supported protocols (ASN, GEN4, GEN4-LP). <br>
 * <br>
 * For methods not relevant to certain protocols, default implementations provided which throw an UnsupportedOperationException. This prevents the clutter of boiler-plate and unused methods inside the protocol handlers.
 *
 */
public interface ICommandHandler { 

	/**
	 * Every method here throws UnsupportedOperationException unless the protocol handler overrides
	 * it. A caller must only use the operations its protocol implements, because a missing
	 * override fails at run time rather than at compile time.
	 */
	default boolean abortCommand(int timeout) throws InstrCommException {
		throw new UnsupportedOperationException();
	}

	default String getCommandString(String command, List<String> keys, Map<String,String> valueMap) {
		throw new UnsupportedOperationException();
	}

	/**
	 * isThermistor is passed so a handler can parse thermistor responses differently. The default
	 * ignores it and throws.
	 */
	default Map<String, String> parseKeyValuesFromResponse(String command, String response, boolean isThermistor) {
		throw new UnsupportedOperationException();
	}

	default String parseValueFromResponse(String response, String key) {
		throw new UnsupportedOperationException();
	}

	default void purgeReceiver() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * numTries bounds how many reads a handler makes while waiting for numberOfCharsRequired
	 * characters.
	 */
	default char[] readFixedLengthCharArrayFromRXBuffer(int numberOfCharsRequired, int numTries, boolean log){
		throw new UnsupportedOperationException();
	}

	default Map<String, String> readMapFromLogger(String command, String expectedCommandResponse, String keyTerminator) throws InstrCommException {
		throw new UnsupportedOperationException();
	}
	
	default String readValueFromLogger(String command, Map<String, String> valueMap, String expectedResponse) throws InstrCommException {
		throw new UnsupportedOperationException();	
	}
	
	default String readValueFromLogger(String command, String key, String expectedCommandResponse, String responseValueTerminator) throws InstrCommException {
		throw new UnsupportedOperationException();
	}

	default boolean setFactoryState(String state) throws InstrCommException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Spelling of the name is kept as is because implementations override it by this exact
	 * signature.
	 */
	default boolean writeMulipleValuesToLogger(String command, List<String> expectedCommandResponse, Map<String,String> valueMap, boolean ok) throws InstrCommException {
		throw new UnsupportedOperationException();
	}
	
}
