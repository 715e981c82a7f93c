package com.jalrivio.ruskin.data.gen4;

/**
 * Each type pairs a numeric code with a text name; both lookups throw IllegalArgumentException for
 * unknown input.
 */
public enum DataStorageType {
	QUERY		(0,"query"),
	FLOAT32		(1,"float32"),
	FLOAT64		(2,"float64"),
	CAL_FLOAT64	(3,"calfloat64"),
	NORMAL		(4,"normal"),
	ERROR		(5,"error"),
	NONE		(6,"none");
	
	private String dataStorageType;
	private int code;
	
	private DataStorageType(final int code, final String dataStorageType) {
		this.code = code;
		this.dataStorageType = dataStorageType;
	}
	
	public static DataStorageType get(final String dataStorageType) {
		for (final DataStorageType type : DataStorageType.values()) {
			// Names match ignoring case; a null argument never matches and ends in the exception.
			if (type.getDataStorageType().equalsIgnoreCase(dataStorageType)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Invalid data storage type");
	}
	
	public static DataStorageType get(final int code) {
		for (final DataStorageType type : DataStorageType.values()) {
			if (type.getCode() == code) {
				return type;
			}
		}
		throw new IllegalArgumentException("Invalid data storage type");
	}

	public String getDataStorageType() {
		return this.dataStorageType;
	}

	public int getCode() {
		return this.code;
	}
	
	/**
	 * A Data storage type is used to specify how the data points are stored.
	 * This method returns true if the data type specifies that data points contain calibrated values, false otherwise.
	 */
	public boolean isCalibrationFormat() {
		// Only CAL_FLOAT64 counts as calibrated; FLOAT32 and FLOAT64 do not.
		return equals(DataStorageType.CAL_FLOAT64);
	}
	
	/**
	 * Returns true if the data storage type is valid (the value is different from ERROR and NONE), false otherwise.
	 */
	public boolean isValid() {
		// QUERY counts as valid along with the other types; only ERROR and NONE are not.
		return !(this.equals(DataStorageType.ERROR) || this.equals(DataStorageType.NONE));
	}
}
