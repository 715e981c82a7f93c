package com.jalrivio.ruskin.common.job.calibration;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.sforce.ws.ConnectionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Background job for storing calibration coefficients directly to the logger and Salesforce.
 */
public class StoreCalibrationJob extends Job {

	private final ClientL2Model instrument;
	private final L2RuskinChannel channel;
	private final IL2Calibration calibration;

	/**
	 * Set to true from construction, before the job is scheduled. It turns false only in the done
	 * listener.
	 */
	boolean isCalibrationStoreInProgress = true;

	/**
	 *
	 * @param instrument
	 *            The instrument to which we are attempting to add the
	 *            calibration.
	 * @param channel
	 *            The channel we are attempting to calibrate.
	 */
	public StoreCalibrationJob(ClientL2Model instrument, L2RuskinChannel channel) {

		super("Calibration store");
		this.instrument = instrument;
		this.channel = channel;
		// The calibration is captured once here, so later changes to the channel's calibration are
		// not used by this job.
		this.calibration = this.channel.getCalibration();
		addJobChangeListener(new StoreCompletedListener());
	}

	protected SFCalibration configureSfCalibration(boolean storedInLogger) throws SalesforceException {
		
		SFCalibration sfCalibration = calibration.toSFCalibration();
		
		// Set the operator
		SFTechnician tech = SalesforceManager.getTechnician(RuntimeOptions.getOperator());
		if (tech == null) {
			throw new SalesforceException(String.format("Unable to store and approve the calibration due to the technician '%s' not being found.",
					RuntimeOptions.getOperator()));
		}

		sfCalibration.setOperator(tech.getId());

		// Set the stored in logger timestamp
		if (storedInLogger) {
			sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
		}

		return sfCalibration;
	}

	/**
	 * Bump the calibration time to current before storing.
	 * @param monitor Job progress monitor.
	 * @return The job status (OK).
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		// The time is bumped before the logger write so that the logger and Salesforce get the
		// same calibration time.
		calibration.setCalibrationTime(System.currentTimeMillis());
		// The logger write always comes first. Its result decides whether the Salesforce record
		// gets a stored-in-logger date.
		createSFCalibrationRecord(addCalibrationToLogger());

		return Status.OK_STATUS;
	}

	private boolean addCalibrationToLogger() {

		try {
			return instrument.setCalibrationCoefficients(new IL2Calibration[]{calibration});
		}
		catch (RBRInstrumentException e) {
			UserNotification.error("Calibration not stored in logger", e.getMessage());
		}

		return false;
	}

	private void createSFCalibrationRecord(boolean storedInLogger) {

		try {
			SFInstrument sfInstrument = SalesforceManager.getSFDescription(instrument.getSerialID());
			// channel.getIndex() is 1-based, while the Salesforce channel list is 0-based.
			SFChannel sfChannel = sfInstrument.getChannels().get(channel.getIndex() - 1);
			SFCalibration sfCalibration = configureSfCalibration(storedInLogger);
			SalesforceManager.addCalibration(sfInstrument, sfChannel, sfCalibration);
		} catch (ConnectionException e) {
			UserNotification.error("Calibration not stored in Salesforce", e.getMessage());
		}
	}

	//-----------------------------------------------------
	// Listeners below
	//-----------------------------------------------------

	/**
	 * Listen for the completion of the background job for uploading calibration
	 * coefficients to the instrument.
	 */
	private class StoreCompletedListener extends JobChangeAdapter {

		@Override
		public void done(IJobChangeEvent event) {
			// Refresh the editor data
			EventManager.async(new EditorUpdateEvent(this, instrument, EditorUpdateEvent.UpdateRequest.REFRESHDATA, new Integer[0]));
			// Cleared only after the refresh event is queued. The field is not volatile, so other
			// threads may not see the change at once.
			isCalibrationStoreInProgress = false;
		}
	}
}
