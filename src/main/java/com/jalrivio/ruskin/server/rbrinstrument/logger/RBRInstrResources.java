/*
 * Holds no state; its constructor ignores the logger it receives.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

public class RBRInstrResources {

  public RBRInstrResources(RBRPhysicalLogger sInstr) {
  }
}
