/*
 * Turns downloaded binary logger data into rows of an RskFile and writes header-derived metadata
 * into it, such as parameters, instrument, deployment, schedule, calibrations and events. As a
 * Runnable, it reprocesses the inherited dataset: it counts the stored chunks, picks a decoder for
 * the firmware family or EasyParse mode, and clears the dataset's data tables. It then feeds the
 * decoder either batched chunks or the EasyParse chunk routines, and stores tide, wave and drift
 * data before finishing. The static getProcessor picks a decoder for a live instrument and decides
 * which channel array, if any, is passed in.
 */
package com.jalrivio.ruskin.rsk;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.utils.ByteUtils;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.IRSKProcessRawData;
import com.jalrivio.ruskin.data.logger2.ProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.ProcessSkinnyCalibratedRSK;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.easyparse.IRSKEasyParseProcessRawData;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Event;
import com.jalrivio.ruskin.database.sqlite.datatypes.Power;
import com.jalrivio.ruskin.database.sqlite.datatypes.StreamSettings;
import com.jalrivio.ruskin.database.sqlite.datatypes.Threshold;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.firmware.FirmwareFamily;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalSolo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * NOTE: EasyParse Processing still uses BinaryProcessor with a override
 */
public class BinaryProcessor extends ProcessRawRSKData implements Runnable {

    private static final Logger LOG = Logger.getLogger(BinaryProcessor.class);

    /**
     * Total stored chunks for the dataset being reprocessed. It stays 0 until reprocessData counts
     * them, so hasMoreChunks is false before then.
     */
    private int numberOfChunks = 0;

    /**
     * One-based index of the last chunk consumed. It doubles as the cursor for the next read and
     * is also advanced by batched reads.
     */
    private int numberOfChunksRead = 0;

    /**
     * Byte length of the first chunk read singly. It is 0 until then, which forces a single-chunk
     * read.
     */
    private int readChunkSize = 0;

    private boolean isEasyParse;

    /**
     * Cached instrument id, where -1 means it has not yet been fetched from the file.
     */
    private int instrumentId = -1;

    /**
     * You should use {@link #getRskFile()} ONLY, this class is set by constructor ONLY
     */
    protected RskFile rskFile;

    /** Reader used to pass some data back to processor for optional processing */
    private RSKDBReader reader;

    /**
     * @param rskFile file the processed data is written to
     * @param properties
     * @param logger
     * @param loggerSubmodels
     */
    public BinaryProcessor(final RskFile rskFile,
                           int datasetId,
                           DownloadProperties properties,
                           int logger,
                           L2RuskinChannel[] loggerSubmodels,
                           String model,
                           boolean easyParse)
    {
        super(rskFile, properties, logger, loggerSubmodels, model);
        this.properties = properties;
        this.firmwareType = logger;
        this.model = model;
        // Channels are set up here only when an array is given and the superclass left channels
        // unset. Only channels flagged as measured raise the measured-channel count.
        if (loggerSubmodels != null && super.channels == null) {
            this.channels = Arrays.asList(loggerSubmodels);
            for (L2RuskinChannel channel : loggerSubmodels) {
                if (channel.isMeasured()) {
                    numberOfMeasuredChannels++;
                }
            }
        }
        isEasyParse = easyParse;
        // The inherited sqlManager and this class's rskFile refer to the same file object.
        sqlManager = rskFile;
        this.rskFile = rskFile;
    }

    /**
     * @param rskFile file the processed data is written to
     */
    public BinaryProcessor(final RskFile rskFile,
                           int datasetId,
                           DownloadProperties properties,
                           int logger,
                           String model,
                           boolean easyParse)
    {
        // Passes null submodels, so the constructor skips the channel setup.
        this(rskFile, datasetId, properties, logger, null, model, easyParse);
    }

