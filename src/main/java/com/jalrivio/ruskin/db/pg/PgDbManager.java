package com.jalrivio.ruskin.db.pg;

import com.jalrivio.ruskin.common.credentials.KwTankDbCredentials;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.database.sqlite.datatypes.KwReference;
import com.jalrivio.ruskin.database.sqlite.pcal.KWRegion;
import com.jalrivio.ruskin.database.sqlite.pcal.KWRegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * A manager for the external Postgres database used to store PCAL data
 */
public class PgDbManager {
  private static final Logger LOG = Logger.getLogger(PgDbManager.class);
  /**
   * State value in kw_running_state that marks a stable control loop.
   */
  private static final int STABLE_CODE = 1020;

  /**
   * Returns readings with start <= time < end in ascending time order. On a connection or query
   * failure it logs, notifies the user and returns whatever rows were read up to then, possibly
   * none.
   */
  public static List<ReferenceData> getData(long startTime, long endTime) {
    List<ReferenceData> data = new ArrayList<>();
    final String query = "SELECT * FROM kw_reading WHERE time >= ? and time < ? ORDER BY time ASC";
    try {
      try (Connection connection = getConnection();
           PreparedStatement statement = connection.prepareStatement(query)) {
        statement.setObject(1, getOffsetDateTime(startTime));
        statement.setObject(2, getOffsetDateTime(endTime));
        try (ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            Timestamp time = rs.getTimestamp("time");
            // The source_id column decides which source each reading belongs to.
            data.add(new ReferenceData(time.getTime(), rs.getDouble("reference_pressure"), rs.getInt("source_id")));
          }
        }
      }
    }
    catch (ClassNotFoundException | SQLException e) {
      LOG.error(e.getMessage());
      UserNotification.error("PCal Failure", "Failed to retrieve reference data: " + e.getMessage());
    }
    return data;
  }

  /**
   * Splits each row into five series, one per pressure column, keyed 1 to 5. All five keys are
   * always present, so callers can get any of them without a null check; on failure the lists may
   * be empty or partly filled.
   */
  public static Map<Integer, List<ReferenceData>> getDataMap(long startTime, long endTime) {
    Map<Integer, List<ReferenceData>> data = new HashMap<>();
    data.put(1, new ArrayList<>());
    data.put(2, new ArrayList<>());
    data.put(3, new ArrayList<>());
    data.put(4, new ArrayList<>());
    data.put(5, new ArrayList<>());

    final String query = "SELECT * FROM kw_reading WHERE time >= ? and time < ? ORDER BY time ASC";
    try {
      try (Connection connection = getConnection();
           PreparedStatement statement = connection.prepareStatement(query)) {
        statement.setObject(1, getOffsetDateTime(startTime));
        statement.setObject(2, getOffsetDateTime(endTime));
        try (ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            Timestamp time = rs.getTimestamp("time");
            // All five series share the same timestamps, so entry i of each list comes from the
            // same row.
            data.get(1).add(new ReferenceData(time.getTime(), rs.getDouble("pressure_1"), 1));
            data.get(2).add(new ReferenceData(time.getTime(), rs.getDouble("pressure_2"), 2));
            data.get(3).add(new ReferenceData(time.getTime(), rs.getDouble("pressure_3"), 3));
            data.get(4).add(new ReferenceData(time.getTime(), rs.getDouble("pressure_4"), 4));
            data.get(5).add(new ReferenceData(time.getTime(), rs.getDouble("pressure_5"), 5));
          }
        }
      }
    }
    catch (ClassNotFoundException | SQLException e) {
      LOG.error(e.getMessage());
      UserNotification.error("PCal Failure", "Failed to retrieve reference data: " + e.getMessage());
    }
    return data;
  }


  // Get a connection to the PCal Database
  private static Connection getConnection() throws SQLException, ClassNotFoundException {

    // Loads the Postgres JDBC driver, so a missing driver shows up as ClassNotFoundException and
    // is handled by the callers.
    Class.forName("org.postgresql.Driver");

    // The endpoint is read from preferences on every call, so a changed endpoint applies to the
    // next query.
    String dbEndpoint = String.format("jdbc:postgresql://%s/", RBRPreferences.getKwPcalDbEndpoint());
    KwTankDbCredentials tank = new KwTankDbCredentials("calibration", dbEndpoint);

    // Each call opens a new connection; the callers close it.
    final String url = tank.getServer() + tank.getDb();
    return DriverManager.getConnection(url, tank.getUser(), tank.getPass());
  }

  /**
   * Provides a UTC OffsetDateTime for the given time
   *
   * @param timeInMillis the time in milliseconds UTC
   * @return a UTC OffsetDateTime for the given time
   */
  protected static OffsetDateTime getOffsetDateTime(long timeInMillis) {
    // For example, 0 gives 1970-01-01T00:00Z. The UTC offset keeps the bound independent of the
    // local time zone.
    return Instant.ofEpochMilli(timeInMillis).atOffset(ZoneOffset.UTC);
  }

  /**
   * Finds all references sources for the provided period
   *
   * @param startTime the time in milliseconds UTC for start of period
   * @param endTime   the time in milliseconds UTC for end of period
   * @return a list of references sources for the provided period
   */
  public static List<KwReference> getSources(long startTime, long endTime) {
    List<KwReference> sources = new ArrayList<>();
    // A source is returned if it became active before the start and was not decommissioned by the
    // end, that is, active for the whole period. A source with several state rows appears once per
    // row.
    final String query = "SELECT s.id, s.serial, s.pressure_rating, s.temperature_channel, s.pressure_channel, " +
        "st.tank_position, st.source_id FROM kw_source AS s, kw_source_state AS st WHERE s.id = st.source_id " +
        "AND active_start < ? and (decommissioned IS NULL OR decommissioned > ?)";
    try {
      try (Connection connection = getConnection();
           PreparedStatement statement = connection.prepareStatement(query)) {
        statement.setObject(1, getOffsetDateTime(startTime));
        statement.setObject(2, getOffsetDateTime(endTime));
        try (ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            sources.add(new KwReference(rs.getInt("id"),
                rs.getString("serial"),
                rs.getInt("pressure_rating"),
                rs.getInt("temperature_channel"),
                rs.getInt("pressure_channel"),
                rs.getInt("tank_position"),
                true));
          }
        }
      }
    }
    catch (ClassNotFoundException | SQLException e) {
      LOG.error(e.getMessage());
      UserNotification.error("PCal Failure", "Failed to retrieve sources: " + e.getMessage());
    }
    return sources;
  }

  /**
   * Returns a list of periods in which the control loop was active
   *
   * @param startTime the time in milliseconds UTC for start of period
   * @param endTime   the time in milliseconds UTC for end of period
   * @return a list of periods in which the control loop was active
   */
  public static List<KWRegion> getControlRegions(long startTime, long endTime) {
    List<KWRegion> regions = new ArrayList<>();
    final String query = "SELECT time, state from kw_running_state WHERE time >= ? and time <= ? ORDER BY time ASC";
    // A region with no start time means no region is open yet.
    KWRegion region = new KWRegion();

    try {
      try (Connection connection = getConnection();
           PreparedStatement statement = connection.prepareStatement(query)) {
        statement.setObject(1, getOffsetDateTime(startTime));
        statement.setObject(2, getOffsetDateTime(endTime));
        // Rows are handled in time order: a non-zero state opens a region, a zero state closes it
        try (ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            Timestamp time = rs.getTimestamp("time");
            // A run of non-zero states keeps the first start time. Repeated zero states after a
            // close are ignored.
            if (rs.getInt("state") != 0 && Objects.isNull(region.getTime1())) {
              region.setType(KWRegionType.CONTROL);
              region.setTime1(time.getTime()); // set start
            }
            else if (rs.getInt("state") == 0  && !Objects.isNull(region.getTime1())) {
              // Only a zero state closes a region, so a region still open at endTime is left out.
              // For example, states 5,5,0,5 give one region from the first 5 to the 0.
              region.setTime2(time.getTime()); // set end
              regions.add(region);
              region = new KWRegion();        // new region
            }
          }
        }
      }
    }
    catch (ClassNotFoundException | SQLException e) {
      LOG.error(e.getMessage());
      UserNotification.error("PCal Failure", "Failed to retrieve sources: " + e.getMessage());
    }
    return regions;
  }

  /**
   * Returns a list of periods in which the control loop was stable
   *
   * @param startTime the time in milliseconds UTC for start of period
   * @param endTime   the time in milliseconds UTC for end of period
   * @return a list of periods in which the control loop was stable
   */
  public static List<KWRegion> getStableRegions(long startTime, long endTime) {
    // Unlike control regions, a stable region ends at its last stable row, not at the row that
    // breaks the run.
    List<KWRegion> regions = new ArrayList<>();
    final String query = "SELECT time, state from kw_running_state WHERE time >= ? and time <= ? ORDER BY time ASC";
    KWRegion region = new KWRegion();

    try {
      try (Connection connection = getConnection();
           PreparedStatement statement = connection.prepareStatement(query)) {
        statement.setObject(1, getOffsetDateTime(startTime));
        statement.setObject(2, getOffsetDateTime(endTime));
        // Rows are handled in time order: consecutive stable rows extend a region, any other state closes it
        try (ResultSet rs = statement.executeQuery()) {
          while (rs.next()) {
            // Only STABLE_CODE counts as stable. Any other state, including other non-zero states,
            // ends the run.
            if (rs.getInt("state") == STABLE_CODE) {
              Timestamp time = rs.getTimestamp("time");
              // A single stable row gives a region with a start time and no end time.
              if (Objects.isNull(region.getTime1())) {
                region.setType(KWRegionType.STABLE);
                region.setTime1(time.getTime()); // set start
              }
              else {
                region.setTime2(time.getTime()); // set end
              }
            }
            else {
              // A stable run still open when the rows run out is never added, so a region that
              // reaches endTime is dropped.
              if (!Objects.isNull(region.getTime1())) {
                regions.add(region);
                region = new KWRegion();
              }
            }
          }
        }
      }
    }
    catch (ClassNotFoundException | SQLException e) {
      LOG.error(e.getMessage());
      UserNotification.error("PCal Failure", "Failed to retrieve sources: " + e.getMessage());
    }
    return regions;
  }

}
