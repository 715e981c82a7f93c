package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.logger2.ChannelStatus;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.server.common.ICommandHandler;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommSystemException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command handler for the L2 binary/script instrument
 */
public class L2CommandHandler implements ICommandHandler{

	private static final Logger LOG = Logger.getLogger(L2CommandHandler.class);
	protected static final String PROMPTTEXT = "(?i)Ready: ";			//Expected prompt text

	public final static String generalReceiveExpression = "(.*)\r\n";

	//Predefined assignment clause with space
	protected static final String ASSIGN = "=";
	protected static final String ASSIGN_WITH_SPACES = " = ";
	protected static final Character CR = '\r';
	protected static final String COMMA = ",";
	protected static final String DOUBLE_SPACE = "  ";
	protected static final String EMPTY_STRING = "";
	protected static final String SPACE = " ";

	//time out values
	public int TIMEOUT_GENERAL = 3000;
	protected int TIMEOUT_ERASE = 20000;
	protected int TIMEMOUT_FETCH = 5000;

	protected int TIMEOUT_FE_INTERROGATION = 12000;
	
	//holds responses that did not belong to the sent command
	protected final FixedLengthFIFO<String> rawStreamingBuffer;

	protected boolean failed = false;
	protected final IPortIO portIO;

	protected boolean enteredBSL =false;//true if the instrument entered BSL;

	/**
	 * Constructor of L2CommandHandler instance
	 * 
	 * @param port the portIO this command handler will interact with
	 */
	public L2CommandHandler(IPortIO port) {
		portIO = port;
		// The streaming buffer keeps at most 3600 unrelated lines.
		rawStreamingBuffer = new FixedLengthFIFO<String>(3600);
	}


	/**
	 * The command abort sends a stop signal to a running logger operation
	 * and logs the response of the logger.
	 */
	@Override
	public synchronized boolean abortCommand(int timeout) throws InstrCommNullReturnException,
	InstrCommSystemException, InstrCommCommandException,
	InstrCommParameterException, InstrCommMemoryException,
	InstrCommConfigurationException, InstrumentWarning {
		LOG.info("abort");
		// The response is read as the "operation ..." line, and its logged text starts at the word
		// "operation". The method always returns true once no exception is thrown.
		String strResponse = sendAndReceiveRegExpRBR("abort", "operation",
				timeout, "(operation .*)\r\n", 2);
		LOG.error("    RESPONSE: " + strResponse.substring(strResponse.indexOf("operation")));
		return true;
	}

	protected String cleanUpResponse(String response){
		// PROMPTTEXT carries an inline (?i) flag, so the prompt is stripped regardless of case
		// wherever it appears, not only at the start.
		response = response.replaceAll(PROMPTTEXT,"");
		response = response.trim();
		// The trim above already removes leading spaces, so this loop mostly collapses runs of
		// spaces. Example: "a    b" becomes "a  b" and then "a b". The length > 1 guard stops it
		// on a single-character string.
		while((response.startsWith(SPACE)||response.contains(DOUBLE_SPACE)) && response.length()>1){//removes leading and repeated spaces
			if(response.startsWith(SPACE)){
				response = response.substring(1);
			}
			else{
				response = response.replaceAll(DOUBLE_SPACE, SPACE);
			}
		}
		return response;
	}

	/**
	 * This command issues a discovery operation on the specified module FE hardware bus address.
	 * 
	 * this allows one to do a different expession
	 * 
	 * @param moduleAddress The address jumpered onto the Front-End module
	 * 
	 * @return the response of the logger
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String discoverFEModule(int moduleAddress, String expressioin) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		String command = "channel discover " + moduleAddress;
		return (sendAndReceiveRegExpRBR(command, "channel", TIMEOUT_GENERAL, expressioin, 2));	
	}

	/**
	 * Sends an erase command to the logger. Erasing is a long running
	 * operation, so the erase timeout is used while waiting for the response.
	 * 
	 * @throws InstrCommNullReturnException 
	 * @throws InstrCommCommandException 
	 */
	public synchronized String eraseMemory(String command, String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{

		LOG.info(command);
		// The full command string is also the keyword that stream stripping matches, so the reply
		// must echo the whole command.
		return sendAndReceiveRegExpRBR(command, command, TIMEOUT_ERASE, expression, 1);

	}
	
	public void enteredBSL()
	{
		enteredBSL = true;
	}

	/**
	 * This command builds an instrument set parameter string.
	 * 
	 * 
	 * @param command The command keyword
	 * @param keys List of keys
	 * @param parameters the parameters
	 * @return the newly formed command string to send to the intrument
	 */
	@Override
	public String getCommandString(String command, List<String> keys, Map<String, String> parameters) {

		StringBuilder sb = new StringBuilder(command);

		if(keys != null && !keys.isEmpty()) {
			// Keys are joined with single spaces before any assignments.
			keys.stream().forEach(k -> sb.append(" ").append(k));
		}
		// Each parameter is written as " key = value," so two entries give "cmd k1 = v1, k2 = v2"
		// once the trailing comma is cut. Map iteration order decides parameter order, and a null
		// parameters map throws here.
		for(Map.Entry<String,String> entry : parameters.entrySet()) {
			sb.append(String.format("%s%s%s%s%s", SPACE, entry.getKey(),
					ASSIGN_WITH_SPACES, entry.getValue(), COMMA));
		}

		String commandString = sb.toString();

		if(!parameters.isEmpty()) {
			//Remove final comma before returning
			commandString = commandString.substring(0, sb.length() - 1);
		}
		LOG.info(commandString);
		return commandString;
	}
	
	public int getEraseTimeout()
	{
		return TIMEOUT_ERASE;
	}
	public int getFetchTimeout()
	{
		return TIMEMOUT_FETCH;
	}
	public int getGeneralTimeout()
	{
		return TIMEOUT_GENERAL;
	}
	public FixedLengthFIFO<String> getStreamingBuffer(){
		return rawStreamingBuffer;
	}

	/**
	 * This method attempts to lock commands.
	 * 
	 * @param expectResponse
	 *            if true, the method will wait for a response, if false it will
	 *            return immediately
	 * @return the response of the logger, or null if no response is expected
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException
	 * @throws InstrumentWarning 
	 */
	public synchronized String lockCommands(boolean expectResponse)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String command = String.format("%s %s", "lock", "on");
		String strResponse = null;
		if (!expectResponse) {
			this.sendCommand(command);
			return null;
		} else {
			LOG.info(command);
			strResponse = this.sendAndReceiveRegExpRBR(command,
					"lock", TIMEOUT_GENERAL, generalReceiveExpression, 2);
			return strResponse;
		}
	}

