/*
 * Adapts progress callbacks from the firmware library, which report a fraction and an optional
 * stage name, onto a FirmwareUpdateUtility. The fraction becomes an integer percentage and a state
 * string, and each is pushed to the updater only when it differs from what the updater already
 * holds.
 */
package com.jalrivio.ruskin.server.instrument.firmware;

import com.jalrivio.firmware.progress.ProgressListener;

import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;

public class FirmwareUpdateProgressListener implements ProgressListener {
	
	private static final Logger LOG = 
			Logger.getLogger(FirmwareUpdateProgressListener.class);
	
	private final FirmwareUpdateUtility updater;
	
	private long timer;
	
	public FirmwareUpdateProgressListener(final FirmwareUpdateUtility updater) {
		this.updater = Objects.requireNonNull(updater);
	}

	@Override
	public void updateProgress(final double progress, final Optional<String> stage) {
		// Progress from 0-1 is converted to a percentage
		int percent = (int) (progress * 100);
		
		String newState;
		// Progress arrives as a 0–1 fraction. Every value above 0 and below 1 counts as
		// WRITING; 1.0 and above count as FINISHED.
		if (progress == 0) {
			// A stage name supplied by the library always takes precedence over the default state
			// for the range.
			newState = stage.orElse(UpdateState.INITIALISING);
		}
		else if (0 < progress && progress < 1) {
			newState = stage.orElse(UpdateState.WRITING);
		}
		else {
			newState = stage.orElse(UpdateState.FINISHED);
		}
				
		if (!updater.getStatus().equals(newState)) {
			updater.updateStatus(newState);
		}
		
		// Both sides are whole percentages, so after 0.251 has stored 25, a call with 0.259
		// neither logs nor posts.
		if(percent != updater.getProgress()) {
			LOG.info(String.format("%s (%d%%)", updater.getStatus(), percent));
			updater.updateProgress(percent);
		}
		
	}

}
