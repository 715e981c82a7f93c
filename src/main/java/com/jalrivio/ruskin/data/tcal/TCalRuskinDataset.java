/*
 * Adds plain fields for calibration, immersion and standard sample size to the base dataset. Each
 * stays null until its setter is called.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;

public class TCalRuskinDataset extends RuskinDataset implements ITCalDataset {
  /**
   * TcalPlateau unboxes this into an int window length, so it must be set before plateau detection
   * runs.
   */
  private Integer stdSampleSize;
  private TcalCalibration calibration;
  private TcalImmersion immersion;

  @Override
  public TcalCalibration getCalibration() {
    return calibration;
  }

  @Override
  public TcalImmersion getImmersion() {
    return immersion;
  }

  @Override
  public Integer getStdSampleSize() {
    return stdSampleSize;
  }

  @Override
  public void setCalibration(TcalCalibration calibration) {
    this.calibration = calibration;
  }

  @Override
  public void setImmersion(TcalImmersion immersion) {
    this.immersion = immersion;
  }

  @Override
  public void setStdSampleSize(Integer stdSampleSize) {
    this.stdSampleSize = stdSampleSize;
  }

}
