/*
 * Stores Glissando datasets in .rsk SQLite files through RskFileManager. write builds a new file
 * from a header and binary payloads that were fetched beforehand: database info, then dataset,
 * instrument, channels, a single continuous schedule, samples, epoch and profile regions. append
 * opens an existing file and reads how many samples, epochs and profiles it already holds. It then
 * fetches from the GlissandoV2 client only the samples beyond that count and the profiles from the
 * last stored one onward. Both paths decode records made of an 8-byte little-endian millisecond
 * timestamp followed by one 4-byte little-endian float per channel. They number channels from 1 to
 * N, both in the channel tables and in the sample readings.
 */
package com.jalrivio.ruskin.data.glissando;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.DatasetChannel;
import com.jalrivio.ruskin.server.glissando.dto.DatasetHeaderResponse;
import com.jalrivio.ruskin.server.glissando.dto.DatasetResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Paths;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Writes or appends Glissando dataset data to a .rsk SQLite file.
 * Populates the same tables as the .epdesktop DataStore schema.
 */
public class GlissandoDatasetWriter {

    private static final Logger LOG = Logger.getLogger(GlissandoDatasetWriter.class);

    // Sample binary layout: 8-byte epoch milliseconds + 4 bytes per channel
    private static final int BYTES_PER_TIME = 8;
    /**
     * With the 8-byte timestamp this fixes the record size: three channels give 8 + 3 * 4 = 20
     * bytes per data point.
     */
    private static final int BYTES_PER_CHANNEL = 4;

    /**
     * Every instrument written by this class gets this model name, whatever the header reports.
     */
    private static final String GLISSANDO_MODEL = "RBRglissando";

    // ----- Append -----

    /**
     * Append new data from Glissando to an existing .rsk file.
     */
    public static void append(GlissandoV2 glissando, String rskFilePath, DatasetResponse dataset)
            throws ApiException {
        // Closing in finally releases the file even when a fetch from the device throws
        // ApiException partway through the append.
        RskFileManager rsk = RskFileManager.open(rskFilePath);
        try {
            appendTo(rsk, glissando, dataset);
        } finally {
            rsk.close();
        }
    }

    // ----- Full Write -----

    /**
     * Write a complete Glissando dataset from pre-fetched binary data to a new .rsk file.
     *
     * @param deviceLabel the device label (used for dataset name and filename)
     * @param header      the dataset header response
     * @param samplesData interleaved binary: [8-byte time][N x 4-byte float] repeated
     * @param profiles    decoded profile binary data (one per profile)
     * @param downcasts   decoded downcast binary data (one per profile)
     * @param upcasts     decoded upcast binary data (one per profile)
     * @return the path of the created .rsk file
     */
    public static String write(String deviceLabel, DatasetHeaderResponse header,
                               byte[] samplesData,
                               List<byte[]> profiles,
                               List<byte[]> downcasts,
                               List<byte[]> upcasts) {
        // A header with no channel list counts as zero channels, and then no samples are decoded
        // and no profile regions are inserted.
        int channelCount = header.getChannels() != null ? header.getChannels().size() : 0;
        int bytesPerDataPoint = BYTES_PER_TIME + (channelCount * BYTES_PER_CHANNEL);

        // Decode samples
        SortedSet<Sample> samples = decodeSamples(samplesData, channelCount, bytesPerDataPoint);

        // Create the .rsk file
        String filePath = FilenameUtils.getFirstUniqueFilename(
                Paths.get(RBRPreferences.getDataStoreDirectory()).toString(),
                deviceLabel.replace(":", "").replace("/", "").replace("\\", "") + ".rsk").toString();

        // The label loses every ':', '/' and '\' before it becomes the file name, so it cannot add
        // directory levels to the path under the data store directory.
        RskFileManager rsk = RskFileManager.create(filePath);
        try {
            // Insert database info
            rsk.insertDBInfo(DBType.EPDESKTOP);

            // Initialize dataset
            String udi = header.getUdi();
            // A missing or non-numeric UDI gives device id 0, and the dataset is still created.
            int deviceId = parseUdi(udi);
            int datasetId = rsk.initializeDataset(deviceLabel, deviceId);
            rsk.updateRuskinVersion(datasetId, System.getProperty("Ruskin.version"));

            // Build and init instrument
            Instrument instrument = buildInstrument(header);
            int instrumentId = rsk.initializeInstrument(datasetId, instrument);

            // Insert channels
            insertChannels(rsk, header, instrument.getSerial(), datasetId, instrumentId);

            // Insert schedule
            long samplingPeriodMillis = (long)(header.getSamplingPeriod() * 1000);
            // The header period is in seconds; for example 0.125 s becomes 125 ms, and the long
            // cast drops any fraction of a millisecond.
            ContinuousSchedule schedule = new ContinuousSchedule("Continuous", samplingPeriodMillis, "off");
            int scheduleId = rsk.insertSchedule(datasetId, instrumentId, schedule);

            // Insert sample data
            if (!samples.isEmpty()) {
                // The indices 1 to N match the reading keys that decodeSamples sets, so each float
                // lands in the channel inserted at the same position.
                int[] channelIndices = buildChannelIndices(channelCount);
                rsk.insertSampleData(datasetId, scheduleId, samples, channelIndices);
                // first() and last() are the lowest and highest samples under Sample's natural
                // ordering, and the epoch spans their timestamps.
                rsk.insertEpoch(datasetId, samples.first().getTimestamp(), samples.last().getTimestamp());
            }

            // Insert profile regions
            insertProfileRegions(rsk, datasetId, profiles, downcasts, upcasts, channelCount);
        } finally {
            rsk.close();
        }

        return filePath;
    }

