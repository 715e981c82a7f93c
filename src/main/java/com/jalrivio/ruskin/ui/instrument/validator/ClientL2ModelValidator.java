/*
 * Checks a client model by combining a description check with settings-writing, clock, battery,
 * streaming and burst checks. validate runs them in a fixed order, each reporting through
 * updateStatus from AbstractValidator, and returns the accumulated status at the end. A
 * StatusException from any step ends validation with its own status, and an RBRInstrumentException
 * from reading the instrument becomes a CRITICAL status carrying its message. Subclasses change
 * behaviour by overriding the validator factories and the protected clock and streaming checks.
 */
package com.jalrivio.ruskin.ui.instrument.validator;

import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.validation.AbstractValidator;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.common.validation.StatusException;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.gen3.Gen3DescriptionValidator;
import com.jalrivio.ruskin.server.instrument.InstrumentDescriptionValidator;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Validator for ClientL2Model based instruments
 *
 * @param <T> The client model to validate
 */
public class ClientL2ModelValidator<T extends ClientL2Model> extends AbstractValidator<T> implements ClientModelValidator<T> {

    /**
     * Each call creates a new Gen3 validator; the cast hands it back as whatever validator subtype
     * E the caller asks for.
     */
    @Override
    public <E extends InstrumentDescriptionValidator<? super L2Description>> E getDescriptionValidator() {
        return (E) new Gen3DescriptionValidator<>();
    }

    @Override
    public Status validate(T model) {
        try {
            // The description result is merged first so later checks add to it; the writing check
            // comes next and, by throwing, keeps the remaining checks from running while settings
            // are being written.
            updateStatus(validateDescription(model));
            checkWritingParameters(model);
            checkClock(model);
            checkBattery(model);
            checkStreaming(model);
            checkBurstWaveSettings(model);
        }catch(RBRInstrumentException e){
            return new Status(e.getMessage(),Severity.CRITICAL);
        }catch(StatusException e){
            return e.getStatus();
        }
        return getCurrentStatus();
    }

    /**
     * Report a warning to put in a new battery when the estimated battery usage is negative
     */
    private void checkBattery(T model) throws StatusException {

        if (model.getEstimatedBatteryUsagePercent() < 0) {
            updateStatus(Messages.Solo2ClientModel_REPLACE_BATTERY, Severity.WARNING);
        }
    }

    // Verify when the first burst can be taken. Used only for BURST and WAVE sampling
    private void checkBurstWaveSettings(T model) throws RBRInstrumentException, StatusException {

        // Generation 4 instruments clear the status to NONE and skip the first-burst estimate.
        if (model.getSamplingMode().equals(SamplingMode.WAVE) || model.getSamplingMode().equals(SamplingMode.BURST)) {
            if(model.isGeneration4()){
                updateStatus("", Severity.NONE);
                return;
            }
            long potentialStartOfData = model.getLoggingStartTime();
            long currentTime = model.getTime();
            if (!model.getStartNow()) {
                // With a delayed start, the start is stepped forward by whole bursting intervals
                // until it is no earlier than the instrument clock; for start 1000, clock 3500 and
                // interval 1000 it moves to 2000, 3000, then stops at 4000.
                while (potentialStartOfData < currentTime) {
                    potentialStartOfData += model.getBurstingInterval();
                }
            } else {
                // Starting now: the first burst follows one bursting interval later
                potentialStartOfData += model.getBurstingInterval();
            }
            // The UTC offset is in hours and is converted to seconds for ZoneOffset, so 5.5 gives
            // 19800 and -3 gives -10800; the reported hour, minute and second are in the
            // instrument's local time.
            OffsetDateTime dt = Instant.ofEpochMilli(potentialStartOfData).
                    atOffset(ZoneOffset.ofTotalSeconds((int) (model.getOffsetFromUtc() * 3600.0)));
            // A twist-gated instrument gets only the schedule-valid notice, with no first burst
            // time.
            if(model.isTwistGated())
                updateStatus(Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID, Severity.INFO);
            else
                updateStatus(String.format("%s - %s", Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID, String.format(Messages.ClientL2Model_FIRST_BURST_SAMPLE, dt.getHour(), dt.getMinute(), dt.getSecond())), Severity.INFO);
        }
    }

    /**
     * Verify the clock times of the instruments
     * Allow thresholded, twist activated and regime instruments to be set to a clock time that is after the end time.
     */
    protected void checkClock(T model) throws RBRInstrumentException, StatusException {
        // Instrument time past the end time is critical unless thresholding, twist activation or
        // regimes are enabled; the unsynced-clock warning is only considered when that first case
        // does not apply, and never for gated or regime schedules.
        if (model.getTime() > model.getLoggingEndTime()
                && !model.getThresholdingInformation().isEnabled()
                && !model.getTwistActivationInformation().isEnabled()
                && !model.getRegimesInformation().isEnabled()) {

            updateStatus(Messages.AbstractLoggerModel_CHECK_SCHEDULE_CURRENT_AFTER_END, Severity.CRITICAL);

        } else if (!model.isClockValid() && !model.isGated() && !model.getRegimesInformation().isEnabled()) {
            updateStatus(Messages.AbstractLoggerModel_CHECK_SCHEDULE_CLOCKS_NOT_SYNCED, Severity.WARNING);
        }
    }

    /**
     * Report a warning if streaming is enabled above a projected 100% memory usage
     * 
     */
    protected void checkStreaming(T model) throws StatusException {
        if (model.getEstimatedMemoryUsage() > 100
                && (model.isSerialStreamingEnabled() || model.isUSBStreamingEnabled())) {

            // The message carries the formatted time at which memory is expected to fill, taken
            // from calculateEndTimeForMemoryLimit.
            updateStatus(String.format(Messages.ClientL2Model_STREAMING_AFTER_FULL_MEMORY, TimeUtils.formatInstantForParameterCheck(model.calculateEndTimeForMemoryLimit())), Severity.WARNING);
        }
    }

    private void checkWritingParameters(T model) throws StatusException {
        if (model.isWritingParameters()) {
            throw new StatusException(Messages.ClientL2Model_STATUS_WRITING_SETTINGS, Severity.WARNING);
        }
    }
}
