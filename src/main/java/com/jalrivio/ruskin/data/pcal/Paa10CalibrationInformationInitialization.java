package com.jalrivio.ruskin.data.pcal;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import org.apache.log4j.Logger;

/**
 * Prepares a PAA10 pressure calibration dataset, adding only the barometer reference data.
 */
@SuppressWarnings("Duplicates")
public class Paa10CalibrationInformationInitialization extends Pa10CalibrationInformationInitialization {

  private static final Logger LOG = Logger.getLogger(Paa10CalibrationInformationInitialization.class);

  /**
   * @param dataset the open RSK dataset.
   * @param pressureChannelIndex the pressure channel in the dataset.
   */
  public Paa10CalibrationInformationInitialization(RSKDataset dataset, int pressureChannelIndex) {
    super("Paa10 Pressure Calibration Initialization", dataset, pressureChannelIndex);
  }

  @Override
  protected void populateReferenceData(RSKDataset dataset) {
    // The barometer is the only reference here; existing barometer data is left as it is.
    if (!hasBarometerData() && !addBarometerData()) {
      LOG.error("Failed to add barometer data to the RSK file");
      showMissingReferenceDataDialog("Unable to locate Barometer reference data");
    }
  }
}
