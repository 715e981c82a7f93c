/*
 * Maps a positional row: column 1 is logger time, converted with the UTC offset; column 2 is the
 * schedule id; and column i + 3 holds the reading for channels[i].
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class SailfishSampleMapper implements RowMapper<Sample> {
    private final List<Integer> channels;
    private final double offsetFromUTC;

    public SailfishSampleMapper(List<Integer> channels, double offsetFromUTC) {
        this.channels = channels;
        this.offsetFromUTC = offsetFromUTC;
    }

    @Override
    public Sample map(ResultSet rs) throws SQLException {
        Sample sample = new Sample();
        sample.setTimestamp(loggerToEpoch(rs.getLong(1)));
        sample.setScheduleId(rs.getInt(2));
        for (int i = 0; i < channels.size(); i++) {
            try {
                double d = rs.getDouble(i + 3);
                // Infinite values or values above 1e30 in magnitude are stored as null readings.
                // NaN passes this test and is kept as NaN.
                if (!Double.isInfinite(d) && !(Math.abs(d) > 1e30)) {
                    // getDouble returns 0 for SQL NULL, so wasNull is only checked on 0, and NULL
                    // becomes NaN.
                    if (d == 0 && rs.wasNull())
                        d = Double.NaN;
                    sample.setReading(channels.get(i), d);
                } else {
                    sample.setReading(channels.get(i), (Double)null);
                }
            } catch (SQLException ex) {
                // Wrapped in RskFileException, which stops mapping the rest of the row.
                throw new RskFileException(ex);
            }
        }
        return sample;
    }

    private long loggerToEpoch(long value) {
        return TimeUtils.loggerToEpoch(value, offsetFromUTC);
    }
}
