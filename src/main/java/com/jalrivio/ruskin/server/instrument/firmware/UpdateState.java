/*
 * Holds the localized status messages a firmware update reports; the serial updater passes them to
 * updateStatus in turn as it initialises, erases, writes and resets, ending on FINISHED or FAILED.
 */
package com.jalrivio.ruskin.server.instrument.firmware;

import com.jalrivio.ruskin.rcp.l10n.Messages;

/**
 * Collection of messages used when reporting the processes performed during
 * firmware updates.
 */
public class UpdateState {

	public static final String RUNNING = Messages.UpdateState_RUNNING;

	public static final String INITIALISING = Messages.UpdateState_INITIALISING;
	public static final String ERASING = Messages.UpdateState_ERASING;
	public static final String WRITING = Messages.UpdateState_WRITING;

	public static final String RESET = Messages.UpdateState_RESETING;
	public static final String VERIFY = Messages.UpdateState_VERIFYING;

	public static final String FINISHED = Messages.UpdateState_FINISHED;
	public static final String FAILED = Messages.UpdateState_FAILED;

	/**
	 * Aliases of FINISHED and FAILED, so either name gives the same string.
	 */
	public static final String FINAL_STAGE_SUCCESS = FINISHED;
	public static final String FINAL_STAGE_ERROR = FAILED;

	private UpdateState() {
		// Empty
	}
}
