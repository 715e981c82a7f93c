package com.jalrivio.ruskin.common;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A FilterReader that strips all Carriage Return ('\r'), Line Feed ('\n') and
 * Space (' ') characters from the Reader Stream before processing it.
 */
public class LineTerminatorFilterReader extends FilterReader {

	public LineTerminatorFilterReader(Reader in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		// Uses the bulk read so single reads skip the same characters.
		char[] buf = new char[1];
		int result = this.read(buf, 0, 1);

		if (result == -1) {
			return -1;
		} else {
			return buf[0];
		}

	}

	/**
	 * Keeps reading until at least one kept character or end of stream, so a chunk of only
	 * stripped characters never yields 0. Kept characters are packed to the front of the range.
	 */
	@Override
	public int read(char buf[], int from, int len) throws IOException {
		int numchars = 0;
		int last;
		while (numchars == 0) {
			numchars = in.read(buf, from, len);
			if (numchars == -1) {
				return -1;
			}
			last = from;
			for (int i = from; i < (from + numchars); i++) {
				if ((buf[i] == '\r') || (buf[i] == '\n') || (buf[i] == 32)) {
					continue;
				}
				buf[last++] = buf[i];
			}
			numchars = last - from;

		}
		return numchars;
	}

}
