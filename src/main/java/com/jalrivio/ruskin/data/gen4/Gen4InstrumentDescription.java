/*
 * Declares what a gen4 instrument description offers on top of InstrumentDescription. It is one
 * object that holds the instrument's topology (nodes, devices, ports, PCBAs and front-end
 * modules), its sampling schedules, configurations, channel groups and datasets, its sensors with
 * their calibration sessions, and its output format, storage, permissions and power figures.
 * Schedules, configurations and channel groups each keep a selected item next to their collection.
 * Several collections are read as ManagedList but replaced through plain List setters. Only
 * signatures are declared here, so rules about order, label uniqueness or null handling are set by
 * each implementation.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.ManagedList;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.download.Gen4DownloadProperties;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** 
 * Interface for target descriptions gen4 instruments.
 */
public interface Gen4InstrumentDescription extends InstrumentDescription {


    /**
     * The topology setters replace whole lists or objects at once. None of them has an add or
     * remove counterpart here, unlike schedules, configurations, datasets, channel groups and
     * sensors.
     */
    void setNodes(List<Node> nodes);
    void setDevices(List<Device> devices);
    void setPorts(List<Port> ports);
    void setSettings(Settings settings);
    void setDeployment(Deployment deployment);
    Deployment getDeployment();
    /**
     * Configurations can be looked up by position or by label. Both lookups return a bare
     * Configuration rather than an Optional, so the type does not say what happens when there is
     * no match.
     */
    ManagedList<Configuration> getConfigurations();
    Configuration getConfiguration(int index);
    Configuration getConfiguration(String label);
    List<String> getConfigurationLabels();
    void setConfigurations(List<Configuration> configurations);
    /**
     * The schedule list is read as a ManagedList but replaced through any List, so readers and
     * writers work with different types.
     */
    ManagedList<SamplingSchedule> getSamplingSchedules();
    SamplingSchedule getSchedule(int index);
    SamplingSchedule getSchedule(String label);
    void removeSamplingSchedules();
    void removeSamplingSchedule(String label);
    void removeSamplingSchedule(SamplingSchedule samplingSchedule);
    void addSamplingSchedule(SamplingSchedule samplingSchedule);
    void addSamplingSchedule(int index, SamplingSchedule samplingSchedule);
    void setSamplingSchedules(List<SamplingSchedule> samplingSchedules);
    List<String> getScheduleLabels();
    List<SamplingSchedule> getActiveSamplingSchedules();
    SamplingSchedule getSelectedSchedule();
    /**
     * These selected-schedule getters return boxed Long, so a caller that unboxes them must allow
     * for null. The matching setters below take primitive long and cannot receive null.
     */
    Long getSelectedSamplingScheduleSamplingPeriod();
    Long getSelectedSamplingScheduleMeasurementPeriod();
    Long getSelectedSamplingScheduleMeasurementCount();
    void setSelectedSchedule(SamplingSchedule schedule);
    void setSelectedScheduleToType(SamplingMode mode);
    void setSelectedSchedulePeriod(long interval);
    void setSelectedScheduleMeasurementPeriod(long measurementPeriod);
    void setSelectedScheduleMeasurementCount(long measurementCount);
    void setSelectedScheduleMeasurementDuration(long measurementDuration);
    void removeConfiguration(String label);
    void removeConfiguration(Configuration configuration);
    void addConfiguration(Configuration configuration);
    void removeConfigurations();
    /**
     * removeConfigurations and clearConfigurations share one shape, as do removeDatasets and
     * clearDatasets. Any difference between the two verbs is defined only by the implementation.
     */
    void clearConfigurations();
    /**
     * These two setters take no argument, so storage access is chosen by which of them is called.
     */
    void setStorageAccessInstrument();
    void setStorageAccessUsbHost();
    /**
     * setDataType takes a String, while getDataType returns DataStorageType and
     * setOutputFormatDataType takes DataStorageType. That gives two setter routes with different
     * argument types.
     */
    void setDataType(String dataType);
    
