/*
 * Kinds of usage record, each carrying a short type name and a readable description. The type name
 * is also returned by toString and getTable, and fromString matches case-insensitively against it.
 * For example, "session" gives SESSION, while "Session Duration" or null throws
 * IllegalArgumentException.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

public enum RuskinUsageEnum {

    HARDWARE("Hardware", "Hardware Specs"),
    LOCATION("Location", "Location IP"),
	SESSION("Session", "Session Duration"),
	SIMULATION("Simulation", "Instrument Simulation"),
	DATASET("Dataset", "Open Dataset");

    private String usageType;
    private String description;
    
    public static RuskinUsageEnum fromString(String text) {
        if (text != null) {
          for (RuskinUsageEnum b : RuskinUsageEnum.values()) {
            // The match compares against toString, which is the type name and not the constant
            // name or the description.
            if (text.equalsIgnoreCase(b.toString())) {
              return b;
            }
          }
        }
        throw new IllegalArgumentException(
        		"Failed to convert string: " + text + 
        		" to RuskinUsageEnum (No RuskinUsageEnum found)");
    }

    private RuskinUsageEnum(String name, String description) {
        this.usageType = name;
        this.description = description;
    }
	
	public String getDescription(){
		return description;
	}
	
	public String getTable(){
        return usageType;
    }
    
    @Override
    public String toString() {
        return usageType;
    }
}
