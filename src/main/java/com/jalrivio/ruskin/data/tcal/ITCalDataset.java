/*
 * Extends a dataset with the calibration, immersion and standard sample size for one immersion;
 * TcalPlateau reads the sample size and immersion from it.
 */
package com.jalrivio.ruskin.data.tcal;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;

public interface ITCalDataset extends IDataset {

  TcalCalibration getCalibration();

  TcalImmersion getImmersion();

  Integer getStdSampleSize();

  void setCalibration(TcalCalibration calibration);

  @Override
  void setFilename(String filename);

  void setImmersion(TcalImmersion immersion);

  void setStdSampleSize(Integer stdSampleSize);

}
