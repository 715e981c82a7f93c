/*
 * Computes CRC32 checksums of byte or char arrays.
 */
package com.jalrivio.ruskin.data.download;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class DatasetHash
{

	public static final int NUM_DATASET_BYTES = 256;


	public static long from(final byte[] bytes)
	{
		Checksum crc32 = new CRC32();
		for(int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte)(bytes[i] & (byte)0xff);
		}
		crc32.update(bytes, 0, bytes.length);
		return crc32.getValue();
	}


	/**
	 * Each char keeps only its low eight bits, so a char of 0x141 and one of 0x41 give the same
	 * checksum.
	 */
	public static long from(final char[] bytes)
	{
		Checksum crc32 = new CRC32();
		byte[] byteArray = new byte[bytes.length];
		for(int i = 0; i < bytes.length; i++)
		{
			byteArray[i] = (byte)bytes[i];
		}
		crc32.update(byteArray, 0, byteArray.length);
		return crc32.getValue();
	}

}
