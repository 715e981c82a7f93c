package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.gen4.calibration.SensorChannelCalibration;
import com.jalrivio.ruskin.data.gen4.calibration.SensorChannelCalibrationCodec;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

//Integrated-sensor CALIBRATION path: read per-channel sensor calibrations at download and persist
//them into a host .rsk via the codec.
public class IntegratedSensorCalibrationCapture {

    private static final Logger LOG = Logger.getLogger(IntegratedSensorCalibrationCapture.class);
    /**
     * The type string is written into every rebuilt calibration row, so changing it changes how
     * stored calibrations are labelled.
     */
    static final String FACTORY_TYPE = "factory";                                    //Sensor calibrations are stored as factory calibrations

    //Read the sensor calibrations, store them as a blob and build their deploymentCalibration rows.
    public void capture(PhysicalGen4 instrument, RskFileManager rsk, String datasetLabel) {
        // Blobs are written and rows rebuilt only when the read step found a Gen4 instrument with
        // a smart sensor.
        if(readSensorChannelCalibrations(instrument)) {
            writeCalibrationBlobs(instrument, rsk, datasetLabel);
            // Rows are rebuilt from the saved blob rather than from memory, so capture and a later
            // reload follow the same path.
            buildCalibrationsFromBlobs(rsk, datasetLabel);
        }
    }

    //Rebuild calibrations from the calibration blobs, resolving the dataset by label.
    public void buildCalibrationsFromBlobs(RskFileManager rsk, String datasetLabel) {
        buildCalibrationsFromBlobs(rsk, rsk.getDatasetId(datasetLabel));
    }

    //Rebuild the dataset's DB-model calibrations from its sensor-calibration blobs.
    public void buildCalibrationsFromBlobs(RskFileManager rsk, int datasetId) {
        int instrumentId = rsk.getInstrumentId();
        List<ChunkData> blobs = rsk.selectCalibrationChunks(datasetId);
        for(ChunkData blob : blobs) {
            try {
                // The decoded map is keyed by host channel order, the same key
                // writeCalibrationBlobs encodes.
                var calibrationByChannel = SensorChannelCalibrationCodec.decode(blob.getData());
                for(var entry : calibrationByChannel.entrySet()) {                    //One channel at a time
                    int channelOrder = entry.getKey();
                    SensorChannelCalibration sessionCalibration = entry.getValue();
                    // Sensor calibrations take zero as their second argument.
                    Calibration dbCalibration = new Calibration(channelOrder, 0, FACTORY_TYPE, sessionCalibration.calDateMillis(), sessionCalibration.core(), sessionCalibration.equation());
                    // An empty correction array, not null, marks a sensor without correction;
                    // toSensorChannelCalibration guarantees this.
                    if(sessionCalibration.correction().length > 0) {                  //Correcting sensor: carries the correction coefficients and source-channel map
                        dbCalibration.setCorrectionCalibration(new CorrectionCalibration(sessionCalibration.correction(), sessionCalibration.channelIndices(), sessionCalibration.equation()));
                    }
                    int calibrationId = rsk.insertCalibration(instrumentId, dbCalibration);
                    if(calibrationId < 0) {                                           //Orphan: no instrumentChannel row for this channel order
                        LOG.warn("Skipped factory calibration for channel " + channelOrder + " (no instrumentChannel row)");
                        continue;
                    }
                    // The deployment row is written only after a valid calibration id, so it never
                    // points at a missing calibration.
                    rsk.insertDeploymentCalibration(datasetId, instrumentId, channelOrder, calibrationId);
                }
            } catch(RuntimeException e) {                                             //One unreadable blob does not stop the others
                LOG.error("Skipped unreadable CALIBRATION blob: " + e.getMessage());
            }
        }
    }

    //Read the calibrations of smart sensors that have no calibration session yet. Returns false for
    //non-Gen4 instruments or when there is no smart sensor, true otherwise.
    public boolean readSensorChannelCalibrations(PhysicalGen4 instrument) {
        // Non-Gen4 firmware is skipped before reading sensors, so capture writes nothing for it.
        if(!instrument.getFirmwareType().isGeneration4()) return false;
        final List<Sensor> sensors = instrument.getSensors();
        if(sensors.stream().noneMatch(Sensor::isKnownSmartSensor)) return false;    //No smart sensor to calibrate
        for(Sensor sensor : sensors) {
            if(!sensor.isKnownSmartSensor()) continue;                           //Skip UNKNOWN/OBP labels
            // A sensor that already has a session is not read again, which keeps this step
            // idempotent over repeat downloads.
            if(instrument.getDescription().getSensorCalibrationSession(sensor.getLabel()) != null) continue;
            try {
                instrument.readSensorCalibrations(sensor);
            } catch(RuntimeException e) {                                        //Do not abort the download; this sensor is left without calibrations
                LOG.error("Failed to read calibration for sensor " + sensor.getLabel() + ": " + e.getMessage(), e);
            }
        }
        // True even when some reads failed; the writer then logs and skips sensors that have no
        // session.
        return true;
    }

