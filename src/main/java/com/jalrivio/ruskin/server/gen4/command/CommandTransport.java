/*
 * Defines the transport that the gen4 command classes send through. Overloads of readFromLogger
 * and readMapFromLogger return the logger's reply as text or as a key/value map, and overloads of
 * writeToLogger report success as a boolean. The overloads differ in which of these they carry: a
 * command name, a positional argument list, a parameter map, a timeout and a loop limit. Most also
 * take a requiresLockOff flag, and failures surface as InstrCommException.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.List;
import java.util.Map;

public interface CommandTransport {

    boolean abortCommand(int abortTimoutMillis) throws InstrCommException;

    FirmwareType getFirmwareType();

    FirmwareVersion getFirmwareVersion();

    char[] readFixedLengthCharArrayFromRXBuffer(int expectedMaxReadLength, int fixedLength, boolean leadingEqualSign);

    String readFromLogger(String commandName, boolean requiresLockOff) throws InstrCommException;

    String readFromLogger(String commandName, List<String> argumentList, boolean requiresLockOff) throws InstrCommException;

    String readFromLogger(String commandName, List<String> argumentList, Map<String, String> paramMap, boolean requiresLockOff) throws InstrCommException;

    String readFromLogger(String commandName, Map<String, String> paramMap, boolean requiresLockOff) throws InstrCommException;

    Map<String, String> readMapFromLogger(String commandName, boolean requiresLockOff) throws InstrCommException;

    /**
     * The default ignores timeoutMillis and maxLoops and delegates to the two-argument read, so an
     * implementation must override it for those limits to take effect.
     */
    default Map<String, String> readMapFromLogger(String commandName, boolean requiresLockOff, int timeoutMillis, int maxLoops) throws InstrCommException {
        return readMapFromLogger(commandName, requiresLockOff);
    }

    /**
     * Unlike the other map reads, this overload has no requiresLockOff flag.
     */
    Map<String, String> readMapFromLogger(String commandName, List<String> argumentList) throws InstrCommException;

    Map<String, String> readMapFromLogger(String commandName, List<String> argumentList, boolean requiresLockOff) throws InstrCommException;

    Map<String, String> readMapFromLongRunningOperation(String commandName, List<String> argumentList, boolean requiresLockOff) throws InstrCommException;

    Map<String, String> readMapFromLogger(String commandName, List<String> argumentList, Map<String, String> paramMap, boolean requiresLockOff) throws InstrCommException;

    Map<String, String> readMapFromLogger(String commandName, Map<String, String> paramMap, boolean requiresLockOff) throws InstrCommException;
    
    void purgeReceiver();

    /**
     * The command helpers fill requiresLockOff with true for channel commands and false for clock
     * and config commands.
     */
    boolean writeToLogger(String commandName, boolean requiresResponse, boolean requiresLockOff) throws InstrCommException;

    boolean writeToLogger(String commandName, List<String> argumentList, boolean requiresResponse, boolean requiresLockOff) throws InstrCommException;

    boolean writeToLogger(String commandName, List<String> argumentList, Map<String, String> paramMap, boolean requiresResponse, boolean requiresLockOff) throws InstrCommException;

    boolean writeToLogger(String commandName, Map<String, String> paramMap, boolean requiresResponse, boolean requiresLockOff) throws InstrCommException;

    boolean writeToLogger(String commandName, List<String> argumentList, Map<String, String> paramMap, int timeoutMillis, boolean requiresResponse, boolean requiresLockOff
            ) throws InstrCommException;

    boolean writeToLogger(String commandName, List<String> argumentList, int timeoutMillis, boolean requiresResponse, boolean requiresLockOff) throws InstrCommException;

    boolean writeToLogger(String commandName, List<String> argumentList, int timeoutMillis, int maxLoopNum, boolean requiresResponse, boolean requiresLockOff
            ) throws InstrCommException;

    String getTransportName();

    /**
     * Also has no requiresLockOff flag, and returns the reply as one String.
     */
    String readMultiLinesFromLogger(String commandName, List<String> argumentList, Map<String, String> paramMap) throws InstrCommException;
}
