package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.RBRInstrumentDetector;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;

import org.apache.log4j.Logger;

/**
 * Base for all tasks that enter sensor passthrough mode to communicate with a
 * sensor connected to the instrument. The template method {@link #execute()}
 * makes sure that passthrough mode is always exited again, even when the
 * sub-task fails and an exception is thrown.
 */
public abstract class SensorPassthroughTask {

	private static final Logger LOG = Logger.getLogger(SensorPassthroughTask.class);

	protected final PhysicalGen4 instrument;

	public SensorPassthroughTask(PhysicalGen4 instrument) {
		this.instrument = instrument;
	}

	/**
	 * Executes the task to communicate with the sensor connected to the
	 * instrument.
	 *
	 * @return {@code true} when the sensor was detected and the task ran;
	 * {@code false} when the sensor could not be detected
	 */
	public final boolean execute() {
		// Passthrough is attempted only when the instrument is not Gen3.5 and reports a disabled
		// state. Any error while reading that state counts as "cannot enter".
		if (!canEnterPassthrough()) {
			LOG.warn("Skipped passthrough task %s due to invalid instrument state".formatted(getClass()));
			return false;
		}

		boolean detected = false;
		IProtocol sensor = null;
		try {
			final var target = getSensor();
			LOG.info("Entering passthrough for sensor %s (isRBR=%s, isPa10=%s, isPico=%s)"
					.formatted(target.getLabel(), target.isRBR(), target.isPa10(), target.isPicoSensor()));
			instrument.enterPassthroughMode(target);

			// detect() returns null when no detector matched. That is not an error, so onError is
			// not called and the method returns false.
			sensor = detect();
			if (sensor == null) {
				LOG.warn("Sensor not detected during passthrough for " + getSensor().getLabel());
			} else {
				detected = true;
				onConnection(sensor);
			}
		} catch (InstrCommException e) {
			LOG.error("Failed to enter sensor passthrough mode: " + e.getMessage());
			onError(e);
		} catch (Exception e) {
			LOG.error("Failure during sensor passthrough task: " + e.getMessage(), e);
			onError(e);
		} finally {
			// Cleanup order matters. The sensor session is released first, then the port is
			// reopened if needed, then passthrough is exited, and finally the normal command
			// server is reattached.
			releaseSensor(sensor);
			if (instrument.getTransport().getPortIO() == null
					|| instrument.getTransport().getPortIO().isClosed()) {
				// The serial port was closed during the task: enable a temporary connection before exiting
				// passthrough mode.
				instrument.getTransport().enableTemporaryConnection();
				// A new port connection needs a fresh command handler before the exit command is
				// sent.
				instrument.resetCommandHandler();
			}

			try {
				if (!instrument.exitPassthroughMode()) {
					notifyExitFailed();
				}
			} catch (InstrCommException e) {
				notifyExitFailed();
			} catch (RuntimeException e) {
				// Runtime errors during the exit are only logged, so the server is still
				// reattached on the next line.
				LOG.error("Unexpected error exiting passthrough mode: " + e.getMessage(), e);
			}

			// always switch back to the normal command server
			instrument.getTransport().setAttachedServer(instrument.getServer());
		}

		return detected;
	}

	/**
	 * Releases the passthrough session of an RBR sensor. Safe to call with a
	 * {@code null} sensor.
	 */
	static void releaseSensor(IProtocol sensor) {
		if (sensor instanceof PhysicalL2 rbrSensor) {
			rbrSensor.releasePassthroughSession();
		}
	}

	/**
	 * Returns the sensor to which the instrument is connected
	 *
	 * @return the connected sensor
	 */
	protected abstract Sensor getSensor();

	private void notifyExitFailed() {
		// Some interrupt is checked without clearing the flag, so the caller still sees the
		// interrupt.
		if (Thread.currentThread().isInterrupted()) {
			// Connection teardown interrupted the exit; show no dialog.
			LOG.warn("Passthrough exit interrupted by connection teardown; recovery is handled on re-detection");
			return;
		}
		UserNotification.error(
				Messages.SensorPassthroughTask_EXIT_FAILED_TITLE,
				Messages.SensorPassthroughTask_EXIT_FAILED_MESSAGE);
	}

	/**
	 * Called after the sensor was detected successfully. This is where the individual task should implement its logic.
	 *
	 * @param sensor the connected sensor
	 * @throws Exception thrown when an error occurs during the task
	 */
	protected abstract void onConnection(IProtocol sensor) throws Exception;

	/**
	 * Called when an exception occurs.
	 *
	 * @param e the error that occurred
	 */
	protected void onError(Exception e) {
		// Do nothing by default
	}

	protected IProtocol detect() {
		final RBRInstrumentDetector detector = new RBRInstrumentDetector(instrument.getTransport(), false);
		final var sensor = getSensor();

		// && binds tighter than ||. Only the detector that matches the sensor's kind is tried, and
		// each kind is tried in turn until one succeeds.
		if (sensor.isRBR() && detector.detect(false)
				|| sensor.isPa10() && detector.detectPA10()
				|| sensor.isPicoSensor() && detector.detectPicoSensor()) {
			LOG.info("Detected sensor %s during passthrough".formatted(sensor.getLabel()));
			return detector.getDetectedInstrument();
		}

		LOG.warn("No sensor detected during passthrough for %s (isRBR=%s, isPa10=%s, isPico=%s)"
				.formatted(sensor.getLabel(), sensor.isRBR(), sensor.isPa10(), sensor.isPicoSensor()));
		return null;
	}

	private boolean canEnterPassthrough() {
		// Passthrough is not used on Gen3.5 firmware; otherwise the instrument must be disabled to communicate
		// with the sensor.
		if (instrument.getFirmwareType().isGeneration3_5()) {
			return false;
		}
		try {
			return instrument.getInstrumentState().isDisabled();
		} catch (InstrCommException e) {
			return false;
		}
	}

}
