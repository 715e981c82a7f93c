/*
 * Extends the store job so that the Salesforce calibration record is also marked approved, with
 * the current operator's technician as approver. The base job still writes the coefficients to the
 * logger and builds the record, and this override adds approval before the record is added.
 */
package com.jalrivio.ruskin.common.job.calibration;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

/**
 * Background job for storing calibration coefficients directly to the logger and Salesforce.
 */
public class ApproveAndStoreCalibrationJob extends StoreCalibrationJob {

    public ApproveAndStoreCalibrationJob(ClientL2Model instrument, L2RuskinChannel channel) {
        super(instrument, channel);
    }

    @Override
    protected SFCalibration configureSfCalibration(boolean storedInLogger) throws IllegalArgumentException, SalesforceException {

        // The base method has already set the operator and, when storedInLogger is true, the
        // stored-in-logger time.
        SFCalibration sfCalibration = super.configureSfCalibration(storedInLogger);

        // Get the technician record for the approver
        SFTechnician tech = SalesforceManager.getTechnician(RuntimeOptions.getOperator());
        // Throwing here happens before SalesforceManager.addCalibration is reached, so no record
        // is created without an approver.
        if (tech == null) {
            throw new SalesforceException(String.format("Unable to store and approve the calibration due to the technician '%s' not being found.",
                    RuntimeOptions.getOperator()));
        }

        sfCalibration.setApprover(tech.getId());
        sfCalibration.setStage(SFCalibrationStage.APPROVED);

        return sfCalibration;
    }
}
