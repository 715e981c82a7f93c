/*
 * Static helpers that convert between epoch milliseconds, formatted text and calendar fields for
 * instrument ("logger") clocks, file writers and UI labels. Most formatters pass through a chain
 * of formatInstant overloads. Pattern strings become DateTimeFormatter objects, epoch millis
 * become Instant, and the zone argument (a UTC flag, hours as a double, milliseconds, a TimeZone
 * or a ZoneOffset) is reduced to a zone before one final format call. Logger times are wall-clock
 * readings shifted by an offset in hours: epochToLogger adds the offset and loggerToEpoch removes
 * it, and the parse helpers read UTC or system-zone text before that shift. Offset detection
 * compares a parsed instrument time with a reference time and snaps the difference to the nearest
 * offset found among the platform's time zones. All static fields are final and are set once at
 * class load, in declaration order.
 */
package com.jalrivio.ruskin.common;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

@SuppressWarnings("nls")
public final class TimeUtils {

    /**
     * Day-first layout with millisecond precision; getExcelTimestampFormat returns it and
     * formatInstantForExcelTimestamp uses it in UTC.
     */
    public static final String DAY_FIRST_THROUGH_MILLISECONDS = "dd/MM/yyyy HH:mm:ss.SSS";

    /**
     * Used for history entries, HEM text and ASCII, hex and file writer stamps;
     * parseInstantFromHEM reads the same character positions by hand.
     */
    public static final String FOUR_DIGIT_YEAR_THROUGH_SECONDS = "yyyy/MM/dd HH:mm:ss";

    /**
     * When java.time parses a two-digit yy year it uses base 2000, so parseInstantFromLegacyFile
     * maps 00–99 to 2000–2099.
     */
    public static final String TWO_DIGIT_YEAR_THROUGH_SECONDS = "yy/MM/dd HH:mm:ss";

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Time Formatters as used by our codebase
     */

    public static final String TIME_MILLIS_FORMAT = "HH:mm:ss.SSS";

    /**
     * Zeros are not pattern letters for DateTimeFormatter, so a Java formatter built from this
     * prints a literal .000 and not the real milliseconds.
     */
    public static final String TIME_MILLIS_XLSX_FORMAT = "HH:mm:ss.000";

    public static final String TIME_FORMAT = "HH:mm:ss";

    public static final String TIME_FORMAT_HOURS_MINUTES = "HH:mm";

    /**
     * In DateTimeFormatter patterns D is day-of-year, so a formatter built from this prints the
     * calendar day number of the year and not a count of elapsed days.
     */
    public static final String TIME_FORMAT_DAYS_HOURS_MINUTES = "DD HH:mm";

    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    public static final String DATETIME_MILLIS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Has the same literal .000 tail as TIME_MILLIS_XLSX_FORMAT.
     */
    public static final String XLSX_DATETIME_MILLIS_FORMAT = "yyyy-MM-dd HH:mm:ss.000";

    /**
     * The Z is quoted, so it prints as a literal letter and carries no real offset; the text is
     * correct only when formatting runs in UTC, which formatUtcIso does.
     */
    public static final String ISO_UTC_MILLIS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Compact fourteen-digit stamp with no separators. convertRBRLogger2StringToDate and
     * parseInstantFromLogger2 parse it in UTC, and parseInstantFromFileDescription parses it in
     * the system zone.
     */
    public static final String INSTRUMENT_TIME_FORMAT = "yyyyMMddHHmmss";

    /**
     * Twelve-digit stamp from year down to minutes, formatted in UTC by
     * formatMillisYearsToMinutes.
     */
    public static final String YEAR_TO_MINUTES_FORMAT = "yyyyMMddHHmm";

    public static final String JSON_EXPORT_CREATOR_TIME_FORMAT = DATETIME_MILLIS_FORMAT;

    // times after Dec 31st 2099 will be considered invalid
    public static final long MAX_LOGGER_TIME = LocalDateTime.of(2099, 12, 31, 23, 59, 59)
                                                            .toInstant(ZoneOffset.UTC)
                                                            .toEpochMilli();

    // times less than Jan 1st 2000 will be considered invalid
    public static final long MIN_LOGGER_TIME = LocalDateTime.of(2000, 1, 1, 0, 0, 0)
                                                            .toInstant(ZoneOffset.UTC)
                                                            .toEpochMilli();

    /**
     * A fixed UTC midnight, in epoch milliseconds, that lies inside the MIN_LOGGER_TIME to
     * MAX_LOGGER_TIME window.
     */
    public static final long DEFAULT_CALIBRATION_TIME_UTC = LocalDateTime.of(2000, 4, 1, 0, 0, 0)
                                                                         .toInstant(ZoneOffset.UTC)
                                                                         .toEpochMilli();

    // Labels
    private static final String YEARS_LABEL = Messages.ConfigurationPage_YEARS_LABEL;
    /**
     * Both labels are read from the Messages class at class load and are appended after the number
     * in formatDaysForDeploymentEstimates.
     */
    private static final String DAYS_LABEL = Messages.ConfigurationPage_DAYS_LABEL;

    // switch date used when parsing logger2 time stamps
    private static final long PARSE_SWITCH_DATE = LocalDateTime.of(2012, 8, 27, 0, 0, 0)
                                                               .toInstant(ZoneOffset.UTC)
                                                               .toEpochMilli();

    /**
     * Static initializers run in textual order, and getValidTimeOffsetsInHours divides by this
     * value while VALID_TIME_OFFSETS_IN_HOURS is being built. It must therefore stay declared
     * above that field: if moved below, it would still be 0 and the division would throw
     * ArithmeticException.
     */
    public static final long ONE_HOUR_IN_SECONDS = Duration.ofHours(1).toSeconds();
    /**
     * ONE_HOUR is 3,600,000 ms and ONE_DAY is 86,400,000 ms; getDurationHour and
     * calculateOffsetFromUTC divide and compare in these units.
     */
    public static final long ONE_HOUR = Duration.ofHours(1).toMillis();
    public static final long ONE_DAY = Duration.ofDays(1).toMillis();

    /**
     * Lies 86,400,000 ms below MIN_LOGGER_TIME, so it stays at or below
     * getMinimumLoggerTimeForTimezone for any offset up to +24 hours.
     */
    public static final long MINIMUM_RANGE = TimeUtils.MIN_LOGGER_TIME - Duration.ofDays(1)
                                                                                 .toMillis();
    /**
     * Mirror of MINIMUM_RANGE, one day above MAX_LOGGER_TIME.
     */
    public static final long MAXIMUM_RANGE = TimeUtils.MAX_LOGGER_TIME + Duration.ofDays(1)
                                                                                 .toMillis();

    /**
     * isUnsetInstrumentClock treats any time before this value (the start of 2001 in UTC) as a
     * clock that was never set.
     */
    private static final long UNSET_CLOCK_LIMIT = LocalDateTime.of(2001, 1, 1, 0, 0, 0)
                                                               .toInstant(ZoneOffset.UTC)
                                                               .toEpochMilli();

    /**
     * Built once at class load from the zone rules in force at that moment, with each offset
     * truncated to whole hours; isValidOffset reads only its minimum and maximum.
     */
    private static final List<Integer> VALID_TIME_OFFSETS_IN_HOURS = getValidTimeOffsetsInHours();

    /**
     * Adds exact 24-hour days and ignores calendar and daylight-saving rules; a negative count
     * moves back in time.
     */
    public static long adjustTimeByDays(final long instant, final int days) {
        return Instant.ofEpochMilli(instant).plus(days, ChronoUnit.DAYS).toEpochMilli();
    }

    /**
     * Method to offset by UTC time and intended behaviour when involving
     * months/years.
     */
    public static long adjustTimeByMonths(final long instant, final int months) {
        // Months are added on the UTC calendar, so a day-of-month that the target month lacks is
        // clamped to its last day: one month after a 31st lands on the 30th, or on the last day of
        // February.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC)
                            .plus(Period.ofMonths(months))
                            .toInstant()
                            .toEpochMilli();
    }

