package com.jalrivio.ruskin.data.feedback;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a request entity, typically a multipart form, and reports to a listener how many of its
 * bytes have been written so far, so that the progress of an upload can be shown.
 */
public class CountingMultipartRequestEntity extends HttpEntityWrapper {

	private final ProgressListener listener;

	/**
	 * @param entity the entity to send
	 * @param listener told of the bytes written after each write; may be null, then nothing is told
	 */
	public CountingMultipartRequestEntity(HttpEntity entity, ProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// With no listener, the stream is passed on unwrapped. The size is the wrapped entity's
		// content length, which is negative when unknown.
		super.writeTo(listener == null ? out : new CountingOutputStream(out, listener, getContentLength()));
	}

	/**
	 * Counts the bytes passed through it.
	 */
	static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private final long size;
		private long transferred;

		CountingOutputStream(OutputStream out, ProgressListener listener, long size) {
			super(out);
			this.listener = listener;
			this.size = size;
		}

		/**
		 * Overridden so that a block is written and reported once. Otherwise FilterOutputStream
		 * sends it one byte at a time through write(int).
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			// The listener gets the running total, not the bytes of this call. A write that throws
			// is not counted.
			listener.transferred(transferred, size);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred, size);
		}
	}
}
