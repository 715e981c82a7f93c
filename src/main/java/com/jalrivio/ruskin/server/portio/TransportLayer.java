package com.jalrivio.ruskin.server.portio;

/**
 * Collects incoming bytes and looks for the end of a request: a colon directly followed by a
 * space, or a line feed.
 */
public abstract class TransportLayer implements AutoCloseable {

	///////////////////////////////////////////////////////////////////////////
	protected static final byte ASCII_CR = (byte) '\r';
	protected static final byte ASCII_LF = (byte) '\n';
	protected static final byte ASCII_COLON = (byte) ':';
	protected static final byte ASCII_SPACE = (byte) ' ';
	///////////////////////////////////////////////////////////////////////////
	// Ring Buffer Declarations
	///////////////////////////////////////////////////////////////////////////
	private static class RingBuffer {
		protected byte[] buffer;
		protected int start;
		protected int end;

		public RingBuffer() {
			// Default capacity is 64 KiB plus 1 KiB, 66560 bytes.
			this(64 * 1024 + 1024);
		}

		/**
		 * Create an cyclic byte buffer with the given capacity.
		 * 
		 * @param size the size of the buffer
		 */
		public RingBuffer(final int size) {
			buffer = new byte[size];
			clear();
		}

		public synchronized int available() {
			// One slot is always kept free because start == end always reads as empty,
			// so the buffer reports full when size equals length minus one.
			return buffer.length - size() - 1;
		}

		/**
		 * Clear the buffer.
		 */
		public synchronized void clear() {
			start = end = 0;
		}

		/**
		 * Peek all of the buffer.
		 * 
		 * @return the buffer as byte sequence
		 */
		public synchronized byte[] peek() {
			final byte[] bytes = new byte[size()];
			for (int i = start, idx = 0; i != end; i = (i + 1) % buffer.length) {
				bytes[idx++] = buffer[i];
			}
			return bytes;
		}

		/**
		 * Get the current size of the buffer.
		 * 
		 * @return the buffer size
		 */
		public synchronized int size() {
			// Wrapped case: with length 10, start 8 and end 3 the size is 3 - 8 + 10 = 5.
			return end - start + (start <= end ? 0 : buffer.length);
		}

		/**
		 * Write a byte to the cyclic buffer.
		 * 
		 * @param b the byte to write
		 * @return the number of bytes written
		 */
		public synchronized int write(final byte b) {
			// A byte arriving when the buffer is full is dropped and 0 is returned.
			if (available() == 0) {
				return 0;
			}
			buffer[end] = b;
			end = (end + 1) % buffer.length;
			return 1;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Private Fields
	///////////////////////////////////////////////////////////////////////////
	private final RingBuffer ringBuffer = new RingBuffer();
	private boolean seenColon = false;
	private boolean seenSpace = false;
	private boolean seenLF = false;
	private boolean binary = false;
	private int received = 0;
	private final byte[] data = new byte[0];

	///////////////////////////////////////////////////////////////////////////
	// Public Methods
	///////////////////////////////////////////////////////////////////////////
	
	public void process() {
		if(binary) {
			ringBuffer.peek();
		}
	}
	
	/**
	 * Received a byte from the remote communication socket.
	 *
	 * @param b the byte received
	 */
	public void receive(final byte b) {
		// data has length 0, so this branch never stores a byte and every byte goes to the ring
		// buffer.
		if (binary && received < data.length) {
			data[received++] = b;
			return;
		}
		ringBuffer.write(b);
		// Check possible end of request
		final boolean previousWasColon = this.seenColon;
		// binary is reset on every byte and never set true, so process() does nothing.
		this.binary = false;
		this.seenColon = (b == ASCII_COLON);
		this.seenSpace = (b == ASCII_SPACE);
		this.seenLF = (b == ASCII_LF);
		final boolean process = (seenSpace && previousWasColon) || (seenLF);
		if (process == true) {
			process();
		}
	}

}
