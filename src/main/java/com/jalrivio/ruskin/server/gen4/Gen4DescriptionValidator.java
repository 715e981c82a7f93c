/*
 * Validates Gen4 instrument descriptions on top of the Gen3 checks. validate runs the parent's
 * validation first and stops on a critical status, then checks label naming rules and that groups
 * and schedules are not empty. A StatusException thrown by either check ends validation with that
 * exception's status; otherwise the status built up through updateStatus is returned.
 * checkSamplingModeInfo sends each schedule, by its mode, to a per-mode check, and the aggregate
 * and regimes checks are defined here.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.common.validation.Gen4NamingConstraintsValidator;
import com.jalrivio.ruskin.common.validation.L3_5NamingConstraintsValidator;
import com.jalrivio.ruskin.common.validation.NamingConstraintsValidator;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.common.validation.StatusException;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.schedule.AggregateSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.AverageSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.BurstSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.gen3.Gen3DescriptionValidator;

import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * Validates Gen4 instrument descriptions.
 * 
 */
public class Gen4DescriptionValidator extends Gen3DescriptionValidator<Gen4Description> {

    /**
     * Initializes a new instance of the {@link Gen4DescriptionValidator} class.
     */
	public Gen4DescriptionValidator() {

		super();
	}

	@Override
	public Status validate(Gen4Description description) {
		// The parent's checks come first, so a critical result from them skips every Gen4 check
		// below.
		Status status = super.validate(description);
		// Quit right away if we have a critical error
		if (status.isCritical()) {
			return status;
		}
		try {
			// Naming runs before containment. If either throws StatusException, its status is
			// returned in place of the accumulated one.
			this.checkTypeLabelsForNamingConstraints(description);
			this.checkTypeContainsSubType(description);
		}
		catch (StatusException e) {
			return e.getStatus();
		}
		return this.getCurrentStatus();
	}

	/**
	 * Bounds are inclusive: aggregation period 1000 to 86400000, measurement period 31 to
	 * 86400000, count 1 to 320. The else-if chain reports only the first rule broken. For example,
	 * aggregation 1000, measurement period 100 and count 12 pass the ranges, but 100 × 12 = 1200 >
	 * 1000, so the last branch reports 1200.
	 */
	protected void checkAggregateInfo(final AggregateSamplingSchedule aggregateSchedule) throws StatusException {

		// Checks the min/max ranges for schedule parameters
		if ((86400000L < aggregateSchedule.getAggregationPeriod()) ||
				(aggregateSchedule.getAggregationPeriod() < 1000L)) {

			this.updateStatus(String.format(Messages.INVALID_SAMPLING_PERIOD_RANGE,
					TimeUtils.convertTimeToUnitString(1000L, ChronoUnit.SECONDS),
					TimeUtils.convertTimeToUnitString(86400000L, ChronoUnit.HOURS)), 
					Severity.CRITICAL);
		} 
		else if ((86400000L < aggregateSchedule.getMeasurementPeriod()) ||
				(aggregateSchedule.getMeasurementPeriod() < 31L)) { 

			this.updateStatus(String.format(Messages.INVALID_MEASUREMENT_PERIOD_RANGE,
					TimeUtils.convertTimeToUnitString(31L, ChronoUnit.SECONDS),
					TimeUtils.convertTimeToUnitString(86400000L, ChronoUnit.HOURS)), 
					Severity.CRITICAL);

		} 
		else if ((320L < aggregateSchedule.getMeasurementCount()) ||
				(aggregateSchedule.getMeasurementCount() < 1L)) {

			this.updateStatus(String.format(Messages.INVALID_MEASUREMENT_COUNT_RANGE,
					Long.valueOf(1L),
					Integer.valueOf(320)), 
					Severity.CRITICAL);
		}
		// Ensures that measurement count * measurement period does not exceed the aggregation period
		else if ((aggregateSchedule.getMeasurementPeriod()*aggregateSchedule.getMeasurementCount()) > aggregateSchedule.getAggregationPeriod()) {
			this.updateStatus(
					String.format(Messages.INVALID_AGGREGATION_PERIOD, TimeUtils.formatDuration(aggregateSchedule.getMeasurementPeriod()*aggregateSchedule.getMeasurementCount(), false, true)), Severity.CRITICAL);
		}
	}

