/*
 * Polls for an instrument behind a Cervello TCP/IP transport on its own named thread. Each pass
 * checks whether the transport's port is closed; if so it asks the transport to reset and ends.
 * Otherwise it asks the detector to detect, hands any detected protocol to the transport, then
 * waits in one-second steps while the transport reports connected before polling again. An
 * interrupt ends the loop quietly; any other throwable is logged and also ends it.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.exceptions.NullCheck;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentDetector;

import org.apache.log4j.Logger;

public class CervelloInstrumentTCPIPSearchThread extends Thread { // NOSONAR
  private static final Logger LOG = Logger.getLogger(CervelloInstrumentTCPIPSearchThread.class);
  private final CervelloInstrumentTransport transport;
  private final InstrumentDetector searchClass; // RBRInstrumentDetector usually
  
  /**
   * Both arguments are passed to NullCheck before being stored, and the thread gets a fixed name.
   */
  public CervelloInstrumentTCPIPSearchThread(CervelloInstrumentTransport tcpipTransport, InstrumentDetector searchClass) {
    super("TCPIPWinchInstrument");
    NullCheck.check(tcpipTransport, "transport cannot be null");
    NullCheck.check(searchClass, "searchClass cannot be null");
    transport = tcpipTransport;
    this.searchClass = searchClass;
  }

  public void interruptSearchThread() {
    this.interrupt();
  }

  /**
   * The boolean is whatever the detector's parse of the reply returns.
   */
  public boolean readInstrumentNameDetails(String rtnString) {
    return searchClass.parseInsturmentDetails(rtnString);
  }

  @Override
  public void run() { // NOSONAR
    try {
      LOG.info("Starting TCPIPSearchThread for " + this.transport.getName());
      while (true) {
        // The port is read straight from the transport's field on every pass.
        if (this.transport.portIO.isClosed()) {
          // reset() interrupts this thread and a new thread takes over, so this one
          // ends here.
          this.transport.reset();
          return;
        }
        if (searchClass.detect(false)) {
          transport.instrumentConnected(searchClass.getDetectedInstrument());
          // Detection is not retried while the transport still reports a connection; polling
          // resumes only once isConnected turns false.
          while (this.transport.isConnected()) {
            Thread.sleep(1000);
          }
          LOG.warn("Instrument no longer connected");
        }
        Thread.sleep(1000);
      }
    } catch (InterruptedException e) {
      // catch so we don't show the interrupt exception in the logs.
    } catch (Throwable e) {
      // Only the message is logged, without the stack trace, and the thread then ends.
      LOG.error(e.getMessage());
    }
  }
}
