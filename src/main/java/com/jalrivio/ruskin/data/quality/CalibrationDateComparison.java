package com.jalrivio.ruskin.data.quality;

import com.jalrivio.ruskin.data.database.SFCalibration;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Holds the "instrument" calibration date and the corresponding
 * Salesforce calibration date.
 */
public class CalibrationDateComparison {
    
    /**
     * One minute: 1000 ms times 60, computed as a long.
     */
    public static final long TOLERANCE_MILLIS = 1000 * 60l;
    /**
     * Times before 2001-01-01 UTC count as placeholder dates, not real calibrations.
     */
    public static final long FIRST_REAL_CALIBRATION_TIME = LocalDateTime.of(2001, 1, 1, 0, 0, 0).toInstant(ZoneOffset.UTC).toEpochMilli();

    private final long instrumentTime;
    private final long salesforceTime;
    private final boolean realDateRequired;

    /**
     * Instantiate a new calibration date comparison
     * @param instrumentTime calibration date (in UTC) coming from
     *  the L2 channel calibration in the instrument config.
     * @param salesforceTime calibration date (in UTC) coming from
     *  the SF channel calibration associated with the instrument configuration.
     * @param realDateRequired true if the channel being compared requires a real date,
     *  false otherwise.
     */
    public CalibrationDateComparison(final long instrumentTime, final long salesforceTime, final boolean realDateRequired) {
        this.instrumentTime = instrumentTime;
        this.salesforceTime = salesforceTime;
        this.realDateRequired = realDateRequired;
    }

    /**
     * Instrument calibration epoch instant
     * @return calibration instant (in UTC) coming from
     *   the L2 channel calibration in the instrument config.
     * @see java.time.Instant#ofEpochMilli(long) 
     */
    public long getInstrumentTime() {
        return instrumentTime;
    }

    /**
     * Salesforce calibration epoch instant.
     * @return calibration epoch instant (in UTC) for the corresponding channel coming
     * from SF calibration.
     * @see java.time.Instant#ofEpochMilli(long) 
     */
    public long getSalesforceTime() {
        return salesforceTime;
    }
    
    /**
     * Check if either the instrument or SF calibration date
     * is missing (a real date is required and it is before {@link #FIRST_REAL_CALIBRATION_TIME}).
     * @return true if either instrument or SF calibration date is missing,
     * false otherwise.
     */
    public boolean isDateMissing() {
        return isInstrumentDateMissing() || isSalesforceDateMissing();
    }

    /**
     * Check if the instrument date is missing (a real date is required and it is before
     * {@link #FIRST_REAL_CALIBRATION_TIME}).
     * @return true if missing, false otherwise.
     */
    public boolean isInstrumentDateMissing() {
        // Channels that do not require a real date are never reported as missing, whatever the
        // timestamp.
        return realDateRequired && instrumentTime < FIRST_REAL_CALIBRATION_TIME;
    }

    /**
     * Check if the instrument calibration date matches the SF one.
     * @return false if the Salesforce calibration has a date and
     * the instrument / SF calibration dates differ by more than 1 minute,
     * true otherwise.
     */
    public boolean isMatching() {
        // A Salesforce time equal to the default calibration time always counts as matching, so a
        // Salesforce record with no date never flags a mismatch. Otherwise the times must be
        // within one minute; for example, 59 000 ms apart matches and 61 000 ms does not.
        return salesforceTime == SFCalibration.DEFAULT_CALIBRATION_TIME_LOCAL || Math.abs(instrumentTime - salesforceTime) <= TOLERANCE_MILLIS;
    }

    /**
     * Check if the SF date is missing (a real date is required and it is before
     * {@link #FIRST_REAL_CALIBRATION_TIME}).
     * @return true if missing, false otherwise.
     */
    public boolean isSalesforceDateMissing() {
        return realDateRequired && salesforceTime < FIRST_REAL_CALIBRATION_TIME;
    }

    /**
     * Check if the instrument and SF calibration dates don't have issue:
     * - are not missing (false for {@link CalibrationDateComparison#isDateMissing()})
     * - matches (true for {@link CalibrationDateComparison#isMatching()}.
     * @return true if the calibration date is valid, false otherwise.
     */
    public boolean isValid() {
        // A date pair is valid only if neither side is missing and the two times match.
        return !isDateMissing() && isMatching();
    }
}
