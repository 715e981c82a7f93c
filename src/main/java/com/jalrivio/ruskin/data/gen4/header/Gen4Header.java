/*
 * Collects the parsed parts of a header in one mutable object: deployment, logger info,
 * configuration, settings, schedules, channel groups, front-end groups and channels. A caller
 * fills it through setters and then queries it. Lookups by channel index or schedule label scan
 * the lists and throw IllegalArgumentException when nothing matches. The schedule queries unwrap
 * each Schedule to its inner sampling schedule and test that schedule's class. isValidForRsk
 * combines the validity flag with checks that the required parts were set, so it reflects the
 * header only after the setters have run.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.TideSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.WaveSamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.DatabaseVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Gen4Header {

    /**
     * Lowest schema version whose channels carry the nature parameter; see
     * supportsChannelNatureParameter.
     */
    private static final String SCHEMA_VERSION_NATURE_FIELD_SUPPORT = "0.2.1";
    /**
     * Defaults used until a setter overrides them: size 0, valid, a gen4 header, and header type
     * 1.
     */
    private int size = 0;
    private boolean isValid = true;
    private boolean isGen4Header = true;
    private int hash;
    private Deployment deployment;
    private String schemaVersion = "";
    private int headerType = 1;
    private LoggerInfo loggerInfo;
    private Configuration configuration;
    private Settings settings;
    private List<Schedule> schedules = new ArrayList<>();
    private List<ChannelGroup> channelGroups = new ArrayList<>();
    private List<FeGroup> feGroups = new ArrayList<>();
    private List<Channel> channels = new ArrayList<>();

    public List<ChannelGroup> getChannelGroups() {
        return channelGroups;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Returns the label of the first channel whose getIndex matches. Duplicate indexes resolve to
     * the earliest in list order.
     */
    public String getChannelLabelWithIndex(int i) {
        Channel channel = channels.stream()
                                  .filter(c -> c.getIndex() == i)
                                  .findFirst()
                                  .orElseThrow(() -> new IllegalArgumentException("No channel found with index " + i));
        return channel.getLabel();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Throws NullPointerException if setDeployment has not been called with a non-null value.
     */
    public DataStorageType getDataStorageType() {
        return deployment.getDataFormat();
    }

    public Deployment getDeployment() {
        return deployment;
    }

    public List<FeGroup> getFeGroups() {
        return feGroups;
    }

    public int getHash() {
        return hash;
    }

    /**
     * True when at least one schedule's inner schedule is a Gen4RegimesSamplingSchedule; an empty
     * schedule list gives false. The tide and wave checks below follow the same pattern.
     */
    public boolean hasRegimeSchedules() {
        return getSchedules().stream()
                             .map(Schedule::getSchedule)
                             .anyMatch(Gen4RegimesSamplingSchedule.class::isInstance);
    }

    public boolean hasTideSchedules() {
        return getSchedules().stream()
                             .map(Schedule::getSchedule)
                             .anyMatch(TideSamplingSchedule.class::isInstance);
    }

    public boolean hasWaveSchedules() {
        return getSchedules().stream()
                             .map(Schedule::getSchedule)
                             .anyMatch(WaveSamplingSchedule.class::isInstance);
    }

    public int getHeaderType() {
        return headerType;
    }

    public LoggerInfo getLoggerInfo() {
        return loggerInfo;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * Keeps schedule list order and drops every inner schedule of another type.
     */
    public List<Gen4RegimesSamplingSchedule> getRegimesSchedules() {
        return getSchedules().stream()
                             .map(Schedule::getSchedule)
                             .filter(Gen4RegimesSamplingSchedule.class::isInstance)
                             .map(Gen4RegimesSamplingSchedule.class::cast)
                             .collect(Collectors.toList());
    }

    /**
     * Label matching is exact and case-sensitive, and the first match wins. A schedule with a null
     * label throws NullPointerException when it is reached.
     */
    public Schedule getSchedule(String label) {
        return schedules.stream()
                        .filter(s -> s.getLabel().equals(label))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Schedule not found with label : " + label));
    }

    /**
     * Maps each schedule's index to its inner schedule's id. Two schedules with the same index
     * make Collectors.toMap throw IllegalStateException.
     */
    public Map<Integer, Integer> getScheduleIndexToIdMap() {
        return schedules.stream()
                        .collect(Collectors.toMap(Schedule::getIndex, s -> s.getSchedule().getId()));
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public Settings getSettings() {
        return settings;
    }

    public int getSize() {
        return size;
    }

    public boolean isGen4Header() {
        return isGen4Header;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Requires the validity flag, a deployment, a configuration, logger info and at least one
     * schedule. Settings, channels and groups are not checked.
     */
    public boolean isValidForRsk() {
        return isValid && deployment != null && !schedules.isEmpty() && configuration != null && loggerInfo != null;
    }

    /**
     * The setters store the given lists by reference; later changes to those lists show in this
     * header.
     */
    public void setChannelGroups(List<ChannelGroup> channelGroups) {
        this.channelGroups = channelGroups;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setDeployment(Deployment deployment) {
        this.deployment = deployment;
    }

    public void setFeGroups(List<FeGroup> feGroups) {
        this.feGroups = feGroups;
    }

    public void setGen4Header(boolean gen4Header) {
        isGen4Header = gen4Header;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    public void setHeaderType(int headerType) {
        this.headerType = headerType;
    }

    public void setLoggerInfo(LoggerInfo loggerInfo) {
        this.loggerInfo = loggerInfo;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setValidHeader(boolean validHeader) {
        isValid = validHeader;
    }

    /**
     * Compares the stored schema version against 0.2.1 using DatabaseVersion, so a header at 0.2.1
     * or later reports support.
     */
    public boolean supportsChannelNatureParameter() {
        return DatabaseVersion.of(schemaVersion).isAtOrLaterThan(DatabaseVersion.of(SCHEMA_VERSION_NATURE_FIELD_SUPPORT));
    }

}
