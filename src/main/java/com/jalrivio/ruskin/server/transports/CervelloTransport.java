/*
 * TCP/IP transport to a Cervello unit that registers itself with RBRManager when built.
 * startSearch runs a CervelloTCPSearchThread with a CervelloDetector. On detection,
 * instrumentConnected keeps the protocol, which getPhysicalInstrument then returns, before passing
 * it to the superclass. disable interrupts the search thread, marks the transport disabled and
 * closes its port. reset is disable followed by enable, and instrumentDisconnected restores
 * ENABLED status and unregisters by name.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.detection.CervelloDetector;

import org.apache.log4j.Logger;

public class CervelloTransport extends TCPIPTransport {
  private static final Logger LOG = Logger.getLogger(CervelloTransport.class);
  /**
   * Being private, it shadows any superclass field of the same name, so the methods here act only
   * on this thread.
   */
  private CervelloTCPSearchThread searchThread;
  IProtocol connectedInstrument;
  
  public CervelloTransport(String ip, Integer port) {
    super(ip, port);
    // Registration happens at construction, before any detection; instrumentDisconnected removes
    // it by name.
    RBRManager.getInstance().addTCPIPTransfer(this);
  }

  /**
   * Standard behaviour for all transports is to look for connected instruments by
   * trying to communicate.
   */
  @Override
  protected void startSearch() {
    if (!isEnabled)
      return;
    searchThread = new CervelloTCPSearchThread(this, new CervelloDetector(this));
    searchThread.start();
  }

  public IProtocol getPhysicalInstrument() {
    return connectedInstrument;
  }

  /**
   * Inform this transport that the instrument it is attached to has appeared on
   * this transport
   *
   * @param instrument the instrument protocol that has appeared
   */
  @Override
  public void instrumentConnected(IProtocol instrument) {
    // Stored before the superclass call, so getPhysicalInstrument already returns it during that
    // call.
    connectedInstrument = instrument;
    super.instrumentConnected(instrument);
  }

  @Override
  public void instrumentDisconnected() {
    super.instrumentDisconnected();
    // The transport stays enabled after losing the Cervello, so its status goes back to ENABLED
    // rather than DISABLED.
    setStatus(TransportEnum.ENABLED);
    RBRManager.getInstance().removeTransportByName(getName());
  }

  @Override
  public void reset() {
    if (LOG.isDebugEnabled())
      LOG.debug("Resetting cervello transport");
    // The thread is stopped and the port closed before enable runs again.
    disable();
    enable();
  }

  @Override
  public void close() {
    instrumentDisconnected();
    if (searchThread != null && searchThread.isAlive())
      searchThread.interrupt();
    super.close();
  }

  @Override
  public void disable() {
    if (searchThread != null && searchThread.isAlive())
      searchThread.interrupt();
    isEnabled = false;
    setStatus(TransportEnum.DISABLED);
    // The port may be null if it was never opened.
    if (portIO != null)
      portIO.close();
  }
}
