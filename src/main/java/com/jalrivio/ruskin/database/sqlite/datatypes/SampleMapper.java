/*
 * Maps a row by column name: the id and timestamp columns are named in the constructor, and each
 * channel is read from its DataColumns name. Timestamps are converted from logger time using the
 * UTC offset.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.DataColumns;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class SampleMapper implements RowMapper<Sample> {
    private final String id;
    private final String timestamp;
    private final List<Integer> channels;
    private final double offsetFromUTC;

    public SampleMapper(
            String id,
            String timestamp,
            List<Integer> channels,
            double offsetFromUTC) {
        this.id = id;
        this.timestamp = timestamp;
        this.channels = channels;
        this.offsetFromUTC = offsetFromUTC;
    }

    @Override
    public Sample map(ResultSet rs) throws SQLException {
        Sample sample = new Sample();
        sample.setId(rs.getInt(id));
        sample.setTimestamp(loggerToEpoch(rs.getLong(timestamp)));
        // Uses the sampleIndex column when the result set has one, otherwise reuses the id value
        // as the index.
        if (hasColumn(rs, "sampleIndex"))
            sample.setSampleIndex(rs.getInt("sampleIndex"));
        else 
            sample.setSampleIndex(rs.getInt(id));
        // Sizes the sample to the largest channel number before readings are written. The empty
        // check is needed because Collections.max throws on an empty collection.
        if (!channels.isEmpty())
            sample.ensureChannelCapacity(Collections.max(channels));
        for (int i = 0; i < channels.size(); i++) {
            try {
                int c = channels.get(i);
                double d = rs.getDouble(DataColumns.name(c));
                // SQL NULL becomes NaN. Unlike SailfishSampleMapper, very large or infinite values
                // are kept.
                d = rs.wasNull() ? Double.NaN : d;
                sample.setReading(c, d);
            } catch (SQLException ex) {
                throw new RskFileException(ex);
            }
        }
        return sample;
    }

    /**
     * Scans the result-set metadata on every call with an exact, case-sensitive name match; a
     * metadata failure counts as the column being absent.
     */
    private boolean hasColumn(ResultSet rs, String columnName) {
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columns = rsmd.getColumnCount();
            for (int i = 1; i <= columns; i++) {
                if (columnName.equals(rsmd.getColumnName(i))) 
                    return true;
            }
            return false;
        } catch (SQLException e) {
            return false;
        }
    }

    private long loggerToEpoch(long value) {
        return TimeUtils.loggerToEpoch(value, offsetFromUTC);
    }
}
