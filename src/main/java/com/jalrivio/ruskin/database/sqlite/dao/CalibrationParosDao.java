/*
 * Stores ParosCalibration coefficient sets in the calibrationParos table, one row per channel of a
 * dataset, and reads one back for a sensor. insert walks an array of calibrations and writes each
 * non-null entry through insertParosCalibration, which builds parallel field and value arrays for
 * insertIntoTable. get joins calibrationParos to instrumentSensor on the sensor serial id and
 * rebuilds a ParosCalibration from the first matching row, converting the timestamp from logger
 * time back to epoch time.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class CalibrationParosDao extends RskDao {

  public CalibrationParosDao(ConnectionProvider connectionProvider) {
    super(connectionProvider);
  }

  @Override
  public void createTable() {
    executeSql("CREATE TABLE calibrationParos ( id INTEGER PRIMARY KEY,\n"
        + "    datasetId INTEGER,\n"
        + "    channelOrder INTEGER,\n"
        + "    sensorSerialId TEXT,\n"
        + "    parosSerialId TEXT,\n"
        + "    pressureRange INTEGER,\n"
        + "    tstamp LONG,\n"
        + "    U0 FLOAT,\n"
        + "    Y1 FLOAT,\n"
        + "    Y2 FLOAT,\n"
        + "    Y3 FLOAT,\n"
        + "    C1 FLOAT,\n"
        + "    C2 FLOAT,\n"
        + "    C3 FLOAT,\n"
        + "    D1 FLOAT,\n"
        + "    D2 FLOAT,\n"
        + "    T1 FLOAT,\n"
        + "    T2 FLOAT,\n"
        + "    T3 FLOAT,\n"
        + "    T4 FLOAT,\n"
        + "    T5 FLOAT )\n");
  }

  @Override
  public boolean isValid() {
    return true;
  }

  /**
   * Channel order is the 1-based array position, and null entries still take up a position: for
   * [a, null, b], a is stored as channel 1 and b as channel 3.
   */
  public void insert(int datasetId, ParosCalibration[] calibrations, int serialId) {
    if (calibrations == null || calibrations.length == 0) {
      return;
    }
    for (int i = 0; i < calibrations.length; i++) {
      if (calibrations[i] != null) {
        insertParosCalibration(datasetId, calibrations[i], serialId, i + 1);
      }
    }
  }

  public int insertParosCalibration(int datasetId, ParosCalibration calibration, int calibrationSerialId,
      int channelOrder) {
    // A null calibration fails at once with a NullPointerException carrying this message.
    Objects.requireNonNull(calibration, "ParosCalibration must not be null.");

    // The field and value arrays must stay aligned by position, twenty entries each; inserting or
    // removing a name in one without the other shifts every later column.
    String[] fields = {
        "datasetId", "channelOrder", "sensorSerialId", "parosSerialId", "pressureRange", "tstamp", "U0", "Y1", "Y2",
        "Y3",
        "C1", "C2", "C3", "D1", "D2", "T1", "T2", "T3", "T4",
        "T5"};

    // getSerial must hold an integer, or Integer.parseInt throws NumberFormatException. The
    // sensorSerialId column receives the int serialId argument, not the calibration's own serial.
    Object[] values =
        {datasetId, channelOrder, calibrationSerialId, Integer.parseInt(calibration.getSerial()),
            calibration.getPressureRange(),
            epochToLogger(calibration.getCalibrationDate()), calibration.getU0(), calibration.getY1(),
            calibration.getY2(), calibration.getY3(),
            calibration.getC1(), calibration.getC2(), calibration.getC3(), calibration.getD1(),
            calibration.getD2(), calibration.getT1(),
            calibration.getT2(), calibration.getT3(), calibration.getT4(), calibration.getT5()};

    return insertIntoTable("calibrationParos", fields, values);
  }

  /**
   * Returns null when no row matches; when several rows match, only the first is used.
   */
  public ParosCalibration get(int sensorId) {
    // Filters on instrumentSensor.sensorId and selects calibrationParos.parosSerialId.
    final String sql = "SELECT calibrationParos.tstamp, calibrationParos.pressureRange,\n"
        + "    calibrationParos.parosSerialId, calibrationParos.U0, calibrationParos.Y1, calibrationParos.Y2,\n"
        + "    calibrationParos.Y3, calibrationParos.C1, calibrationParos.C2,\n"
        + "    calibrationParos.C3, calibrationParos.D1, calibrationParos.D2, calibrationParos.T1, calibrationParos.T2,\n"
        + "    calibrationParos.T3, calibrationParos.T4, calibrationParos.T5,\n"
        + "    instrumentSensor.serialId\n"
        + "FROM calibrationParos JOIN instrumentSensor ON calibrationParos.sensorSerialId = instrumentSensor.serialId\n"
        + "WHERE instrumentSensor.sensorId = ?\n";

    ParosCalibration calibration = null;

    try (Connection c = getConnection();
        PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setInt(1, sensorId);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          // Reading parosSerialId as an int and back to text undoes the parseInt from insert, so
          // leading zeros are lost: a serial of "0123" comes back as "123".
          Integer serialId = rs.getInt("parosSerialId");
          calibration = new ParosCalibration(serialId.toString(),
              loggerToEpoch(rs.getLong("tstamp")),
              rs.getFloat("pressureRange"), rs.getFloat("U0"),
              rs.getFloat("Y1"), rs.getFloat("Y2"),
              rs.getFloat("Y3"), rs.getFloat("C1"),
              rs.getFloat("C2"), rs.getFloat("C3"),
              rs.getFloat("D1"), rs.getFloat("D2"),
              rs.getFloat("T1"), rs.getFloat("T2"),
              rs.getFloat("T3"), rs.getFloat("T4"),
              rs.getFloat("T5"));
        }
      }
    } catch (SQLException ex) {
      throw new RskFileException(ex);
    }
    return calibration;
  }
}
