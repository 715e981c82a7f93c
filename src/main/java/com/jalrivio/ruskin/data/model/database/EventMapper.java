/*
 * Maps one event row to a Marker. It converts tstamp from logger time using the stored UTC offset
 * and reads type and sampleIndex. The channelIndex and notes columns are read only when the
 * matching constructor flags are true. The flags must match the query's columns, because JDBC
 * getInt and getString throw SQLException for an unknown column label. A row is kept only if its
 * marker's severity and group are both in the given sets; otherwise map returns null.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.marker.Marker;
import com.jalrivio.ruskin.data.model.marker.MarkerGroup;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class EventMapper implements RowMapper<Marker> {

    private boolean hasChannelIndex;
    private boolean hasNotes;
    private double offsetFromUTC;
    private Set<MarkerSeverity> severities;
    private Set<MarkerGroup> groups;

    public EventMapper(boolean hasChannelIndex, boolean hasNotes, double offsetFromUTC, Set<MarkerSeverity> severities, Set<MarkerGroup> groups) {
        this.hasChannelIndex = hasChannelIndex;
        this.hasNotes = hasNotes;
        this.offsetFromUTC = offsetFromUTC;
        this.severities = severities;
        this.groups = groups;
    }

    @Override
    public Marker map(ResultSet resultSet) throws SQLException {
        Marker marker = new Marker();
        marker.setTimestamp(TimeUtils.loggerToEpoch(resultSet.getLong("tstamp"), offsetFromUTC));
        marker.setEventType(resultSet.getInt("type"));
        marker.setSampleIndex(resultSet.getInt("sampleIndex"));

        if (hasChannelIndex) {
            marker.setChannelIndex(resultSet.getInt("channelIndex"));
        }

        // Unlike ErrorMapper, notes are left unset when this flag is false rather than set to an
        // empty string.
        if (hasNotes) {
            marker.setNotes(resultSet.getString("notes"));
        }

        //filter out any markers with excluded severities
        if (!severities.contains(marker.getMarkerSeverity())) return null;

        //filter out any markers with excluded groups
        if (!groups.contains(marker.getMarkerGroup())) return null;

        // Reached only after both the severity test and the group test pass, so either set being
        // empty drops every row.
        return marker;
    }
}
