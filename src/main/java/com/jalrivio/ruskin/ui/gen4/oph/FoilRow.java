package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.calibration.oph.OpHOperationStatus;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;

/**
 * Per-instrument state backing the target table (initially empty, populated as updates stream in).
 */
class FoilRow {

  private final OpHClientModel instrument;

  /**
   * Null until the first update, so the table must tolerate a row with no status yet.
   */
  private OpHOperationStatus status;

  /**
   * Starts empty rather than null so the detail column renders blank before any update.
   */
  private String detail = "";

  /**
   * Creates a mutable table row backing model for one target instrument.
   *
   * @param instrument The target instrument displayed by the row.
   */
  protected FoilRow(OpHClientModel instrument) {
    this.instrument = instrument;
  }

  /**
   * Returns the current table detail text for the row.
   *
   * @return The detail text displayed for this instrument.
   */
  protected String getDetail() {
    return detail;
  }

  /**
   * Returns the instrument represented by this row.
   *
   * @return The target instrument.
   */
  protected OpHClientModel getInstrument() {
    return instrument;
  }

  /**
   * Returns the current operation status for this row's instrument.
   *
   * @return The current OpH operation status.
   */
  protected OpHOperationStatus getStatus() {
    return status;
  }

  /**
   * Updates the row status and detail text after a controller event.
   *
   * @param status The current operation status for the instrument.
   * @param detail The status detail to show in the table.
   */
  protected void update(OpHOperationStatus status, String detail) {
    // The detail passed in is already the friendly message for error rows, not the raw controller
    // text.
    this.status = status;
    this.detail = detail;
  }

}