    // ----- Append (on existing RskFileManager) -----

    static void appendTo(RskFileManager rsk, GlissandoV2 glissando, DatasetResponse dataset)
            throws ApiException {
        String udi = dataset.getUdi();
        // An append always targets dataset id 1, and updateProfileRegion assumes the same id.
        int datasetId = 1;
        // The record layout comes from the channel columns already in the file, not from the
        // server, so new samples decode with the same width as the stored ones.
        int channelCount = rsk.getSampleDao().getDataTableChannelIndices().size();
        int bytesPerDataPoint = BYTES_PER_TIME + (channelCount * BYTES_PER_CHANNEL);

        // Current state in file
        List<Long> epochs = rsk.selectEpochs(datasetId);
        // With no epoch yet both bounds are 0, and the profile lookup runs over that zero range.
        long currentFirstTimestamp = epochs.isEmpty() ? 0 : epochs.get(0);
        long currentLastTimestamp = epochs.isEmpty() ? 0 : epochs.get(epochs.size() - 1);
        List<ProfileRegion> existingProfiles = rsk.retrieveProfileRegions(datasetId,
                currentFirstTimestamp, currentLastTimestamp);
        // The local count doubles as the server offset: fetching starts at sample index
        // localSampleCount. This assumes the server returns samples in the same order the file
        // received them.
        long localSampleCount = rsk.getSampleCount(datasetId);

        // Append new samples
        long newLastTimestamp = appendSamples(rsk, glissando, udi, datasetId,
                channelCount, bytesPerDataPoint, localSampleCount, dataset.getSampleCount());
        // appendSamples returns 0 when nothing was added, so the epoch is rewritten only when new
        // samples reach past the stored end.
        if (newLastTimestamp > currentLastTimestamp) {
            long epochStart = currentFirstTimestamp;
            // When the file has no epoch, the start comes from server sample 0. If that sample
            // cannot be decoded, the start stays 0.
            if (epochs.isEmpty()) {
                SortedSet<Sample> firstSamples = decodeSamples(glissando.getDatasetSamples(udi, 0, 1),
                        channelCount, bytesPerDataPoint);
                if (!firstSamples.isEmpty()) epochStart = firstSamples.first().getTimestamp();
            }
            rsk.insertEpoch(datasetId, epochStart, newLastTimestamp);
        }

        // Append missing profile data
        appendProfiles(rsk, glissando, udi, datasetId, existingProfiles,
                dataset.getProfileCount(), bytesPerDataPoint);
    }

