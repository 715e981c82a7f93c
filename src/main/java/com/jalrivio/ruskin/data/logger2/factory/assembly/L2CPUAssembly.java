/*
 * Maps a level 2 logger front-end module to the data channels it can provide: one default channel
 * and the full list of supported channels. The choice depends on the module's type, hardware
 * version and address and on the logger's firmware type and version. Only temperature and pressure
 * modules are handled; any other module type gets null from both public methods. The list builders
 * walk every L2ChannelKeyEnum value in declaration order, keep those tagged with the module's
 * type, then drop channels through hardware- and firmware-specific checks, so the returned array
 * follows enum order.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

// Contains Port-Assemblies for level 2 CPU
public class L2CPUAssembly implements IAssembly
{
    /**
     * Holds the one shared instance; it stays null until the first getInstance call creates it.
     */
    private static L2CPUAssembly instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * class keeps no other state, so it behaves the same for all callers.
     */
    public static L2CPUAssembly getInstance()
    {
        if (instance == null)
            instance = new L2CPUAssembly();

        return instance;
    }

    /**
     * Picks the single channel a module reports by default. loggerFirmwareVersion is unboxed in
     * comparisons, so it must not be null on paths that compare it, and loggerFirmwareType must
     * not be null where it is switched on, or a NullPointerException is thrown.
     */
    @Override
    public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType)
    {
        // Only L2_TEMP and L2_PRES modules have a default channel; any other type reaches the
        // default branch and gets null.
        switch (module.getType())
        {
            case L2_TEMP:
                // Temperature defaults depend only on hardware version and, for versions 6 to 9,
                // on the module address; firmware is not consulted.
                switch (module.getHardwareVersion())
                {
                    case 0:
                    case 1:
                    case 2:
                        return L2ChannelKeyEnum.TEMPERATURE;
                    case 3:
                    case 4:
                    case 5:
                        return L2ChannelKeyEnum.TEMPERATURE_CPU_D;
                    // Here the address is compared with the max address of the two corrected
                    // module types; any other address gets the general TEMPERATURE_CPU_G channel.
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Corrected conductivity module only uses its own temperature channel
                        if (module.getAddress() == ModuleType.L2_C_COR_T.getMaxAddress())
                            return L2ChannelKeyEnum.TEMPERATURE_CPU_G_COND_COR;
                        // Corrected pressure module only uses its own temperature channel
                        else if (module.getAddress() == ModuleType.L2_P_COR_T.getMaxAddress())
                            return L2ChannelKeyEnum.TEMPERATURE_CPU_G_PRES_COR;
                        return L2ChannelKeyEnum.TEMPERATURE_CPU_G;
                }
                // A hardware version outside 0 to 9 also gets TEMPERATURE_CPU_G.
                return L2ChannelKeyEnum.TEMPERATURE_CPU_G;
            case L2_PRES:
                switch (module.getHardwareVersion())
                {
                    case 0:
                    case 1:
                    case 2:
                        // For hardware 0 to 2 the result depends on both firmware type and
                        // version; any branch that does not return ends up at PRESSURE_CORRECTED
                        // below.
                        switch (loggerFirmwareType)
                        {
                            case L2:
                                // L2 firmware splits at 11 and 11.1: for example 10.5 gives
                                // PRESSURE, 11.05 gives PRESSURE_CORRECTED0, and 12 breaks out to
                                // PRESSURE_CORRECTED.
                                if (loggerFirmwareVersion <= 11)
                                    return L2ChannelKeyEnum.PRESSURE;
                                else if (loggerFirmwareVersion <= 11.1)
                                    return L2ChannelKeyEnum.PRESSURE_CORRECTED0;
                                break;
                            // Rev C Easy firmware switches at 1.011: version 1.0 gives
                            // PRESSURE_CORRECTED and 1.011 or later gives
                            // PRESSURE_CORRECTED2_CPU_C; both branches return, so nothing falls
                            // through.
                            case L2_REV_C_EASY:
                                if (loggerFirmwareVersion >= 1.011)
                                    return L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_C;
                                else
                                    return L2ChannelKeyEnum.PRESSURE_CORRECTED;
                            default:
                                break;
                        }
                        return L2ChannelKeyEnum.PRESSURE_CORRECTED;
                    case 3:
                    case 4:
                    case 5:
                        // Hardware 3 to 5 use PRESSURE_CPU_D only for L2 firmware up to 11; later
                        // L2 versions and every other firmware type reach
                        // PRESSURE_CORRECTED_CPU_D.
                        switch (loggerFirmwareType)
                        {
                            case L2:
                                if (loggerFirmwareVersion <= 11)
                                    return L2ChannelKeyEnum.PRESSURE_CPU_D;
                                break;
                            default:
                                break;
                        }
                        return L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_D;
                    // Hardware 6 and 7 ignore the firmware type and split on version alone: 1.0
                    // gives PRESSURE_CORRECTED_CPU_G, 1.26 gives PRESSURE_CORRECTED2_CPU_G.
                    case 6:
                    case 7:
                        if (loggerFirmwareVersion <= 1)
                            return L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_G;
                        else
                            return L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_G;
                    case 8:
                    case 9:
                        // Hardware 8 and 9 use the CPU_I channel whatever the firmware.
                        return L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_I;
                }
                // Hardware versions outside 0 to 9 fall back to PRESSURE_CORRECTED2_CPU_G.
                return L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_G;
            default:
                return null;
        }
    }

    /**
     * Dispatches on module type to the temperature or pressure helper; other module types return
     * null rather than an empty array, so callers must check for null.
     */
    @Override
    public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType)
    {
        switch (module.getType())
        {
            case L2_TEMP:
                return getSupportedTemperatureChannels(module, loggerFirmwareVersion, loggerFirmwareType);
            case L2_PRES:
                return getSupportedPressureChannels(module, loggerFirmwareVersion, loggerFirmwareType);
            default:
                return null;
        }
    }

    /**
     * Tests every enum value in turn: a continue drops the channel, and reaching the end of the
     * hardware switch adds it. An unknown hardware version drops everything and returns an empty
     * array.
     */
    private L2ChannelKeyEnum[] getSupportedPressureChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType)
    {
        ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<>();
        // Iterating values() keeps the result in enum declaration order, which is the order
        // callers receive.
        for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values())
        {
            // Channels tagged with another module type are skipped before any hardware check.
            if (channel.getModuleType().equals(ModuleType.L2_PRES))
            {
                switch (module.getHardwareVersion())
                {
                    case 0:
                    case 1:
                    case 2:
                        // For hardware 0 to 2 a channel must pass the firmware-specific test here
                        // and then the shared exclusion list after this switch.
                        switch (loggerFirmwareType)
                        {
                            case L2:
                                // For L2 firmware above 11.1 nothing is skipped here; only the
                                // shared exclusion list below applies.
                                if (loggerFirmwareVersion <= 11)
                                {
                                    // At L2 version 10 these corrected variants are dropped, while
                                    // PRESSURE passes this test and is spared by the shared list.
                                    if (channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED0)
                                            || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED)
                                            || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_C))
                                        continue;
                                } else if (loggerFirmwareVersion <= 11.1)
                                {
                                    // Between 11 and 11.1 the raw PRESSURE is dropped instead and
                                    // PRESSURE_CORRECTED0 is kept, matching the default channel
                                    // for that range.
                                    if (channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED)
                                            || channel.equals(L2ChannelKeyEnum.PRESSURE)
                                            || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_C))
                                        continue;
                                }
                                break;
                            // Rev C Easy keeps at most PRESSURE_CORRECTED and
                            // PRESSURE_CORRECTED2_CPU_C. Below 1.011 the first test drops CPU_C
                            // among others, the next test sends the two allowed channels on to the
                            // shared list, and every other channel is dropped. Version 1.0
                            // therefore leaves only PRESSURE_CORRECTED, and 1.011 leaves both.
                            case L2_REV_C_EASY:
                                if (loggerFirmwareVersion < 1.011 &&
                                        (channel.equals(L2ChannelKeyEnum.PRESSURE)
                                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED0)
                                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_C)
                                                || channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT)
                                                || channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_G)
                                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_G)
                                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CPU_D)))
                                    continue;

                                else if ((channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_C)
                                        || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED)))
                                    break;
                                else
                                    continue;
                            // Other firmware types skip the firmware test, so only the shared list
                            // filters them, and it removes PRESSURE and PRESSURE_CORRECTED0 for
                            // them.
                            default:
                                break;
                        }
                        // Shared exclusion list for hardware 0 to 2, applied after the
                        // firmware-specific checks; PRESSURE and PRESSURE_CORRECTED0 are removed
                        // here except for L2 firmware up to 11.1, where the firmware step decides.
                        if (channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_D)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CPU_D)
                                || channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_D)
                                || channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_G)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_G)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_G)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_D)
                                || ((channel.equals(L2ChannelKeyEnum.PRESSURE)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED0))
                                && !(loggerFirmwareType == L2FirmwareType.L2 && loggerFirmwareVersion <= 11.1)))
                            continue;
                        // A channel that gets here has passed both checks and is added below.
                        break;
                    case 3:
                    case 4:
                    case 5:
                        switch (loggerFirmwareType)
                        {
                            case L2:
                                if (channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_G)
                                        || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_I)
                                        || channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_G)
                                        || channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I))
                                    continue;
                                else if (loggerFirmwareVersion <= 11 && (channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_D)
                                        || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_C)))
                                    continue;
                            default:
                                break;
                        }
                        // PRESSURE_CPU_D survives this list only for L2 firmware up to 11. With L2
                        // version 11, PRESSURE_CPU_D stays and PRESSURE_CORRECTED_CPU_D was
                        // dropped by the firmware step; with version 12 the reverse holds.
                        if (channel.equals(L2ChannelKeyEnum.PRESSURE)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED0)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED)
                                || channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT)
                                || channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_G)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_G)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_C)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_G)
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_D)
                                || (channel.equals(L2ChannelKeyEnum.PRESSURE_CPU_D)
                                && !(loggerFirmwareType == L2FirmwareType.L2 && loggerFirmwareVersion <= 11))
                                || channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_C))
                            continue;
                        break;
                    case 6:
                    case 7:
                        // Hardware 6 and 7 keep, whatever the firmware type, only the CPU_G oxygen
                        // saturation channel plus PRESSURE_CORRECTED_CPU_G up to version 1 or
                        // PRESSURE_CORRECTED2_CPU_G after it.
                        if (loggerFirmwareVersion <= 1)
                        {
                            if (!channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED_CPU_G) && !channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_G))
                                continue;
                        } else
                        {
                            if (!channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_G) && !channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_G))
                                continue;
                        }
                        break;
                    case 8:
                    case 9:
                        // Hardware 8 and 9 keep only the two CPU_I channels, with no firmware
                        // dependence.
                        if ((!channel.equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_I) &&
                                !channel.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I)))
                            continue;
                        break;
                    // Unknown hardware versions drop every channel.
                    default:
                        continue;
                }
                // Reached only through a break, never after a continue.
                supportedChannelList.add(channel);
            }
        }
        // Copies the list into an array of the same length, keeping order; an empty list gives a
        // zero-length array, not null.
        L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
        for (int i = 0; i < supportedChannels.length; i++)
            supportedChannels[i] = supportedChannelList.get(i);

        return supportedChannels;
    }

    /**
     * Builds the temperature list the same way, filtering L2_TEMP channels by hardware version.
     * Each range keeps at most one channel, except the general hardware 6 to 9 case, which may
     * keep two. Unknown hardware versions give an empty array.
     */
    private L2ChannelKeyEnum[] getSupportedTemperatureChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType)
    {
        ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<>();
        for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values())
        {
            if (channel.getModuleType().equals(ModuleType.L2_TEMP))
            {
                switch (module.getHardwareVersion())
                {
                    case 0:
                    case 1:
                    case 2:
                        // Hardware 0 to 2 keep only TEMPERATURE, the same channel
                        // getDefaultModuleChannel returns for them.
                        if (!channel.equals(L2ChannelKeyEnum.TEMPERATURE))
                            continue;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        // Hardware 3 to 5 keep only TEMPERATURE_CPU_D.
                        if (!channel.equals(L2ChannelKeyEnum.TEMPERATURE_CPU_D))
                            continue;
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Corrected conductivity module only uses its own temperature channel
                        if (module.getAddress() == ModuleType.L2_C_COR_T.getBaseAddress())
                        {
                            if (!channel.equals(L2ChannelKeyEnum.TEMPERATURE_CPU_G_COND_COR))
                                continue;
                        }
                        // Corrected pressure module only uses its own temperature channel
                        else if (module.getAddress() == ModuleType.L2_P_COR_T.getBaseAddress())
                        {
                            if (!channel.equals(L2ChannelKeyEnum.TEMPERATURE_CPU_G_PRES_COR))
                                continue;
                        } else
                            // Streamline temperature is also supported from firmware version 1.26 on
                            if (loggerFirmwareVersion >= 1.26)
                            {
                                // Reached only when the address matches neither corrected module
                                // type. At 1.26 both channels are kept, while 1.25 falls to the
                                // next test and keeps TEMPERATURE_CPU_G alone.
                                if (!channel.equals(L2ChannelKeyEnum.TEMPERATURE_CPU_G) && !channel.equals(L2ChannelKeyEnum.TEMPERATURE_STREAMLINE))
                                    continue;
                            } else if (!channel.equals(L2ChannelKeyEnum.TEMPERATURE_CPU_G))
                                continue;

                        break;
                    default:
                        // Hardware versions outside 0 to 9 drop every channel, so the result is
                        // empty.
                        continue;
                }
                supportedChannelList.add(channel);
            }
        }
        // Same order-keeping copy as in the pressure helper.
        L2ChannelKeyEnum[] supportedChannels = new L2ChannelKeyEnum[supportedChannelList.size()];
        for (int i = 0; i < supportedChannels.length; i++)
            supportedChannels[i] = supportedChannelList.get(i);

        return supportedChannels;
    }
}
