package com.jalrivio.ruskin.server.gen4;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.common.validation.StatusException;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.HardwareIdentity;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Validates the selected configuration of a Gen4 instrument.
 * 
 */
public final class Gen4ConfigurationValidator extends Gen4DescriptionValidator {

    ///////////////////////////////////////////////////////////////////
    // Definitions
    ///////////////////////////////////////////////////////////////////

	/** Warning template when the configuration's PCB Assemblies have no Salesforce pairing. */
	private static final String BOARDS_MISSING_FROM_SALESFORCE_WARNING
		= "Salesforce has no record of the configured pcba(s) %s, so the instrument will carry no record of them";

	/** Warning for hardware records that are not fully identified. */
	private static final String INCOMPLETE_HARDWARE_RECORDS_WARNING
		= "Hardware records are not fully identified - %s";

	/** Error template for a configuration that does not carry a channel its template calls for. */
	private static final String CHANNELS_MISSING_FROM_CONFIGURATION_ERROR
		= "The configuration does not carry the channel(s) %s that the configuration template calls for";

	/** Warning for an internal battery pack the underlying instrument cannot carry. */
	private static final String INVALID_BATTERY_PACK_WARNING
		= "The internal battery pack of %d %s cells is not a pack this instrument can carry";

    ///////////////////////////////////////////////////////////////////
    // Public API
    ///////////////////////////////////////////////////////////////////

	/**
     * Initializes a new instance of the {@link Gen4ConfigurationValidator} class.
     */
	public Gen4ConfigurationValidator() {
		super();
	}

	/**
	 * Replaces the parent's checks rather than extending them; super.validate is never called, so
	 * the parent's naming and sub-type checks run here only through the explicit calls below.
	 */
	@Override
	public Status validate(Gen4Description description) {

		// Start and check for critical error
		Status status = new Status(Messages.AbstractLoggerModel_CHECK_SCHEDULE_VALID, Severity.INFO);

		// The status is built one line earlier with INFO severity, so this test can only pass if a
		// Status built that way reports itself critical.
		if (status.isCritical()) {
			return status;
		}

		// Order matters: the first check that throws a StatusException ends validation, and later
		// checks never run.
		try {
			checkMinimumStreamingBaudrate(description);
			checkTypeLabelsForNamingConstraints(description);
			checkTypeContainsSubType(description);
			checkSamplingRateInfo(description);
			checkSamplingModeInfo(description);
			checkMaxDatasets(description);
			checkUtcOffset(description);
		}
		catch (StatusException e) {
			return e.getStatus();
		}

		// Returns the status accumulated through updateStatus calls, not the local INFO status
		// built above.
		return this.getCurrentStatus();

	}

	/**
	 * Validates a Gen4 description carrying a factory configuration
	 * 
	 * These checks come in addition to the checks performed by
	 * {@link #validate(Gen4Description)}.
	 *
     * @param description  the description to be validated
     * @return the status of the outcome
	 */
	public Status validateFactoryConfiguration(final Gen4Description description) {

		// First, perform the general configuration checks
		Status status = this.validate(description);

		// If we have a critical error return the result
		if (status.isCritical()) {
			return status;
		}

		// Factory checks run only when the general checks produced no critical status.
		try {

			// Factory Configuration checks
			this.checkHardwareIdentity(description);
			this.checkChannelsAgainstConfigurationTemplate(description);
			this.checkBoardsAgainstSalesforce(description);
			this.checkInternalBatteryPack(description);
		}
		catch (StatusException e) {
			return e.getStatus();
		}

		return this.getCurrentStatus();
	}

