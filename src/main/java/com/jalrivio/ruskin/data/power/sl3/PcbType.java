/*
 * Declares one method that turns sensor setup, firmware version, frequency and duration into a
 * joules value.
 */
package com.jalrivio.ruskin.data.power.sl3;

import com.jalrivio.firmware.version.FirmwareVersion;

public interface PcbType {

    public double getActiveEnergyInJoules(boolean isDualSensor, FirmwareVersion firmwareVersion, int frequencyHertzValue, long durationInSeconds, boolean perSensor);

}
