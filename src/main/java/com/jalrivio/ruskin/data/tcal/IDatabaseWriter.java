/*
 * Declares the calibration database operations that the temperature calibration code depends on.
 * They cover creating calibrations and markers, looking up their ids, and querying calibrations
 * and immersions by bath, thermometer, bath type and end time. They also read logger type and
 * firmware, and return bath and logger readings as datasets.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;

import java.util.List;

public interface IDatabaseWriter {

  Integer createCalibration(TcalCalibration calibration);

  Integer createMarker(TcalMarker tcalMarker);

  Integer getCalibrationID(long time);

  List<TcalMarker> getCalibrationMarkerDetails(int calibrationId);

  /**
   * The filters are boxed, so callers may pass null; what null means is left to the
   * implementation.
   */
  List<TcalCalibration> getCalibrations(Integer bathId, Integer thermometerId, String bathType,
      Long endTime);

  List<TcalImmersion> getImmersionDetails(Integer bathId, Integer thermometerId, String bathType,
      Long endTime);

  List<TcalImmersion> getImmersionDetailsForBatchCalibration(String batchId, long endTime);

  Double getLoggerFirmwareVersion(int loggerId);

  String getLoggerType(int loggerId);

  int getMarkerID(int calibrationId, long firstSampleTime, long lastSampleTime);

  IDataset retrieveBathData(long start, long end, String bathType);

  /**
   * Returns the calibration-aware dataset type, so immersion, calibration and sample size can be
   * attached to the logger data.
   */
  ITCalDataset retrieveLoggerData(int immersionId, int loggerSN, long immersionStartTime,
      long immersionEndTime);

}
