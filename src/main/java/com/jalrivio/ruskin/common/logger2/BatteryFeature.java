package com.jalrivio.ruskin.common.logger2;

/**
 * This class holds the battery extension string matching for features.
 *
 */
public class BatteryFeature
{
    /*
     * Battery extension marking an extended SL4, denoted with |2x in the battery extension.
     */
    public static final String SL4_EXTENDED = "|2x";
}
