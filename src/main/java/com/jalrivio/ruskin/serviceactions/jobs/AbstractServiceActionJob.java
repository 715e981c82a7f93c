/*
 * Base for service action jobs, built around a fixed three-step run: a pre-check, an execute step
 * that happens only if the pre-check set isRunnable, and a post-check that always runs. Subclasses
 * share mutable state with the helpers here: message, isFailed, isComplete and isRunnable. They
 * also share the logging and streaming flags that disableInstrument records and reEnableInstrument
 * later restores. The helpers find the instrument in the local registry by a serial suffix, fetch
 * calibrations from the server and write coefficients into the logger. They also update the remote
 * service action record as complete, failed or cancelled, with a timestamped comment. getStatus
 * turns the final flags and message into a JobStatus.
 */
package com.jalrivio.ruskin.serviceactions.jobs;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.api.serviceactions.ServiceAction;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.salesforce.SFServiceAction;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.salesforce.ServiceActionResolution;
import com.jalrivio.ruskin.common.salesforce.ServiceActionState;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.serviceactions.JobStatus;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.instrument.InstrumentRegistry;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.sensors.WriteSettingsAndEnabledModelThread;
import com.sforce.ws.ConnectionException;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base implementation of a {@link ServiceActionJob}
 *
 */
public abstract class AbstractServiceActionJob implements ServiceActionJob {

    protected final static Logger LOG = Logger.getLogger(AbstractServiceActionJob.class);

    final protected ServiceAction action;
    final protected String serialNumber;

    /**
     * The latest outcome text. It becomes the status message and, when not blank, the newest entry
     * in the remote comments.
     */
    protected String message = "";
    
    /**
     * Set by disableInstrument to the state found before it turned logging off; read by
     * reEnableInstrument to decide whether to turn it back on.
     */
    private boolean isLogging;
    /**
     * Same as isLogging, but for serial streaming.
     */
    private boolean isStreaming;
    
    protected boolean displayedToUser = false;
    protected boolean isComplete = false;
    /**
     * Once set, getStatus reports failure and writeCalibrationToLogger returns at once.
     */
    protected boolean isFailed = false;
    /**
     * Set by subclasses in preConditionCheck. While it is false the execute step is skipped, but
     * the post-check still runs.
     */
    protected boolean isRunnable = false;

    /**
     * flag reported in the job status indicating whether salesforce was updated.
     */
    protected boolean updatedSalesForce;

    protected AbstractServiceActionJob(final ServiceAction action) {
        this.action       = action;
        this.serialNumber = action.getInstrumentSerialNumber();
    }

    @Override
    public JobStatus getStatus() {
        // Success is the inverse of isFailed. A job whose execute step was skipped without
        // anything marking it failed therefore reports success. The fourth argument is always
        // false here.
        return new JobStatus(!isFailed, message, updatedSalesForce, false, displayedToUser);
    }

