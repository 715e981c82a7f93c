/*
 * Describes the layout of an output line: which optional fields (serial, schedule label,
 * date-time, CRC) appear, plus encoding, data type and timestamp style. An instance starts from
 * the field defaults or from constructor values and can be changed through setters.
 * getOutputFormatByteCount estimates a line's length, isOfExpectedStreamedFormat checks a field
 * count against a channel count, and toMap renders the settings as strings. equals and hashCode
 * cover every setting.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.logger2.L2OutputFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InstrumentOutputFormat {
	/**
	 * Width counted for each channel value in getOutputFormatByteCount.
	 */
	private static final int CHANNEL_VALUE_BYTES = 16;
	/**
	 * Width counted for a millisecond timestamp, used instead of the ISO 8601 pattern length.
	 */
	private static final int MILLISECONDS_TIMESTAMP_BYTES = 8;
	/**
	 * Only the lengths of these pattern strings are used: 6 for the CRC and 10 for the serial.
	 */
	private static final String CRC_FORMAT = "0xHHHH";
	private static final String LINE_TERMINATE = "\r\n";
	private static final String SEPERATOR = " ";

	private static final String SERIAL_FORMAT = "RBR xxxxxx";
	/**
	 * Defaults for the no-argument constructor: float32 and ASCII, with date-time and schedule
	 * label on and serial and CRC off.
	 */
	private DataStorageType dataType = DataStorageType.FLOAT32;
	private Encoding encoding = Encoding.ASCII;
	/**
	 * The flags are boxed, so setters can store null. toMap then omits that key, but the
	 * byte-count and stream checks unbox them and need non-null values.
	 */
	private Boolean hasDateTime = true;
	private DateTimeFormat dateTimeFormat = DateTimeFormat.STANDARD;
	private Boolean hasSerial = false;
	private Boolean hasScheduleLabel = true;
	private Boolean hasCRC = false;
	private List<String> availableProperties = new ArrayList<>();

	public InstrumentOutputFormat() {
	}

	/**
	 * availableProperties keeps its empty default here.
	 */
	public InstrumentOutputFormat(final boolean hasSerial, final boolean scheduleLabel, final boolean hasDateTime,
			final boolean hasCRC, final Encoding encoding, final DataStorageType dataType,
			final DateTimeFormat dateTimeFormat) {
		this.hasSerial = hasSerial;
		hasScheduleLabel = scheduleLabel;
		this.hasDateTime = hasDateTime;
		this.hasCRC = hasCRC;
		this.encoding = encoding;
		this.dataType = dataType;
		this.dateTimeFormat = dateTimeFormat;
	}

	/**
	 * hasDateTime and dateTimeFormat keep their defaults here (true and STANDARD).
	 */
	public InstrumentOutputFormat(final boolean hasSerial, final boolean scheduleLabel, final boolean hasCRC,
			final Encoding encoding, final DataStorageType dataType, final List<String> availableProperties) {
		this.hasSerial = hasSerial;
		hasScheduleLabel = scheduleLabel;
		this.hasCRC = hasCRC;
		this.encoding = encoding;
		this.dataType = dataType;
		// Rejects null with a NullPointerException and stores the caller's list itself, so later
		// changes to that list show up here.
		this.availableProperties = Objects.requireNonNull(availableProperties,
				"InstrumentOutputFormat.avaiableProperties cannot be null");

	}

	public InstrumentOutputFormat(final boolean hasSerial, final boolean scheduleLabel, final boolean hasCRC,
			final String encoding, final String dataType, final List<String> availableProperties) {
		// Converts the string names with Encoding.of and DataStorageType.get, then delegates to
		// the enum constructor.
		this(hasSerial, scheduleLabel, hasCRC, Encoding.of(encoding), DataStorageType.get(dataType), availableProperties);
	}

	/**
	 * The property list is copied into a new ArrayList, so later edits to one object's list do not
	 * reach the other.
	 */
	public InstrumentOutputFormat(final InstrumentOutputFormat source) {
		Objects.requireNonNull(source, "InstrumentOutputFormat cannot be null");
		hasSerial = source.hasSerial;
		hasScheduleLabel = source.hasScheduleLabel;
		hasDateTime = source.hasDateTime;
		hasCRC = source.hasCRC;
		encoding = source.encoding;
		dataType = source.dataType;
		availableProperties = new ArrayList<>(source.availableProperties);
		dateTimeFormat = source.dateTimeFormat;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InstrumentOutputFormat)) {
			return false;
		}
		final InstrumentOutputFormat other = (InstrumentOutputFormat) obj;
		// Enum settings are compared by identity and the rest with Objects.equals, so two null
		// flags count as equal.
		return Objects.equals(availableProperties, other.availableProperties) && Objects.equals(hasCRC, other.hasCRC)
				&& Objects.equals(hasScheduleLabel, other.hasScheduleLabel) && Objects.equals(hasDateTime, other.hasDateTime)
				&& Objects.equals(hasSerial, other.hasSerial) && encoding == other.encoding && dataType == other.dataType
				&& dateTimeFormat == other.dateTimeFormat;
	}

	public List<String> getAvailableProperties() {
		// Returns the live list, so changes made by callers alter this object's equality and hash.
		return availableProperties;
	}

	public DataStorageType getDataType() {
		return dataType;
	}

	public DateTimeFormat getDateTimeFormat() {
		return dateTimeFormat;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	/**
	 * scheduleLabel must be non-null when the label is on, and dateTimeFormat when date-time is
	 * on. Worked example with serial off, label "ab", millisecond date-time, 2 channels and no
	 * CRC: 3 + 9 + 34 - 1 + 2 = 47.
	 */
	public int getOutputFormatByteCount(final String scheduleLabel, final int channelCount) {
		int byteCount = 0;
		if (hasSerial) {
			byteCount += SERIAL_FORMAT.length() + SEPERATOR.length();
		}
		if (hasScheduleLabel) {
			byteCount += scheduleLabel.length() + SEPERATOR.length();
		}
		if (hasDateTime) {
			if (dateTimeFormat.isStandard()) {
				byteCount += L2OutputFormat.Timeformat.ISO8601.getTimeformat().length() + SEPERATOR.length();
			} else {
				byteCount += MILLISECONDS_TIMESTAMP_BYTES;
			}
			byteCount += SEPERATOR.length();
		}
		// Each channel counts 16 value bytes plus a trailing separator.
		byteCount += channelCount * (CHANNEL_VALUE_BYTES + SEPERATOR.length());
		// With CRC, the last channel's separator stays in front of the 6-character CRC. Without
		// it, that trailing separator is taken off.
		if (hasCRC) {
			byteCount += CRC_FORMAT.length();
		} else {
			byteCount -= SEPERATOR.length();
		}

		// Adds 2 for the CR LF terminator.
		byteCount += LINE_TERMINATE.length();
		return byteCount;
	}

	public Boolean hasCRC() {
		return hasCRC;
	}

	public Boolean hasDateTime() {
		return hasDateTime;
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares, which keeps the two consistent.
		return Objects.hash(availableProperties, hasCRC, hasScheduleLabel, hasDateTime, hasSerial, encoding, dataType,
				dateTimeFormat);
	}

	public Boolean hasScheduleLabel() {
		return hasScheduleLabel;
	}

	public Boolean hasSerial() {
		return hasSerial;
	}

	/**
	 * Returns false when dateTimeFormat is null rather than throwing.
	 */
	public boolean isTimeStampMillisecondValue() {
		if (dateTimeFormat != null && dateTimeFormat.isMilliseconds()) {
			return true;
		}
		return false;
	}

	/**
	 * Each enabled field uses up a fixed number of units from byteLength, and what remains must
	 * equal the channel count. For example, serial, label, standard date-time and CRC with 9 units
	 * leaves 9 - 2 - 1 - 2 - 1 = 3, which matches 3 channels.
	 */
	public boolean isOfExpectedStreamedFormat(final int byteLength, final int numberOfChannels) {
		int dataLength = hasSerial ? byteLength - 2 : byteLength;
		dataLength -= hasScheduleLabel ? 1 : 0;
		// With date-time on, a millisecond timestamp takes 1 unit and any other format takes 2.
		// With date-time off it takes 0.
		dataLength -= hasDateTime ? isTimeStampMillisecondValue() ? 1 : 2 : 0;
		dataLength -= hasCRC ? 1 : 0;

		if (dataLength == numberOfChannels) {
			return true;
		}

		return false;
	}

	public void setDataType(final DataStorageType dataType) {
		this.dataType = dataType;
	}

	public void setEncoding(final Encoding encoding) {
		this.encoding = encoding;
	}

	public void setHasCRC(final Boolean hasCRC) {
		this.hasCRC = hasCRC;
	}

	public void setHasDateTime(final Boolean hasDateTime) {
		this.hasDateTime = hasDateTime;
	}

	public void setHasScheduleLabel(final Boolean hasScheduleLabel) {
		this.hasScheduleLabel = hasScheduleLabel;
	}

	public void setHasSerial(final Boolean hasSerial) {
		this.hasSerial = hasSerial;
	}

	public void setDateTimeFormat(final DateTimeFormat dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	/**
	 * Null settings are skipped, and flags become "on" or "off". dateTimeFormat and
	 * availableProperties are never included, so the defaults give sn=off, schedulelabel=on,
	 * datetime=on and crc=off, followed by datatype and encoding.
	 */
	public Map<String, String> toMap() {
		final Map<String, String> map = new LinkedHashMap<>();
		if (hasSerial() != null) {
			map.put("sn", getOnOffValue(hasSerial()));
		}
		if (hasScheduleLabel() != null) {
			map.put("schedulelabel", getOnOffValue(hasScheduleLabel()));
		}
		if (hasDateTime() != null) {
			map.put("datetime", getOnOffValue(hasDateTime()));
		}
		if (hasCRC() != null) {
			map.put("crc", getOnOffValue(hasCRC()));
		}
		if (getDataType() != null) {
			map.put("datatype", getDataType().getDataStorageType());
		}
		if (getEncoding() != null) {
			map.put("encoding", getEncoding().get());
		}
		return map;
	}

	@Override
	public String toString() {
		// Calls methods on encoding and dataType, so both must be non-null. dateTimeFormat is not
		// printed.
		final StringBuilder builder = new StringBuilder("InstrumentOutputFormat").append(System.lineSeparator());
		builder.append("CRC:            ").append(hasCRC).append(System.lineSeparator());
		builder.append("Serial:         ").append(hasSerial).append(System.lineSeparator());
		builder.append("Schedule label: ").append(hasScheduleLabel).append(System.lineSeparator());
		builder.append("Datetime      : ").append(hasDateTime).append(System.lineSeparator());
		builder.append("Encoding: ").append(encoding.get()).append(System.lineSeparator());
		builder.append("Data type: ").append(dataType.getDataStorageType()).append(System.lineSeparator());
		builder.append("Available properties:").append(System.lineSeparator());
		availableProperties.forEach(p -> builder.append("\t").append(p).append(System.lineSeparator()));
		return builder.toString();
	}

	/**
	 * Takes a primitive boolean. toMap only passes flags it has already checked for null.
	 */
	private String getOnOffValue(final boolean value) {
		return value ? "on" : "off";
	}
}