	/**
	 * Reports an error when the configuration does not include a channel
	 * its factory-configuration template calls for.
	 *
	 * <p>The check is one-way &ndash; every channel the template names must be found in the configuration,
	 * whilst further configured channels are accepted.</p>
	 *
     * @param description  the description to be validated
	 * @throws StatusException
	 */
	private void checkChannelsAgainstConfigurationTemplate(final Gen4Description description)
	throws StatusException {

		// When there is no factory configuration to validate
		SFInstrument sfdescription = description.getSFDescriptionIfPresent();
		// A description without Salesforce data, or with no factory configuration, is accepted
		// with no report.
		if ((sfdescription == null) || (sfdescription.getConfiguration() == null)) {
			return;
		}

		// Nothing to compare against when the template names no channels
		List<String> templateChannelLabels = templateChannelLabels(sfdescription.getConfiguration());
		if (templateChannelLabels.isEmpty()) {
			return;
		}

		// Channels configured and what the template calls for and is missing
		List<String> configuredChannelLabels = description.getChannelsAsList().stream()
			.map(L2RuskinChannel::getLabel)
			.collect(Collectors.toList());
		// Matching is exact and case-sensitive on labels. For example, a template naming "Temp,
		// Cond" against a configuration carrying only "Temp" reports "Cond". Configured channels
		// the template does not name are never reported.
		List<String> missingChannelLabels = templateChannelLabels.stream()
			.filter(label -> !configuredChannelLabels.contains(label))
			.collect(Collectors.toList());

		// Error when the configuration does not carry every channel the template calls for
		if (!missingChannelLabels.isEmpty()) {
			String missing = String.join(", ", missingChannelLabels);
			// Reported as critical, although the constant's name calls it an error.
			this.updateStatus(String.format(CHANNELS_MISSING_FROM_CONFIGURATION_ERROR, missing),
				Severity.CRITICAL);
		}
	}

	/**
	 * Collects every channel label named by a factory-configuration
	 * template.
	 *
     * @param factoryConfiguration  the factory-configuration template
     * @return the labelled channels, in template order
	 */
	private static List<String> templateChannelLabels(final BomConfiguration factoryConfiguration) {

		// When there is no channel array to read
		JsonNode channels = factoryConfiguration.getConfiguration().path("channel"); //$NON-NLS-1$
		// A missing "channel" key gives a missing node, which is not an array, so the result is an
		// empty list rather than an exception.
		if (!channels.isArray()) {
			return Collections.emptyList();
		}

		// The channels the template calls for that carry a label
		List<String> labels = new ArrayList<>();
		for (JsonNode channel : channels) {
			// Template entries with no label, or an empty one, are skipped, so they can never be
			// reported as missing.
			String label = channel.path("label").asText(""); //$NON-NLS-1$ //$NON-NLS-2$
			if (!label.isEmpty()) {
				labels.add(label);
			}
		}
		return labels;
	}

	/**
	 * Warns when a configured PCBA has no pairing in Salesforce.
	 * 
	 * <p>A PCBA the configuration carries but no Salesforce assembly records
	 * is not fatal, but the instrument will carry no record of that
	 * board.</p>
	 *
     * @param description  the description to be validated
	 * @throws StatusException
	 */
	private void checkBoardsAgainstSalesforce(final Gen4Description description) throws StatusException {

		// When there is no Salesforce description, or no records to compare against
		SFInstrument sfdescription = description.getSFDescriptionIfPresent();
		// With no subassemblies there is nothing to compare against, so every board passes instead
		// of every board being reported.
		if ((sfdescription == null) || sfdescription.getSubassemlies().isEmpty()) {
			return;
		}

		// Salesforce part numbers of the non-junked assemblies, and the configured part numbers not among them
		List<String> salesforceParts = sfdescription.getSubassemlies().stream()
			.filter(pcba -> !pcba.isJunked())
			.map(SFPCBA::getPartNumber)
			.filter(partNumber -> (partNumber != null) && !partNumber.isBlank())
			.collect(Collectors.toList());
		// Duplicate part numbers are collapsed so each board is listed once; blank or null
		// resolved numbers are dropped, never reported.
		List<String> unpairedParts = description.getPcbaList().stream()
			.map(Gen4ConfigurationValidator::barePartNumber)
			.filter(partNumber -> (partNumber != null) && !partNumber.isBlank())
			.distinct()
			.filter(partNumber -> !salesforceParts.contains(partNumber))
			.collect(Collectors.toList());

		// Warning when a configured PCBA is not recorded in Salesforce
		if (!unpairedParts.isEmpty()) {
			String pcbas = String.join(", ", unpairedParts);
			this.updateStatus(String.format(BOARDS_MISSING_FROM_SALESFORCE_WARNING, pcbas),
				Severity.WARNING);
		}
	}

