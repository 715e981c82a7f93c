/*
 * Queues outgoing bytes from any thread and writes them to one OutputStream on its own daemon
 * thread, which the constructor starts. run blocks for a first byte, drains the rest of the queue
 * into one write and flush, and records the send time. A weak link to a SerialPortIO lets repeated
 * write failures end the thread and close that port, and detach removes the link. close stops the
 * loop, and waitForEmpty polls until the queue is drained.
 */
package com.jalrivio.ruskin.server.portio;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Transmitter thread to allow for asynchronous TX.
 */
public class AsyncTransmitter extends Thread
{
	private static final Logger LOG = Logger.getLogger( AsyncTransmitter.class );

	private static final long PROCESSING_TIMEOUT = 5000;
	private static final int MAX_CONSECUTIVE_WRITE_FAILURES = 10;

	private final BlockingQueue<Byte> transmitQueue = new LinkedBlockingQueue<>();

	private final OutputStream out;

	private volatile long lastspokento = 0;
	private volatile  boolean stop = false;

	/**
	 * Weak so that this thread does not keep the port reachable; volatile because detach and run
	 * use it from different threads.
	 */
	private volatile WeakReference<SerialPortIO> serialPortIO = null;

	public AsyncTransmitter( final OutputStream outputStream, final String name ) throws UnsupportedEncodingException
	{
		super( name + "-TX" );
		out = outputStream;
		setDaemon( true );
		// The thread is already running before the second constructor sets serialPortIO, so run
		// and isPortClosed cope with a null link.
		start();
	}

	public AsyncTransmitter( final SerialPortIO serialPortIO, final OutputStream portOutputStream, final String name ) throws UnsupportedEncodingException
	{
		this( portOutputStream, name );
		this.serialPortIO = new WeakReference<>(serialPortIO);
	}

	public void clear()
	{
		transmitQueue.clear();
	}

	public void detach()
	{
		serialPortIO = null;
	}

	public void close()
	{
		stop = true;
		// The interrupt wakes a blocked take. The join is skipped on the transmitter thread, which
		// cannot wait for its own end.
		if( currentThread() != this )
		{
			interrupt();
			try
			{
				join( 500 );
			}
			catch( InterruptedException ie )
			{}
		}
		LOG.info( "Closed transmitter" );
	}

	public long getLastSpokenTo()
	{
		return lastspokento;
	}

	private boolean isPortClosed()
	{
		final WeakReference<SerialPortIO> serialPortIORef = serialPortIO;
		if( serialPortIORef == null)
		{
			return false;
		}
		final SerialPortIO serialPort = serialPortIORef.get();
		return serialPort != null && serialPort.isClosed();
	}

	@Override
	public void run()
	{
		final List<Byte> buf= new ArrayList<>( 1024 );
		int consecutiveWriteFailures = 0;
		try
		{
			while( !stop )
			{
				// wait for at least one byte
				byte b = transmitQueue.take();
				buf.add(b);

				// drain as many as possible
				transmitQueue.drainTo( buf );

				byte[] byteArr = new byte[buf.size()];
				for(int i=0;i<byteArr.length; i++)
				{
					byteArr[i] = buf.get(i);
				}

				// Set before the write, so it also records attempts that fail.
				lastspokento = System.currentTimeMillis();

				// write them out
				IPortIO.traceCommunications( IPortIO.Trace.TRANSMIT, byteArr, byteArr.length );
				try
				{
					out.write( byteArr );
					out.flush();
					consecutiveWriteFailures = 0;
				}
				catch( IOException ioe )
				{
					++consecutiveWriteFailures;
					LOG.warn( String.format( Locale.ENGLISH, "TX: Transmit error (%d consecutive): %s", consecutiveWriteFailures, ioe.getMessage() ) );
					// With the port still open, failures 1 to 9 are logged and that batch is
					// dropped by the finally below; the tenth failure in a row ends the loop.
					if( isPortClosed() || consecutiveWriteFailures >= MAX_CONSECUTIVE_WRITE_FAILURES )
					{
						throw ioe;
					}
				}
				finally
				{
					// free up the buffers
					buf.clear();
				}
			}
		}
		catch ( InterruptedException ie )
		{
			// ignore.
		}
		catch( IOException ioe )
		{
			LOG.warn( String.format( Locale.ENGLISH, "TX: Transmit error: %s", ioe.getMessage() ) );
		}
		catch(Throwable t)
		{
			LOG.error( "TX: Transmit error: " + t.getMessage(), t );
		}
		// Every exit path ends here: queued bytes are discarded, and the linked port is closed if
		// it is still reachable and not detached.
		transmitQueue.clear();
		LOG.info( "TX: Transmitter no longer running" );
		if( serialPortIO != null )
		{
			final SerialPortIO serialPortRef = serialPortIO.get();
			if( serialPortRef != null )
			{
				serialPortRef.close();
			}
		}
	}

	public void transmit(byte[] message) throws InterruptedException {
		for(byte b : message) {
			if(!transmitQueue.offer(b)) {
				LOG.error("Failed to offer bytes to transmit queue");
			}
		}
	}

	public void transmit(char[] message) throws InterruptedException {
		for(char c : message) {
			if(!transmitQueue.offer((byte)(c & 0xFF))) {
				LOG.error("Failed to offer bytes to transmit queue");
			}
		}
	}

	public void transmit( final String s ) throws InterruptedException {
		if( s == null )
		{
			throw new NullPointerException( "Attempted to transmit a null string." );
		}
		transmit(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void waitForEmpty()
	{
		if( LOG.isTraceEnabled() )
		{
			LOG.trace( "Waiting for transmit queue to empty" );
		}
		final long startTime = System.currentTimeMillis();
		try
		{
			// Empty means run has taken every byte, not that the bytes are written. On timeout or
			// interrupt this returns without an error.
			while( !transmitQueue.isEmpty() )
			{
				Thread.sleep( 20 );
				if((System.currentTimeMillis() - startTime) > PROCESSING_TIMEOUT) {
					LOG.debug( "Timeout while waiting for queue to empty. Timeout: " + PROCESSING_TIMEOUT);
					return;
				}
			}
		}
		catch( InterruptedException ie )
		{
			LOG.warn( "Interruption while waiting for queue to empty." );
		}
		if( LOG.isTraceEnabled() )
		{
			LOG.trace( "Transmit queue is now empty" );
		}
	}
}