    private static void appendProfiles(RskFileManager rsk, GlissandoV2 glissando, String udi,
                                    int datasetId, List<ProfileRegion> existingProfiles,
                                    int serverProfileCount, int bytesPerDataPoint)
            throws ApiException {
        int localProfileCount = existingProfiles.size();
        // Server profile numbers start at 1, and the last local profile is fetched again because
        // it may have grown since. For example, with 3 local and 5 server profiles, profile 3 is
        // re-checked and profiles 4 and 5 are inserted.
        int startIndex = Math.max(1, localProfileCount);

        for (int i = startIndex; i <= serverProfileCount; i++) {
            byte[] downcast = glissando.getDatasetProfileDowncast(udi, i);
            byte[] upcast = glissando.getDatasetProfileUpcast(udi, i);
            // A profile whose downcast or upcast lacks a full record is skipped without being
            // stored, so a later append fetches it again.
            if (!isCompleteCastPair(downcast, upcast, bytesPerDataPoint)) continue;

            byte[] profile = glissando.getDatasetProfile(udi, i);
            ProfileRegion profileRegion = buildProfileRegion(profile, downcast, upcast, bytesPerDataPoint);
            // Given the start index, this branch is taken only for the last local profile. get(i -
            // 1) relies on the stored profiles being in the same order as the server numbering.
            if (i <= localProfileCount) {
                ProfileRegion existingProfile = existingProfiles.get(i - 1);
                // update local profile if the device now has more data
                if (profileRegion.getEnd() > existingProfile.getEnd()) {
                    updateProfileRegion(rsk, existingProfile, profileRegion);
                }
                continue;
            }
            rsk.insertRegion(datasetId, profileRegion);
        }
    }

    private static long appendSamples(RskFileManager rsk, GlissandoV2 glissando, String udi,
                                      int datasetId, int channelCount, int bytesPerDataPoint,
                                      long localSampleCount, int serverSampleCount)
            throws ApiException {
        // A file holding as many samples as the server, or more, adds nothing and reports 0 as its
        // last timestamp.
        int newSampleCount = (int)(serverSampleCount - localSampleCount);
        if (newSampleCount <= 0) return 0;

        byte[] samplesData = glissando.getDatasetSamples(udi, (int)localSampleCount, newSampleCount);
        SortedSet<Sample> samples = decodeSamples(samplesData, channelCount, bytesPerDataPoint);
        if (samples.isEmpty()) return 0;

        // New samples go under the dataset's first schedule; write creates exactly one schedule
        // per file.
        List<?> schedules = rsk.selectSchedules(datasetId);
        int scheduleId = ((Schedule) schedules.get(0)).getId();
        rsk.insertSampleData(datasetId, scheduleId, samples, buildChannelIndices(channelCount));
        return samples.last().getTimestamp();
    }

    /**
     * Builds the 1-based channel index list; a count of 3 gives {1, 2, 3}, and 0 gives an empty
     * array.
     */
    private static int[] buildChannelIndices(int channelCount) {
        int[] channelIndices = new int[channelCount];
        for (int i = 0; i < channelCount; i++) {
            channelIndices[i] = i + 1;
        }
        return channelIndices;
    }

    // ----- Instrument -----

    private static Instrument buildInstrument(DatasetHeaderResponse header) {
        Instrument instrument = new Instrument();
        instrument.setModel(GLISSANDO_MODEL);
        // Firmware type and version are fixed values, because nothing in the header is read for
        // them.
        instrument.setFirmwareType(FirmwareType.UNKNOWN.getTypeInteger());
        instrument.setFirmwareVersion(FirmwareVersion.of("1.0"));

        // A serial that is not a plain integer is logged and left at the Instrument default, and
        // the write continues.
        if (header.getInstrument() != null && header.getInstrument().getSerial() != null) {
            try {
                instrument.setSerial(Integer.parseInt(header.getInstrument().getSerial()));
            } catch (NumberFormatException e) {
                LOG.warn("Could not parse instrument serial: " + header.getInstrument().getSerial());
            }
        }
        return instrument;
    }

    // ----- Profile Regions -----

