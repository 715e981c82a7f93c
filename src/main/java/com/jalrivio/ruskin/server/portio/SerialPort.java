/*
 * Defines the port operations the IO layer needs, separate from jSerialComm, with numeric
 * constants for the only line settings it names.
 */
package com.jalrivio.ruskin.server.portio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstraction over the underlying serial port library.
 */
public interface SerialPort
{
	public static final int DATABITS_8 = 8;

	public static final int STOPBITS_1 = 1;

	public static final int PARITY_NONE = 0;

	/**
	 * JSerialCommPort translates this value to the library's disabled flag, while the other
	 * constants are passed to the library as plain numbers.
	 */
	public static final int FLOWCONTROL_NONE = 0;

	void setSerialPortParams( int baudRate, int dataBits, int stopBits, int parity ) throws IOException;

	void setFlowControlMode( int flowControlModeNone ) throws IOException;

	void setInputBufferSize( int bufferSizeBytes );

	void enableReceiveTimeout( int receiveTimeoutMilliseconds ) throws IOException;

	void disableReceiveFraming();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close();

	int getBaudRate();

	String getName();

}
