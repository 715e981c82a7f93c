/*
 * Names module addresses as start and end values, with single-address constants storing the same
 * number in both. Many constants share numbers, such as ADDRESS_1, SL4_CPU_1, OPH_THERMISTOR and
 * L4_CPU_1 all at 1, and some ranges contain others, so a number alone does not pick out one
 * constant.
 */
package com.jalrivio.ruskin.data.sensors;

public enum ModuleAddress
{
    BROADCAST(0),
    ADDRESS_1(1),
    ADDRESS_2(2),
    ADDRESS_3(3),
    BSL(4),
    ADDRESS_5(5),
    ADDRESS_6(6),
    ADDRESS_7(7),
    ADDRESS_8(8),
    ADDRESS_9(9),
    ADDRESS_10(10),

    /**
     * Ranges are listed out of numeric order; L2_FE_BPR (96 to 127) contains L2_FE_FREQ (96 to
     * 111), and L2_FE_SERIAL (128 to 223) contains SL3_SERIAL and L2_FE_V2.
     */
    L2_FE_COND(32, 39),
    L2_FE_VOLT(40, 47),
    L2_FE_PH(80, 87),
    L2_FE_BPR(96, 127),
    L2_FE_TEMP(64, 71),
    L2_FE_PRES(56, 63),
    L2_FE_SERIAL(128, 223),
    SL3_SERIAL(128, 131),
    L2_FE_V2(200, 215),
    L2_FE_FREQ(96, 111),
    DERIVED(240, 280),

    SL4_CPU_1(1),
    SL4_CPU_2(2),
    SL4_CPU_3(3),
    SL4_CPU_4(4),
    SL4_CPU_5(5),
    SL4_CPU_6(6),
    SL4_CPU_7(7),
    SL4_CPU_8(8),
    SL4_CPU_9(9),
    SL4_CPU_10(10),
    SL4_CPU_11(11),
    SL4_CPU_12(12),
    SL4_CPU_13(13),
    SL4_CPU_14(14),
    SL4_CPU_15(15),
    SL4_CPU_16(16),
    SL4_CPU_17(17),
    SL4_CPU_18(18),
    SL4_CPU_19(19),
    SL4_CPU_20(20),

    OPH_THERMISTOR(1),
    OPH_OPTICAL(37),
    OPH_PH(38),
    OPH_CORR_PH(39),

    L4_CPU_1(1),
    L4_CPU_2(2),
    L4_CPU_3(3),
    L4_CPU_4(4),
    L4_CPU_5(5),
    L4_CPU_6(6),
    L4_CPU_7(7),
    L4_CPU_8(8),
    L4_CPU_9(9),
    L4_CPU_10(10),
    L4_CPU_11(11),
    L4_CPU_12(12),
    L4_CPU_13(13),
    L4_CPU_14(14),
    L4_CPU_15(15),
    L4_CPU_16(16),
    L4_CPU_17(17),
    L4_CPU_18(18),
    L4_CPU_19(19),
    L4_CPU_20(20),
    L4_CPU_21(21),
    L4_CPU_22(22),
    L4_CPU_23(23),
    L4_CPU_24(24),
    L4_CPU_25(25),
    L4_CPU_26(26),
    L4_CPU_27(27),
    L4_CPU_28(28),
    L4_CPU_29(29),
    L4_CPU_30(30),
    L4_CPU_31(31),
    L4_CPU_32(32),
    L4_CPU_33(33),
    L4_CPU_34(34),
    L4_CPU_35(35),
    L4_CPU_36(36),
    L4_CPU_37(37),
    L4_CPU_38(38),
    L4_CPU_39(39),
    L4_CPU_40(40),

    /**
     * UNKNOWN spans the whole int range, so it contains every address, including each one above.
     */
    UNKNOWN(Integer.MIN_VALUE, Integer.MAX_VALUE);

    /**
     * Set only by the constructors; no method in the enum changes them.
     */
    private int start;
    private int end;

    ModuleAddress(int address)
    {
        this.start = address;
        this.end = address;
    }

    ModuleAddress(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    public int getEndAddress()
    {
        return this.end;
    }

    public int getStartAddress()
    {
        return start;
    }
}
