/*
 * Catalogs the instrument and front-end module kinds a logger can report. Each constant carries a
 * type string, an address block from ModuleAddress, the number of addresses one module instance
 * takes and the number of channel slots it holds. typeFromAddress and typeFromString map a
 * starting address or a reported name back to a constant, and both fall back to UNKNOWN when
 * nothing matches. getModuleAddressFromChannelAddress uses the block start and the per-module size
 * to find the module instance that owns a channel address. getSupportedChannelsWUnknown links each
 * constant to the L2ChannelKeyEnum keys that name it as their module type, and the is...
 * predicates group constants by kind.
 */
package com.jalrivio.ruskin.data.sensors;

import com.jalrivio.ruskin.common.utils.EnumUtils;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.IModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

public enum ModuleType implements IModuleType
{
    /**
     * Constructor arguments are, in order: type string, address block, addresses per module and
     * channel slots. With only a type string the block is ModuleAddress.UNKNOWN and both sizes are
     * 0. Adding a block sets both sizes to 1, and a single size fills both fields. Declaration
     * order matters because typeFromAddress returns the first constant whose block start matches,
     * so ODO wins over every later constant declared with ADDRESS_1.
     */
    ODO("RBRopt", ModuleAddress.ADDRESS_1),
    ODO_MEASURED_AMPLITUDE("RBRopt-mesamp",ModuleAddress.ADDRESS_1),
    ODO_MEASURED_PHASE("RBRopt-mesphase",ModuleAddress.ADDRESS_2),
    ODO_REFERENCE_AMPLITUDE("RBRopt-refamp",ModuleAddress.ADDRESS_3),
    ODO_REFERENCE_PHASE("RBRopt-refphase",ModuleAddress.ADDRESS_6),
    ODO_TEMPERATURE("RBRopt-temp",ModuleAddress.ADDRESS_7),
    ODO_CPU("CPU"),
    ALTI("alti"),
    SL_T("SOLO-T",ModuleAddress.ADDRESS_1),
    SL_DO("SOLO-DO",ModuleAddress.ADDRESS_1),
    SL_D("SOLO-D",ModuleAddress.ADDRESS_1),
    SL_CPU("SOLO-main"),
    /**
     * SL_INT_T and SL2_T share the type string "SOLO-temp", so a name alone cannot tell them
     * apart.
     */
    SL_INT_T("SOLO-temp"),
    SL2_T("SOLO-temp",ModuleAddress.ADDRESS_1),
    SL2_P("SOLO-pres",ModuleAddress.ADDRESS_2),
    SL2_VOLT("SOLO-volt",ModuleAddress.ADDRESS_3),
    SL2_CPU_T("SOLO-comp",ModuleAddress.ADDRESS_6),
    SL2_DUET_T("DUET-temp",ModuleAddress.ADDRESS_1),
    SL2_DUET_P("DUET-pres",ModuleAddress.ADDRESS_2),
    SL2_CPU("Main"),
    SL2_RS232("RT-RS232"),

