package com.jalrivio.ruskin.ui.instrument.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.quality.CalibrationComparisonException;
import com.jalrivio.ruskin.data.quality.CalibrationValidationItem;
import com.jalrivio.ruskin.data.quality.CoefficientComparisonResult;
import com.jalrivio.ruskin.data.quality.SalesforceToInstrumentCheckUtil;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.pages.logger3.CalibrationComparisonDialog;

import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.PlatformUI;

/**
 * Validates an instrument's on-device calibration coefficients.
 *
 * <p>The path taken depends on whether the instrument can be compared with Salesforce:</p>
 * <ul>
 *   <li><strong>Comparable instrument</strong>: the on-instrument coefficients are compared, per
 *       channel, against the Salesforce calibration records, which must also be approved.</li>
 *   <li><strong>Non-comparable instrument</strong>: the Salesforce calibration records are not
 *       used. Instead the on-instrument coefficients are checked against the configuration
 *       template, to catch a calibration performed before a part-number change. A mismatch
 *       is non-fatal: the user is asked whether to continue.</li>
 * </ul>
 *
 * <p>Stateless; every entry point is a {@code static} helper. External callers use
 * {@link #validate(ClientL2Model, boolean)} and {@link #validateForShipment(ClientL2Model)}.</p>
 */
public final class CalibrationValidation {

    private static final Logger LOG = Logger.getLogger(CalibrationValidation.class);

    private static final String TITLE = "Calibration validation";

    private static final String MATCH_MESSAGE =
        "Calibration records in Salesforce and the configuration template match those found in "
      + "the instrument, and every Salesforce calibration has been approved.";

    private static final String TEMPLATE_MISMATCH_TITLE = "Calibration template mismatch";

    private static final String COMPARISON_FAILED_DEVELOPER_MESSAGE =
        "The calibration comparison could not be completed:%n%n%s%n%n"
      + "This would stop the configuration of an instrument being shipped. Continue anyway?";

    private CalibrationValidation() {
        // Prevent instantiation
    }

    // =========================================================================
    // Non-comparable instrument: check the on-board coefficients against the
    // configuration template
    // =========================================================================

    /**
     * For an instrument that can't be compared with Salesforce, checks the calibration coefficients
     * held in the instrument against the ones in the configuration template. Warn-only: a mismatch
     * surfaces a question and returns the operator's choice, letting the caller decide whether the
     * configuration proceeds.
     *
     * @return {@code true} if there is no template, the coefficients match the template, or the user
     *         chose to continue anyway
     */
    private static boolean checkCoefficientsAgainstTemplate(final ClientL2Model instrument) {
        final BomConfiguration template = instrument.getFactoryModel().getConfiguration();
        // Without a configuration template there is nothing to compare against, so the check
        // passes rather than blocking the configuration.
        if (template == null) {
            return true;
        }

        // The map is keyed by zero-based channel index; an empty map means every template
        // coefficient matched the instrument.
        final Map<Integer, List<CalibrationValidationItem>> templateDiff =
                SalesforceToInstrumentCheckUtil.compareTemplateCoefficients(
                        instrument.getAllChannelList(), template);
        if (templateDiff.isEmpty()) {
            return true;
        }

        final String message =
                "The calibration coefficients in the instrument do not match the configuration template:\n\n"
                + formatTemplateCoefficientDiff(instrument.getDescription(), templateDiff)
                + "\nThis can happen when the calibration was performed before a part-number change. "
                + "Continue with the configuration anyway?";
        // The operator's answer is returned as is, so choosing not to continue stops the
        // configuration at the caller.
        return UserNotification.question(TEMPLATE_MISMATCH_TITLE, message);
    }

    private static String formatCoefficient(final CalibrationValidationItem item,
                                            final OptionalDouble value) {
        // A coefficient present on only one side is shown as "(none)" instead of a number.
        if (value.isEmpty()) {
            return "(none)";
        }
        // Coefficients with prefix "N" are printed as integers; the cast truncates, so 3.9 would
        // print as 3.
        if ("N".equalsIgnoreCase(item.getCoefficientPrefix())) {
            return String.valueOf((int) value.getAsDouble());
        }
        return String.valueOf(value.getAsDouble());
    }

