package com.jalrivio.ruskin.server.logger2.revg;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.rsk.BinaryProcessor;
import com.jalrivio.ruskin.rsk.L2RevGRawProcessor;
import com.jalrivio.ruskin.rsk.RawBinDownloader;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

/**
 *  Processes download binary to Revolution G (RevG) processor
 */
public class RevGProcessDownload extends RawBinDownloader {

    /**
     * <p>
     * Constructor of the downloader feeding binaries into the RevG processor
     * </p>
     * 
     * @param instrument instrument to download data from
     * @param properties download properties
     */
    public RevGProcessDownload(ICoreInstrument instrument, DownloadProperties properties) {
        super(instrument, properties);
    }

    
    @Override
    protected BinaryProcessor getProcessor(int datasetId, ICoreInstrument instrument, DownloadProperties properties, RskFile rskFile) {
        // The processor is created once and reused for later calls; datasetId and rskFile from
        // later calls are therefore ignored.
        if (this.processor == null) {
            
       
        // configure the processor
        processor = new L2RevGRawProcessor(
                rskFile,
                datasetId,
                properties,
                instrument.getFirmwareType().getTypeInteger(),
                usesLiveDescription(instrument) ? instrument.getDescription().getChannels() : null,
                instrument.getModel());
        }
        return processor;
    }
    
    /**
     * Use the live channel description of the instrument in calibration mode, except for optical sensors.
     */
    private static boolean usesLiveDescription(ICoreInstrument instrument) {
        // Live description is used only in calibration mode and only for firmware types that are
        // not optical sensors.
        if(RuntimeOptions.isCalibration() && !instrument.getFirmwareType().isOpticalSensor()) {
            return true;
        }
        return false;
    }
}