	/**
	 * makes sure that the command and response align.  /if this does not align, it is considered to be streaming behavior.
	 * @return true if the response belongs to the command, false if it is streamed data.
	 */
	protected boolean isValidCommandResponse(String command, String response){
		// Valve and uvled replies are matched on keyword alone. Every other command needs its
		// whole lower-cased text to appear in the lower-cased response, so extra formatting in the
		// reply can make a real answer look like stream data.
		if((command.startsWith("valve") && response.toLowerCase(Locale.ENGLISH).contains("valve")) || 
				(command.startsWith("uvled") && response.toLowerCase(Locale.ENGLISH).contains("uvled")) || 
				response.toLowerCase(Locale.ENGLISH).contains(command.toLowerCase())){
			return true;
		}
		return false;
	}

	/**
	 * This checks through the response of a command, and determines if an error
	 * of command is present.
	 * 
	 * @param attempted the command that was sent
	 * @param response the response of the logger
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommConfigurationException
	 * @throws InstrumentWarning 
	 */
	public void parseForErrors(String attempted, String response) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException, InstrumentWarning {
		// A null response marks the handler failed and purges RX, so leftover bytes from the
		// unanswered command cannot be read as the next command's reply.
		if (response == null) {
			this.purgeRX();
			failed = true;
			throw new InstrCommNullReturnException("Command [" + attempted + "] resulted in a null return");
		}
		String regexPrefix = this.getErrorCodePrefix();
		// The suffix pattern requires a trailing space, so an error code at the very end of a
		// response without a following space is not detected. m.group(0) includes that space,
		// hence the trim below.
		Pattern p = Pattern.compile(regexPrefix + this.getErrorWarnCodeSuffixRegex());
		Matcher m = p.matcher(response);
		if (m.find()) {
			String errorCode =  m.group(0).trim();
			// Error codes are the prefix plus four digits; the first two digits select the
			// exception group and the last two the code within it. For example "E0102" gives group
			// 1 (command) and code 2, which is the case the retry logic in sendAndReceiveRegExpRBR
			// inspects.
			int group = Integer.parseInt(errorCode.substring(regexPrefix.length(), regexPrefix.length() + 2));
			int exception = Integer.parseInt(errorCode.substring(regexPrefix.length() + 2));
			String message = response.substring(response.indexOf(errorCode) + errorCode.length());
			// A message mentioning "enable" is not treated as an error at all; the method returns
			// without throwing or setting failed.
			if(message.contains("enable")) return;
			LOG.error("    RESPONSE: " + response);
			if(attempted.toLowerCase(Locale.ENGLISH).contains("lock")){
				message = "Error: Access failure";
			}else if(message.length() < 2){
				message = "Attempted: "+attempted+"\nError: Command not recognized";
			}else{
				message = "Attempted: "+attempted +"\nError: "+ message;
			}
			// The failed flag makes the next send purge the receiver first. It is skipped only
			// when the message text contains the attempted command, which excludes the lock and
			// "not recognized" rewrites above unless the command text happens to appear in them.
			if(!message.contains(attempted)){
				failed = true;
			}
			// This call always throws for every group, including unknown ones, so nothing after it
			// runs.
			this.getExceptionForError(errorCode, group, exception, message);
		}

	}

	public Map<String, String> parseKeyValuesFromResponse(String trigger,
			String response) {
		return parseKeyValuesFromResponse(trigger, response,false);
	}

	protected Map<String, String> parseKeyValuesFromCommand(String trigger, String comand) {
		return parseKeyValuesFromResponse(trigger, comand, true);
	}

	/**
	 * This parses the RegExp response into key-value paired String.
	 * 
	 * @param command
	 * @param response
	 * @return
	 */
	@Override
	public Map<String, String> parseKeyValuesFromResponse(String command,String response, boolean quiet) {
		if (!quiet)
			LOG.info(" RESPONSE: " + response);
		// The null check comes after the log line, so a null response is logged as "null" first.
		if (Objects.isNull(response)) {
			LOG.error(String.format("NULL response to command '%s'.", command));
			return Collections.emptyMap();
		}
		
		Map<String, String> map = new HashMap<>();
		// Responses are split on commas and then on "=", so a value that itself contains a comma
		// or "=" is truncated or split. A key that contains spaces keeps only its last word, which
		// drops the leading command name, e.g. "channel 1 type = X" gives key "type".
		String[] responses = response.split(COMMA);
		for (String response2 : responses) {

			String[] keyValue = response2.trim().split(ASSIGN);
			if (keyValue.length > 1) {
				if(keyValue[0].trim().contains(SPACE)){//this removes the command from the output, should make life easier when we are polling the logger for info.
					String[] removeCmdFromKey = keyValue[0].trim().split(SPACE);
					keyValue = new String[]{removeCmdFromKey[removeCmdFromKey.length-1],keyValue[1]};
				}
				map.put(keyValue[0].trim(), keyValue[1].trim());
			}
		}
		return map;
	}

	/**
	 * This parses the state from the response string.
	 * 
	 * It returns all the words following the command, joined by spaces.
	 * 
	 * @param command
	 *            The command that was told to the instrument
	 * @param response
	 *            The response from the instrument
	 * @return the parsed stated.
	 */
	public String parseStateFromResponse(String command, String response) {
		LOG.info("    RESPONSE: " + response);
		// If command is not in the response, indexOf returns -1 and substring throws. Words after
		// the command are rejoined with single spaces. Null is returned when nothing follows it.
		int startIndex = response.indexOf(command);
		int endIndex = response.length();

		String parsedResponse = null;

		String[] parts = response.substring(startIndex, endIndex).split(SPACE);
		for (int i = 1; i < parts.length; i++) {
			if (parsedResponse == null) {
				parsedResponse = (parts[i]);
			} else {
				parsedResponse = parsedResponse + " " + parts[i];
			}
		}
		return parsedResponse;
	}

