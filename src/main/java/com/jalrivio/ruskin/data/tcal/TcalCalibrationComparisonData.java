/*
 * Compares several temperature calibrations against the markers of one reference calibration. Each
 * marker's logger average is converted by a chosen calibration, and the result can be set beside,
 * or subtracted from, the marker's SPRT average. Calibrations are selected by list index, and
 * sortCalibrations puts that order by calibration time.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.data.calibration.ITemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TcalCalibrationComparisonData {

  private TcalCalibration referenceCalibration;
  private List<ITemperatureCalibration> calibrations;

  public TcalCalibrationComparisonData(TcalCalibration referenceCalibration) {
    this.calibrations = new ArrayList<>();
    this.referenceCalibration = referenceCalibration;
  }

  public void addCalibration(ITemperatureCalibration calibration) {
    calibrations.add(calibration);
  }

  /**
   * Returns one value per reference marker, in marker order, from the calibration at index; the
   * index must be within the current list size.
   */
  public Double[] getCalibratedData(int index) {
    List<TcalMarker> markers = referenceCalibration.getMarkers();
    Double[] values = new Double[markers.size()];

    for (int i = 0; i < values.length; i++) {
      values[i] = calibrations.get(index).computeValueFromVoltageRatio(markers.get(i).
          getLoggerAverage());
    }

    return values;
  }

  /**
   * Returns the converted value minus the SPRT average, e.g. 20.0012 converted against 20.0000
   * measured gives 0.0012.
   */
  public Double[] getCalibratedDataDifferenceFromMeasured(int index) {
    List<TcalMarker> markers = referenceCalibration.getMarkers();
    Double[] values = new Double[markers.size()];

    for (int i = 0; i < values.length; i++) {
      values[i] = calibrations.get(index).computeValueFromVoltageRatio(markers.get(i).
          getLoggerAverage()) - markers.get(i).getSprtAverage();
    }

    return values;
  }

  public long getCalibrationTime(int index) {
    return calibrations.get(index).getCalibrationTime();
  }

  public Double[] getMeasuredData() {
    List<TcalMarker> markers = referenceCalibration.getMarkers();
    Double[] measuredData = new Double[markers.size()];

    for (int i = 0; i < measuredData.length; i++) {
      measuredData[i] = markers.get(i).getSprtAverage();
    }

    return measuredData;
  }

  public Integer getNumberOfCalibrations() {
    return calibrations.size();
  }

  /**
   * A stable sort, oldest first; calibrations added afterwards are appended unsorted until this is
   * called again.
   */
  public void sortCalibrations() {
    Collections.sort(calibrations, (calibration1, calibration2) -> Long.compare(
            calibration1.getCalibrationTime(), calibration2.getCalibrationTime()));
  }
}
