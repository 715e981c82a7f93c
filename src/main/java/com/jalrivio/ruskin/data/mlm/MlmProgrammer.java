package com.jalrivio.ruskin.data.mlm;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.MlmProgramFailureEvent;
import com.jalrivio.ruskin.common.events.ui.MlmProgramUpdateProgressEvent;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.SsmException;
import com.jalrivio.ruskin.server.portio.SerialPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MlmProgrammingCommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Task that programs an MLM device while updating the UI.
 */
public class MlmProgrammer implements Callable<String> {

	/**
	 * The values passed to waitAndIncrementProgressBar are in milliseconds; the UI is told the
	 * elapsed time in steps of this period.
	 */
	private static final Logger LOG = Logger.getLogger(MlmProgrammer.class);
	private static final int DEFAULT_INCREMENTAL_PERIOD = 10; // 10 milliseconds

	private final RS232Transport transport;
	private final SerialPortIO portIo;
	private final String serialId;
	private final MlmProgrammingCommandHandler handler;
	private final EventManager eventManager;
	private final MLMType type;

	public MlmProgrammer(String portName, String typeName, String serialId) {
		// Throws ClassCastException if the named transport is not RS232, and NullPointerException
		// if no transport has that name.
		transport = (RS232Transport) RBRManager.getInstance().getTransportByName(portName);
		portIo = (SerialPortIO) transport.getPortIO();
		// An unrecognised type name silently selects SSM.
		type = MLMType.get(typeName);
		this.serialId = serialId;
		handler = new MlmProgrammingCommandHandler(portIo);
		eventManager = new EventManager(this);
	}

	@Override
	public String call() throws SsmException {
		// Pause active instrument search
		transport.stopSearchingForInstrument();

		String result;
		try {
			result = configureSsm(serialId, type);
			// A final reset leaves the device out of command mode after configuration.
			sendReset();
		} catch (InstrCommException | IOException e1) {
			LOG.error(e1.getMessage());
			eventManager.post(new MlmProgramFailureEvent(this, e1.getMessage()));
			// The failure event is posted before the throw, so the UI hears of the failure even if
			// the caller ignores the exception.
			throw new SsmException(e1.getMessage(), e1);
		}

		return result;
	}

	/**
	 * Program the device with the specified serial id and {@link MLMType} type.
	 * Updates the background task progress bar.
	 *
	 * @param serialId string representing the serial id of the device
	 * @param type {@link MLMType} the type of mlm device
	 * @return a string representing the mlm history information for the device
	 * @throws InstrCommException if the serial port is unavailable or connection between the device and
	 *                            task cannot be properly configured
	 */
	private String configureSsm(String serialId, MLMType type) throws InstrCommException, IOException {
		// The baud rate must match the type before the first command is sent, or the device will
		// not understand the reset or the command-mode entry.
		validateAndConfigurePort();

		// If device is in an unknown state, send a reset before starting
		sendReset();

		// HEM and SSM need different command sequences; see each method for the order of steps.
		return type.isHEM() ?
				performHEMConfiguration(serialId)
				: performSSMConfiguration(serialId);
	}

	/**
	 * Takes a {@link MLMType} as a parameter and then sends the corresponding command to the given SSM
	 * instrument to enter command mode.
	 *
	 * @throws InstrCommException if command mode not entered successfully
	 */
	private void enterCommandMode(MLMType type) throws InstrCommException {

		if (type.isHEM()) {
			handler.enterCommandModeHEM();
		} else if (type.isSSM()) {
			handler.enterCommandModeSSM();
		}

		LOG.info("Entered command mode");
		// Waits a second after entering command mode before sending the next command.
		waitAndIncrementProgressBar(1000);
	}

	/**
	 * Get the device history information tag and display it
	 *
	 * @return a string containing identifying device information
	 * @throws InstrCommException if the server or check command fails
	 */
	private String getAndDisplayInfo() throws InstrCommException {
		String memoryTestResult = handler.getInfo();
		LOG.info("MLM info: " + memoryTestResult);
		return memoryTestResult;
	}

