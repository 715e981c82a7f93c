/*
 * Upgrades an existing dataset file into a new RSK file on a background thread. The constructor
 * opens the old database, works out a sample count, creates the new database for the non-transient
 * channel indices and fills download properties from the old deployment. run then picks a raw-data
 * processor by firmware type, copies the raw download chunks into the new file, migrates
 * annotations, calibrations and parameters, reprocesses the new file, and finally asks the UI
 * thread to replace the old dataset with the new file. The worker thread writes the progress
 * fields (currentChunk, timeRemaining, isCancelled), and other callers read them through the
 * getters.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.logger2.IRSKProcessRawData;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.L2Model;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.ProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.ProcessSoloRawRSKData;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.revg.RevGProcessRawRSKData;
import com.jalrivio.ruskin.data.solo2.Solo2ProcessRawRSKData;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.jfree.util.Log;

public class RSKFileDataWriter extends Thread implements IRSKFileDataWriter
{

    private static final Logger LOG = Logger.getLogger(RSKFileDataWriter.class);
    /**
     * Region types skipped when annotations are copied. writeAnnotationsToDB migrates every
     * RegionType value not listed here, so a new enum value is migrated unless it is added to this
     * set.
     */
    private static final EnumSet<RegionType> EXCLUDED_MIGRATION_REGION_TYPES = EnumSet.of(
            RegionType.CAL,
            RegionType.CALINFO,
            RegionType.CAST,
            RegionType.EXPORT,
            RegionType.PLATEAU,
            RegionType.MENSORSTABLE,
            RegionType.MENSORVENT,
            RegionType.MENSORCONTROL,
            RegionType.MENSORPATM,
            RegionType.MENSORPIPEOFF,
            RegionType.MENSORPROGRAM,
            RegionType.DEADWEIGHTSTABLE,
            RegionType.DEADWEIGHTPROGRAM,
            RegionType.TCALSTABLE,
            RegionType.ERROR,
            RegionType.EVENT,
            RegionType.TIMESTAMP
    );

    /**
     * Set by cancel, and also by the writer itself after a chunk it cannot recover. It is checked
     * before the run, before each chunk and after the raw-data copy.
     */
    protected boolean isCancelled = false;
    /**
     * Number of download parts in the old database, read in the constructor. Chunk indices run
     * from 1 up to this value.
     */
    protected int numberOfChunks;

    /**
     * 1-based index of the chunk being copied, as reported by getCurrentChunkNumber.
     */
    protected int currentChunk = 1;
    /**
     * Estimated milliseconds left. During the copy it comes from the average chunk time, and
     * during annotation migration from a fixed budget per region type.
     */
    protected long timeRemaining = 0;

    /**
     * Source database, opened in the constructor from the old dataset's file path.
     */
    protected SQLiteDatasetManager oldSQLManager = null;
    /**
     * Target database created at location. All migrated rows and processed samples are written
     * here.
     */
    protected SQLiteDatasetManager newSQLManager = null;

    /**
     * File name part of location, with the directory and separator stripped.
     */
    protected String name;
    protected String location;
    protected L2Dataset oldDataset;
    /**
     * Sample count handed to the data processor in run. For old WAVE datasets it is corrected in
     * the constructor.
     */
    protected Long numberOfSamples;

    /**
     * Handed to every data processor, filled from the old deployment's download metadata.
     */
    protected DownloadProperties properties;
    /**
     * Instrument serial from the old deployment, used to look up the instrument row when
     * calibrations are migrated.
     */
    private int serialId = 0;
    
    /**
     * Prepares the upgrade of an existing dataset into a new RSK file.
     * @param location Full path of the new RSK file
     * @param oldDataset The dataset to upgrade
     * @throws IOException
     */
    public RSKFileDataWriter(String location, L2Dataset oldDataset) throws IOException
    {
        // Names the thread after the target path.
        super(location);
        this.oldDataset = oldDataset;
        oldSQLManager = SQLiteDatasetManager.openExistingDatabaseForDataset(oldDataset.getFileFullPath());
        
        numberOfSamples = oldSQLManager.selectDeploymentSampleCount();
        
        // If the deployment holds no sample count, count the samples in [DATA]
        // selectDeploymentSampleCount returns null if the table doesn't exist so check the first return is not null
        if ( numberOfSamples == null )
        {
            numberOfSamples = oldSQLManager.countSampleData();
        }
        
        // Check if the dataset is version < 1.6.2 and WAVE mode, then the count is off by an order of # channel x # burst
        // So we need to divide by the # channel x # burst            
        if ( oldDataset.getDBVersion().isEarlierVersion(DBVersion.V_1_6_2) && oldDataset.getSamplingMode().equals(L2SamplingMode.WAVE))
        {
            int channelCount = oldDataset.getMeasuredChannelCount();
            long burstCount = oldDataset.getBurstingCount();
            // Both counts are multiplied in long arithmetic and the division truncates. Example:
            // 12000 stored rows with 3 channels and a burst count of 4 give 12000 / 12 = 1000
            // samples.
            numberOfSamples = numberOfSamples / (burstCount*channelCount);
        }
        
        // Splits location at the last platform separator. For example, "/data/a.rsk" gives dir
        // "/data" and name "a.rsk". A location without a separator makes lastIndexOf return -1,
        // and substring then throws.
        String dir = location.substring(0, location.lastIndexOf(System.getProperty("file.separator")));
        name = location.replace(dir + System.getProperty("file.separator"), "");
        this.location = location;
        // Bounds the chunk loop in writeDownloadData.
        numberOfChunks = oldSQLManager.countNumberOfDownloadParts();

        List<L2RuskinChannel> channels = oldDataset.getChannels();
        
        ArrayList<Integer> channelIndexArray = new ArrayList<Integer>();

        // Do not create a database table for 'transient' channels such as 'Time' and 'Timestamps'
        for (L2RuskinChannel channel : channels)
        {
            if (!channel.isStatusTransient())
                channelIndexArray.add(Integer.parseInt(channel.getKey().toString().split(":")[0]));
        }

        // Copies the indices, in channel order, into the primitive array that
        // openNewDatabaseForDownload takes.
        int[] channelindices = new int[channelIndexArray.size()];
        for (int i = 0; i < channelindices.length; i++)
            channelindices[i] = channelIndexArray.get(i);

        // Creates the target database at location. The old deployment comment is copied over right
        // after.
        newSQLManager = SQLiteDatasetManager.openNewDatabaseForDownload(location, name, channelindices, false);
        newSQLManager.updateDeploymentComment(this.oldSQLManager.retrieveDeploymentComment());

        // This one deployment row supplies both the instrument serial and the download metadata
        // set below.
        Deployment deployment = oldSQLManager.selectDeploymentAndInstrument();
        this.serialId = deployment.getInstrumentSerial();

        this.properties = new DownloadProperties();
        this.properties.setFileName(this.name);
        this.properties.setFilePath(this.location);
        this.properties.setTimeOfDownload(deployment.getTimeOfDownload());
        // A missing drift defaults to 0 and a missing status to the UNKNOWN state's logger string,
        // so the processor gets no null for either.
        this.properties.setLoggerTimeDrift(deployment.getLoggerTimeDrift() == null ? 0L : deployment.getLoggerTimeDrift());
        this.properties.setLoggerStatus(deployment.getLoggerStatus() == null
                                        ? L2State.UNKNOWN.getLoggerString()
                                        : deployment.getLoggerStatus());
    }

    /**
     * Cancels the generation of the RSKFile
     */
    @Override
    public void cancel()
    {
        // Only sets the flag. The worker notices it before each chunk and after the raw copy. A
        // cancel that arrives after the raw copy does not stop the annotation, calibration or
        // parameter steps.
        isCancelled = true;
    }

    /**
     * Returns the chunk that is being processed
     */
    @Override
    public int getCurrentChunkNumber()
    {
        return currentChunk;
    }

    /**
     * Returns the total number of chunks of the deployment
     */
    public int getNumberOfChunks()
    {
        return numberOfChunks;
    }

    /**
     * Returns an estimated time remaining
     */
    @Override
    public long getTimeRemaining()
    {
        return timeRemaining;
    }

    /**
     * Writes out the information to an Rsk file
     */
    @Override
    public void run()
    {
        // A writer cancelled before it starts skips the whole upgrade. Both databases opened by
        // the constructor are left as they are.
        if (isCancelled())
            return;

        // The processor writes into newSQLManager using properties, so both must already be set,
        // which the constructor guarantees.
        IRSKProcessRawData dataProcessor = getDataProcessor(oldDataset.getFirmwareType());
        dataProcessor.setNumberOfSamples(numberOfSamples);
        // Process the [Data] section
        LOG.info("Starting to upgrade RSK file");
        performUpgrade(dataProcessor, name, location);
    }

    protected boolean isCancelled()
    {
        return isCancelled;
    }

    protected void performUpgrade(IRSKProcessRawData dataProcessor, String name, String location)
    {
        // Order matters: the raw data goes in first, then annotations, calibrations and
        // parameters, and only then is the new file reprocessed, so that reprocessing sees the
        // migrated calibrations. A failed or cancelled write marks the upgrade as cancelled, and
        // the remaining steps are then skipped.
        writeDownloadData(dataProcessor, name, location);
        if (isCancelled())
            return;
        // These three steps have no cancel checks between them. Once the raw copy has finished
        // without a cancel, they all run before reprocessing.
        writeAnnotationsToDB();
        writeCalibrationsToDB();
        writePreferencesToDB();

        /** Reprocess the data in the new file */
        reprocessData(new File(location), newSQLManager);

        // Comes last so that the file opened in the UI already holds reprocessed data. It returns
        // at once because the swap is queued to the UI thread.
        closeOldOpenNew(oldDataset, location);
        LOG.info("Finished upgrading RSK file");
    }

    private void closeOldOpenNew(L2Dataset old, String newPath) {

        // Queued on the SWT display thread because removing the dataset from the registry and
        // opening the file touch the UI. A failure is logged and rethrown as a RuntimeException on
        // that thread, not on the writer thread.
        Display.getDefault().asyncExec(() -> {

            LoadFileAction action = new LoadFileAction();
            try {
                DatasetRegistry.remove(old);
                action.openFile(newPath, true);
            } catch (Exception e) {
                LOG.error(e.getMessage(),e);
                throw new RuntimeException(e);
            }
            
        });
    }

    /**
     * Copies each raw download chunk, in index order, from the old database to the new one and
     * feeds it to the processor. A chunk with an unknown offset gets one derived from an earlier
     * chunk already written. A failed write or a missing chunk cancels the upgrade, deletes the
     * partial file and warns the user.
     */
    private void writeDownloadData(IRSKProcessRawData dataProcessor, String name, String location)
    {
        // Start time for the average time per chunk used in the estimate below.
        long start = System.currentTimeMillis();
        int i = 1;

        while (i <= numberOfChunks)
        {
            currentChunk = i;

            if (isCancelled())
                break;

            ChunkData chunk = oldSQLManager.selectDownloadDataChunk(i);
            if (chunk != null)
            {
                // An offset of -1 marks a chunk whose byte offset is unknown. The first chunk is
                // placed at byte 0.
                if (chunk.getOffset() == -1)
                {
                    if (i == 1)
                        chunk.setOffset(0);
                    else
                    {
                        // try to find the previous chunk in the new database so we can know it's size.
                        int count = 1;
                        ChunkData previousChunk = null;
                        // Walks back from i - 1 until a chunk is found in the new database.
                        // Example: for chunk 5, if chunk 4 is absent and chunk 3 sits at offset
                        // 2000 with 500 bytes, the search tries 4, then 3, and chunk 5 gets offset
                        // 2500. If none of chunks 1 to 4 is found, the offset falls back to 0.
                        while (previousChunk == null && count <= i - 1)
                            previousChunk = newSQLManager.selectDownloadDataChunk(i - count++);

                        chunk.setOffset(previousChunk == null ? 0 : previousChunk.getOffset() + previousChunk.getData().length);
                    }
                }

                // check our ability to write the chunk, retrying on failure.
                int attempt = 1;
                // At most two inserts are tried. attempt starts at 1, a failed insert raises it to
                // 2 and allows one retry, and a second failure raises it to 3, which ends the
                // loop. If the chunk is found in the new database after a failure, attempt is set
                // to 0 and the chunk counts as written.
                while (attempt < 3 && !newSQLManager.insertDownloadDataPart(chunk))
                {
                    attempt++;
                    // First check if the process has already written the chunk
                    ChunkData chunk2 = newSQLManager.selectDownloadDataChunk(chunk.getIndex());
                    if (chunk2 != null)
                    {
                        attempt = 0;
                        break;
                    }
                }
                
                // if all attempts failed it's time to tell the user.
                if (attempt >= 3)
                {
                    LOG.error("Failed to write downloaded chunk " + chunk.getIndex() + " to RSK file");
                    File file = new File(location);
                    if (file.exists() && file.delete())
                        LOG.info("Successully removed partial file");
                    else
                        LOG.error("Failed to remove partial file");

                    // The warning is queued to the UI thread because this code runs on the writer
                    // thread.
                    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                            MessageBox messageBox = new MessageBox(
                                    PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                                    SWT.ICON_WARNING | SWT.OK);
                            messageBox.setText(Messages.RTextFileWriter_WARNING_TITLE);
                            messageBox.setMessage("Failed to write downloaded chunk to RSK file");
                            messageBox.open();
                    });

                    // Returning here skips the leftover processing and the cleanup after the loop.
                    // The cancelled flag then makes performUpgrade stop before migrating anything
                    // else.
                    this.cancel();
                    return;
                }
                attempt = 0;
                
                // The second argument is true only for the last chunk index.
                dataProcessor.processChunk(chunk, (i == numberOfChunks));
                long now = System.currentTimeMillis();
                // Example: with 10 chunks and 4 done after 2000 ms, the average is 500 ms per
                // chunk, which leaves 3000 ms for the 6 remaining chunks.
                long timePerChunk = (now-start)/i;
                timeRemaining = timePerChunk * (numberOfChunks-i);
                LOG.debug("Processed "+i+"/"+numberOfChunks+" [size: "+chunk.getData().length+"], [avgTime: "+timePerChunk+"]");
            }
            else
            {
                // first chunk is damaged we can't do anything
                if (i == 1)
                {   
                    LOG.fatal("We are missing the first chunk. We can't do anything with this file");
                    this.cancel();
                    return;
                }

                // Before giving up, the processor receives an empty chunk with index -1 marked as
                // last. The same empty final chunk is sent again after the loop.
                dataProcessor.processChunk(new ChunkData(-1, 0, new byte[]{}), true);
                LOG.fatal("This RSK file contains too many data inconsistancies to fix automatically. CAUSE: Missing Chunk index = " + i);
                // a missing chunk can't be recovered, so give up on the file.
                this.cancel();
                
                PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                    MessageBox messageBox = new MessageBox(
                            PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                            SWT.ICON_WARNING | SWT.OK);
                    messageBox.setText(Messages.RTextFileWriter_WARNING_TITLE);
                    messageBox.setMessage("This RSK file contains too many data inconsistancies to fix automatically. Please contact RBR.");
                    messageBox.open();
                });
                
                // break rather than return, so the code after the loop still runs the leftover
                // processing, the final empty chunk and the deletion of the cancelled file.
                break;
            }

            i++;
        }

        // Read the data that hasnt been processed yet
        dataProcessor.processLeftovers();
        // The normal path also ends with an empty chunk marked as last.
        dataProcessor.processChunk(new ChunkData(-1, 0, new byte[]{}), true);
        // Reached after a user cancel or a missing chunk. In both cases the partial new file is
        // deleted.
        if (isCancelled())
        {
            // Dropping the manager reference does not close it. performUpgrade stops after a
            // cancelled write, so later steps do not use newSQLManager.
            newSQLManager = null;
            LOG.error("User cancelled RSK file creation");
            File file = new File(location); 
            if (file.exists() && file.delete())
                LOG.info("Successully removed partial file");
            else
                LOG.error("Failed to remove partial file");
            return;
        }

    }

    /**
     * Lombok's SneakyThrows lets checked exceptions other than the caught RBRFileException leave
     * this method without a throws clause.
     */
    @SneakyThrows
    private void reprocessData(File file, SQLiteDatasetManager sqlManager)
    {
        IDBVersion currentVersion = sqlManager.selectDBInfo().getVersion();
        // Records the database's current version as the processing version entry before
        // reprocessing starts.
        sqlManager.insertDBInfo(DBType.PROCESSING.getName(), currentVersion.toString());

        File verifiedFile = file;
        // try-with-resources closes the reader once reprocessing ends or fails.
        try(RSKDBReader reader = new RSKDBReader(verifiedFile))
        {
            reader.readData();
            reader.startReprocessData();

            // Polls once a second until the reader reports that reprocessing is done. An interrupt
            // sets the thread's interrupt flag again, and polling goes on.
            while (reader.isReprosseingData())
            {
                try
                {
                    // Let's sit idle while the data is reprocessed.
                    LOG.info("Reprocessing : " + verifiedFile.getName());
                    Thread.sleep(1000);
                }
                catch (InterruptedException failure)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
        catch (RBRFileException failed) {
            // A reprocessing failure is only logged. performUpgrade still goes on to open the new
            // file.
            LOG.error("Failed to reprocess data for " + file.getName(), failed);
        }
    }

    /**
     * Each processor is built on newSQLManager and properties, so this must run after the
     * constructor. REV_C_EASY gets the plain processor, SOLO_2 the Solo2 one, and REVG plus all
     * L3/SL3 types the RevG one.
     */
    private IRSKProcessRawData getDataProcessor(L2FirmwareType firmwareType) {
        
        final IRSKProcessRawData dataProcessor;

        switch (firmwareType) {
            case L2_REV_C_EASY:
                
                dataProcessor = new ProcessRawRSKData(
                        this.newSQLManager,
                        this.properties,
                        firmwareType.getTypeInteger(),
                        oldDataset.getLoggerModel());
                break;
    
            case SOLO_2:
                
                dataProcessor = new Solo2ProcessRawRSKData(
                        this.newSQLManager,
                        this.properties,
                        firmwareType.getTypeInteger(),
                        oldDataset.getLoggerModel());
                break;
    
            case L2_REVG:
            case L3:
            case SL3:
            case SL3_SERIAL:
            case SL3_WINBONDMEMORY:
            case SL3_WINBONDMEMORY_SERIAL:
    
                dataProcessor = new RevGProcessRawRSKData(
                        this.newSQLManager,
                        this.properties,
                        firmwareType.getTypeInteger(),
                        oldDataset.getLoggerModel());
                break;
    
            default:
                
                // In the default case, a logger model containing the RBRsolo search string gets
                // the solo processor with the measured channels. Other loggers with firmware below
                // 10.7 get the plain processor with a channel array, and firmware 10.7 or higher
                // gets it without one.
                final int numChannels = oldDataset.getMeasuredChannelCount();
                if (oldDataset.getLoggerModel().contains(L2Model.RBRSOLO.getSearchString()))
                {
                    dataProcessor = new ProcessSoloRawRSKData(
                            this.newSQLManager,
                            this.properties,
                            firmwareType.getTypeInteger(),
                            oldDataset.getMeasuredChannels().toArray(new L2RuskinChannel[numChannels]),
                            oldDataset.getLoggerModel());
                }
                else
                {
                    
                    if (oldDataset.getLoggerFirmware() < 10.7)
                        dataProcessor = new ProcessRawRSKData(
                                this.newSQLManager,
                                this.properties,
                                firmwareType.getTypeInteger(),
                                oldDataset.getChannels().toArray(new L2RuskinChannel[numChannels]),
                                oldDataset.getLoggerModel());
                    else
                        dataProcessor = new ProcessRawRSKData(
                                this.newSQLManager,
                                this.properties,
                                firmwareType.getTypeInteger(),
                                oldDataset.getLoggerModel());
                }
        }

        return dataProcessor;
    }

    protected void writeAnnotationsToDB()
    {
        // Counts the RegionType values not in the exclusion set. The same filter decides below
        // which types are migrated.
        long totalAnnotations = Stream.of(RegionType.values())
                                      .filter(t -> !EXCLUDED_MIGRATION_REGION_TYPES.contains(t))
                                      .count();

        // Each type has a budget of 1000 ms here, and each migrated type takes 500 ms off. For
        // example, 10 types start at 10000 ms and end at 5000 ms.
        timeRemaining = totalAnnotations * 1000L; // Give 1 second per annotation type

         LOG.info("Migrating " + totalAnnotations + " annotations.");

         Stream.of(RegionType.values())
               .filter(t -> !EXCLUDED_MIGRATION_REGION_TYPES.contains(t))
               .forEach(t -> writeAnnotationTypeToDb(t));
    }

    /**
     * Copies all regions of one type into the new database. An exception is logged and the
     * remaining types still migrate. Regions of this type inserted before the failure stay in the
     * new database.
     */
    private void writeAnnotationTypeToDb(RegionType type)
    {
        try{
            List<Region> regions = oldDataset.getRegionsByType(type);
            for (Region r : regions)
            {
                /** need to populate Profile object to write Up/Down regions */
                if (type == RegionType.PROFILE)
                {
                    // A profile region is linked to the cast regions between its start and end
                    // before it is inserted, so that its down and up casts can be written.
                    ProfileRegion profile = (ProfileRegion) r;
                    List<CastRegion> casts = oldDataset.retrieveCastRegions(profile.getStart(), profile.getEnd());
                        for (CastRegion c : casts)
                        {
                            // The literal comes first in the comparison, so a cast with a null
                            // type is treated as an up cast. Each cast also gets a back-reference
                            // to its profile.
                            if ("DOWN".equals(c.getCastType()))
                                profile.setDownCast(c);
                            else
                                profile.setUpCast(c);
                            c.setProfile(profile);
                        }
                }

                newSQLManager.insertRegion(r);
            }
        }
        catch(Exception e)
        {
            Log.error("Failed to migrate RegionType: " + type, e);
        }

        // Taken off whether or not the type migrated successfully.
        timeRemaining -= 500; // Half a second off per migrated annotation type
    }

    private void writeCalibrationsToDB()
    {
        // The instrument row is set up first, looked up by the serial read in the constructor. The
        // calibration tables are then cleared and filled only from the old database.
        newSQLManager.initializeInstrument( oldSQLManager.selectInstrument(this.serialId) );

        // Clearing the tables first means the copy does not add to rows the new database may
        // already hold.
        newSQLManager.deleteAllEntries("calibrations");
        newSQLManager.deleteAllEntries("coefficients");
        newSQLManager.deleteAllEntries("deploymentCalibrations");

        // Migrate the calibrations
        List<Calibration> calibrations = oldSQLManager.selectCalibrations( oldDataset.getLoggerSerial() );

        LOG.info("Migrating " + calibrations.size() + " calibrations.");
        for (Calibration calibration : calibrations)
            newSQLManager.insertCalibration(calibration);

        // Migrate the pcalsource, if it exists
        if (oldSQLManager.tableExists("pcalsource"))
        {
            PcalSource pcalSource = oldSQLManager.getPcalSource();
            if (pcalSource != null)
                newSQLManager.addPcalSource(pcalSource);
        }

        // Migrate the calibration mapping
        Integer[] deploymentCalibrations = oldSQLManager.selectDeploymentCalibration();
        // Copies each calibration id from the old deployment mapping into the new database.
        for (int i = 0; i < deploymentCalibrations.length; i++)
            newSQLManager.insertDeploymentCalibration(deploymentCalibrations[i]);

        // Migrate the reference data sources
        List<String> calSources = oldSQLManager.getCalibrationSourceNames();
        for(String source: calSources){
            // The new database assigns a fresh id to each source, so its reference data is stored
            // under the returned id, not under the old one.
            int sourceID = newSQLManager.addCalibrationSource(source);  //  Add the source name to the newSQLManager and get the id
            List<ReferenceData> data = oldSQLManager.getCalibrationReferenceData(source);  //  get the reference data of this source
            newSQLManager.addCalibrationData(data, sourceID);  //  push the referencedata to the newSQLManager
        }
    }

    protected void writePreferencesToDB()
    {
        // Copies the old dataset's parameters, converted to their SQL form, into the new database.
        L2Parameters parameters = oldDataset.getParameters();

         // Migrate the parameters
         LOG.info("Migrating parameters.");
         newSQLManager.insertParameters(parameters.toSQLParameters());
    }
}
