/*
 * Defines string constants for keys such as mechanical, cable, connector and assembly, with no
 * state or logic. Two values break the lowercase pattern: Channels is capitalised and Pressure
 * rating contains a space, so both must be matched exactly.
 */
package com.jalrivio.ruskin.data.configuration.json.key;

public class MechanicalKey {

    /**
     * A
     */
    public static final String ASSEMBLY = "assembly";



    /**
     * C
     */
    public static final String CABLE = "cable";
    public static final String CHANNEL = "channel";
    /**
     * Unlike channel above, Channels starts with a capital letter, so the two differ in case as
     * well as number.
     */
    public static final String CHANNELS = "Channels";
    public static final String CONNECTOR = "connector";



    /**
     * D
     */
    public static final String DRAWING = "drawing";



    /**
     * G
     */
    public static final String GUARD = "guard";



    /**
     * I
     */
    public static final String INTERFACE = "interface";



    /**
     * L
     */
    public static final String LENGTH = "length";



    /**
     * M
     */
    public static final String MECHANICAL = "mechanical";



    /**
     * P
     */
    public static final String PRESSURE_RATING = "Pressure rating";



    /**
     * R
     */
    public static final String RATING = "rating";



    /**
     * T
     */
    public static final String TYPE = "type";



}
