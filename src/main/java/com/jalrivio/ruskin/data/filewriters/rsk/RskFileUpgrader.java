/*
 * Copies the dataset of an existing RSK database into a newly created RSK file on a background
 * thread. When the copy is done, it swaps the open dataset for the new file on the UI thread. run
 * opens the old database, counts its samples and download chunks, creates the new database with
 * its header, and builds a data processor. performUpgrade then copies each raw chunk, feeds it to
 * the processor, and migrates annotations, calibrations and parameters. Progress is exposed
 * through currentChunk and timeRemaining, and cancel sets a flag that is checked before each chunk
 * and again after the chunk loop.
 */
package com.jalrivio.ruskin.data.filewriters.rsk;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.instrument.data.DataProcessorFactory;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.IRSKProcessRawData;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.CalibrationFileManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.calibration.CalibrationSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.DbDeployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * Upgrades an existing RSK file to a new RSK file in a background thread
 */
public class RskFileUpgrader extends Thread {

    /**
     * Default logger
     */
    private static final Logger LOG = Logger.getLogger(RskFileUpgrader.class);
    /**
     * Dataset id passed to most reads and writes on both databases; calculateNumberOfSamples and
     * writePreferencesToDB use oldDataset.getId() instead.
     */
    private static final int DATASET_ID = 1;
    /**
     * saveChunk loops while its attempt counter is below this value and starts the counter at 1,
     * so a chunk gets at most two save calls, and a returned value of 3 or more means the write
     * failed.
     */
    private static final int WRITE_TRY_COUNT = 3;

    /**
     * Region types that writeAnnotationsToDB skips; the number of remaining types also sets the
     * annotation time estimate.
     */
    private static final EnumSet<RegionType> EXCLUDED_MIGRATION_REGION_TYPES = EnumSet.of(
            RegionType.CAL, RegionType.CALINFO, RegionType.CAST, RegionType.EXPORT, RegionType.PLATEAU,
            RegionType.MENSORSTABLE, RegionType.MENSORVENT, RegionType.MENSORCONTROL, RegionType.MENSORPATM,
            RegionType.MENSORPIPEOFF, RegionType.MENSORPROGRAM, RegionType.DEADWEIGHTSTABLE, RegionType.DEADWEIGHTPROGRAM,
            RegionType.PCALDEEPCOLD, RegionType.PCALDEEPWARM, RegionType.TCALSTABLE, RegionType.ERROR,
            RegionType.EVENT, RegionType.TIMESTAMP
    );

    /**
     * Built by setDownloadProperties and handed to the data processor factory.
     */
    protected DownloadProperties properties;
    /**
     * The last path component of location, set in setDownloadProperties.
     */
    protected String fileName;
    protected String location;
    /**
     * Opened in initialize from the old dataset's file path.
     */
    protected RskFile oldSQLManager = null;
    /**
     * Created in writeToRsk and set to null when the chunk loop ends with the cancel flag set.
     */
    protected RskFile newSQLManager = null;
    /**
     * Set by calculateNumberOfSamples and passed to the data processor before any chunk is
     * processed.
     */
    protected Long numberOfSamples;
    /**
     * Upper bound of the 1-based chunk loop in writeDownloadData.
     */
    protected int numberOfChunks;
    /**
     * 1-based index of the chunk being copied; after the loop it keeps the last index reached.
     */
    protected int currentChunk = 1;
    /**
     * Set by cancel, both from outside and internally on unrecoverable errors.
     */
    protected boolean isCancelled = false;
    /**
     * Instrument serial from the old deployment, used to look up the instrument when calibrations
     * are migrated.
     */
    private int serialId = 0;
    protected Deployment deployment;
    /**
     * Estimate in milliseconds: derived from the chunk rate during the copy, then reset and
     * lowered during annotation migration.
     */
    protected long timeRemaining = 0;
    protected RSKDataset oldDataset;

