/*
 * Callbacks reporting port opening, availability, errors, and instrument connection changes.
 */
package com.jalrivio.ruskin.server.transports;

public interface ISearchStateUpdate {

  public void openningPort();

  public void portUnavailable();

  public void portConnectionError();

  public void portOpened();

  public void connected();

  public void disconnected();

  public void unavailable();
}
