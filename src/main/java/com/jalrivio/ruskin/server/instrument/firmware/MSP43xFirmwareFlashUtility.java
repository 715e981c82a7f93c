/*
 * Flashes MSP43x instruments through the msp43xflash library. A default BSL provider supplies a
 * transport, which gets up to 5000 ms to become available. A FirmwareUpdater then writes the
 * image, verifies front-end images and reboots the device. A progress listener maps the library's
 * stage messages onto UpdateState values. BSL, verification and timeout errors set FAILED and are
 * rethrown as IOException. FINISHED is posted only after every resource has closed without an
 * exception.
 */
package com.jalrivio.ruskin.server.instrument.firmware;

import com.jalrivio.firmware.FirmwareImage;
import com.jalrivio.msp43xflash.ApplicationProperties;
import com.jalrivio.msp43xflash.FirmwareUpdater;
import com.jalrivio.msp43xflash.tibsl430.BslCommandException;
import com.jalrivio.msp43xflash.tibsl430.BslProvider;
import com.jalrivio.msp43xflash.tibsl430.DefaultBslProvider;
import com.jalrivio.msp43xflash.tibsl430.flash.VerificationException;
import com.jalrivio.msp43xflash.transport.TransportProvider;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.firmware.FirmwareUpdateStatusEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * The {@code MSP43xFirmwareFlashUtility} class provides a service for
 * performing a firmware upgrade on MSP43x based instruments. 
 *
 */
public class MSP43xFirmwareFlashUtility extends FirmwareUpdateUtility {

	/**
	 * Stages are recognised by an exact match on the library's stage message text.
	 */
	private enum Stage {
		BSL_PASSWORD("Writing BSL password"),
		BSL_UNLOCK("Unlocking the BSL"),
		BSL_ERASE("Erasing BSL segment"),
		BSL_WRITE("Writing to BSL"),
		BSL_VERIFY("Checking BSL range CRC"),
		UNKNOWN("");
		
		public static Stage getStage(String message){
			for(Stage stage : Stage.values()) {
				if(stage.getMessage().equals(message)){
					return stage;
				}
			}
			// UNKNOWN has no entry in stateMap, so a stage not listed here leaves the current
			// state unchanged.
			return UNKNOWN;
		}
		
		private String message;
		
		private Stage(String message) {
			this.message = message;
		}
		
		public String getMessage() {
			return this.message;
		}
		
	}
	
	private static final Logger LOG = 
			Logger.getLogger(MSP43xFirmwareFlashUtility.class);

	private static final Map<Stage, String> stateMap = 
			new HashMap<Stage, String>();

	static {
		stateMap.put(Stage.BSL_PASSWORD, UpdateState.INITIALISING);
		stateMap.put(Stage.BSL_UNLOCK, UpdateState.INITIALISING);
		stateMap.put(Stage.BSL_ERASE, UpdateState.ERASING);
		stateMap.put(Stage.BSL_WRITE, UpdateState.WRITING);
		stateMap.put(Stage.BSL_VERIFY, UpdateState.VERIFY);
	}	
	
	/**
	 * Holds the last stage text seen. It starts empty, so the first callback always counts as a
	 * stage change.
	 */
	private String utilityStage = "";
	
	protected MSP43xFirmwareFlashUtility(FirmwareImage firmwareImage) {
		super(firmwareImage);	
	}

	@Override
	@SneakyThrows
	public void flash() throws InterruptedException, IOException {
		updateStatus(UpdateState.INITIALISING);
		
		// Provide default BSL provider
		try (BslProvider bslProvider = new DefaultBslProvider()) {
		
				// Get access to abstract transport
			try (TransportProvider transportProvider = bslProvider.getTransportProvider()) {
				// Wait for transport
				transportProvider.awaitTransportAvailability(5000);
				
				// Generify and abstracts updating onto BSL
				try(FirmwareUpdater updater = new FirmwareUpdater(bslProvider)) {

					// Add listener for progress updates
					updater.addProgressListener((progress, stage) -> {
						// Runs on every callback, so each one posts a progress event; a fraction
						// of 0.5 becomes 50.
						updateProgress((int) (progress * 100));
						
						// An absent stage is replaced by an en dash. A stage-less callback after a
						// named stage therefore counts as one change, maps to UNKNOWN and keeps
						// the current state.
						if(!stage.orElse("\u2013").equals(utilityStage)) {
							utilityStage = stage.orElse("\u2013");
							
							// These snapshots of the state before remapping drive the overrides
							// below.
							boolean init = state.equals(UpdateState.INITIALISING);
							boolean reset = state.equals(UpdateState.RESET);
							updateStatus(stateMap.getOrDefault(Stage.getStage(utilityStage), state));
							
							// This posts a second status event carrying the state that
							// updateStatus has just posted.
							EventManager eventManager = new EventManager();
							eventManager.post(new FirmwareUpdateStatusEvent(this, state));
							// While initialising, any mapped state other than ERASING is set back
							// to INITIALISING. For example, a "Writing to BSL" stage arriving
							// first moves the state to WRITING and then straight back. Once the
							// state is RESET, it stays RESET.
							if(init && !state.equals(UpdateState.ERASING)) {
								updateStatus(UpdateState.INITIALISING);
							} else if (reset && !state.equals(UpdateState.RESET)) {
								updateStatus(UpdateState.RESET);
							}
							
							LOG.info(utilityStage + " (" + getProgress() + "%)");
						}
					});
					
					// Flash firmware
					updater.flash(super.getFirmwareImage());
					
					// If we are updating the FrontEnd run a verification
					if (super.getFirmwareImage() != null && super.getFirmwareImage().isFeFw()) {
						updater.verifyFrontEnd();
					}
					
					// Reset device for running application
					updateStatus(UpdateState.RESET);
					// The status is RESET before reboot, so listener callbacks during the reboot
					// cannot move it to another state.
					updater.reboot();
				}
			} catch (BslCommandException | VerificationException | TimeoutException bslError) {
				updateStatus(UpdateState.FAILED);
				LOG.error(bslError.getMessage(), bslError);
				throw new IOException(bslError.getMessage(), bslError);
			}
		}
		
		// Set state to inform client the application is idle.
		updateStatus(UpdateState.FINISHED);
	}
	
	@Override
	public String getFlashUtilityString() throws InterruptedException, IOException {
		// Keeps the version text before the first '-'. For example, "1.2.3-SNAPSHOT" yields
		// "L2Flash = v1.2.3".
		return "L2Flash = v" + ApplicationProperties.getVersion().get().split("-")[0];
	}
}
