/*
 * Holds Paros sensor timing settings and converts them to and from a seven-byte little-endian
 * table, carried as chars with a CRC from CRC16CCITT. getBytes packs integration time, measurement
 * average and sensor settling time in that order, and setBytes reads them back in the same order.
 * Crystal settling time is not packed, so it lives only in the object, equality, hash and text
 * output.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.CRC16CCITT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Wrapper class for user settings that abstracts away CRC handling and allow manipulation of Paros settings data */
public class L2ParosUserSettings implements Cloneable
	{
		/**
		 * 4 bytes of integration time + 1 byte of average + 2 bytes of settling time.
		 */
		public static final int TABLE_SIZE = 7;

		private int crystalSettlingTime = 300;
		private int integrationTime = 300;
		private int measurementAverage = 128;
		private int sensorSettlingTime = 900;

		/**
		 * All fields are ints, so the shallow copy is fully independent.
		 */
		@Override
		public
			Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}

		@Override
		public
			boolean equals(Object obj)
		{

			if (this == obj)
			{
				return true;
			}

			if (!(obj instanceof L2ParosUserSettings))
			{
				return false;
			}
			L2ParosUserSettings other = (L2ParosUserSettings) obj;
			return crystalSettlingTime == other.crystalSettlingTime && integrationTime == other.integrationTime && measurementAverage == other.measurementAverage && sensorSettlingTime == other.sensorSettlingTime;
		}

		public
			char[] getBytes()
		{
			// ISO-8859-1 decoding maps each byte to a char of equal value. The defaults pack to 2C
			// 01 00 00, 80, 84 03. The average keeps only its low 8 bits (300 becomes 44) and the
			// settling time its low 16 bits. rewind is needed because the buffer's position is at
			// the end after the puts.
			ByteBuffer b = ByteBuffer.allocate(TABLE_SIZE);
			b.order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(integrationTime);
			b.put((byte) measurementAverage);
			b.putShort((short) sensorSettlingTime);
			b.rewind();

			return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
		}

		public
			int getCrystalSettlingTime()
		{
			return crystalSettlingTime;
		}

		public
			int getIntegrationTime()
		{
			return integrationTime;
		}

		public
			int getMeasurementAverage()
		{
			return measurementAverage;
		}

		public
			int getSensorSettlingTime()
		{
			return sensorSettlingTime;
		}

		@Override
		public
			int hashCode()
		{
			return Objects.hash(crystalSettlingTime, integrationTime, measurementAverage, sensorSettlingTime);
		}

		/**
		 * Data with a bad CRC is ignored and leaves every field unchanged. ISO-8859-1 encoding
		 * restores the byte values, and the little-endian order must be set because encode returns
		 * a big-endian buffer. The masks read the average as 0 to 255 and the settling time as 0
		 * to 65535. Fewer than seven bytes throws BufferUnderflowException.
		 */
		public
			void setBytes(char[] data)
		{
			if (!CRC16CCITT.hasValidCRC(data))
			{
				return;
			}

			ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(data));

			b.order(ByteOrder.LITTLE_ENDIAN);
			this.setIntegrationTime(b.getInt());
			this.setMeasurementAverage(b.get() & 0xFF);
			this.setSensorSettlingTime(b.getShort() & 0xFFFF);
		}

		public
			void setCrystalSettlingTime(int crystalSettlingTime)
		{
			this.crystalSettlingTime = crystalSettlingTime;
		}

		public
			void setIntegrationTime(int integrationTime)
		{
			this.integrationTime = integrationTime;
		}

		public
			void setMeasurementAverage(int measurementAverage)
		{
			this.measurementAverage = measurementAverage;
		}

		public
			void setSensorSettlingTime(int sensorSettlingTime)
		{
			this.sensorSettlingTime = sensorSettlingTime;
		}

		@Override
		public
			String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Integration:   ").append(integrationTime).append("\n");
			sb.append("Avg:           ").append(measurementAverage).append("\n");
			sb.append("Snsr settling: ").append(sensorSettlingTime).append("\n");
			sb.append("Xtal settling: ").append(crystalSettlingTime).append("\n");
			return sb.toString();
		}
	}
