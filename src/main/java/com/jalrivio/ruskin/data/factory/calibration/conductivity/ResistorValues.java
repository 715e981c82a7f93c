/*
 * Fixed float resistance values for each constant; OPEN holds Float.MAX_VALUE rather than a finite
 * resistance, and getValue returns each constant's stored float.
 */
package com.jalrivio.ruskin.data.factory.calibration.conductivity;

public enum ResistorValues {
    OPEN (Float.MAX_VALUE),
    VALUE_2 (693.997f),
    VALUE_3 (331.9137f),
    VALUE_4 (150.0103f),
    VALUE_5 (100.0113f),
    VALUE_6 (75.0201f),
    VALUE_7 (55.5178f),
    VALUE_8 (47.0251f),
    VALUE_9 (39.106f),
    VALUE_10 (33.219f),
    VALUE_11 (30.023f);
    
    private float value;
    
    private ResistorValues(float val) {
        value = val;
    }
    
    public float getValue() {
        return value;
    }
}