    public static long adjustTimeBySeconds(final long instant, final long seconds) {
        // Plain addition, equal to instant + seconds * 1000 for values inside the Instant range.
        return Instant.ofEpochMilli(instant).plus(seconds, ChronoUnit.SECONDS).toEpochMilli();
    }

    /**
     * Method to offset by UTC time and intended behaviour when involving
     * months/years.
     */
    public static long adjustTimeByYears(final long instant, final int years) {
        // Years are added on the UTC calendar, so February 29 plus one year becomes February 28.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC)
                            .plus(Period.ofYears(years))
                            .toInstant()
                            .toEpochMilli();
    }

    public static long calculateDaysFromLoggerEpoch(final long instant) {
        // Counts whole days since MIN_LOGGER_TIME and drops partial days; instants before that
        // time give zero or negative counts.
        return Instant.ofEpochMilli(getMinimumLoggerTime())
                      .until(Instant.ofEpochMilli(instant), ChronoUnit.DAYS);
    }

    /**
     * Returns the logger's offset from UTC in hours, snapped to a real time-zone offset, or 0 when
     * the two clocks differ by more than 12 hours.
     */
    public static double calculateOffsetFromUTC(final long currentTime,
                                                final String loggerTime,
                                                final double offsetInHours) {

        // The logger string is read as UTC and the known offsetInHours is then removed, so what
        // remains is only the leftover difference between the two clocks.
        final long utc = TimeUtils.loggerToEpoch(TimeUtils.parseInstantFromLogger2(loggerTime),
                                                 offsetInHours);
        // Example: a residual of 13 hours (46,800,000 ms) is over the 43,200,000 ms limit and
        // yields 0. A residual of exactly 43,200,000 ms still passes, because the test is strictly
        // greater.
        if (Math.abs(utc - currentTime) > 12L * ONE_HOUR) {
            return 0; // not within valid offset range
        }
        // The difference is logger minus reference, so a logger clock running ahead of currentTime
        // gives a positive offset.
        return getNearestOffset(utc - currentTime);
    }

    /**
     * Method to convert a duration in milliseconds into a number of days
     */
    public static double calculateScheduleNumberOfDays(final long durationMillis) {
        // 8.64E07 is the number of milliseconds in a day, so 129,600,000 ms gives 1.5; the
        // division is in floating point and keeps the fraction.
        return durationMillis / 8.64E07;
    }

    public static long calculateSecondsFromLoggerEpoch(final long instant) {
        // Same as calculateDaysFromLoggerEpoch at one-second resolution; Instant.until drops
        // partial seconds.
        return Instant.ofEpochMilli(getMinimumLoggerTime())
                      .until(Instant.ofEpochMilli(instant), ChronoUnit.SECONDS);
    }

    public static long convertDaysToMillis(final long days) {
        // Every factor is multiplied as a long because days is a long; 2 days gives 172,800,000.
        return days * 24 /* hrs */* 60 /* mins */* 60 /* secs */* 1000;
    }

    /**
     * Parses a provided logger2 date (yyyyMMddHHmmss, UTC) into a millisecond
     * date
     * 
     * @param time
     *        String formatted in logger2 date format
     * @return A long representing the millisecond date
     */
    public static long convertRBRLogger2StringToDate(final String time) {
        // The pattern has no zone of its own, so withZone(UTC) is what lets Instant.from resolve
        // the parsed fields. Input with separators or milliseconds fails here, unlike
        // parseInstantFromLogger2.
        return Instant.from(DateTimeFormatter.ofPattern(INSTRUMENT_TIME_FORMAT)
                                             .withZone(ZoneOffset.UTC)
                                             .parse(time))
                      .toEpochMilli();
    }

    private static long convertTimeToUnit(final long timeInMillis, final ChronoUnit unit) {
        // Integer division gives whole units only: 5,400,000 ms in HOURS gives 1.
        return timeInMillis / unit.getDuration().toMillis();
    }

    public static String convertTimeToUnitString(final long timeInMillis, final ChronoUnit unit) {
        Objects.requireNonNull(unit, "No unit type was specified");

        final long convertedTime = convertTimeToUnit(timeInMillis, unit);
        // Only counts above 1 keep the plural form; 1, 0 and negative counts drop the final
        // letter.
        final boolean isPlural = convertedTime > 1;
        // ChronoUnit names are plural words such as Hours, so lowercasing gives hours and removing
        // the last character gives hour. Example: 7,200,000 ms with HOURS gives "2 hours".
        final String units = unit.toString().toLowerCase();

        return String.format("%d %s",
                             convertedTime,
                             isPlural ? units : units.substring(0, units.length() - 1));
    }

