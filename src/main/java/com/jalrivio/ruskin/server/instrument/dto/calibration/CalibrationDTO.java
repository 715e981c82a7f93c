package com.jalrivio.ruskin.server.instrument.dto.calibration;

import com.jalrivio.ruskin.server.instrument.dto.InstrumentComponentDTO;

/**
 * Interface implemented by all {@see LoggerCalibration} Data Transfer Object classes. Provides
 * {@see LoggerCalibration} with a common type and conversion method.
 */
public interface CalibrationDTO extends InstrumentComponentDTO {
  /**
   * @return The logger calibration's index.
   */
  public int getIndex();
}