	/**
	 * Get the current battery voltage level
	 *
	 * @return a string representing the voltage level
	 * @throws InstrCommException if connection lost or command mode not entered
	 */
	private String getBatteryVoltage() throws InstrCommException {
		String batteryReading = handler.getVoltage();
		LOG.info("Battery voltage: " + batteryReading);
		return batteryReading;
	}

	/**
	 * Perform memory test on internal FRAM on the device
	 *
	 * @throws InstrCommException if test could not be run, or was unsuccessful
	 */
	private void performMemoryTest() throws InstrCommException {
		// Run memory test
		handler.performMemoryTest();

		// Wait for maximum amount of time the memory test can take
		waitAndIncrementProgressBar(45000);

		// Get response from test, which should be populated at this point
		String memoryTestResult = handler.getMemoryTestResults();
		// A null or empty reply after the full wait counts as failure.
		if (memoryTestResult != null && !memoryTestResult.isEmpty()) {
			LOG.info("Memory test results: " + memoryTestResult);

			// Wait for a quarter second
			waitAndIncrementProgressBar(250);
		} else {
			throw new InstrCommException("FRAM test failed.");
		}
	}

	/**
	 * Lock the device to prevent it from being reprogrammed
	 *
	 * @return true or false, whether the lock successfully completed or not
	 * @throws InstrCommNullReturnException 	 if the stream is null
	 * @throws InstrCommUnknownCommandException if the command is not corrrect or does not exist
	 */
	private boolean lockSSM() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
		// The result is only logged; a failed lock does not stop configuration.
		boolean locked = handler.lock();
		if (locked) {
			LOG.info("MLM device locked");
		} else {
			LOG.warn("Failed lock SSM");
		}

		waitAndIncrementProgressBar(250);