    SL3_DUET_P("DUET-prsB",ModuleAddress.ADDRESS_2),
    SL3_DUET_T("DUET-tmpB",ModuleAddress.ADDRESS_1),
    SL3_P("SOLO-prsB",ModuleAddress.ADDRESS_2),
    SL3_T("SOLO-tmpB",ModuleAddress.ADDRESS_1),
    SL3_CPU_T("SL3-comp",ModuleAddress.ADDRESS_6),
    /**
     * SL3_SERIAL spans 5 addresses but has 4 channel slots. Its four CH constants use the same
     * block with the default size of 1, and getModuleAddressFromChannelAddress maps the whole
     * family to SL3_SERIAL's base address.
     */
    SL3_SERIAL("SOLO-serl",ModuleAddress.SL3_SERIAL,5,4),
    SL3_SERIAL_CH0("SOLO-serl-ch00",ModuleAddress.SL3_SERIAL),
    SL3_SERIAL_CH1("SOLO-serl-ch01",ModuleAddress.SL3_SERIAL),
    SL3_SERIAL_CH2("SOLO-serl-ch02",ModuleAddress.SL3_SERIAL),
    SL3_SERIAL_CH3("SOLO-serl-ch03",ModuleAddress.SL3_SERIAL),
    SL3_VOLT("SL3-volt",ModuleAddress.ADDRESS_3),
    SL4("sl4", ModuleAddress.SL4_CPU_1),
    SL4_T("sl4-temp",ModuleAddress.SL4_CPU_1),
    SL4_VMON("sl4-vmon",ModuleAddress.SL4_CPU_2),
    SL4_IMON("sl4-imon",ModuleAddress.SL4_CPU_3),
    SL4_VBAT("sl4-vbat",ModuleAddress.SL4_CPU_4),
    SL4_VCODA("sl4-vcoda",ModuleAddress.SL4_CPU_5),
    SL4_6("sl4-6",ModuleAddress.SL4_CPU_6),
    SL4_7("sl4-7",ModuleAddress.SL4_CPU_7),
    SL4_8("sl4-8",ModuleAddress.SL4_CPU_8),
    SL4_P("sl4-pres",ModuleAddress.SL4_CPU_9),
    SL4_P_TEMP("sl4-ptemp",ModuleAddress.SL4_CPU_10),
    SL4_11("sl4-11",ModuleAddress.SL4_CPU_11),
    SL4_12("sl4-12",ModuleAddress.SL4_CPU_12),
    SL4_13("sl4-13",ModuleAddress.SL4_CPU_13),
    SL4_14("sl4-14",ModuleAddress.SL4_CPU_14),
    SL4_15("sl4-15",ModuleAddress.SL4_CPU_15),
    SL4_SER1("sl4-ser1",ModuleAddress.SL4_CPU_16),
    SL4_SER2("sl4-ser2",ModuleAddress.SL4_CPU_17),
    SL4_SER3("sl4-ser3",ModuleAddress.SL4_CPU_18),
    SL4_SER4("sl4-ser4",ModuleAddress.SL4_CPU_19),
    SL4_SER5("sl4-ser5",ModuleAddress.SL4_CPU_20),
    L4("l4", ModuleAddress.L4_CPU_1),
    L4_T("l4-temp",ModuleAddress.L4_CPU_1),
    L4_2("l4-2",ModuleAddress.L4_CPU_2),
    L4_3("l4-3",ModuleAddress.L4_CPU_3),
    L4_4("l4-4",ModuleAddress.L4_CPU_4),
    L4_5("l4-5",ModuleAddress.L4_CPU_5),
    L4_6("l4-6",ModuleAddress.L4_CPU_6),
    L4_7("l4-7",ModuleAddress.L4_CPU_7),
    L4_8("l4-8",ModuleAddress.L4_CPU_8),
    L4_P("l4-pres",ModuleAddress.L4_CPU_9),
    L4_P_TEMP("l4-ptemp",ModuleAddress.L4_CPU_10),
    L4_11("l4-11",ModuleAddress.L4_CPU_11),
    L4_12("l4-12",ModuleAddress.L4_CPU_12),
    L4_13("l4-13",ModuleAddress.L4_CPU_13),
    L4_14("l4-14",ModuleAddress.L4_CPU_14),
    L4_15("l4-15",ModuleAddress.L4_CPU_15),
    L4_VMON_BAT("l4-vmon_bat",ModuleAddress.L4_CPU_16),
    L4_VMON_EXT("l4-vmon_ext",ModuleAddress.L4_CPU_17),
    L4_IMON_VIN("l4-imon_vin",ModuleAddress.L4_CPU_18),
    L4_IMON_SEN1("l4-imon_sen1",ModuleAddress.L4_CPU_19),
    L4_IMON_SEN2("l4-imon_sen2",ModuleAddress.L4_CPU_20),
    L4_IMON_SEN3("l4-imon_sen3",ModuleAddress.L4_CPU_21),
    L4_VMON_12V("l4-vmon_12v",ModuleAddress.L4_CPU_22),
    L4_IMON_VIN_PWR("l4-imon_vin_pwr",ModuleAddress.L4_CPU_23),
    L4_VMON_3V3_FE("l4-vmon_3v3_fe",ModuleAddress.L4_CPU_24),
    L4_VMON_12V_FE("l4-vmon_12v_fe",ModuleAddress.L4_CPU_25),
    L4_VMON_3V3("l4-vmon_3v3",ModuleAddress.L4_CPU_26),
    L4_VMON_OEM("l4-vmon_oem",ModuleAddress.L4_CPU_27),
    L4_VMON_USB("l4-vmon_usb",ModuleAddress.L4_CPU_28),
    L4_29("l4-29",ModuleAddress.L4_CPU_29),
    L4_SER1("l4-ser1",ModuleAddress.L4_CPU_30),

