/*
 * Lists serial ports through jSerialComm and looks one up by name, wrapping each library port in a
 * JSerialCommPortDescriptor.
 */
package com.jalrivio.ruskin.server.portio;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SerialPortEnumerator} backed by jSerialComm's
 * {@link com.fazecast.jSerialComm.SerialPort#getCommPorts()
 * SerialPort.getCommPorts()}.
 */
class JSerialCommEnumerator implements SerialPortEnumerator
{
	@Override
	public List<SerialPortDescriptor> getAvailableSerialPorts()
	{
		final List<SerialPortDescriptor> result = new ArrayList<>();
		// Each call queries the library again, so the list shows the ports present at that moment.
		for( com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts() )
		{
			result.add( new JSerialCommPortDescriptor( port ) );
		}
		return result;
	}

	@Override
	public SerialPortDescriptor getPortByName( final String name ) throws SerialPortNotFoundException
	{
		try
		{
			return new JSerialCommPortDescriptor( com.fazecast.jSerialComm.SerialPort.getCommPort( name ) );
		}
		catch ( SerialPortInvalidPortException e )
		{
			// The library's invalid-port exception is rethrown as this layer's not-found
			// exception, with the original kept as the cause.
			throw new SerialPortNotFoundException( "No such port: " + name, e );
		}
	}
}
