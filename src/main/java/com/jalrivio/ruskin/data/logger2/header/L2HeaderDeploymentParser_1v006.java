/*
 * Adds depth-regime sampling schedules for header version 1.006 or later. After the 1.005 parse
 * finishes, readRegimes tests bit 0x20000 of the FEATURES word at fixed offset 39. It then reads a
 * direction/count word at 103 and up to three 8-byte regime blocks from 107 into a
 * RegimesSamplingSchedule. Below 1.006 the schedule is created disabled and nothing more is read.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;

import org.apache.log4j.Logger;

public class L2HeaderDeploymentParser_1v006 extends L2HeaderDeploymentParser_1v005 {

    private enum VersionOffsets {
        FEATURES(39),
        REGIMES(103),
        REGIME_1_BOUNDARY(107),
        REGIME_1_BIN(109),
        REGIME_1_PERIOD(111),
        REGIME_2_BOUNDARY(115),
        REGIME_2_BIN(117),
        REGIME_2_PERIOD(119),
        REGIME_3_BOUNDARY(123),
        REGIME_3_BIN(125),
        REGIME_3_PERIOD(127);

        final Integer offset;

        VersionOffsets(Integer offset) {
            this.offset = offset;
        }

        public Integer getOffset() {
            return this.offset;
        }
    }

    private static final Logger LOG = Logger.getLogger(L2HeaderDeploymentParser_1v006.class);
    private static final double VERSION_1_006 = 1.006;
    private static final int FEATURE_REGIMES = 0x20000;
    private RegimesSamplingSchedule regimeInformation;

    /**
     * If readRegimes throws before the schedule is built, for example when the section is too
     * short for offset 39, regimeInformation stays null and getRegimesInformation returns null.
     */
    public L2HeaderDeploymentParser_1v006(byte[] section, double headerVersion) {
        super(section, headerVersion);
        if (headerVersion < VERSION_1_006) {
            regimeInformation = new RegimesSamplingSchedule(false);
            return;
        }

        try {
            readRegimes();
        } catch (Exception e) {
            validHeader = false;
            LOG.error(e.getMessage());
        }
    }

    /**
     * Unlike the inherited 4-byte reader, this delegates to L2HeaderChannelParser with an explicit
     * field size, which the 2-byte regime fields need.
     */
    private Long byteToParameter(final byte[] section, final int offset, final int size) {
        return L2HeaderChannelParser.byteToParameter(section, offset, size);
    }

    public RegimesSamplingSchedule getRegimesInformation() {
        return regimeInformation;
    }

    @Override
    public boolean isValid() {
        return validHeader;
    }

    private void readRegimes() {
        // Uses the inherited 4-byte little-endian reader at this class's fixed offset, not the
        // versioned FEATURES offset the base uses.
        Long features = byteToParameter(L2HeaderDeploymentParser_1v006.VersionOffsets.FEATURES.getOffset());

        boolean hasRegimes = (features & L2HeaderDeploymentParser_1v006.FEATURE_REGIMES) == L2HeaderDeploymentParser_1v006.FEATURE_REGIMES;

        regimeInformation = new RegimesSamplingSchedule(hasRegimes);
        if (hasRegimes) {
            regimeInformation.setIsEnabled(true);

            // Values above 3 mean descending; the low two bits hold the number of regimes.
            Integer value = byteToParameter(L2HeaderDeploymentParser_1v006.VersionOffsets.REGIMES.getOffset()).intValue();
            regimeInformation.setRegimesDirection(value > 3 ? Direction.DESCENDING : Direction.ASCENDING);

            // Value 6 (binary 110) gives descending with 2 regimes, 3 gives ascending with 3, and
            // 4 gives descending with none, so at most three regimes are read.
            int regimeCount = value & 0x03;
            // Each regime block is 8 bytes: 2-byte boundary, 2-byte bin size, 4-byte period.
            for (int i = 0; i < regimeCount; i++) {
                // Regimes are numbered from 1.
                RegimeConfiguration regime = new RegimeConfiguration(i + 1);
                // Block i starts 8*i bytes after regime 1's fields, so the REGIME_2 and REGIME_3
                // offsets equal regime 1's plus 8 and plus 16.
                regime.setBoundary(byteToParameter(section, L2HeaderDeploymentParser_1v006.VersionOffsets.REGIME_1_BOUNDARY.getOffset() + (8 * i), 2).intValue());
                // Bin size is stored in tenths: a raw value of 25 gives 2.5.
                regime.setBinSize(byteToParameter(section, L2HeaderDeploymentParser_1v006.VersionOffsets.REGIME_1_BIN.getOffset() + (8 * i), 2).intValue() / 10.0);
                regime.setSamplingPeriod(byteToParameter(section, L2HeaderDeploymentParser_1v006.VersionOffsets.REGIME_1_PERIOD.getOffset() + (8 * i), 4).longValue());
                regimeInformation.addRegime(regime);
            }
        }
    }
}
