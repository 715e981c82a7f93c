package com.jalrivio.ruskin.calibration.oph;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;
import com.sforce.ws.ConnectionException;

import org.apache.log4j.Logger;

/**
 * Files a foil calibration in Salesforce as an approved calibration, with the signed-in technician
 * as operator and approver.
 */
public class SalesforceFoilCalibrationRecorder implements FoilCalibrationRecorder {

	private static final Logger LOG = Logger.getLogger(SalesforceFoilCalibrationRecorder.class);

	/** Builds an approved Salesforce record out of the new calibration. */
	static SFCalibration approvedRecord(final IL2Calibration calibration, final String technicianId, final long storedTime) {
		// The same technician id goes in as operator and approver, and the stage is set to
		// approved, so the record needs no later review step.
		final SFCalibration sfCalibration = calibration.toSFCalibration();
		sfCalibration.setOperator(technicianId);
		sfCalibration.setApprover(technicianId);
		sfCalibration.setCalibrationDate(storedTime);
		sfCalibration.setDateStoredInLogger(storedTime);
		sfCalibration.setStage(SFCalibrationStage.APPROVED);
		return sfCalibration;
	}

	@Override
	public void record(final OpHClientModel logger, final L2RuskinChannel calibratedChannel) {
		// Only factory builds that are not in developer mode file results in Salesforce.
		if (!RuntimeOptions.isFactory() || RuntimeOptions.isDeveloper()) {
			return;
		}

		final String serial = logger.getSerialID();
		try {
			// A lookup that finds no technician returns here without filing, and the user is told
			// which operator name failed.
			final SFTechnician operator = SalesforceManager.getTechnician(RuntimeOptions.getOperator());
			if (operator == null) {
				LOG.error(String.format("Instrument: %s - no signed-in technician, so the foil calibration was not filed", serial));
				UserNotification.error("Calibration not stored in Salesforce",
						String.format("The technician '%s' was not found, so the foil calibration of %s was not filed.", RuntimeOptions.getOperator(), serial));
				return;
			}

			// Resolve the instrument and the calibrated (foil) channel in the connected account.
			final SFInstrument sfInstrument = SalesforceManager.getSFDescription(serial);
			// Channel indices on the logger count from 1, while the Salesforce channel lookup
			// counts from 0, so channel 3 is looked up at position 2.
			final SFChannel sfChannel = SalesforceManager.getChannelOnIndex(sfInstrument, calibratedChannel.getIndex() - 1);

			// Calibration date and stored-in-logger date both take this one timestamp, so the two
			// fields always agree.
			final SFCalibration sfCalibration = approvedRecord(calibratedChannel.getCalibration(), operator.getId(), System.currentTimeMillis());
			final String calibrationId = SalesforceManager.addCalibration(sfInstrument, sfChannel, sfCalibration);
			LOG.info(String.format("Instrument: %s, Channel: %s - Added foil calibration to SF: %s", serial, calibratedChannel.getIndex(), calibrationId));
		} catch (final ConnectionException | RuntimeException e) {
			// A Salesforce failure is reported to the user but not rethrown.
			LOG.error(String.format("Instrument: %s - failed to file the foil calibration in Salesforce: %s", serial, e.getMessage()), e);
			UserNotification.error("Calibration not stored in Salesforce", e.getMessage());
		}
	}
}
