/*
 * Names five calibration kinds: linear, quadratic, cubic, temperature and other.
 */
package com.jalrivio.ruskin.data.database.salesforce;

public enum SFCalibrationType {
    LINEAR, QUADRATIC, CUBIC, TEMPERATURE, OTHER
}
