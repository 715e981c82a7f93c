/*
 * Chooses the header parser for raw binary data: Gen3 firmware data gets the Gen3 HeaderParser
 * when its header checks valid, and everything else, including Gen3 data with an invalid header,
 * gets L2RevGHeaderParser.
 */
package com.jalrivio.ruskin.rsk;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.revg.header.L2RevGHeaderParser;
import com.jalrivio.ruskin.data.logger3.header.HeaderParser;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.firmware.FirmwareType;

public class L2RevGRawProcessor extends BinaryProcessor {

    public L2RevGRawProcessor(RskFile rskFile, int datasetId,
                              DownloadProperties properties,
                              int firmwareType, L2RuskinChannel[] channels, String modelName) {
        super(rskFile, datasetId, properties, firmwareType, channels, modelName, false);
    }

    public L2RevGRawProcessor(RskFile rskFile, int datasetId, DownloadProperties properties,
                              int firmwareType, String modelName) {
        super(rskFile, datasetId, properties, firmwareType, modelName, false);
    }


    @Override
    protected IHeaderParser getHeaderParser(byte [] data) {
        FirmwareType type = FirmwareType.getFirmwareType(this.firmwareType);
        // Non-Gen3 firmware never tries the Gen3 parser, so a header that happens to look valid
        // there is still read as RevG.
        if (type.isGeneration3()) {
            // We can check if the header data is valid to determine if it is Gen3 data.
            HeaderParser h = new HeaderParser(data);
            if (h.isValid()) {
                return h;
            }
        }

        // Otherwise fall back to the RevG header parser.
        return new L2RevGHeaderParser(data);
    }
}