    //Translate an instrument's sensor-calibration sessions (keyed by channel label) into the
    //host-channel-index map the codec expects, and save it as a CALIBRATION chunk. No-op when there
    //is nothing to save.
    public void writeCalibrationBlobs(PhysicalGen4 instrument, RskFileManager rsk, String datasetLabel) {
        List<L2RuskinChannel> hostChannels = instrument.getDescription().getChannelsAsList();
        // With duplicate labels the last channel in the list wins.
        Map<String, L2RuskinChannel> channelByLabel = new HashMap<>();                   //Sensor-session calibrations are keyed by label, not order
        for(L2RuskinChannel channel : hostChannels) channelByLabel.put(channel.getLabel(), channel);
        Map<Integer, SensorChannelCalibration> calibrationByOrder = new LinkedHashMap<>();   //Host-channel-index keyed
        for(Sensor sensor : instrument.getSensors()) {
            if(!sensor.isKnownSmartSensor()) continue;                               //Only smart sensors carry calibrations
            SensorCalibrationSession session = instrument.getDescription().getSensorCalibrationSession(sensor.getLabel());
            if(session == null) {
                LOG.warn("No calibration session found for sensor: " + sensor.getLabel());
                continue;
            }
            for(var entry : session.getCalibrations().entrySet()) {              //Every calibrated channel carries its calibration
                L2RuskinChannel channel = channelByLabel.get(entry.getKey());
                if(channel == null) {
                    LOG.warn("No host channel found for calibration label: " + entry.getKey());
                    continue;
                }
                // A later sensor with the same host index overwrites an earlier one; the
                // LinkedHashMap keeps first-insertion order for encoding.
                calibrationByOrder.put(channel.getIndex(), toSensorChannelCalibration(equationFor(entry.getValue(), channel), entry.getValue(), hostChannels.size()));
            }
        }
        // No chunk is saved when nothing was calibrated, so the rebuild step then finds no blobs.
        if(calibrationByOrder.isEmpty()) return;
        byte[] blob = SensorChannelCalibrationCodec.encode(calibrationByOrder);
        rsk.saveChunk(new TypedDataChunk(datasetLabel, null, 0, 0, blob, DownloadDatasetType.CALIBRATION));
    }

    private static String equationFor(IL2Calibration calibration, L2RuskinChannel channel) {
        String equation = calibration.getEquation();                                    //Prefer the sensor's own equation
        // Both null and empty count as no equation and fall back to the host channel.
        if(equation != null && !equation.equals("")) return equation;
        LOG.warn("Sensor reported no equation for host channel " + channel.getLabel() //Otherwise fall back to the host channel's equation
                + "; falling back to the host's " + channel.getCalibrationEquation());
        return channel.getCalibrationEquation();
    }

    //Map an L2 description calibration onto the codec's channel-neutral value object: coefficients
    //arrays (empty, not null, when no correction applies) and the checked host channel indices.
    //No-correction path carries no indices.
    protected SensorChannelCalibration toSensorChannelCalibration(String equation, IL2Calibration calibration, int hostChannelCount) {
        double[] core = calibration.getCoreCoefficients();
        // An empty array rather than null keeps the codec and the length check on rebuild free of
        // null handling.
        double[] correction = calibration.isCorrectionRequired() ? calibration.getCorrectionCoefficients() : new double[0];  //no-correction: absent
        int[] channelIndices = calibration.isCorrectionRequired() ? toHostChannelIndices(calibration.getCorrectionChannelIndices(), hostChannelCount) : new int[0]; //source map unused without correction
        return new SensorChannelCalibration(calibration.getCalibrationTime(), equation, core, correction, channelIndices);
    }

    //Keep indices that are valid 1-based host channel orders; anything out of range maps to -1.
    private static int[] toHostChannelIndices(int[] indices, int hostChannelCount) {
        // Indices are 1-based: with 4 host channels, [0, 2, 5] becomes [-1, 2, -1], so the array
        // keeps its length and positions.
        return Arrays.stream(indices).map(i -> i >= 1 && i <= hostChannelCount ? i : -1).toArray();
    }
}
