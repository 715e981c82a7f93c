/*
 * Decides whether a calibration may go straight to the auto-approved stage, using one static check
 * that returns false at the first failed rule. The rules run in order: the channel must be hidden
 * and on the allow-list, the calibration date must differ from both default constants, an operator
 * must be present with no approver, and the stage must not be rejected.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;

import java.util.Set;

/**
 * This is used to determine if a calibration should be set to the auto-approved
 * stage on creation.
 */
public final class CalibrationAutoApproval {

    /**
     * The private constructor blocks instantiation, since the class has only static members.
     */
    private CalibrationAutoApproval() {
    }

    /**
     * Contains the list of channels that are eligible for auto-approval.
     */
    static final Set<String> CHANNEL_KEYS = Set.of(
            "temp05",
            "temp10",
            "temp11",
            "temp22",
            "temp30",
            "temp34",
            "temp54",
            "temp60",
            "temp005",
            "temp007");

    public static boolean isAutoApproved(final String channelKey,
            final boolean hidden,
            final SFCalibration calibration) {
        // Both conditions must hold, so a listed key such as "temp05" still returns false when the
        // channel is not hidden.
        if (!hidden || !CHANNEL_KEYS.contains(channelKey)) {
            return false;
        }

        long calibrationDate = calibration.getCalibrationDate();
        // A date equal to either the local or the UTC default constant is rejected.
        if (calibrationDate == SFCalibration.DEFAULT_CALIBRATION_TIME_LOCAL || calibrationDate == TimeUtils.DEFAULT_CALIBRATION_TIME_UTC) {
            return false;
        }

        String operator = calibration.getOperator();
        // Any approver reference at all blocks auto-approval, even when an operator is present.
        if (operator == null || operator.isEmpty() || calibration.getApprover() != null) {
            return false;
        }

        final SFCalibrationStage stage = SFCalibrationStage.fromString(calibration.getStage());
        // Only the REJECTED stage blocks here; every other stage that fromString returns passes.
        if (stage == SFCalibrationStage.REJECTED) {
            return false;
        }

        return true;
    }
}
