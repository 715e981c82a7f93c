package com.jalrivio.ruskin.database.sqlite.usage;

/**
 * Enum that identifies the sensor systems supported by Ruskin. 
 *
 */
public enum SensorSystemEnum {
	TSTRING("TString");

	private String type;

	/**
	 * Constructor for creating a new SensorSystemEnum.
	 * @param type
	 */
	private SensorSystemEnum(String type) {
		this.type = type;
	}

    /**
     * Method that returns the SensorSystemEnum that is associated with the provided string, or null if none matches.
     * @param text
     * @return
     */
	public static SensorSystemEnum fromString(String text) {
        // A null text yields null rather than an exception.
        if (text != null) {
            for (SensorSystemEnum b : SensorSystemEnum.values()) {
                // Matches the display name, "TString", case-insensitively, not the constant name.
                if (text.equalsIgnoreCase(b.toString())) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Method that returns the SensorSystemEnum in a proper string format.
     * @return
     */
    @Override
    public String toString() {
    	return this.type;
    } 
}
