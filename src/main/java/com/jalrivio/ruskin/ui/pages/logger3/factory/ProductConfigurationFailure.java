package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.exceptions.OperatorStoppedException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;

/**
 * Decides what the logger factory product configuration tells the user when
 * a run does not finish.
 *
 * An operator stop is not a failure of the unit and never raises a dialogue
 * reporting one.
 */
public final class ProductConfigurationFailure {

	/** The dialogue's title */
	static final String TITLE = "Product configuration did not finish";

	/**
	 * Only static helpers; never instantiated.
	 */
	private ProductConfigurationFailure() {
	}

	/**
	 * True only when this failure should be reported to the user.
	 *
	 * An operator stop is exempt. Everything else is reported. A missing
	 * failure is treated as reportable rather than as a stop the operator
	 * asked for.
	 *
	 * @param failure the throwable that ended the run, or null when the run
	 *                did not end with one
	 * @return true when a failure dialogue should be shown
	 */
	public static boolean isReportable(Throwable failure) {
		// A null failure is not an OperatorStoppedException, so it counts as reportable, as the
		// Javadoc states.
		return !(failure instanceof OperatorStoppedException);
	}

	/**
	 * Tells the user the product configuration did not finish, saying which
	 * unit it was and, where there is one, the failure reported to us.
	 *
	 * The report also says that the unit's Salesforce record was left
	 * unchanged.
	 *
	 * @param serialId the serial number of the unit being configured, or null
	 *                 or blank when it is not yet known
	 * @param cause    the text of the failure we were given, or null when none
	 *                 was given
	 */
	public static void show(String serialId, String cause) {
		UserNotification.error(TITLE, describe(serialId, cause));
	}

	/**
	 * Builds the report.
	 *
	 * When no failure text is available the sentence simply ends with a full
	 * stop instead of a colon.
	 */
	static String describe(String serialId, String cause) {
		// A blank or null serial falls back to a generic name; a present one is trimmed, so "
		// 12345 " becomes "instrument 12345".
		String unit = serialId != null && !serialId.isBlank()
				? "instrument " + serialId.trim()
				: "the instrument";

		// Surrounding whitespace is dropped from the cause so the colon is followed directly by
		// its text on a new line.
		String reason = cause != null && !cause.isBlank()
				? ":\n" + cause.trim()
				: ".";

		return "The product configuration of " + unit + " did not finish" + reason
				+ "\n\nThe instrument's Salesforce record was not updated."
				+ " Correct the problem, then run the product configuration again.";
	}

}
