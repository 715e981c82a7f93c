/*
 * Reads channels from an SQLite dataset file that stays open for live datasets. It reopens the
 * database connection on demand until close marks the reader disposed, after which getRskFile
 * returns null. Calibration changes are ignored. Channel population also records which channels
 * are stored and can add missing wave or tide channels before deriving channels.
 */
package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * LiveRSKDBReader is a special version of RSKDBReader for live datasets.
 */
public class LiveRSKDBReader extends RSKDBReader {

    /**
     * Volatile so that a close on one thread is seen by getRskFile on another.
     */
    private volatile boolean disposed = false;

    public LiveRSKDBReader(File file) throws FileNotFoundException {
        super(file);
    }

    @Override
    public void addCalibrations(int instrumentId, IL2Calibration[] changes, boolean reprocess) {
        // intentionally does nothing for live datasets
    }

    @Override
    public void close() {
        // set disposed so that only null is returned if closed
        disposed = true;
        // The field is cleared so that later code cannot reuse a closed connection.
        if (rskFile != null) {
            rskFile.close();
            rskFile = null;
        }
    }

    @Override
    public RskFile getRskFile() {
        if (disposed) {
            return null;
        }
        // Lazily opens, or reopens, the database when the cached file is missing or its connection
        // has closed, but only when a dataset supplies the path.
        if ((rskFile == null || !rskFile.isConnectionOpen()) && dataset != null) {
            rskFile = SQLiteDatasetManager.openExistingDatabaseForDataset(dataset.getFileFullPath());
        }
        return rskFile;
    }

    @Override
    public void populateChannels(int datasetId, int instrumentId) {
        fireIOProgress(IOProgressEventType.L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS);

        int serialID = dataset.getLoggerSerial();
        // Each call to getRskFile may reopen the connection, so these queries work even after the
        // connection has dropped.
        List<Channel> channels = getRskFile().selectInstrumentChannels(datasetId, instrumentId, serialID);
        List<Integer> recordedChannelIndiciesWithWaves = new ArrayList<>();
        for (Channel channel : channels) {
            L2RuskinChannel datasetChannel = L2RuskinChannel.get(channel.getShortName());
            datasetChannel.setStatusBits(channel.getChannelStatus());
            datasetChannel.setKey(channel.getChannelID() + ": " + datasetChannel.getName());
            datasetChannel.setUnits(channel.getUnits());
            datasetChannel.setIndex(channel.getChannelID());
            if (datasetChannel.isTidalSlopeChannel()) {
                hasTideChannel = true;
            } else if (datasetChannel.isWaveChannel()) {
                hasWaveChannels = true;
            }
            recordedChannelIndiciesWithWaves.add(channel.getChannelID());
            dataset.addChannel(datasetChannel);
        }
        populateCalibrations();
        storedChannelIndices = getRskFile().determineChannelsInDataTable();
        storedChannelIndicesIncludingWaves = recordedChannelIndiciesWithWaves.stream().mapToInt(i -> i).toArray();
        
        // Missing wave or tide channels are added only for plot-view loads of databases at version
        // 1.13.0 or later, and only when no such channel was found in the loop above.
        if (dataset.loadPlotView() && !dataset.getDBVersion().isEarlierThan(DBVersion.V_1_13_0)) {
            if (dataset.getSamplingMode().equals(SamplingMode.WAVE)) {
                if (!hasWaveChannels) {
                    addMissingWaveChannels(instrumentId);
                }
            } else if (dataset.getSamplingMode().equals(SamplingMode.TIDE)) {
                if (!hasTideChannel) {
                    addMissingTideChannels(instrumentId);
                }
            }
        }
        // Runs after all measured, calibrated and added channels are in place, so derivation sees
        // the full channel set.
        dataset.deriveChannels();
    }
}