    List<String> getChannelsForSimulation();
    void setChannelsForSimulation(List<String> channels);
    
    void setInstrumentName(String label);
    void setEncoding(String encoding);
    int getFastestSamplingPeriod();

    /**
     * An open dataset is held apart from the dataset collection, through its own setter and
     * getter.
     */
    void setOpenDataset(Dataset dataSet);
    
    Dataset getOpenDataset();
    void removeDataset(String label);
    void removeDataset(Dataset dataSet);
    void removeDatasets();
    List<Dataset> getDatasets();
    void clearDatasets();
    int getDatasetCount();
    boolean containsDataset(String label);
    Dataset getDataset(String label);
    void addDataset(Dataset dataSet);
    /**
     * Only this lookup returns Optional; getDataset(String) and getOpenDataset return a bare
     * Dataset.
     */
    Optional<Dataset> getLatestDataset();
    ChannelGroup getSelectedChannelGroup();
    ManagedList<ChannelGroup> getChannelGroups();
    void setChannelGroups(List<ChannelGroup> channelGroups);
    void removeChannelGroups();
    void addChannelGroup(ChannelGroup group);
    void removeChannelGroup(ChannelGroup group);
    void setSelectedChannelGroup(ChannelGroup selectedGroup);
    boolean hasChannelGroups();
    List<ChannelGroup> getActiveChannelGroups();
    ChannelGroup getChannelGroup(int index);
    ChannelGroup getChannelGroup(String label);
    
    /**
     * The Configurations holder sits beside the per-item configuration methods above. In the same
     * way, setGroups/getGroups and setSchedules/getSchedules sit beside the channel-group and
     * schedule lists.
     */
    Configurations getConfigs();
    void setConfigs(Configurations config);
    
    Configuration getSelectedConfiguration();
    void setSelectedConfiguration(Configuration selectedConfig);
    
    /**
     * The maximum dataset count can be read and set. hasMaxDatasets and hasMaxSchedules only
     * return a boolean, and no schedule maximum can be set here.
     */
    int getMaxDatasetCount();
    void setMaxDatasetCount(int count);
    boolean hasMaxDatasets();
    boolean hasMaxSchedules();
    