    /**
     * @param location path of the upgraded RSK file; the file name is taken
     * from it.
     * @param oldDataset dataset to upgrade
     */
    public RskFileUpgrader(String location, RSKDataset oldDataset) {
        // Names the thread after the target path.
        super(location);
        this.oldDataset = oldDataset;
        this.location = location;
    }

    public void cancel() {
        // Sets the flag only: a running chunk finishes, and the loop stops at the next check.
        isCancelled = true;
    }

    public int getCurrentChunkNumber() {
        return currentChunk;
    }

    public long getTimeRemaining() {
        return timeRemaining;
    }

    /**
     * Delegates to writeHeaderToDB.
     */
    private void parseHeaderInfo() {
        writeHeaderToDB();
    }

    /**
     * Main method for invoking thread
     */
    @Override
    public void run() {
        // A cancel before the thread runs leaves both databases unopened.
        if (isCancelled()) {
            return;
        }
        // Must come before getDataProcessor, because the factory is given newSQLManager and
        // properties, which are both set here.
        initialize(oldDataset.getFileFullPath());
        IRSKProcessRawData dataProcessor = getDataProcessor(DATASET_ID, this.oldDataset.getFirmwareType());
        // Null only when the factory threw IllegalArgumentException; getDataProcessor has already
        // cancelled and warned the user.
        if (Objects.isNull(dataProcessor)) {
            return;
        }
        dataProcessor.setNumberOfSamples(numberOfSamples);
        performUpgrade(DATASET_ID, dataProcessor);
    }


    /**
     * Writes the deployment header and dataset info to the new database.
     */
    private void writeHeaderToDB() {
        // The deployment row with an epoch range is written only for schema 3.0.0 or later.
        if (!this.newSQLManager.getSchemaVersion().isEarlierThan(DBVersion.V_3_0_0)) {
            List<Long> epoch = this.oldSQLManager.selectEpochs(DATASET_ID);
            // Epochs [a, b] give a..b; a single epoch gives a..MAXIMUM_RANGE, and none gives
            // MINIMUM_RANGE..MAXIMUM_RANGE.
            long startTime = epoch.size() > 0 ? epoch.get(0) : TimeUtils.MINIMUM_RANGE;
            long endTime = epoch.size() > 1 ? epoch.get(1) : TimeUtils.MAXIMUM_RANGE;

            DbDeployment dbDeployment = new DbDeployment(fileName, this.oldSQLManager.retrieveDatasetComment(DATASET_ID), startTime, endTime);
            this.newSQLManager.saveDeployment(dbDeployment);
        }
        // Runs for every schema version, using the deployment read in setDownloadProperties.
        this.newSQLManager.initializeDataset(fileName);
        this.newSQLManager.updateDeployment(deployment);
        this.newSQLManager.insertDBInfo(DBType.FULL.getName());
    }

    /**
     * Migrates the dataset parameters to the new database.
     */
    private void writePreferencesToDB() {
        L2Parameters parameters = this.oldDataset.getParameters();
        LOG.info("Migrating parameters.");
        // Parameters are stored under the old dataset's own id rather than DATASET_ID.
        this.newSQLManager.insertParameters(this.oldDataset.getId(), parameters.toSQLParameters());
    }

    /**
     * Writes data to the sqlite file.
     */
    private void writeToRsk() {
        // Must run first: it sets fileName, deployment and properties, which the open call and the
        // header use.
        setDownloadProperties(); //Gather data to make header

        //Choose the channels to insert into the .rsk dataset
        //Status-transient channels are skipped
        int[] channelindices = this.oldDataset.getChannels().stream()
                .filter(Predicate.not(L2RuskinChannel::isStatusTransient))
                .mapToInt(L2RuskinChannel::getIndex)
                .toArray();

        //Open the database
        this.newSQLManager = SQLiteDatasetManager.openNewDatabaseForDownload(this.location, fileName, channelindices);
        // Copies the dataset comment; writeHeaderToDB reads the same comment again for the
        // deployment row on newer schemas.
        this.newSQLManager.updateDeploymentComment(DATASET_ID, this.oldSQLManager.retrieveDatasetComment(DATASET_ID));
        parseHeaderInfo(); //create a header and put it into the sqlite _DATABASE.
    }

