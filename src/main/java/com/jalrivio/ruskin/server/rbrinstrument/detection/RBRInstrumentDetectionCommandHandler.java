package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.ghgande.j2mod.modbus.ModbusException;
import com.jalrivio.ruskin.server.gen4.pa10.PA10CommandHandler;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.portio.SerialPortIO;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/** Handles basic communication for instrument detection. */
public class RBRInstrumentDetectionCommandHandler {
	private static final Logger LOG = Logger.getLogger(RBRInstrumentDetectionCommandHandler.class);
	private static final Character CR = '\r';

	private static final String COMMAND_INSTRUMENT_DETECTION = "A";
	private static final String COMMAND_PICO_VERSION = "#VERS";
	private static final String COMMAND_WIFI_DETECTION = "$$$";
	private static final String COMMAND_WIFI_EXIT = "exit";

	private static final int TIMEOUT_DETECTION = 200;

	private final IPortIO portIO;

	/** Creates an instace with the given PortIO.  This must be opened before using this class */
	public RBRInstrumentDetectionCommandHandler(IPortIO portIO) { this.portIO = portIO; }

	/** Attempts to detect an asn device by reading its id
	 * @return the id string, or {@code null} if none was obtained) */
	public String detectAsnDevice() {
		return portIO.readRegExp("RBR[\u00fe|\u00f5].*", TIMEOUT_DETECTION);
	}

	/** Calls the detection command, 
	 * Returns the detected id, or {@code null} if none was obtained). 
	 * @param rs485 true if the communication is via rs485 half-duplex */
	public String detectionCommand(boolean rs485, int attempts) {
		portIO.purgeReceiver();
		String response;
		if (rs485) {
			// Half-duplex: the bare command is sent without surrounding carriage returns
			response = portIO.sendAndReceiveRegExp(COMMAND_INSTRUMENT_DETECTION, TIMEOUT_DETECTION,
					"(RBR .*)\r\n", attempts);
		}else{
			// The command is wrapped in carriage returns, and GPS sentences, E0102 and ERR-
			// replies also count as a response, so a non-RBR line can be returned as the id.
			response = portIO.sendAndReceiveRegExp(
					CR+COMMAND_INSTRUMENT_DETECTION+CR, TIMEOUT_DETECTION, 
					"(RBR .*|\\$?GPGGA.*|E0102 .*|ERR-.*)\r\n", attempts);
		}

		// Assume the response to A0D is the instrument id
		return response;
	}

	/** Attempts to detect a PA10 Sensor.
	 * @return Map<String, String> of the registers read on success, empty map on failure */
	public Map<String, String> detectPA10Sensor() {
		// Throws ClassCastException unless the port is a SerialPortIO, before any PA10 traffic is
		// sent.
		SerialPortIO serialPortIO = (SerialPortIO) portIO;
		Map<String, String> registerMap = new HashMap<String, String>();
		
		try{
			// The PA10 handler works through Modbus on the same port, which is why the port is
			// reopened afterwards.
			PA10CommandHandler commandHandler = new PA10CommandHandler(portIO);
			registerMap = commandHandler.connectAndRead();
		} catch(ModbusException | IOException e){
			LOG.error("Error during PA10 reading. " + e.getMessage());
		}finally {	// always reopen the port so that future communication can happen
			try {
				serialPortIO.reopenUnderlyingPort();
			} catch (IOException e) {
				// Nothing can be done here except log it.
				LOG.error("Failed to reopen serial port after PA10 detection: " + e.getMessage(), 
						e);
			}
		} 
		// Empty when the read failed, since the map created above is then never replaced.
		return registerMap;
	}
	
	/** Attempts to detect a Pico sensor.
	 * @return true on success, false otherwise */
	public boolean detectPicoSensor() {
		portIO.purgeReceiver();
		// Waits up to 1000 ms per attempt over two attempts, longer than the 200 ms used
		// elsewhere, and the line ending is optional.
		String response = portIO.sendAndReceiveRegExp(COMMAND_PICO_VERSION+CR, 1000, 
				"(#VERS .*)\r?\n?", 2);
		if (response != null && response.startsWith(COMMAND_PICO_VERSION)) return true;
		else return false;
	}

	/** Calls the detection command in AP mode (receive only)
	 * @return the response received, or {@code null} if none was obtained). 
	 */
	public String detectWifiAPMode(int attempts) {
		// Receive only: nothing is sent and attempts is not used, so any text read within the
		// timeout counts as a response.
		return portIO.readRegExp("(.*)", TIMEOUT_DETECTION);
	}

	/** Sends the wifi command mode sequence, 
	 * Returns the "CMD" response, or {@code null} if none 
	 * was obtained). */
	public String detectWifiCommand(int attempts) {
		portIO.purgeReceiver();
		return portIO.sendAndReceiveRegExp(COMMAND_WIFI_DETECTION, 
				TIMEOUT_DETECTION, "(CMD)\r\n", attempts);
	}

	/**
	 * Leaves wifi command mode; exit is sent twice with a purge before each, and only the second
	 * reply is awaited, which is discarded.
	 */
	public void exitWifiInCommandMode() {
		portIO.purgeReceiver();
		portIO.transmit(COMMAND_WIFI_EXIT+CR);
		portIO.purgeReceiver();
		portIO.sendAndReceiveRegExp(COMMAND_WIFI_EXIT+CR, TIMEOUT_DETECTION, 
				"\r\r\n(EXIT)\r\n", 1);
	}

}
