package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

/**
 * Enumerate the supporting channels/modules available in the system.
 *
 */
public enum SupportingModuleList
{
    /**
     * Every entry is currently visible, since isHidden is false throughout. Each entry maps to one
     * L2ChannelKeyEnum key.
     */
    HYDROSTATIC_PRESSURE( L2ChannelKeyEnum.HYDROSTATIC_PRESSURE, false ),
    DEPTH( L2ChannelKeyEnum.DEPTH, false ),
    SALINITY( L2ChannelKeyEnum.SALINITY, false ),
    COUNT( L2ChannelKeyEnum.COUNT, false ),
    SPEED_OF_SOUND( L2ChannelKeyEnum.SPEED_OF_SOUND, false ),
    SPECIFIC_CONDUCTIVITY( L2ChannelKeyEnum.SPECIFIC_CONDUCTIVITY, false ),
    
    BPR_PRESSURE( L2ChannelKeyEnum.BPR_PRESSURE_DERIVED, false ),
    BPR_TEMPERATURE( L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED, false ),
    
    DO2_RBR_ODO_CORRECTED_PHASE( L2ChannelKeyEnum.ODO_FOIL_PHASE_CORR, false ),
    DO2_RBR_ODO_UNCOMP_CONC( L2ChannelKeyEnum.DO2_RBR_ODO_UNCOMP_CONC_POLY, false ),
    DO2_RBR_ODO_COMP_CONC( L2ChannelKeyEnum.DO2_RBR_ODO_COMP_CONC, false ),
    DO2_RBR_ODO_SATURATION( L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION, false ),
    
    ALTIMETER_ALTITUDE( L2ChannelKeyEnum.ALTIMETER_ALTITUDE, false );

    /* Base supporting module address
     * Initial address = 0xF0 = 240 decimal (NOTE: This is in decimals)
     */
    public static final int baseAddress = 240;

    /**
     * These fields are set only in the constructor.
     */
    private L2ChannelKeyEnum supportingChannel;
    private boolean isHidden;

    /**
     * SupportingModuleList constructor.
     *
     * @param supportingChannel
     * @param isHidden - True is channel should not be shown to the user;
     */
    private SupportingModuleList(L2ChannelKeyEnum supportingChannel,
                                 boolean isHidden)
    {
        this.supportingChannel = supportingChannel;
        this.isHidden = isHidden;
    }

    /**
     * Get supporting channel.
     */
    public L2ChannelKeyEnum getSupportingChannel()
    {
        return supportingChannel;
    }

    /**
     * Is this supporting module hidden from the user?
     */
    public boolean isHidden()
    {
        return isHidden;
    }
}
