/*
 * Builds an Easy Parse processor for data already stored in an RSK database, so stored data can be
 * parsed again in write-only mode. The static factory creates the processor, reads the stored
 * download header, switches the processor to write-only and then parses that header as the first
 * chunk. Two getters expose the inherited progress state: the processing start time and the count
 * of processed bytes. Upload enabling is overridden to do nothing.
 */
package com.jalrivio.ruskin.data.logger2.easyparse;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.RskFileOpener;
import com.jalrivio.ruskin.database.sqlite.SkinnyFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;

import org.apache.log4j.Logger;

public class EasyParseProcessSkinnyRSKData extends EasyParseProcessRawRSKData {

    private static final Logger LOG = Logger.getLogger(EasyParseProcessSkinnyRSKData.class);

    /**
     * for use when creating a processor purely for its writing function.
     */
    public EasyParseProcessSkinnyRSKData(final RskFile sqlManager, final int downloadSqliteId,
            final IHeaderParser header,
            int[] recordedChannelIndices, int[] recordedMeasuredChannelIndices) {
        // Only the header's firmware type, as its integer code, and its model reach the parent
        // constructor, together with a new DownloadProperties; the two index arrays are not passed
        // on.
        super(sqlManager, downloadSqliteId, new DownloadProperties(), header.getFirmwareType().getTypeInteger(),
                header.getModel());
    }

    public static EasyParseProcessSkinnyRSKData getProcessorForReProcessing(final RskFile sqlManager,
            final int downloadSqliteId, final DownloadProperties prop, final int fType,
            final L2RuskinChannel[] indexedChannels, final String model) {
        final EasyParseProcessSkinnyRSKData processSkinnyRSKData = new EasyParseProcessSkinnyRSKData(sqlManager,
                downloadSqliteId, prop, fType, indexedChannels, model);

        // Opens a skinny view of the same datasource so the stored download header can be read by
        // its sqlite id.
        final SkinnyFile epSqlManager = RskFileOpener.openSkinny(sqlManager.getDatasource());
        final ChunkData downloadHeader = epSqlManager.selectDownloadHeader(downloadSqliteId);

        // Write-only mode is set before the header is parsed, so the header parse already runs
        // under it.
        processSkinnyRSKData.onlyWriteData(true);
        try {
            processSkinnyRSKData.parseFirstChunk(downloadSqliteId, downloadHeader.getData());
        } catch (RBRErrorException e) {
            // A header parse failure is only logged, and the processor is still returned, so
            // callers may get an instance whose header was not applied.
            LOG.error("Failed to parse header.", e);
        }
        return processSkinnyRSKData;
    }

    public EasyParseProcessSkinnyRSKData(final RskFile sqlManager, final int downloadSqliteId,
            final DownloadProperties prop, final int fType, final L2RuskinChannel[] indexedChannels,
            final String model) {
        super(sqlManager, downloadSqliteId, prop, fType, indexedChannels, model);
    }

    public long getProcessingStartTime() {
        // Exposes the inherited processingStarted field, which the base processor sets.
        return processingStarted;
    }

    public int getProgressedBytes() {
        // Exposes the inherited processedBytes counter, so callers can report progress while the
        // base processor works.
        return processedBytes;
    }

    /**
     * Left empty, so the database writer and dataset passed in are ignored and this class never
     * turns upload on.
     */
    @Override
    public void setUploadEnabled(L2DatabaseWriter databaseWriter, RSKDataset dataset) {
    }
}
