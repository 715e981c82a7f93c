package com.jalrivio.ruskin.data.logger2.revg;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.ProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.revg.header.L2RevGHeaderParser;
import com.jalrivio.ruskin.data.logger3.header.HeaderParser;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.firmware.FirmwareType;

/**
 * Raw-data processor that chooses which header parser to use for a downloaded section.
 */
public class RevGProcessRawRSKData extends ProcessRawRSKData {


    public RevGProcessRawRSKData() {
        super();
    }

    /**
     * Constructor.
     *
     * @param workingFile    The file for this data
     * @param properties     The download properties for this data
     * @param fwType         The firmware type of this logger
     * @param workingChannel Data formatted by channel
     * @param userComment    The logger model
     */
    public RevGProcessRawRSKData( final RskFile workingFile, final DownloadProperties properties,
                                  final Integer fwType, final L2RuskinChannel[] workingChannel, final String userComment ) {
        super(workingFile, properties, fwType, workingChannel, userComment);
    }

    /**
     * Constructor.
     *
     * @param workingFile     The file for this data
     * @param properties      The download properties for this data
     * @param fwType          The firmware type of this logger
     * @param downloadComment The logger model
     */
    public RevGProcessRawRSKData( final RskFile workingFile, final DownloadProperties properties,
                                  final Integer fwType, final String downloadComment ) {
        super(workingFile, properties, fwType, downloadComment);
    }

    /**
     * Generation 3 firmware gets the logger3 header parser only if that parser accepts the
     * section; otherwise the section is read with the Generation 2 parser.
     */
    @Override
    protected IHeaderParser getHeaderParser( byte[] section ) {
        if (FirmwareType.getFirmwareType(firmwareType).isGeneration3()) {
            HeaderParser headerParser = new HeaderParser(section);
            // A section that fails the logger3 check still falls through to the Generation 2
            // parser, so no null parser is returned.
            if (headerParser.isValid()) {
                return headerParser;
            }
        }
        return new L2RevGHeaderParser(section); // By default, read as Generation 2
    }
}
