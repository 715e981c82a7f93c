/*
 * Maps each field of the JSON dataset format to its literal key name.
 */
package com.jalrivio.ruskin.data.filereaders;

public enum JSONKey {
    FILEVERSION("fileVersion"),	
    INSTRUMENTMODEL("instrumentModel"),
    FIRMWAREVERSION("instrumentFirmwareVersion"),
    SERIALNUMBER("instrumentSerialNumber"),
    COMMENT("comment"),
    DATAFORMAT("dataFormat"),
    DATA("data"),
    CHANNELS("channels"),
    CHANNELKEY("key"),
    C1("c1"),
    C2("c2"),
    C3("c3"),
    C4("c4");
    
    String key;

	private JSONKey(String string) {
		this.key = string;		
	}
	
	@Override
	public String toString() {
		return this.key;
	}
	


}