	/**
	 * Left empty, so thresholding adds no status for Gen4 descriptions.
	 */
	@Override
	protected void checkThresholding(InstrumentDescription description) throws StatusException {
	}

	@Override
	protected void checkRegimesInfo(final RegimesSamplingSchedule regimesSchedule) throws StatusException {

		// Regimes are read by id from 1 to count. The loop compares each adjacent pair, so a count
		// of 3 checks (1,2) and (2,3). It runs only when isAscendingValid reports false, and each
		// pair that meets the comparison adds its own critical status.
		if (regimesSchedule.isAscending() && !regimesSchedule.isAscendingValid()) {
			// Check that boundary values are in ascending order
			for (int i = 1; i < regimesSchedule.getCount(); i++) {
				if (regimesSchedule.getRegimeWithId(i).getBoundary() <= regimesSchedule.getRegimeWithId(i + 1).getBoundary()) {
					this.updateStatus(String.format(Messages.Gen4DescriptionValidator_INVALID_ASCENDING_REGIME_SCHEDULE, i, (i + 1), regimesSchedule.getLabel()), Severity.CRITICAL);
				}
			}
		}
		// The message takes (i + 1, i), the reverse of the ascending message's order.
		if (regimesSchedule.isDescending() && !regimesSchedule.isDescendingValid()) {
			// Check that boundary values are in descending order
			for (int i = 1; i < regimesSchedule.getCount(); i++) {
				if (regimesSchedule.getRegimeWithId(i).getBoundary() >= regimesSchedule.getRegimeWithId(i + 1).getBoundary()) {
					this.updateStatus(String.format(Messages.Gen4DescriptionValidator_INVALID_DESCENDING_REGIME_SCHEDULE, (i + 1), i, regimesSchedule.getLabel()), Severity.CRITICAL);
				}
			}
		}
		// The message names the "uppermost" boundary for an ascending direction and the "lowest"
		// otherwise.
		if (!regimesSchedule.isFinalBoundaryValid()) {
			// Check for validity of the final boundary
			this.updateStatus(String.format(Messages.Gen4DescriptionValidator_INVALID_REGIME_SCHEDULE_FINAL_BOUNDARY, regimesSchedule.getRegimesDirection().getName(), (regimesSchedule.getRegimesDirection().isAscending() ? "uppermost" : "lowest"), regimesSchedule.getLabel()), Severity.CRITICAL);
		}
		// Final check
		this.updateStatus(Messages.ClientL2Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_REGIMES, Severity.INFO);
	}
	
	/**
	 * Empty here. Gen4ConfigurationValidator overrides it to bound the selected configuration's
	 * fastest sampling period.
	 */
	@Override
	protected void checkSamplingRateInfo(final Gen4Description description) throws StatusException {
		// no check required. sub classes can implement if needed.
	}

    /**
     * Checks the information associated with the sampling modes
     *
     * @param description  the description to be validated
     */
    @Override
    protected void checkSamplingModeInfo(final Gen4Description description) throws StatusException {

    	// Schedules come from the whole description. The configuration validator's override
    	// instead walks only the selected configuration's schedules, through the same
    	// checkSamplingSchedule.
    	List<SamplingSchedule> samplingSchedules = description.getSamplingSchedules();
    	for (SamplingSchedule schedule : samplingSchedules) {
    		this.checkSamplingSchedule(schedule, description);
    	}
    }

