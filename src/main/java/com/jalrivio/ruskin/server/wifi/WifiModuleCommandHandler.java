package com.jalrivio.ruskin.server.wifi;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommSystemException;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Sends text commands to a serial wifi module and parses its replies. Every read goes through
 * receiveRegExp, which locks on the port object, so reads from different handlers on the same port
 * do not interleave.
 */
public class WifiModuleCommandHandler{
	private static final Logger LOG = Logger.getLogger(WifiModuleCommandHandler.class);

	/**
	 * The first reply line after a command is framed by a carriage return, CR LF before it and CR
	 * LF after it; the captured group is the reply text.
	 */
	protected String generalReceiveExpression = "\r\r\n(.*)\r\n";
	/**
	 * Used for the lines that follow the first one, which end only in CR LF.
	 */
	protected String subsequentReceiveExpression = "(.*)\r\n";
	protected String LFExpression = "(.*)\n";
	/**
	 * Read timeout in milliseconds. fwUpdate waits ten times this, 50000 ms, between update
	 * progress lines.
	 */
	protected Integer TIMEOUT = 5000;
	
	protected IPortIO portIO;
	protected long lastCommunications = 0;

	
	public WifiModuleCommandHandler(IPortIO portIO) {
		this.portIO = portIO;
	}

	/**
	 * Enter command mode from a free-run state. 
	 * Will block until '$$$ CMD' is received
	 */
	public void commandMode() throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		LOG.info("$$$");
		String result = null;
		// Loops until a usable reply arrives, with no retry limit. A module that never answers
		// keeps this thread here forever.
		while (result == null){
			// Clears stale bytes first so the CMD match cannot come from output of an earlier
			// command.
			this.purgeRx();
			this.portIO.transmit("$$$");
			try {
				// The escape sequence is sent with no line ending. If CMD is not seen, anything
				// received is accepted as long as it echoes the escape sequence.
				result = this.receiveRegExp("CMD\r\n", TIMEOUT);
			} catch (InstrCommException e) {
				// This fallback read throws its own exception when nothing at all arrives, and
				// that exception ends the loop rather than retrying.
				result = this.receiveRegExp("(.*)", TIMEOUT);
				if (result != null && !result.contains("$$$")){
					result = null;
				}
			}
			if (result != null && result.contains("ERR")){
				this.portIO.purgeReceiver();
				result = null;
			}
		}
	}

	/**
	 * Perform a firmware update reading from a file (via ftp)
	 * @param file
	 * @return
	 * @throws InstrCommSystemException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommConfigurationException
	 */
	public Boolean fwUpdate(String file) throws InstrCommSystemException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		Boolean success = false;
		this.portIO.transmit("ftp update " + file + "\r\n");
		LOG.info("ftp update " + file);
		String results = "";
		try {
			results = this.receiveRegExp(subsequentReceiveExpression, TIMEOUT);
		} catch (InstrCommException e) {
			results = "";
		}
		// "UPDATE OK", a line containing "timeout", or 50 s without a line ends this loop.
		while (true){
			LOG.info("     RESPONSE: " + results);
			if (results.contains("UPDATE OK")){
				success = true;
				break;
			}
			else if (results.contains("timeout")){
				break;
			}
			else {
				try {
					results = this.receiveRegExp(subsequentReceiveExpression, TIMEOUT*10);
				} catch (InstrCommException e) {
					break;
				}
			}
		}
		return success;
	}

	/**
	 * Perform a GET operation
	 * @param command
	 * @return
	 * @throws InstrCommSystemException 
	 * @throws InstrCommParameterException 
	 * @throws InstrCommNullReturnException 
	 * @throws InstrCommCommandException 
	 * @throws InstrCommMemoryException 
	 * @throws InstrCommConfigurationException 
	 */
	public String get(String command) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		String result = null;
		LOG.info(command);
		while (result == null){
			this.portIO.transmit(command + "\r\n");
			// A missing reply throws out of the method, while an ERR reply purges and resends the
			// same command. Only the ERR case is retried.
			result = this.receiveRegExp(generalReceiveExpression, TIMEOUT);
			if (result.contains("ERR")){
				this.portIO.purgeReceiver();
				result = null;
			}
		}
		LOG.info("     RESPONSE: " + result);
		return result;
	}

	/**
	 * Perform a GET operation, returning all results available within 100mS
	 * Works for multiple results like IP, NM, Host, etc but is not guarenteed to return a ERR unless the first return is an ERR
	 * Be mindful of this when using
	 * Returns a hashmap so it can be used with both above mentioned commands
	 * @param command
	 * @return
	 * @throws InstrCommSystemException 
	 * @throws InstrCommParameterException 
	 * @throws InstrCommNullReturnException 
	 * @throws InstrCommCommandException 
	 * @throws InstrCommMemoryException 
	 * @throws InstrCommConfigurationException 
	 */
	public HashMap<String, String> getResults(String command) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		HashMap<String, String> map = new HashMap<String, String>();
		this.portIO.transmit(command + "\r\n");
		LOG.info(command);
		// The first line must arrive within TIMEOUT or the method throws. Later lines get only 100
		// ms each, and the first silent gap ends collection.
		String results = this.receiveRegExp(generalReceiveExpression, TIMEOUT);
		while (results != null && !results.isEmpty()){
			LOG.info("     RESPONSE: " + results);
			String[] parts = results.split("=");
			if (parts.length == 2){
				map.put(parts[0], parts[1]);
			}
			else {
				map.put(parts[0], "");
			}
			try {
				results = this.receiveRegExp(subsequentReceiveExpression, 100);
			} catch (InstrCommException e) {
				results = null;
			}
		}
		return map;
	}
	
	/**
	 * attempt to associate to the AP defined by the commands 'set wlan' ssid/auth/pass/join/chan/phrase
	 * @return true if the module reported "Associated" or "Listen". false otherwise
	 * @throws InstrCommSystemException 
	 * @throws InstrCommParameterException 
	 * @throws InstrCommMemoryException 
	 * @throws InstrCommNullReturnException 
	 * @throws InstrCommConfigurationException 
	 * @throws InstrCommCommandException 
	 */
	public Boolean join() throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		Boolean connected = false;
		LOG.info("join");
		// Only listens and never transmits, so the join command must already have been written to
		// the port. The first read throws if nothing arrives within TIMEOUT.
		String results = this.receiveRegExp(subsequentReceiveExpression, TIMEOUT);
		while (results != null){
			LOG.info("     RESPONSE: " + results);
			// Every line is read until a 5 s silence. A later line without these words does not
			// clear an earlier match.
			if (results.contains("Associated") || results.contains("Listen")){
				connected = true;
			}
			try {
				results = this.receiveRegExp(subsequentReceiveExpression, TIMEOUT);
			} catch (InstrCommException e) {
				results = null;
			}
		}
		return connected;
	}

	/**
	 * leave command - will result in a crash
	 * @return
	 * @throws InstrCommSystemException 
	 * @throws InstrCommParameterException 
	 * @throws InstrCommMemoryException 
	 * @throws InstrCommNullReturnException 
	 * @throws InstrCommConfigurationException 
	 * @throws InstrCommCommandException 
	 */
	public String leave() throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		String result = null;
		LOG.info("leave");
		while (result == null){
			this.portIO.transmit("leave\r\n");
			result = this.receiveRegExp(generalReceiveExpression, TIMEOUT);
			if (result.contains("ERR")){
				this.portIO.purgeReceiver();
				result = null;
			}
		}
		LOG.info("     RESPONSE: " + result);
		// Waits 100 ms for a crash report after the reply. On one, it purges and re-enters command
		// mode so the handler is usable again.
		if (this.portIO.readRegExp("CRASH", 100) != null){
			this.portIO.purgeReceiver();
			this.commandMode();
		}
		return result;
	}

	/**
	 * Ping the device
	 * @return
	 */
	public boolean poke(){
		LOG.info("POKE");
		try {
			// Any InstrCommException, including a missing reply, counts as unreachable. An ERR
			// reply is retried inside get and never returns false.
			this.get("ver");
		} catch (InstrCommException e) {
			return false;
		}
		return true;
	}

	/**
	 * Purge the input stream. should be performed before and after every get/set operation
	 */
	public void purgeRx(){
		this.portIO.purgeReceiver();
	}

	/**
	 * Synchronised reading from Com port, returns any matched data
	 * @param expressioin
	 * @return
	 * @throws InstrCommSystemException 
	 * @throws InstrCommParameterException 
	 * @throws InstrCommNullReturnException 
	 * @throws InstrCommCommandException 
	 * @throws InstrCommMemoryException 
	 * @throws InstrCommConfigurationException 
	 */
	public synchronized String readValueFromRXBuffer(String expressioin, Integer timeout) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		// Locks on this handler as well as on the port that receiveRegExp locks.
		return this.receiveRegExp(expressioin, timeout);
	}

	/**
	 * Perform a reboot of the module - does not wait for the reboot to complete
	 * @throws InstrCommSystemException 
	 * @throws InstrCommParameterException 
	 * @throws InstrCommNullReturnException 
	 * @throws InstrCommMemoryException 
	 * @throws InstrCommConfigurationException 
	 */
	public void reboot() throws InstrCommSystemException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		LOG.info("reboot");
		this.portIO.transmit("reboot\r\n");
	}

	/**
	 * Synchronised receive expression
	 * Send a command by writing directly to the comm port using the corresponding method
	 * @param regexp
	 * @param timeout
	 * @return
	 * @throws InstrCommSystemException 
	 * @throws InstrCommParameterException 
	 * @throws InstrCommNullReturnException 
	 * @throws InstrCommCommandException 
	 * @throws InstrCommMemoryException 
	 * @throws InstrCommConfigurationException 
	 */
	private String receiveRegExp(String regexp, Integer timeout) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		// Synchronised receiving of expressions
		String response = null;
		synchronized (this.portIO){
			// A null from the port, meaning no match within the timeout, is turned into
			// InstrCommNullReturnException, so callers never receive null from here.
			response = this.portIO.readRegExp(regexp, timeout);
            if (response != null){
            	return response;
            }
            throw new InstrCommNullReturnException(" null return");
		}
	}

	/**
	 * Perform a SET operation. retries until a response is received
	 * @param command
	 * @return
	 * @throws InstrCommSystemException 
	 * @throws InstrCommParameterException 
	 * @throws InstrCommNullReturnException 
	 * @throws InstrCommCommandException 
	 * @throws InstrCommMemoryException 
	 * @throws InstrCommConfigurationException 
	 */
	public String set(String command) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException {
		String result = null;
		LOG.info(command);
		while (result == null){
			this.portIO.transmit(command + "\r\n");
			result = this.receiveRegExp(generalReceiveExpression, TIMEOUT);
			if (result.contains("ERR")){
				this.portIO.purgeReceiver();
				result = null;
			}
		}
		LOG.info("     RESPONSE: " + result);
		return result;
	}
}
