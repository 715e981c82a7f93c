/*
 * Checks the deployment section's CRC, its tag 0x04000000 and its declared size, then decodes a
 * fixed run of fields into a Deployment. The data storage type and the two battery types are
 * mapped from numeric codes through lookups, and no value is range-checked here.
 */
package com.jalrivio.ruskin.data.gen4.header.parser;

import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.header.Deployment;
import com.jalrivio.ruskin.data.gen4.header.OutputFormat;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;

public class DeploymentSectionParser extends AbstractParser {

    public static Deployment parse(ByteReader byteReader) throws ParseException {

        validateCRC(byteReader);
        // deployment section tag
        validateSection(byteReader.getNextInteger(), 0x04000000);
        validateSectionSize(byteReader.getNextShort(), byteReader, 0x04000000);

        return getDeployment(byteReader);
    }

    /**
     * The reader only moves forward, so each field must be read in exactly this order and width.
     * Changing or inserting one read shifts every value after it.
     */
    private static Deployment getDeployment(ByteReader byteReader) throws ParseException {
        DataStorageType dataFormat = DataStorageType.get(byteReader.getNextInteger());
        OutputFormat outputFormat = new OutputFormat(byteReader.getNextInteger());
        // A two-byte status comes before three eight-byte timestamps: enable, start and end.
        int status = byteReader.getNextShort();
        long enableTime = byteReader.getNextLong();
        long startTime = byteReader.getNextLong();
        long endTime = byteReader.getNextLong();
        int utcOffset = byteReader.getNextInteger();
        int simulationPeriod = byteReader.getNextInteger();

        // The threshold channel and condition are single bytes, followed by a float value and an
        // integer interval.
        int thresholdChannel = byteReader.getNextByte();
        int thresholdCondition = byteReader.getNextByte();
        float thresholdValue = byteReader.getNextFloat();
        int thresholdInterval = byteReader.getNextInteger();

        float wifiReferencePressure = byteReader.getNextFloat();
        // Each battery type is stored as a two-byte code that is resolved through
        // Battery.getBattery.
        Battery battTypeInternal = Battery.getBattery(byteReader.getNextShort());
        Battery battTypeExternal = Battery.getBattery(byteReader.getNextShort());
        float battCapInternal = byteReader.getNextFloat();
        float battCapExternal = byteReader.getNextFloat();

        // From here to altitude every field is a consecutive four-byte float.
        float energyUsedInternal = byteReader.getNextFloat();
        float energyUsedExternal = byteReader.getNextFloat();
        float specCondTempCo = byteReader.getNextFloat();
        float defaultTemp = byteReader.getNextFloat();
        float defaultPres = byteReader.getNextFloat();
        float          defaultAtms = byteReader.getNextFloat();
        float          defaultDens = byteReader.getNextFloat();
        float          defaultSalinity = byteReader.getNextFloat();
        float          defaultAvgSoundSpeed = byteReader.getNextFloat();
        float          altitude = byteReader.getNextFloat();

        return new Deployment(
                dataFormat, outputFormat, status, enableTime, startTime,
                endTime, utcOffset, simulationPeriod, thresholdChannel,
                thresholdCondition, thresholdValue, thresholdInterval,
                wifiReferencePressure, battTypeInternal, battTypeExternal,
                battCapInternal, battCapExternal, energyUsedInternal,
                energyUsedExternal, specCondTempCo, defaultTemp, defaultPres,
                defaultAtms, defaultDens, defaultSalinity,
                defaultAvgSoundSpeed, altitude);
    }
}
