/*
 * Contract for a server that owns a TransportsPool and can be started and stopped.
 */
package com.jalrivio.ruskin.server.transports;

public interface PortServer {

  public TransportsPool getTransportsPool();

  public void startServer();

  public void stopServer();
}
