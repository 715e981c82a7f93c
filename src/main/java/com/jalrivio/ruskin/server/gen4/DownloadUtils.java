/*
 * Works out how many bytes of a dataset to download and how large each request chunk may be, then
 * joins the received chunks into one byte array. getAmountOfDataToDownload gives the total,
 * getChunkSize trims a request to whole records, and updateChunkSize shrinks the last request so
 * it ends exactly at the total. Record size comes from the block type, channel count and storage
 * width, and getChunkSize combines them.
 */
package com.jalrivio.ruskin.server.gen4;

import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.header.ChannelGroup;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DownloadUtils {

    /**
     * DATA always uses the per-schedule count; EVENTS and META fall back to whole-dataset counts
     * when scheduleLabel is null or empty.
     */
    public static long getAmountOfDataToDownload(Dataset dataset, String scheduleLabel, DownloadDatasetType blockType) {
        switch (blockType) {
        case DATA:
            return dataset.getScheduleDataByteCount(scheduleLabel);
        case EVENTS:
            return !StringUtils.isNullOrEmpty(scheduleLabel)
                    ? dataset.getScheduleEventByteCount(scheduleLabel)
                    : dataset.getEventByteCount();
        case META:
            return !StringUtils.isNullOrEmpty(scheduleLabel)
                    ? dataset.getScheduleMetaByteCount(scheduleLabel)
                    : dataset.getMetaByteCount();
        default:
            throw new IllegalArgumentException();
        }
    }

    public static int getChunkSize(DownloadDatasetType type, DataStorageType storageType, long datasetByteSize,
            int maximumChunkSize, int numberOfChannels) {
        // Example: datasetByteSize 1000, maximumChunkSize 512, DATA block, 3 channels of 4-byte
        // storage gives a 20-byte record; size 512 minus 512 % 20 = 12 gives 500. A dataset
        // smaller than one record yields 0.
        int size = datasetByteSize < maximumChunkSize ? (int) datasetByteSize : maximumChunkSize;

        int payloadBytes = getDataStorageBytes(storageType);
        int chunkBytes = getChunkSizeForType(type, numberOfChannels, payloadBytes);

        if (size % chunkBytes != 0) {
            size -= (size % chunkBytes);
        }

        return size;
    }

    public static int getChunkSizeForType(DownloadDatasetType type, int channelCount, int payloadBytes) {
        switch (type) {
        case DATA:
            // A data record is 8 bytes plus one value per channel, so 3 channels of FLOAT64 make 8
            // + 24 = 32 bytes.
            return 8 + (channelCount * payloadBytes);
        case EVENTS:
            return 24;
        default:
            // Any other type uses 1, so getChunkSize never trims it.
            return 1;
        }
    }

    public static int getDataStorageBytes(DataStorageType type) {
        switch (type) {
        case CAL_FLOAT64:
        case FLOAT64:
            return 8;
        default:
            // Every storage type other than the two 64-bit ones is treated as 4 bytes wide.
            return 4;
        }
    }

    /**
     * Collects the channel indices of all channel groups that belong to the given
     * schedule, keeping the order of the groups: all channels of one group come
     * before the channels of the next group.
     *
     * @param scheduleId
     *            schedule involved in the download
     * @param channelGroups
     *            current list of channel groups
     * @return ordered view of channel indices to parse the download
     */
    public static List<Integer> getDownloadingChannelIndicesOrder(int scheduleId, List<ChannelGroup> channelGroups) {
        // Within a group, indices follow the key iteration order of that group's channel map.
        List<Integer> indices = channelGroups.stream().filter(g -> g.getScheduleIds().contains(scheduleId))
                .map(ChannelGroup::getChannels).map(Map::keySet).flatMap(Set::stream).collect(Collectors.toList());
        return indices;
    }

    public static byte[] parseChunks(List<TypedDataChunk> chunks) {
        // chunks.stream() is sequential, so the empty combiner is never called and bytes come out
        // in list order.
        return chunks.stream().map(TypedDataChunk::getData).collect(ByteArrayOutputStream::new,
                (b, e) -> b.write(e, 0, e.length),
                (b1, b2) -> {}).toByteArray();
    }

    public static int updateChunkSize(int downloadProgressBytes, int chunkSize, long datasetByteSize) {
        // Example: progress 900, chunkSize 500, dataset 1000 gives a final chunk of 100 bytes.
        if (downloadProgressBytes + chunkSize > datasetByteSize) {
            return (int) (datasetByteSize - downloadProgressBytes);
        }
        return chunkSize;
    }
}