    public static long createOffsetInstant(final int year,
                                           final int month,
                                           final int day,
                                           final int hour,
                                           final int minute,
                                           final int second,
                                           final int milli) {
        // The fields are read as wall time in the system default zone. For a wall time skipped by
        // a daylight-saving jump, ZonedDateTime.of moves it later by the length of the gap.
        return ZonedDateTime.of(year,
                                month,
                                day,
                                hour,
                                minute,
                                second,
                                milli * 1_000_000,
                                ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli();
    }

    public static long createUTCInstant(final int year,
                                        final int month,
                                        final int day,
                                        final int hour,
                                        final int minute,
                                        final int second,
                                        final int milli) {
        // The same fields are read as UTC, so the result does not depend on the machine's zone.
        // milli is converted to nanoseconds and must be 0–999.
        return ZonedDateTime.of(year,
                                month,
                                day,
                                hour,
                                minute,
                                second,
                                milli * 1_000_000,
                                ZoneOffset.UTC)
                            .toInstant()
                            .toEpochMilli();
    }

    /** Method to convert epoch time to logger time. */
    public static long epochToLogger(final long time, final double offset) {
        // Adds the offset in milliseconds, rounded: 5.5 hours adds 19,800,000 ms and -3.5 hours
        // subtracts 12,600,000 ms.
        return time + Math.round(offset * 3600 * 1000);
    }

    /**
     * Helper method to print days/years nicely depending on the
     * input, used for predicted deployment
     */

    public static String formatDaysForDeploymentEstimates(final double days,
                                                          final boolean isSecondaryValue) {
        // DecimalFormat is not thread-safe, so a new instance per call keeps this static method
        // usable from several threads. Its default rounding is half-even, to one decimal place.
        final DecimalFormat decimalFormat = new DecimalFormat("0.0"); //$NON-NLS-1$

        // More than two years (730 days) is shown in years: 1,000 days gives 2.7 years.
        if (days > 2 * 365) {
            // Above 3,650 days the text is capped; the primary value gets 10.0+ and the secondary
            // value gets plain 10.0.
            if ((days / 365) > 10) {
                return isSecondaryValue ? "10.0 " + YEARS_LABEL //$NON-NLS-1$
                                        : "10.0+ " + YEARS_LABEL; //$NON-NLS-1$
            }

            return decimalFormat.format((days / 365)) + " " + YEARS_LABEL; //$NON-NLS-1$
        }

        // From 100 up to 730 days the fraction is truncated, not rounded: 150.9 prints 150.
        if (days >= 100) {
            return (int)days + " " + DAYS_LABEL; //$NON-NLS-1$
        }

        // Below 100 days one decimal place is kept: 12.34 prints 12.3.
        return decimalFormat.format(days) + " " + DAYS_LABEL; //$NON-NLS-1$
    }

    public static String formatDuration(final long duration) {
        // Defaults to no milliseconds and colon separators.
        return formatDuration(duration, false, true);
    }

    public static String formatDuration(final long duration,
                                        final boolean millis,
                                        final boolean separators) {
        // Hours keep their sign and do not wrap at 24, while minutes, seconds and milliseconds use
        // the absolute value. Example: 3,723,456 ms gives 01:02:03, or 01:02:03.456 with millis,
        // or 010203 without separators; %02d is only a minimum width, so 100 hours prints three
        // digits.
        return String.format("%02d%s%02d%s%02d%s",
                             getDurationHour(duration),
                             separators ? ":" : "",
                             getDurationMinute(duration),
                             separators ? ":" : "",
                             getDurationSecond(duration),
                             millis ? String.format(".%03d", getDurationMillisecond(duration))
                                    : "");
    }

    static String formatInstant(final DateTimeFormatter formatter,
                                final TemporalAccessor instant,
                                final boolean utc) {
        // The utc flag picks UTC or the JVM default zone, and that choice replaces any zone the
        // formatter already carried.
        return formatter.withZone(utc ? ZoneOffset.UTC : ZoneId.systemDefault()).format(instant);
    }

    static String formatInstant(final DateTimeFormatter formatter,
                                final Instant instant,
                                final double offsetInHours) {
        // Hours become whole seconds by truncation, so 5.5 gives 19,800 s. ZoneOffset rejects
        // totals beyond ±18 hours with DateTimeException.
        return formatInstant(formatter, instant, ZoneOffset.ofTotalSeconds((int)(offsetInHours
                * 3600)));
    }

    static String formatInstant(final DateTimeFormatter formatter,
                                final Instant instant,
                                final long offsetInMillis) {
        // Milliseconds are truncated to whole seconds before the offset is built.
        return formatInstant(formatter,
                             instant,
                             ZoneOffset.ofTotalSeconds((int)(offsetInMillis / 1000L)));
    }

    static String formatInstant(final DateTimeFormatter formatter,
                                final Instant instant,
                                final TimeZone zone) {
        // TimeZone.getOffset is evaluated at the instant itself, so it uses the daylight-saving
        // offset in force at that moment and not the current one.
        return formatInstant(formatter, instant, zone.getOffset(instant.toEpochMilli()));
    }

    static String formatInstant(final DateTimeFormatter formatter,
                                final Instant instant,
                                final ZoneOffset zone) {
        // Every formatInstant overload in this class ends either here or in the boolean-utc form
        // above.
        return formatter.withZone(zone).format(instant);
    }

    public static String formatInstant(final DateTimeFormatter formatter,
                                       final long instant,
                                       final boolean utc) {
        // The long overloads only wrap epoch milliseconds in an Instant; the zone handling is done
        // by the Instant overloads.
        return formatInstant(formatter, Instant.ofEpochMilli(instant), utc);
    }

    public static String formatInstant(final DateTimeFormatter formatter,
                                       final long instant,
                                       final double offsetInHours) {
        return formatInstant(formatter, Instant.ofEpochMilli(instant), offsetInHours);
    }

    public static String formatInstant(final DateTimeFormatter formatter,
                                       final long instant,
                                       final TimeZone zone) {
        return formatInstant(formatter, Instant.ofEpochMilli(instant), zone);
    }

    public static String formatInstant(final DateTimeFormatter formatter,
                                       final long instant,
                                       final ZoneOffset zone) {
        return formatInstant(formatter, Instant.ofEpochMilli(instant), zone);
    }

    /**
     * This field sits among the methods, but ISO_UTC_MILLIS_FORMAT is a compile-time constant, so
     * it is already set when this initializer runs. DateTimeFormatter is immutable, so one shared
     * instance can serve all calls.
     */
    private static final DateTimeFormatter ISO_UTC_MILLIS_FORMATTER = DateTimeFormatter.ofPattern(ISO_UTC_MILLIS_FORMAT);

    public static String formatUtcIso(final long epochMillis) {
        // Always formats in UTC, which the quoted Z in the pattern relies on.
        return formatInstant(ISO_UTC_MILLIS_FORMATTER, epochMillis, true);
    }

    static String formatInstant(final String pattern,
                                final TemporalAccessor instant,
                                final boolean utc) {
        // Builds a new formatter from the pattern on every call, so an invalid pattern throws
        // IllegalArgumentException at call time and not at class load.
        return formatInstant(DateTimeFormatter.ofPattern(pattern), instant, utc);
    }

    static String formatInstant(final String pattern,
                                final Instant instant,
                                final double offset) {
        return formatInstant(DateTimeFormatter.ofPattern(pattern), instant, offset);
    }

    static String formatInstant(final String pattern, final Instant instant, final TimeZone zone) {
        return formatInstant(DateTimeFormatter.ofPattern(pattern), instant, zone);
    }

    static String formatInstant(final String pattern,
                                final Instant instant,
                                final ZoneOffset zone) {
        return formatInstant(DateTimeFormatter.ofPattern(pattern), instant, zone);
    }

    public static String formatInstant(final String pattern, final long instant) {
        // With no zone argument, utc is false, so the JVM default zone is used.
        return formatInstant(pattern, Instant.ofEpochMilli(instant), false);
    }

    public static String formatInstant(final String pattern,
                                       final long instant,
                                       final boolean utc) {
        return formatInstant(pattern, Instant.ofEpochMilli(instant), utc);
    }

    public static String formatInstant(final String pattern,
                                       final long instant,
                                       final double offset) {
        return formatInstant(pattern, Instant.ofEpochMilli(instant), offset);
    }

    public static String formatInstant(final String pattern,
                                       final long instant,
                                       final TimeZone zone) {
        return formatInstant(pattern, Instant.ofEpochMilli(instant), zone);
    }

    public static String formatInstant(final String pattern,
                                       final long instant,
                                       final ZoneOffset zone) {
        return formatInstant(pattern, Instant.ofEpochMilli(instant), zone);
    }

    /**
     * Method to format an instant with a provided date offset
     */
    public static String formatInstantDateOnlyWithOffset(final long instant,
                                                         final double offset) {
        // The offset is applied before the date is taken, so near midnight the printed day depends
        // on it: an instant at 23:00 UTC prints the next day for offset 2.0.
        return DateTimeFormatter.ofPattern(DATE_FORMAT)
                                .format(Instant.ofEpochMilli(instant).atOffset(offsetToZoneOffset(offset)));
    }

    public static String formatInstantForAsciiDataWriter(final long instant) {
        // Two-digit year in the system zone; the Timestamp variant below prints a four-digit year,
        // also in the system zone.
        return formatInstant(TWO_DIGIT_YEAR_THROUGH_SECONDS, instant);
    }

    public static String formatInstantForAsciiDataWriterTimestamp(final long instant) {
        return formatInstant(FOUR_DIGIT_YEAR_THROUGH_SECONDS, instant);
    }

    public static String formatInstantForCalibrationCertificate(final long instant) {
        return formatInstant(DATE_FORMAT, instant);
    }

    public static String formatInstantForCalibrationCoefficientsUI(final long instant) {
        // Coefficient UI times are shown in UTC.
        return formatInstant(DATETIME_FORMAT, instant, true);
    }

    public static String formatInstantForCalibrationKFctorUI(final long instant) {
        return formatInstant(DATE_FORMAT, instant, true);
    }

    public static String formatInstantForCalibrationSeriesName(final long instant) {
        // Uses the system zone for the date, unlike the UTC calibration UI formatters above.
        return formatInstant(DATE_FORMAT, instant, false);
    }

    public static String formatInstantForDeploymenScheduleTooltip(final long instant) {
        return formatInstant(DATETIME_FORMAT, instant);
    }

    public static String formatInstantForExcel(final long instant) {
        // Slash-separated date in the system zone; formatInstantForSignature prints the same
        // pattern with the same zone choice.
        return formatInstant("yyyy/MM/dd", instant);
    }

    public static String formatInstantForExcelTimestamp(final long instant) {
        // Day-first with milliseconds, formatted in UTC.
        return formatInstant(getExcelTimestampFormat(), instant, true);
    }

    public static String formatInstantForFilename() {
        return formatInstantForFilename(Instant.now());
    }

    public static String formatInstantForFilename(final TemporalAccessor instant) {
        // Minute-resolution stamp with an underscore between date and time, passed to the boolean
        // overload with utc false.
        return formatInstant("yyyyMMdd_HHmm", instant, false);
    }

    public static String formatInstantForFilename(final long instant) {
        return formatInstantForFilename(Instant.ofEpochMilli(instant));
    }

    public static String formatInstantForFilename(final long instant, final double offset) {
        return formatInstantForFilename(Instant.ofEpochMilli(instant)
                                               .atOffset(offsetToZoneOffset(offset)));
    }

    public static String formatInstantForFileWriter(final long instant) {
        // File writer stamps are in UTC, while formatInstantForHEM and
        // formatInstantForHistoryEntry format the same pattern in the system zone.
        return formatInstant(FOUR_DIGIT_YEAR_THROUGH_SECONDS, instant, true);
    }

    public static String formatInstantForHEM(final long instant) {
        return formatInstant(FOUR_DIGIT_YEAR_THROUGH_SECONDS, instant);
    }

    public static String formatInstantForHexWriter(final long instant) {
        // Two-digit year in UTC; formatInstantForLegacyFile uses the same pattern in the system
        // zone.
        return formatInstant(TWO_DIGIT_YEAR_THROUGH_SECONDS, instant, true);
    }

    public static String formatInstantForHexWriterTimestamp(final long instant) {
        return formatInstant(FOUR_DIGIT_YEAR_THROUGH_SECONDS, instant, true);
    }

    public static String formatInstantForHistoryEntry(final long instant) {
        return formatInstant(FOUR_DIGIT_YEAR_THROUGH_SECONDS, instant);
    }

    public static String formatInstantForISO(final long time) {
        // ISO_INSTANT always ends in Z and prints fractional seconds only when they are non-zero,
        // in groups of three digits.
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(time)
                                                           .atZone(ZoneOffset.UTC));
    }

