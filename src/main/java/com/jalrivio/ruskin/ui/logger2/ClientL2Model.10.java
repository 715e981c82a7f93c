package com.jalrivio.ruskin.ui.logger2;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.arena.ArenaManager;
import com.jalrivio.ruskin.data.configuration.json.model.CanActAsFile;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.instrument.interinstrumentlistener.IInterInstrumentMediatorListener;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;

public class ClientL2Model implements IPropertyChangeListener, IInstrument, InstrumentWarningListener, IInterInstrumentMediatorListener, ICalibrationModel {

	/** Logger for pushing information to the log. */
	private static final Logger LOG = Logger.getLogger(ClientL2Model.class);

	/**
	 * Looks up the configuration file for the instrument's part number on a background thread.
	 */
	public class ConfigurationSearchRunnable implements Runnable {
		private boolean stop;
		private Thread thread;

		public ConfigurationSearchRunnable() {
			stop = false;
		}

		public boolean isAlive() {
			return !stop;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Captured so stop() can interrupt the thread running this search; if stop() runs
			// before this line, thread is still null and nothing is interrupted.
			thread = Thread.currentThread();
			thread.setName("ConfigurationSearchThread");

			CanActAsFile caaFile = null;
			String part = null;

			// stop is checked before each lookup so a cancelled search skips the remaining remote
			// calls; a stop between checks lets the running call finish.
			try {
				if (!stop) {
					part = SalesforceManager.getSFDescription(getSerialID()).getPartNumber();
				}

				if (!stop) {
					caaFile = ArenaManager.getCanActAsFile(part);
				}
			} catch (SalesforceException | IOException e) {
				LOG.error(e.getMessage(), e);
				return;
			}

			if (!stop) {
				// We found what we wanted.
				setCanActAsFile(caaFile);
			}
			// Marks the search finished, so isAlive() returns false whether or not a file was set.
			stop = true;
		}

		public void stop() {
			stop = true;
			if (thread != null) {
				thread.interrupt();
			}
		}
	}

}
