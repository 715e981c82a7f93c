/*
 * Opens RSK database files by one of three paths: instrument-format data goes to the superclass
 * reader, weather-station data is read here, and anything else only triggers a user notice. The
 * weather path checks the version, creates the tables for the weather channel IDs, and points the
 * dataset at the processed weather table through an L3 cache. It then builds channels and samples,
 * writes a continuous schedule and the program version when the file has no version yet, sets the
 * sample period, and registers the dataset. The sample cache must be assigned before
 * populateSamples and getPeriod read it.
 */
package com.jalrivio.ruskin.data.cervello;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.filereaders.SkinnyRSKDBReader;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.L3Cache;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.LegacySkinnyDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.jfree.data.time.DateRange;

public class CervelloRSKDBReader extends SkinnyRSKDBReader {

    private static final String PROCESSED_WEATHER_DATA = "processedDataWeather"; //$NON-NLS-1$

    private static final Logger LOG = Logger.getLogger(CervelloRSKDBReader.class);

    public CervelloRSKDBReader(File sourceFile) throws FileNotFoundException {
        super(sourceFile);
    }

    @Override
    public void populateChannels(int datasetID, int instrumentID) {

        for (final Channel channel : getWeatherChannels()) {

            final L2RuskinChannel datasetChannel = new L2RuskinChannel(channel.getShortName());
            datasetChannel.setStatusBits(channel.getChannelStatus());
            datasetChannel.setUnits(channel.getUnits());
            datasetChannel.setIndex(channel.getChannelID());
            datasetChannel.setKey(String.format("%d: %s", channel.getChannelID(), datasetChannel.getName())); //$NON-NLS-1$

            dataset.addChannel(datasetChannel);
        }

        // Stored channel indices are 1-based, one per channel
        storedChannelIndices = IntStream.range(1, dataset.getChannels().size() + 1).toArray();
        // The with-waves indices are the same array as the stored indices.
        storedChannelIndicesIncludingWaves = storedChannelIndices;
    }

    @Override
    public void readData() throws RBRFileException {
        // The instrument-format check runs first, so a file whose header or first chunk has type 1
        // goes to the superclass even if its model name contains 200WX.
        if (isRBRInstrumentFile()) {
            readRBRInstrumentData();
        } else if (isWeatherStationFile()) {
            readWeatherStationData();
        } else {
            notifyUserOfIncompatibleFile();
        }
    }

    /**
     * Requires the skinny database manager to be a LegacySkinnyDatasetManager; any other type
     * makes the cast throw ClassCastException.
     */
    private void addMissingTables(int[] weatherChannelNumbers) {
        ((LegacySkinnyDatasetManager) getSkinnyDBManager()).createWeatherStationSchema(weatherChannelNumbers);
    }

    private void readWeatherStationData() throws RBRFileException {
        performVersionCheck(populateDbInfo());
        // The raw weather channel IDs are used only to create the tables; populateChannels then
        // overwrites storedChannelIndices with 1..n.
        storedChannelIndices = getWeatherChannels().stream().mapToInt(Channel::getChannelID).toArray();
        addMissingTables(storedChannelIndices);
        dataset.setDataReader(this);
        dataset.setLoadPlotview(true);
        dataset.setDataTable(PROCESSED_WEATHER_DATA);
        sampleCache = L3Cache.getInstance(dataset.getRskFile(), PROCESSED_WEATHER_DATA);
        populateChannels(dataset.getId(), dataset.getRskFile().getInstrumentId());
        populateSamples(sampleCache);
        if (!hasRuskinVersion()) {
            insertSchedule(new ContinuousSchedule(1, getPeriod(sampleCache)));
            insertRuskinVerion();
        }
        dataset.setSamplePeriod(getPeriod(sampleCache));
        DatasetRegistry.add(getDataset());
        fireIOProgress(IOProgressEventType.L2_READING_FINISHED);
    }

    /**
     * With fewer than 2 samples the period is 1000. Otherwise it is the timestamp of sample 2
     * minus that of sample 1; for example 11000 - 10000 gives 1000.
     */
    private long getPeriod(SampleCache cache) {
        if (cache.getSampleCount() < 2) {
            return 1000L;
        }
        return cache.getSample(2).getTimestamp() - cache.getSample(1).getTimestamp();
    }

    private List<Channel> getWeatherChannels() {
        return getRskFile().getWeatherChannels();
    }

    /**
     * A null or blank stored version counts as no version, which is what makes the weather path
     * write a schedule and a version.
     */
    private boolean hasRuskinVersion() {
        String version = getRskFile().selectRuskinVersion(-1);
        if (version != null && !version.isBlank()) {
            return true;
        }
        return false;
    }

    private void insertRuskinVerion() {
        // System.getProperty returns null when the property is unset, so that null is what gets
        // passed on.
        getRskFile().updateRuskinVersion(1, System.getProperty("Ruskin.version")); //$NON-NLS-1$
    }

    private void insertSchedule(Schedule schedule) {
        getRskFile().insertSchedule(1, 1, schedule);
    }

    private boolean isRBRInstrumentFile() {
        // Either the header or the first data chunk may identify the file format
        ChunkData header = getSkinnyDBManager().selectDownloadHeader(1);
        ChunkData firstData = getSkinnyDBManager().selectDownloadDataChunk(1, 1);
        if (getHeaderType(header) == 1 || getHeaderType(firstData) == 1) {
            return true;
        }
        return false;
    }

    private boolean isWeatherStationFile() {
        Instrument instrument = getSkinnyDBManager().selectInstrument();
        // Only the instrument model text decides this; any model containing "200WX" matches.
        return instrument.getModel().contains("200WX"); //$NON-NLS-1$
    }

    private void notifyUserOfIncompatibleFile() {
        ChunkData header = getSkinnyDBManager().selectDownloadHeader(1);
        ChunkData firstData = getSkinnyDBManager().selectDownloadDataChunk(1, 1);
        // Only reached when the instrument check failed, so this flag is always true here. When at
        // least one chunk exists the header message is shown, and when both are missing the
        // diagnostic message is shown. No exception is thrown, so readData returns normally
        // without loading data.
        boolean headerDateBroken = !(getHeaderType(header) == 1 || getHeaderType(firstData) == 1);
        if (header == null && firstData == null) {
            UserNotification.info(Messages.CervelloRSKDBReader_ERROR_DIALOG_TITLE_FILE_NOT_SUPPORTED,
                    String.format("%s%n%n%s", dataset.getFileFullPath(), //$NON-NLS-1$
                            Messages.CervelloRSKDBReader_ERROR_DIALOG_MESSAGE_CERVELLO_DIAGNOSTIC));
        } else if (headerDateBroken) {
            UserNotification.info(Messages.CervelloRSKDBReader_ERROR_DIALOG_TITLE_FILE_NOT_SUPPORTED,
                    String.format("%s%n%n%s", dataset.getFileFullPath(), //$NON-NLS-1$
                            Messages.CervelloRSKDBReader_ERROR_DIALOG_MESSAGE_CERVELLO_HEADER_NEW));
        }
    }

    /**
     * Loads samples over the cache's full time span, from its lower to its upper millisecond
     * bound.
     */
    private void populateSamples(SampleCache sampleCache) {
        DateRange dateRange = sampleCache.getTimeRange();
        populateSamples(dateRange.getLowerMillis(), dateRange.getUpperMillis());
    }

    private void readRBRInstrumentData() throws RBRFileException {
        super.readData();
    }
}
