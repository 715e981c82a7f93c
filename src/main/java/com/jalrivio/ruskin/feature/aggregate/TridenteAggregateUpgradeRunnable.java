package com.jalrivio.ruskin.feature.aggregate;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.InstrumentPermissionUpdateEvent;
import com.jalrivio.ruskin.common.events.tridente.TridenteStatisticsChannelsUpgradeRequestedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFDescription;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;
import com.sforce.ws.ConnectionException;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Handles the Aggregate and Statistics channels upgrade process on a Tridente
 * instrument. <br>
 * <br>
 * The steps involved in the upgrade are as follows:
 * <ol>
 * <li>Stop instrument logging (if enabled).</li>
 * <li>Enable Aggregate Sampling.</li>
 * <li>Enable Statistics Channels.</li>
 * <li>Restart instrument logging (if previously enabled).</li>
 * <li>Update Salesforce records.</li>
 * </ol>
 */
public class TridenteAggregateUpgradeRunnable implements IRunnableWithProgress {

    /**
     * Steps run in order because the instrument stops logging before its configuration changes and
     * resumes only afterwards.
     */
    private static final Logger LOG = Logger.getLogger(TridenteAggregateUpgradeRunnable.class);
    
    private final OpticalClientModel instrument;

    /**
     * Constructs a new TridenteAggregateUpgradeRunnable.
     *
     * @param instrument the instrument to upgrade
     */
    public TridenteAggregateUpgradeRunnable(final OpticalClientModel instrument) {
        this.instrument = Objects.requireNonNull(instrument, "Instrument must not be null");
    }
    
    @Override
    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        LOG.info("Beginning RBRtridente aggregate upgrade...");
        
        // Worked units 1 + 1 + 3 + 1 + 1 add up to this total of 7.
        monitor.beginTask(Messages.TRIDENTE_AGGREGATE_UPGRADE_PROGRESS_MESSAGE, 7); // total of the worked units below
        
        // Read once up front so logging is restarted only if it was on before the upgrade.
        final boolean streaming = instrument.isStreamingEnabled();
        // (a) Get instrument to finish whatever it's doing
        if(streaming) {
            enableInstrument(false); // Stop instrument logging.
        }
        monitor.worked(1);
        
        // (b) Permission to enable Aggregate/Statistics
        if(!instrument.isAggregateSamplingAllowed()) {
            // Skipped when aggregate sampling is already allowed, so rerunning does no repeat
            // work.
            allowAggregateMode(); // Enable Aggregate Sampling.
        }
        monitor.worked(1);
        
        // (c) Add Aggregate/Statistic channels
        if(!instrument.hasStatisticsChannels()) {
            addStatisticsChannels(); // Enable Statistics Channels.
        }
        // The channel step counts for 3 of the 7 units.
        monitor.worked(3);
        
        if(streaming) {
            enableInstrument(true); // Restart instrument logging (if previously enabled).
        }
        monitor.worked(1);
        
        // Salesforce is updated even when earlier steps were skipped.
        updateSalesforce(); // Update Salesforce records.
        monitor.worked(1);
        
        LOG.info("Completed RBRtridente aggregate upgrade.");
        // Drops the connection after every run, so the instrument has to reconnect before its new
        // configuration is seen.
        instrument.instrumentLost(); // drops the instrument connection from Ruskin
    }
    
    private void addStatisticsChannels() {
        final TridenteStatisticsChannelsUpgradeRequestedEvent statsEvent =
                new TridenteStatisticsChannelsUpgradeRequestedEvent(this, instrument.getSerialID());
        // Sent synchronously, so the channels are added before logging restarts.
        EventManager.sync(statsEvent);
    }
    
    private void allowAggregateMode() {
        final InstrumentPermissionUpdateEvent aggregateEvent =
                new InstrumentPermissionUpdateEvent(instrument, L2DKey.ALLOW_AGGREGATE, true);
        EventManager.sync(aggregateEvent);
        // Local flags change only when the hardware reports that it was updated.
        if(aggregateEvent.isHardwareUpdated()) {
            instrument.setHasAggregateSampling(true);
            instrument.allowAggregateSampling(true);
        }
    }
    
    private void enableInstrument(final boolean isEnabled) {
        // A failure is only logged; the caller continues with the next steps.
        try {
            instrument.setLoggingEnabled(isEnabled);
        } catch(final RBRFatalException | RBRErrorException e) {
            LOG.error("Unable to stop instrument logging. Stopping upgrade process. Reason: " + e.getMessage());
        }
    }
    
    private void updateSalesforce() {
        final L2Description description = instrument.getHwDescription();
        final SFDescription sfDescription = new SFDescription(description);
        try {
            final SFInstrument existingInstrument = SalesforceManager.getSFDescription(description.getSerialID());
            final SFInstrument sfInstrument = new SFInstrument(sfDescription, existingInstrument);
            SalesforceManager.updateInstrument(sfInstrument);
            
            // add just the new statistics channels
            for(final SFCalibration calibration: sfDescription.getSfCalibrations()) {
                if(L2ChannelKeyEnum.get(calibration.getChannelKey()).isStatisticsChannel()) {
                    calibration.setDateStoredInLogger(System.currentTimeMillis());
                    SalesforceManager.addCalibration(description.getSerialID(), calibration);
                }
            }
        } catch(final ConnectionException e) {
            LOG.error(String.format("Unable to update Salesforce for [%s]: %s", instrument.getSerialID(), e.getMessage()));
            
            // create instrument update record
            DatabaseManager.createInstrumentUpdateRequest(sfDescription);
        }
    }
    
}
