package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Serial port configuration: the chosen mode and baud rate, the modes and rates offered, and
 * optional auxiliary settings.
 */
public class SerialCommunication{
	private StreamSerialAuxilarySettings auxilarySettings;
	/**
	 * Defaults are NONE mode at 19200 baud with no offered modes or rates.
	 */
	private L2SerialMode mode = L2SerialMode.NONE;
	private int baudRate = 19200;
	private List<Integer> availableBaudRates = new ArrayList<>();
	private List<L2SerialMode> availableModes = new ArrayList<>();
	
	/**
	 * Parameterless constructor.
	 */
	public SerialCommunication() { }
	
	/**
	 * Instantiates a new serial communication object from another using a copy constructor approach.
	 *
	 * @param other the object to copy, not null
	 */
	public SerialCommunication(final SerialCommunication other) {
		Objects.requireNonNull(other, "SerialCommunication cannot be null");
		this.baudRate = other.baudRate;
		this.mode = other.mode;
		// The lists are copied so the new object and the source do not share them; auxiliary
		// settings are copied as well when present.
		this.availableBaudRates = new ArrayList<>(other.availableBaudRates);
		this.availableModes = new ArrayList<>(other.availableModes);
		Optional.ofNullable(other.auxilarySettings).ifPresent(t -> this.auxilarySettings = new StreamSerialAuxilarySettings(t));
	}
	
	/**
	 * Instantiates a new instance with the given serial mode and baud rate.
	 *
	 * @param mode the mode to set
	 * @param baudRate the baud rate to set
	 */
	public SerialCommunication(final L2SerialMode mode, final int baudRate) {
		// The offered-mode and baud-rate lists stay empty here and must be set separately.
		this.mode = mode;
		this.baudRate = baudRate;
	}
	
	/**{@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SerialCommunication)) {
			return false;
		}
		final SerialCommunication other = (SerialCommunication) obj;
		return Objects.equals(auxilarySettings, other.auxilarySettings) && Objects.equals(availableBaudRates, other.availableBaudRates)
				&& Objects.equals(availableModes, other.availableModes) && baudRate == other.baudRate && mode == other.mode;
	}

	/**
	 * Gets the stream-serial auxiliary settings.
	 * 
	 * @return the auxiliary settings, possibly null
	 */
	public StreamSerialAuxilarySettings getAuxilarySettings() {
		return auxilarySettings;
	}
	
	/**
	 * Gets the available baud rates for configuring serial communication.
	 *
	 * @return a list of baud rates, not null and maybe empty
	 */
	public List<Integer> getAvailableBaudRates(){
		return availableBaudRates;
	}
	
	/**
	 * Gets the available modes for configuring serial communication.
	 *
	 * @return a list of serial modes, not null and maybe empty
	 */
	public List<L2SerialMode> getAvailableModes(){
		return availableModes;
	}
	
	/**
	 * Gets the value for the baud rate, e.g. 19200 or 57600.
	 * 
	 * @return the baud rate.
	 */
	public int getBaudRate() {
		return baudRate;
	}
	
	/**
	 * Gets the L2SerialMode for the instrument.
	 * 
	 * @return the serial mode
	 */
	public L2SerialMode getMode() {
		return mode;
	}

	/**{@inheritDoc} */
	@Override
	public int hashCode() {
		// Mutating the list contents changes this hash, which also changes equality, while the
		// object sits in hashed collections.
		return Objects.hash(auxilarySettings, availableBaudRates, availableModes, baudRate, mode);
	}

	/**
	 * Sets the stream-serial auxiliary settings reference.
	 *
	 * @param auxilarySettings the settings
	 */
	public void setAuxilarySettings(StreamSerialAuxilarySettings auxilarySettings) {
		this.auxilarySettings = auxilarySettings;
	}
	
	/**
	 * Sets the available baud rates that can be used for configuring serial communication.
	 * 
	 * @param rates the rates
	 */
	public void setAvailableBaudRates(final List<Integer> rates) {
		// The list is kept by reference, not copied, so the caller's later edits show through;
		// null is rejected.
		this.availableBaudRates = Objects.requireNonNull(rates, "SerialCommunication.availableBaudRates cannot be null");
	}

	/**
	 * Sets the available serial modes that can be used for configuring serial communication.
	 * 
	 * @param modes the modes
	 */
	public void setAvailableModes(final List<L2SerialMode> modes) {
		this.availableModes = Objects.requireNonNull(modes, "SerialCommunication.availableModes cannot be null");
	}
	
	/**
	 * Sets the serial baud rate for the instrument's communication ports.
	 *
	 * @param baudRate the baud rate
	 */
	public void setBaudRate(final int baudRate) {
		this.baudRate = baudRate;
	}
	
	/**
	 * Sets the serial mode for the instrument's communication ports.
	 *
	 * @param mode the mode to set
	 */
	public void setMode(final L2SerialMode mode) {
		this.mode = mode;
	}
	
	/**{@inheritDoc} */
	@Override
	public String toString() {
		// One field per line, followed by each offered mode and rate on its own tab-indented line.
		final StringBuilder builder = new StringBuilder("SerialCommunication").append(System.lineSeparator());
		builder.append("Mode:       ").append(mode).append(System.lineSeparator());
		builder.append("Baud:       ").append(baudRate).append(System.lineSeparator());
		builder.append("Settings:   ").append(auxilarySettings).append(System.lineSeparator());
		builder.append("Available modes:").append(System.lineSeparator());
		availableModes.forEach(c -> builder.append("\t").append(c).append(System.lineSeparator()));
		builder.append("Available baud rates:").append(System.lineSeparator());
		availableBaudRates.forEach(c -> builder.append("\t").append(c).append(System.lineSeparator()));
		return builder.toString();
	}
	
}
