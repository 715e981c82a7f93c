/*
 * A BinaryProcessor whose single constructor forwards its arguments with a final false flag, and
 * which swaps in L2SoloHeaderParser for headers.
 */
package com.jalrivio.ruskin.rsk;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.header.L2SoloHeaderParser;
import com.jalrivio.ruskin.database.sqlite.RskFile;

public class SoloRawProcessor extends BinaryProcessor {


	public SoloRawProcessor(RskFile rskFile, int datasetId, DownloadProperties properties,
            int typeInteger, L2RuskinChannel[] measuredChannels, String model) {
		super(rskFile, datasetId, properties, typeInteger, measuredChannels, model, false);
	}


	@Override
	protected IHeaderParser getHeaderParser(byte[] chunk) {
		return new L2SoloHeaderParser(chunk);
	}

}
