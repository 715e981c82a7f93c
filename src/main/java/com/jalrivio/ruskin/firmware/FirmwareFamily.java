package com.jalrivio.ruskin.firmware;

/**
 * Enumeration of the different RBR Firmware Families.
 */
public enum FirmwareFamily
{
    /** Families from the Logger3 series of instruments */
    LOGGER3,
    /** Families from the RBR Solo 2 instrument */
    SOLO_2,
    /** Families from the RBR Solo 1 instrument */
    SOLO,
    /** Catch-all type */
    UNKNOWN;

    /**
     * Get the FirmwareFamily value that corresponds to the given FirmwareType value.
     * @param firmwareType The FirmwareType to query
     * @return The FirmwareFamily value that corresponds with the given FirmwareType
     */
    public static FirmwareFamily getFamily(final FirmwareType firmwareType)
    {
        final FirmwareFamily family;
        // A null firmwareType makes this switch throw NullPointerException, so callers must pass a
        // value.
        switch(firmwareType)
        {
            case L2_REVG:
            case L3:
            case SL3:
            case SL3_SERIAL:
            case SL3_WINBONDMEMORY:
            case SL3_WINBONDMEMORY_SERIAL:
            case SL3_WB_RADIOMETER:
            case TRIDENTE_SENSOR:
            case QUADRANTE_SENSOR:
            case CODA_TU:
                family = LOGGER3;
                break;
            case SOLO_T:
            case SOLO_DO:
            case SOLO_D:
            case SOLO_D_TIDE:
            case SOLO_D_WAVE:
            case SOLO_D_10HZ:
            case SOLO_D_20HZ:
            case SOLO_D_40HZ:
            case SOLO_D_4HZ:
            case SOLO_T_INT:
                family = SOLO;
                break;
            case SOLO_2:
                family = SOLO_2;
                break;
            // Types not listed here, such as SL4, fall into UNKNOWN rather than failing, so a new
            // FirmwareType needs its own case to get a real family.
            default:
                family = UNKNOWN;
                break;
        }
        return family;
    }
}
