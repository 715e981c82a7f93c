/*
 * Declares the operations for a serial link: raw and string transmission, timed reads by length or
 * regular expression, send-and-receive with retry counts, and purge, drain and close. Its static
 * helpers log each transfer to the shared serial logger, as a bracketed ASCII form for text and as
 * a hex dump otherwise.
 */
package com.jalrivio.ruskin.server.portio;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.util.Arrays;

import org.apache.log4j.Logger;

public interface IPortIO
{
	void setDefaultConnectionOverheadTimeout( final int timeout );
	void setRFLatency( final int rfResponseLatency );

	void transmit( final byte[] message );
	void transmit( final char[] message );

	/**
	 * SENDS AND THEN RECEIVES A MESSAGE
	 * @param message
	 * @param timeout
	 * @param receiveRegExp
	 * @param numberOfAttempts
	 * @return Matching string
	 */
	String sendAndReceiveRegExp( final String message, final int timeout, final String receiveRegExp, final int numberOfAttempts );
	String sendAndReceiveRegExp( final byte[] message, final int timeout, final String receiveRegExp, final int numberOfAttempts );
	String[] sendAndReceiveRegExps( final String message, final int timeout, final String receiveRegExp, final int numberOfAttempts );
	String sendAndReceiveFixedLength( final String message, final int timeout, final int length, final int numberOfAttempts );

	long getLastHeardFrom();
	long getLastSpokenTo();

	/**
	 * SENDS A STRING OVER THE PORT
	 * @param message String to be sent
	 */
	void transmit( final String message );

	String readRegExp( final String receiveRegExp, final int timeout );
	String readReceiveBuffer(final String expectedCharsAtStartOrNull);

	String readFixedLength( final int length, final int timeout, final boolean quiet );
	char[] readFixedLengthCharArray( final int length, final int timeout, final boolean quiet );

	byte[] readFixedLengthByteArray(final String startChar, final String endChar, final int length, int timeoutMillis);

	String[] readRegExps( final String receiveRegExp, final int timeout );

	String readFEPacket( final int timeout, final boolean hasDaikinSlaveAddressPrefix );
	void purgeReceiver();

	/**
	 * DRAINS ANY BYTES IN THE TRANSMITTER BUFFER.
	 */
	void drainTransmitter();
	void close();
	boolean isClosed();

	public static enum Trace { RECEIVE, TRANSMIT };
	Logger SERIAL_LOG = Log4JLogger.getSerialLogger();

	public static boolean isBufferAllPrintable( final byte[] buffer, final int dataLength )
	{
		boolean allPrintable = true;
		int i = 0;
		while( allPrintable && i < dataLength )
		{
			// Bytes are signed, so any value of 0x80 or above is negative and counts as not
			// printable. The loop stops at the first failure, and a dataLength of 0 yields true.
			allPrintable &= (buffer[i] >= 32 && buffer[i] < 127) || buffer[i] == '\r' || buffer[i] == '\n';
			i++;
		}
		return allPrintable;
	}

	public static void traceCommunications( final Trace trace, final byte[] buffer, final int dataLength )
	{
		// printable is true when the buffer is not all printable, and that case selects the hex
		// dump below.
		final boolean printable = !isBufferAllPrintable( buffer, dataLength );

		final StringBuilder builder = new StringBuilder( 4096 );
		builder.append( String.format("%6d bytes ", dataLength) );
		if( printable )
		{
			builder.append( "\n" );
			// Copies only when the buffer is longer than dataLength, so unused space at the end of
			// the buffer is not logged. Example: a 1024-byte buffer with dataLength 3 holding 0x41
			// 0x42 0x01 logs "     3 bytes " followed by a hex dump of those three bytes.
			builder.append( StringUtils.hexDump( buffer.length > dataLength ? Arrays.copyOf(buffer, dataLength) : buffer ) );
		}
		else
		{
			final String asAscii = StringUtils.toAsciiPrintableString( buffer.length > dataLength ? Arrays.copyOf(buffer, dataLength) : buffer, dataLength );
			builder.append( "[" );
			builder.append( asAscii );
			builder.append( "]" );
		}
		SERIAL_LOG.info( builder.toString() );
	}
}
