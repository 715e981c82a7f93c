/*
 * Transport with no port behind it. Every lifecycle and connection callback does nothing,
 * getPortIO returns null, the name is empty, and it never reports being connected, networked or
 * supporting variable baud. The inherited port-based methods therefore take their no-port paths:
 * reads return empty strings, and transmit and flush are ignored. The blacklist flag is the only
 * state it keeps.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;

public class NoPortsTransport extends AbstractTransport {

  public NoPortsTransport() {
    super();
  }

  @Override
  public void disable() {
    // not required
  }

  @Override
  public void enable() {
    // not needed
  }

  @Override
  public long getLastHeardFrom() {
    // Zero is reported for both timestamps because nothing is ever sent or received.
    return 0;
  }

  @Override
  public long getLastSpokenTo() {
    return 0;
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public IPortIO getPortIO() {
    return null;
  }

  @Override
  public void instrumentConnected(IProtocol instrument) {
    // empty by design
  }

  @Override
  public void instrumentDisconnected() {
    // empty by design
  }

  @Override
  public final boolean isBlacklisted() {
    return isBlacklisted;
  }

  @Override
  public boolean isConnected() {
    return false;
  }

  @Override
  public boolean isConnectedViaNetwork() {
    return false;
  }

  @Override
  public boolean readInstrumentNameDetails(String rtnString) {
    return false;
  }

  public void removeFromBlacklist() {
    // do nothing
  }

  @Override
  public void setAttachedServer(InstrumentServerModel instrument) {
    // not needed
  }

  @Override
  public final void setBlackListed(boolean state) {
    this.isBlacklisted = state;
  }

  public void shutdown() {
    // do nothing
  }

  @Override
  public boolean supportsVariableBaud() {
    return false;
  }
}