    /**
     * Joins the data of the non-null chunks in list order into one chunk. That chunk takes the
     * index and offset of the last non-null entry. The read count grows by the full list size,
     * nulls included. An empty list yields empty data with index 0 and offset 0.
     */
    private ChunkData generateSingleChunk(List<ChunkData> chunks) {
        byte[] chunkDataArray = new byte[0];
        int chunkIndex = 0;
        int chunkOffset = 0;
        for (ChunkData chunkData : chunks) {
            if (chunkData == null) continue;
            chunkDataArray = ByteUtils.concatenate(chunkDataArray, chunkData.getData());
            chunkIndex = chunkData.getIndex();
            chunkOffset = chunkData.getOffset();
        }
        numberOfChunksRead += chunks.size();
        return new ChunkData(chunkIndex, chunkOffset, chunkDataArray);
    }

    /**
     * This method will try to read in a 'chunksize' worth of data. If a dataset contains a different chunk size data they may
     * be more chunks needed to be read in
     * 
     * @param chunksize
     * @param datasetId
     * @return
     */
    private ChunkData getNextChunk(final int chunksize, int datasetId) {
        ChunkData chunk;

        if (!hasMoreChunks()) {
            return null;
        }
        // Once a chunk size is known and it is below the requested size, several stored chunks are
        // fetched at once, starting after the last one read, and merged. Example: with 4096-byte
        // chunks and 68000 requested, 68000/4096 = 16, so chunks 2 to 17 become one 65536-byte
        // chunk. If stored chunks are as large as the request, every call reads just one chunk.
        if (readChunkSize != 0 && readChunkSize < chunksize) {
            return generateSingleChunk(getRskFile().selectDownloadDataChunks(datasetId,
                                                                             numberOfChunksRead + 1,
                                                                             chunksize / readChunkSize));
        }
        // Pre-increment, because the counter holds the last index read. The first call reads chunk
        // 1. If that chunk is null, readChunkSize stays 0 and the next call again reads a single
        // chunk.
        chunk = getRskFile().selectDownloadDataChunk(datasetId, ++numberOfChunksRead);
        if (chunk != null) {
            readChunkSize = chunk.getData().length;
        }

        return chunk;
    }

    public RskFile getRskFile() {
        return rskFile;
    }

    /**
     * @param did
     * @return
     */
    private BinaryProcessor getProcessor(final RSKDataset did) {
        // The decoder gets fresh DownloadProperties holding only the dataset's plain file name and
        // full path.
        DownloadProperties props = new DownloadProperties();
        props.setFileName(did.getFilenamePlain());
        props.setFilePath(did.getFileFullPath());
        // EasyParse mode takes precedence over the firmware family and always gets the skinny
        // EasyParse decoder.
        if (isEasyParse) {
            return new EasyParseSkinnyProcessor(getRskFile(),
                                                did.getId(),
                                                props,
                                                did.getFirmwareType().getTypeInteger(),
                                                did.getChannels().toArray(new L2RuskinChannel[did.getChannels().size()]),
                                                did.getLoggerModel());
        }
        // LOGGER3 and UNKNOWN both map to RawProcessor. SOLO_2 and SOLO each have their own
        // decoder. Each branch passes the dataset's channels as an array.
        switch (FirmwareFamily.getFamily(did.getFirmwareType())) {
            case LOGGER3:
                return new RawProcessor(getRskFile(),
                                        did.getId(),
                                        props,
                                        did.getFirmwareType().getTypeInteger(),
                                        did.getChannels().toArray(new L2RuskinChannel[did.getChannelCount()]),
                                        did.getLoggerModel());
            case SOLO_2:
                return new Solo2RawProcessor(getRskFile(),
                                             did.getId(),
                                             props,
                                             did.getFirmwareType().getTypeInteger(),
                                             did.getChannels().toArray(new L2RuskinChannel[did.getChannelCount()]),
                                             did.getLoggerModel());
            case SOLO:
                return new SoloRawProcessor(getRskFile(),
                                            did.getId(),
                                            props,
                                            did.getFirmwareType().getTypeInteger(),
                                            did.getChannels().toArray(new L2RuskinChannel[did.getChannelCount()]),
                                            did.getLoggerModel());
            case UNKNOWN:
                return new RawProcessor(getRskFile(),
                                        did.getId(),
                                        props,
                                        did.getFirmwareType().getTypeInteger(),
                                        did.getChannels().toArray(new L2RuskinChannel[did.getChannelCount()]),
                                        did.getLoggerModel());
        }
        // Reached only when the family matches none of the four cases.
        throw new MatchException(null, null);
    }

