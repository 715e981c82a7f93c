/*
 * Runs on a background thread: it syncs the instrument clock, notifies the update listener, then
 * launches a separate thread for the server time-delta check. The steps run in order, so the
 * listener update and the check happen only after syncTime returns normally.
 */
package com.jalrivio.ruskin.ui.instrument.clock;

import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.server.clock.CheckPcalServerTimeDeltaRunnable;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * The Class SynchroniseClockRunnable synchronises the time on the logger using
 * the given sync type, then starts a check of the server time delta.
 */
public class SynchroniseClockRunnable implements Runnable {

	private static final Logger LOG = Logger.getLogger(SynchroniseClockRunnable.class);

	private final ClockSync syncType;

	private final ClientL2Model instrument;

	private final InstrumentUpdateListener listener;

	public SynchroniseClockRunnable(final ClientL2Model instrument, final ClockSync syncType, final InstrumentUpdateListener listener) {
		Objects.requireNonNull(instrument);
		Objects.requireNonNull(syncType);
		Objects.requireNonNull(listener);
		this.instrument = instrument;
		this.syncType = syncType;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			instrument.syncTime(syncType);
			// This update call runs on the thread executing run(), not on the thread that created
			// the runnable.
			listener.update();
			checkServerTime();
		} catch (RBRInstrumentException ie) {
			// If syncTime or update throws this exception, the remaining steps are skipped and the
			// failure is only logged.
			LOG.error("Failed to synchronize clock: " + ie.getMessage());
		}
	}

	private void checkServerTime() {
		final Thread thread = new Thread(new CheckPcalServerTimeDeltaRunnable(), "Pcal Server Timecheck Thread");
		thread.start();
	}

}
