/*
 * Keeps its own copy of the register map it was given, plus a separate map of pending register
 * writes, and computes the decimal serial once, at construction, from the two serial-number
 * registers.
 */
package com.jalrivio.ruskin.data.gen4.pa10;

import com.jalrivio.ruskin.data.logger2.Model;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the register values read from a PA10 sensor and the serial number
 * derived from them.
 */
public class PA10Description {

	private final Map<String, String> registers = new HashMap<>();
	private final Map<String, String> registersToBeUpdated = new HashMap<>();

	private String serialId;

	public PA10Description(Map<String, String> registers) {
		this.setRegisters(registers);
		deriveSerial();
	}

	/**
	 * Takes the serial from the source instead of deriving it again; the copy's pending-write map
	 * starts empty.
	 */
	public PA10Description(PA10Description other) {
		this.setRegisters(other.registers);
		this.serialId = other.serialId;
	}

	public PA10Description copy() {
		return new PA10Description(this);
	}

	public Model getModel() {
		return Model.RBRSENSOR;
	}

	/**
	 * Returns the live map, so caller edits change this object, and setRegisters never recomputes
	 * serialId.
	 */
	public Map<String, String> getRegisters() {
		return registers;
	}

	public Map<String, String> getRegistersToBeUpdated() {
		return registersToBeUpdated;
	}

	public String getSerialId() {
		return serialId;
	}

	public void setRegisters(Map<String, String> registers) {
		this.registers.clear();
		this.registers.putAll(registers);
	}

	public void setRegistersToBeUpdated(Map<String, String> registers) {
		registersToBeUpdated.clear();
		registersToBeUpdated.putAll(registers);
	}

	/**
	 * A non-empty map must hold SN_H and SN_L as "0x"-prefixed hex; "0x0001" and "0x86A0" give
	 * 65536 + 34464, so serialId is "100000". An empty map leaves serialId null.
	 */
	private void deriveSerial() {
		if (registers != null && !registers.isEmpty()) {
			int high = Integer
					.parseUnsignedInt(registers.get(Registers.SN_H).substring(2), 16);
			int low = Integer.parseUnsignedInt(
					registers.get(Registers.SN_L).substring(2), 16);
			int serial = high << 16 | low & 0xFFFF;
			serialId = Integer.toString(serial);
		}
	}
}
