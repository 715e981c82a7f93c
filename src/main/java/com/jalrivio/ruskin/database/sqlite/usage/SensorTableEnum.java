package com.jalrivio.ruskin.database.sqlite.usage;

/**
 * Enum that identifies the sensor calibration tables.
 *
 */
public enum SensorTableEnum {
	/**
	 * Integer.MAX_VALUE means the row check is effectively unbounded for both tables.
	 */
	PAROS("ParosCalibration", Integer.MAX_VALUE), 
	SENSOR("SensorCalibration", Integer.MAX_VALUE);

	private String tableName;
	private int maxRow;
	
	/**
	 * Constructor for creating a new SensorTableEnum. 
	 * 
	 * @param tableName
	 * @param maxRow
	 */
	private SensorTableEnum(String tableName, int maxRow) {
		this.tableName = tableName;
		this.maxRow = maxRow;
	}

    /**
     * Method that returns the SensorTableEnum that is associated with the provided string.
     * @param text
     * @return
     */
	public static SensorTableEnum fromString(String text) {
        if (text != null) {
            for (SensorTableEnum b : SensorTableEnum.values()) {
                // Compares against the table name, such as "ParosCalibration", ignoring case.
                if (text.equalsIgnoreCase(b.toString())) {
                    return b;
                }
            }
        }
        // Unlike SensorSystemEnum.fromString, an unknown or null name throws instead of returning
        // null.
        throw new IllegalArgumentException("Failed to convert string: " + text + " to SensorTableEnum (No SensorTableEnum found)");
    }

    /**
     * Method that returns the maximum number of rows that need to be checked for the data type.
     * @return
     */
    public int getMaxRow() {
		return maxRow;
	}
	
    /**
     * Method that returns the table name for the SensorTableEnum.
     * @return
     */
	public String getTableName() {
		return tableName;
	}

    /**
     * Method that returns the Sensor Table Enum in a proper string format.
     */
    @Override
    public String toString() {
    	return this.tableName;
    } 
}