		return locked;
	}

	/**
	 * Perform an external EEPROM reset and wait 15 seconds for it to complete.
	 *
	 * @throws InstrCommNullReturnException if the stream is null
	 * @throws InstrCommUnknownCommandException if the command is not valid or is not supported
	 */
	private void performEEReset() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
		// Reset the external EEPROM
		handler.eeReset();

		// Wait for maximum amount of time the reset can take
		waitAndIncrementProgressBar(15000);

		LOG.info("EE RESET completed");
	}

	/**
	 * Configure a HEM Remote
	 *
	 * @param serialId string representing the serialId
	 * @throws InstrCommException if one part of configuration cannot be completed
	 */
	private String performHEMConfiguration(String serialId) throws InstrCommException {
		String response;

		// Each sendReset drops the device out of command mode, so command mode is entered again
		// after every reset before further commands. Serial and hardware IDs are set before the
		// ZTO step here, while SSM sets them after unlocking.
		enterCommandMode(type);
		performEEReset();
		sendReset();
		enterCommandMode(type);
		setSerialID(serialId);
		setHardwareID();
		performZTO();
		sendReset();
		enterCommandMode(type);
		response = getAndDisplayInfo();
		performMemoryTest();
		setDateToNow();

		return response;
	}

	/**
	 * Configure an SSM
	 *
	 * @param serialId string representing the serial Id
	 * @throws InstrCommException if one part of configuration cannot be completed
	 */
	private String performSSMConfiguration(String serialId) throws InstrCommException {
		String response;

		// The IDs can only be written between unlockSSM and lockSSM, so the info read comes after
		// the lock.
		enterCommandMode(type);
		performEEReset();
		sendReset();
		enterCommandMode(type);
		performZTO();
		sendReset();
		enterCommandMode(type);
		unlockSSM();
		setSerialID(serialId);
		setHardwareID();
		getBatteryVoltage();
		lockSSM();
		response = getAndDisplayInfo();

		return response;
	}

	/**
	 * Retrieve the zero_to timeout value
	 *
	 * @throws InstrCommNullReturnException     if the stream is null
	 * @throws InstrCommUnknownCommandException if the command is not valid or is not supported
	 */
	private void performZTO() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
		// The value is read and logged only; nothing is written to the device.
		double to = handler.getZToSeconds();
		waitAndIncrementProgressBar(300);
		LOG.info("ee zto set to " + to);
	}

	/**
	 * Reset the SSM
	 */
	private void sendReset() {
		handler.reset();
		LOG.info("Reset completed");
	}

	/**
	 * Set the current date for the device
	 *
	 * @throws InstrCommException if the connection is lost or command mode not entered successfully
	 */
	private void setDateToNow() throws InstrCommException {
		String response = handler.setDate(System.currentTimeMillis());
		waitAndIncrementProgressBar(250);
		LOG.info("Date set to: " + response);
	}

	/**
	 * Sets the hardware ID of the current device
	 *
	 * @throws InstrCommException if the connection is lost or command mode not entered successfully
	 */
	private void setHardwareID() throws InstrCommException {
		// The hardware ID is always set to 1.
		String hwIdResponse = handler.setHardwareId(1);
		waitAndIncrementProgressBar(250);
		LOG.info("Hardware ID set to: " + hwIdResponse);
	}

	/**
	 * Set the current serial ID of the device
	 *
	 * @param serialID string representing serial ID
	 * @throws InstrCommException if the connection is lost or command mode not entered successfully
	 */
	private void setSerialID(String serialID) throws InstrCommException {
		String response = handler.setSerialID(serialID);
		waitAndIncrementProgressBar(250);
		LOG.info("S/N set to: " + response);
	}

	/**
	 * Unlock the current device, allowing it to be reprogrammed
	 *
	 * @return true or false, whether the unlock command was successful or not
	 * @throws InstrCommNullReturnException if the stream is null
	 * @throws InstrCommUnknownCommandException if the device or action is not supported
	 */
	private boolean unlockSSM() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
		// The result is returned but the log says unlocked either way, and callers ignore it.
		boolean unlocked = handler.unlock();
		waitAndIncrementProgressBar(250);
		LOG.info("MLM device unlocked");
		return unlocked;
	}

	/**
	 * Check that the {@link SerialPortIO} is available and set its baud rate to match the MLM type
	 *
	 * @throws InstrCommException if the port is unavailable
	 */
	private void validateAndConfigurePort() throws InstrCommException, IOException {
		if (portIo == null) {
			String message = "PortIO is null. Cannot configure MLM device";
			LOG.error(message);
			throw new InstrCommException(message);
		}

		LOG.info(String.format("Current baud: %d", portIo.getBaud()));

		// The baud rate is changed only when it differs from the type's rate.
		if (portIo.getBaud() != type.getBaud()) {
			portIo.setBaud(type.getBaud());
		}

		LOG.info(String.format("Connecting to device on baud rate: %d", portIo.getBaud()));
	}

	/**
	 * Waits in steps of 10 ms and posts a progress event after each step. For example, 250 gives
	 * 25 steps. Integer division drops any remainder under 10 ms, and a value below 10 waits for
	 * no time at all. An interrupt ends the wait early but keeps the thread's interrupt flag set.
	 */
	private synchronized void waitAndIncrementProgressBar(int waitTime) {

		LOG.info(String.format("Waiting for %d ms", waitTime));

		// Waits for the current thread for a maximum period
		int timeLeft = waitTime / MlmProgrammer.DEFAULT_INCREMENTAL_PERIOD;

		while (timeLeft > 0) {
			try {
				// This is Object.wait on this instance, used as a timed sleep; the method is
				// synchronized because wait needs the monitor to be held.
				super.wait(MlmProgrammer.DEFAULT_INCREMENTAL_PERIOD);

				// post progress update to the UI
				eventManager.post(new MlmProgramUpdateProgressEvent(this, DEFAULT_INCREMENTAL_PERIOD));

				timeLeft--;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