    protected void checkSamplingSchedule(SamplingSchedule samplingSchedule, final Gen4Description description) throws StatusException {

    	// Each cast assumes the schedule's mode matches its concrete class. Modes without a case
    	// fall to default and get no mode-specific check.
    	switch(samplingSchedule.getMode())
    	{
    	case AGGREGATE:
    		this.checkAggregateInfo((AggregateSamplingSchedule)samplingSchedule);
    		break;
    	case AVERAGE:
    		this.checkAveragingInfo((AverageSamplingSchedule)samplingSchedule);
    		break;

    	case BURST:	
    		this.checkBurstingInfo((BurstSamplingSchedule)samplingSchedule);
    		break;
    	case TIDE:
    		this.checkTideInfo((TideSamplingSchedule)samplingSchedule);
    		break;
    	case WAVE:
    		// Only the wave check also receives the description.
    		this.checkWaveInfo((WaveSamplingSchedule)samplingSchedule, description);
    		break;
    	case REGIMES:
    		this.checkRegimesInfo((RegimesSamplingSchedule)samplingSchedule);
    		break;
    	default:
    		break;
    	}
    }
	/**
	 * Warns when a channel group contains no channels or a schedule
	 * contains no channel groups.
	 * 
	 * @param description the description to be validated
	 */
	private void checkTypeContainsSubType(final Gen4Description description) throws StatusException {
		
    	// Should have at least one channel
    	for (ChannelGroup group : description.getChannelGroups()) {
			// This private check is the one this class's validate uses and reports WARNING.
			// Gen4ConfigurationValidator's own validate calls its private version, which reports
			// the same cases as CRITICAL.
			if (group.getChannels().isEmpty()) {
    			this.updateStatus(String.format(Messages.Gen4DescriptionValidator_INVALID_CHANNEL_GROUP_NO_CHANNELS, group.getLabel()), Severity.WARNING);
    		}
    	}
    	// Should have at least one group
    	for (SamplingSchedule schedule : description.getSamplingSchedules()) {
    		if (schedule.getChannelGroups().isEmpty()) {
    			this.updateStatus(String.format(Messages.Gen4DescriptionValidator_INVALID_SCHEDULE_NO_GROUPS, schedule.getLabel()), Severity.WARNING);
    		}
    	}
	}
	
	/**
	 * Checks that the label strings conform with the requisite naming constraints
	 * 
	 * @param description the description to be validated
	 */
	protected void checkTypeLabelsForNamingConstraints(final Gen4Description description) throws StatusException {

		// Use valid regex for instrument types
		NamingConstraintsValidator nameValidator;
		// Gen3.5 descriptions are held to the L3_5 naming rules; every other description uses the
		// Gen4 rules.
		if (description.isGeneration3_5()) {
		    nameValidator = new L3_5NamingConstraintsValidator();
		} else {
		    nameValidator = new Gen4NamingConstraintsValidator();
		}

		// Configuration, schedule and group labels are validated as separate lists, and each
		// resulting status is merged into the current status.
		this.updateStatus(nameValidator.validate(description.getConfigurationLabels()));
		this.updateStatus(nameValidator.validate(description.getScheduleLabels()));
		this.updateStatus(nameValidator.validate(description.getGroupLabels()));
		
		// Only check the dataset label when the deployment uses a custom dataset label
		if ((description.getDeployment() != null) && description.getDeployment().isCustomDatasetLabel()) {
			// A custom label that is null or empty is critical. A label already found by
			// getDataset is critical as a duplicate. Only a new, non-empty label goes on to the
			// naming rules.
			if (StringUtilities.isNullOrEmpty(description.getDatasetLabel())) {
				this.updateStatus(Messages.Gen4DescriptionValidator_INVALID_DEPLOYMENT_NO_LABEL, Severity.CRITICAL);
			}
			else if (description.getDataset(description.getDatasetLabel()) != null) {
				this.updateStatus(Messages.Gen4DescriptionValidator_INVALID_DEPLOYMENT_DUPLICATE_LABEL, Severity.CRITICAL);
			}
			else {
				this.updateStatus(nameValidator.validate(description.getDatasetLabel()));
			}
		}
		
	}	
}