    private static void insertProfileRegions(RskFileManager rsk, int datasetId,
                                             List<byte[]> profiles,
                                             List<byte[]> downcasts,
                                             List<byte[]> upcasts,
                                             int channelCount) {
        // Missing cast lists or zero channels mean no regions. When casts are present, profiles
        // must hold at least as many entries as the shorter cast list, or get throws.
        if (downcasts == null || upcasts == null || channelCount == 0) return;
        int pointSize = BYTES_PER_TIME + (channelCount * BYTES_PER_CHANNEL);

        for (int i = 0; i < Math.min(downcasts.size(), upcasts.size()); i++) {
            byte[] downcast = downcasts.get(i);
            byte[] upcast = upcasts.get(i);
            // Incomplete cast pairs are skipped, but the loop index still pairs profiles,
            // downcasts and upcasts by the same position.
            if (!isCompleteCastPair(downcast, upcast, pointSize)) continue;

            byte[] profile = profiles.get(i);
            rsk.insertRegion(datasetId, buildProfileRegion(profile, downcast, upcast, pointSize));
        }
    }

    private static ProfileRegion buildProfileRegion(byte[] profile, byte[] downcast, byte[] upcast,
                                                    int pointSize) {
        // Profile start is the first timestamp of the profile and profile end is the timestamp of
        // its last full record. The downcast runs from the profile start to the downcast's last
        // timestamp, and the upcast runs from its own first timestamp to the profile end.
        long profileStart = readLong(profile, 0);
        long downcastEnd = readLong(downcast, lastSampleOffset(downcast, pointSize));
        long upcastStart = readLong(upcast, 0);
        long profileEnd = readLong(profile, lastSampleOffset(profile, pointSize));

        ProfileRegion region = new ProfileRegion(-1, profileStart, profileEnd, "", "");
        CastRegion down = new CastRegion(-1, profileStart, downcastEnd, "", "");
        down.setCastType("DOWN");
        CastRegion up = new CastRegion(-1, upcastStart, profileEnd, "", "");
        up.setCastType("UP");
        region.setDownCast(down);
        region.setUpCast(up);
        // Each cast links back to its profile, and the profile links to both casts.
        down.setProfile(region);
        up.setProfile(region);
        return region;
    }

    // ----- Helpers -----

    /**
     * Decode interleaved binary sample data into a SortedSet of Sample objects.
     * Format: [8-byte long timestamp milliseconds][N x 4-byte floats] repeated.
     */
    private static SortedSet<Sample> decodeSamples(byte[] data, int channelCount, int bytesPerDataPoint) {
        SortedSet<Sample> samples = new TreeSet<>();
        // Null data, zero channels or less than one full record all give an empty set.
        if (data == null || channelCount == 0 || data.length < bytesPerDataPoint) return samples;

        // Integer division drops a trailing partial record: 45 bytes at 20 bytes per point give 2
        // samples, and the last 5 bytes are ignored.
        int count = data.length / bytesPerDataPoint;

        for (int s = 0; s < count; s++) {
            int offset = s * bytesPerDataPoint;
            long timestamp = readLong(data, offset);

            // A record whose timestamp falls outside the logger time range is logged and skipped,
            // and the remaining records are still decoded.
            if (timestamp > TimeUtils.MAX_LOGGER_TIME || timestamp < TimeUtils.MIN_LOGGER_TIME) {
                LOG.error(String.format("Bad sample rejected: timestamp = %d", timestamp));
                continue;
            }

            Sample sample = new Sample(timestamp);
            for (int ch = 0; ch < channelCount; ch++) {
                int valueOffset = offset + BYTES_PER_TIME + (ch * BYTES_PER_CHANNEL);
                float value = readFloat(data, valueOffset);
                sample.setReading(ch + 1, (double) value);
            }
            // TreeSet ignores a sample that compares equal to one already present.
            samples.add(sample);
        }
        return samples;
    }