    private boolean hasMoreChunks() {

        // True while fewer chunks have been consumed than were counted.
        if (numberOfChunksRead < numberOfChunks) return true;
        return false;
    }

    @Override
    public void run() {
        try {
            LOG.debug("Starting reprocessing thread");
            // Works on the inherited dataset field, so that field must be set before run is
            // called.
            reprocessData(dataset);
        } catch (Exception e) {
            // Any exception is logged and not rethrown, so the thread ends quietly and callers see
            // no failure.
            LOG.error(e.getMessage(), e);
        } finally {
            LOG.debug("Reprocessing thread stopping");
        }

    }

    /**
     * The order matters. The chunk count and sample count are set first, the decoder is
     * configured, and old rows are cleared. Events and data are then written, followed by tide,
     * wave and drift data, and finish runs last.
     */
    private void reprocessData(RSKDataset rskDataset) {

        long start = System.currentTimeMillis();
        // Kept in a field because the event and data steps and the drift step all use this reader.
        reader = rskDataset.getDataReader();

        // Sets the loop bound that hasMoreChunks and processDataChunks compare against.
        numberOfChunks = getRskFile().countDownloadedDataChunks(rskDataset.getId());
        // The sample count is queried from the file only when none was set beforehand.
        if (this.numberOfSamples == 0) {
            this.numberOfSamples = getRskFile().countSampleData(rskDataset.getId());
        }
        BinaryProcessor decoder = getProcessor(rskDataset);
        decoder.setDataset(rskDataset);
        decoder.setNumberOfSamples(numberOfSamples);
        decoder.onlyWriteData(true);

        // The dataset's data tables are cleared before the decoder writes, so rows from an earlier
        // pass are not kept alongside the new ones.
        getRskFile().clearDataTables(rskDataset.getId());

        // In EasyParse mode, events are processed before the data when the dataset has wave data,
        // and after the data otherwise. The checks at this point and after processDataChunks are
        // mutually exclusive, so events run exactly once.
        if (isEasyParse && rskDataset.hasWaveData()) {
            processEventChunks(decoder);
        }
        processDataChunks(rskDataset.getId(), decoder);

        if (isEasyParse && !rskDataset.hasWaveData()) {
            processEventChunks(decoder);
        }
        // Tide and wave results are stored only for the WAVE and TIDE sampling modes.
        if (rskDataset.getSamplingMode().equals(SamplingMode.WAVE) || rskDataset.getSamplingMode().equals(SamplingMode.TIDE)) {
            reader.storeTideAndWaveData();
        }
        reader.addDriftDataToFile(rskDataset.getId());

        getRskFile().removeDBInfo(DBType.PROCESSING.getName());

        // finish is called on the decoder only after all data, derived data and DB-info cleanup
        // are done.
        decoder.finish();

        LOG.info(String.format("Reprocess Data took %d milliseconds", System.currentTimeMillis() - start));

    }

    private void processEventChunks(IRSKProcessRawData decoder) {
        // A no-op outside EasyParse mode. In that mode the decoder must implement
        // IRSKEasyParseProcessRawData, which getProcessor ensures by returning the EasyParse
        // decoder.
        if (!isEasyParse) return;
        ProcessSkinnyCalibratedRSK.processEventChunks(dataset.getId(), getRskFile(), reader, (IRSKEasyParseProcessRawData)decoder);
    }

    private void processDataChunks(int datasetId, BinaryProcessor decoder) {

        if (isEasyParse) {
            // EasyParse data is read through its own chunk routine, using the dataset field's id
            // rather than the datasetId argument.
            ProcessSkinnyCalibratedRSK.processDataChunks(dataset.getId(),
                                                         getRskFile(),
                                                         reader,
                                                         (IRSKEasyParseProcessRawData)decoder);
            return;
        }
        while (hasMoreChunks()) {
            // 68000 is the target batch size in bytes, which getNextChunk reaches by merging
            // smaller stored chunks.
            ChunkData chunkData = getNextChunk(68000, datasetId);
            if (chunkData != null) {
                // The last-chunk flag is true once the read count equals the total. Null chunks
                // are skipped, but the count has already advanced past them.
                decoder.processChunk(datasetId, chunkData, numberOfChunksRead == numberOfChunks);
                LOG.debug("Processed " + numberOfChunksRead + "/" + numberOfChunks + " [size: " + chunkData.getData().length + "]");
            }
        }
        decoder.processLeftovers();
        // After the leftovers are flushed, an empty chunk with index -1, flagged as last, is
        // passed to the decoder. Its offset is the current read count. Example: with 10 chunks the
        // offset is 10, and the count becomes 11 afterwards.
        decoder.processChunk(datasetId, new ChunkData(-1, numberOfChunksRead++, new byte[0]), true);

    }

