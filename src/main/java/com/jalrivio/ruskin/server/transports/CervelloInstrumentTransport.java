/*
 * TCP/IP transport for the instrument reached through the Cervello, kept as one shared instance
 * that start creates from WinchPreferences and stop discards. startSearch runs a
 * CervelloInstrumentTCPIPSearchThread with an RBRInstrumentDetector. On detection,
 * instrumentConnected records the protocol, registers the transport with RBRManager, initialises
 * the instrument and sets a CONNECTED status carrying the instrument name. instrumentDisconnected
 * unregisters by name. When the search thread finds the port closed, it calls reset, which swaps
 * in a new TCPIPPortIO and starts a fresh search thread.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.portio.TCPIPPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.RBRInstrumentDetector;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CervelloInstrumentTransport extends TCPIPTransport {
  private static final Logger LOG = Logger.getLogger(CervelloInstrumentTransport.class);
  /**
   * Started by startSearch, and interrupted by reset and stopSearch.
   */
  CervelloInstrumentTCPIPSearchThread instrumentSearchThread;
  IProtocol connectedInstrument;

  /*
   * singleton access and initialization
   */
  private static CervelloInstrumentTransport INSTANCE = null;

  /**
   * The host and port are read only when the instance is first built, so later preference changes
   * need stop before start; an existing instance is re-enabled only when it is not connected.
   */
  public static CervelloInstrumentTransport start() {
    if (INSTANCE == null) {
      INSTANCE = new CervelloInstrumentTransport(WinchPreferences.getCervelloIp(),
          WinchPreferences.getCervelloInstrumentPort());
    }
    if (!INSTANCE.isConnected())
      INSTANCE.enable();
    return INSTANCE;
  }

  /**
   * Clearing the instance makes the next start build a new one from the current preferences.
   */
  public static void stop() {
    if (INSTANCE == null)
      return;
    INSTANCE.disable();
    INSTANCE = null;
  }

  public CervelloInstrumentTransport(String host, int port) {
    super(host, port);
  }

  @Override
  protected void startSearch() {
    // A disabled transport starts no search thread.
    if (!isEnabled)
      return;
    instrumentSearchThread = new CervelloInstrumentTCPIPSearchThread(this, new RBRInstrumentDetector(this));
    instrumentSearchThread.start();
  }

  @Override
  public String getInstrumentName() {
    // The name comes from the protocol recorded by instrumentConnected, so it is null until
    // detection succeeds.
    return connectedInstrument == null ? null : connectedInstrument.getInstrumentName();
  }

  /**
   * Inform this transport that the instrument it is attached to has appeared on
   * this transport
   *
   * @param instrument the instrument protocol that has appeared
   */
  @Override
  public void instrumentConnected(IProtocol instrument) {
    connectedInstrument = instrument;
    // The status becomes CONNECTED with the instrument name appended directly after it.
    RBRManager.getInstance().addTCPIPTransfer(this);
    instrument.initialise();
    setStatus(TransportEnum.CONNECTED, instrument.getInstrumentName());
  }

  @Override
  public void close() {
    instrumentDisconnected();
    if (searchThread != null && searchThread.isAlive())
      searchThread.interrupt();
    super.close();
  }

  @Override
  public void reset() {
    try {
      instrumentSearchThread.interrupt();
      // These flags are set before startSearch because startSearch does nothing while isEnabled is
      // false.
      isEnabled = true;
      setBlackListed(false);
      portIO.close();
      portIO = new TCPIPPortIO(this);
      setStatus(TransportEnum.ENABLED);
      // call the member version of startSearch(), not the super
      startSearch();
    } catch (IOException e) {
      // If the new port cannot be created, the transport ends disabled with no search thread
      // running.
      LOG.error(getStatus(), e);
      isEnabled = false;
      setStatus(TransportEnum.DISABLED);
    }
  }

  @Override
  public void instrumentDisconnected() {
    // The superclass handling runs first, then the transport is removed from RBRManager by name.
    super.instrumentDisconnected();
    RBRManager.getInstance().removeTransportByName(getName());
  }

  protected void stopSearch() {
    // Only a live thread is interrupted; a null or finished one is left alone.
    if (instrumentSearchThread != null && instrumentSearchThread.isAlive())
      instrumentSearchThread.interrupt();
  }
}
