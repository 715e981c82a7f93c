/*
 * Extends the base parse with five float instrument settings (temperature, conductivity, pressure,
 * atmosphere and density) held in an L2Parameters. The base constructor parses the common fields
 * first. Then, for header version 1.005 or later, readParameters reads 4-byte words at fixed
 * offsets 83 to 99, four bytes apart, and reinterprets each as a float.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;

import org.apache.log4j.Logger;

public class L2HeaderDeploymentParser_1v005 extends L2HeaderDeploymentParser {

    private enum VersionOffsets {
        TEMPERATURE(83),
        CONDUCTIVITY(87),
        PRESSURE(91),
        ATMOSPHERE(95),
        DENSITY(99);

        Integer offset;

        VersionOffsets(Integer offset) {
            this.offset = offset;
        }

        public Integer getOffset() {
            return this.offset;
        }
    }

    private static final Logger LOG = Logger.getLogger(L2HeaderDeploymentParser_1v005.class);

    private static final double VERSION_1_005 = 1.005;

    private final L2Parameters parameters;

    /**
     * A base-constructor failure does not stop this constructor, so readParameters still runs on a
     * header already marked invalid. Below 1.005, parameters stays empty.
     */
    public L2HeaderDeploymentParser_1v005(final byte[] section, final double headerVersion) {
        super(section, headerVersion);
        this.parameters = new L2Parameters();
        if (headerVersion < VERSION_1_005) {
            return;
        }

        try {
            readParameters();
        } catch (Exception e) {
            validHeader = false;
            LOG.error(e.getMessage());
        }
    }

    public L2Parameters getParameters() {
        return parameters;
    }
    
    private void readParameters() {
        if (VersionOffsets.TEMPERATURE.getOffset() != null) {
            // Each word's bits become a float, stored as its String.valueOf text, e.g. "1.0" for
            // 0x3F800000. A failure part-way keeps the settings already added.
            parameters.addInstrumentSetting(Setting.TEMPERATURE, String.valueOf(Float.intBitsToFloat(byteToParameter(VersionOffsets.TEMPERATURE.getOffset()).intValue())));
            parameters.addInstrumentSetting(Setting.PRESSURE, String.valueOf(Float.intBitsToFloat(byteToParameter(VersionOffsets.PRESSURE.getOffset()).intValue())));
            parameters.addInstrumentSetting(Setting.CONDUCTIVITY, String.valueOf(Float.intBitsToFloat(byteToParameter(VersionOffsets.CONDUCTIVITY.getOffset()).intValue())));
            parameters.addInstrumentSetting(Setting.ATMOSPHERE, String.valueOf(Float.intBitsToFloat(byteToParameter(VersionOffsets.ATMOSPHERE.getOffset()).intValue())));
            parameters.addInstrumentSetting(Setting.DENSITY, String.valueOf(Float.intBitsToFloat(byteToParameter(VersionOffsets.DENSITY.getOffset()).intValue())));
        }
    }
}