    public static String formatInstantForISOSystemOffset(final long instant) {
        // Adds the system zone's numeric offset at that instant, such as +02:00; a fraction is
        // printed only when it is non-zero.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(instant)
                                                                    .atZone(ZoneId.systemDefault()));
    }

    public static String formatInstantForJson(final long instant) {
        return formatInstant(DateTimeFormatter.ISO_INSTANT, instant, true);
    }

    public static String formatInstantForJsonDeployment(final long instant, final boolean utc) {
        // The utc flag picks UTC or the system zone for the compact instrument stamp.
        return formatInstant(INSTRUMENT_TIME_FORMAT, instant, utc);
    }

    public static String formatInstantForLegacyFile(final long instant) {
        return formatInstant(TWO_DIGIT_YEAR_THROUGH_SECONDS, instant, false);
    }

    public static String formatInstantForLogger(final long instant) {
        // Six two-digit fields in the system zone; parseInstantFromLogger reads this layout back,
        // with years fixed to 2000–2099.
        return formatInstant("yyMMddHHmmss", instant);
    }
    
    public static String formatInstantForLogger(final long instant, boolean utc) {
        return formatInstant("yyMMddHHmmss", instant, utc);
    }

    public static String formatInstantForLogger2(final long instant) {
        // UTC instrument stamp, readable back by parseInstantFromLogger2 and
        // convertRBRLogger2StringToDate.
        return formatInstant(INSTRUMENT_TIME_FORMAT, instant, true);
    }
    
    public static String formatInstantForGen4Instrument(final long instant, final double offsetFromUtc) {
        // Applies the offset in hours to give the logger's wall time in the compact stamp; the
        // offset itself is not printed.
        return formatInstant(INSTRUMENT_TIME_FORMAT, instant, offsetFromUtc);
    }

    public static String formatInstantForLogging() {
        return formatInstantForLogging(Instant.now().toEpochMilli());
    }

    /**
     * Get a formatted string for the given time.
     */
    public static String formatInstantForLogging(final long time) {
        // Gives the same output as formatInstantForISOSystemOffset.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(time)
                                                                    .atZone(ZoneId.systemDefault()));
    }

    public static String formatInstantForMatlab(final boolean millis, final long instant) {
        final String pattern = millis ? DATETIME_MILLIS_FORMAT
                                      : DATETIME_FORMAT;
        // Formatted in UTC; milliseconds are added to the pattern only when requested.
        return formatInstant(pattern, Instant.ofEpochMilli(instant), true);
    }

    public static String formatInstantForMicrosalinometer() {
        return formatInstantForMicrosalinometer(Instant.now().toEpochMilli());
    }

    public static String formatInstantForMicrosalinometer(final long instant) {
        // Space between the date digits and the time digits, in the system zone.
        return formatInstant("yyyyMMdd HHmmss", instant);
    }

    public static String formatInstantForParameterCheck(final long instant) {
        return formatInstant(DATE_FORMAT, instant);
    }

    public static String formatInstantForPhysicalL2(final long instant) {
        // Locale.ENGLISH fixes the month abbreviation text, so the output does not depend on the
        // machine's language.
        return formatInstant(DateTimeFormatter.ofPattern("yyyy/MMM/dd HH:mm:ss", Locale.ENGLISH),
                             instant,
                             false);
    }

    public static String formatInstantByGeneration(final boolean isGen4,
                                                   final long instant,
                                                   final double offset) {
        // Gen4 output prints the offset-adjusted wall time with milliseconds and no offset suffix;
        // other generations add the suffix through formatInstantWithMillisecondAndOffset.
        return isGen4 ? formatInstant(DATETIME_MILLIS_FORMAT, instant, offset)
                                : TimeUtils.formatInstantWithMillisecondAndOffset(instant, offset);
    }

    public static String formatInstantForRskOverview(final long instant, final double offset) {
        // Second-resolution wall time for the given offset, with no offset suffix.
        return DateTimeFormatter.ofPattern(DATETIME_FORMAT)
                                .format(Instant.ofEpochMilli(instant)
                                               .atOffset(offsetToZoneOffset(offset)));
    }

    public static String formatInstantForRText(final long instant) {
        // Offset 0.0 selects the double overload, so the text is in UTC.
        return formatInstantForRText(instant, 0.0);
    }

    public static String formatInstantForRText(final long instant, final double offset) {
        // English month abbreviation with milliseconds; the double overload truncates the offset
        // in hours to whole seconds.
        return formatInstant(DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS",
                                                         Locale.ENGLISH),
                             instant,
                             offset);
    }

    public static String formatInstantForRTextTimestamp(final long instant) {
        return formatInstantForRTextTimestamp(instant, 0.0);
    }

    public static String formatInstantForRTextTimestamp(final long instant, final double offset) {
        return formatInstant("yyyy-MM-dd HH:mm:ss.SSS", instant, offset);
    }

    public static String formatInstantForSignature(final long instant) {
        return formatInstant("yyyy/MM/dd", instant, false);
    }

    public static String formatInstantForUsage(final long loggingEndTime) {
        // English day and month names, formatted in UTC.
        return formatInstant(DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss z yyyy",
                                                         Locale.ENGLISH),
                             loggingEndTime,
                             true);
    }

    public static String formatInstantForUTC(final long instant) {
        // Offset 0.0 takes the branch of formatInstantWithOffset that appends a literal Z.
        return formatInstantWithOffset(instant, 0.0);
    }

    public static String formatInstantToIsoDateTime(final long instant) {
        // The override zone is an offset and not a region, so the output ends in Z with no
        // bracketed region id.
        return formatInstant(DateTimeFormatter.ISO_DATE_TIME, instant, true);
    }

    public static String formatInstantWithMillisecondAndOffset(final long instant,
                                                               final double offset) {
        // ZZZZZ prints the offset with a colon, such as +05:30, and prints Z when the offset is
        // zero.
        return DateTimeFormatter.ofPattern(DATETIME_FORMAT + ".SSSZZZZZ")
                                .format(Instant.ofEpochMilli(instant)
                                               .atOffset(offsetToZoneOffset(offset)));
    }

    public static String formatInstantWithOffset(final long instant, final double offset) {
        // A zero offset uses the plain pattern and appends Z by hand; any other offset prints a
        // suffix such as +05:30 or -03:30 through XXXXX.
        return DateTimeFormatter.ofPattern(DATETIME_FORMAT + (offset == 0.0 ? "" : "XXXXX"))
                                .format(Instant.ofEpochMilli(instant)
                                               .atOffset(offsetToZoneOffset(offset)))
               + (offset == 0.0 ? "Z" : "");
    }

    public static String formatMillisYearsToMinutes(final long millis) {
        // Twelve-digit UTC stamp down to minutes.
        return formatInstant(YEAR_TO_MINUTES_FORMAT, millis, true);
    }

    public static String formatOffsetInstantForISOOffset(final long instant, final double offset) {
        // Seconds are truncated first, so the ISO text never carries a fractional part.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(instant)
                                                                    .truncatedTo(ChronoUnit.SECONDS)
                                                                    .atOffset(offsetToZoneOffset(offset)));
    }

    /**
     * Formats string for display in the UI
     * 
     * Specifically, this implementation is for displaying the duration with the
     * format: dd HH:mm:ss
     * 
     * @param instant
     *        number of milliseconds
     * 
     * @return returns time in string form formatted as:
     *         days hours:minutes:seconds
     */
    public static String formatTimeForValveDuration(final long instant) {
        // calculations to convert milliseconds to days, hours, minutes, seconds
        long timeRemaining = instant;
        // Splits the milliseconds into days, hours, minutes and seconds by repeated integer
        // division and subtraction; leftover milliseconds are dropped.
        final long days = (timeRemaining / 1000 / 60 / 60 / 24);
        timeRemaining -= (days * 24 * 60 * 60 * 1000);
        final long hours = (timeRemaining / 1000 / 60 / 60);
        timeRemaining -= (hours * 60 * 60 * 1000);
        final long minutes = (timeRemaining / 1000 / 60);
        timeRemaining -= (minutes * 60 * 1000);
        final long seconds = (timeRemaining / 1000);

        // Example: 90,061,999 ms gives 01 01:01:01. Days are not capped, so 100 days prints three
        // digits.
        return String.format("%02d %02d:%02d:%02d", days, hours, minutes, seconds);
    }

    public static long getCalibrationExpirationTime(final long initial, final int months) {
        // Goes through adjustTimeByMonths, so months are added on the UTC calendar and
        // end-of-month clamping applies.
        return TimeUtils.adjustTimeByMonths(initial, months);
    }

    /** Get current time in millis. */
    public static long getCurrentTimeInMilli() {
        return Instant.now().toEpochMilli();
    }

    public static long getCurrentTimeInSecond() {
        return Instant.now().getEpochSecond();
    }

    public static long getCurrentTimeTruncatedToHour() {
        // Truncation is on the UTC timeline, so this is the start of the current UTC hour; with a
        // half-hour system offset it differs from the start of the local hour.
        return Instant.now().truncatedTo(ChronoUnit.HOURS).toEpochMilli();
    }

    public static Date getDateForExcel(final long instant, final double offset) {
        // The offset in hours goes through offsetToZoneOffset, so anything finer than whole
        // minutes is lost before the conversion to milliseconds.
        final long dataOffset = offsetToZoneOffset(offset).getTotalSeconds() * 1000l;
        return getDateForExcelWithZoneOffset(instant, dataOffset);
    }

    public static Date getDateForExcelWithOffsets(final long instant,
                                                  final long loggerOffsetInMill,
                                                  final long systemOffset) {
        // Shifts the instant by the logger offset minus the system offset, so a Date shown in the
        // system zone reads the logger's wall clock. Example: logger +2 h and system +1 h give
        // instant + 3,600,000 ms.
        return new Date(instant + loggerOffsetInMill - systemOffset);
    }

    public static Date getDateForExcelWithZoneOffset(final long instant, final long loggerOffsetInMill) {
        // The system offset is taken at the given instant, so it reflects daylight saving at that
        // date and not today's offset.
        final long systemOffset = getSystemOffsetFromUTCAtInstant(instant);
        return getDateForExcelWithOffsets(instant, loggerOffsetInMill, systemOffset);
    }

    public static String getDateFormat() {
        return DATE_FORMAT;
    }

    public static String getDateTime(final long instant,
                                     final boolean withMillis,
                                     final boolean zulu) {
        // zulu is passed as the utc flag, and the formatter is rebuilt on each call.
        return formatInstant(getDateTimeFormatter(withMillis), instant, zulu);
    }

    public static String getDateTimeFormat() {
        return getDateTimeFormat(false);
    }

    public static String getDateTimeFormat(final boolean withMillis) {
        return withMillis ? DATETIME_MILLIS_FORMAT : DATETIME_FORMAT;
    }

    public static DateTimeFormatter getDateTimeFormatter(final boolean withMillis) {
        return DateTimeFormatter.ofPattern(getDateTimeFormat(withMillis));
    }

    public static long getDefaultCalibrationExpirationTime() {
        // Three months after MIN_LOGGER_TIME, through the long overload.
        return getDefaultCalibrationExpirationTime(getMinimumLoggerTime());
    }

    public static long getDefaultCalibrationExpirationTime(final long initial) {
        // A fixed three-month interval, added on the UTC calendar.
        return getCalibrationExpirationTime(initial, 3);
    }

    public static long getDurationHour(final long duration) {
        // Keeps the sign and does not wrap at 24, unlike the other getDuration helpers, which use
        // the absolute value.
        return duration / ONE_HOUR;
    }

    public static long getDurationMillisecond(final long duration) {
        // The absolute value is taken first, so -1,250 ms gives 250.
        return Math.abs(duration) % 1000;
    }

    public static long getDurationMinute(final long duration) {
        // Minutes within the hour, from the absolute duration: 3,723,456 ms gives 2.
        return Math.abs(duration) % ONE_HOUR / 60000;
    }

    public static long getDurationSecond(final long duration) {
        // Seconds within the minute, from the absolute duration: 3,723,456 ms gives 3.
        return Math.abs(duration) % 60000 / 1000;
    }

    public static String getExcelTimestampFormat() {
        return DAY_FIRST_THROUGH_MILLISECONDS;
    }

    public static long getMaximumLoggerTime() {
        return MAX_LOGGER_TIME;
    }

    /**
     * Get the maximum logger time adjusted for the timezone offset in hours.
     */
    public static long getMaximumLoggerTimeForTimezone(final double offset) {
        // Subtracts the offset from MAX_LOGGER_TIME: offset 2.0 gives a value 7,200,000 ms lower.
        return loggerToEpoch(TimeUtils.getMaximumLoggerTime(), offset);
    }
    public static long getMillisToNextSecond() {
    	// The result is between 1 and 1000; exactly on a second boundary it returns a full 1000
    	// and not 0.
    	return 1000 - (Instant.now().getNano() / 1000000);
    }

    public static long getMinimumLoggerTime() {
        return MIN_LOGGER_TIME;
    }

    /**
     * Get the minimum logger time adjusted for the timezone offset.
     */
    public static long getMinimumLoggerTimeForTimezone(final double offset) {
        // Subtracts the offset, so a positive offset gives an epoch time earlier than
        // MIN_LOGGER_TIME.
        return loggerToEpoch(TimeUtils.getMinimumLoggerTime(), offset);
    }
    
    public static long getMinutesInMillis(final long minutes) {
        // Minutes multiplied by 60,000.
        return minutes * ChronoUnit.MINUTES.getDuration().toMillis();
    }

    public static long getNearestDayCycle(final long instantMillis) {
        // Instant truncation works in UTC, so this is the next UTC midnight strictly after the
        // instant; an instant exactly at midnight gives the following midnight.
        return Instant.ofEpochMilli(instantMillis)
                      .truncatedTo(ChronoUnit.DAYS)
                      .plus(1l, ChronoUnit.DAYS)
                      .toEpochMilli();
    }

    public static long getNearestEndOfDay(final long instantMillis) {
        // The last whole second of the UTC day that contains the instant, 23:59:59.000 UTC.
        return Instant.ofEpochMilli(instantMillis)
                      .truncatedTo(ChronoUnit.DAYS)
                      .plus(1l, ChronoUnit.DAYS)
                      .minus(1l, ChronoUnit.SECONDS)
                      .toEpochMilli();
    }

    public static long getNearestHourCycle(final long instantMillis) {
        return Instant.ofEpochMilli(instantMillis)
                      .truncatedTo(ChronoUnit.HOURS)
                      .plus(1l, ChronoUnit.HOURS)
                      .toEpochMilli();
    }

    public static long getNearestMonthCycle(final long instantMillis) {
        final Instant instant = Instant.ofEpochMilli(instantMillis);
        // The day-of-month is reset to 1 before adding a month, so short months cannot shift the
        // result; the outcome is 00:00 UTC on the first of the next month.
        final LocalDate ld = LocalDateTime.ofInstant(instant, ZoneOffset.UTC).toLocalDate();
        final LocalDate firstOfMonth = ld.withDayOfMonth(1).plusMonths(1);

        return firstOfMonth.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    public static double getNearestOffset(final long offsetInMillis) {
        // Starting from 0 means that if no offset is closer, or the list is empty, the result
        // stays at UTC.
        int finalOffset = 0;
        // The millisecond input is truncated to whole seconds to match the zone offsets.
        final int value = (int)(offsetInMillis / 1000);
        // getValidTimeOffsets rebuilds the list from every zone id on each call.
        for (final Integer offset : getValidTimeOffsets()) {
            // The list is sorted ascending and <= lets a later candidate win a tie, so a value
            // exactly halfway between two offsets picks the higher one.
            if (Math.abs(value - offset) <= Math.abs(value - finalOffset)) {
                finalOffset = offset;
            }
        }
        // Converts seconds to hours: 19,800 gives 5.5.
        return finalOffset / 60.0 / 60.0;
    }

    public static long getNearestTenMinuteCycle(final long instantMillis) {
        final Instant instant = Instant.ofEpochMilli(instantMillis);
        final LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);

        // Minute of the hour in UTC, matching the UTC hour truncation below.
        final long minute = ldt.getMinute();

        // Next multiple of ten strictly after the current minute: minute 37 gives 40, minute 30
        // gives 40, and minute 59 gives 60, which rolls into the next hour.
        final long minutesToAddToHour = (minute / 10l + 1) * 10l;

        return instant.truncatedTo(ChronoUnit.HOURS)
                      .plus(minutesToAddToHour, ChronoUnit.MINUTES)
                      .toEpochMilli();
    }

    public static long getNearestThirtyMinuteCycle(final long instantMillis) {
        final Instant instant = Instant.ofEpochMilli(instantMillis);
        final LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);

        final long minute = ldt.getMinute();

        // Minutes 0 to 30 map to :30 of the current hour and minutes 31 to 59 map to the top of
        // the next hour; seconds are ignored.
        final long minutesToAddToHour = minute > 30l ? 60 : 30;

        return instant.truncatedTo(ChronoUnit.HOURS)
                      .plus(minutesToAddToHour, ChronoUnit.MINUTES)
                      .toEpochMilli();
    }

    public static long getNearestTwelveHourCycle(final long instantMillis) {
        final Instant instant = Instant.ofEpochMilli(instantMillis);

        // The next UTC midnight or noon strictly after the instant.
        return instant.truncatedTo(ChronoUnit.HALF_DAYS)
                      .plus(1l, ChronoUnit.HALF_DAYS)
                      .toEpochMilli();
    }

    public static long getNearestTwoMinuteCycle(final long instantMillis) {
        final Instant instant = Instant.ofEpochMilli(instantMillis);
        final LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);

        final long minute = ldt.getMinute();

        // The next even minute after the current one: 37 gives 38 and 58 gives 60.
        final long minutesToAddToHour = (minute / 2l + 1) * 2l;

        return instant.truncatedTo(ChronoUnit.HOURS)
                      .plus(minutesToAddToHour, ChronoUnit.MINUTES)
                      .toEpochMilli();
    }

    public static long getNearestWeekCycle(final long instantMillis) {
        final Instant instant = Instant.ofEpochMilli(instantMillis);
        final LocalDate ld = LocalDateTime.ofInstant(instant, ZoneOffset.UTC).toLocalDate();

        // ISO days run from Monday = 1 to Sunday = 7, so this counts days since Monday: 0 for
        // Monday and 6 for Sunday.
        final int dayOfWeek = ld.getDayOfWeek().getValue() - 1;

        // Goes back to Monday 00:00 UTC of the current week, then forward seven days, giving the
        // next Monday; a Monday input returns the following Monday.
        return instant.truncatedTo(ChronoUnit.DAYS)
                      .minus(dayOfWeek, ChronoUnit.DAYS)
                      .plus(7l, ChronoUnit.DAYS)
                      .toEpochMilli();
    }

    public static long getNextMinute(final long threshold) {
        // Adding a full minute before truncating makes the result the first minute boundary
        // strictly later than now + threshold, and at most 60 s past it.
        final Instant instant = Instant.now().plusMillis(threshold).plus(1L, ChronoUnit.MINUTES);
        return instant.truncatedTo(ChronoUnit.MINUTES).toEpochMilli();
    }

    public static long getNextSecond(final long threshold) {
        // Same rule at one-second resolution.
        final Instant instant = Instant.now().plusMillis(threshold).plus(1L, ChronoUnit.SECONDS);
        return instant.truncatedTo(ChronoUnit.SECONDS).toEpochMilli();
    }

    public static double getOffsetFromUTC(final boolean utc) {
    	// The system offset at the current moment, in hours; 0.0 whenever utc is true.
    	return utc ? 0.0 : (getTimeZoneOffsetInMillis() / 3600000.0);
    }

    public static long getParseSwitchDate() {
        // A fixed UTC midnight in epoch milliseconds, from PARSE_SWITCH_DATE.
        return PARSE_SWITCH_DATE;
    }

    /**
     * Method to set end time for Pcal calibration. Currently set as one day
     * from start time.
     */
    public static long getPcalCalibrationEndTime(final long startInEpochMilli) {
        // One exact 24-hour day after the start.
        return Instant.ofEpochMilli(startInEpochMilli).plus(1, ChronoUnit.DAYS).toEpochMilli();
    }

    /** converts the given date to second from logger epoch value. */
    public static long getSecondsSinceLoggerEpoch(final long date) {
        // Integer division truncates toward zero, so times before MIN_LOGGER_TIME give counts of
        // zero or less.
        return (date - MIN_LOGGER_TIME) / 1000;
    }

    public static long getStartOfDay() {
        // Midnight UTC of the current UTC day, not local midnight.
        return Instant.now().truncatedTo(ChronoUnit.DAYS).toEpochMilli();
    }

    public static int getSystemOffsetFromUTC() {
        // Returns seconds, unlike the millisecond-based offset helpers in this class.
        return ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds();
    }

    /**
     * Get system time offset from UTC. This differs from
     * getTimeZoneOffsetInMillis() in that it finds or anticipates DST when
     * appropriate, relative to a specific date.
     */
    public static long getSystemOffsetFromUTCAtInstant(final long instant) {
        final ZoneId z = ZoneId.systemDefault();
        final Instant i = Instant.ofEpochMilli(instant);
        // The offset in force at that instant in the system zone, converted from seconds to
        // milliseconds; summer and winter instants can give different values.
        return (i.atZone(z).getOffset().getTotalSeconds()) * 1000l;
    }

    /**
     * Method to set end time for Tcal calibration. Currently set as two days
     * from start time.
     */
    public static long getTcalCalibrationEndTime(final long start) {
        // Two exact 24-hour days after the start.
        return Instant.ofEpochMilli(start).plus(2, ChronoUnit.DAYS).toEpochMilli();
    }

    public static String getTimeEstimateString(final int seconds) {
        // Up to 60 seconds is reported in seconds; above that, minutes are rounded up, so 61 s and
        // 120 s both give 2.
        if (seconds <= 60) {
            return String.format(Messages.TimeUtils_SECONDS, seconds);
        } else {
            return String.format(Messages.TimeUtils_MINUTES, (int)Math.ceil(seconds / 60.0));
        }
    }

    public static String getTimeFormat() {
        return getTimeFormat(false);
    }

    public static String getTimeFormat(final boolean withMillis) {
        return withMillis ? TIME_MILLIS_FORMAT : TIME_FORMAT;
    }

	public static TimeZone getTimeZone(final Double offsetFromUTC) {
		
		// Unboxing a null offsetFromUTC throws NullPointerException; offsetToZoneOffset truncates
		// the offset toward zero to whole hours and minutes.
		return TimeZone.getTimeZone(offsetToZoneOffset(offsetFromUTC).normalized());
	}

    public static double getTimeZoneOffsetInHours() {
        // Current system offset in hours: 19,800,000 ms gives 5.5.
        return getTimeZoneOffsetInMillis() / 3600000.0d;
    }

    public static long getTimeZoneOffsetInMillis() {
        return ZonedDateTime.now().getOffset().getTotalSeconds() * 1000L;
    }

    public static long getTimeZoneOffsetInMillis(final long time) {
        // Uses the offset at the given time rather than now, so daylight saving at that date is
        // applied.
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault())
                             .getOffset()
                             .getTotalSeconds()
               * 1000L;
    }

    public static String getUTCOffsetString(final double offset) {
        // Prints the whole hours with their sign, then the minutes from the size of the fraction:
        // 5.5 gives UTC+5:30 and -3.5 gives UTC-3:30.
        return String.format("UTC%+d:%02d",
                             (long)offset,
                             (long)(60 * Math.abs(offset - (long)offset)));
    }

    /**
     * Determines the possible valid time offsets in seconds
     */
    static List<Integer> getValidTimeOffsets() {

        // Distinct offsets in seconds, collected in insertion order and then sorted ascending.
        final List<Integer> zones = new ArrayList<>();
        // The current local date-time is placed in each zone, so the offsets follow the
        // daylight-saving rules in force now and can change across the year.
        final LocalDateTime dt = LocalDateTime.now();

        // Copied into a list so it can be sorted; the final order comes from sorting the offsets.
        final List<String> list = new ArrayList<>(ZoneId.getAvailableZoneIds());

        Collections.sort(list);

        for (final String s : list) {
            final ZoneId zone = ZoneId.of(s);
            final ZonedDateTime zdt = dt.atZone(zone);
            final ZoneOffset offset = zdt.getOffset();

            // Skips duplicates, since many zones share each offset.
            if (!zones.contains(offset.getTotalSeconds())) {
                zones.add(offset.getTotalSeconds());
            }
        }

        Collections.sort(zones);

        return zones;
    }

    /** get a calendar representing the specific time. */
    public static Calendar instantToCalendar(final long instant) {
        // A calendar in the system default zone, set to the instant.
        return GregorianCalendar.from(ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant),
                                                              ZoneId.systemDefault()));
    }

    public static boolean isCalibrationExpired(final long initial, final int interval) {
        // An interval of 0 months means the calibration never expires.
        if (interval != 0) {
            // Expired only when the expiry instant is strictly before now.
            return (getCalibrationExpirationTime(initial, interval)) < Instant.now().toEpochMilli();
        }
        return false;
    }

    /**
     * Checks to see if Instrument and local PC times are in sync.
     */
    public static boolean isInstantWithinSyncWindow(final long time) {
        // An inclusive five-minute window on either side of now; now is read twice, so the two
        // bounds can differ by the time between the two calls.
        if ((time >= Instant.now().minus(Duration.ofMinutes(5)).toEpochMilli()) && (time <= Instant.now()
                                                                                                  .plus(Duration.ofMinutes(5))
                                                                                                  .toEpochMilli())) {
            return true;
        }
        return false;
    }

    public static boolean isUnsetInstrumentClock(final long time) {
        // Strict comparison, so a time exactly at the limit counts as set.
        if (time < UNSET_CLOCK_LIMIT) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the offset is a valid value
     */
    public static boolean isValidOffset(final double offset) {
        // Only the range is checked, not membership: any offset between the smallest and largest
        // whole-hour offsets passes, including fractions such as 5.3.
        if ((Collections.min(VALID_TIME_OFFSETS_IN_HOURS) <= offset)
            && (Collections.max(VALID_TIME_OFFSETS_IN_HOURS) >= offset)) {
            return true;
        }
        return false;
    }

    /** Method to convert provided logger time to epoch time. */
    public static long loggerToEpoch(final long time, final double offsetInHours) {
        // Inverse of epochToLogger: subtracts offsetInHours converted to milliseconds with
        // rounding.
        return time - Math.round(offsetInHours * 3600 * 1000);
    }

    public static long loggerToEpoch(final long time, final int offsetInMillies) {
        // Here the offset is already in milliseconds. An int argument selects this overload over
        // the double one, so an hour count must be passed as a double.
        return time - offsetInMillies;
    }

    public static String offsetMillisToPrettyString(final long offset) {
        final StringBuilder sb = new StringBuilder();

        // The sign is dropped; only the magnitude is printed.
        Duration duration = Duration.ofMillis(Math.abs(offset));

        // Each unit is printed only when it is non-zero and is then removed, so 3,600,000 gives
        // "1h " with a trailing space and 0 gives an empty string.
        final long days = duration.toDays();
        if (days > 0) {
            sb.append(days).append("d ");
            duration = duration.minusDays(days);
        }
        final long hours = duration.toHours();
        if (hours > 0) {
            sb.append(hours).append("h ");
            duration = duration.minusHours(hours);
        }
        final long minutes = duration.toMinutes();
        if (minutes > 0) {
            sb.append(minutes).append("m ");
            duration = duration.minusMinutes(minutes);
        }

        // A sub-second remainder is shown as a decimal of seconds when whole seconds exist, and as
        // ms otherwise: 500 gives 500ms and 90,061,005 gives 1d 1h 1m 1.005s.
        final long seconds = duration.getSeconds();
        if (seconds > 0) {
            sb.append(seconds);
            duration = duration.minusSeconds(seconds);
            final long millis = duration.toMillis();
            if (millis > 0) {
                // The milliseconds are zero-padded to three digits, so 1,005 ms prints "1.005s".
                sb.append(".").append(String.format("%03d", millis));
            }
            sb.append("s");
        } else {
            final long millis = duration.toMillis();
            if (millis > 0) {
                sb.append(millis).append("ms");
            }
        }

        return sb.toString();
    }

    /** converts from time offset to ZoneOffset. */
    public static ZoneOffset offsetToZoneOffset(final double offset) {
        // Hours and minutes are each truncated toward zero, so both keep the same sign, as
        // ZoneOffset requires: 5.75 gives +05:45 and -9.5 gives -09:30.
        return ZoneOffset.ofHoursMinutes((int)offset, (int)((offset - (int)offset) * 60));
    }
    
    public static long offsetToZoneOffsetInMilliSeconds(final double offset) {
        // Goes through ZoneOffset, so anything finer than whole minutes is dropped: 5.5 gives
        // 19,800,000.
        return (offsetToZoneOffset(offset).getTotalSeconds()) * 1000L;
    }

    public static long parseDuration(final String input) {
        // Colons and dots are both separators, so h:m:s.ms and h.m.s forms split the same way.
        final String[] tokens = input.split("[:.]");

        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        long milliseconds = 0;

        // Three or more tokens are hours, minutes, seconds and optional milliseconds; the
        // millisecond token is a plain count, so .5 means 5 ms.
        if (tokens.length >= 3) {
            hours = Long.parseLong(tokens[0]);
            minutes = Long.parseLong(tokens[1]);
            seconds = Long.parseLong(tokens[2]);
            if (tokens.length >= 4) {
                milliseconds = Long.parseLong(tokens[3]);
            }
        } else if (tokens.length >= 2) {
            // Two tokens are minutes and seconds.
            minutes = Long.parseLong(tokens[0]);
            seconds = Long.parseLong(tokens[1]);
        } else if (tokens.length >= 1) {
            // A single token is read by fixed width: six or more digits as hhmmss and four or five
            // as mmss. Fewer than four characters, including an empty string, leave the result at
            // 0.
            if (input.length() >= 6) {
                hours = Long.parseLong(input.substring(0, 2));
                minutes = Long.parseLong(input.substring(2, 4));
                seconds = Long.parseLong(input.substring(4, 6));

            } else if (input.length() >= 4) {
                minutes = Long.parseLong(input.substring(0, 2));
                seconds = Long.parseLong(input.substring(2, 4));
            }
        }

        // Example: 01:02:03.456 gives 456 + 1000 * (3 + 60 * (2 + 60 * 1)) = 3,723,456 ms, and
        // 010203 gives 3,723,000.
        return milliseconds + (1000 * (seconds + (60 * (minutes + (60 * hours)))));
    }

    public static long parseDurationFromLogger2(final String str) {
        // Passes the string unchanged to parseDuration.
        return parseDuration(str);
    }

    static long parseInstant(final String pattern, final String input) {
        // Parsed in the system default zone; the pattern must supply enough fields to fix an
        // instant.
        return Instant.from(DateTimeFormatter.ofPattern(pattern)
                                             .withZone(ZoneId.systemDefault())
                                             .parse(input))
                      .toEpochMilli();
    }

    /**
     * ZonedDateTime.parse expects ISO text that includes an offset; whitespace around the input is
     * trimmed first.
     */
    public static long parseInstantFromCalibrationCSV(final String input) {
        // convenience method to Handle (CSV) date/time columns,
        return ZonedDateTime.parse(input.trim()).toInstant().toEpochMilli();
    }

    public static long parseInstantFromFileDescription(final String input) {
        // Reads the compact instrument stamp in the system zone, unlike the UTC logger2 parsers.
        return parseInstant(INSTRUMENT_TIME_FORMAT, input);
    }

    public static long parseInstantFromHEM(final String input) {
        // Reads fixed character positions for a yyyy?MM?dd?HH?mm?ss layout, so any single
        // separator character works and text after position 19 is ignored; the time is taken in
        // the system zone.
        return ZonedDateTime.of(Integer.parseInt(input.substring(0, 4)),
                                Integer.parseInt(input.substring(5, 7)),
                                Integer.parseInt(input.substring(8, 10)),
                                Integer.parseInt(input.substring(11, 13)),
                                Integer.parseInt(input.substring(14, 16)),
                                Integer.parseInt(input.substring(17, 19)),
                                0,
                                ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli();
    }

    public static long parseInstantFromLegacyFile(final String input) {
        // UTC parse with a two-digit year, which maps to 2000–2099.
        return parseUTCInstant(TWO_DIGIT_YEAR_THROUGH_SECONDS, input);
    }

    public static long parseInstantFromLogger(final String str, final boolean utc) {
        // Fixed-position yyMMddHHmmss with the century forced to 2000; utc picks UTC or the system
        // zone.
        return ZonedDateTime.of(2000 + Integer.parseInt(str.substring(0, 2)),
                                Integer.parseInt(str.substring(2, 4)),
                                Integer.parseInt(str.substring(4, 6)),
                                Integer.parseInt(str.substring(6, 8)),
                                Integer.parseInt(str.substring(8, 10)),
                                Integer.parseInt(str.substring(10, 12)),
                                0,
                                utc ? ZoneOffset.UTC : ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli();
    }

    public static long parseInstantFromLogger2(final String input) {
        // Spaces, slashes, colons and hyphens are removed first, so text in the yyyy-MM-dd
        // HH:mm:ss.SSS layout collapses to the compact form. The bracketed .SSS makes milliseconds
        // optional, and the result is parsed as UTC.
        return Instant.from(DateTimeFormatter.ofPattern(INSTRUMENT_TIME_FORMAT + "[.SSS]")
                                             .withZone(ZoneOffset.UTC)
                                             .parse(input.replaceAll("[ /:-]", "")))
                      .toEpochMilli();
    }

    public static long parseInstantFromGen4Utc(final String input) {
        // Expects ISO-8601 instant text in the form Instant.parse accepts.
        return Instant.parse(input).toEpochMilli();
    }

    public static long parseInstantFromLogger2(final String time, final double offsetInHours) {
        // Reads the logger's wall time as UTC, then removes the offset to get the true epoch time.
        return loggerToEpoch(parseInstantFromLogger2(time), offsetInHours);
    }

    public static long parseInstantFromLogger2Raw(final String input) {
        // Same parse as parseInstantFromLogger2(String).
        return Instant.from(DateTimeFormatter.ofPattern(INSTRUMENT_TIME_FORMAT + "[.SSS]")
                                             .withZone(ZoneOffset.UTC)
                                             .parse(input.replaceAll("[ /:-]", "")))
                      .toEpochMilli();
    }

    public static long parseInstantFromPattern(final String pattern, final String input) {
        return parseInstant(pattern, input);
    }

    public static long parseInstantFromPattern(final String pattern,
                                               final String input,
                                               final boolean utc) {
        // Like parseInstant, but with a choice of UTC or the system zone.
        return Instant.from(DateTimeFormatter.ofPattern(pattern)
                                             .withZone(utc ? ZoneOffset.UTC : ZoneId.systemDefault())
                                             .parse(input))
                      .toEpochMilli();
    }

    public static long parseTimestampInstantFromLegacyFile(final String input) {
        // UTC parse of the four-digit-year timestamp.
        return parseUTCInstant(FOUR_DIGIT_YEAR_THROUGH_SECONDS, input);
    }

    static long parseUTCInstant(final String pattern, final String input) {
        // The zone is fixed to UTC.
        return Instant.from(DateTimeFormatter.ofPattern(pattern)
                                             .withZone(ZoneOffset.UTC)
                                             .parse(input))
                      .toEpochMilli();
    }

    public static long toSecondsFloor(final long time) {
        // Integer division truncates toward zero: 1,999 gives 1 and -1,500 gives -1.
        return time / 1000;
    }

    public static long truncateInstantToMinutes(final long instant) {
        // Drops the part below one minute: 125,999 gives 120,000; negative times truncate toward
        // zero.
        return (instant / (60L * 1000L)) * (60L * 1000L);
    }

    public static long truncateInstantToSeconds(final long instant) {
        // Drops the part below one second: 1,999 gives 1,000.
        return (instant / 1000l) * 1000l;
    }

    private static List<Integer> getValidTimeOffsetsInHours() {
        // Integer division truncates toward zero: 19,800 s gives 5 and -12,600 s gives -3.
        return getValidTimeOffsets().stream()
                                    .map(o -> (int)(o / ONE_HOUR_IN_SECONDS))
                                    .collect(Collectors.toList());
    }

    /**
     * This utility is not expected to be constructed
     */
    private TimeUtils() {

    }
}
