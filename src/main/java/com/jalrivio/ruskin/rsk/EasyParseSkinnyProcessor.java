/*
 * Binary processor for raw downloaded data that adds nothing to BinaryProcessor; its constructor
 * passes every argument through and sets the last superclass flag to true.
 */
package com.jalrivio.ruskin.rsk;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.RskFile;

/**
* A processor for processing raw binary downloaded data. 
*/
public class EasyParseSkinnyProcessor extends BinaryProcessor {

	public EasyParseSkinnyProcessor(RskFile d, int datasetId, DownloadProperties properties,
	        int firmwareType, L2RuskinChannel[] ruskinChannels, String modelName) {
		super(d, datasetId, properties, firmwareType, ruskinChannels, modelName, true);
	}
	
}
