/*
 * A BinaryProcessor whose only change is the header parser. Both constructors forward to the
 * parent and pass false as the last flag; the shorter one omits the measured channel array.
 */
package com.jalrivio.ruskin.rsk;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.solo2.header.Solo2HeaderParser;
import com.jalrivio.ruskin.database.sqlite.RskFile;

public class Solo2RawProcessor extends BinaryProcessor {

	public Solo2RawProcessor(RskFile rskFile, int datasetId, DownloadProperties properties,
			int typeInteger, L2RuskinChannel[] measuredChannels, String model) {
		super(rskFile, datasetId, properties, typeInteger, measuredChannels, model, false);
	}

	public Solo2RawProcessor(RskFile rskFile, int datasetId, DownloadProperties properties,
			int typeInteger, String model) {
		super(rskFile, datasetId, properties, typeInteger, model, false);
	}

	@Override
	protected IHeaderParser getHeaderParser(byte[] chunk) {
		return new Solo2HeaderParser(chunk);
	}
}
