/*
 * Stand-in for the maker's transport library (com.jalrivio.transport), which can't be had: only
 * the members Ruskin calls and implements.
 */
package com.jalrivio.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte and line connection to a device, as the maker's device libraries use it.
 */
public interface Transport {

	void open() throws IOException;

	void close() throws IOException;

	/**
	 * Sends what is pending and drops unread input.
	 */
	void flush() throws IOException;

	void transmit(byte[] data) throws IOException;

	void transmit(String data) throws IOException;

	/**
	 * @return the next line, with its terminator
	 * @throws IOException when none arrives within the timeout (milliseconds)
	 */
	String receiveLine(long timeout) throws IOException;

	/**
	 * @return exactly {@code length} bytes
	 * @throws IOException when they do not arrive within the timeout (milliseconds)
	 */
	byte[] receive(int length, long timeout) throws IOException;

	boolean isOpen();

	String getName();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;
}
