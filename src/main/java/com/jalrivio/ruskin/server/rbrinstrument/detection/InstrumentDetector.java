package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.ruskin.server.common.IProtocol;

/** Describes an instrument detector. */
public interface InstrumentDetector {
	/** {@link #detect(boolean)}, but doesn't provide any optional settings. */
	default boolean detect() { return detect(false); }

	/** Try to detect a supported type of instrument. 
	 * @param rs485: if rs485 the communication is through half-duplex */
	boolean detect(boolean rs485);

	/** Try to detect an instrument which supports ASN 
	 * @return {@code true} if an instrument was successfully detected.  Can be queried via
	 * {@link #getDetectedInstrument()} */
	boolean detectASN();

	/** Try to detect a PA10
	 * @return {@code true} if an instrument was successfully detected.  Can be queried via
	 * {@link #getDetectedInstrument()} */
	boolean detectPA10();
	


	/** Try to detect a PicoSensor
	 * @return {@code true} if an instrument was successfully detected.  Can be queried via
	 * {@link #getDetectedInstrument()} */
	boolean detectPicoSensor();

	/** Try to detect a Wifi Instrument
	 * @return {@code true} if an instrument was successfully detected.  Can be queried via
	 * {@link #getDetectedInstrument()} */
	boolean detectWifi();

	/** @return an instance of a detected instrument, or {@code null} if none was detected */
	IProtocol getDetectedInstrument();

	/** Parse the details of the instrument given in the string
	 * @return {@code true} if details were read successfully
	 */
	boolean parseInsturmentDetails(String id);
	
	/** Indicates that an instrument requires an escape command to enable passthrough 
	 * mode. */
	default boolean escapePassthrough() { return false; }
}
