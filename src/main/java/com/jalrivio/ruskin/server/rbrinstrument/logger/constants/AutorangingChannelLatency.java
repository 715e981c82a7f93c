/*
 * Maps autoranging channel suffixes to the delay to wait after a gain change, found by a static
 * scan of the constants. Each constant keeps its ChannelKeyEnum key and, as the delay it returns,
 * the third constructor argument.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

/**
 * Autoranging settling time to wait after each gain change command after which a reading can be taken
 */

public enum AutorangingChannelLatency {

    V_ROLL(ChannelKeyEnum.VOLTAGE_BIPOLAR.getKey(), 200, 0),
    V_MON(ChannelKeyEnum.VOLTAGE_UNIPOLAR.getKey(), 200, 0),
    DO(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey(), 200, 0),
    /**
     * Several suffixes appear twice, such as this chlorophyll key and Fl_Chl below. The lookup
     * returns the earlier constant, so this key yields 460 and not Fl_Chl's 0.
     */
    Fl_C(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey(), 460, 460),
    Fl_R(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey(), 460, 460),
    Fl_P(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey(), 460, 460),
    Fl_UV(ChannelKeyEnum.FLUOROMETRY_UV.getKey(), 5860, 460),
    Fl_Chl(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey(), 460, 0),
    Fl_Rho(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey(), 460, 0),
    Fl_Ph(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN.getKey(), 460, 0),

    /**
     * This UV key repeats Fl_UV above, so a lookup by it stops at Fl_UV and gives 460.
     */
    Fl_UV_NO(ChannelKeyEnum.FLUOROMETRY_UV.getKey(), 4860, 0),
    PAR(ChannelKeyEnum.PAR.getKey(), 2860, 0),
    PAR_LIC(ChannelKeyEnum.PAR.getKey(), 200, 0),
    PH(ChannelKeyEnum.PH.getKey(), 200, 0),
    Trans(ChannelKeyEnum.TRANSMITTANCE.getKey(), 4860, 0),
    Tu(ChannelKeyEnum.TURBIDITY.getKey(), 860, 860),
    T_Tu(ChannelKeyEnum.TURNER_TURBIDITY.getKey(), 860, 860),
    T_Chlor(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey(), 460, 460),
    T_CDOM(ChannelKeyEnum.TURNER_CDOM.getKey(), 460, 460),
    T_Oil(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey(), 460, 460),
    T_Cyan(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey(), 460, 460),
    T_OB(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey(), 460, 460),
    T_FL(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey(), 460, 460),
    T_Rhod(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey(), 460, 460),
    T_FUELS(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey(), 460, 460),
    T_BTEX(ChannelKeyEnum.TURNER_BTEX.getKey(), 460, 460),
    T_PHYCOC(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey(), 460, 460),
    T_PhycoE(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey(), 460, 460);

    private final String channelSuffix;
    /**
     * Returned by getGainChangeDelay and set from the constructor's third argument, for example
     * 860 for Tu and 0 for PH.
     */
    private final int gainChangeDelay;

    /**
     * @param chlSuffix channel suffix
     * @return latency of feedback for logger to change gain in auto-ranging channels
     */
    public static Integer getGainChangeDelay(String chlSuffix) throws RBRIllegalArgumentException {
        // Scans in declaration order and stops at the first equal suffix; a suffix that matches no
        // constant falls through to the exception.
        for (AutorangingChannelLatency latency : values()) {
            if (latency.channelSuffix.equals(chlSuffix)) {
                return latency.gainChangeDelay;
            }
        }
        throw new RBRIllegalArgumentException("Invalid channel key");
    }

    AutorangingChannelLatency(String suffixKey, int latency, int delay) {
        this.channelSuffix = suffixKey;
        this.gainChangeDelay = delay;
    }
}
