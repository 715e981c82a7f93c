/*
 * Rewrites the instrument's conductivity calibration from Salesforce and then expires its
 * PP-0000006 post-processing record. The precondition always makes the job runnable. The steps run
 * in a fixed order, and expirePostProcessing returns at once if an earlier step has already marked
 * the action failed. Completion is marked at the end without checking isFailed.
 */
package com.jalrivio.ruskin.serviceactions.jobs;

import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.sforce.soap.enterprise.sobject.InstrumentPostprocessing__c;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class LegatoConductivityCorrectionJob extends AbstractServiceActionJob {

	protected static final Logger LOG = Logger.getLogger(LegatoConductivityCorrectionJob.class);

	public LegatoConductivityCorrectionJob(ServiceAction action) {
		super(action);
	}

	@Override
	public void executeServiceAction(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		begin();

		LOG.info("Retrieving latest calibration for conductivity channel.");
		// Each reportProgess call begins a new task with its own total, so the 10, 50, 20 and 10
		// are separate totals, not a running sum.
		reportProgess(monitor, Messages.ServiceAction_RETRIEVING_CONFIG, 10);
		SFCalibration calibration = getCalibration(serialNumber, "cond");

		LOG.info("Updating instrument calibration.");
		reportProgess(monitor, Messages.ServiceAction_WRITING_CONFIG, 50);
		writeCalibrationToLogger(calibration);

		LOG.info("Updating PostProcessing expiry.");
		reportProgess(monitor, Messages.ServiceAction_RECORDING_CONFIG, 20);
		expirePostProcessing(serialNumber);

		LOG.info("Marking service action complete.");
		reportProgess(monitor, Messages.ServiceAction_CLOSING, 10);
		markServiceActionComplete();

	}

	@Override
	protected void postConditionCheck(IProgressMonitor monitor) {

	}

	@Override
	protected void preConditionCheck(IProgressMonitor monitor) {
		// No instrument state is checked before running.
		isRunnable = true;
	}

	/**
	 * Sets the expiry of the instrument's "PP-0000006" post-processing record to now.
	 * @param serialNumber the serial number of the instrument to update.
	 */
	private void expirePostProcessing(String serialNumber) {
		// Skips the Salesforce update when fetching or writing the calibration already failed.
		if (isFailed) {
			return;
		}

		try {
			List<InstrumentPostprocessing__c> postProcessings = SalesforceManager.getPostProcessingRecords(serialNumber,
					"PP-0000006");
			if (postProcessings.isEmpty()) {
				markServiceActionFailed(String.format("No postProcessing record for instrument %s", serialNumber));
				return;
			}
			// With several records the action is marked failed, yet the first record is still
			// expired below.
			if (postProcessings.size() > 1) {
				markServiceActionFailed(
						String.format("Found multiple postProcessing records for instrument %s", serialNumber));
			}
			InstrumentPostprocessing__c postProcessing = postProcessings.get(0);
			// Calendar.getInstance gives the current time in the default time zone.
			postProcessing.setExpiry__c(Calendar.getInstance());
			SalesforceManager.updatePostProcessing(postProcessing);

		} catch (SalesforceException e) {
			markServiceActionFailed(
					String.format("Error updating postProcessing record for instrument %s: %s", serialNumber, e.getMessage()));
		}
	}
}