    /**
     * L2_TEMP, L2_P_COR_T and L2_C_COR_T all report "CPU-temp" and differ only by address block,
     * so string lookup cannot separate them.
     */
    L2_TEMP("CPU-temp",ModuleAddress.ADDRESS_1),
    L2_PRES("CPU-pres",ModuleAddress.ADDRESS_2),
    L2_P_COR_T("CPU-temp",ModuleAddress.ADDRESS_6),
    L2_C_COR_T("CPU-temp",ModuleAddress.ADDRESS_7),
    L3_TEMP("L3-temp",ModuleAddress.ADDRESS_1),
    L3_PRES("L3-pres",ModuleAddress.ADDRESS_2),
    L3_PRES_TEMP("L3-pres-temp",ModuleAddress.ADDRESS_6),
    L3_COND_TEMP("L3-cond-temp",ModuleAddress.ADDRESS_7),
    L3_BATTERY_MONITOR("BAT-volt",ModuleAddress.ADDRESS_9),
    FE_MAN_PAROS("FE-manlyparos", ModuleAddress.ADDRESS_3),
    FE_COND("FE-cond", ModuleAddress.L2_FE_COND),
    FE_COND3("FE-cond3", ModuleAddress.L2_FE_COND,2,2),
    FE_COND3_C("FE-cond3-cond", ModuleAddress.L2_FE_COND,2,2),
    FE_COND3_T("FE-cond3-temp", ModuleAddress.L2_FE_COND,2,2),
    FE4_COND("FE4-cond",ModuleAddress.L2_FE_COND),
    FE4_COND_T("FE4-cond-temp",ModuleAddress.L2_FE_COND),
    FE_VOLT("FE-volt", ModuleAddress.L2_FE_VOLT),
    FE_PH("FE-ph", ModuleAddress.L2_FE_PH),
    FE_BPR("FE-bpr", ModuleAddress.L2_FE_BPR,4),
    FE_PRES("FE-pres", ModuleAddress.L2_FE_PRES),
    FE_T12("FE-t12", ModuleAddress.L2_FE_SERIAL,12),
    FE_AADI_OPTODE("FE-serial-optode", ModuleAddress.L2_FE_SERIAL,12,4), //this module can have 1,2,3,4 outputs, that's why there is address space for 4
    FE_TURNER_C3("FE-serial-c3", ModuleAddress.L2_FE_SERIAL,12, 6), // 6 address spaces used as this module has 1 or 2 range with 3 channels each
    FE_ECO_PUCK("FE-serial-eco3p", ModuleAddress.L2_FE_SERIAL,12, 3), // 3 address spaces used
    FE_SLRT("FE-serial-slrt", ModuleAddress.L2_FE_SERIAL,12, 9), // 9 address spaces used
    FE_SLRT_CH0("FE-serial-slrt-ch00", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH1("FE-serial-slrt-ch01", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH2("FE-serial-slrt-ch02", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH3("FE-serial-slrt-ch03", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH4("FE-serial-slrt-ch04", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH5("FE-serial-slrt-ch05", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH6("FE-serial-slrt-ch06", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH7("FE-serial-slrt-ch07", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH8("FE-serial-slrt-ch08", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH9("FE-serial-slrt-ch09", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH10("FE-serial-slrt-ch10", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SLRT_CH11("FE-serial-slrt-ch11", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SERIAL_A0A("FE-serial-a0a", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_SERIAL_A0A_LEGACY("FE-serial-a0a-legacy", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_UVLED("FE-uvled-ch00", ModuleAddress.L2_FE_SERIAL,12, 9),
    FE_CROVER("FE-serial-crover", ModuleAddress.L2_FE_SERIAL,12, 3), // 3 address spaces used
    /**
     * FE_ATTITUDE takes 24 addresses but only 6 channel slots. getModuleAddressFromChannelAddress
     * uses that gap to decide whether a channel address belongs to this module or to a 12-address
     * module packed after it.
     */
    FE_ATTITUDE("FE-attitude", ModuleAddress.L2_FE_SERIAL,24, 6), // 6 address spaces used (sending 12 averages if missed)
    FE_ATTITUDE_ACCX("FE-attitude-accX", ModuleAddress.L2_FE_SERIAL,24, 6), // 6 address spaces used (sending 12 averages if missed)
    FE_ATTITUDE_ACCY("FE-attitude-accY", ModuleAddress.L2_FE_SERIAL,24, 6), // 6 address spaces used (sending 12 averages if missed)
    FE_ATTITUDE_ACCZ("FE-attitude-accZ", ModuleAddress.L2_FE_SERIAL,24, 6), // 6 address spaces used (sending 12 averages if missed)
    FE_ATTITUDE_HDNG("FE-attitude-hdng", ModuleAddress.L2_FE_SERIAL,24, 6), // 6 address spaces used (sending 12 averages if missed)
    FE_ATTITUDE_ROLL("FE-attitude-roll", ModuleAddress.L2_FE_SERIAL,24, 6), // 6 address spaces used (sending 12 averages if missed)
    FE_ATTITUDE_PITCH("FE-attitude-pitch", ModuleAddress.L2_FE_SERIAL,24, 6), // 6 address spaces used (sending 12 averages if missed)
    FE_SERIAL_OCR504("FE-serial-ocr504", ModuleAddress.L2_FE_SERIAL,12, 4),
    FE_SERIAL_STMS("FE-serial-stms", ModuleAddress.L2_FE_SERIAL,12, 2), // 2 address spaces used (receive either 1 or 2 vals (temp, density))
    FE_SERIAL_STMS_S("FE-serial-stms-s", ModuleAddress.L2_FE_SERIAL,12, 2),
    FE_SERIAL_STMS_R("FE-serial-stms-r", ModuleAddress.L2_FE_SERIAL,12, 2),
    FE_SERIAL_OBS501("FE-serial-obs501", ModuleAddress.L2_FE_SERIAL,12,3),
    FE_SERIAL_PHYTOFLASH("FE-serial-phytoflash", ModuleAddress.L2_FE_SERIAL,12,4),
    FE_SERIAL_LISST("FE-serial-lisst", ModuleAddress.L2_FE_SERIAL,12,1),
    FE_V2("FE-v2", ModuleAddress.L2_FE_V2,2),
    FE_FREQ("FE-freq", ModuleAddress.L2_FE_FREQ,2),
    L2_CPU("L2-CPU"),
    L3_CPU("L3-CPU"),
    FE3("FE-serial3", ModuleAddress.L2_FE_SERIAL,12,12),
    FE3_ECO("FE-serial3-eco3p", ModuleAddress.L2_FE_SERIAL,12,3),
    FE3_PA10("FE-serial3-pa10", ModuleAddress.L2_FE_SERIAL,12,6),
    FE3_SLRT("FE-serial3-slrt", ModuleAddress.L2_FE_SERIAL,12,9),
    FE3_STMS("FE-serial3-stms", ModuleAddress.L2_FE_SERIAL,12,2),
    FE4("FE-serial4",ModuleAddress.L2_FE_SERIAL,12,12),
    FE4_ECO("FE-serial4-eco3p",ModuleAddress.L2_FE_SERIAL,12,3),
    FE4_SLRT("FE-serial4-slrt", ModuleAddress.L2_FE_SERIAL,12,9),
    FE4_STMS("FE-serial4-stms", ModuleAddress.L2_FE_SERIAL,12,2),
    FE4_2FREQ("FE4-2freq", ModuleAddress.L2_FE_BPR,24,24),
    /**
     * The zero slot count sets numberOfchannelSlots to 0 while addressesPerModule stays 1, so
     * module address rounding still works.
     */
    FE4_STEPPERMOTOR("FE4-steppermotor", ModuleAddress.BROADCAST,1,0), //0 channels as we don't need any point values
    OPTICAL("ana-det", ModuleAddress.L2_FE_SERIAL, 12), // Optical, or Analog detector 12 address spaces used
    OPTICAL_SYSTEM_1("ana-det1", ModuleAddress.L2_FE_SERIAL,4), // analog detector system 1, 4 address spaces used
    OPTICAL_SYSTEM_2("ana-det2", ModuleAddress.L2_FE_SERIAL,4), // system 2
    OPTICAL_SYSTEM_3("ana-det3", ModuleAddress.L2_FE_SERIAL,4), // system 3
    OPTICAL_SYSTEM_4("ana-det4", ModuleAddress.L2_FE_SERIAL,4), // system 4
    OPTICAL_THERMISTOR("ana-temp", ModuleAddress.L2_FE_SERIAL,1), // analog detector thermistor
    OPH("oph",ModuleAddress.ADDRESS_1),
    OPH_THERMISTOR("oph-temp",ModuleAddress.DERIVED),
    OPH_VMON("oph-vmon", ModuleAddress.ADDRESS_5),
    OPH_OPTICAL("oph-opt", ModuleAddress.OPH_OPTICAL),
    OPH_PH("oph-ph", ModuleAddress.OPH_PH),
    OPH_CORR_PH("oph-ph-corr", ModuleAddress.OPH_CORR_PH),
    LOGGER_DERIVED("derived",ModuleAddress.DERIVED,100),  // we'll often have quite a few derived channels
    /**
     * UNKNOWN and NONE share "--", have no address block and have a per-module size of 0, so
     * getModuleAddressFromChannelAddress returns 0 for both.
     */
    UNKNOWN("--"),
    NONE("--");

    /**
     * Holds the same nine constants that isFeSerial3 and isFeSerial4 together accept, but it is
     * fixed by identity rather than by the type string.
     */
    private static final EnumSet<ModuleType> MULTI_SLOT_MODULES = EnumSet.of(FE3, FE3_ECO, FE3_PA10, FE3_SLRT, FE3_STMS, FE4, FE4_ECO, FE4_SLRT, FE4_STMS);


    /**
     * Any address of 240 or above short-circuits to LOGGER_DERIVED before the scan. Below that,
     * the scan follows declaration order and returns the first constant whose block starts exactly
     * at startingAddress. An address inside a block but not at its start gives UNKNOWN.
     */
    public static ModuleType typeFromAddress(int startingAddress)
    {
        // addresses from 240 upwards belong to derived channels
        if (startingAddress >= 240) {
            return LOGGER_DERIVED;
        }

        for (ModuleType type : ModuleType.values())
        {
            if (type.getBaseAddress() == startingAddress)
                return type;
        }
        return UNKNOWN;
    }

    /**
     * Matching is by prefix and ignores case, against each constant's type string. Input that no
     * type string matches yields UNKNOWN.
     */
    public static ModuleType typeFromString(String text)
    {
        return EnumUtils.getBestPrefixMatchIgnoreCaseOrDefault(values(), text, t -> t.getTypeString(), UNKNOWN);
    }

    private String typeString;
    /**
     * Every constructor delegates to the four-argument one, which overwrites this default.
     */
    private ModuleAddress address = ModuleAddress.UNKNOWN;
    /**
     * Lazily built cache for getSupportedChannelsWUnknown. It stays null until the first call.
     */
    private L2ChannelKeyEnum[] supportedChannels = null;
    private int numberOfchannelSlots = 0; // used for channel address to module address determination
    private int addressesPerModule = 0; // max number of address space used by this module

    ModuleType(String typeString) {
        this(typeString, ModuleAddress.UNKNOWN, 0, 0);
    }

    ModuleType(String typeString, ModuleAddress address) {
        this(typeString, address, 1, 1);
    }

    ModuleType(String typeString, ModuleAddress address, int addressesPerModule) {
        this(typeString, address, addressesPerModule, addressesPerModule);
    }

    ModuleType(String typeString, ModuleAddress address, int addressesPerModule, int numberOfchannelSlots)
    {
        this.typeString = typeString;
        this.address = address;
        this.addressesPerModule = addressesPerModule;
        this.numberOfchannelSlots = numberOfchannelSlots;
    }

    public ModuleAddress getAddressBlock() { return address; }

    public int getAddressesPerModule()
    {
        return addressesPerModule;
    }

    public int getBaseAddress()
    {
        return address.getStartAddress();
    }

    public int getMaxAddress()
    {
        return address.getEndAddress();
    }

    /**
     * Rounds a channel address down to the first address of the module instance that holds it,
     * counting in steps of addressesPerModule from the block start. For example, with a block
     * starting at 100 and 12 addresses per module, channel 127 gives (127-100)%12 = 3, so the
     * result is 124. The arithmetic assumes the channel is at or above the block start; Java's %
     * keeps the dividend's sign, so lower addresses are not rounded down.
     */
    public int getModuleAddressFromChannelAddress(int channelAddress) {

        // Guards the modulo against division by zero for constants built with only a type string.
        if (getAddressesPerModule() == 0) {
            return 0;
        }

        // Applies only to FE_ATTITUDE itself, not to its ACCX through PITCH constants. If the
        // offset within the 24-address module exceeds 6 slots, the address is instead rounded in
        // steps of FE_T12's size of 12. For example, with a block at 100, channel 115 has offset
        // 15, which is greater than 6, so it returns 115 - 15%12 = 112. An offset of exactly 6
        // still counts as attitude.
        if (equals(FE_ATTITUDE)) {
            int firstAddressOfModule = channelAddress - (channelAddress - address.getStartAddress()) % getAddressesPerModule();
            // If the channel address is more than the expected number of channels for the multi address
            // Then it is likely not considered part of the multi address
            if (channelAddress - firstAddressOfModule > getNumberOfChannelSlots()) {
                return channelAddress - (channelAddress - address.getStartAddress()) % FE_T12.getAddressesPerModule();
            }
        }
        //If currently looking at SL3 serial, and it's child address, then should always return base serial address
        if (this.equals(SL3_SERIAL) || this.equals(SL3_SERIAL_CH0) || this.equals(SL3_SERIAL_CH1) ||
                this.equals(SL3_SERIAL_CH2) || this.equals(SL3_SERIAL_CH3)) {
            return SL3_SERIAL.getBaseAddress();
        }

        return channelAddress - (channelAddress - address.getStartAddress()) % getAddressesPerModule();
    }

    public int getNumberOfChannelSlots()
    {
        return numberOfchannelSlots;
    }

    /**
     * Builds the list once by scanning all L2ChannelKeyEnum values for keys whose module type is
     * this constant, then appends L2ChannelKeyEnum.UNKNOWN last. Because UNKNOWN is always
     * appended, the array is never empty, even for a constant with no keys. The cached array is
     * cloned on return, so a caller editing its copy does not change later results.
     */
    public L2ChannelKeyEnum[] getSupportedChannelsWUnknown() {
        if (supportedChannels == null) {
            ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<>();
            for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
                if (channel.getModuleType().equals(this)) {
                    supportedChannelList.add(channel);
                }
            }
            // Add the default UNKNOWN here for use
            supportedChannelList.add(L2ChannelKeyEnum.UNKNOWN);
            supportedChannels = Arrays.copyOf(supportedChannelList.toArray(new L2ChannelKeyEnum[]{}), supportedChannelList.size());
        }
        return supportedChannels.clone();
    }

    public String getTypeString()
    {
        return typeString;
    }

    /**
     * Both block ends are inclusive. The parameter hides the field, which is why the block is read
     * through this.address.
     */
    public boolean isAddressWithinModuleRange(int address)
    {
        return this.address.getStartAddress() <= address && this.address.getEndAddress() >= address;
    }

    public boolean isBPRModule()
    {
        return this.equals(FE_BPR);
    }

    /**
     * Only L2_PRES and L2_TEMP count here. L2_CPU, L3_CPU and the other CPU-named constants return
     * false.
     */
    public boolean isCPUModule()
    {
        if( this.equals(L2_PRES) || this.equals(L2_TEMP)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isDerived() { return this.equals(LOGGER_DERIVED); }

    public boolean isDualVoltageModule() { return this.equals(FE_V2); }

    /**
     * Substring test on the type string "FE-serial3". It matches FE3, FE3_ECO, FE3_PA10, FE3_SLRT
     * and FE3_STMS.
     */
    public boolean isFeSerial3() {
        return getTypeString().contains(FE3.getTypeString());
    }

    /**
     * Substring test on "FE-serial4". It matches the four FE4 serial constants but not FE4_COND,
     * FE4_COND_T or FE4_2FREQ, whose strings start with "FE4-".
     */
    public boolean isFeSerial4() {
        return getTypeString().contains(FE4.getTypeString());
    }

    public boolean isFrequencyModule()
    {
        return this.equals(FE_FREQ);
    }

    /**
     * No other constant carries the string "L2-CPU", so only L2_CPU returns true. The same holds
     * for "L3-CPU" in isL3_CPU.
     */
    public boolean isL2_CPU() {
        return getTypeString().equalsIgnoreCase(L2_CPU.getTypeString());
    }

    public boolean isL3_CPU() {
        return getTypeString().equalsIgnoreCase(L3_CPU.getTypeString());
    }

    public boolean isMultiSlotModule() {
        return MULTI_SLOT_MODULES.contains(this);
    }

    public boolean isOpticalModule() {
        return this.equals(OPTICAL) || this.equals(OPTICAL_SYSTEM_1) || this.equals(OPTICAL_SYSTEM_2) ||
                this.equals(OPTICAL_SYSTEM_3) || this.equals(OPTICAL_SYSTEM_4) || this.equals(OPTICAL_THERMISTOR);
    }

    public boolean isSL2VoltageModule() {return this.equals(SL2_VOLT); }

    public boolean isSL3VoltageModule() {return this.equals(SL3_VOLT); }

    /**
     * The containment runs opposite to isFeSerial3: the argument must contain this constant's
     * string, with both sides lowercased in the root locale. For example,
     * ODO.isType("RBRopt-mesamp") is true, and UNKNOWN or NONE match any text containing "--". A
     * null argument throws NullPointerException.
     */
    public boolean isType(String typeString)
    {
        return typeString.toLowerCase(Locale.ROOT).contains(this.typeString.toLowerCase(Locale.ROOT));
    }

    public boolean isUnknown()
    {
        return this.equals(UNKNOWN);
    }

    /**
     * Covers the four FE and SOLO voltage constants only. The SL4, L4 and OPH monitor channels
     * return false.
     */
    public boolean isVoltageModule()
    {
        if (this.equals(FE_VOLT) || this.equals(FE_V2)|| this.equals(SL2_VOLT) || this.equals(SL3_VOLT)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Covers the plain FE and FE4 conductivity constants and the three FE_COND3 constants.
     */
    public boolean isConductivityModule()
    {
        if( this.equals(FE_COND) || this.equals(FE_COND3) || this.equals(FE_COND3_C) || this.equals(FE_COND3_T)
        || this.equals(FE4_COND) || this.equals(FE4_COND_T))
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Treats the current and legacy a0a serial types alike.
     */
    public boolean isValveControllerModule()
    {
        if (this.equals(FE_SERIAL_A0A) || this.equals(FE_SERIAL_A0A_LEGACY)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isUVModule()
    {
        return this.equals(FE_UVLED);
    }
}