    private static String formatTemplateCoefficientDiff(
            final L2Description description,
            final Map<Integer, List<CalibrationValidationItem>> templateDiff) {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<Integer, List<CalibrationValidationItem>> channelEntry : templateDiff.entrySet()) {
            // Map keys are zero-based but the description's channels are one-based, so key 0 looks
            // up channel 1.
            final L2RuskinChannel channel = description.getChannel(channelEntry.getKey() + 1);
            // If the description has no such channel, fall back to a numbered label so the row is
            // still shown.
            final String channelLabel = channel == null
                    ? "Channel " + (channelEntry.getKey() + 1) : channel.getName();
            for (final CalibrationValidationItem item : channelEntry.getValue()) {
                sb.append(String.format("  %s %s: template=%s, instrument=%s%n",
                        channelLabel,
                        item.getCoefficient(),
                        formatCoefficient(item, item.getTemplateCoefficient()),
                        formatCoefficient(item, item.getInstrumentCoefficient())));
            }
        }
        return sb.toString();
    }

    // =========================================================================
    // Comparable instrument: compare the on-instrument coefficients against the
    // Salesforce calibration records
    // =========================================================================

    /**
     * Compares the instrument's on-board calibration coefficients against the Salesforce
     * calibration records, channel by channel.
     *
     * @return {@code true} if the calibrations match, or the user chose to proceed in the
     *         comparison dialog; {@code false} otherwise
     * @throws CalibrationComparisonException if the comparison could not be completed
     */
    public static boolean validate(final ClientL2Model instrument, final boolean confirmationRequired)
            throws CalibrationComparisonException {
        final L2Description description = instrument.getDescription();
        BomConfiguration template = instrument.getFactoryModel().getConfiguration();

        CoefficientComparisonResult coefficientDiff =
                SalesforceToInstrumentCheckUtil.compareCalibrations(description, template);

        // On a mismatch, refresh the cached Salesforce details and compare once more.
        if (coefficientDiff.hasDiff()) {
            // Both the cache entry and the loaded details are refreshed before the second
            // comparison; otherwise it would reuse the same stale records and fail the same way.
            description.removeInstrumentFromSFCache();
            description.reloadSFDetails();
            // The template is fetched again because reloading the Salesforce details may replace
            // the configuration the first comparison used.
            template = instrument.getFactoryModel().getConfiguration();
            coefficientDiff = SalesforceToInstrumentCheckUtil.compareCalibrations(description, template);
        }

        // Calibrations match
        if (!coefficientDiff.hasDiff()) {
            // When confirmation is required the caller is mid-shipment, so a match passes silently
            // instead of showing an info box.
            if (!confirmationRequired) {
                UserNotification.info(TITLE, MATCH_MESSAGE);
            }
            return true;
        }

        // Calibrations don't match
        LOG.warn(String.format("Calibration validation found a mismatch on instrument %s for channel(s) %s",
                instrument.getSerialID(), coefficientDiff.getChannelIdWithDiff()));
        // Channel indices are zero-based internally and logged with one added so the log matches
        // the channel numbers operators see.
        if (!coefficientDiff.getChannelIdWithUnapprovedCal().isEmpty()) {
            LOG.warn(String.format("Instrument %s holds a Salesforce calibration that has not been approved on channel(s) %s",
                    instrument.getSerialID(),
                    coefficientDiff.getChannelIdWithUnapprovedCal().stream().map(i -> i + 1).collect(Collectors.toList())));
        }
        if (!coefficientDiff.getChannelIdWithInvalidDependency().isEmpty()) {
            LOG.warn(String.format("Instrument %s has a dependency coefficient pointing to a missing or wrong channel on channel(s) %s",
                    instrument.getSerialID(),
                    coefficientDiff.getChannelIdWithInvalidDependency().stream().map(i -> i + 1).collect(Collectors.toList())));
        }

        // Whether a template exists is passed so the dialog can show or hide template details;
        // confirmationRequired selects the continue-or-stop form.
        final CalibrationComparisonDialog dialog = new CalibrationComparisonDialog(
                PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                description,
                coefficientDiff,
                template != null,
                confirmationRequired);
        // Any close other than OK, including dismissing the dialog, counts as a refusal to
        // proceed.
        boolean proceed = dialog.open() == Dialog.OK;
        if (confirmationRequired) {
            LOG.warn(String.format("Operator chose to %s configuring instrument %s for shipment with mismatched calibrations",
                    proceed ? "continue" : "stop", instrument.getSerialID()));
        }
        return proceed;
    }

    // =========================================================================
    // Shipment-time entry point
    // =========================================================================

    /**
     * Validation before configuring an instrument for shipment. A comparable instrument is
     * validated against its Salesforce calibration records; a non-comparable instrument has its
     * on-board coefficients checked against the configuration template instead.
     *
     * <p>If the comparison throws a {@link CalibrationComparisonException}, RAD builds ask the
     * user whether to continue; otherwise an error is shown and the configuration is stopped.</p>
     *
     * @return {@code true} if the configuration may proceed; {@code false} if it must be stopped
     */
    public static boolean validateForShipment(final ClientL2Model instrument) {
        final L2Description description = instrument.getDescription();
        // Non-comparable instruments never reach the Salesforce path, so a Salesforce failure
        // cannot block them; only a template mismatch can.
        if (!SalesforceToInstrumentCheckUtil.isComparableWithSalesforce(description)) {
            return checkCoefficientsAgainstTemplate(instrument);
        }
        try {
            return validate(instrument, true);
        } catch (final CalibrationComparisonException e) {
            LOG.error(String.format("Calibration validation failed for instrument: %s", instrument.getSerialID()), e);

            // In RAD builds a failed comparison may be overridden; in every other build it stops
            // the shipment configuration.
            if (RuntimeOptions.isRad()) {
                return UserNotification.question(TITLE, String.format(COMPARISON_FAILED_DEVELOPER_MESSAGE, e.getMessage()));
            } else {
                UserNotification.error(String.format("Calibration validation failed for instrument: %s", instrument.getSerialID()), e.getMessage());
                return false;
            }
        }
    }

}
