package com.jalrivio.ruskin.data.logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

/**
 * Reads external barometer data from a CSV file.
 * <p>
 * Handles common CSV formats where pressure may be in bar, kPa, psi, or dbar.
 * Timestamps are auto-detected as epoch milliseconds, ISO-8601, or
 * yyyy-MM-dd HH:mm:ss format.
 * CSV files can optionally include a header row. If no header row is provided,
 * the first column is treated as the timestamp and the second column as the
 * pressure value. If a header row is provided, the columns can be named
 * "timestamp" or "time" and "pressure" or "value". 
 * The pressure unit can be specified explicitly or inferred from the header.
 * Supported pressure units are dbar (decibar), bar, kPa, and psi.
 * If no unit is specified or inferred, the fromValue() method
 * is used to guess based on magnitude ranges.
 * 
 * <p>
 * Examples:
 * <pre>
 *   timestamp,bar_0
 *   1700000000000,1.013
 * 
 *   time,pressure
 *   2023-11-14 22:00:00,1.013
 * 
 *   datetime,pres000
 *   2023-11-14T22:00:00Z,1.013
 *   2023-11-14T22:00:00+01:00,1.013
 * </pre>
 */
public class CsvBarometerReader {

    public enum PressureUnit {
        DBAR(1.0),
        BAR(10.0),
        KPA(0.1),
        PSI(0.6894757);

        private final double toDecibar;

        PressureUnit(double toDecibar) {
            this.toDecibar = toDecibar;
        }

        public double toDecibar(double value) {
            return value * toDecibar;
        }

        /**
         * Parses pressure unit from a CSV column header name.
         * Examples: "bar_0" → BAR, "pres_kPa" → KPA, "pressure_psi" → PSI.
         * Returns null if no unit can be determined from the name.
         */
        public static PressureUnit fromHeader(String headerName) {
            String lower = headerName.toLowerCase(Locale.ENGLISH);
            // Order matters: dbar is checked before bar, because in a name like "pres_dbar" the
            // token "bar" is preceded by the letter 'd' and would not match on its own anyway, but
            // checking dbar first keeps that case explicit.
            if (containsUnitToken(lower, "kpa")) return KPA;
            if (containsUnitToken(lower, "psi")) return PSI;
            if (containsUnitToken(lower, "dbar")) return DBAR;
            if (containsUnitToken(lower, "bar")) return BAR;
            return null;
        }

        /**
         * Checks if a unit token appears as a standalone word (preceded and followed by a non-letter or the string boundary).
         * This avoids false matches like "rubbar" containing "bar".
         */
        private static boolean containsUnitToken(String text, String token) {
            int idx = 0;
            while ((idx = text.indexOf(token, idx)) != -1) {
                boolean startOk = (idx == 0) || !Character.isLetter(text.charAt(idx - 1));
                int endIdx = idx + token.length();
                boolean endOk = (endIdx == text.length()) || !Character.isLetter(text.charAt(endIdx));
                if (startOk && endOk) return true;
                // Moving on by one character finds overlapping and later occurrences after a match
                // that failed the boundary check.
                idx++;
            }
            return false;
        }

        public static PressureUnit fromValue(double value) {
            double absVal = Math.abs(value);
            // The unit is guessed from a single value, so a reading near a range boundary, or a
            // psi reading below 12, gets the wrong unit. Each range is open at its upper end, so
            // 2.0 counts as DBAR.
            if (absVal < 2.0) {
                // Most likely bar (surface pressure ~1.013 bar)
                return BAR;
            } else if (absVal < 12.0) {
                // Most likely dbar (~10.13 dbar at surface)
                return DBAR;
            } else if (absVal < 20.0) {
                // Most likely psi (~14.7 psi at surface)
                return PSI;
            } else {
                // Very large values: kPa surface pressure (101.325 kPa)
                return KPA;
            }
        }
    }

    private static final Logger LOG = Logger.getLogger(CsvBarometerReader.class);
    private static final int READ_AHEAD_LIMIT = 8192;

