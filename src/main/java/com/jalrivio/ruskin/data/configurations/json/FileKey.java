/*
 * Names the JSON keys read from or written to the "file" object of a configuration document,
 * shared so parser and writer use identical spellings.
 */
package com.jalrivio.ruskin.data.configurations.json;

public class FileKey {

    public static final String FILE = "file";
    public static final String TYPE = "type";
    public static final String VERSION = "version";
    public static final String DATE = "date";
    public static final String BOMNUMBER = "bomnumber";
    public static final String BOMREVISION = "bomrevision";
    public static final String RELEASED = "released";

}
