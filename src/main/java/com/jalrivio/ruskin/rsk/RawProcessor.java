/*
 * A BinaryProcessor that overrides nothing. It forwards its arguments unchanged and always passes
 * false as the final constructor flag.
 */
package com.jalrivio.ruskin.rsk;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.RskFile;

public class RawProcessor extends BinaryProcessor {
	public RawProcessor(RskFile rskFile, int datasetId, DownloadProperties properties,
		      int typeInteger, L2RuskinChannel[] measuredChannels, String model) {
		super(rskFile, datasetId, properties, typeInteger, measuredChannels, model, false);
	}
}
