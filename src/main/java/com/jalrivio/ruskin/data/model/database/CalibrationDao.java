package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;

import org.apache.log4j.Logger;

import java.util.Locale;

/**
 * Class for manipulating calibration coefficients.
 * Coefficients are in table "coefficients" and look like this:
 * key, value
 * c0, 1.00229100e+00
 * c1, -1.36552205e+00
 * c3, 0.00000000e+00
 * n0, 15
 * n1, 31
 * n2, 41
 * n3, 44
 */

public class CalibrationDao extends Dao implements ICalibrationDao {
  /**
   * Every statement this class runs is logged at trace level before it executes.
   */
  private static final Logger LOG = Logger.getLogger(CalibrationDao.class);

  public CalibrationDao(ConnectionProvider connectionProvider) {
    super(connectionProvider);
  }

  @Override
  public boolean isValid() {
    // Creating the table is idempotent, so validation always succeeds once it returns.
    createCoefficientsTable();
    return true;
  }

  @Override
  public void updateCalibration(IL2Calibration iCalibration) {
    // Writes core coefficients (and the calibration timestamp), then correction coefficients, then
    // correction channel indices, each under its own key prefix.
    updateCoreCoefficients(iCalibration);
    updateCorrectionCoefficients(iCalibration);
    updateCorrectionChannelIndices(iCalibration);
  }

  @Override
  public void updateCoreCoefficients(IL2Calibration iCalibration) {
    // Core coefficients are keyed "c0", "c1", ...; the calibration is found by its channelOrder.
    updateCoefficients(iCalibration.getCoreCoefficients(), iCalibration.getChannelIndex(), "c");
    setCalibrationTimestamp(iCalibration.getChannelIndex(), iCalibration.getCalibrationTime());
  }

  @Override
  public void updateCorrectionChannelIndices(IL2Calibration iCalibration) {
    // Channel indices are keyed "n0", "n1", ...
    updateCoefficients(iCalibration.getCorrectionChannelIndices(), iCalibration.getChannelIndex(), "n");
  }

  @Override
  public void updateCorrectionCoefficients(IL2Calibration iCalibration) {
    // Correction coefficients are keyed "x0", "x1", ...
    updateCoefficients(iCalibration.getCorrectionCoefficients(), iCalibration.getChannelIndex(), "x");
  }

  private void createCoefficientsTable() {
    if (!isTableExists("coefficients")) {
      String sql = "CREATE TABLE if not exists coefficients ("
          + "calibrationID INTEGER NOT NULL,"
          + "key TEXT,"
          + "value TEXT,"
          + "PRIMARY KEY (calibrationID, key) )";
      traceAndExecuteSql(sql);
    }
  }

  /**
   * Only updates an existing row; a key with no row is left absent, nothing is inserted. The
   * calibration is the one at the channel index, since its calibrationID need not equal it.
   */
  private void setCoefficient(String val, int channelIndex, String key, int number) {
    String sql = "UPDATE coefficients\n"
            + "SET value = ?\n"
            + "WHERE calibrationID IN (SELECT calibrationID FROM calibrations WHERE channelOrder = ?)\n"
            + "AND key = ?";
    LOG.trace(sql);
    getQueryRunner().execute(sql, val, channelIndex, key + number);
  }

  /**
   * The stored timestamp is in logger time, converted from epoch with the file's UTC offset.
   */
  private void setCalibrationTimestamp(int channelIndex, long calibrationTime) {
    String sql = String.format(Locale.ENGLISH,
        "UPDATE calibrations\n"
            + "SET tstamp = %d\n"
            + "WHERE channelOrder = %d",
        epochToLogger(calibrationTime), channelIndex);
    traceAndExecuteSql(sql);
  }

  private void traceAndExecuteSql(String sql) {
    LOG.trace(sql);
    executeSql(sql);
  }

  /**
   * Array position becomes the key suffix, so an empty array writes nothing.
   */
  private void updateCoefficients(double[] coreCoefficients, int channelsRow, String prefix) {
    for (int i = 0; i < coreCoefficients.length; ++i)
      setCoefficient(String.valueOf(coreCoefficients[i]), channelsRow, prefix, i);
  }

  private void updateCoefficients(int[] correctionCoefficients, int channelsRow, String prefix) {
    for (int i = 0; i < correctionCoefficients.length; ++i)
      setCoefficient(String.valueOf(correctionCoefficients[i]), channelsRow, prefix, i);
  }
}
