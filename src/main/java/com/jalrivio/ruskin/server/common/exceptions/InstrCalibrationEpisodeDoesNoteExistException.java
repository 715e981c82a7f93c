/*
 * Checked exception for a missing calibration episode; its only constructor fixes the message
 * text.
 */
package com.jalrivio.ruskin.server.common.exceptions;

public class InstrCalibrationEpisodeDoesNoteExistException extends Exception {

	private static final long serialVersionUID = -2821441929323851100L;

	public InstrCalibrationEpisodeDoesNoteExistException() {
		super("Calibration episode does not exist");
	}
}