    /**
     * Insert channel metadata into metaData_Channels and instrument_Channels.
     * Uses the channel catalog for names and units.
     */
    private static void insertChannels(RskFileManager rsk, DatasetHeaderResponse header,
                                       int serial, int datasetId, int instrumentId) {
        List<DatasetChannel> channels = header.getChannels();
        if (channels == null) return;

        // Insert in column order
        for (int i = 0; i < channels.size(); i++) {
            DatasetChannel dsCh = channels.get(i);
            Channel modelChannel = Channel.get(dsCh.getType());

            String shortName = modelChannel.getKey();
            String longName = modelChannel.getName();
            String plainTextName = modelChannel.getPlainTextName();
            // Units and label from the server take precedence over the catalog entry unless they
            // are null or empty.
            String unitName = (dsCh.getUnits() != null && !dsCh.getUnits().isEmpty())
                ? dsCh.getUnits() : modelChannel.getUnits();
            String unitPlainText = modelChannel.getPlainTextUnits();
            // otherNames: use label if present
            String otherNames = (dsCh.getLabel() != null && !dsCh.getLabel().isEmpty())
                ? dsCh.getLabel() : modelChannel.getLabel();

            com.jalrivio.ruskin.database.sqlite.datatypes.Channel channel =
                    new com.jalrivio.ruskin.database.sqlite.datatypes.Channel(
                            i + 1,              // channelIndex (1-based)
                            i + 1,
                            serial,
                            shortName,
                            longName,
                            unitName,
                            plainTextName,
                            unitPlainText,
                            0,
                            "",
                            1.0f,
                            otherNames,
                            "",
                            "",
                            null,
                            0,
                            "MEASURED"
                    );
            rsk.insertChannel(channel);

            rsk.insertInstrumentChannel(datasetId, instrumentId, 0, channel);
        }
    }

    /**
     * Each cast needs at least one full record, so both offset 0 and lastSampleOffset point inside
     * the array.
     */
    private static boolean isCompleteCastPair(byte[] downcast, byte[] upcast, int pointSize) {
        return downcast != null && upcast != null
                && downcast.length >= pointSize && upcast.length >= pointSize;
    }

    private static int lastSampleOffset(byte[] data, int pointSize) {
        // Gives the offset of the last complete record: a length of 45 with 20-byte points gives
        // 45 / 20 * 20 - 20 = 20.
        return data.length / pointSize * pointSize - pointSize;
    }

    /**
     * Parse the UDI string as an integer device ID.
     * Returns 0 if the UDI is missing or cannot be parsed.
     */
    public static int parseUdi(String udi) {
        // Dataset creation uses this value as the device id, and 0 stands for an absent or
        // non-integer UDI.
        if (udi == null || udi.isEmpty()) return 0;
        try {
            return Integer.parseInt(udi);
        } catch (NumberFormatException e) {
            LOG.warn("Could not parse dataset UDI as integer: " + udi);
            return 0;
        }
    }

    private static float readFloat(byte[] data, int offset) {
        // Reads four little-endian bytes at offset; wrap throws IndexOutOfBoundsException if fewer
        // than four remain.
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    private static long readLong(byte[] data, int offset) {
        // Reads eight little-endian bytes at offset; wrap throws IndexOutOfBoundsException if
        // fewer than eight remain.
        return ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    private static void updateProfileRegion(RskFileManager rsk, ProfileRegion existingProfile,
                                      ProfileRegion updatedProfile) {
        // The casts are looked up by the old profile bounds, so this query must run before those
        // bounds are overwritten below.
        List<CastRegion> existingCasts = rsk.retrieveCastRegions(1,
                existingProfile.getStart(), existingProfile.getEnd());

        existingProfile.setStart(updatedProfile.getStart());
        existingProfile.setEnd(updatedProfile.getEnd());
        rsk.updateRegion(existingProfile);

        for (CastRegion existingCast : existingCasts) {
            // A cast typed DOWN takes the new downcast bounds; any other cast type takes the
            // upcast bounds.
            CastRegion updatedCast = "DOWN".equals(existingCast.getCastType())
                ? updatedProfile.getDownCast()
                : updatedProfile.getUpCast();
            if (updatedCast == null) continue;

            // The cast's profile reference is rebuilt from its stored profile id and the widened
            // profile bounds before the cast row is updated.
            existingCast.setProfile(new ProfileRegion(existingCast.getProfileId(),
                existingProfile.getStart(), existingProfile.getEnd(), "", ""));
            existingCast.setStart(updatedCast.getStart());
            existingCast.setEnd(updatedCast.getEnd());
            rsk.updateRegion(existingCast);
        }
    }
}
