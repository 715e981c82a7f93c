/*
 * Holds, per channel type, five current figures chosen by logging mode, and supplies them through
 * the IPowerProfile methods. Active current is picked from an L2Description: the magic scheme is
 * checked first, then the sub-second sampling rate, then whether power stays on. Sleep figures
 * come from the SLEEP and SLEEP_SUBSECOND constants, whichever constant is queried.
 */
package com.jalrivio.ruskin.data.logger2.power.channel;

import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;

public enum SL2PowerValues implements IPowerProfile {
    SOLO_D_L60_R290(2.67, 1.58, 2.15, 2.25, 2.45),
    SOLO_D_L50_R260(3.11, 1.67, 2.15, 2.25, 2.45),
    DUET(2.5 , 1.76, 2.15, 2.25, 2.45),
    DUET_L50_R300(2.948, 1.8, 2.15, 2.25, 2.45),
    DUET_T_L50_R260(-1, -1, -1, -1, -1),
    DUET_D_L50_R260(1.67, 1.67, 2.15, 2.25, 2.45),
    SOLO_DO(2.66, 1.58, 2.15, 2.25, 2.45),
    SOLO_T_L100_R350(0.796, 0.69, 0.4, 0.44, 0.61),
    VOLTAGE(5, 5, 5.0, 5.0, 5.0),
    TURBIDITY_SEAPOINT(12.18, 12.18, 13.33, 13.33, 13.33),
    TURBIDITY_TURNER(5.0, 5.0, 5.0, 5.0, 5.0),
    SEAPOINT_PHYCOERYTHRIN(5, 5, 5, 5, 5),
    SEAPOINT_CHLOROPHYLL(5, 5, 5, 5, 5),
    SEAPOINT_RHODAMINE(5, 5, 5, 5, 5),
    SEAPOINT_UV(5, 5, 5, 5, 5),
    TURNER_FLUOROMETER(5, 5, 5, 5, 5),
    PAR_LICOR(1.28, 1.28, 0.92, 1.1, 1.1),
    /**
     * Built with the one-value constructor, so every mode field holds the same figure; the sleep
     * methods read only its 16 Hz field.
     */
    SLEEP(0.0055),
    SLEEP_SUBSECOND(0.2);
    private double c_magic;
    private double c_intermittent;
    private double c_4hz_3V6;
    private double c_8hz_3V6;
    private double c_16hz_3V6;

    /**
     * Chose this constructor if there is no difference between values in any logging mode for a given
     * voltage.
     * 
     * @param v value to set all fields to.
     */
    private SL2PowerValues(double v) {
        this.c_magic = v;
        this.c_intermittent = v;
        this.c_4hz_3V6 = v;
        this.c_8hz_3V6 = v;
        this.c_16hz_3V6 = v;
    }

    private SL2PowerValues(double c_magic, double c_intermittent, double c_4hz_3V6, double c_8hz_3V6, double c_16hz_3V6) {
        this.c_magic = c_magic;
        this.c_intermittent = c_intermittent;
        this.c_4hz_3V6 = c_4hz_3V6;
        this.c_8hz_3V6 = c_8hz_3V6;
        this.c_16hz_3V6 = c_16hz_3V6;
    }

    @Override
    public double getActiveCurrentInMilliamps(L2Description description, int channelLatency, int channelReadTime) {
        // Checked before the rate, so a magic-scheme description returns c_magic even at 4, 8 or
        // 16 Hz.
        if (description.isMagicSchemeInEffect()) {
            return c_magic;
        }

        switch (SubSecondPeriod.getRate(description.getLoggingSamplingPeriod())) {
        case FOUR_HZ:
            return c_4hz_3V6;
        case EIGHT_HZ:
            return c_8hz_3V6;
        case SIXTEEN_HZ:
            return c_16hz_3V6;
        // Rates other than these three land here; e.g. PAR_LICOR returns 0.92 with power always on
        // and 1.28 otherwise.
        default:
            if (description.isPowerAlwaysOn()) {
                return c_4hz_3V6;
            } else {
                return c_intermittent;
            }
        }
    }

    @Override
    public double getDeepSleepCurrentInMilliAmps(L2Description description) {
        // Ignores both the description and this constant, so SOLO_DO and DUET give the same
        // 0.0055.
        return SLEEP.c_16hz_3V6;
    }

    @Override
    public double getFastSamplingSleepCurrentInMilliAmps(L2Description description) {
        // Likewise fixed at 0.2 for every constant, whatever the description.
        return SLEEP_SUBSECOND.c_16hz_3V6;
    }

    /**
     * @return the c_16hz_3V6
     */
    public double getC_16hz_3V6() {
        return c_16hz_3V6;
    }

    /**
     * @return the c_4hz_3V6
     */
    public double getC_4hz_3V6() {
        return c_4hz_3V6;
    }

    /**
     * @return the c_8hz_3V6
     */
    public double getC_8hz_3V6() {
        return c_8hz_3V6;
    }

    /**
     * @return the c_intermittent
     */
    public double getC_Intermittent() {
        return c_intermittent;
    }

    /**
     * @return the c_magic
     */
    public double getC_Magic() {
        return c_magic;
    }
}
