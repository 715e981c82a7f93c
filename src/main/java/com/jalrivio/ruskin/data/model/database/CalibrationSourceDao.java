/*
 * Stores calibration reference data: sources go in calsource and their timestamped readings go in
 * caldata, linked by sourceID. insertSource adds a source row and returns its id by reading the
 * largest sourceID; insertSamples then writes a CSV file's records for that id in batches.
 * Timestamps are converted between epoch and logger time using the UTC offset cached by the base
 * class. The time lookups find the nearest caldata rowid around a time, and getSamplesById turns a
 * rowid range into Sample objects.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.filereaders.CalibrationReferenceCSVFile;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.schema.SqlParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVRecord;

public final class CalibrationSourceDao extends Dao implements ICalibrationSourceDao {

  private static final String DATA_TABLE = "caldata";

  /**
   * Maps a caldata row to a Sample whose timestamp is converted back to epoch time and whose
   * single reading is stored at index 1.
   */
  private final RowMapper<Sample> sampleMapper = rs -> {
    Sample sample = new Sample();
    sample.setId(rs.getInt("id"));
    sample.setTimestamp(loggerToEpoch(rs.getLong("tstamp")));
    double val = rs.getDouble("value");
    // getDouble returns 0 for a SQL NULL, so wasNull is checked to keep a missing value as NaN
    // instead of a false zero.
    val = rs.wasNull() ? Double.NaN : val;
    sample.setReading(1, val);
    return sample;
  };

  public CalibrationSourceDao(
      ConnectionProvider connectionProvider) {
    super(connectionProvider);
  }

  public int getLargestSampleIdForTime(int id, long time) {
    // Clamps the found rowid to the last rowid; with no caldata rows both sides are 0, so the
    // result is 0.
    return (int) Math.min(getSampleCount(), getSampleIdForTime(id, time, false, true));
  }

  public int getLastSourceId() {
    String sql = String.format("SELECT MAX(sourceID) from calsource");
    return getQueryRunner().fetchScalar(sql);
  }

  public long getSampleCount() {
    return getSampleCount(DATA_TABLE);
  }

  public long getSampleCount(String table) {
    // Returns the highest rowid rather than a true count, which matches the row count only while
    // rowids run from 1 without gaps; an empty table gives 0 through getScalar.
    return getScalar(String.format("SELECT _rowid_ FROM %s ORDER BY _rowid_ DESC LIMIT 1", table));
  }

  /**
   * Finds the caldata rowid nearest to time for source id: the last row at or before it (less) and
   * the first at or after it (more). If only one side exists, that side is returned; if neither
   * exists, 0 is returned. small takes precedence over large, and with neither flag the closer
   * side wins, with ties going to more. Example: rows at times 100 and 110 with time 104 give
   * distances 4 and 6, so less is returned.
   */
  private int getSampleIdForTime(int id, long time, boolean small, boolean large) {

    RowMapper<Long[]> mapper = rs -> new Long[]{
        (long) rs.getInt(1),
        loggerToEpoch(rs.getLong(2))
    };

    Long[] less = null;
    Long[] more = null;
    // A row whose time equals the target matches both queries, so less and more then hold the same
    // row.
    less = getQueryRunner().fetchFirst(mapper, String.format(Locale.ENGLISH,
        "SELECT _rowid_, tstamp FROM %s WHERE tstamp <= %d AND sourceID = %d ORDER BY tstamp DESC LIMIT 1",
        DATA_TABLE, epochToLogger(time), id));

    more = getQueryRunner().fetchFirst(mapper, String.format(Locale.ENGLISH,
        "SELECT _rowid_, tstamp FROM %s WHERE tstamp >= %d AND sourceID = %d ORDER BY tstamp ASC LIMIT 1",
        DATA_TABLE, epochToLogger(time), id));

    // Empty arrays stand for "no matching row" so that the checks below can rely on length alone.
    if (less == null) {
      less = new Long[0];
    }

    if (more == null) {
      more = new Long[0];
    }

    if (less.length == 0 && more.length == 0) {
      return 0;
    }

    if (less.length == 0) {
      return more[0].intValue();
    }

    if (more.length == 0) {
      return less[0].intValue();
    }

    if (small) {
      return less[0].intValue();
    }

    if (large) {
      return more[0].intValue();
    }

    return (Math.abs(less[1] - time) < Math.abs(more[1] - time))
        ? less[0].intValue()
        : more[0].intValue();
  }

  /**
   * key is pasted into the SQL as a column name, and BETWEEN includes both ends of the range.
   */
  private List<Sample> getSamplesByCriteria(long startId, long endId, String table, String key) {
    String sql = String.format(
        "SELECT _rowid_ as id,* FROM %s WHERE %s BETWEEN ? AND ?", table, key);
    return getQueryRunner().fetch(sampleMapper, sql, startId, endId);
  }

  public List<Sample> getSamplesById(int startId, int endId) {
    return getSamplesById(startId, endId, DATA_TABLE);
  }

  public List<Sample> getSamplesById(int startId, int endId, String table) {
    return getSamplesByCriteria(startId, endId, table, "_rowid_");
  }

  public int getSmallestSampleIdForTime(int id, long time) {
    // Raises a not-found result of 0 to rowid 1, so callers always get a usable starting id.
    return Math.max(1, getSampleIdForTime(id, time, true, false));
  }

  @Override
  public void insertSamples(int id, CalibrationReferenceCSVFile file) {

    // A null file, or one without records, returns without touching the database.
    if (file == null || !file.getRecords().iterator().hasNext()) {
      return;
    }

    String sql = "INSERT INTO caldata (tstamp, value, sourceID) VALUES (?,?,?)";
    List<SqlParameters> params = new ArrayList<>();
    List<Long> times = new ArrayList<>();

    for (CSVRecord record : file.getRecords()) {
      long time = file.getTime(record);
      // Only the first record for each timestamp is inserted; later records with the same time are
      // skipped.
      if (times.contains(time)) {
        continue;
      }
      times.add(time);
      SqlParameters param = new SqlParameters();
      param.add(epochToLogger(time));
      param.add(record.get(file.getValueColumn()));
      param.add(id);
      params.add(param);

      // Flushes as soon as 1001 rows are queued, then clears the list so the next batch starts
      // empty.
      if (params.size() > 1000) {
        getQueryRunner().batch(sql, params);
        params.clear();
      }
    }

    // Writes whatever remains, which may be an empty list when the last flush emptied it.
    getQueryRunner().batch(sql, params);
  }

  @Override
  public int insertSource(String name, int channelId) {
    // Double single quotes so the name stays inside its SQL string literal
    String escapedName = name == null ? null : name.replace("'", "''");
    // A null name is formatted as the text null inside the quotes, so it is stored as that string
    // rather than SQL NULL.
    String sql = String.format(Locale.ENGLISH, "INSERT INTO calsource (name, channelId)"
        + " VALUES('%s', %d)", escapedName, channelId);
    int count = getQueryRunner().execute(sql);

    // The new id is read as MAX(sourceID) only when exactly one row was inserted; otherwise -1
    // signals failure.
    return count == 1 ? getLastSourceId() : -1;
  }

  @Override
  public int insertSource(String name, String command, int channelId) {
    // The command argument is ignored; only the name and channel are stored.
    return insertSource(name, channelId);
  }

  @Override
  public boolean isValid() {
    return true;
  }
}