	/**
	 * Resolves a PCBA to the part number that matches a Salesforce assembly.
	 * 
	 * <p>The part number is used when set, otherwise the product number.</p>
	 *
     * @param pcba  the configured PCBA
     * @return the part number to compare against Salesforce
	 */
	private static String barePartNumber(final PCBA pcba) {
		// A blank part number counts as unset, so the product number is used instead, and that may
		// itself be null.
		return ((pcba.getPartNumber() != null) && !pcba.getPartNumber().isBlank())
			? pcba.getPartNumber()
			: pcba.getProductNumber();
	}

	/**
	 * Warns when the hardware records are not fully identified.
	 *
     * @param description  the description to be validated
	 * @throws StatusException
	 */
	private void checkHardwareIdentity(final Gen4Description description) throws StatusException {

		// Hardware records that carry no identity
		List<String> incompleteRecords = HardwareIdentity.findIncompleteRecords(description);

		// Warning listing every incomplete record
		if (!incompleteRecords.isEmpty()) {
			// Records are joined with "; ", so commas inside a record stay readable.
			String records = String.join("; ", incompleteRecords);
			this.updateStatus(String.format(INCOMPLETE_HARDWARE_RECORDS_WARNING, records),
				Severity.WARNING);
		}
	}

	/**
	 * Warns when the internal battery pack is one the instrument cannot carry.
	 * 
	 * <p>Externally powered instruments may validly describe no internal
	 * pack at all.</p>
	 *
     * @param description  the description to be validated
	 * @throws StatusException
	 */
	private void checkInternalBatteryPack(final Gen4Description description) throws StatusException {

		// Internal power definition and pack characteristics
		InstrumentPower internal = description.getPowerInternal();
		if (internal == null) {
			return;
		}

		// Externally powered instruments are not required to carry an internal pack
		if (internal.describesNoPack() && description.getModel().isExternallyPowered()) {
			return;
		}
		int cellCount = internal.getCellCount();
		BatteryFormFactor cellFormFactor = internal.getCellFormat();

		// Warning when the underlying instrument cannot carry the described pack
		if (!Carriage.describesGen4Pack(cellCount, cellFormFactor)) {
			// Integer.valueOf boxes the count to suit the %d placeholder in the template.
			this.updateStatus(
				String.format(INVALID_BATTERY_PACK_WARNING, Integer.valueOf(cellCount), cellFormFactor),
				Severity.WARNING);
		}
	}
	
	private void checkMinimumStreamingBaudrate(final Gen4Description description) throws StatusException {

		// Rate of the streamed output in bits per second for the selected output format.
		int streamingBaudRate = description.getSelectedConfiguration().getStreamingBitsPerSecond(description.getGen4OutputFormat());

		// Warning when the serial link is not faster than the streamed data rate
		if (streamingBaudRate >= description.getSerialConnectionSpeed()) {
			// Equal rates also warn, because the link must be strictly faster than the stream.
			this.updateStatus(Messages.Gen4ConfigurationValidator_BAUD_TOO_LOW_FOR_STREAMED_SAMPLES, Severity.WARNING);
		}
	}

	/**
	 * Checks the information associated with the minimum sampling rate
	 *
     * @param description  the description to be validated
	 */
	@Override
	protected void checkSamplingRateInfo(final Gen4Description description) throws StatusException {

		// Checks of configuration rather than schedules
		Configuration selectedConfiguration = description.getSelectedConfiguration();

		// Error if the fastest sampling period exceeds one day
		if (selectedConfiguration.getFastestSamplingPeriod() > TimeUtils.ONE_DAY) {
			// The one-day limit is checked first, so a period over a day never reaches the
			// minimum-period check below.
			this.updateStatus(Messages.AbstractLoggerModel_CHECK_SCHEDULE_SAMPLING_PERIOD_TOO_LARGE, Severity.CRITICAL);
		}
		// Error when sampling period greater than 1 second is lower than the minimum
		else if ((selectedConfiguration.getFastestSamplingPeriod() > 1000L) &&
				(selectedConfiguration.getFastestSamplingPeriod() < description.getMinimumSamplingPeriod())) {
			// Periods of one second or less skip the minimum check. The minimum is divided by 1000
			// for display, so 2500 ms shows as 2 by integer division.
			this.updateStatus(String.format(Messages.AbstractLoggerModel_CHECK_SCHEDULE_MULTI_SCHEDULE_MIN_SAMPLING_PERIOD,
					selectedConfiguration.getFastestSamplingScheduleLabel(),
					Integer.valueOf(description.getMinimumSamplingPeriod()/1000)),
					Severity.CRITICAL);
		}
	}

