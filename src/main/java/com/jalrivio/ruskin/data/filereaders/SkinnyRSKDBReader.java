/*
 * Reads a skinny RSK database file by picking a processor from its stored header and first data
 * chunk, then opens the result. readData checks Cervello files first and stops with a user error
 * notification when the header is missing or not type 1. It then uses the Gen 4, calibrated or raw
 * processor, fires the reading-finished event and loads the file asynchronously.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.ProcessSkinnyCalibratedRSK;
import com.jalrivio.ruskin.data.logger2.ProcessSkinnyGen4RSK;
import com.jalrivio.ruskin.data.logger2.ProcessSkinnyRSK;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.database.sqlite.RskFileOpener;
import com.jalrivio.ruskin.database.sqlite.SkinnyFile;
import com.jalrivio.ruskin.database.sqlite.SkinnyRskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.util.Objects;

public class SkinnyRSKDBReader extends RSKDBReader {


    public SkinnyRSKDBReader(File rskFile) {
        this(rskFile, new DownloadProperties());
    }

    /**
     * Properties are checked only after the super call, so the parent constructor receives them
     * before the null check. The reader also sets a flag to keep itself out of the open datasets.
     */
    public SkinnyRSKDBReader(File rskFile, DownloadProperties properties) {
        super(rskFile, properties);
        Objects.requireNonNull(properties, "Properties cannot be null");

        skipAddingToOpenDatasets = true;
    }

    /**
     * Returns the first data byte as the header type, or -1 when there is no header or no data.
     * The byte is sign-extended before the unsigned conversion, so 1 stays 1 but a negative byte
     * gives a large value, never 1.
     */
    protected long getHeaderType(ChunkData header) {
        if (header == null || header.getData().length == 0) {
            return -1;
        }

        return Integer.toUnsignedLong(header.getData()[0]);
    }

    /**
     * Reopens the skinny file from the dataset path when it is missing or closed, so every query
     * in readData goes through an open connection.
     */
    protected SkinnyFile getSkinnyDBManager() {

        if ((rskFile == null || !rskFile.isConnectionOpen()) && dataset != null) {
            rskFile = RskFileOpener.openSkinny(dataset.getFileFullPath());
        }
        return (SkinnyFile) rskFile;
    }

    /**
     * Either header matching type 1 counts as valid. The early returns for Cervello files skip the
     * progress event and the file load.
     */
    @Override
    public void readData() throws RBRFileException {

        ChunkData header = getSkinnyDBManager().selectDownloadHeader(1);
        ChunkData firstdataChunk = getSkinnyDBManager().selectDownloadDataChunk(1,1);
        DBInfo dbInfo = getSkinnyDBManager().selectDBInfo();

        // Determine if the logger is a Cervello logger.
        boolean isCervello = dbInfo.getType().isCervello();

        // Determine if the file has a valid header for its type (raw or calibrated/converted)
        boolean hasValidHeader = getHeaderType(header) == 1 || getHeaderType(firstdataChunk) == 1;

        if(isCervello){
            if(header == null && firstdataChunk == null){
                String errorMessage = String.format("%s%n%n%s", dataset.getFileFullPath(),
                        Messages.CervelloRSKDBReader_ERROR_DIALOG_MESSAGE_CERVELLO_DIAGNOSTIC);

                UserNotification.error(Messages.CervelloRSKDBReader_ERROR_DIALOG_TITLE_FILE_NOT_SUPPORTED, errorMessage);
                return;
            }
            if(!hasValidHeader){
                String errorMessage = String.format("%s%n%n%s", dataset.getFileFullPath(),
                        Messages.CervelloRSKDBReader_ERROR_DIALOG_MESSAGE_CERVELLO_HEADER_NEW);

                UserNotification.error(Messages.CervelloRSKDBReader_ERROR_DIALOG_TITLE_FILE_NOT_SUPPORTED, errorMessage);
                return;
            }
        }

        // A Gen 4 file is recognised by its opener type and still needs a header; a header alone
        // means calibrated or converted data, and no header means raw data.
        if (getSkinnyDBManager() instanceof SkinnyRskFile && header != null) {
            // Gen 4 style logger.
            processGen4SkinnyFile(header);
        } else if (header != null) {
            // Calibrated or converted.
            processesCalSkinnyFile(header);
        } else {
            // Raw
            processesRawSkinnyFile();
        }
        fireIOProgress(IOProgressEventType.L2_READING_FINISHED);
        // Open the ruskin file
        new LoadFileAction().openFileAsync(dataset.getFileFullPath(), true);

    }

    private void processesCalSkinnyFile(ChunkData header) throws RBRFileException {
        ProcessSkinnyCalibratedRSK processSkinnyCalibratedRSK = new ProcessSkinnyCalibratedRSK(this,
                                                                                                getSkinnyDBManager());
        processSkinnyCalibratedRSK.fill(header);
    }

    private void processGen4SkinnyFile(ChunkData header) throws RBRFileException {

        ProcessSkinnyGen4RSK processSkinnyRSK = new ProcessSkinnyGen4RSK(this, getSkinnyDBManager());
        processSkinnyRSK.fill(header);
    }

    /**
     * Uses rskFile directly; it is already open because readData called getSkinnyDBManager before
     * reaching this path.
     */
    private void processesRawSkinnyFile() {
        ProcessSkinnyRSK processSkinnyRSK = new ProcessSkinnyRSK(this, rskFile, getDownloadProperties());
        processSkinnyRSK.fill();
    }

}
