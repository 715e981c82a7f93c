/*
 * A Modbus exception for a refused register write that also carries the register values the sensor
 * reported, so callers can keep them.
 */
package com.jalrivio.ruskin.server.gen4.pa10;

import com.ghgande.j2mod.modbus.ModbusException;

import java.util.Map;

public class RefusedWriteException extends ModbusException {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Transient, so serialization drops it.
   */
  private final transient Map<String, String> registers;

  public RefusedWriteException(String message, ModbusException cause,
      Map<String, String> registers) {
    super(message, cause);
    
    this.registers = registers;
  }

  public Map<String, String> getRegisters() {
    return registers;
  }
}