    /**
     * Checks the information associated with the sampling modes
     *
     * @param description  the description to be validated
     */
    @Override
    protected void checkSamplingModeInfo(final Gen4Description description) throws StatusException {

    	// Checks of schedules rather than configuration
    	Configuration selectedConfiguration = description.getSelectedConfiguration();
    	// Uses the selected configuration's schedules, not the description-level schedules the
    	// parent walks.
    	List<SamplingSchedule> samplingSchedules = selectedConfiguration.getSchedules();
    	for (SamplingSchedule schedule : samplingSchedules) {
    		this.checkSamplingSchedule(schedule, description);
    	}
    }

	/**
	 * Checks requirement for datasets.
	 *
	 * @param description the description to be validated
	 */
	private void checkMaxDatasets(final Gen4Description description) throws StatusException {

		// Gen3.5 descriptions skip the dataset limit entirely.
		if (description.isGen35()) return;

		// A maximum of zero or less disables the limit, and reaching the maximum exactly counts as
		// full.
		if (description.isStorageAllowed() && description.getMaxDatasetCount() > 0 && (description.getDatasetCount() >= description.getMaxDatasetCount())) {
			this.updateStatus(Messages.Gen4ConfigurationValidator_MAX_DATASETS_REACHED_ERROR, Severity.CRITICAL);
		}
	}

	/**
	 * Checks that channel groups each contain at least one channel and
	 * schedules each contain at least one channel group.
	 * 
	 * At least one sampling schedule must also be present.
	 * 
	 * @param description the description to be validated
	 */
	private void checkTypeContainsSubType(final Gen4Description description) throws StatusException {

		// Should have at least one channel
		Configuration configuration = description.getSelectedConfiguration();
		// The same checks as in the parent, but at CRITICAL severity and against the selected
		// configuration.
		for (ChannelGroup group : configuration.getChannelGroups()) {
			if (group.getChannels().isEmpty()) {
				this.updateStatus(String.format(Messages.Gen4DescriptionValidator_INVALID_CHANNEL_GROUP_NO_CHANNELS, group.getLabel()), Severity.CRITICAL);
			}
		}
		// Should have at least one group
		for (SamplingSchedule schedule : configuration.getSchedules()) {
			if (schedule.getChannelGroups().isEmpty()) {
				this.updateStatus(String.format(Messages.Gen4DescriptionValidator_INVALID_SCHEDULE_NO_GROUPS, schedule.getLabel()), Severity.CRITICAL);
			}
		}
		// Require at least one schedule
		if (description.getSamplingSchedules().isEmpty() && description.getPermissions().isSensorDiscoveryAllowed()) {
			// When sensor discovery is allowed, the description-level schedule list decides, and
			// that rule takes precedence over the configuration check.
			this.updateStatus(Messages.Gen4DescriptionValidator_INVALID_CONFIGURATION_NO_SCHEDULES_DISCOVER_SENSORS, Severity.CRITICAL);
		} else if (configuration.getSchedules().isEmpty()) {
			this.updateStatus(Messages.Gen4DescriptionValidator_INVALID_CONFIGURATION_NO_SCHEDULES, Severity.CRITICAL);
		}
	}

	/**
	 * Checks whether time offset between UTC and instrument RTC time is correct
	 */
	private void checkUtcOffset(final Gen4Description description) throws StatusException {

		double instrumentUtcOffset = description.getParameters().getOffsetFromUTC();
		double utcOffset = TimeUtils.getOffsetFromUTC(false);

		// An instrument offset of zero is never reported. Offsets are compared as exact doubles,
		// so any tiny difference is reported.
		if ((instrumentUtcOffset != 0) && (instrumentUtcOffset != utcOffset)) {
			this.updateStatus(String.format(Messages.Gen4DescriptionValidator_UTC_OFFSET_MISMATCH_WARNING, instrumentUtcOffset, utcOffset), Severity.WARNING);
		}
	}
}
