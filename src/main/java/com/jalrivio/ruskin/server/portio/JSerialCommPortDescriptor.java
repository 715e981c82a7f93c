/*
 * Wraps one jSerialComm port found by the enumerator, exposes its name, path and USB IDs, and on
 * demand opens it into a JSerialCommPort.
 */
package com.jalrivio.ruskin.server.portio;

import java.io.IOException;
import java.util.Objects;

/**
 * Thin wrapper around one {@link com.fazecast.jSerialComm.SerialPort}.
 * Equality and {@code toString()} are derived from the system port name
 * only; {@code open(...)} throws {@link SerialPortInUseException} when the
 * port cannot be opened.
 */
class JSerialCommPortDescriptor implements SerialPortDescriptor
{
	private final com.fazecast.jSerialComm.SerialPort commPort;

	JSerialCommPortDescriptor( final com.fazecast.jSerialComm.SerialPort commPort )
	{
		this.commPort = commPort;
	}

	@Override
	public String getName()
	{
		return commPort.getSystemPortName();
	}

	@Override
	public String getSystemPortPath()
	{
		return commPort.getSystemPortPath();
	}

	@Override
	public int getUsbVendorId()
	{
		return commPort.getVendorID();
	}

	@Override
	public int getUsbProductId()
	{
		return commPort.getProductID();
	}

	@Override
	public SerialPort open( final String appName, final int timeout )
			throws IOException, SerialPortInUseException
	{
		// The timeouts are set before openPort so they apply to the opened port: reads are
		// semi-blocking with the given timeout, and writes have no timeout.
		commPort.setComPortTimeouts( com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0 );
		if( !commPort.openPort() )
		{
			// The library returns only a boolean, so any failure to open is reported as in use.
			throw new SerialPortInUseException(
					String.format( "Serial device [%s] is already in use or could not be opened", getName() ) );
		}
		return new JSerialCommPort( commPort );
	}

	@Override
	public boolean equals( final Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !( obj instanceof SerialPortDescriptor ) )
		{
			return false;
		}
		// A descriptor equals any SerialPortDescriptor implementation with the same name. hashCode
		// hashes that same name, so the two stay consistent.
		return Objects.equals( getName(), ( (SerialPortDescriptor) obj ).getName() );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( getName() );
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
