/*
 * Builds a CSV of reference pressure samples in memory and returns it as UTF-8 bytes: a header
 * row, then one timestamp,value row per entry in list order, each ended by '\n', with values at
 * five decimals in Locale.US so the decimal mark is '.'.
 */
package com.jalrivio.ruskin.data.filewriters.csv;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public final class BarometerDataCsvWriter {

    private static final String HEADER = "timestamp,pressure_dbar";

    private BarometerDataCsvWriter() {
        // Non-instantiable utility class
    }

    public static byte[] write(List<ReferenceData> data) {
        // The capacity guesses about 40 characters per row; an empty list yields only the header
        // row.
        StringBuilder csv =
                new StringBuilder(HEADER.length() + 1 + data.size() * 40);
        csv.append(HEADER).append('\n');

        for (ReferenceData rd : data) {
            csv.append(TimeUtils.formatUtcIso(rd.getTstamp())).append(',')
                    .append(String.format(Locale.US, "%.5f", rd.getValue()))
                    .append('\n');
        }

        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }
}
