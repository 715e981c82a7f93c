package com.jalrivio.ruskin.common.utils;

import org.eclipse.swt.graphics.RGB;

/**
 * Shared RGB values; RGB holds no OS resources, so nothing needs disposing.
 */
public class RGBConstants {

    /**
     * Default color for USB, PC and Alarms. 
     * Use AlarmState.getAlertColor() and StatusBarColors.getStatusBarColor() 
     * where appropriate for specific functionality.
     */
    public static final RGB ORANGE = new RGB(255, 127, 0);

    /**
     *  Background color for a DropCombo to indicate the value of the DropCombo
     *  is not a recommended option yet still selectable.
     */
    public static final RGB AMBER = new RGB(255, 133, 0);

    /**
     *  Background color for combo's "Reference Value" field on Calibration Details sub-form
     *  in ruskin.ui.calibration.CalibrationDetailsComposite. The colour indicates that the
     *  field is not editable i.e. read only, and that the value shown is taken/hard-coded
     *  from previous steps of the calibration procedure.
     */
    public static final RGB CALIBRATION_REFERENCE_BACKGROUND = new RGB(107, 141, 255);
}
