/*
 * Describes one dataset: its logging and sample timing, its channels grouped as raw, measured,
 * derived and engineering, its events and breaks, the logger's identity and firmware, the file it
 * lives in, and correction parameters. Most members are abstract. The defaults shown report a
 * single schedule, no multi-schedule schema, a rebuildable dataset and a sample table named
 * "data".
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.filereaders.LiveRSKDBReader;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;

import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public interface IDataset
{
    boolean isLive();

    /**
     * Defaults to false; implementations with more than one schedule override it.
     */
    default boolean hasMultipleSchedules()
    {
        return false;
    }

    default boolean hasMultiScheduleSchema()
    {
        return false;
    }

    /**
     * Defaults to true, so only implementations that cannot be rebuilt need to override it.
     */
    default boolean isRebuildable()
    {
        return true;
    }

    boolean isSimplifiedDepthCalculation();

    void setIsLive(boolean isLive);

    boolean isStreaming();

    void setIsStreaming(boolean isStreaming);

    long getfetchingRate();

    void setFetchingRate(long fetchingRate);

    String getComment();

    void setComment(String comment);

    int getNSamples();

    /**
     * Name of the table holding samples. It defaults to "data" unless an implementation overrides
     * it.
     */
    default String getDataTable()
    {
        return "data";
    }

    boolean isProfiling();

    @Deprecated
    String getLoggerStart();

    long getLoggingStart();

    long getLoggingEnd();

    long getSamplePeriod();

    List<IRuskinChannel> getAllRawChannels();

    List<IChannelType> getRawTypes();

    List<IChannelType> getEngineeringTypes();

    /**
     * DerivedChannelFactory indexes this list by each channel's type key to find temperature,
     * pressure and conductivity channels. Two channels with the same key therefore collapse to the
     * last one.
     */
    List<IRuskinChannel> getAllEngineeringChannels();

    List<IRuskinChannel> getDerivedChannels();

    List<IRuskinChannel> getRawChannels();

    IRuskinChannel getRawChannel(int index);

    Iterator<IRuskinChannel> getDerivedChannelIterator();

    Iterator<IRuskinChannel> getMeasuredChannelIterator();

    int getRawChannelCount();

    IRuskinChannel getDerivedChannel(int index);

    int getDerivedChannelCount();

    IRuskinChannel getMeasuredChannel(int index);

    int getMeasuredChannelCount();

    IRuskinChannel getEngineeringChannel(int index);

    int getEngineeringChannelCount();

    void addChannel(IRuskinChannel channel);

    List<Interval> getBreaks();

    List<IBurst> getBursts();

    List<RuskinEvent> getTimestamps();

    List<RuskinEvent> getBstEvents();

    TimeZone getNormalizedTimeZone();

    String getFilePath();

    int[] getMemoryImage();

    int getNBytesInMemoryHeader();

    long getFirstSampleTime();

    long getLastSampleTime();

    long getFirstEventTime();

    long getLastEventTime();

    long getHostTime();

    long getLoggerTime();

    long getLoggerTimeDrift();

    String getMode();

    float getLoggerHeight();

    FirmwareVersion getLoggerFirmware();

    String getLoggerModel();

    Integer getLoggerSerial();

    String getLoggerPartNumber();

    String getLoggerMemoryType();

    double computeDepth(double pressdbar);

    String getFileFullPath();

    void setFileFullPath(String filePath);

    String getFilenamePlain();

    String getFilename();

    void setFilename(String fileName);

    int getNStreamedSamples();

    void incrementNStreamedSamples(int count);

    void clearNStreamedSamples();

    List<RuskinError> getErrors();

    void close();


    Float getLatitude();
    Float getLongitude();
    String getStation();
    String getCruise();

    long getDownloadDateTime();
    public String getVersion();

    public int getId();

    Float getWaterDensity();

    Float getAtmPressure();

    long getWaveBurstSamplingPeriod();

    String valueToHex(double convertY);

    /**
     * DerivedChannelFactory treats null as "no correction available". Otherwise it reads indices 0
     * to 3 as a, b, Tc and c, and may overwrite index 1 with 0 in the returned array.
     */
    Double[] getCondCorrCoefficients();

    String getDescriptiveVersion();

    List<String> getDatasetNames(); //All of the dataset names that are in the list

    boolean hasWaveData();

    void addErrors(List<RuskinError> errors);

    long getWaveBurstSampleLength();

    long getWaveBurstSampleRate();

    void updateDerivedChannelSamples(Integer numSamples);

    void updateMS310DerivedChannelSamples(Integer numSamplesFirst, Integer numSamplesLast);

    Integer getActualAvgSampleSize();

    String getAveraging();

    boolean isSimulated();

    boolean isMicroSalinometer();


    RskFile getRskFile();

    void setLiveDataReader(LiveRSKDBReader reader);

    List<ProfileRegion> getProfileRegions();

    List<ProfileRegion> getProfileRegions(long start, long end);
}
