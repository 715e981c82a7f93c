package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.SensorInventoryCodec;
import com.jalrivio.ruskin.data.gen4.SensorInventoryEntry;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

//Integrated-sensor SENSOR-inventory path: write the instrument's RBR sensors as a SENSOR blob and
//rebuild the per-dataset instrumentSensor rows from it, one row per (sensor, channel).
public class IntegratedSensorInventoryCapture {

    private static final Logger LOG = Logger.getLogger(IntegratedSensorInventoryCapture.class);

    //Encode the instrument's RBR sensors into one SENSOR chunk on the dataset. Maps each sensor's
    //channel labels to host channel indices via a local label->channel index derived from the
    //description. No-op when there is no such sensor.
    public void writeSensorInventoryBlob(PhysicalGen4 instrument, RskFileManager rsk, String datasetLabel) {
        Map<String, L2RuskinChannel> channelByLabel = new HashMap<>();                   //Local label->channel index
        for(L2RuskinChannel channel : instrument.getDescription().getChannelsAsList()) channelByLabel.put(channel.getLabel(), channel);
        List<SensorInventoryEntry> entries = new ArrayList<>();
        for(Sensor sensor : instrument.getSensors()) {
            // Non-RBR sensors are left out of the inventory entirely.
            if(!sensor.isRBR()) continue;                                                //Only RBR sensors
            List<Integer> channelOrders = new ArrayList<>();
            for(String label : sensor.getChannelLabels()) {
                L2RuskinChannel channel = channelByLabel.get(label);
                // Labels with no host channel are dropped from the orders, while the full label
                // list is still stored, so the two lists may differ in length.
                if(channel != null) channelOrders.add(channel.getIndex());
            }
            entries.add(new SensorInventoryEntry(sensor.getLabel(), sensor.getSerialNumber(), sensor.getProductNumber(), sensor.getChannelLabels(), channelOrders));
        }
        // No chunk is saved without any RBR sensor, so the rebuild then inserts nothing.
        if(entries.isEmpty()) return;
        byte[] blob = SensorInventoryCodec.encode(entries);
        rsk.saveChunk(new TypedDataChunk(datasetLabel, null, 0, 0, blob, DownloadDatasetType.SENSOR));
    }

    //Read-back / rebuild: look up the dataset by label, then delegate.
    public void buildSensorsFromBlobs(RskFileManager rsk, String datasetLabel) {
        buildSensorsFromBlobs(rsk, rsk.getDatasetId(datasetLabel));
    }

    //Rebuild instrumentSensor rows from the dataset's SENSOR chunks, one row per (sensor, owned
    //channel). A channel label absent from this file's channel map is warned about and skipped.
    public void buildSensorsFromBlobs(RskFileManager rsk, int datasetId) {
        // Rebuild looks channels up by label in this file, not by the stored orders, so the rows
        // follow this file's numbering.
        Map<String, Integer> orderByLabel = rsk.selectChannelOrdersByLabel();        //This host file's channel label -> order
        List<ChunkData> chunks = rsk.selectSensorChunks(datasetId);
        for(ChunkData chunk : chunks) {
            try {
                for(SensorInventoryEntry entry : SensorInventoryCodec.decode(chunk.getData())) {
                    for(String label : entry.channelLabels()) { //Per-channel ownership rows carrying channel order, serial number and label
                        Integer channelOrder = orderByLabel.get(label);
                        if(channelOrder == null) {
                            LOG.warn(String.format("Sensor %s owns channel %s, which this file has no channel for", entry.serialNumber(), label));
                            continue;
                        }
                        // One row is inserted per owned channel, so a sensor with three matched
                        // channels gives three rows.
                        rsk.insertInstrumentSensor(new com.jalrivio.ruskin.database.sqlite.datatypes.Sensor(channelOrder, entry.serialNumber(), entry.label()));
                    }
                }
            } catch(RuntimeException e) {                                            //An unreadable chunk is skipped; the others are still processed
                LOG.error("Skipped unreadable SENSOR blob: " + e.getMessage());
            }
        }
    }

    //Resolve the owning sensor for a channel from this dataset's SENSOR chunks. Null when no
    //chunk/sensor owns it.
    public Sensor resolveOwningSensor(RskFileManager rsk, int datasetId, String channelLabel) {
        for(ChunkData chunk : rsk.selectSensorChunks(datasetId)) {
            try {
                for(SensorInventoryEntry entry : SensorInventoryCodec.decode(chunk.getData())) {
                    // The first chunk and entry owning the label wins; any later owner of the same
                    // label is ignored.
                    if(entry.channelLabels().contains(channelLabel)) {
                        // The rebuilt Sensor carries only label, serial, product number and
                        // channel labels.
                        return new Sensor(entry.label(), entry.serialNumber(), entry.productNumber(), entry.channelLabels());
                    }
                }
            } catch(RuntimeException e) {                                             //No resolution; keep scanning other chunks
                LOG.error("Skipped unreadable SENSOR blob: " + e.getMessage());
            }
        }
        return null;
    }
}
