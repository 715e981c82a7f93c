/*
 * Polls for the Cervello unit itself on a named thread. Each pass resets the transport and exits
 * if the port is closed. Otherwise it waits a second and runs the detector. On success it tells
 * the transport, asks the physical instrument for its serial number, and starts the shared
 * CervelloInstrumentTransport so the instrument behind the Cervello is searched for. It then
 * repeats detection every five seconds until detection fails, logs, and resumes polling.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.cervello.PhysicalCervello;
import com.jalrivio.ruskin.server.common.exceptions.NullCheck;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentDetector;

import org.apache.log4j.Logger;

public class CervelloTCPSearchThread extends Thread { // NOSONAR
  private static final Logger LOG = Logger.getLogger(CervelloTCPSearchThread.class);
  private final CervelloTransport transport;
  private final InstrumentDetector searchClass; // CervelloDetector usually
  
  public CervelloTCPSearchThread(CervelloTransport tcpipTransport, InstrumentDetector searchClass) {
    super("TCPIPCervelloInstrument");
    NullCheck.check(tcpipTransport, "transport cannot be null");
    NullCheck.check(searchClass, "searchClass cannot be null");
    this.transport = tcpipTransport;
    this.searchClass = searchClass;
  }

  @Override
  public void run() { // NOSONAR
    try {
      LOG.info("Starting TCPIPSearchThread for " + this.transport.getName());
      while (true) {
        // The transport's reset disables and then re-enables it, so this thread breaks out and
        // ends.
        if (this.transport.getPortIO().isClosed()) {
          if (LOG.isDebugEnabled())
            LOG.debug("The Tx or Rx stream has been closed. Restarting TCPIP search thread to reintialize");
          transport.reset();
          break;
        }
        Thread.sleep(1000);
        if (searchClass.detect(false)) {
          transport.instrumentConnected(searchClass.getDetectedInstrument());
          ((PhysicalCervello) transport.getPhysicalInstrument()).getSerialNumber();
          // Creates the shared instrument transport on first use, or reuses it and re-enables it
          // if it is not connected.
          CervelloInstrumentTransport.start();
          // Presence is confirmed by re-running detection against the Cervello rather than by
          // asking the transport.
          while (searchClass.detect(false)) {
            Thread.sleep(5000);
          }
          LOG.warn("Cervello no longer connected");
        }
        Thread.sleep(1000);
      }
    } catch (InterruptedException e) { // NOSONAR
      // catch so we don't show the interrupt exception in the logs.
    } catch (Throwable e) {
      LOG.error(e.getMessage());
    } finally {
      // Runs on every exit, whether by break, interrupt or error.
      LOG.info("Ending TCPIPSearchThread for " + transport.getName());
    }
  }
}
