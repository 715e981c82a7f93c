package com.jalrivio.ruskin.feature.wifi;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.instrument.feature.InstrumentFeature;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.factory.product.ProductFormatter;
import com.jalrivio.ruskin.ui.dialogs.features.wifi.AcceptDeclineWifiDialog;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;

/**
 * Ensures the instrument Wi-Fi feature is enabled, if the instrument supports it.
 */
class ActivateWifiJob extends AbstractWifiJob {

    private static final Logger LOG = Logger.getLogger(ActivateWifiJob.class);

    public ActivateWifiJob(ClientL2Model instrument) {
        super(String.format("Activating Wi-Fi Job [%s]", instrument.getSerialID()), instrument);
    }

    @Override
    public IStatus run(IProgressMonitor monitor) {
        // Cancel rather than error, since skipping activation is a normal outcome.
        if (!requiresFeatureActivation()) {
            return Status.CANCEL_STATUS;
        }

        // Enabling must wait until the instrument is no longer enabled; the permission update is
        // sent only after that.
        waitForDisabledInstrument();
        // Without a hardware confirmation the user is never asked, so there is nothing to roll
        // back.
        if (!enableFeature(true)) {
            return Status.CANCEL_STATUS;
        }

        notifyUserOfUpdate();
        return Status.OK_STATUS;
    }

    @SuppressWarnings("boxing")
    private void notifyUserOfUpdate() {
        // The dialog must open on the UI thread; syncExec blocks this job until the user answers,
        // so rollback and the preference write finish before run() returns.
        Display.getDefault().syncExec(() -> {
            int exitCode = new AcceptDeclineWifiDialog(showTitaniumMessage()).open();
            boolean accepted = (exitCode == Dialog.OK);
            if (accepted) {
                // Salesforce is updated before the part number; a failed Salesforce call is queued
                // locally and does not stop the part number update.
                updateSalesforce();
                updateInstrumentPartNumber();
            } else {
                LOG.info(String.format("User has declined the Wi-Fi feature upgrade for [%s]", getSerialId()));

                // Roll back to pre-upgrade state
                enableFeature(false);

                // Save declined state locally
                RBRPreferences.disableInstrumentFeatureUpdate(getSerialId(), InstrumentFeature.WIFI.toString());
            }
        });
    }

    /**
     * Determines if the Wi-Fi feature should be activated on the represented instrument
     *
     * @return true if the feature should be activated
     */
    private boolean requiresFeatureActivation() {
        // Simulated instruments
        if (isSimulated()) {
            return false;
        }

        // Virgin instruments are not updated
        waitForInitializedInstrument();
        // Virginity is known only once initialisation is done, hence the wait above.
        if (isVirgin()) {
            return false;
        }

        // Instruments that have wifi and have not enabled wifi should be updated
        if (!isWifiPossible() || isWifiAllowed()) {
            return false;
        }

        // Prevent the feature update from running if the user has declined this feature previously
        boolean featureUpdateDisabled = RBRPreferences.isInstrumentFeatureUpdateDisabled(getSerialId(),
                InstrumentFeature.WIFI.toString());
        if (featureUpdateDisabled) {
            LOG.info("The user has previous declined the Wi-Fi feature update and will not be performed.");
        }

        return !featureUpdateDisabled;
    }

    private void updateInstrumentPartNumber() {
        String partCode = getPartNumber();
        // The partcode is from a known product and does not have the OP1 already
        if (Product.isStandardProduct(partCode) && !partCode.contains("OP1")) {
            // For example a part code "ABC" becomes "ABC-OP1" before formatting.
            setPartNumber(ProductFormatter.format(String.format("%s-%s", partCode, "OP1")));
        }
    }

    /**
     * Updates salesforce with the record of wifi enabled state
     */
    private void updateSalesforce() {
        try {
            SalesforceManager.updateWifiFeature(getSerialId(), true);
        } catch (SalesforceException e) {
            LOG.error(String.format("Unable to update Salesforce with Wi-Fi update for [%s]", getSerialId()));
            // Records a pending feature update in the local database so the Salesforce change is
            // not lost while offline.
            DatabaseManager.createFeatureUpdateRequest(getSerialId(), InstrumentFeature.WIFI, true);
        }
    }
}
