/*
 * Turns a fixed-length instrument record into a Sample. getByteReader checks the exact length for
 * the chosen format, copies the bytes, checks the 4-byte format tag and the trailing CRC, and
 * returns a reader that parseIncomingData then walks field by field. The calibration and normal
 * layouts differ only in their middle section, and both end with the same 12-byte tail before the
 * CRC. Readings are stored by fixed channel index, and indices a layout does not cover stay unset.
 * The byte-array validateCRC and validatePreamble overloads check a raw buffer without building a
 * Sample.
 */
package com.jalrivio.ruskin.data.asn.parser;

import com.jalrivio.ruskin.common.exceptions.CRCException;
import com.jalrivio.ruskin.common.exceptions.ParseException;
import com.jalrivio.ruskin.data.gen4.asn.AsnSample;
import com.jalrivio.ruskin.data.gen4.header.parser.ByteReader;
import com.jalrivio.ruskin.data.gen4.utils.ByteArrayUtils;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class AsnDataParser {

	private static final Logger LOG = Logger.getLogger(AsnDataParser.class);

	private static final long OUTPUT_FORMAT_TAG = -28163502L;
	private static final long CAL_OUTPUT_FORMAT_TAG = -179158446L;

	private static final int PREAMBLE_SIZE = 4;
	private static final int SAMPLE_SIZE = 48;
	private static final int CAL_FORMAT_SAMPLE_SIZE = 72;

	/**
	 * The tag is checked before any field is read because validatePreamble consumes it, which
	 * leaves the reader at the 2-byte field that parseIncomingData skips first. A length mismatch
	 * throws before any copy is made.
	 */
	public static ByteReader getByteReader(byte[] inStream, boolean isCalFormat) throws ParseException {
		if (getSampleSize(isCalFormat) != inStream.length) {
			throw new ParseException(
					String.format("Cannot parse the sample from byte stream, expected length : %d, received length %d ",
							getSampleSize(isCalFormat), inStream.length));
		}

		ByteReader reader = new ByteReader(Arrays.copyOf(inStream, inStream.length));
		validatePreamble(reader, isCalFormat);
		validateCRC(reader);
		return reader;
	}

	public static int getSampleSize(boolean isCalFormat) {
		return isCalFormat ? CAL_FORMAT_SAMPLE_SIZE : SAMPLE_SIZE;
	}

	/**
	 * When the length or tag check fails, the message is logged and null is returned instead of an
	 * exception, so callers must test the result.
	 */
	public static Sample parseIncomingData(AsnSample sample, boolean isCalFormat) {
		try {
			ByteReader reader = getByteReader(sample.getDataBytes(), isCalFormat);
			Sample data = new Sample(sample.getTimeStamp());

			// skip the 2-byte field following the preamble
			reader.getNextShort();

			if (isCalFormat) {
				double temperature_00 = reader.getNextFloat64();
				// Calibration format layout: tag 4, skipped 2, temperature 8, then four groups of
				// 4+4+2 (40 bytes in total), an unused 4 bytes, then the common tail of 12 bytes and
				// the CRC 2, which adds up to 72.
				data.setReading(1, temperature_00);
				int period_sigcount_00 = reader.getNextInteger();
				data.setReading(7, (double) period_sigcount_00);
				int period_losccount_00 = reader.getNextInteger();
				data.setReading(8, (double) period_losccount_00);
				// ADC values are read as signed shorts, so they land in the range -32768 to 32767.
				short period_ADCval_00 = reader.getNextShort();
				data.setReading(9, (double) period_ADCval_00);

				int period_sigcount_01 = reader.getNextInteger();
				data.setReading(11, (double) period_sigcount_01);
				int period_losccount_01 = reader.getNextInteger();
				data.setReading(12, (double) period_losccount_01);
				short period_ADCval_01 = reader.getNextShort();
				data.setReading(13, (double) period_ADCval_01);

				int period_sigcount_02 = reader.getNextInteger();
				data.setReading(15, (double) period_sigcount_02);
				int period_losccount_02 = reader.getNextInteger();
				data.setReading(16, (double) period_losccount_02);
				short period_ADCval_02 = reader.getNextShort();
				data.setReading(17, (double) period_ADCval_02);

				int period_sigcount_03 = reader.getNextInteger();
				data.setReading(19, (double) period_sigcount_03);
				int period_losccount_03 = reader.getNextInteger();
				data.setReading(20, (double) period_losccount_03);
				short period_ADCval_03 = reader.getNextShort();
				data.setReading(21, (double) period_ADCval_03);

				// skip an unused 4-byte value so the common tail ends just before the CRC
				reader.getNextInteger();

			} else {
				// Normal layout: tag 4, skipped 2, two temperatures 4+4, pressure 8, two
				// barometric values 4+4 and an unused 4, then the 12-byte tail and CRC 2, which
				// adds up to 48.
				float temperature_00 = reader.getNextFloat32();
				data.setReading(1, (double) temperature_00);

				float temperature_01 = reader.getNextFloat32();
				data.setReading(2, (double) temperature_01);

				double pressure_00 = reader.getNextFloat64();
				data.setReading(3, pressure_00);

				float barotemperature_00 = reader.getNextFloat();
				data.setReading(4, (double) barotemperature_00);

				float baropressure_00 = reader.getNextFloat();
				data.setReading(5, (double) baropressure_00);

				// skip an unused float value
				reader.getNextFloat();
			}

			// Valve fields are read unsigned, giving 0 to 65535 rather than negative values.
			int valveStatus = reader.getNextUnsignedShort();
			data.setReading(22, (double) valveStatus);
			int valvePosition = reader.getNextUnsignedShort();
			data.setReading(23, (double) valvePosition);
			// skip an unused 4-byte value
			reader.getNextInteger();

			float extVoltage = reader.getNextFloat32();
			data.setReading(24, (double) extVoltage);
			return data;
		}

		catch (ParseException e) {
			LOG.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Works on a copy of the stream and never returns false, because a bad CRC throws CRCException
	 * instead.
	 */
	public static boolean validateCRC(byte[] inStream) throws ParseException {
		byte[] bytes = Arrays.copyOf(inStream, inStream.length);
		ByteReader reader = new ByteReader(bytes);
		if (!AsnCRC16CCITT.hasValidCRC(reader.getBytes())) {
			throw new CRCException("CRC is invalid");
		}
		return true;
	}
	
	public static void validateCRC(ByteReader reader) throws ParseException {
		if (!AsnCRC16CCITT.hasValidCRC(reader.getBytes())) {
			throw new CRCException("CRC is invalid");
		}
	}

	/**
	 * Accepts either format's tag and reports a mismatch by returning false rather than throwing,
	 * so the result does not tell which layout the buffer uses.
	 */
	public static boolean validatePreamble(byte[] inStream) throws ParseException {
		long outputFormatTag = ByteArrayUtils.getNumeric(inStream, 0, PREAMBLE_SIZE);
		if ((OUTPUT_FORMAT_TAG != outputFormatTag) && (CAL_OUTPUT_FORMAT_TAG != outputFormatTag)) {
			Log.warn("response is not in expected format.");
			return false;
		}
		return true;
	}

	/**
	 * Requires the exact tag for the chosen format, so the other format's tag is rejected too. On
	 * a mismatch, the expected and received values are logged at debug level before the
	 * ParseException is thrown.
	 */
	public static void validatePreamble(ByteReader reader, boolean isCalFormat) throws ParseException {
		long outputFormatTag = reader.getNextInteger();
		if (isCalFormat ? CAL_OUTPUT_FORMAT_TAG == outputFormatTag : OUTPUT_FORMAT_TAG == outputFormatTag)
			return;
		LOG.debug(String.format("Expected %s, received %s", isCalFormat ? CAL_OUTPUT_FORMAT_TAG : OUTPUT_FORMAT_TAG,
				outputFormatTag));
		throw new ParseException("response is not in expected format.");
	}

}
