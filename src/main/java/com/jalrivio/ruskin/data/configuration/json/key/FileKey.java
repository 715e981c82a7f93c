/*
 * Holds string constants naming the keys file, bomnumber, bomrevision, date, dateTime, released,
 * type and version, with no state or methods.
 */
package com.jalrivio.ruskin.data.configuration.json.key;

public class FileKey {

    public static final String FILE = "file";



    /**
     * B
     */
    public static final String BOMNUMBER = "bomnumber";
    public static final String BOMREVISION = "bomrevision";



    /**
     * D
     */
    public static final String DATE = "date";
    /**
     * dateTime is the same text as ConfigurationKey.DATETIME; date is a separate key.
     */
    public static final String DATETIME = "dateTime";



    /**
     * R
     */
    public static final String RELEASED = "released";



    /**
     * T
     */
    public static final String TYPE = "type";


    /**
     * V
     */
    public static final String VERSION = "version";



}
