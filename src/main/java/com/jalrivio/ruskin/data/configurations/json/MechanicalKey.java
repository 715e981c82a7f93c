/*
 * Names the JSON keys of a "mechanical" section of the configuration document: the cable with its
 * interface, length, connector and channel, plus type, guard, rating, drawing and assembly
 * entries.
 */
package com.jalrivio.ruskin.data.configurations.json;

public class MechanicalKey {

    public static final String MECHANICAL = "mechanical";
    public static final String CABLE = "cable";
    public static final String INTERFACE = "interface";
    public static final String LENGTH = "length";
    public static final String CONNECTOR = "connector";
    public static final String CHANNEL = "channel";
    public static final String TYPE = "type";
    public static final String GUARD = "guard";
    public static final String RATING = "rating";
    public static final String DRAWING = "drawing";
    public static final String ASSEMBLY = "assembly";

}
