/*
 * Adapts an opened jSerialComm port to the SerialPort interface. Settings calls are forwarded, and
 * a false result from the library becomes an IOException. The input stream is wrapped so that a
 * read timeout shows up as end-of-stream.
 */
package com.jalrivio.ruskin.server.portio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * jSerialComm-backed {@link SerialPort}. Failures to apply settings are
 * reported as {@link IOException}.
 */
class JSerialCommPort implements SerialPort
{
	private final com.fazecast.jSerialComm.SerialPort delegate;

	JSerialCommPort( final com.fazecast.jSerialComm.SerialPort delegate )
	{
		this.delegate = delegate;
	}

	@Override
	public void setSerialPortParams( final int baudRate, final int dataBits, final int stopBits, final int parity )
			throws IOException
	{
		// The library reports failure as false rather than throwing, so the exception message
		// lists all four requested values.
		if( !delegate.setComPortParameters( baudRate, dataBits, stopBits, parity ) )
		{
			throw new IOException( String.format(
					"Failed to set serial port parameters: baud=%d dataBits=%d stopBits=%d parity=%d",
					baudRate, dataBits, stopBits, parity ) );
		}
	}

	@Override
	public void setFlowControlMode( final int flowControl ) throws IOException
	{
		// Only FLOWCONTROL_NONE is translated; any other value reaches the library unchanged, so
		// it must already be a jSerialComm flow-control flag.
		int jscFlowControl = flowControl == SerialPort.FLOWCONTROL_NONE
				? com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED
				: flowControl;
		if( !delegate.setFlowControl( jscFlowControl ) )
		{
			throw new IOException( "Failed to set flow control mode: " + flowControl );
		}
	}

	/**
	 * The size argument is not used and the result of re-applying the parameters is ignored, so
	 * this method never fails.
	 */
	@Override
	public void setInputBufferSize( final int size )
	{
		// jSerialComm has no equivalent; the current parameters are
		// re-applied instead.
		delegate.setComPortParameters( delegate.getBaudRate(),
				delegate.getNumDataBits(),
				delegate.getNumStopBits(),
				delegate.getParity() );
	}

	@Override
	public void enableReceiveTimeout( final int timeout ) throws IOException
	{
		// Semi-blocking reads with the given read timeout and no write timeout.
		delegate.setComPortTimeouts( com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout, 0 );
	}

	@Override
	public void disableReceiveFraming()
	{
		// No-op: jSerialComm has no receive framing.
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		InputStream result = delegate.getInputStream();
		if( result == null )
		{
			throw new IOException( "Failed to get input stream for port: " + getName() );
		}
		// Callers get -1 both at a real end of stream and after a read timeout, and the return
		// value alone does not tell the two apart.
		return new TimeoutSafeInputStream( result );
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		OutputStream result = delegate.getOutputStream();
		if( result == null )
		{
			throw new IOException( "Failed to get output stream for port: " + getName() );
		}
		// Returned unwrapped, so write errors reach the caller exactly as the library raises them.
		return result;
	}

	@Override
	public void close()
	{
		delegate.closePort();
	}

	@Override
	public int getBaudRate()
	{
		return delegate.getBaudRate();
	}

	@Override
	public String getName()
	{
		return delegate.getSystemPortName();
	}

	/**
	 * Wraps an {@link InputStream} so that an {@link IOException} whose
	 * message contains &quot;timed out&quot; is reported as {@code -1}
	 * (end-of-stream). Any other IOException still propagates.
	 */
	private static class TimeoutSafeInputStream extends InputStream
	{
		private final InputStream delegate;

		TimeoutSafeInputStream( final InputStream delegate )
		{
			this.delegate = delegate;
		}

		@Override
		public int read() throws IOException
		{
			try
			{
				return delegate.read();
			}
			catch( IOException e )
			{
				// A timeout is recognised only by its message text. Any other IOException is
				// rethrown unchanged, including one with a null message.
				if( isTimeout( e ) )
				{
					return -1;
				}
				throw e;
			}
		}

		@Override
		public int read( byte[] b, int off, int len ) throws IOException
		{
			try
			{
				return delegate.read( b, off, len );
			}
			catch( IOException e )
			{
				if( isTimeout( e ) )
				{
					return -1;
				}
				throw e;
			}
		}

		@Override
		public int available() throws IOException
		{
			// Not wrapped: only the two read methods translate timeouts.
			return delegate.available();
		}

		@Override
		public void close() throws IOException
		{
			delegate.close();
		}

		private static boolean isTimeout( final IOException e )
		{
			final String msg = e.getMessage();
			return msg != null && msg.contains( "timed out" );
		}
	}
}
