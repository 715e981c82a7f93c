/*
 * Downloader that converts raw binary data with a Solo2RawProcessor, created on first request and
 * cached in the inherited processor field. In calibration runs the processor also receives the
 * instrument's channel list from its description.
 */
package com.jalrivio.ruskin.server.solo2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.rsk.BinaryProcessor;
import com.jalrivio.ruskin.rsk.RawBinDownloader;
import com.jalrivio.ruskin.rsk.Solo2RawProcessor;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

public class Solo2ProcessDownload extends RawBinDownloader {

	public Solo2ProcessDownload(ICoreInstrument instrument, DownloadProperties properties) {
		super(instrument, properties);
	}
	
	@Override
	protected BinaryProcessor getProcessor(int datasetId, ICoreInstrument instrument, DownloadProperties properties, RskFile rskfile) {
		// Once a processor exists, later calls return it unchanged and ignore their arguments,
		// including datasetId and rskfile.
		if (processor == null) {
			if(RuntimeOptions.isCalibration()){
				processor = new Solo2RawProcessor(rskfile,datasetId,properties, instrument.getFirmwareType().getTypeInteger(), instrument.getDescription().getChannels(),instrument.getModel());
			}else{
				processor = new Solo2RawProcessor(rskfile,datasetId,properties, instrument.getFirmwareType().getTypeInteger(),instrument.getModel());
			}
		}
		
		return processor;
	}
}
