/*
 * Reads an RSK database written from an Easy Parse connected logger and builds the dataset's
 * channel list from it. getRskFile reopens the database lazily from the dataset's path.
 * populateChannels uses that database to read the instrument channels, load calibrations, record
 * the stored and measured channel indices and create any missing tables. It then adds the wave or
 * tide channels that the sampling mode needs and finishes by deriving channels. Reprocessing
 * requests are ignored.
 */
package com.jalrivio.ruskin.data.logger2.easyparse;

import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.EasyParseSQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A RSK file reader for an Easy Parse connected logger.
 */
public class EasyParseRSKDBReader extends RSKDBReader {

    /**
     * IDs of the channels that report themselves as measured; populateChannels fills this array
     * and passes it to createMissingTables.
     */
    private int[] recordedMeasuredChannelIndices;

    /**
     * @param databasePath the final destination of the dataset
     * @throws FileNotFoundException
     */
    public EasyParseRSKDBReader(final File databasePath) throws FileNotFoundException {
        super(databasePath);
    }

    @Override
    public RskFile getRskFile() {
        // Reopens the database when none is held or its connection has closed, but only when a
        // dataset can supply the path; otherwise the current value, possibly null, is returned.
        if ((rskFile == null || !rskFile.isConnectionOpen()) && dataset != null) {
            rskFile = EasyParseSQLiteDatasetManager.openExisting(dataset.getFileFullPath(),
                    dataset.getFilenamePlain());
        }
        return rskFile;
    }

    @Override
    public int[] getStoredChannelIndices() {
        // Returns a copy so callers cannot change the stored array, and returns an empty array
        // instead of null before populateChannels has run.
        return Optional.ofNullable(storedChannelIndices).map(int[]::clone).orElse(new int[0]);
    }

    @Override
    public void populateChannels(final int datasetId, final int instrumentId) {
        fireIOProgress(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS);

        final int serialId = dataset.getLoggerSerial();
        // Channels are selected by dataset id, instrument id and the logger serial taken from the
        // dataset.
        final List<Channel> channelList = getRskFile().selectInstrumentChannels(datasetId, instrumentId,
                serialId);
        final ArrayList<Integer> recordedMeasuredChannelIndicesList = new ArrayList<>();
        for (final Channel channel : channelList) {
            final L2RuskinChannel channelAdd = new L2RuskinChannel(channel.getShortName());
            channelAdd.setIndex(channel.getChannelID());
            // The key joins the id and the long name; for example, channel 3 with long name
            // Temperature gives "3: Temperature".
            channelAdd.setKey(channel.getChannelID() + ": " + channel.getLongName());
            channelAdd.setStatusBits(channel.getChannelStatus());
            // Only measured channels go into the measured index list, but every channel is still
            // added to the dataset below.
            if (channelAdd.isMeasured()) {
                recordedMeasuredChannelIndicesList.add(channel.getChannelID());
            }
            dataset.addChannel(channelAdd);

            // Because of the else-if, a tidal slope channel is never also counted as a wave
            // channel.
            if (channelAdd.isTidalSlopeChannel()) {
                hasTideChannel = true;
            } else if (channelAdd.isWaveChannel()) {
                hasWaveChannels = true;
            }
        }
        // Calibrations are loaded only after every instrument channel has been added to the
        // dataset.
        populateCalibrations();
        storedChannelIndices = getRskFile().determineChannelsInDataTable();
        // Both fields share the same array, because this reader tracks no separate set of wave
        // indices.
        storedChannelIndicesIncludingWaves = storedChannelIndices;
        // Unboxes the collected IDs and keeps the order in which the channels were returned.
        this.recordedMeasuredChannelIndices = recordedMeasuredChannelIndicesList.stream().mapToInt(i -> i).toArray();
        // Missing tables are created from both the channels present in the data table and the
        // measured channels.
        getRskFile().createMissingTables(storedChannelIndices, this.recordedMeasuredChannelIndices);
        // Wave or tide channels are added only when the sampling mode needs them and none were
        // found among the instrument channels.
        if (dataset.getSamplingMode().equals(SamplingMode.WAVE)) {
            if (!hasWaveChannels) {
                addMissingWaveChannels(instrumentId);
            }
        } else if (dataset.getSamplingMode().equals(SamplingMode.TIDE)) {
            if (!hasTideChannel) {
                addMissingTideChannels(instrumentId);
            }
        }
        // Channels are derived last, once the measured, wave and tide channels are all in the
        // dataset.
        dataset.deriveChannels();
    }

    @Override
    public void startReprocessData() {
        // Not supported for easy parse connected dataset.
    }
}
