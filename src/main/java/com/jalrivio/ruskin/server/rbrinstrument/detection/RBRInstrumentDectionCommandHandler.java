/*
 * Wraps an IPortIO with the detection exchanges. Each probe purges the receiver first, so stale
 * bytes cannot match, then sends a command and waits 200 ms per attempt for a reply that matches a
 * regular expression. The method returns what sendAndReceiveRegExp or readRegExp yields.
 */
package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.server.portio.IPortIO;

public class RBRInstrumentDectionCommandHandler  {
    private final IPortIO portIO;

    public RBRInstrumentDectionCommandHandler(IPortIO portIO) {
        this.portIO = portIO;
    }

    private static final Character CR = '\r';

    private static final String COMMAND_INSTRUMENT_DETECTION = "A";

    private static final String COMMAND_WIFI_DETECTION = "$$$";
    private static final String COMMAND_WIFI_EXIT = "exit";

    private static final int TIMEOUT_DETECTION = 200;

    public String detectionCommand(boolean rs485enabled, int numberOfTimesToTry) {
        portIO.purgeReceiver();
        if (rs485enabled) {
            // On RS-485 the bare "A" is sent, and only a reply starting with "RBR " is accepted.
            return portIO.sendAndReceiveRegExp(COMMAND_INSTRUMENT_DETECTION, TIMEOUT_DETECTION, "(RBR .*)\r\n", numberOfTimesToTry);
        } else {
            // Otherwise the command is framed by carriage returns, and the reply may also be a
            // GPGGA sentence with or without a leading '$', or an E0102 reply.
            return portIO.sendAndReceiveRegExp(CR + COMMAND_INSTRUMENT_DETECTION + CR, TIMEOUT_DETECTION, "(RBR .*|\\$?GPGGA.*|E0102 .*)\r\n", numberOfTimesToTry);
        }

    }

    public String detectWifiAPMode(int attemptNumber) {
        return portIO.readRegExp("(.*)", TIMEOUT_DETECTION);
    }

    public String detectWifiCommand(int numberOfTimesToTry) {
        portIO.purgeReceiver();
        return portIO.sendAndReceiveRegExp(COMMAND_WIFI_DETECTION, TIMEOUT_DETECTION, "(CMD)\r\n", numberOfTimesToTry);
    }

    public void exitWifiInCommandMode() {
        portIO.purgeReceiver();
        // "exit" is sent once without waiting; after another purge it is sent again, and the reply
        // must be "EXIT" preceded by CR CR LF.
        portIO.transmit(COMMAND_WIFI_EXIT + CR);
        portIO.purgeReceiver();
        portIO.sendAndReceiveRegExp(COMMAND_WIFI_EXIT + CR, TIMEOUT_DETECTION, "\r\r\n(EXIT)\r\n", 1);
    }
}
