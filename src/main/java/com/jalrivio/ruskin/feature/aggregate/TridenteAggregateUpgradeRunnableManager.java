package com.jalrivio.ruskin.feature.aggregate;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.ui.dialogs.features.aggregate.AggregateUpgradeSuccessDialog;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Orchestrates the Aggregate statistics upgrade. This job is responsible for:
 * <ol>
 * <li>Waiting for initialisation to finish.</li>
 * <li>Checking whether the upgrade is required.</li>
 * <li>Start the upgrade job.</li>
 * <li>Displaying a success message dialog.</li>
 * </ol>
 */
public class TridenteAggregateUpgradeRunnableManager extends Job {
    
    private static final Logger LOG = Logger.getLogger(TridenteAggregateUpgradeRunnableManager.class);
    
    // the minimum firmware version
    private static final FirmwareVersion AGGREGATE_FIRMWARE_VERSION = FirmwareVersion.of("1.017");
    
    private final OpticalClientModel instrument;

    /**
     * Default constructor for TridenteAggregateUpgradeRunnableManager.
     *
     * @param instrument the instrument to upgrade
     */
    public TridenteAggregateUpgradeRunnableManager(final OpticalClientModel instrument) {
        // System jobs are hidden from the user's job list.
        super("Tridente aggregate/statistics update");
        this.instrument = Objects.requireNonNull(instrument, "Instrument must not be null");
        setSystem(true); // set the job as system
    }

    private static void waitForInitialized(final OpticalClientModel instrument) {
        try {
            // Shutdown ends both the initialising wait and the module interrogation wait.
            // Polls every 100 ms.
            while((instrument.isInitialising() || instrument.isInterrogatingFEModules()) && !instrument.isShuttingDown()) {
                Thread.sleep(100L);
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag and lets run continue to its checks.
            Thread.currentThread().interrupt();
        }
    }
    
    @Override
    public IStatus run(final IProgressMonitor monitor) {
        // ignore simulators!
        if(instrument.isSimulated()) {
            return Status.CANCEL_STATUS;
        }
        
        // (1) wait for FE modules to be interrogated
        waitForInitialized(instrument);
        
        // (2) check if upgrade is required
        if(!isUpgradeRequired(instrument)) {
            return Status.CANCEL_STATUS;
        }
        
        // (3) run the update
        Display.getDefault().syncExec(() -> {
            final ProgressMonitorDialog progress = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            try {
                // Forked, not cancelable.
                progress.run(true, false, new TridenteAggregateUpgradeRunnable(instrument));
                // (4) On completion Display message
                Display.getDefault().asyncExec(() -> new AggregateUpgradeSuccessDialog().open());
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (final InvocationTargetException e) {
                LOG.error(String.format("Unable to perform aggregate upgrade: %s", e.getMessage()));
            }
        });
        // OK is returned even when the upgrade threw.
        return Status.OK_STATUS;
    }
    
    static boolean doesVersionSupportAggregate(final OpticalClientModel instrument) {
        final FirmwareVersion version = instrument.getFirmwareVersion();
        // Version 1.017 or newer supports aggregate sampling.
        if(version.equals(AGGREGATE_FIRMWARE_VERSION) || version.isNewerThan(AGGREGATE_FIRMWARE_VERSION)) {
            return true;
        }
        return false;
    }

    static boolean isUpgradeRequired(final OpticalClientModel instrument) {
        // Needs both permission and statistics channels to be absent; a partly upgraded instrument
        // is not upgraded again.
        if(instrument.isTridente() && !instrument.isVirgin() && doesVersionSupportAggregate(instrument)
                && !instrument.isAggregateSamplingAllowed() && !instrument.hasStatisticsChannels()) {
            return true;
        }
        return false;
    }
    
}
