/*
 * Handles the enable button: a click disables the button, writes the schedule to the instrument,
 * starts logging and then re-enables the button. writeSettingsToLogger records the instrument
 * state in loggingstate before it runs WriteSettingsAndEnableLoggerThread through
 * BusyIndicator.showWhile, which runs it on the calling thread behind a busy cursor, so that state
 * must be set first. Failures inside the runnable are caught there and shown through
 * Display.asyncExec popups, so the deployment and usage records are still written afterwards.
 */
package com.jalrivio.ruskin.ui.solo2;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.instrument.LoggerSchedule;
import com.jalrivio.ruskin.ui.instrument.util.InstrumentUsageLogger;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.apache.log4j.Logger;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * The class Listens to the Enable Button
 *
 */
public class Solo2rtEnableListener extends SelectionAdapter {
	private static final Logger LOG = Logger.getLogger(Solo2rtEnableListener.class);
	private ClientL2Model instrument = null;
	/**
	 * Instrument state captured just before each write; the runnable uses it to choose between
	 * enabling logging and only notifying listeners.
	 */
	private InstrumentState loggingstate;

	public Solo2rtEnableListener(FormEditor par, Composite container, ClientL2Model instrument) {
		// Only the instrument is kept; the editor and container arguments are not stored.
		this.instrument = instrument ;
	}

	/**
	 * Writes the settings and enables the instrument.
	 */
	private class WriteSettingsAndEnableLoggerThread implements Runnable {
		@Override
		public void run() {
			try {
				LOG.info("Writing stuff");
				instrument.setIsWritingParameters(true);
				if (instrument.writeDescriptionToLogger()) {

					// If logging is already enabled, it is not enabled again; listeners are told
					// of a start/stop change instead.
					if (!loggingstate.isEnabled()) {
						instrument.setLoggingEnabled(true);
					} else {
						instrument.notifyInstrumentChangeListeners(InstrumentOperation.START_STOP_CHANGE, true);
					}

					instrument.setIsWritingParameters(false);
					InstrumentUsageLogger.onEnable(instrument);
					LoggerSchedule.setLoggerSchedule(
							instrument.getLoggingStartTime(),
							instrument.getLoggingEndTime(),
							instrument.getLoggingSamplingPeriod(),
							false,
							instrument.getParameters());
				}
				LOG.info("FINISHED writing stuff");
			} catch (final RBRFatalException e) {
				LOG.error("Problem: " + e.getMessage());
				Display.getDefault().asyncExec(() -> popupDialog(e));
			} catch (final RBRWarningException e) {
				LOG.warn("Problem: " + e.getMessage());
				Display.getDefault().asyncExec(() -> popupDialog(e));
			} catch (final RBRErrorException e) {
				LOG.error("Problem: " + e.getMessage());
				Display.getDefault().asyncExec(() -> popupDialog(e));
			} catch (final Exception e) {
				Display.getDefault().asyncExec(() -> popupDialog(e));
				LOG.error("Problem: " + e.getMessage());
			}
			//Always set the writingParameters flag to false
			instrument.setIsWritingParameters(false);
		}
	}

	/**
	 * Generate usage record.
	 */
	private void generateInstrumentUsageRecord() {
		RuskinInstrumentUsageManager.createDeploymentEvent(instrument.getHwDescription());
	}

	/**
	 * Popup dialog to communicate message
	 *
	 * @param e the exception to report
	 */
	private void popupDialog(Exception e) {
		// Shown as an info notification, with the enable-failed text above the exception message.
		UserNotification.info(
				Messages.L2EnableListener_WARNING_LABEL,
				String.format(
						"%s%n%n%s", Messages.L2EnableListener_EnableFailed, e.getMessage()));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(final SelectionEvent arg0) {
		Control source = (Control) (arg0.widget);
		// Disabling the source blocks repeat clicks. Because showWhile runs the write
		// synchronously, the button comes back only after the write ends, and
		// writeSettingsToLogger catches every Exception, so the re-enable line is reached.
		source.setEnabled(false);
		writeSettingsToLogger();
		source.setEnabled(true);
	}

	/**
	 * Upload the description and enable the instrument.
	 */
	public void writeSettingsToLogger() {
		try {
			instrument.setIsWritingParameters(true);

			// Must be read before the runnable starts, because the runnable reads loggingstate.
			loggingstate = instrument.getInstrumentState();

			LOG.info("Writing settings to instrument");
			BusyIndicator.showWhile(Display.getDefault(), new WriteSettingsAndEnableLoggerThread());
			instrument.storeLegacyDeployment();

			//Now regenerate the instrument usage record
			generateInstrumentUsageRecord();
		} catch (final RBRFatalException e) {
			LOG.error("Problem: " + e.getMessage());
			popupDialog(e);
		} catch (final Exception e) {
			popupDialog(e);
			LOG.error("Problem: " + e.getMessage());
		}
	}
}
