/*
 * Loads a downloaded Gen4 directory into an RSK database, either building a new dataset or
 * appending to an existing file. readData checks the directory and picks a path by whether
 * appendableFile is set. writeNewFile parses the meta file, the top-level events file and then
 * each schedule directory's events and data files, saving and parsing chunks in batches;
 * appendData only saves the top-level events and each schedule's chunks, then marks the database
 * for reprocessing. Both paths share the parser from getParser, the progressCalculator and the
 * instrument's cancel flag, which is checked on every buffer read. isDataDownloadCompleted decides
 * whether close releases the database.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadFinishedEvent;
import com.jalrivio.ruskin.common.events.ui.DownloadProgressUpdateEvent;
import com.jalrivio.ruskin.data.download.AppendToFile;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.gen4.download.Gen4DataParser;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.gen4.IntegratedSensorCalibrationCapture;
import com.jalrivio.ruskin.server.gen4.IntegratedSensorInventoryCapture;
import com.jalrivio.ruskin.server.gen4.PhysicalGen4;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

public class Gen4BinaryDirReader extends Gen4BinaryReader {

    private static final Logger LOG = Logger.getLogger(Gen4BinaryReader.class);
    /**
     * Null selects the new-file path in readData; non-null selects appending to this file, and
     * getParser then opens it as rsk.
     */
    private final AppendToFile appendableFile;
    /**
     * Set true only in writeNewFile, after meta and events are done, so processFile flushes the
     * very first data chunk on its own; it is cleared right after that flush, so every later chunk
     * waits for a full batch.
     */
    private boolean isFirstDataChunk = false;
    private final PhysicalGen4 instrument;
    /**
     * Volatile because close and isDataDownloadCompleted may read it from another thread than the
     * one running readData.
     */
    private volatile boolean isDataDownloadCompleted = false;
    /**
     * Created together with tcalDatabaseWriter in getParser only when properties.isTcal();
     * createTcalImmersion reads both only under the same check.
     */
    private RSKDataset tcalDataset;
    private L2DatabaseWriter tcalDatabaseWriter;

    public Gen4BinaryDirReader(PhysicalGen4 instrument, File file, AppendToFile appendableFile,
                               DownloadProperties properties) throws IOException {
        super(file, properties);
        this.instrument = instrument;
        this.appendableFile = appendableFile;
    }

    /**
     * Releases the database only when the download did not finish: after a successful writeNewFile
     * the file stays open for dbReady and opening, and appendData already closes it itself.
     */
    @Override
    public void close() {
        if (!isDataDownloadCompleted && rsk != null) {
            rsk.close();
        }
    }

    public boolean isDataDownloadCompleted() {
        return isDataDownloadCompleted;
    }

    @Override
    public void readData() throws RBRFileException {
        // The directory to read is the dataset's file path joined with its file name.
        final File file = new File(Path.of(dataset.getFilePath(), dataset.getFilename()).toString());

        if (!file.isDirectory()) {
            final String cannotProcess = "File %s is not a directory and therefore cannot be processed.";
            throw new RBRFileException(String.format(cannotProcess, file.getPath()));
        }
        if (appendableFile != null) {
            appendData();
        } else {
            writeNewFile();
        }
    }

    /**
     * Order matters: the meta file must be parsed before the header check and the schedules, and
     * events precede data in each schedule. Any IOException or RBRFileException is rethrown as one
     * RBRFileException. On cancel it returns with the flag still false, so close will release rsk.
     */
    private void writeNewFile() throws RBRFileException {
        isDataDownloadCompleted = false;
        final File file = new File(Path.of(dataset.getFilePath(), dataset.getFilename()).toString());
        final File[] files = file.listFiles();

        if (files == null || files.length == 0) {
            throw new RBRFileException(String.format("Directory %s is empty, there is nothing to process.", file.getPath()));
        }

        final Gen4DataParser parser = getParser();
        progressCalculator.startTimer();
        // The stage's total is the byte size of the whole directory; processChunks completes steps
        // by the bytes of each batch, so the percent reaches full only when every file is parsed.
        progressCalculator.addStage("Processing " + dataset.getFilename(), FileUtilities.calculateTotalSize(file));

        try {
            final File metaFile = getMetaFile(files);
            processFile(metaFile, parser, null, DownloadDatasetType.META);
            // The header's validity is known only after the meta chunks are parsed, so this check
            // must follow processFile.
            if (parser.hasInvalidHeader()) {
                throw new RBRFileException("Header is invalid");
            }
            final File eventsFile = getEventsFile(files);
            processFile(eventsFile, parser, null, DownloadDatasetType.EVENTS);
            isFirstDataChunk = true;
            final List<File> dataDirs = getScheduleDirectories(files);

            for (File dataDir : dataDirs) {
                processSchedule(dataDir, parser);
            }
        } catch (IOException | RBRFileException e) {
            throw new RBRFileException("Unable to process data: " + e.getMessage());
        }

        if (instrument.wasDownloadCanceled()) {
            return;
        }

        // Set before the finishing steps, so from here a call to close no longer closes rsk.
        isDataDownloadCompleted = true;
        createTcalImmersion(rsk.getDeploymentID());
        captureIntegratedSensorCalibrations();

        parser.finish();
        rsk.dbReady();
        EventManager.async(new DownloadFinishedEvent(this, instrument.getSerialID()));
        if (properties.isOpenFileWhenFinished()) {
            openFileAsync(rskLocation);
        }
    }

    /**
     * Start and end are the first and last sample times of the dataset, truncated to whole
     * seconds. Needs the tcal objects made by getParser, so it must run after getParser on the
     * same reader.
     */
    protected void createTcalImmersion(int datasetId) {
        if(properties.isTcal()) {
            final long start = TimeUtils.truncateInstantToSeconds(rsk.getFirstSampleTime(datasetId));
            final long end = TimeUtils.truncateInstantToSeconds(rsk.getLastSampleTime(datasetId));
            final int serialNumber = tcalDataset.getLoggerSerial().intValue();
            tcalDatabaseWriter.createImmersions(serialNumber, properties.getTcalBathName(), start, end, tcalDataset.getChannels());
        }
    }

    /**
     * Unlike writeNewFile, no meta file is read and chunks are only stored, not parsed;
     * markForReprocessing leaves the parsing for later. Only an IOException is wrapped here; an
     * RBRFileException, such as a cancel, passes through unchanged.
     */
    private void appendData() throws RBRFileException {
        final File file = new File(Path.of(dataset.getFilePath(), dataset.getFilename()).toString());
        final File[] files = file.listFiles();

        if (files == null || files.length == 0) {
            final String opening = "Directory %s is empty, there is nothing to process. Opening original dataset...";
            LOG.info(String.format(opening, file.getPath()));
            // rsk may still be null here because getParser, which opens the appendable file, has
            // not run yet on this path.
            Optional.ofNullable(rsk).ifPresent(RskFileManager::close);
            if (properties.isOpenFileWhenFinished()) {
                openFileAsync(appendableFile.getPath());
            }
            return;
        }

        final Gen4DataParser parser = getParser();
        progressCalculator.startTimer();
        progressCalculator.addStage("Processing " + dataset.getFilename(), FileUtilities.calculateTotalSize(file));

        try {
            final File eventsFile = getEventsFile(files);
            saveAppendableData(eventsFile, parser, null, DownloadDatasetType.EVENTS);

            final List<File> dataDirs = getScheduleDirectories(files);
            for (File dataDir : dataDirs) {
                processAppendableSchedule(dataDir, parser);
            }
        } catch (IOException e) {
            throw new RBRFileException("Unable to process data: " + e.getMessage());
        }
        if (instrument.wasDownloadCanceled()) {
            return;
        }
        EventManager.async(new DownloadFinishedEvent(this, instrument.getSerialID()));
        // The flag is set before rsk.close so a later close call does not close the database a
        // second time.
        rsk.markForReprocessing();
        isDataDownloadCompleted = true;
        rsk.close();
        if (properties.isOpenFileWhenFinished()) {
            openFileAsync(appendableFile.getPath());
        }
    }

    /**
     * Each capture has its own try, so a RuntimeException in the calibration step is logged and
     * the inventory step still runs, and neither stops the download from finishing. In each, blobs
     * are written before objects are built from them.
     */
    private void captureIntegratedSensorCalibrations() {
        try {
            final IntegratedSensorCalibrationCapture capture = new IntegratedSensorCalibrationCapture();
            capture.writeCalibrationBlobs(instrument, rsk, properties.getFileName());
            capture.buildCalibrationsFromBlobs(rsk, properties.getFileName());
        } catch (RuntimeException e) {
            LOG.error("Failed to capture integrated sensor calibrations: " + e.getMessage(), e);
        }

        try {
            final IntegratedSensorInventoryCapture capture = new IntegratedSensorInventoryCapture();
            capture.writeSensorInventoryBlob(instrument, rsk, properties.getFileName());
            capture.buildSensorsFromBlobs(rsk, properties.getFileName());
        } catch (RuntimeException e) {
            LOG.error("Failed to capture integrated sensor inventory: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the data file before the events file. listFiles gives null only when the path cannot
     * be listed; an empty directory yields an empty array, the file lookups then give null, and
     * saveAppendableData just logs a warning.
     */
    private void processAppendableSchedule(File scheduleDirectory, Gen4DataParser parser) throws IOException, RBRFileException {
        if (scheduleDirectory == null || !scheduleDirectory.isDirectory()) {
            final String cannotProcess = "File %s is not a directory, cannot process this as a schedule.";
            throw new RBRFileException(String.format(cannotProcess, scheduleDirectory));
        }
        final File[] scheduleFiles = scheduleDirectory.listFiles();
        if (scheduleFiles == null) {
            final String dirEmpty = "Directory %s is empty, there is nothing to process.";
            throw new RBRFileException(String.format(dirEmpty, scheduleDirectory));
        }

        final String scheduleLabel = scheduleDirectory.getName();
        saveAppendableData(getDataFile(scheduleFiles), parser, scheduleLabel, DownloadDatasetType.DATA);
        saveAppendableData(getEventsFile(scheduleFiles), parser, scheduleLabel, DownloadDatasetType.EVENTS);
    }

    /**
     * Checks for cancel before parsing, parses the batch into the dataset given by
     * getDatasetIdToOpen, then advances progress by the summed chunk lengths and posts a progress
     * event.
     */
    private void processChunks(List<TypedDataChunk> chunks, Gen4DataParser parser,
                               String scheduleLabel, DownloadDatasetType type) throws RBRFileException {
        if (instrument.wasDownloadCanceled()) {
            throw new RBRFileException("Download process interrupted");
        }
        parser.processChunks(properties.getDatasetIdToOpen(), scheduleLabel, type, chunks);
        final int dataSize = chunks.stream().mapToInt(ChunkData::getDataLength).sum();
        progressCalculator.completeSteps(dataSize);
        LOG.info(String.format("%s - Progress: %d%%", file.getAbsoluteFile(), progressCalculator.getProgressPercent()));
        EventManager.async(new DownloadProgressUpdateEvent(this, instrument.getSerialID(),
                Messages.DatasetManagerPage_PROCESSING,
                progressCalculator.getProgressPercent(),
                progressCalculator.getEstimatedTimeRemaining()));
    }

    /**
     * Reads the file in buffer-sized pieces; each chunk gets a running index from 0 and its byte
     * offset from the file start. For example, with a 4096-byte buffer and a 10000-byte file read
     * in full buffers, chunks are 4096, 4096 and 1808 bytes at offsets 0, 4096 and 8192. A null
     * file is logged and skipped, so a missing file in a schedule is not an error.
     */
    private List<TypedDataChunk> processFile(File file, Gen4DataParser parser, String scheduleLabel,
                                             DownloadDatasetType type) throws IOException, RBRFileException {
        if (file == null) {
            LOG.warn(String.format("File is null for type %s for schedule %s.", type, scheduleLabel));
            return Collections.emptyList();
        }
        final List<TypedDataChunk> chunks = new ArrayList<>();
        try (final InputStream inputStream = new FileInputStream(file)) {
            int offset = 0;
            int index = 0;
            final int maxChunkSize = getMaxChunkSize(type, parser, scheduleLabel);
            final byte[] buffer = new byte[maxChunkSize];
            int readBytes;
            while ((readBytes = inputStream.read(buffer)) != -1) {
                if (instrument.wasDownloadCanceled()) {
                    throw new RBRFileException("Download process interrupted");
                }
                // A read may return fewer bytes than the buffer holds, so the copy is trimmed to
                // readBytes; the buffer itself is reused on the next read.
                final byte[] bytes = Arrays.copyOf(buffer, readBytes);
                final TypedDataChunk chunk =
                        new TypedDataChunk(properties.getFileName(), scheduleLabel, index,
                                offset, bytes, type);
                chunks.add(chunk);
                offset += readBytes;
                index++;
                // Chunks are saved before they are parsed, and the list is cleared after each
                // flush so no chunk is stored twice.
                if (isFirstDataChunk && type.isData()) {
                    parser.getRskFile().saveChunks(chunks);
                    processChunks(chunks, parser, scheduleLabel, type);
                    chunks.clear();
                    isFirstDataChunk = false;
                }
                if (chunks.size() >= BATCH_SIZE) {
                    parser.getRskFile().saveChunks(chunks);
                    processChunks(chunks, parser, scheduleLabel, type);
                    chunks.clear();
                }
            }
            // Flushes the last, partly filled batch once the end of the file is reached.
            if (!chunks.isEmpty()) {
                parser.getRskFile().saveChunks(chunks);
                processChunks(chunks, parser, scheduleLabel, type);
            }
        }
        return chunks;
    }

    private void processSchedule(File scheduleDirectory, Gen4DataParser parser) throws IOException, RBRFileException {
        if (scheduleDirectory == null || !scheduleDirectory.isDirectory()) {
            final String cannotProcess = "File %s is not a directory, cannot process this as a schedule.";
            throw new RBRFileException(String.format(cannotProcess, scheduleDirectory));
        }
        final File[] scheduleFiles = scheduleDirectory.listFiles();
        if (scheduleFiles == null) {
            final String dirEmpty = "Directory %s is empty, there is nothing to process.";
            throw new RBRFileException(String.format(dirEmpty, scheduleDirectory));
        }
        // The schedule directory's name is the label that ties its chunks to that schedule.
        final String scheduleLabel = scheduleDirectory.getName();
        final File eventsFile = getEventsFile(scheduleFiles);
        processFile(eventsFile, parser, scheduleLabel, DownloadDatasetType.EVENTS);
        final File dataFile = getDataFile(scheduleFiles);
        processFile(dataFile, parser, scheduleLabel, DownloadDatasetType.DATA);
    }

    /**
     * Like processFile but only stores chunks; the offset starts from getNumberOfDownloadBytes for
     * this label and type rather than zero, and the chunk file name has its extension stripped.
     * Progress is advanced and posted only for the final batch.
     */
    private void saveAppendableData(File file, Gen4DataParser parser, String scheduleLabel,
                                    DownloadDatasetType type) throws IOException, RBRFileException {
        if (file == null) {
            LOG.warn(String.format("File is null for type %s for schedule %s.", type, scheduleLabel));
            return;
        }
        final List<TypedDataChunk> chunks = new ArrayList<>();
        try (final InputStream inputStream = new FileInputStream(file)) {
            final int maxChunkSize = getMaxChunkSize(type, parser, scheduleLabel);
            final byte[] buffer = new byte[maxChunkSize];
            int offset = parser.getRskFile().getNumberOfDownloadBytes(1, scheduleLabel, type);
            int index = 0;
            int readBytes;
            while ((readBytes = inputStream.read(buffer)) != -1) {
                if (instrument.wasDownloadCanceled()) {
                    throw new RBRFileException("Download process interrupted");
                }
                final byte[] bytes = Arrays.copyOf(buffer, readBytes);
                final TypedDataChunk chunk =
                        new TypedDataChunk(FileUtilities.stripExtension(properties.getFileName()),
                                scheduleLabel, index, offset, bytes, type);
                chunks.add(chunk);
                offset += readBytes;
                index++;
                if (chunks.size() >= BATCH_SIZE) {
                    parser.getRskFile().saveChunks(chunks);
                    chunks.clear();
                }
            }
            if (!chunks.isEmpty()) {
                parser.getRskFile().saveChunks(chunks);
                final int dataSize = chunks.stream().mapToInt(ChunkData::getDataLength).sum();
                progressCalculator.completeSteps(dataSize);
                LOG.info(String.format("%s - Progress: %d%%", file.getAbsoluteFile(), progressCalculator.getProgressPercent()));
                EventManager.async(new DownloadProgressUpdateEvent(this, instrument.getSerialID(),
                        Messages.DatasetManagerPage_PROCESSING,
                        progressCalculator.getProgressPercent(),
                        progressCalculator.getEstimatedTimeRemaining()));
            }
        }
    }

    /**
     * Assigns the inherited rsk field and renames properties to the appendable file, so later
     * chunk names use that file's name. The dataset id is looked up by the file name without its
     * extension.
     */
    protected Gen4DataParser getAppendableParser() {
        rsk = RskFileManager.open(appendableFile.getPath());
        final int appendableDatasetId = rsk.getDatasetId(FileUtilities.stripExtension(appendableFile.getFile()));
        properties.setFileName(appendableFile.getFile());
        return Gen4DataParser.getParserForReProcessing(rsk, appendableDatasetId, properties, 1, rskLocation);
    }

    @Override
    protected Gen4DataParser getParser() throws RBRFileException {
        // With no appendable file the superclass builds the parser; otherwise the existing file is
        // reopened for reprocessing.
        final Gen4DataParser dataParser = (appendableFile == null) ? super.getParser() : getAppendableParser();
        if (properties.isTcal()) {
            this.tcalDataset = new RSKDataset();
            this.tcalDatabaseWriter = new L2DatabaseWriter();
            // Enables upload on the parser into the tcal dataset and writer created just above.
            dataParser.setUploadEnabled(tcalDatabaseWriter, tcalDataset);
        }
        return dataParser;
    }
}
