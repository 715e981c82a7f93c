/*
 * Adapts the base raw RSK processing to this logger family by supplying its header parser. Both
 * constructors pass their arguments straight to the base class, one with an explicit channel array
 * and one without.
 */
package com.jalrivio.ruskin.data.solo2;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.ProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.solo2.header.Solo2HeaderParser;
import com.jalrivio.ruskin.database.sqlite.RskFile;

public class Solo2ProcessRawRSKData extends ProcessRawRSKData {

    public Solo2ProcessRawRSKData(RskFile rskFileManager, DownloadProperties properties, Integer firmwareType, L2RuskinChannel[] channels, String model) {
        super(rskFileManager, properties, firmwareType, channels, model);
    }

    public Solo2ProcessRawRSKData(RskFile rskFile, DownloadProperties properties, Integer firmwareType, String model) {
        super(rskFile, properties, firmwareType, model);
    }

    /**
     * Each call builds a fresh Solo2HeaderParser over the given bytes, which throws if they are
     * empty or start with an unsupported type.
     */
    @Override
    protected IHeaderParser getHeaderParser(byte[] headerData) {
        return new Solo2HeaderParser(headerData);
    }
    
}
