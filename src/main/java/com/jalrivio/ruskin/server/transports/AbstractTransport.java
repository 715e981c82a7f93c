package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.portio.IPortIO;

import java.util.Optional;

/**
 * Base for transports that own one port; every port operation here is a no-op or returns an empty
 * string while portIO is null.
 */
public abstract class AbstractTransport implements ITransport {
  private static final String MATCH_ANY = "^.*$";
  /**
   * Unlike MATCH_ANY, [\s\S] also matches line breaks, so the whole buffer is read rather than a
   * single line.
   */
  private static final String MATCH_ANY_MULTILINE = "^[\\s\\S]*$";

  protected IPortIO portIO;

  protected volatile boolean isEnabled;
  protected volatile boolean isBlacklisted;
  protected IProtocol instrument;
  protected String status = TransportEnum.DISABLED.toString();

  public void close() { // NOSONAR
    // placeholder for closing any port connections
    // that are persisted all our transports remain open except ones that are
    // closed specifically.
    // Any other closing actions the transport wishes to take care of
  }

  public void flush() {
    if (portIO == null)
      return; // the port is not open so ignore this call
    portIO.drainTransmitter();
    portIO.purgeReceiver();
  }

  @Override
  public final IProtocol getInstrument() {
    return instrument;
  }

  @Override
  public String getInstrumentName() {
    return instrument == null ? null : instrument.getInstrumentName();
  }

  @Override
  public String getStatus() {
    return status;
  }

  @Override
  public boolean isConnectedViaNetwork() {
    return false;
  }

  @Override
  public final boolean isEnabled() {
    return isEnabled;
  }

  public String readAllReceiveBuffer() {
    if (portIO == null)
      return "";
    // Reads everything pending, newlines included.
    return portIO.readReceiveBuffer(MATCH_ANY_MULTILINE);
  }

  public String readReceiveBuffer() {
    if (portIO == null)
      return "";
    return portIO.readReceiveBuffer(MATCH_ANY);
  }

  @Override
  public void setStatus(TransportEnum status) {
    this.status = status.toString();
  }

  @Override
  public void setStatus(TransportEnum status, String param) {
    // The parameter is appended with no separator, so callers supply any spacing they want.
    this.status = status.toString() + param;
  }

  @Override
  public void transmit(String message) {
    Optional.ofNullable(portIO).ifPresent(port -> port.transmit(message));
  }
}
