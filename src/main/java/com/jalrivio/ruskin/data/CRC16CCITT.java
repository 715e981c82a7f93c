package com.jalrivio.ruskin.data;

import com.jalrivio.ruskin.common.exceptions.CRCException;
import com.jalrivio.ruskin.common.exceptions.ParseException;

import java.util.Arrays;

/**
 * <p>Implementation of the generation of crc16ccitt.</p>
 */
public class CRC16CCITT
{
	/**
	 * Internal class to manage the calculation of the CRC16 MSB method. (MSB =
	 * most significant bit first)
	 */
	private static final class MSBCalculator
	{
		/**
		 * 16-bits CCITT polynomial = x16+x12+x5+1 = 0x1021
		 */
		private static final int POLYNOMIAL = 0x1021;

		/**
		 * 16 bit result of CRC16 calculation.
		 */
		private short crc;

		/**
		 * <p>Class constructor.</p>
		 */
		public MSBCalculator()
		{
			// CCITT-FALSE style: initial value 0xFFFF, polynomial 0x1021, no reflection and no
			// final XOR.
			crc = (short) 0xFFFF;
		}

		/**
		 * Consider a single byte into the CRC calculation.
		 *
		 * @param tmp byte to be considered in the crc.
		 */
		public void addValue(final int tmp)
		{
			int i;
			boolean bit;
			// Masks to the low 8 bits, so negative bytes and chars above 0xFF contribute only
			// their low byte.
			int dataByte = tmp & 0xFF;
			// Feeds the byte into the high half of the register, matching the MSB-first shift
			// below.
			crc ^= dataByte << 8;

			for (i = 0; i < 8; ++i)
			{
				// Captures bit 15 before shifting it out; it decides whether the polynomial is
				// applied.
				bit = (crc & 0x8000) != 0;
				crc <<= 1;
				if (bit)
				{
					crc ^= POLYNOMIAL;
				}
			}
		}

		/**
		 * <p>Getter for the calculated CRC16.</p>
		 *
		 * @return {@code crc}
		 */
		public short getCRC()
		{
			return crc;
		}
	}


	/**
	 * <p>Initialise the crc16 and add its value to the buffer.</p>
	 *
	 * @param tmp buffer
	 * @return The buffer after adding two bytes of crc16.
	 */
	public static byte[] addCRC(byte[] tmp)
	{
		short crc16 = calculateCRC(tmp);
		byte[] buffer = Arrays.copyOf(tmp, tmp.length + 2);
		// Appends high byte first, so running calculateCRC over the result gives 0 and hasValidCRC
		// accepts it.
		buffer[tmp.length] = (byte) (crc16 >>> 8 & 0xFF);
		buffer[tmp.length + 1] = (byte) (crc16 & 0xFF);
		return buffer;
	}

	/**
	 * <p>Initialise the crc16 and add its value to the buffer.</p>
	 *
	 * @param tmp buffer
	 * @return The buffer after adding two bytes of crc16.
	 */
	public static char[] addCRC(char[] tmp)
	{
		short crc16 = calculateCRC(tmp);
		char[] buffer = Arrays.copyOf(tmp, tmp.length + 2);
		buffer[tmp.length] = (char) (crc16 >>> 8 & 0xFF);
		buffer[tmp.length + 1] = (char) (crc16 & 0xFF);
		return buffer;
	}

	/**
	 * <p>Initialise the crc16 and add its value to the buffer.</p>
	 *
	 * @param tmp buffer
	 * @return The buffer after adding two bytes of crc16.
	 */
	public static byte[] addReverseCRC(byte[] tmp)
	{
		short crc16 = calculateCRC(tmp);
		byte[] buffer = Arrays.copyOf(tmp, tmp.length + 2);
		// Low byte first; a buffer built this way does not reach 0 under calculateCRC, so
		// hasValidCRC does not apply to it.
		buffer[tmp.length + 1] = (byte) (crc16 >>> 8 & 0xFF);
		buffer[tmp.length] = (byte) (crc16 & 0xFF);
		return buffer;
	}

	/**
	 * <p>Calculate the CRC16</p>
	 *
	 * @param bytes array of byte values
	 * @return CRC16 value.
	 */
	public static short calculateCRC(final byte[] bytes)
	{
		MSBCalculator output = new MSBCalculator();

		for (int tmp : bytes)
		{
			output.addValue(tmp);
		}

		return output.getCRC();
	}

	/**
	 * <p>Calculate the CRC16</p>
	 *
	 * @param bytes char array
	 * @return CRC16 value.
	 */
	public static short calculateCRC(final char[] bytes)
	{
		MSBCalculator output = new MSBCalculator();

		for (int tmp : bytes)
		{
			output.addValue(tmp);
		}

		return output.getCRC();
	}

	/**
	 * <p>Get the CRC value from the given buffer.</p>
	 *
	 * @param buffer char[]
	 * @return The crc16 from the buffer (to be removed).
	 */
	public static short getCRC(char[] buffer)
	{
		// No length check here, unlike the byte[] overload; arrays shorter than two chars throw
		// ArrayIndexOutOfBoundsException.
		int crcOffset = buffer.length - 2;
		return (short) (((buffer[crcOffset] & 0xFF) << 8 | (buffer[crcOffset + 1] & 0xFF)) & 0xFFFF);
	}

	/**
	 * <p>Get the crc from the given buffer.</p>
	 *
	 * @param buffer array of bytes
	 * @return The 16bit CRC contained in the buffer.
	 * @throws ParseException Array containing CRC is too small, two bytes required.
	 */
	public static short getCRC(byte[] buffer) throws ParseException
	{
		// CRCException is thrown under the declared ParseException.
		if (buffer.length < 2)
		{
			throw new CRCException("Array containing CRC is too small");
		}

		final int crcOffset = buffer.length - 2;
		short crc = (short) (((buffer[crcOffset] & 0xFF) << 8 | (buffer[crcOffset + 1] & 0xFF)) & 0xFFFF);

		return crc;
	}

	/**
	 * <p>Look for a valid CRC in the given buffer.</p>
	 *
	 * @param buffer byte[]
	 * @return {@code true} if the input byte array has a valid CRC, {@code false} otherwise.
	 */
	public static boolean hasValidCRC(final byte[] buffer)
	{
		// A buffer ending in its own big-endian CRC recomputes to 0; an empty buffer gives 0xFFFF
		// and fails.
		if (calculateCRC(buffer) == 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * <p>Look for a valid CRC in the given buffer.</p>
	 *
	 * @param buffer char[]
	 * @return {@code true} if the input char array has a valid CRC, {@code false} otherwise.
	 */
	public static boolean hasValidCRC(final char[] buffer)
	{
		if (calculateCRC(buffer) == 0)
		{
			return true;
		}

		return false;
	}
}