	/**
	 * A super simple way to parsed the value of the report in a ssimplified
	 * checking error checking
	 * 
	 * @param trigger the triggering command
	 * @param response the response from the instrument
	 * @return the parsed value response
	 */
	@Override
	public String parseValueFromResponse(String trigger, String response) {
		LOG.info("    RESPONSE: " + response);
		// Only the text between the first and second " = " is returned, and only when the response
		// also contains trigger. Otherwise the whole response comes back unchanged.
		String[] responses = response.split(ASSIGN_WITH_SPACES);
		if (responses.length >= 2 && response.contains(trigger)) {
			return responses[1];
		}
		return response;
	}

	/**
	 * This method sends the permit command for the given command.
	 * 
	 * @param command
	 *            the command to permit
	 * @param expectResponse
	 *            if true, the method will wait for a response, if false it will
	 *            return immediately
	 * @return the parsed response, or the given command if no response is expected
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException
	 * @throws InstrumentWarning 
	 */
	public synchronized String permitCommand(String command, boolean expectResponse)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String strResponse = null;
		String transmitString = "permit" + " "  + command;
		if (!expectResponse) {
			this.sendCommand(transmitString);
			return command;
		} else {
			LOG.info(transmitString);
			strResponse = this.sendAndReceiveRegExpRBR(transmitString,
					"permit", TIMEOUT_GENERAL, generalReceiveExpression, 2);
		}
		return this.parseValueFromResponse("permit", strResponse);
	}


	/**
	 * Function that purges receiver
	 */
	public synchronized void purgeRX() {
		synchronized (portIO) {
			portIO.purgeReceiver();
		}		
	}
	
	public synchronized String readBadlyFormatedValueFromLogger(String command, String command2, String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		LOG.info(command);
		return sendAndReceiveRegExpRBR(command, command2, TIMEOUT_GENERAL, expression, 2);
	}

	/**
	 * To read binary data from one of the parameter areas. It will read with the newline, and should be taken care of by the receiver.
	 * 
	 * @param deploymentID parameter area
	 * @param startLocation a starting address
	 * @param numOfBytes bytes to read
	 * @param expression the expression matching the response
	 * @param timeout the timeOut to stop waiting for the data
	 * @return the binary data returned from the response
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException
	 * @throws InstrumentWarning
	 */
	public synchronized String readBinaryDataReturnedLength(int deploymentID,int startLocation, int numOfBytes, String expression, int timeout) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		String command = "read data"+" "+Integer.toString(deploymentID)+" "+Integer.toString(numOfBytes)+" "+Integer.toString(startLocation);
		return this.sendAndReceiveRegExpRBR(command, "data", timeout, expression,1);
	}
	
	/**
	 * To read binary data from one of the parameter areas. This data returns with a new line at the end.
	 * 
	 * @param deploymentID parameter area
	 * @param expression the expression matching the response
	 * @param timeout the timeOut to stop waiting for the data
	 * @return the binary data returned from the response
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException
	 * @throws InstrumentWarning
	 */
	public synchronized String readBinaryDataReturnedLength(int deploymentID, String expression, int timeout) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		String command = "read d"+" "+Integer.toString(deploymentID);
		return this.sendAndReceiveRegExpRBR(command, "data", timeout, expression,1);
	}

	/**
	 * To read binary data from one of the front end modules
	 * @param moduleAddress The hardware address of the Front End module set by jumpers
	 * @param startLocation a starting address
	 * @param expression the expression matching the response
	 * @return the response from the hardware address
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String readBinaryFEModuleReturnedLength(int moduleAddress, int startLocation, String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		String command = "read h"+" "+Integer.toString(moduleAddress)+" "+Integer.toString(startLocation);
		LOG.info(command);
		return this.sendAndReceiveRegExpRBR(command, "hardwarefeaddress", TIMEOUT_FE_INTERROGATION, expression,1);
	}

	/**
	 * To read binary data from one of the sensor channels
	 * @param moduleAddress The address of the sensor channel
	 * @param startLocation a starting address
	 * @param expression the expression matching the response
	 * @return the response from the sensor channel
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String readBinaryFEReturnedLength(Integer moduleAddress, Integer startLocation, String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		String command = "read s"+" "+moduleAddress.toString()+" "+startLocation.toString();
		LOG.info(command);
		return this.sendAndReceiveRegExpRBR(command, "sensorchannel", TIMEOUT_FE_INTERROGATION, expression,1);
	}

	/**
	 * This is a method that will call the data command with the specified
	 * entries. The map should at least have an dataset key which is always
	 * required, and optionally with the offset and size of the datast to
	 * retrieve
	 * 
	 * @param map
	 *            The arguments for the data command, should contain at least
	 *            the dataset, and optionally, the offset, and
	 *            size
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized Map<String, String> readDataMap(Map<String, String> map,String expression, int Timeout)
			throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

		String transmitString = "read data";

		// The dataset is written as-is, so a missing key sends the literal text "null". Size is
		// appended before offset, and that order is positional on the wire.
		transmitString += (SPACE + map
				.get("dataset"));
		if (map.containsKey("size")) {
			transmitString += (SPACE + map
					.get("size"));
		}

		if (map.containsKey("offset")) {
			transmitString += (SPACE + map
					.get("offset"));
		}
		LOG.info(transmitString);

		String response = this.sendAndReceiveRegExpRBR(transmitString,
				"data", TIMEOUT_GENERAL,
				generalReceiveExpression, 2);
		LOG.info("    RESPONSE: " + response);

		//We need to trim this response down a bit, remove the first two items,
		// to return, the data size and offset
		String[] responseParts = response.split(" ");

		Map<String, String> responseMap = new HashMap<>();
		
		responseMap.put("size", responseParts[2]);

		if(responseParts.length>3)
			responseMap.put("offset", responseParts[3]);

		return responseMap;
	}

	/**
	 * Reads (receives) the char array from the receiver buffer
	 * 
	 * @param numOfBytes
	 * @param timeout
	 * @param quiet
	 * @return the raw bytes from the receive buffer
	 */
	@Override
	public synchronized char[] readFixedLengthCharArrayFromRXBuffer(int numOfBytes, int timeout, boolean quiet) {
		return receiveFixedLengthCharArray(numOfBytes, timeout, quiet);
	}

	/**
	 * Reads (receives) from the receiver buffer
	 * 
	 * @param numOfBytes
	 * @param timeout
	 * @param quiet
	 * @return
	 */
	public synchronized String readFixedLengthFromRXBuffer(int numOfBytes, int timeout, boolean quiet) {
		return receiveFixedLength(numOfBytes, timeout, quiet);
	}

	public synchronized String readResponseFromLongRunningOperation(String commandStr, String command, String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		return sendAndReceiveRegExpRBR(commandStr, command, TIMEOUT_ERASE, expression, 2);
	}

	/**
	 * This returns the value from the logger given a command and a command's
	 * keyword.
	 * 
	 * 
	 * @param command
	 *            The command name, which is the base of all the action, (i.e.
	 *            info, memstatus, channel)
	 * @param index
	 *            The related index of the subset of parameter (i.e. channel #2,
	 *            param #3)
	 * @return the response of the logger
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String readValueFromLogger(String command, int index, String expressioin)
			throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		LOG.info(command + SPACE + Integer.toString(index));
		return this
				.sendAndReceiveRegExpRBR(command + SPACE + Integer.toString(index),
						command, TIMEOUT_GENERAL, expressioin ,2);
	}

	public synchronized String readValueFromLogger(String command, int index,
			String key, String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		return readValueFromLogger(command, index, key, expression,
				TIMEOUT_GENERAL);
	}

	public synchronized String readValueFromLogger(String command, int index,
			String key, String expression, int Timeout) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String transmitString = command + SPACE + Integer.toString(index)
		+ SPACE + key;
		LOG.info(transmitString);
		return this.sendAndReceiveRegExpRBR(transmitString, transmitString,
				Timeout, expression, 2);
	}

	public synchronized String readValueFromLogger(String command,
			String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		LOG.info(command);
		return this.sendAndReceiveRegExpRBR(command, command, TIMEOUT_GENERAL, expression, 2);
	}

	public synchronized String readTerminalResponse(String command, String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		LOG.info(command);
		// Only the first word of the command is used as the keyword for matching the response.
		return this.sendAndReceiveRegExpRBR(command, command.split(" ")[0], TIMEOUT_GENERAL, expression, 2);
	}

	public synchronized String readValueFromLogger(String command,String expression,int timeout) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		LOG.info(command);
		return this.sendAndReceiveRegExpRBR(command, command, timeout, expression, 2);
	}
	public synchronized String readValueFromLogger(String command,String expression,int timeout, int numberOfAttempts) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		LOG.info(command);
		return this.sendAndReceiveRegExpRBR(command, command, timeout, expression, numberOfAttempts);
	}
	public synchronized String readValueFromLogger(String command,
			String key, int index, String expressioin)
					throws InstrCommNullReturnException, InstrCommSystemException,
					InstrCommCommandException, InstrCommParameterException,
					InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		LOG.info(command + SPACE + key + SPACE + Integer.toString(index));
		return this.sendAndReceiveRegExpRBR(command + SPACE + key + SPACE
				+ Integer.toString(index), command, TIMEOUT_GENERAL, expressioin, 2);
	}

	public synchronized String readValueFromLogger(String command,
			String key, String expressioin) throws InstrCommNullReturnException,
			InstrCommSystemException, InstrCommCommandException,
			InstrCommParameterException, InstrCommMemoryException,
			InstrCommConfigurationException, InstrumentWarning {
		return this.readValueFromLogger(command, key, expressioin,
				TIMEOUT_GENERAL);
	}

	public synchronized String readValueFromLogger(String command, String key,
			String expressioin, int Timeout)
					throws InstrCommNullReturnException, InstrCommSystemException,
					InstrCommCommandException, InstrCommParameterException,
					InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		LOG.info(command + SPACE + key);
		return this.sendAndReceiveRegExpRBR(command + SPACE + key, command,
				Timeout, expressioin, 2);
	}

	/**
	 * Reads the value from the receive buffer of the port
	 * 
	 * @param expression
	 * @return
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String readValueFromRXBuffer(String expression)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		// This uses a fixed 100 ms wait, which is the per-poll delay used while stripping stream
		// data.
		return this.receiveRegExp(expression, 100);
	}

	public synchronized String readValueFromRXBuffer(String expressioin, int Timeout) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException, InstrumentWarning {
		return this.receiveRegExp(expressioin, Timeout);

	}

	/**
	 * This command will reboot the logger right after the time delay specified
	 * in the delay parameter.
	 * 
	 * 
	 * @param delay
	 *            The delayed time in milliseconds after which the logger should
	 *            reboot
	 * @return the response of the logger
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String reboot(int delay)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		LOG.info("#reboot " + Integer.toString(delay));
		return this.sendAndReceiveRegExpRBR("#reboot " + Integer.toString(delay),
				"reboot", TIMEOUT_GENERAL,
				generalReceiveExpression, 1);
	}

	/**
	 * Receives a fixed number of bytes (synchronized)
	 * 
	 * @param numOfBytes
	 * @param timeout
	 * @param quiet
	 * @return
	 */
	private String receiveFixedLength(int numOfBytes,int timeout, boolean quiet) {
		String response = null;
		synchronized (portIO) {

			response = portIO.readFixedLength(numOfBytes,timeout, quiet);
		}
		return response;
	}

	/**
	 * Receives a fixed number of bytes as a char array (synchronized)
	 * 
	 * @param numOfBytes
	 * @param timeout
	 * @param quiet
	 * @return
	 */
	private char[] receiveFixedLengthCharArray(int numOfBytes, int timeout, boolean quiet) {
		char[] response = null;
		synchronized (portIO) {

			response = portIO.readFixedLengthCharArray(numOfBytes,timeout, quiet);
		}
		return response;
	}

	/**
	 * Receives the data that look like the regular expression and checks it
	 * for errors.
	 * 
	 * @param regexp
	 * @param timeout
	 * @return
	 * @throws InstrCommSystemException 
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException 
	 * @throws InstrCommMemoryException
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String receiveRegExp(String regexp,
			int timeout) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException, InstrumentWarning {
		String response = null;
		synchronized (portIO) {

			response = portIO.readRegExp(regexp, timeout);
			// Any error code in data read this way throws; the marker "*receiveRegExp*" appears in
			// its message as the attempted command.
			parseForErrors("*receiveRegExp*", response);
		}
		return response;
	}
	public synchronized String readReceiveBuffer(String regexp) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommNullReturnException, InstrCommConfigurationException, InstrumentWarning{
		String response = null;
		synchronized (portIO) {

			response = portIO.readReceiveBuffer(regexp);
			parseForErrors("*receiveRegExp*", response);
		}
		return response;
	}

	/**
	 * Sends the command to the I/O device (synchronized) and waits for the
	 * response. After a previous failure the RX is purged first.
	 * 
	 * @param commandString the full command string
	 * @param command the command keyword
	 * @param timeout the timeout in milliseconds to stop reading
	 * @param regexp the regular expressions denoting the return data
	 * @param numberOfAttempts the number of attempts
	 * @return the parsed string
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */	
	public String sendAndReceiveRegExpRBR(String commandString,
			String command, int timeout, String regexp, int numberOfAttempts) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		// Once enteredBSL() has been called, every command fails at once; nothing in this class
		// clears the flag.
		if(enteredBSL)
		{
			throw new InstrCommNullReturnException("The logger is in BSL mode now");
		}
		// A closed port is checked before taking the portIO lock, so the state can still change
		// before the send.
		if(portIO.isClosed()){
			throw new InstrCommNullReturnException("Command "+commandString+": port closed");
		}
		String response = null;
		int attempts = 0;
		int droppedCharAttempt = 0;
		synchronized (portIO) {
			// After a failure, a lone carriage return is sent and the receiver purged, so a
			// half-typed command on the instrument is terminated and its echo discarded before the
			// new command goes out. sendCommand clears failed itself, so the reset below is a
			// repeat.
			if(failed){//after a failure, send a \r and clear the receiver
				this.sendCommand(EMPTY_STRING + CR);
				portIO.purgeReceiver();
				failed = false;
			}
			//while we have not sent off the message
			while(attempts < numberOfAttempts){
				try{//catch if we have misspelled the command

					response = portIO.sendAndReceiveRegExp(commandString + CR,
							timeout, regexp,numberOfAttempts);//send str + regexp

					parseForErrors(commandString, response);

					// Poll, fetch and memclear responses skip the stream-stripping step, because
					// their replies need not contain the command keyword that
					// isValidCommandResponse looks for.
					if(!command.equals("poll") && !command.equals("fetch") && !command.equals("memclear")){//we won't do this for polling info
						response = this.stripOffStreamDataFromResponse(commandString, response, command,timeout);//this strips out all the event streaming and only gets the response we want.
					}
					break;//if we made it this far, we sent the message and got a response. 

				}catch(InstrCommCommandException e){//catch generic command exception

					String[] error = e.getError().split("\n");
					switch(e.getExceptionCode()){

					// Code 2 is rethrown only when the last error line quotes the command keyword
					// itself, e.g. 'foo'. Any other code-2 error is taken as a dropped character
					// and the command is resent.
					case 2:
						if(error[error.length-1].toLowerCase(Locale.ENGLISH).contains("'" + command + "'")){
							throw e;//if we got an error saying something was wrong with the command, throw this
						}
						break;
					// Code 3 checks for the keyword preceded by a space and followed by a closing
					// quote, so it matches the keyword as the last word of a quoted phrase.
					case 3:
						if(error[error.length-1].toLowerCase(Locale.ENGLISH).contains(" " + command + "'")){
							throw e;//if we got an error saying something was wrong with the command, throw this
						}
						break;
					// For codes 7 and 8, the last quoted token in the error line is compared with
					// the command's first argument and with every value sent. A match means the
					// caller's input was really at fault and the exception is rethrown. No match
					// is treated as a garbled transmission and retried.
					case 7:
					case 8:
						Map<String, String> map = this.parseKeyValuesFromCommand(command,commandString);
						//asking why this was wrong
						Pattern p = Pattern.compile("'([^']*)'");						//text between single quotes
						Matcher m = p.matcher(error[error.length-1]);
						String errorString = null;
						// Only the last quoted substring is kept when the line has several.
						while (m.find()){
							errorString = m.group(1);
						}

						//the error is not related to data given
						if(errorString == null){//not finding a regexp means that the error code is not what we were expecting
							throw e;	
						}
						//the error is related to the parameter type given by the user
						if(commandString.split(SPACE).length > 1){
							String key = commandString.split(SPACE)[1];
							if (errorString.equals(key)) {
								throw e;
							}
						}
						//the error refers to one of the values we sent
						for(String value : map.values()){
							if(value.toLowerCase(Locale.ENGLISH).equals(errorString.toLowerCase(Locale.ENGLISH))){
								throw e;
							}
						}
						break;
					default:
						throw e;//any other command exception, rethrow
					}
					//when we are here, the logger must have dropped a character. send the command again

					if(droppedCharAttempt<5){
						droppedCharAttempt++;
						LOG.error("The logger misinterpreted our command .... trying again ("+droppedCharAttempt+"/5)");
					}else{//attempted this 5 times, give up
						LOG.info("Logger failed to interpret our command 5 times");
						// Setting attempts to numberOfAttempts and then incrementing guarantees
						// the check below is true, so the sixth garble always rethrows.
						attempts=numberOfAttempts;//make it immediately throw an error
						attempts++;//we have just tried it
						if(attempts>=numberOfAttempts){//attempted enough
							throw e;
						}
					}
					continue;//rerun the sending command
				}
			}
		}
		if (response == null) {
			// A null result is retried recursively with one fewer attempt, but only if the port
			// heard from the logger in the last 5000 ms. With numberOfAttempts 2 this allows one
			// retry; with 1, none.
			if (portIO.getLastHeardFrom() > System.currentTimeMillis()-5000 && numberOfAttempts-1 > 0) { //If we're currently talking to logger, don't fail immediately just reattempt
				return sendAndReceiveRegExpRBR(commandString, command, timeout, regexp, numberOfAttempts-1);
			}
			throw new InstrCommNullReturnException("Command "+commandString+": null return"); 
		}
		return cleanUpResponse(response);
	}

	/**
	 * A simple way to send a command without waiting for a response.
	 * @param command
	 */
	public void sendCommand(String command) {
		LOG.info(command);
		synchronized (portIO) {
			if(failed){//clear the receiver after a failure
				LOG.info("Purging RX");
				portIO.purgeReceiver();
				failed = false;
			}
			portIO.transmit(command + CR);
		}
	}

	/**
	 * This sends the enable command with erasing of the memory
	 * 
	 * @return
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String sendEnableAndErase(String expression)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		LOG.info("enable " + "erasememory = true");
		return this.sendAndReceiveRegExpRBR("enable "
				+ "erasememory = true", "enable",
				TIMEOUT_ERASE, expression, 2);
	}
	
	public synchronized String sendEnableAndErase(String expression, L2DataFormat format)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String command =("enable" + " "
				+ "erasememory = true")
				+ ", " + "memformat" + " " + ASSIGN + " "
				+ format.toString();
		LOG.info(command);
		return this.sendAndReceiveRegExpRBR(command, "enable",
				TIMEOUT_ERASE, expression, 2);
	}
	
	public synchronized String sendEnableAndEraseWithStartTime(String expression, String startTime)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String command =("enable" + " "
				+ "erasememory = true")
				+ ", " + "caltime" + " " + ASSIGN + " "
				+ startTime;
		LOG.info(command);
		return this.sendAndReceiveRegExpRBR(command, "enable",
				TIMEOUT_ERASE, expression, 2);
	}

	public synchronized String sendSpecialEnable(int specialString, String expression)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		LOG.info("enable " + Integer.toString(specialString));
		return this.sendAndReceiveRegExpRBR("enable "
				+ Integer.toString(specialString), "enable",
				TIMEOUT_GENERAL, expression, 2);
	}

	public void setEraseTimeout(int timeout){
		TIMEOUT_ERASE = timeout;
	}

	public void setFetchTimeout(int timeout){
		TIMEMOUT_FETCH = timeout;
	}

	public void setGeneralTimeout(int timeout){
		TIMEOUT_GENERAL = timeout;
	}

	public void setVerbose(boolean verbose) {
		// When not verbose, the logger takes the parent's current level; it will not track later
		// changes to the parent.
		LOG.setLevel(verbose? Level.TRACE : LOG.getParent().getLevel());//fall back to the parent's level when not verbose
	}

	/**
	 * checks if the response is from the actual command, and not from the stream
	 */
	protected String stripOffStreamDataFromResponse(String attempted, String response, String command, int timeout) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrCommNullReturnException, InstrumentWarning{
		long start = System.currentTimeMillis();
		// Lines that do not belong to the command are treated as streamed data: they go into
		// rawStreamingBuffer, and the RX buffer is polled again until a matching line arrives or
		// timeout elapses. The timeout counts from entry here, not from the original send. Returns
		// null on timeout or a closed port, which the caller then handles as a null return.
		while(response != null){
			// Enable replies skip error parsing here; they were already parsed once by the caller.
			if(!command.equals("enable")) this.parseForErrors(attempted, response);
			response = cleanUpResponse(response);
			if(isValidCommandResponse(command,response)){//makes sure that this is the response that we want
				return response;
			}
			else{
				// rawStreamingBuffer has its own lock because getStreamingBuffer hands it to other
				// threads.
				synchronized(rawStreamingBuffer){
	
					rawStreamingBuffer.offer(response);
					response = null;
				}
			}

			// The loop polls about once per millisecond. Each readValueFromRXBuffer waits up to
			// 100 ms itself, so real waits can run past timeout by that much.
			while(response == null && (System.currentTimeMillis()-start)<timeout &&!portIO.isClosed() ){
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
				try{
					synchronized (portIO) {
						response = portIO.readRegExp(generalReceiveExpression, 100);
					}
					if(response != null) this.parseForErrors("*receiveRegExp*", response);
				}catch(InstrCommNullReturnException e){
					response = null;
				}
			}
		}

		return null;
	}


	/**
	 * This method attempts to unlock commands with the given key.
	 * 
	 * @param key
	 *            the unlock key
	 * @param expectResponse
	 *            if true, the method will wait for a response, if false it will
	 *            return immediately
	 * @return the response of the logger, or null if no response is expected
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String unlockCommands(long key, boolean expectResponse)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {

		// The key is sent as a decimal number in the form "lock OFF = <key>".
		String command = String.format("%s OFF = %d", "lock", key);
		String strResponse = null;
		if (!expectResponse) {
			this.sendCommand(command);
			return null;
		} else {
			LOG.info(command);
			strResponse = this.sendAndReceiveRegExpRBR(command,
					"lock", TIMEOUT_GENERAL, generalReceiveExpression, 2);
		}

		return strResponse;
	}



	/**
	 * Wakes up the receiver by giving it a return command. Thread sleeps for
	 * 200 ms, then the receive buffer is purged so the response won't linger
	 * in the receive buffer and possibly confuse adjacent readers.
	 */
	public void wakeUp() {
		portIO.transmit(EMPTY_STRING+CR);
		try {
			// The 200 ms pause lets the wake-up reply arrive before the purge; a shorter wait
			// could leave it in the buffer for the next reader. An interrupt is swallowed and the
			// interrupt status is lost.
			Thread.sleep(200);
		}catch (InterruptedException e) {}
		this.purgeRX();
	}

	/**
	 * To write binary data to a sensor channel with the following protocol:
	 * 
	 * write s channelIndex type (data.length - 2), followed by the data
	 * @param channelIndex
	 * @param type
	 * @param data
	 * @return always true
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized boolean writeBinaryFEValue(int channelIndex, int type, char[] data) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		return writeBinaryFEValue("s", channelIndex, type, data,generalReceiveExpression);
	}

	public synchronized boolean writeBinaryFEValueToModuleAddress(int moduleAddress, int type, char[] data) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		return writeBinaryFEValue("h", moduleAddress, type, data,generalReceiveExpression);
	}

	/**
	 * To write binary data to the instrument with the following protocol:
	 * 
	 * write addressType address type (data.length - 2), followed by the data
	 * @param addressType
	 * @param address
	 * @param type
	 * @param data
	 * @param expression
	 * @return always true
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized boolean writeBinaryFEValue(String addressType,int address, int type, char[] data, String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning{
		String command = 
				"write" + " " +
						addressType + " " +
						address + " " +
						type + " " +
						(data.length - 2);

		this.sendCommand(command);
		// The header and the raw data are sent under separate locks, so another thread could
		// transmit between them.
		synchronized(portIO){
			this.portIO.transmit(data);
		}
		try{
			// The reply is read only to clear it from the buffer. A missing reply is ignored and
			// the method still returns true, but error codes in a reply still throw.
			this.receiveRegExp(expression,TIMEOUT_GENERAL );//wait and purge the buffer after we send this
		}catch(InstrCommNullReturnException e){
		}
		return true;
	}

	/**
	 * This does the write command sequence for a command with multiple values
	 * 
	 * @param command
	 *            The command
	 * @param index
	 *            in the case of this was multiple command set, the index of the
	 *            such set to send to
	 * @param map
	 *            the map of he key value that we wish to write too
	 * @param expectResponse
	 *            if true, we will do a sendAndReceive, if false, we will do a
	 *            just send
	 * @return true if the response matches, or, if we expect no response, this
	 *         return true immediately IF it is alright to return with the new
	 *         values
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized boolean writeMulipleValuesToLogger(String command,
			int index, Map<String, String> map, boolean expectResponse)
					throws InstrCommNullReturnException, InstrCommSystemException,
					InstrCommCommandException, InstrCommParameterException,
					InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String transmitString = this.getCommandString(command,
				List.of(Integer.toString(index)), map);

		String strResponse = null;
		if (!expectResponse) {
			this.sendCommand(transmitString);
			return true;
		} else {
			strResponse = this.sendAndReceiveRegExpRBR(transmitString, command,
					TIMEOUT_GENERAL, generalReceiveExpression, 2);
		}
		Map<String, String> response = this.parseKeyValuesFromResponse(
				transmitString, strResponse);

		if (command.equals("calibration")) {
			String responseValue = response
					.get("datetime");
			String mapValue = map.get("datetime");
			if (responseValue != null && responseValue.equals(mapValue)) {
				return true;
			}

			return false;
		}
		if (command.equals("bpr")) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String responseValue = response.get(entry.getKey());
				// This repeats the same lookup, so responseValue stays null if the key is absent.
				if(responseValue == null){
					responseValue = response.get(entry.getKey());
				}
				String mapValue = entry.getValue();
				// For bpr, serial and paroscaldate must match exactly and fullscale must match
				// numerically. Any other key is not checked at all. A key missing from the
				// response gives a null responseValue and throws.
				if(entry.getKey().equals("serial") || entry.getKey().equals("paroscaldate") ){//check if we should be exact
					if(!responseValue.equals(mapValue)){
						return false;
					}
				}else{
					if(entry.getKey().equals("fullscale")){//compare the numeric values rather than the text
						double value1 = Double.parseDouble(mapValue);
						double value2 = Double.parseDouble(responseValue);
						if(value1!=value2){
							return false;
						}
					}
				}
			}
			return true;
		}
		if (command.equals("channel")) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String mapValue = entry.getValue();
				String responseValue =  response.get(entry.getKey());
				// A numeric status is compared bitwise with ChannelStatus; a non-numeric status
				// falls back to a case-insensitive text compare.
				if(entry.getKey().equalsIgnoreCase("status")){
					int bits = -1;
					try{
						bits = Integer.parseInt(responseValue);
						if(!ChannelStatus.doBitsMatchString(bits, mapValue)){
							return false;
						}
					}catch (NumberFormatException e) {
						if(!mapValue.equalsIgnoreCase(responseValue)){
							return false;
						}
					}
				}else{
					if (!mapValue.equalsIgnoreCase(responseValue)) {
						// After a mismatch, the value is cut at the first space to drop a trailing
						// unit, e.g. "12.5 mV" becomes "12.5". A name mismatch is tolerated in
						// every branch.
						if(responseValue.contains(SPACE)) responseValue = responseValue.substring(0, responseValue.indexOf(SPACE));//remove units off the value
						if (!mapValue.equalsIgnoreCase(responseValue)){
							if(entry.getKey().equalsIgnoreCase("name"));
							else return false;
						}
					}
				}
			}
			return true;

		}

		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Response keys are looked up in lower case, but the map keys are the trimmed reply
			// text; a missing key throws NullPointerException.
			String responseValue = response
					.get(entry.getKey().toLowerCase(Locale.ENGLISH)).toLowerCase(Locale.ENGLISH);
			String mapValue = entry.getValue().toLowerCase(Locale.ENGLISH);

			if (!responseValue.equals(mapValue)) {
				if(responseValue.contains(" ")) responseValue = responseValue.substring(0, responseValue.indexOf(" "));//remove units off the value
				if (!responseValue.equals(mapValue)){
					if(entry.getKey().equals("name"));
					else return false;
				}
			}
		}
		return true;
	}

	/**
	 * This does the write command sequence for a command with multiple values
	 * and no index.
	 * 
	 * @param command
	 * @param map
	 * @param expectResponse
	 * @return
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized boolean writeMulipleValuesToLogger(String command,
			Map<String, String> map, boolean expectResponse)
					throws InstrCommNullReturnException, InstrCommSystemException,
					InstrCommCommandException, InstrCommParameterException,
					InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String transmitString = this.getCommandString(command, null, map);

		String strResponse = null;
		if (!expectResponse) {
			this.sendCommand(transmitString);
			return true;
		} else {
			strResponse = this.sendAndReceiveRegExpRBR(transmitString, command,
					TIMEOUT_GENERAL, generalReceiveExpression, 2);
		}
		Map<String, String> response = this.parseKeyValuesFromResponse(
				transmitString, strResponse);

		for (Map.Entry<String, String> entry : map.entrySet()) {
			String responseValue = response.get(entry.getKey().toLowerCase(Locale.ENGLISH)).toLowerCase(Locale.ENGLISH);
			String mapValue = entry.getValue().toLowerCase(Locale.ENGLISH);

			// Any of these keys returns true as soon as it is reached, so entries that come after
			// it in map order are never verified.
			if(entry.getKey().equals("e1")||entry.getKey().equals("p1")||entry.getKey().equals("p2")||entry.getKey().equals("p3")){
				return true;
			}
			// Numbers are normalised before comparing: for example "007" and "7" both become "7".
			// A non-numeric mapValue here throws NumberFormatException.
			if(StringUtilities.isLongValue(responseValue)) {
				long rValue = Long.parseLong(responseValue);
				responseValue = Long.toString(rValue);
				long mValue = Long.parseLong(mapValue);
				mapValue = Long.toString(mValue);
			}else if(StringUtilities.isDoubleValue(responseValue)){
				double rValue = Double.parseDouble(responseValue);
				responseValue = Double.toString(rValue);
				double mValue = Double.parseDouble(mapValue);
				mapValue = Double.toString(mValue);
				double ratio = rValue/mValue;
				// A relative difference within 2^-23 counts as equal, which allows for float32
				// rounding on the instrument. For example 0.1 sent and 0.10000000149 returned
				// passes. An mValue of 0 gives an infinite or NaN ratio, so this tolerance never
				// applies to zero.
				if(ratio>=1.0-1.0/Math.pow(2.0, 23.0) && ratio<=1.0+1.0/Math.pow(2.0, 23.0)){//makes sure that we are within the precision (24 bit) of the reported value
					responseValue = Double.toString(mValue);
				}

			}
			// For info, an erase request answered with "n/a" or "na" is accepted and ends the
			// check at once.
			if(command.equals("info") && mapValue.equals("erase") && (responseValue.equals("n/a") || responseValue.equals("na"))){//an erase request answered with n/a is accepted
				return true;
			}
			else{
				if (!responseValue.equals(mapValue)) {
					if(responseValue.contains(" ")) responseValue = responseValue.substring(0, responseValue.indexOf(" "));//remove units off the value
					if (!responseValue.equals(mapValue)){
						if(entry.getKey().equals("name"));
						else{
							return false;
						}
					}
				}
			}
		}
		return true;
	}


	/**
	 * Writes a single state of the command to the logger, and checks the
	 * response
	 * 
	 * @param command
	 * @param value
	 * @param expectResponse
	 * @return
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized boolean writeSingleStateToLogger(String command,
			String value, boolean expectResponse)
					throws InstrCommNullReturnException, InstrCommSystemException,
					InstrCommCommandException, InstrCommParameterException,
					InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String strResponse = null;
		String commandString = command + " " + value;
		if (!expectResponse) {
			this.sendCommand(commandString);
			return true;
		} else {
			LOG.info(commandString);
			strResponse =  this.sendAndReceiveRegExpRBR(commandString,
					command, TIMEOUT_GENERAL, generalReceiveExpression, 2);
		}

		String response = this.parseStateFromResponse(command, strResponse);
		if (response.toLowerCase(Locale.ENGLISH).equals(value.toLowerCase(Locale.ENGLISH))) {
			return true;
		}
		return false;
	}

	/**
	 * Writes a single value to the logger, with no response expected
	 * 
	 * @param command
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException
	 * @throws InstrumentWarning 
	 */
	public synchronized boolean writeSingleValueToLogger(String command)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		this.sendCommand(command);
		return true;
	}


	public synchronized boolean writeSingleValueToLogger(String fullCommandString, String command)
			throws InstrCommNullReturnException, InstrCommSystemException,
			InstrCommCommandException, InstrCommParameterException,
			InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		// The command is transmitted by sendAndReceiveRegExpRBR.
		// A null return from that send is ignored, but other error codes still throw.
		LOG.info(fullCommandString);
		try{
			this.sendAndReceiveRegExpRBR(fullCommandString,
					command, TIMEOUT_GENERAL, generalReceiveExpression, 1);
		}catch(InstrCommNullReturnException e){
			//i just sent the command without the intent of needing a response. 
		}
		return true;
	}


	/**
	 * Writes a single value to the logger, and checks the response if responses
	 * are expected.
	 * 
	 * @param command
	 * @param value
	 * @param expectResponse
	 * @return
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized boolean writeSingleValueToLogger(String command,
			String value, boolean expectResponse)
					throws InstrCommNullReturnException, InstrCommSystemException,
					InstrCommCommandException, InstrCommParameterException,
					InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String strResponse = null;
		String commandString = command + " " + ASSIGN + " " + value;
		if (!expectResponse) {
			this.sendCommand(commandString);
			return true;
		} else {
			LOG.info(commandString);
			strResponse = this.sendAndReceiveRegExpRBR(commandString,
					command, TIMEOUT_GENERAL, generalReceiveExpression, 2);
		}
		String response = this.parseValueFromResponse(commandString, strResponse);
		return response.equalsIgnoreCase(value);
	}

	public synchronized boolean writeSingleValueToLogger(String command,
			String key, String value, boolean expectResponse)
					throws InstrCommNullReturnException, InstrCommSystemException,
					InstrCommCommandException, InstrCommParameterException,
					InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String strResponse = null;
		String commandString = command + " " + key + " " + ASSIGN + " " + value;
		if (!expectResponse) {
			this.sendCommand(commandString);
			return true;
		} else {
			LOG.info(commandString);
			strResponse = this.sendAndReceiveRegExpRBR(commandString,
					command, TIMEOUT_GENERAL, generalReceiveExpression, 2);
		}
		Map<String,String> map = this.parseKeyValuesFromResponse(command, strResponse);
		if(map.containsKey(key)){
			String response = map.get(key);
			if (response.equalsIgnoreCase(value)) {
				return true;
			}else if(value.equals("0")&& response.equalsIgnoreCase("none")){
				return true;
			}
		}
		return false;
	}


	/**
	 * Used to write a single value, with the expectation of values coming back
	 * 
	 * @param command
	 * @param value
	 * @param expectResponse
	 * @return
	 * @throws InstrCommNullReturnException
	 * @throws InstrCommSystemException
	 * @throws InstrCommCommandException
	 * @throws InstrCommParameterException
	 * @throws InstrCommMemoryException
	 * @throws InstrCommConfigurationException 
	 * @throws InstrumentWarning 
	 */
	public synchronized String writeSingleValueToLoggerWhileLogging(
			String command, String value, boolean expectResponse)
					throws InstrCommNullReturnException, InstrCommSystemException,
					InstrCommCommandException, InstrCommParameterException,
					InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning {
		String strResponse = null;
		String commandString = command + " " + ASSIGN + " " + value;
		if (!expectResponse) {
			this.sendCommand(commandString);
			return null;
		} else {
			LOG.info(commandString);
			strResponse = this.sendAndReceiveRegExpRBR(commandString,
					command, TIMEOUT_GENERAL, generalReceiveExpression, 2);
		}
		return strResponse;
	}

	protected String getErrorWarnCodeSuffixRegex(){
		return "\\d\\d\\d\\d "; //an error suffix is just a single 4 digits and the end of the E\\d\\d\\d\\d and we have a space after it.
	}

	protected String getErrorCodePrefix(){
		return "E";
	}

	protected void getExceptionForError(String errorCode, int group, int exception, String message) throws InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException{
		switch(group){
		// Group numbers come from the first two digits of the code. Parameter (2) and script (4)
		// both map to the parameter exception, and unknown groups are reported as system errors.
		case 0://System
			throw new InstrCommSystemException(errorCode,exception,message);
		case 1://command
			throw new InstrCommCommandException(errorCode,exception,message);
		case 2://parameter
		case 4://Script
			throw new InstrCommParameterException(errorCode,exception,message);
		case 3://memory
			throw new InstrCommMemoryException(errorCode,exception,message);
		case 5://configuration
			throw new InstrCommConfigurationException(errorCode,exception,message);
		default://we haven't made a case yet for this error group
			throw new InstrCommSystemException(errorCode,exception,message);
		}
	}

}
