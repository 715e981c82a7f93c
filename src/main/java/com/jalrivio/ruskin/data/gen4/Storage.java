package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.math.MathUtils;

import java.util.Objects;

/**
 * Describes one storage device: byte counts, data type, identity strings, and whether it is
 * accessed through the instrument or the USB host.
 */
public class Storage {

	/** The access string that designates that the storage can more reasonably be described as 'instrument'. */
	public static final String ACCESS_INSTRUMENT = "instrument";
	/** The access string that designates that the storage can more reasonably be described as 'USB host'. */
	public static final String ACCESS_USBHOST = "usbhost";

	private String serialNumber = "";
	private String model = "";
	
	private DataStorageType dataType = DataStorageType.FLOAT32;
	
	//memory sizes are in bytes
	private long remaining = 0;
	private long size = 0;
	private long used = 0;
	/**
	 * False means USB host access, which every constructor gives unless an access string equal to
	 * "instrument" is passed.
	 */
	private boolean instrumentAccess = false;
	
	/**
	 * Parameterless constructor.
	 */
	public Storage() { }
	
	/**
	 * Instantiates a new instance with a specific type.
	 *
	 * @param dataType the type
	 */
	public Storage(final DataStorageType dataType) {
		this.dataType = dataType;
	}
	
	/**
	 * Instantiate a new Storage instance from memory sizes.
	 * @param used memory in use
	 * @param remaining memory remaining
	 * @param size memory size
	 */
	public Storage(final long used, final long remaining, final long size) {
		this.used = used;
		this.remaining = remaining;
		this.size = size;
	}
	
	/**
	 * Instantiate a new Storage instance from memory sizes.
	 * @param used memory in use
	 * @param remaining memory remaining
	 * @param size memory size
	 * @param model device model
	 * @param serialNumber device serial number
	 */
	public Storage(final long used, final long remaining, final long size, final String model, final String serialNumber) {
		this(used, remaining, size);
		this.model = model;
		this.serialNumber = serialNumber;
	}
	
	/**
	 * Instantiate a new Storage instance from memory sizes with access.
	 * @param used memory in use
	 * @param remaining memory remaining
	 * @param size memory size
	 * @param model device model
	 * @param serialNumber device serial number
	 * @param access the string representing the access implied by this storage device
	 */
	public Storage(final long used, final long remaining, final long size, final String model, final String serialNumber, final String access) {
		this(used, remaining, size, model, serialNumber);
		// Any value other than "instrument", in any case, means USB host; a null access string
		// throws NullPointerException.
		this.instrumentAccess = access.equalsIgnoreCase(ACCESS_INSTRUMENT);
	}
	
	/**
	 * Instantiates a new instance.
	 *
	 * @param other the object to copy, not null
	 */
	public Storage(final Storage other) {
		// The access flag is not copied, so a copy always reports USB host access.
		Objects.requireNonNull(other, "Storage cannot be null");
		this.dataType = other.dataType;
		this.remaining = other.remaining;
		this.size = other.size;
		this.used = other.used;
		this.serialNumber = other.serialNumber;
		this.model = other.model;
	}
	
	/**
	 * Compares this instance against another storage instance field by field.
	 *
	 * @param obj the object to compare to
	 * @return true if a match, false otherwise
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Storage)) {
			return false;
		}
		// The access flag is not in the hash, so storages that differ only in access compare equal.
		final Storage other = (Storage) obj;
		return dataType == other.dataType && remaining == other.remaining && size == other.size && used == other.used
				&& Objects.equals(serialNumber, other.serialNumber) && Objects.equals(model, other.model);
	}

	/**
	 * Gets the data storage type, e.g. 16-bit or float.
	 *
	 * @return the type
	 */
	public DataStorageType getDataType() {
		return dataType;
	}
	
	/**
	 * Gets the access string - how this memory should be accessed, e.g. USB or instrument.
	 * 
	 * @return the access string.
	 */
	public String getAccess() {
		return instrumentAccess ? ACCESS_INSTRUMENT : ACCESS_USBHOST;
	}

	/**
	 * Gets the memory capacity of the storage device, or the amount used and the amount remaining.
	 * WARNING: This number is an approximation since some of the remaining space is used for system recording as well.
	 * @return Memory Capacity, in bytes.
	 */
	public long getMemoryCapacity() {
		// This is used plus remaining, not size; for example 300 used and 700 remaining give 1000
		// even if size is larger.
		return used + remaining;
	}