    private void addPcalSource(CalibrationFileManager calibrationFileManager) {
        // The pcalsource table is optional in old files, so its absence is not an error.
        if (this.oldSQLManager.tableExists("pcalsource")) {
            calibrationFileManager.addPcalSources(this.oldSQLManager.getPcalSources());
        }
    }

    private void calculateNumberOfChunks() {
        // Counts the download parts of the old deployment, which gives the number of chunks to
        // copy.
        this.numberOfChunks = this.oldSQLManager.countNumberOfDownloadParts(this.oldSQLManager.getDeploymentID());
    }

    private void calculateNumberOfSamples() {
        // The stored count can be null, in which case the sample rows are counted directly.
        this.numberOfSamples = this.oldSQLManager.selectDatasetSampleCount(this.oldDataset.getId());

        // no stored sample count, so count the samples instead
        if (numberOfSamples == null) {
            this.numberOfSamples = this.oldSQLManager.countSampleData(DATASET_ID);
        }

        // For files before 1.6.2 recorded in WAVE mode, the count is divided by bursts × measured
        // channels; for example, 12000 / (100 × 4) = 30, using integer division.
        if (this.oldDataset.getDBVersion().isEarlierThan(DBVersion.V_1_6_2)) {
            if (this.oldDataset.getSamplingMode().equals(SamplingMode.WAVE)) {
                numberOfSamples = numberOfSamples / (this.oldDataset.getBurstingCount() * this.oldDataset.getMeasuredChannelCount());
            }
        }
    }

