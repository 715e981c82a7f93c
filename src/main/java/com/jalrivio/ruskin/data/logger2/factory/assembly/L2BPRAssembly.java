/*
 * Maps a BPR module slot to the channel keys it carries, using the slot's channel offset from the
 * module base. Offsets 0 to 3 map to pressure period, temperature period, pressure and
 * temperature. Firmware type L2_REVG selects the CPU_G variants of the same four keys. A single
 * lazily created instance serves all callers.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;

/**
 * Describe the assembly of a Ruskin BPR
 */
public class L2BPRAssembly implements IAssembly
{
    private static L2BPRAssembly instance;
    public static L2BPRAssembly getInstance()
    {
        if (instance == null)
            instance = new L2BPRAssembly();
        return instance;
    }

    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule _slot, Double _l2FWVersion, L2FirmwareType _l2FWType)
    {
        // Only hardware versions 0, 1 and 2 are examined further; any other version gets
        // BPR_PRESSURE whatever the offset or firmware type.
        int revID = _slot.getHardwareVersion();

        switch (revID)
        {
            case 0:
            case 1:
            case 2:
                switch (_l2FWType)
                {
                    case L2_REVG:
                        // When L2_REVG meets an offset outside 0 to 3, no case returns. Control
                        // falls through the empty default into the generic switch below, which
                        // yields BPR_PRESSURE.
                        switch (_slot.getChannelOffsetFromModuleBase())
                        {
                            case 0: return L2ChannelKeyEnum.BPR_PRESSURE_PERIOD_CPU_G;
                            case 1: return L2ChannelKeyEnum.BPR_TEMPERATURE_PERIOD_CPU_G;
                            case 2: return L2ChannelKeyEnum.BPR_PRESSURE_CPU_G;
                            case 3: return L2ChannelKeyEnum.BPR_TEMPERATURE_CPU_G;
                        }
                    default:
                }
                switch (_slot.getChannelOffsetFromModuleBase())
                {
                    case 0: return L2ChannelKeyEnum.BPR_PRESSURE_PERIOD;
                    case 1: return L2ChannelKeyEnum.BPR_TEMPERATURE_PERIOD;
                    case 2: return L2ChannelKeyEnum.BPR_PRESSURE;
                    case 3: return L2ChannelKeyEnum.BPR_TEMPERATURE;
                    default: return L2ChannelKeyEnum.BPR_PRESSURE;
                }
            default:
                return L2ChannelKeyEnum.BPR_PRESSURE;
        }
    }


    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule _slot, Double _l2FWVersion, L2FirmwareType _l2FWType)
    {
        // Unlike getDefaultModuleChannel, this does not check the hardware version. Each valid
        // offset yields a new one-element array; for example, L2_REVG with offset 2 gives
        // {BPR_PRESSURE_CPU_G}. Offsets outside 0 to 3 yield null rather than an empty array.
        switch (_l2FWType)
        {
            case L2_REVG:
                switch (_slot.getChannelOffsetFromModuleBase())
                {
                    case 0: return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.BPR_PRESSURE_PERIOD_CPU_G };
                    case 1: return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.BPR_TEMPERATURE_PERIOD_CPU_G };
                    case 2: return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.BPR_PRESSURE_CPU_G };
                    case 3: return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.BPR_TEMPERATURE_CPU_G };
                    default: return null;
                }
            default:
                switch (_slot.getChannelOffsetFromModuleBase())
                {
                    case 0: return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.BPR_PRESSURE_PERIOD };
                    case 1: return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.BPR_TEMPERATURE_PERIOD };
                    case 2: return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.BPR_PRESSURE };
                    case 3: return new L2ChannelKeyEnum[] { L2ChannelKeyEnum.BPR_TEMPERATURE };
                    default: return null;
                }
        }
    }
}