    void setGroups(ChannelGroups groups);
    ChannelGroups getGroups();
    List<String> getGroupLabels();
    void setSchedules(Schedules schedules);
    Schedules getSchedules();
    PowerModel getPowerModel();
    LinkPowerDescription getPowerDescriptionForLink(String linkId);
    Map<String, String> toInstrumentMap();
    boolean isInCompositeSchedule(String scheduleLabel);
    void removeSensor(Sensor sensor);
    void addSensors(List<Sensor> sensors);
    String getDatasetLabel();
    /**
     * Calibration sessions are keyed by sensor label, including in the map form.
     * getSensorCalibrationSessionForChannel starts from a channel label instead.
     */
    void setSensorCalibrationSession(String sensorLabel, SensorCalibrationSession session);
    SensorCalibrationSession getSensorCalibrationSession(String sensorLabel);
    Map<String, SensorCalibrationSession> getSensorCalibrationSessions();
    void setSensorCalibrationSessions(Map<String, SensorCalibrationSession> calibrationSessions);
    boolean containsOnlySystemChannels();
    SerialCommunication getSerialCommunication();
    void setSerialCommunication(SerialCommunication serialCommunication);
    void addSensor(Sensor sensor);
    boolean isGeneration3_5();
    /**
     * Each output-format flag has a boolean getter and setter pair. The enum-valued fields take
     * the same enum types their getters return.
     */
    boolean getOutputFormatHasSerial();
    void setOutputFormatHasSerial(boolean isEnabled);
    boolean getOutputFormatHasCrc();
    void setOutputFormatHasCrc(boolean isEnabled);
    boolean getOutputFormatHasDateTime();
    void setOutputFormatHasDateTime(boolean isEnabled);
    boolean getOutputFormatHasScheduleLabel();
    void setOutputFormatHasScheduleLabel(boolean isEnabled);
    DataStorageType getOutputFormatDataStorageType();
    DateTimeFormat getOutputFormatDateTimeFormat();
    /**
     * Takes a date-time format value.
     */
    void setOutputFormatDateTimeFormat(DateTimeFormat dateTimeFormat);
    /**
     * Takes a storage type value.
     */
    void setOutputFormatDataType(DataStorageType dataType);
    Encoding getOutputFormatEncoding();
    void setOutputFormatEncoding(Encoding encoding);
    List<Sensor> getSensors();
    void setSensors(List<Sensor> sensors);
    Wifi getWifiCommunication();
    /**
     * The whole output-format object can be replaced here, alongside the per-field accessors
     * above.
     */
    InstrumentOutputFormat getGen4OutputFormat();
    void setGen4OutputFormat(InstrumentOutputFormat instrumentOutputFormat);
    /**
     * Power figures come from lookups keyed by a link id, a PCBA node id or a sensor id. The
     * sensor lookup also needs a firmware type and version.
     */
    PowerDescription getPowerDescriptionForPCBA(String nodeId);
    PowerDescription getPowerDescriptionForSensor(String sensorId, FirmwareType firmwareType, FirmwareVersion firmwareVersion);
    void setPcbas(List<PCBA> pcbas);
    List<PCBA> getPcbaList();
    void setDownloadProperties(Gen4DownloadProperties downloadProperties);
    Gen4DownloadProperties getDownloadProperties();
    void updateSensorTypes();
    Storage getStorage();
    String getCellFormat();
    void setDataMemory(Storage dataMemory);
    String getTruncatedFirmwareString();
    /**
     * isDirty takes the concrete Gen4Description, not this interface, so a caller needs that type
     * to compare against.
     */
    boolean isDirty(Gen4Description target);
    DataStorageType getDataType();
    boolean isRegimesEnabled();
    boolean isStorageAccessInstrument();
    boolean isStorageAllowed();
    boolean isStreamUsbAllowed();
    boolean isStreamSerialAllowed();
    boolean isXModel();
    void setGen4ModuleList(List<AbstractFEModule> gen4ModuleList);
    /**
     * generateSensor maps one SensorPack to a Sensor. generateSensorsGroupsSchedules takes
     * channels and sensor packs together.
     */
    Sensor generateSensor(SensorPack sensorPack);
    List<AbstractFEModule> getGen4ModuleList();
    SensorCalibrationSession getSensorCalibrationSessionForChannel(String channelLabel);
    /**
     * Of the four allow methods, only storage has a matching query, isStorageAllowed.
     */
    void allowPrompt(boolean allowPrompt);
    void allowStorage(boolean allow);
    void allowSensorDiscovery(boolean allowSensorDiscovery);
    void allowConfirmation(boolean allow);
    int getIndexOrInsertionPoint(List<SamplingSchedule> list, SamplingSchedule key);
    /**
     * The final modifier on an interface parameter does not bind implementers. Both battery
     * updates take a String-to-String map, so values arrive as text, while the voltage getters
     * return double.
     */
    void updateExternalBattery(final Map<String, String> electricValues);
    void updateInternalBattery(final Map<String, String> electricValues);
    double getInternalVoltage();
    double getExternalVoltage();
    boolean hasAppendableFile(final String filename);
    List<Integer> getAvailableFastPeriods();
    long getBurstDuration();
    long getPeriod();
    void setPeriod(long measurementPeriod);
    boolean hasSchedules();
    void generateSensorsGroupsSchedules(List<L2RuskinChannel> channels, List<SensorPack> sensorPacks);
	/**
	 * Permissions are kept as a single InstrumentPermissions object, read and replaced whole.
	 */
	InstrumentPermissions getPermissions();
	void setPermissions(InstrumentPermissions permissions);
    /**
     * Values come back as Object, so callers must cast each entry to the type they expect.
     */
    Map<String, Object> getConfigurationStructure();
}