    private void closeOldOpenNew(RSKDataset old, String newPath) {
        // Queued on the SWT UI thread and returns at once; the old dataset is removed from the
        // registry before the new file opens, and any exception is logged and rethrown on the UI
        // thread, not on this one.
        Display.getDefault().asyncExec(() -> {
            LoadFileAction action = new LoadFileAction();
            try {
                DatasetRegistry.remove(old);
                action.openFileAsync(newPath, true);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        });

    }

    private void discontinueChunkProcessing(int datasetId, int chunkIndex, IRSKProcessRawData dataProcessor) {
        // An empty ChunkData flagged as the last chunk lets the processor finish before the
        // upgrade is cancelled and the user is warned.
        dataProcessor.processChunk(datasetId, new ChunkData(-1, 0, new byte[0]), true);
        LOG.fatal("This RSK file contains too many data inconsistancies to fix automatically. CAUSE: Missing Chunk index = " + chunkIndex);
        cancel();
        displayErrorMessage("This RSK file contains too many data inconsistancies to fix automatically. Please contact RBR.");
    }

    private void displayErrorMessage(String message) {
        UserNotification.warn(Messages.RTextFileWriter_WARNING_TITLE, message);
    }

    private TypedDataChunk getChunk(ChunkData oldChunk) {
        return new TypedDataChunk(fileName, "default", oldChunk, DownloadDatasetType.DATA);
    }

    private IRSKProcessRawData getDataProcessor(int datasetId, FirmwareType firmwareType) {
        try {
            // An IllegalArgumentException from the factory cancels the upgrade, warns the user,
            // and yields null, which stops run.
            return DataProcessorFactory.getDataProcessor(newSQLManager, oldDataset, properties, firmwareType, this.oldDataset.getLoggerModel());
        } catch (IllegalArgumentException e) {
            cancel();
            displayErrorMessage("This file is not upgradable.");
        }
        return null;
    }

    private void initialize(String filepath) {
        LOG.info(String.format("Starting to upgrade RSK file: %s", filepath));
        // Only the old database is opened here; the new one is created later in writeToRsk.
        this.oldSQLManager = SQLiteDatasetManager.openExistingDatabaseForDataset(filepath);

        // Both counts come from the old database and must be set before the chunk loop and
        // setNumberOfSamples.
        calculateNumberOfSamples();
        calculateNumberOfChunks();

        //Create the new RSK file and write its header
        writeToRsk();
    }

    private void insertCalibrationReferenceData(CalibrationFileManager calibrationFileManager) {
        // Each source is re-added to the new file, and its reference data is stored under the id
        // returned for that new source, not under the old id.
        List<CalibrationSource> calSources = this.oldSQLManager.getCalibrationFileManager().getCalibrationSources();
        calSources.forEach(cs -> {
            int sourceID = calibrationFileManager.addCalibrationSource(cs.getSource(), cs.getChannelId());
            List<ReferenceData> data = this.oldSQLManager.getCalibrationFileManager()
                    .getCalibrationReferenceData(cs);
            this.newSQLManager.getCalibrationFileManager().addCalibrationReferenceData(data, sourceID);
        });
    }

    private void insertCalibrations(int instrumentId, CalibrationFileManager calibrationFileManager) {
        // Only calibrations matching the old dataset's logger serial are migrated.
        List<Calibration> calibrations = this.oldSQLManager.selectCalibrations(this.oldDataset.getLoggerSerial());
        LOG.info("Migrating " + calibrations.size() + " calibrations.");
        calibrations.forEach(c -> {
            calibrationFileManager.insertCalibration(instrumentId, c);
        });
    }

    private void removeDownloadFile(String filePath) {
        File file = new File(filePath);
        // Logs an error both when deletion fails and when no file exists.
        if (file.exists() && file.delete()) {
            LOG.info("Successully removed partial file");
        } else {
            LOG.error("Failed to remove partial file");
        }
    }

    private int saveChunk(int datasetId, TypedDataChunk chunk) {
        // Traces: a first save that succeeds returns 1; a failed save followed by finding the
        // chunk already stored returns 0; two failed saves with no stored chunk return 3.
        int attempt = 1;
        while (attempt < WRITE_TRY_COUNT) {
            if (this.newSQLManager.saveChunk(chunk)) {
                break;
            }
            attempt++;

            //confirm the chunk does not exist
            ChunkData existingChunk = this.newSQLManager.selectDownloadDataChunk(datasetId, chunk.getIndex());
            if (existingChunk == null) {
                continue;
            }
            // A failed save whose chunk is found afterwards counts as success, and 0 keeps the
            // result below WRITE_TRY_COUNT.
            attempt = 0; // The chunk exists, there was no fail
            break;
        }
        return attempt;
    }

    private void setChunkOffset(int datasetId, int chunkIndex, ChunkData oldChunk) {
        // Set offset if not done already
        if (oldChunk.getOffset() == -1) {
            if (chunkIndex == 1) {
                oldChunk.setOffset(0);
            } else {
                ChunkData previousChunk = null;
                int count = 1;
                // Walks back to the nearest earlier chunk already saved in the new file; for
                // example, if chunk 4 is missing and chunk 3 has offset 2048 and 1024 bytes, chunk
                // 5 gets offset 3072.
                while (previousChunk == null && count <= (chunkIndex - 1)) {
                    previousChunk = this.newSQLManager.selectDownloadDataChunk(datasetId, (chunkIndex - count));
                    count++;
                }

                // Falls back to 0 when no earlier chunk was saved.
                oldChunk.setOffset(previousChunk == null ? 0 : previousChunk.getOffset() + previousChunk.getData().length);
            }
        }
    }

    /**
     * Set values for FIle Name, properties header, location and time of
     * download
     */
    private void setDownloadProperties() {
        // location must contain the platform separator, or substring(0, -1) throws;
        // "/data/a/x.rsk" gives dir "/data/a" and fileName "x.rsk".
        String dir = this.location.substring(0, this.location.lastIndexOf(System.getProperty("file.separator")));

        this.fileName = this.location.replace((dir + System.getProperty("file.separator")), "");
        this.deployment = this.oldSQLManager.selectDeploymentAndInstrument(DATASET_ID);
        this.serialId = this.deployment.getInstrumentSerial();

        properties = new DownloadProperties();
        properties.setFileName(fileName);
        properties.setFilePath(this.location);

        properties.setTimeOfDownload(this.deployment.getTimeOfDownload());
        // A null drift becomes 0, and a null status becomes the UNKNOWN logger string.
        properties.setLoggerTimeDrift(this.deployment.getLoggerTimeDrift() == null ? 0L : this.deployment.getLoggerTimeDrift().longValue());
        properties.setLoggerStatus(this.deployment.getLoggerStatus() == null ? L2State.UNKNOWN.getLoggerString() : this.deployment.getLoggerStatus());
    }

    private void setProfileAnnotations(int datasetId, RegionType type, Region region) {
        // Only PROFILE regions are linked to casts: each cast within the profile's start..end
        // becomes its down cast if its type is "DOWN", otherwise its up cast, and each cast gets a
        // back-reference to the profile.
        if (type == RegionType.PROFILE) {
            ProfileRegion profile = (ProfileRegion) region;
            List<CastRegion> casts = this.oldDataset.retrieveCastRegions(datasetId, profile.getStart(), profile.getEnd());
            casts.stream().forEach(c -> {
                if ("DOWN".equals(c.getCastType())) {
                    profile.setDownCast(c);
                } else {
                    profile.setUpCast(c);
                }
                c.setProfile(profile);
            });
        }
    }

    private void updateRemainingTime(long start, int chunkIndex, int dataLength) {
        long now = System.currentTimeMillis();
        // Average milliseconds per chunk times the chunks left; for example, 10000 ms after 4 of
        // 20 chunks gives 2500 × 16 = 40000 ms. chunkIndex starts at 1, so the division is never
        // by zero.
        long timePerChunk = (now - start) / chunkIndex;
        timeRemaining = timePerChunk * (numberOfChunks - chunkIndex);
        LOG.info("RSK upgrade processed " + chunkIndex + "/" + numberOfChunks + " chunks [size: " + dataLength + "], [avgTime: " + timePerChunk + " ms]");
    }

    private void writeAnnotationTypeToDB(int datasetId, RegionType type) {
        try {
            // A failure in one type is logged and that type is skipped, so the other types still
            // migrate.
            List<Region> regions = this.oldDataset.getRegionsByType(datasetId, type);

            regions.stream()
                    .filter(r -> !r.getDescription().contains("Instrument-generated"))
                    .forEach(r -> {
                        setProfileAnnotations(datasetId, type, r);
                        this.newSQLManager.insertRegion(datasetId, r);
                    });
        } catch (Exception e) {
            LOG.error("Failed to migrate RegionType: " + type, e);
        }
        // Lowers the 1000 ms per type set in writeAnnotationsToDB by 500, whether or not the type
        // migrated.
        timeRemaining -= 500;
    }

    private void writeCalibrationsToDB(int datasetId) {
        // Copies the instrument row selected by serial; the id returned in the new file keys the
        // calibrations inserted below.
        int instrumentId = this.newSQLManager.initializeInstrument(datasetId, this.oldSQLManager.selectInstrument(this.serialId));
        CalibrationFileManager calibrationFileManager = this.newSQLManager.getCalibrationFileManager();
        // Empties the new file's calibrations so that only the migrated ones remain.
        calibrationFileManager.clearCalibrations();

        insertCalibrations(instrumentId, calibrationFileManager);
        addPcalSource(calibrationFileManager);
        insertCalibrationReferenceData(calibrationFileManager);
    }

    private void writeDownloadData(int datasetId, IRSKProcessRawData dataProcessor) {

        // Start time for the per-chunk rate used by updateRemainingTime.
        long start = System.currentTimeMillis();
        for (int i = 1; i <= this.numberOfChunks; i++) {
            this.currentChunk = i;

            if (isCancelled()) {
                break;
            }

            // GET THE OLD CHUNK
            ChunkData oldChunk = this.oldSQLManager.selectDownloadDataChunk(datasetId, i);
            // A missing first chunk cancels without a user message; a missing last chunk ends
            // processing through discontinueChunkProcessing; any other missing chunk is logged and
            // skipped, and the next chunk's offset then comes from the nearest saved chunk.
            if (oldChunk == null) {
                if (i == 1) {
                    LOG.fatal("We are missing the first chunk. We can't do anything with this file");
                    cancel();
                    return;
                }
                if (i >= this.numberOfChunks) {
                    discontinueChunkProcessing(datasetId, i, dataProcessor);
                    break;
                } else {
                    LOG.warn(String.format("Missing chunk %d", i));
                    continue;
                }
            }
            setChunkOffset(datasetId, i, oldChunk);

            // WRITE THE OLD CHUNK TO THE NEW SQLITE FILE
            TypedDataChunk chunk = getChunk(oldChunk);
            // Offsets must be set before saving, since setChunkOffset reads earlier chunks back
            // from the new file.
            int attempt = saveChunk(datasetId, chunk);
            // A failed write deletes the partial file, warns the user and cancels.
            if (attempt >= WRITE_TRY_COUNT) {
                LOG.error("Failed to write downloaded chunk " + chunk.getIndex() + " to RSK file");
                removeDownloadFile(this.location);
                displayErrorMessage("Failed to write downloaded chunk to RSK file");
                cancel();
                return;
            }

            // PROCESS THE CHUNK
            dataProcessor.processChunk(datasetId, chunk, i == this.numberOfChunks);
            updateRemainingTime(start, i, chunk.getData().length);
        }

        // Runs after any break, including one caused by cancel, flushing leftovers and then an
        // empty chunk marked final.
        dataProcessor.processLeftovers();
        dataProcessor.processChunk(datasetId, new ChunkData(-1, 0, new byte[0]), true);
        // On cancel the new manager is dropped and the partial file removed, and performUpgrade
        // stops before the annotation and calibration steps.
        if (isCancelled()) {
            this.newSQLManager = null;
            LOG.error("User cancelled RSK file creation");
            removeDownloadFile(this.location);
        }
    }

    private boolean isCancelled() {
        return this.isCancelled;
    }

    private void performUpgrade(int datasetId, IRSKProcessRawData dataProcessor) {
        // The chunk copy must come first; a cancel raised during it skips all later migration and
        // the reopen.
        writeDownloadData(datasetId, dataProcessor);
        if (isCancelled()) {
            return;
        }
        writeAnnotationsToDB(datasetId);
        writeCalibrationsToDB(datasetId);
        writePreferencesToDB();
        // Reopening is queued only after annotations, calibrations and parameters are written.
        closeOldOpenNew(this.oldDataset, location);
        LOG.info("Finished upgrading RSK file");
    }

    private void writeAnnotationsToDB(int datasetId) {
        // The count of migrated types sets the starting estimate at 1000 ms each; for example, 10
        // types give 10000 ms.
        long totalAnnotations = Stream.of(RegionType.values()).filter(t -> !EXCLUDED_MIGRATION_REGION_TYPES.contains(t)).count();
        timeRemaining = totalAnnotations * 1000;
        LOG.info("Migrating " + totalAnnotations + " annotations.");
        Stream.of(RegionType.values())
                .filter(t -> !EXCLUDED_MIGRATION_REGION_TYPES.contains(t))
                .forEach(t -> writeAnnotationTypeToDB(datasetId, t));
    }
}