    private static final DateTimeFormatter FLEXIBLE_DATETIME = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd")
            .optionalStart().appendLiteral('T').optionalEnd()
            .optionalStart().appendLiteral(' ').optionalEnd()
            .appendPattern("HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalStart().appendOffsetId().optionalEnd()
            .toFormatter(Locale.ENGLISH);

    private CsvBarometerReader() {
    }

    /**
     * Reads a CSV barometer file and returns the data as a BarometerSource.
     *
     * @param filePath path to the CSV file
     * @param hasHeader whether the CSV file has a header row
     * @param pressureUnit the unit of the pressure values (DBAR, BAR, KPA, PSI), or null to auto-detect based on values
     * @return a BarometerSource with data converted to dbar and time normalized to epoch millis
     * @throws BarometerReadException if the file cannot be read or parsed
     */
    public static BarometerReader.BarometerSource read(String filePath, boolean hasHeader, PressureUnit pressureUnit) {
        try (BufferedReader reader = Files.newBufferedReader(Path.of(filePath), StandardCharsets.UTF_8)) {

            CSVFormat format = CSVFormat.DEFAULT.withTrim();
            if (hasHeader) {
                format = format.withHeader().withSkipHeaderRecord().withIgnoreHeaderCase();
            }

            CSVParser parser = format.parse(reader);

            // Column indices — positional (col 0 = time, col 1 = pressure)
            int timeColIdx = 0;
            int pressureColIdx = 1;

            if (hasHeader) {
                // Header mode: find columns by name
                List<String> headerNames = parser.getHeaderNames();
                timeColIdx = findColumn(headerNames, "timestamp", "time", "datetime");
                pressureColIdx = findColumn(headerNames, "pressure", "value", "pres000");
            }

            PressureUnit unit = pressureUnit;

            List<Long> timestamps = new ArrayList<>();
            List<Double> pressures = new ArrayList<>();

            for (CSVRecord record : parser) {
                double rawValue = Double.parseDouble(record.get(pressureColIdx));

                if (unit == null) {
                    // The unit is decided from the first data row only and then used for every row
                    // after it.
                    unit = PressureUnit.fromValue(rawValue);
                    LOG.info("Detected pressure unit: " + unit);
                }

                long epochMs = parseTimestamp(record.get(timeColIdx));
                timestamps.add(epochMs);
                pressures.add(unit.toDecibar(rawValue));
            }

            // A file that has only a header row, or is empty, is rejected instead of producing an
            // empty series.
            if (timestamps.isEmpty()) {
                throw new BarometerReadException("CSV file contains no data rows: " + filePath);
            }

            long[] timesMs = timestamps.stream().mapToLong(Long::longValue).toArray();
            double[] dbar = pressures.stream().mapToDouble(Double::doubleValue).toArray();

            LOG.info("Read " + timesMs.length + " barometer samples from CSV (" + unit + " → dbar): " + filePath);

            return new BarometerReader.BarometerSource(
                    new BarometerReader.BarometerTimeSeries(timesMs, dbar),
                    "",
                    Path.of(filePath).getFileName().toString());

        } catch (BarometerReadException e) {
            throw e;
        } catch (IOException e) {
            throw new BarometerReadException("Failed to read CSV barometer file: " + filePath, e);
        } catch (Exception e) {
            throw new BarometerReadException("Failed to parse CSV barometer file: " + filePath, e);
        }
    }

    /**
     * Reads a CSV barometer file, auto-detecting whether a header row is present.
     * The pressure unit is inferred from the header name when available, otherwise
     * auto-detected from magnitude ranges.
     */
    public static BarometerReader.BarometerSource read(String filePath) {
        try (BufferedReader reader = Files.newBufferedReader(Path.of(filePath), StandardCharsets.UTF_8)) {

            boolean hasHeader = detectHeader(reader);
            // Resetting the reader to the mark lets the parser see the first line again, including
            // the header row when one exists. This only works if the first line fits within
            // READ_AHEAD_LIMIT characters.
            reader.reset();

            CSVFormat format = CSVFormat.DEFAULT.withTrim();
            if (hasHeader) {
                format = format.withHeader().withSkipHeaderRecord().withIgnoreHeaderCase();
            }
            CSVParser parser = format.parse(reader);

            int timeColIdx = 0;
            int pressureColIdx = 1;
            PressureUnit headerUnit = null;

            if (hasHeader) {
                List<String> headerNames = parser.getHeaderNames();
                timeColIdx = findColumn(headerNames, "timestamp", "time", "datetime");
                pressureColIdx = findColumn(headerNames, "pressure", "value", "pres000");
                // The unit comes from the pressure column's header name. If findColumn fell back
                // to a default index, that index must exist in headerNames.
                headerUnit = PressureUnit.fromHeader(headerNames.get(pressureColIdx));
            }

            PressureUnit unit = null;

            List<Long> timestamps = new ArrayList<>();
            List<Double> pressures = new ArrayList<>();

            for (CSVRecord record : parser) {
                double rawValue = Double.parseDouble(record.get(pressureColIdx));

                if (unit == null) {
                    // First row: use header unit if available, otherwise auto-detect from value
                    unit = (headerUnit != null) ? headerUnit : PressureUnit.fromValue(rawValue);
                    LOG.info("Detected pressure unit: " + unit);
                }

                long epochMs = parseTimestamp(record.get(timeColIdx));
                timestamps.add(epochMs);
                pressures.add(unit.toDecibar(rawValue));
            }

            if (timestamps.isEmpty()) {
                throw new BarometerReadException("CSV file contains no data rows: " + filePath);
            }

            long[] timesMs = timestamps.stream().mapToLong(Long::longValue).toArray();
            double[] dbar = pressures.stream().mapToDouble(Double::doubleValue).toArray();

            LOG.info("Read " + timesMs.length + " barometer samples from CSV (" + unit + " → dbar): " + filePath);

            return new BarometerReader.BarometerSource(
                    new BarometerReader.BarometerTimeSeries(timesMs, dbar),
                    "",
                    Path.of(filePath).getFileName().toString());

        } catch (BarometerReadException e) {
            throw e;
        } catch (IOException e) {
            throw new BarometerReadException("Failed to read CSV barometer file: " + filePath, e);
        } catch (Exception e) {
            throw new BarometerReadException("Failed to parse CSV barometer file: " + filePath, e);
        }
    }

    /**
     * Detects whether the CSV file has a header row by examining the first line.
     * If it starts with a numeric value or a recognizable date, it's likely data without a header.
     */
    private static boolean detectHeader(BufferedReader reader) throws IOException {
        reader.mark(READ_AHEAD_LIMIT);
        String firstLine = reader.readLine();
        if (firstLine == null || firstLine.isBlank()) {
            return false;
        }

        // This splits on a plain comma and ignores CSV quoting. If the first field is a number or
        // a timestamp, the file is taken to have no header.
        String firstField = firstLine.split(",")[0].trim();

        // If the first field is a number, assume no header
        try {
            Double.parseDouble(firstField);
            return false;
        } catch (NumberFormatException ignored) {
            // not a number — continue
        }

        // If the first field parses as a date/timestamp, assume no header
        try {
            parseTimestamp(firstField);
            return false;
        } catch (Exception ignored) {
            // not a date — continue
        }

        // Otherwise assume it's a header row
        return true;
    }

    /**
     * Parses a timestamp string to epoch milliseconds.
     * Auto-detects between epoch millis, epoch seconds, and date-time strings.
     * Date-time strings without an explicit timezone offset are assumed to be UTC.
     */
    public static long parseTimestamp(String timestamp) {
        String trimmed = timestamp.trim();

        if (isNumeric(trimmed)) {
            long epoch = Long.parseLong(trimmed);
            // If the value is less than 10 billion, assume seconds and convert to millis
            return epoch > 9_999_999_999L ? epoch : epoch * 1000L;
        }

        // Try as ISO-8601 / flexible datetime
        TemporalAccessor parsed = FLEXIBLE_DATETIME.parse(trimmed);
        // Text with no offset, such as "2023-11-14 22:00:00", is read as UTC. Text with an offset,
        // such as "+01:00", is converted using that offset.
        if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
            return OffsetDateTime.from(parsed).toInstant().toEpochMilli();
        }
        return LocalDateTime.from(parsed).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static boolean isNumeric(String s) {
        // Digit strings shorter than 10 characters are not treated as epoch values, so short
        // numbers fall through to date parsing and fail there.
        if (s.isEmpty() || s.length() < 10) {
            return false;
        }
        int start = s.charAt(0) == '-' ? 1 : 0;
        for (int i = start; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static int findColumn(List<String> headerNames, String... candidates) {
        for (String candidate : candidates) {
            for (int i = 0; i < headerNames.size(); i++) {
                if (headerNames.get(i).equalsIgnoreCase(candidate)) {
                    return i;
                }
            }
        }
        // Default: first column is time, second is pressure
        return candidates[0].toLowerCase(Locale.ENGLISH).contains("time") ? 0 : 1;
    }
}
