/*
 * Sends raw command bytes to an instrument and reads replies over a shared port, using the port
 * object as the lock so writes and reads from different threads do not interleave. A failure flag
 * set elsewhere causes the receive buffer to be purged before the next transmit, so stale bytes
 * are not taken as the next reply. Fixed-length reads are matched against two detection patterns
 * and wrapped in a sample object, while text queries go through the inherited regex
 * send-and-receive routine.
 */
package com.jalrivio.ruskin.server.gen4.asn;

import com.jalrivio.ruskin.data.gen4.asn.AsnSample;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.gen4.Gen4CommandHandler;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommConfigurationException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommSystemException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrumentWarning;

import org.apache.log4j.Logger;

public class AsnCommandHandler extends Gen4CommandHandler {

    private static final Logger LOG = Logger.getLogger(AsnCommandHandler.class);

    /**
     * Anchored at the start with a capture group, unlike the public generic pattern below; both
     * are passed together to every fixed-length read.
     */
    private static final String ASN_DETECTION_REGEX = "^(RBR[\u00fe|\u00f5]).*";
    public static final String ASN_DETECTION_REGEX_GENERIC = "RBR[\u00fe|\u00f5].*";

    public AsnCommandHandler(IPortIO portIO) {
        super(portIO);
    }

    public void sendCommand(byte[] command) {

        synchronized (portIO) {
            // Purging here, inside the lock and before transmitting, drops leftovers from a failed
            // exchange; the flag is cleared so later sends skip the purge.
            if (failed) {
                LOG.info("Purging RX");
                portIO.purgeReceiver();
                failed = false;
            }

            portIO.transmit(command);
        }
    }

    public AsnSample readFixedLengthByteArray(int numOfBytes) {

        byte[] response = null;

        // Locks on the port rather than this handler, so the read cannot overlap a sendCommand
        // from another thread.
        synchronized (portIO) {

            response = portIO.readFixedLengthByteArray(ASN_DETECTION_REGEX, ASN_DETECTION_REGEX_GENERIC, numOfBytes, TIMEOUT_GENERAL);

        }

        // The sample is built from whatever the port returned, with no length check here.
        return new AsnSample(response);

    }

    /**
     * Locks the handler instance, not the port, and passes the caller's expression and the fixed
     * argument 2 to the inherited RBR regex exchange with the general timeout.
     */
    @Override
    public synchronized String readValueFromLogger (String commandStr, String command, String expression) throws InstrCommNullReturnException, InstrCommSystemException, InstrCommCommandException, InstrCommParameterException, InstrCommMemoryException, InstrCommConfigurationException, InstrumentWarning
    {
        return sendAndReceiveRegExpRBR(commandStr, command, TIMEOUT_GENERAL, expression, 2);

    }

}
