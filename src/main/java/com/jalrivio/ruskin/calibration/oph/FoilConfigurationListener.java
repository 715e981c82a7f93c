package com.jalrivio.ruskin.calibration.oph;

import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;

/**
 * Receives progress and per-instrument status from a {@link FoilConfigurationController}
 * run. Calls may arrive on the executor threads running the job; callers marshalling to
 * the FX thread must do so themselves.
 */
public interface FoilConfigurationListener {
    /**
     * Reports the number of steps completed.
     *
     * @param completed the count of steps finished so far
     * @param total the maximum number of steps for this run
     */
    void updateProgress(int completed, int total);

    /**
     * message may be "" and reason is null unless the status is ERROR.
     */
    void updateStatus(OpHClientModel instrument, OpHOperationStatus status, String message, FoilWriteFailureReason reason);

    /**
     * Called exactly once per apply call.
     */
    void complete();
}
