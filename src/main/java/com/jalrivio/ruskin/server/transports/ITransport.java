package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;

import java.io.IOException;

/**
 * One link to an instrument: it enables, searches, transmits and receives, and tracks connection
 * status.
 */
public interface ITransport {

  public void close();

  public void disable();

  public void enable();

  /**
   * Enables the transport for temporary use; by default this is the same as
   * {@link #enable()}.
   */
  public default void enableTemporaryConnection() {
    enable();
  }

  public void flush();

  /**
   * Zero means the transport has no baud rate of its own.
   */
  public default int getBaud() {
    return 0;
  }

  public IProtocol getInstrument();

  public String getInstrumentName();

  public long getLastHeardFrom();

  public long getLastSpokenTo();

  public String getName();

  public IPortIO getPortIO();

  /**
   * An empty string means the transport reports no serial id.
   */
  public default String getSerialId() {
    return "";
  }

  public String getStatus();

  /**
   * Inform this transport that the instrument it is attached to has appeared on
   * this transport
   *
   * @param instrument - the instrument protocol that has appeared
   */
  public void instrumentConnected(IProtocol instrument);

  /**
   * Inform this transport that the instrument it is attached to has gone away
   */
  public void instrumentDisconnected();

  public boolean isBlacklisted();

  public boolean isConnected();

  public boolean isConnectedViaNetwork();

  public boolean isEnabled();

  public default boolean isSimulated() {
    return false;
  }

  public String readAllReceiveBuffer();

  public boolean readInstrumentNameDetails(String rtnString);

  public String readReceiveBuffer();

  public void setAttachedServer(InstrumentServerModel instrument);

  /**
   * The default ignores the value; transports that can change their baud rate override this
   * together with supportsVariableBaud().
   */
  public default void setBaud(int baud) throws IOException {
    // do nothing since we don't support settable baud rate unless the connection allows it
  }

  public void setBlackListed(boolean state);

  public void setStatus(TransportEnum open);

  public void setStatus(TransportEnum open, String param);

  public boolean supportsVariableBaud();

  public void transmit(String message);
}