    public static BinaryProcessor getProcessor(int datasetId,
                                               ICoreInstrument logger,
                                               DownloadProperties props,
                                               RskFile rskFile)
    {
        BinaryProcessor processor = null;
        if (logger instanceof PhysicalSolo) {// this check has to happen first
            processor = new SoloRawProcessor(rskFile,
                                             datasetId,
                                             props,
                                             logger.getFirmwareType().getTypeInteger(),
                                             logger.getDescription().getMeasuredChannels(),
                                             logger.getModel());
        } else if (logger.getFirmwareType().equals(FirmwareType.L2)
                && logger.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.700")))
        {
            // L2 firmware older than version 10.700 gets only the measured channels.
            processor = new RawProcessor(rskFile,
                                         datasetId,
                                         props,
                                         logger.getFirmwareType().getTypeInteger(),
                                         logger.getDescription().getMeasuredChannels(),
                                         logger.getModel());
        } else if (RuntimeOptions.isCalibration()) {
            // In calibration mode all channels are passed, not just the measured ones.
            processor = new RawProcessor(rskFile,
                                         datasetId,
                                         props,
                                         logger.getFirmwareType().getTypeInteger(),
                                         logger.getDescription().getChannels(),
                                         logger.getModel());
        } else {
            // With null channels the constructor skips its channel setup.
            processor = new RawProcessor(rskFile,
                                         datasetId,
                                         props,
                                         logger.getFirmwareType().getTypeInteger(),
                                         null,
                                         logger.getModel());
        }
        return processor;
    }

    @Override
    public void setSizeOfDownload(long bytes) {
        // Only stores the byte count in the inherited field.
        sizeOfDownload = bytes;
    }

    public void processChunk(int dsid, TypedDataChunk chunk, long dataSize) {
        // The base class always throws here, so this overload works only in a subclass that
        // overrides it.
        throw new RskFileException("EasyParse processor method called in base BinaryProcessor");
    }

    @Override
    protected void writePreferencesToDB(int datasetId, L2Parameters parameters) {

        // Parameters pass through getOffSetParameters before being converted to their SQL form.
        rskFile.insertParameters(datasetId, getOffSetParameters(parameters).toSQLParameters());

    }

    @Override
    protected void writeValveParametersToDB(IHeaderParser header) {
        // A valve row is written only when the header reports a valve.
        if (header.getValve().hasValve()) {
            rskFile.insertValve(header.getValve());
        }
    }

    @Override
    protected void writeUVAntifoulingParametersToDB(IHeaderParser header, int datasetId) {
        // UV antifouling parameters are written only when the header reports them.
        if (header.getUVAntifoulingParameters().hasUVAntifouling()) {
            rskFile.insertUVAntifoulingParameters(datasetId, header.getUVAntifoulingParameters());
        }
    }

    @Override
    protected int writeInstrumentToDB(int datasetId, IHeaderParser header, String model, int type) {
        // Returns the instrument id that the file assigns when it initializes the instrument built
        // from the header.
        return rskFile.initializeInstrument(datasetId, getInstrumentFromHeader(header, model, type));
    }

    @Override
    public int writeDeploymentToDB(int datasetId, IHeaderParser ruskinFile, DownloadProperties props) {

        // Returns the deployment id reported by the file's update.
        int deploymentId = getRskFile().updateDeployment(getDeployment(datasetId, ruskinFile, props));
        return deploymentId;
    }

    @Override
    protected void writeEpochToDB(int datasetId, long loggingStartTime, long loggingEndTime) {
        rskFile.insertEpoch(datasetId, loggingStartTime, loggingEndTime);
    }

    @Override
    protected void writeScheduleToDB(int datasetId, int instrumentID, Schedule schedule) {
        rskFile.insertSchedule(datasetId, instrumentID, schedule);
    }

    @Override
    protected void writePowerToDB(Power power) {
        this.rskFile.savePower(power);

    }

    @Override
    protected void writeRuskinVersionToDB(int datasetId) {
        // Stores the Ruskin.version system property, which is null when that property is unset.
        this.rskFile.saveRuskinVersion(datasetId, System.getProperty("Ruskin.version"));
    }

    @Override
    protected void writeThresholdingToDB(int datasetId, Threshold thresholding) {
        this.rskFile.saveThresholding(datasetId, thresholding);

    }

    @Override
    protected void writeStreamSettingsToDB(StreamSettings settings) {
        this.rskFile.saveStreamSettings(settings);
    }

    @Override
    protected void writeUtcOffsetToDB(IHeaderParser header) {
        // reads the offset from the inherited header parser, not the argument
        rskFile.setOffsetFromUTC(headerParser.getParameters().getOffsetFromUTC());
    }

    @Override
    protected Deployment getDeployment(int did, IHeaderParser header, DownloadProperties props) {
        // The deployment id and dataset id are both set to did. The firmware type comes from the
        // constructor's logger argument, download time, status and drift come from props, and the
        // rest comes from the header.
        Deployment dep = new Deployment();
        dep.setInstrumentSerial(header.getSerial());
        dep.setInstrumentFirmwareType(firmwareType);
        dep.setTimeOfDownload(props.getTimeOfDownload());
        dep.setInstrumentStatus(props.getLoggerStatus());
        dep.setInstrumentTimeDrift(props.getLoggerTimeDrift());
        dep.setInstrumentFirmwareVersion(header.getFirmwareVersion());
        dep.setDataFormat(header.getDataFormat());
        dep.setInitialStatus(header.getInitialStatus());
        dep.setId(did);
        dep.setDatasetId(did);

        return dep;
    }

    @Override
    protected int insertChannel(Channel dbChannel) {
        return rskFile.insertChannel(dbChannel);
    }

    @Override
    protected void insertInstrumentChannel(int datasetId, int instrumentId, int cid, Channel model) {
        // Uses the cached id from getInstrumentId rather than the instrumentId argument.
        rskFile.insertInstrumentChannel(datasetId, getInstrumentId(), cid, model);
    }

    private int getInstrumentId() {
        // Fetched from the file on first use and reused afterwards. Later changes to the
        // instrument in the file are not picked up.
        if (instrumentId < 0) {
            instrumentId = rskFile.getInstrumentId();
        }
        return instrumentId;
    }

    @Override
    protected int insertCalibration(int instrumentId, Calibration c) {
        return rskFile.insertCalibration(instrumentId, c);
    }

    @Override
    protected void insertDeploymentCalibration(int datasetId, int sid, int cid, int calid) {
        rskFile.insertDeploymentCalibration(datasetId, sid, cid, calid);
    }

    @Override
    protected void writeParosCalibrationToDB(int datasetId, IHeaderParser headerParser) {
        rskFile.insertParosCalibration(datasetId, headerParser.getParosCalibrations(), headerParser.getSerial());
    }

    /**
     * @param datasetId
     * @param events
     */
    @Override
    protected void writeEventsToDB(int datasetId, List<IL2Event> events) {
        // Returns at once for an empty list, so no timing or log entry is produced.
        if (events.isEmpty()) {
            return;
        }

        // The inherited timer measures conversion and insertion separately, and each step is
        // logged with its own elapsed time.
        timer.start();
        List<Event> sqlEvents = events.stream().map(IL2Event::convert).collect(Collectors.toList());
        timer.stop();
        LOG.trace("Processed " + sqlEvents.size() + " events[" + timer.getElapsedMillis() + "ms]");

        timer.start();
        rskFile.insertEvents(datasetId, sqlEvents);
        timer.stop();
        LOG.trace("Wrote " + sqlEvents.size() + " events[" + timer.getElapsedMillis() + "ms]");
        // Clears the caller's list after insertion, so the same events are not written twice. The
        // list must support clear.
        events.clear();
    }

}
