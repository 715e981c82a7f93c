package com.jalrivio.ruskin.data.logger2.fileio.internal;

import com.jalrivio.ruskin.data.logger2.fileio.internal.bin.version0.BinVersion0;
import com.jalrivio.ruskin.data.logger2.fileio.internal.bin.version1.BinVersion1;
import com.jalrivio.ruskin.data.logger2.fileio.internal.legacy.hex.HexVersion0;
import com.jalrivio.ruskin.data.logger2.fileio.internal.parse.Parser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Map;

import org.apache.log4j.Logger;

/** This class tries each known parser in turn and uses the first one
 *  that matches the stream.
 */
public class MemoryImageParser {

	private static final Logger LOG = Logger.getLogger(MemoryImageParser.class);
	private Map<String, Object> results;
	
	public Map<String, Object> getResults() {
		return this.results;
	}

	public Map<String, Object> parse(InputStream in) throws IOException, ParseException {
		// Parsers are tried in this order, and the first whose matches accepts the stream is used.
		Parser[] parsers = { new BinVersion1(), new BinVersion0(), new HexVersion0()};
		for(Parser parser : parsers) {
			// ensure that we can return back to the current position later.
			if(!in.markSupported()) {
				throw new IOException("Input stream must support mark/reset.");
			}
			
			// Mark is set before each attempt so that a parser that rejects or fails can be
			// rewound. Only 64 KiB is promised to streams that honor the limit.
			in.mark(64 * 1024);

			try {
				// A fresh wrapper is made on each try. Bytes it read ahead are returned to the
				// underlying stream by reset, not by the wrapper.
				final BufferedInputStream bufferedIn = new BufferedInputStream(in);

				if(parser.matches(bufferedIn)) {
					parser.parse(bufferedIn);
					return this.results = parser.getItems();
				}
			} catch(Throwable t) {
				// A parser that throws is logged and the next one is tried, not ended.
				LOG.warn(t.getMessage(),t);
			}
			// put the stream back to the current position
			in.reset();
		}

		// Reached when no parser matched or all of them failed.
		throw new IllegalArgumentException("Stream does not represent a known Ruskin file format.");
	}
}
