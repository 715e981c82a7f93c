/*
 * Download thread whose data processing step is a Solo2ProcessDownload built from the inherited
 * instrument and properties.
 */
package com.jalrivio.ruskin.server.solo2;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2DataDownloadThread;

/**
 * Extends the {@link L2DataDownloadThread}.Contains methods to setup a {@link Solo2ProcessDownload}.
 */
public class Solo2DataDownloadThread extends L2DataDownloadThread {
	
	public Solo2DataDownloadThread(ICoreInstrument instrument, DownloadProperties properties) {
		super(instrument, properties);
	}

	@Override
	protected void setupDataProcessor() {
		// Stored in the inherited downloader field, then started on its own thread.
		this.downloader = new Solo2ProcessDownload(this.instrument, this.properties);
		downloader.start();
		
	}
}
