/*
 * Turns one row of an error query into a Marker. It reads tstamp, type and sampleIndex, converts
 * the logger timestamp to epoch time with the UTC offset given at construction, and sets the notes
 * to an empty string. The channel column is read only when the constructor flag says the query has
 * one. A marker whose severity is not in the given set comes back as null instead of a marker.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class ErrorMapper implements RowMapper<Marker> {

    private boolean hasChannelIndex;
    private double offsetFromUTC;
    private Set<MarkerSeverity> severities;

    public ErrorMapper(boolean hasChannelIndex, Set<MarkerSeverity> severities, double offsetFromUTC) {
        this.hasChannelIndex = hasChannelIndex;
        this.severities = severities;
        this.offsetFromUTC = offsetFromUTC;
    }

    @Override
    public Marker map(ResultSet resultSet) throws SQLException {
        Marker marker = new Marker();
        marker.setTimestamp(TimeUtils.loggerToEpoch(resultSet.getLong("tstamp"),offsetFromUTC));
        marker.setErrorType(resultSet.getInt("type"));
        marker.setSampleIndex(resultSet.getInt("sampleIndex"));
        marker.setNotes("");

        if (hasChannelIndex) {
            // The column read here is channelOrder, not the channelIndex column that EventMapper
            // reads.
            marker.setChannelIndex(resultSet.getInt("channelOrder"));
        }

        //filter out any markers with excluded severities
        if (!severities.contains(marker.getMarkerSeverity())) return null;

        // Only markers whose severity passed the filter above reach this return.
        return marker;
    }
}