	/**
	 * Gets the remaining (free) capacity available on the storage device, in bytes.
	 *
	 * @return the memory remaining
	 */
	public long getRemaining() {
		return remaining;
	}
	
	/**
	 * Gets the size of the underlying storage media, in bytes.
	 *
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Gets the memory used on the device.
	 *
	 * @return the memory used
	 */
	public long getUsed() {
		return used;
	}

	/**
	 * Gets model name of the storage media.
	 * 
	 * @return the model name
	 */
	public String getModel() {
		return model;
	}

	/**
	 * Gets the serial number of the storage media.
	 * 
	 * @return the serial number, or an empty string if unknown
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Generates a hashcode for the storage object
	 *
	 * @return a hashcode containing significant fields of the object
	 */
	@Override
	public int hashCode() {
		return Objects.hash(dataType, remaining, size, used, serialNumber, model);
	}

	/**
	 * Sets the data storage type of the instrument.
	 *
	 * @param type the type to set
	 */
	public void setDataType(final DataStorageType type) {
		this.dataType = type;
	}
	
	/**
	 * Sets the memory remaining in bytes.
	 *
	 * @param remaining the remaining storage capacity to set
	 */
	public void setRemaining(final long remaining) {
		this.remaining = remaining;
	}
	
	/**
	 * Sets the size of the underlying storage media, in bytes.
	 *
	 * @param size the storage size to set
	 */
	public void setSize(final long size) {
		this.size = size;
	}
	
	/**
	 * Sets the memory used in bytes.
	 *
	 * @param used the amount of memory to set
	 */
	public void setUsed(final long used) {
		this.used = used;
	}

	/**
	 * Sets the storage media's model name.
	 * 
	 * @param model the model name to set
	 */
	public void setModel(final String model) {
		this.model = model;
	}
	
	/**
	 * Sets the storage media's serial number.
	 * 
	 * @param serialNumber the serial number to set
	 */
	public void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public void setAccess(final String accessValue) {
		// A null value throws NullPointerException; any value other than "instrument" means USB
		// host.
		this.instrumentAccess = accessValue.equalsIgnoreCase(ACCESS_INSTRUMENT);
	}
	
	public void setAccessInstrument() { this.instrumentAccess = true; }
	public void setAccessUsbHost()    { this.instrumentAccess = false; }
	
	/**
	 * Generate a formatted string of the storage object and its attribute values.
	 *
	 * @return string representation of the object
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("Storage").append(System.lineSeparator());
		builder.append("SN:         ").append(serialNumber).append(System.lineSeparator());
		builder.append("Model:      ").append(model).append(System.lineSeparator());
		builder.append("Type:       ").append(dataType).append(System.lineSeparator());
		builder.append("Size:       ").append(size).append(System.lineSeparator());
		builder.append("Used:       ").append(used).append(System.lineSeparator());
		builder.append("Remaining:  ").append(remaining).append(System.lineSeparator());
		return builder.toString();
	}

	/**
	 * Gets the nominal memory capacity: sizes between 1 and 2 GB report 1 GB,
	 * other sizes are rounded up to the nearest power of 2.
	 * @return nominal memory capacity, in GB
	 */
	public double getNominalMemoryCapacityInGigaBytes() {
		// Decimal gigabytes are used here, 1E9 bytes each, not 2 to the 30th.
		double sizeInGB = this.size / 1E9;
		// Both bounds are strict, so exactly 1 or 2 GB goes through rounding; for example 1.9e9
		// bytes gives 1.0, while 3e9 bytes rounds up.
		if (sizeInGB < 2.0 && sizeInGB > 1.0) {
			return 1.0;
		} else {
			return MathUtils.roundUpToNearestPowerOf2(sizeInGB);
		}
	}
	
	/**
	 * Get if access to this storage is through the instrument firmware.
	 * @return boolean if access should be read/written through the instrument firmware.
	 */
	public boolean isStorageAccessInstrument() {
		return this.instrumentAccess;
	}
	
	/**
	 * Get if access to this storage is through the USB host.
	 * @return boolean if access should be read/written through the USB host.
	 */
	public boolean isStorageAccessUsbHost() {
		return !this.instrumentAccess;
	}

}
