/*
 * Reads logger channel readings and bath reference temperatures from a SQL database over a time
 * window. Each query method first resolves an ID (the logger from its serial, or the bath from its
 * name), formats a SELECT over that window, opens its own connection through openConnection and
 * walks the rows in ascending time. Logger times go through epochToLogger on the way in and
 * loggerToEpoch on the way out. Bath times are used as given. On a SQLException only the message
 * is logged, and whatever rows were read before the failure are returned.
 */
package com.jalrivio.ruskin.data.logger2.tcal;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class L2DatabaseManager extends L2DatabaseWriter
{
    private static final Logger LOG = Logger.getLogger(L2DatabaseManager.class);

    public L2RuskinChannel retrieveChannelData(final int sn, final int channelID,
        final long startTime, final long endTime)
    {
        // An unknown serial returns null. A SQL failure instead returns a possibly empty channel,
        // so callers must tell the two apart.
        final Integer loggerID = getLoggerIDfromDB(sn);
        if (loggerID == null)
        {
            LOG.info("Logger " + sn + " doesn't exist in the database");
            return null;
        }

        // Both bounds are shifted with epochToLogger.
        final Timestamp start = new Timestamp(epochToLogger(startTime));
        final Timestamp end = new Timestamp(epochToLogger(endTime));

        // The readings are collected into a single channel created with the RAW key.
        final L2RuskinChannel channel = L2RuskinChannel.createChannel(L2ChannelKeyEnum.RAW.getKey());

        // The table name, IDs and Timestamp bounds are formatted straight into the SQL text, and
        // no parameters are bound afterwards. BETWEEN includes both ends, so readings exactly at
        // the start or end time are returned.
        final String tempStatement = String.format("SELECT "
                    + "DISTINCT `time`, `loggerID`, `channelID`, `sensorReading` AS `sensorReading` " //
                    + "FROM `%s` "//
                    + "WHERE `loggerID`='%s' "//
                    + "AND `channelID`='%s' "//
                    + "AND `time` BETWEEN '%s' "//
                    + "AND '%s' "//
                    + "ORDER BY `time` ASC ",//
                    "loggerReadings", //
                    loggerID, //
                    channelID ,//
                    start, //
                    end);

        LOG.debug(tempStatement);
        try (final Connection conn = openConnection();
            final PreparedStatement statement = conn.prepareStatement(tempStatement))
        {
            try (final ResultSet rs = statement.executeQuery())
            {
                // Duplicates are dropped only for channel 1. There lastTime keeps the previous
                // converted time, so rows at t, t, t+1000 add two points. For any other channel
                // lastTime is reset to -1, so the same rows add three points. DISTINCT covers all
                // four selected columns, so equal times with different readings can still arrive.
                long lastTime = -1;
                while (rs.next())
                {
                    final long time = loggerToEpoch(rs.getTimestamp("time").getTime());
                    if (lastTime == time)
                    {
                        continue;
                    }
                    final double sensorReading = rs.getDouble("sensorReading");
                    channel.add(time, sensorReading, false);
                    lastTime = channelID == 1 ? time : -1;
                }
            }
        }
        catch (final SQLException e)
        {
            // No exception reaches the caller. The channel is returned with only the points added
            // before the failure.
            LOG.error(e.getMessage());
        }

        return channel;
    }

    /**
     * Returns one ReferenceData per bath row, holding that row's time and its sprtTemperature.
     * Unlike the logger queries, the immersion times go into the Timestamps unconverted, and the
     * bath ID is not checked before use.
     */
    public List<ReferenceData> retrieveBathSamples(final TcalImmersion immersion)
    {
        final List<ReferenceData> samples = new ArrayList<>();

        final Timestamp start = new Timestamp(immersion.getStartTime());
        // getEndTime returns a Long, so it is unboxed here to build the Timestamp.
        final Timestamp end = new Timestamp(immersion.getEndTime().longValue());

        final int bathID = getBathId(immersion.getBathName());

        final String tempStatement = String.format("SELECT * " //
                + "FROM `%s` " //
                + "WHERE bathID='%s' " //
                + "AND time BETWEEN '%s' " //
                + "AND '%s' " //
                + "ORDER BY time",//
                "temperatures", bathID, start, end);
        LOG.debug(tempStatement);
        try (final Connection conn = openConnection();
            final PreparedStatement statement = conn.prepareStatement(tempStatement))
        {
            try (final ResultSet rs = statement.executeQuery())
            {
                while (rs.next())
                {
                    ReferenceData s = new ReferenceData(rs.getTimestamp("time").getTime());
                    s.addValue(rs.getDouble("sprtTemperature"));
                    samples.add(s);
                }
            }
        }
        catch (SQLException e)
        {
            LOG.error(e.getMessage());
        }

        return samples;
    }

    /**
     * Same query as retrieveChannelData, but every row is kept with no duplicate-time filtering.
     * Each row becomes a ReferenceData whose time is converted back through loggerToEpoch. An
     * unknown serial gives null, while a SQL failure gives the samples read so far.
     */
    public List<ReferenceData> retrieveChannelSamples(final int sn, final int channelID,
        final TcalImmersion immersion)
    {
        final List<ReferenceData> samples = new ArrayList<>();

        final Integer loggerID = getLoggerIDfromDB(sn);
        if (loggerID == null)
        {
            LOG.info("Logger " + sn + " doesn't exist in the database");
            return null;
        }

        // Same bound handling as retrieveChannelData: both bounds are shifted.
        final Timestamp start = new Timestamp(epochToLogger(immersion.getStartTime()));
        final Timestamp end = new Timestamp(epochToLogger(immersion.getEndTime().longValue()));

        final String tempStatement = String.format("SELECT "
                    + "DISTINCT `time`, `loggerID`, `channelID`, `sensorReading` AS `sensorReading` " //
                    + "FROM `%s` "//
                    + "WHERE `loggerID`='%s' "//
                    + "AND `channelID`='%s' "//
                    + "AND `time` BETWEEN '%s' "//
                    + "AND '%s' "//
                    + "ORDER BY `time` ASC ",//
                    "loggerReadings", //
                    loggerID, //
                    channelID,//
                    start, //
                    end);

        LOG.debug(tempStatement);
        try (final Connection conn = openConnection();
            final PreparedStatement statement = conn.prepareStatement(tempStatement))
        {
            try (final ResultSet rs = statement.executeQuery())
            {
                while (rs.next())
                {
                    final long time = loggerToEpoch(rs.getTimestamp("time").getTime());
                    final ReferenceData s = new ReferenceData(time);
                    final double sensorReading = rs.getDouble("sensorReading");
                    s.addValue(sensorReading);
                    samples.add(s);
                }
            }
        }
        catch (final SQLException e)
        {
            LOG.error(e.getMessage());
        }

        return samples;
    }
}