    @Override
    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        runServiceAction(monitor);
    }

    /**
     * Final, so subclasses cannot change the order. Post-checks must cope with an execute step
     * that never ran.
     */
    private final void runServiceAction(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        preConditionCheck(monitor);
        if (isRunnable) {
            executeServiceAction(monitor);
        }
        postConditionCheck(monitor);
    }

    protected abstract void preConditionCheck(IProgressMonitor monitor);

    protected abstract void executeServiceAction(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;

    protected abstract void postConditionCheck(IProgressMonitor monitor);


    /**
     * Puts a timestamp, the message, a "---" line and then the old comments together, and keeps at
     * most the first 254 characters. For a 300-character result, the last 46 characters are
     * dropped, so the oldest comments go first. A blank message leaves the comments untouched.
     */
    protected void addComments(SFServiceAction sfAction) {
        if (!message.isBlank()) {
            String comments = String.format(
                    "%s: %s%n---%n%s",
                    new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date()),
                    message,
                    sfAction.getComments());
            sfAction.setComments(comments.substring(0, Math.min(comments.length(),254)));
        }
    }

    protected void begin() {
        LOG.info("Running " + getClass().getSimpleName());
    }

    /**
     * Returns false when the instrument cannot be found or logging cannot be stopped. Only the
     * missing-instrument case marks the action failed; a logging stop failure is just logged.
     * Settings are written to the logger only when logging or streaming was actually turned off.
     */
    protected boolean disableInstrument() {
        
        // disable instrument
        final Optional<IInstrument> instrumentHandle = getInstrument(serialNumber);
        if (instrumentHandle.isEmpty()) {
            markServiceActionFailed(String.format("Unable to find instrument %s ", serialNumber));
            return false;
        }

        // The registry handle must be a ClientL2Model; any other type throws ClassCastException
        // here.
        final ClientL2Model instrument = (ClientL2Model) instrumentHandle.get();
        
        isLogging = instrument.isLoggingEnabled();
        if (isLogging) {
            try {
                LOG.info("Disabling instrument logging.");
                instrument.setLoggingEnabled(false);
            } catch (RBRFatalException | RBRErrorException e) {
                LOG.error("Failed to stop logging: " + e.getMessage());
                return false;
            }
        }
        
        isStreaming = instrument.isStreamingEnabled();
        if (isStreaming) {
            LOG.info("Turning instrument streaming off.");
            instrument.setIsSerialStreamingEnabled(false);
        }
        
        if (isLogging || isStreaming) {
            return writeSettingsToLogger(instrument);
        }
        
        return true;
    }
    
    
    private boolean writeSettingsToLogger(ClientL2Model instrument) {
        try {            
            // run is called directly, so the settings write finishes on this thread before the
            // method returns. A fatal write error returns false instead of throwing.
            new WriteSettingsAndEnabledModelThread(instrument, instrument.getInstrumentState(), false).run();
            return true;
        } catch (RBRFatalException e) {
            LOG.error("Failed to write settings: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the first calibration whose channel key starts with the prefix. If none matches or
     * the server call fails, the action is marked failed and null is returned, so callers must
     * check for null.
     */
    protected SFCalibration getCalibration(final String serialNumber, final String prefix) {
        try {
            final List<SFCalibration> calibrations = SalesforceManager.retrieveCalibrationsForInstrument(serialNumber);
            return calibrations.stream().filter(c -> c.getChannelKey().startsWith(prefix)).findFirst().orElseThrow();
        } catch (NoSuchElementException | SalesforceException e ) {
            markServiceActionFailed(String.format("Failed to retrieve calibrations for %s : %s", serialNumber, e.getMessage()));
            return null;
        }
    }

    protected ClientL2Model getClientModel(final String serialNumber) {
        final Optional<IInstrument> instrumentHandle = getInstrument(serialNumber);
        if (instrumentHandle.isEmpty()) {
            markServiceActionFailed(String.format("Unable to find instrument %s ", serialNumber));
        }
        return (ClientL2Model) instrumentHandle.get();
    }
    
    protected Optional<IInstrument> getInstrument(final String serialNumber) {
        final InstrumentRegistry instrumentregistry = (InstrumentRegistry) LocalInstrumentManager.getSingleton().getRegistry();
        // An instrument matches when its identifier ends with the serial, and the first match in
        // registry order wins. For example, an identifier ending in "20573" matches serial 20573.
        return instrumentregistry.getInstruments().stream().filter(i -> i.getInstrumentNameSerialNumberIdentifier().endsWith(serialNumber)).findFirst();
    }

    protected boolean instrumentHasChannel(final String channelKey) {
        final ClientL2Model instrument = getClientModel(serialNumber);
        return instrument.getChannelList().stream().filter(c -> c.getTypeKey().equals(channelKey)).findFirst().isPresent();
    }

    protected boolean instrumentHasEarlierFirmware(final String version) {
        final ClientL2Model instrument = getClientModel(serialNumber);
        // The version string is parsed by FirmwareVersion.of, and the result is true only when the
        // instrument's firmware is strictly older.
        return instrument.getFirmwareVersion().isOlderThan(FirmwareVersion.of(version));
    }

    protected boolean instrumentHasFirmware(final String version) {
        final ClientL2Model instrument = getClientModel(serialNumber);
        // Exact match only; a newer or older firmware gives false.
        return instrument.getFirmwareVersion().equals(FirmwareVersion.of(version));
    }

    /**
     * Notify the client handle, if present, that the instrument is lost
     */
    protected void instrumentLost() {
        Optional<IInstrument> optionalInstrument = getInstrument(serialNumber);
        if (optionalInstrument.isPresent()) {
            ClientL2Model instrument = (ClientL2Model) optionalInstrument.get();
            instrument.instrumentLost();
        }
    }

    /**
     * Cancellation sets resolution UNKNOWN and state EFFECTIVE. It replaces the existing comments
     * rather than adding to them, and a server failure is only logged.
     */
    protected void markServiceActionCancelled() {
        final SFServiceAction sfAction = action.getSfServiceAction();

        final StringBuilder commentBuilder = new StringBuilder();
        commentBuilder.append(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date()));
        commentBuilder.append(System.lineSeparator());
        commentBuilder.append("---");
        commentBuilder.append(System.lineSeparator());
        commentBuilder.append("User cancelled the Service Action: ").append(action);

        sfAction.setResolution(ServiceActionResolution.UNKNOWN);
        sfAction.setComments(commentBuilder.toString());
        sfAction.setState(ServiceActionState.EFFECTIVE);

        try {
            SalesforceManager.updateServiceAction(sfAction);
        } catch (SalesforceException e) {
            LOG.error("Failed to mark ServiceAction cancelled: " + e.getMessage());
        }
    }

    /**
     * Overwrites message, so both the status and the comment say the action is complete. It then
     * closes the record. A push failure is only logged and does not mark the job failed.
     */
    protected void markServiceActionComplete() {

        LOG.info(String.format("Service Action %s completed", action));
        final SFServiceAction sfAction = action.getSfServiceAction();

        message = "Service action complete.";
        sfAction.setResolution(ServiceActionResolution.COMPLETED);
        addComments(sfAction);
        sfAction.setState(ServiceActionState.CLOSED);

        try {
            SalesforceManager.updateServiceAction(sfAction);
        } catch (SalesforceException e) {
            LOG.error("Failed to update ServiceAction: " + e.getMessage());
        }
    }

    /**
     * Sets the FAILED resolution and adds the comment but leaves the record's state as it was; it
     * does not set isFailed.
     */
    protected void markServiceActionFailed() {
        final SFServiceAction sfAction = action.getSfServiceAction();
        sfAction.setResolution(ServiceActionResolution.FAILED);
        addComments(sfAction);
        
        try {
            SalesforceManager.updateServiceAction(sfAction);
        } catch (SalesforceException e) {
            LOG.error("Failed to mark ServiceAction failed: " + e.getMessage());
        }
    }

    /**
     * The usual failure path: it logs the reason, sets isFailed so getStatus reports failure, and
     * makes the reason the comment text.
     */
    protected void markServiceActionFailed(String reason) {
        LOG.error(reason);        
        isFailed = true;
        message  = reason;
        markServiceActionFailed();
    }


    /**
     * Restores only what disableInstrument turned off; if the instrument cannot be found, both
     * stay off. A failed settings write during the restore is ignored, while a failure to restart
     * logging marks the action failed.
     */
    protected void reEnableInstrument() {
        
        Optional<IInstrument> optionalInstrument = getInstrument(serialNumber);
        if (optionalInstrument.isPresent()) {     
            ClientL2Model instrument = (ClientL2Model) optionalInstrument.get();
                      
            // Streaming is written back before logging restarts, the reverse of disableInstrument.
            if (isStreaming) {
                instrument.setIsSerialStreamingEnabled(isStreaming);
                writeSettingsToLogger(instrument);
            }            

            if (isLogging) {
                try {
                    instrument.setLoggingEnabled(isLogging);
                } catch (RBRFatalException | RBRErrorException e) {
                    String failureMessage = String.format("Failed to reEnable logging: %s", e.getMessage()); 
                    LOG.error(failureMessage);
                    markServiceActionFailed(failureMessage);
                }
            }
        }
    }

    protected void writeCalibrationToLogger(final SFCalibration sfCalibration) {

        // Stops early once the job has failed. After the first channel that fails, every later
        // channel in the same run is skipped.
        if (isFailed) {
            return;
        }
        
        final Optional<IInstrument> instrumentHandle = getInstrument(serialNumber);
        if (instrumentHandle.isEmpty()) {
            markServiceActionFailed(String.format("Unable to find instrument %s ", serialNumber));
            return;
        }

        final ICalibrationModel instrument = (ICalibrationModel) instrumentHandle.get();
        // Coefficients are never written while the instrument is logging.
        if (instrument.isLoggingEnabled()) {
            markServiceActionFailed(String.format("Instrument %s is logging. Cannot apply calibration.", serialNumber));
            return;
        }

        try {
            final IL2Calibration iCalibration = IL2Calibration.convertCalibration(instrument, sfCalibration);
            // The single calibration is passed as a one-element array. Any exception from the
            // conversion or the write is caught below and marks the action failed.
            boolean setInLogger =  instrument.setCalibrationCoefficients(new IL2Calibration[] {iCalibration});

            if (!setInLogger) {
                markServiceActionFailed(String.format("Failed to store calibration in logger %s", serialNumber));
                return;
            }

            try {
                // The stored date is stamped in epoch milliseconds and pushed only after the
                // logger has accepted the coefficients.
                sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
                sfCalibration.push();
            } catch (ConnectionException e) {
                markServiceActionFailed(String.format("Unable to update SFCalibration: %s", e.getMessage()));
            }

        } catch (Exception e) {
            markServiceActionFailed(String.format("Failed to store calibration in logger %s : %s", serialNumber, e.getMessage()));
        }
    }
}
