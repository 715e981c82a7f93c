/*
 * Declares the contract for an object describing one instrument, which callers query and change
 * for its channels, front-end modules, power sources and batteries, memory, firmware, streaming,
 * serial and Wi-Fi settings, sampling schedule and feature flags. It extends Description and
 * SamplingPermissions. Several declarations marked @Override restate members of those supertypes
 * or of Object. Feature support is spread across separate method families: has/setHas flags,
 * isCapable/setCapable flags, is…Allowed/allow… permissions and is…Enabled/enable… state. An
 * L2DKey-keyed value store is exposed through read and store. The only method with a body is the
 * default isDirty, which answers false.
 */
package com.jalrivio.ruskin.data;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.instruments.Description;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.WiFiModule;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.MemoryType;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.ChannelPowerModule;
import com.jalrivio.ruskin.data.logger2.power.InstrumentPowerModule;
import com.jalrivio.ruskin.data.logger2.power.PowerInfo;
import com.jalrivio.ruskin.data.logger2.power.PowerProfileMap;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.util.List;
import java.util.Map;

public interface InstrumentDescription extends Description, SamplingPermissions {

    /**
     * Any implementation that does not override this answers false and ignores the argument, so
     * callers relying on it never see a change unless the implementation opts in.
     */
    default boolean isDirty(L2Description l2Description) {
        return false;
    }

    /**
     * Takes the same L2Description type that isDirty inspects; with a void return and no throws
     * clause, an implementation can report failure only through an unchecked exception.
     */
    void refresh(L2Description l2Description);

    boolean isSensorDiscoveryAllowed();

    boolean hasOnlyExchangeableSensors();

    /**
     * List form of the configured modules; getConfiguredModules returns the array form and
     * setConfiguredModules takes an array.
     */
    List<AbstractFEModule> getConfiguredModulesAsList();

    SFInstrument getSFDescription();

    int getHighestChannelIndex();

    PowerInfo getPowerInfo();

    /**
     * The low, high and ultra-high Tridente power counts are three separate int queries; the
     * ultra-high one is declared near the end, and a total needs all three added.
     */
    int countTridenteLowPowerChannels();

    int countTridenteHighPowerChannels();

    int getAverageLoggingSamplingPeriod();

    /**
     * Both sampling-period getters return int while setLoggingSamplingPeriod takes a long; a
     * period of 3,000,000,000 fits the setter but exceeds Integer.MAX_VALUE, 2,147,483,647, so it
     * cannot come back unchanged through these getters.
     */
    int getLoggingSamplingPeriod();

    /**
     * Both bursting values are long, and the matching setters, setBurstingCount and
     * setBurstingInterval, are declared near the end of the interface.
     */
    long getBurstingCount();

    long getBurstingInterval();

    /**
     * Returns a list of modes, while setSamplingMode and getSamplingMode handle a single current
     * SamplingMode.
     */
    List<SamplingMode> getAvailableSamplingModes();

    boolean isLegato();

    boolean isOpticalModel();

    boolean isOdoSensor();

    boolean isSolo4T();

    /**
     * Takes no argument, unlike removeChannel below, which takes an L2RuskinChannel object rather
     * than a label or an index.
     */
    void removeChannels();

    void removeChannel(L2RuskinChannel channel);

    void addChannels(List<L2RuskinChannel> channels);

    /**
     * A bare setChannels(null) does not compile because it is ambiguous between this array
     * overload and the List overload below; callers passing null must cast to pick one.
     */
    void setChannels(L2RuskinChannel[] channels);

    void setChannels(List<L2RuskinChannel> channels);

    void setAllChannelsVisible();

    L2RuskinChannel[] getChannels();

    /**
     * getChannel(null) compiles and resolves to this String overload, since the int overload
     * cannot accept null.
     */
    L2RuskinChannel getChannel(String label);

    L2RuskinChannel getChannel(int index);

    /**
     * The int address here is a different key from the int index of getChannel(int); passing an
     * index here still compiles, so the compiler cannot catch the mix-up.
     */
    L2RuskinChannel getChannelByAddress(int address);

    /**
     * Measured and derived channels come back as separate arrays; getChannels and
     * getChannelsAsList return the array and list forms of the channel set.
     */
    L2RuskinChannel[] getMeasuredChannels();

    L2RuskinChannel[] getDerivedChannels();

    /**
     * Elements are boxed Integer, so compare them with equals: == happens to work for 127 because
     * of the Integer cache but can fail for 128 or larger.
     */
    List<Integer> getChannelRealtimeIndices(boolean enabledOnly);

    List<IL2Calibration> getCalibrations();

    boolean isDirectionalSampling();

    boolean isAggregateSampling();

    /**
     * Both direction-dependent feature methods take no argument and return nothing;
     * isDirectionalSampling is the separate boolean query.
     */
    void addDirectionDependentSamplingFeature();

    void removeDirectionDependentSamplingFeature();

    long minimizeBurstIntervalForMemoryUsage();

    long minimizeBurstIntervalForBatteryUsage();

    long maximizeScheduleLengthForMemory();

    boolean isAsn();

    String getPartNumber();

    String getConfigurationFilePressureRating();

    double getBurstMeanDepth();

    void setBurstMeanDepth(double burstMeanDepth);

    void updateCalibratedPressureRangeForCustomInstrument(BomConfiguration bomConfiguration);

    /**
     * Carriage is the same type taken by setInternalBatteryCarriage and
     * setExternalBatteryCarriage.
     */
    Carriage getBatteryCarriage();

    Battery getBatteryForShipment();

    long getNominalBatteryCapacity();

    /**
     * The derated capacities are double while getNominalBatteryCapacity returns long, so
     * arithmetic combining them promotes the long to double.
     */
    double getDeratedInternalBatteryCapacity();

    double getDeratedExternalBatteryCapacity();

    double getNominalSystemVoltage();

    double getNominalInternalVoltage();

    double getNominalExternalVoltage();

    double getEstimatedMemoryUsage();

    double getNominalMemoryCapacityInGigaBytes();

    /**
     * The current and new data formats are separate values with separate setters, setDataFormat
     * and setNewDataFormat, and separate has flags.
     */
    L2DataFormat getDataFormat();

    L2DataFormat getNewDataFormat();

    /**
     * Returns a ClockSync object, not a boolean, and pairs with setIsClockSync; JavaBeans
     * introspection treats is-prefixed getters as properties only for boolean, so tools relying on
     * it will not see this one.
     */
    ClockSync isClockSync();

    L2OutputFormat getOutputFormat();

    boolean isContinuousFastSampling();

    boolean isContinuousSampling();

    boolean hasTridenteBackscatterChannel();

    boolean hasRangingChannel();

    boolean hasConductivityChannel();

    /**
     * Separate from isQuartzInstrument, declared near the end; each is its own member.
     */
    boolean hasQuartzPressureChannels();

    /**
     * Indicates whether this instrument supports turning on and off wifi
     */
    boolean hasWifi();

    /**
     * Indicates whether this instrument supports any of the wave calculations
     */
    boolean hasWaves();

    /**
     * Indicates whether this instrument supports or not USB streaming
     */
    boolean hasUSBStreaming();

    /**
     * Indicates whether this instrument does or doesn't support tide calculations
     */
    boolean hasTides();

    /**
     * Indicates whether this instrument supports or not the Thresholding functionality
     */
    boolean hasThresholding();

    /**
     * hasInternalPower() indicates whether this instrument supports an internal battery source.
     */
    boolean hasInternalPower();

    /**
     * hasExternalPower() indicates whether this instrument supports an external battery source.
     */
    boolean hasExternalPower();

    /**
     * Indicates whether this instrument supports both an internal and an external source
     */
    boolean hasSSMConnection();

    /**
     * Indicates whether the instrument supports Simulation Mode
     */
    boolean hasSimulationMode();

    /**
     * Indicates whether the instrument supports Serial Mode
     */
    boolean hasSerialMode();

    /**
     * Indicates whether the instrument supports Serial functionality
     */
    boolean hasSerial();

   /**
     * Indicates whether this instrument supports or not RS232 Streaming
     */
    boolean hasRS232Streaming();

    /**
     * Indicates whether the instrument supports the capability to remember its remaining battery capacity
     */
    boolean hasRemainingBatteryCapacityCapability();

    /**
     * Indicates whether the instrument uses regulator power or not
     */
    boolean hasRegulatorPower();

    /**
     * Indicates whether the instrument supports setting a prompt or not
     */
    boolean hasPrompt();

    /**
     * Indicates whether the instrument has the capability to do profile detection
     */
    boolean hasProfileDetection();

    /**
     * Indicates whether the instrument supports setting an output format or not
     */
    boolean hasOutputFormat();

    /**
     * Indicates whether the instrument is able to set a data format or not
     */
    boolean hasDataFormat();

    /**
     * Indicates whether the instrument is able to set a new data format or not
     */
    boolean hasNewDataFormat();

    /**
     * Indicates whether the instrument is able to set instrument altitude or not
     */
    boolean hasInstrumentAltitude();

    /**
     * Indicates whether the instrument has a Remaining Power Capacity feature or not
     */
    boolean hasRemainingPowerCapacity();

    /**
     * Fast-burst support is also reachable through setHasFastBurst, isCapableFastBurst with
     * setCapableFastBurst, and isFastBurstAllowed with allowFastBurst, each a separate member.
     */
    boolean hasFastBurst();

    /**
     * Indicates whether this instrument implements fast averaging or not
     */
    boolean hasFastAverage();

    /**
     * Indicates whether this instrument implements fast continuous mode or not
     */
    boolean hasFastContinuous();

    /**
     * Indicates whether this instrument has fast wave capability or not
     */
    boolean hasFastWave();

    /**
     * Indicates whether this instrument has fast tide capability or not
     */
    boolean hasFastTide();

    /**
     * Separate from isAggregateSampling, isCapableAggregateSampling and
     * isAggregateSamplingAllowed, which are distinct members despite the shared subject.
     */
    boolean hasAggregate();

    /**
     * Indicates whether this instrument implemented averaging or not
     */
    boolean hasAveraging();

    /**
     * Indicates whether this instrument implemented bursting or not
     */
    boolean hasBursting();

    /**
     * Indicates whether wifi is enabled on this instrument
     */
    boolean isWifiEnabled();

    /**
     * Indicates whether wifi is currently active on this instrument
     */
    boolean isWifiActive();

    /**
     * Counterpart of isWifiEnabled; activateWifi below is the counterpart of isWifiActive, so
     * enabling and activating are made through separate calls.
     */
    void enableWifi(boolean enable);

    void activateWifi(boolean activate);

    boolean isSamplingPeriodFast();

    double getUVAntiFoulingJoulesPerSample();

    boolean hasUVAntifoulingModule();

    ModuleUVAntifouling getUVAntifoulingModule();

    /**
     * The module object and the availability flag have separate setters, so a caller changing one
     * must decide whether to change the other.
     */
    void setUVAntifoulingModule(ModuleUVAntifouling _uvAFModule);

    void setUVAntifoulingModuleAvailable(boolean available);

    boolean isUVAntifoulingModuleAvailable();

    void setUVAntifoulingLedsStatus(String status);

    /**
     * Parameters arrive as string-to-string pairs, so any numeric meaning must be parsed from the
     * strings.
     */
    void setUVAntifoulingLedParameters(Map<String, String> parameters);

    void setUVAntifoulingOperatingTime(long operatingTime);

    /**
     * Returns the conductivity module if there is one
     *
     * @return      The conductivity module
     */
    AbstractFEModule getConductivityModule();

    /**
     * Returns the wifi module if there is one
     *
     * @return      The wifi module
     */
    WiFiModule getWifiModule();

    /**
     * Returns the number of nominal supported channels regardless of calibrations.
     */
    int getNumberOfStoredChannels();

    /**
     * Returns the number of channels in the instrument's data stream
     */
    int getNumberOfStoredChannelsRaw();

    /**
     * Returns the number of channels in the instrument software library returned data
     */
    int getNumberOfStoredChannelsCal();

    /**
     * Returns the firmware type.
     */
    FirmwareType getFirmwareType();

    /**
     * Returns the firmware string
     */
    String getFirmwareString();

    /**
     * Indicates if the firmware is a developer version
     */
    boolean isDeveloperVersion();

    /**
     * Returns the firmware version object.
     */
    FirmwareVersion getFirmwareVersion();

    /**
     * Returns true if the firmware is locked.
     */
    boolean getFirmwareLock();

    /**
     * Setter paired with getFirmwareLock, whose get-prefix still satisfies JavaBeans boolean
     * naming.
     */
    void setFirmwareLock(boolean firmwareLock);

    int getReadingTime();

    int calculateReadTime();

    /**
     * Takes an explicit channel array, such as the result of getMeasuredChannels, so a caller can
     * compute over a subset; getLatency(L2RuskinChannel[]) takes channels in the same form.
     */
    int calculateReadTime(L2RuskinChannel[] channels);

    /**
     * The int argument is a channel index, the same kind of key as getChannel(int).
     */
    int calculateThresholdingChannelReadTime(int channelIndex);

    int calculateHighestReadTime();

    int calculateHighestLatency();

    // -----------------------------------
    // Internal battery details

    /**
     * Returns the physical power module if there is one
     *
     * @return A physical power module
     */
    InstrumentPowerModule getInternalPowerModule();

    /**
     * Return the internal battery installed in the instrument
     *
     * @return  The internal battery
     */
    Battery getInternalBattery();

    /**
     * Returns the name for the internal battery form factor
     *
     * @return  The name for the form factor
     */
    String getInternalBatteryFormFactor();

    /**
     * Returns a plain double, whereas getPowerInternal further down returns an InstrumentPower
     * object; the two are separate members.
     */
    double getInternalPower();

    void setInternalPower(double power);

    void setExternalPower(double power);

    double getExternalPower();

    void setInternalBatteryCarriage(Carriage carriage);

    /**
     * Takes an int cell count; getCellCount near the end returns int, and
     * calculateEquivalentAACellCount returns its own int.
     */
    void setInternalPowerCellCount(int cellCount);

    int calculateEquivalentAACellCount();

    boolean useOnlyExternalCapcityForDeploymentEstimates();

    long getRemainingBatteryCapacity();

    /**
     * The capacity value is long; whether the instrument supports it is set separately through
     * setHasRemainingBatteryCapacityCapability below.
     */
    void setRemainingBatteryCapacity(long remainingBatteryCapacity);

    void setHasRemainingBatteryCapacityCapability(boolean hasRemainingBatteryCapacityCapability);

    // -----------------------------------
    // External battery details

    void setExternalBatteryCarriage(Carriage carriage);

    /**
     * Returns the external battery
     */
    Battery getExternalBattery();

    long getRemainingExternalBatteryCapacity();

    /**
     * Returns the physical power module if there is one
     *
     * @return A physical power module
     */
    InstrumentPowerModule getExternalPowerModule();

    /**
     * Returns the BatteryFormFactor value itself, whereas getInternalBatteryFormFactor above
     * returns only a String name for it.
     */
    BatteryFormFactor getInternalPowerModuleFormFactor();
    BatteryFormFactor getExternalPowerModuleFormFactor();
    BatteryFormFactor getBatteryFormFactor();

    void setHasInternalPower(boolean hasInternalPower);

    void setHasExternalPower(boolean hasExternalPower);

    boolean hasInstalledPowerSource();

    // -----------------------------------

    boolean hasUserPeriodLimit();

    void setHasUserPeriodLimit(boolean hasUserPeriodLimit);

    void setUserPeriodLimit(int userPeriodLimit);

    int getUserPeriodLimit();

    boolean hasFactoryPeriodLimit();

    void setHasFactoryPeriodLimit(boolean hasFactoryPeriodLimit);

    /**
     * The factory limit is a SubSecondPeriod while the user limit above is an int, so comparing
     * them needs one converted to the other's form.
     */
    void setFactoryPeriodLimit(SubSecondPeriod factoryPeriodLimit);

    SubSecondPeriod getFactoryPeriodLimit();

    boolean hasFrontEndCommunication();

    void setHasFrontEndCommunication(boolean hasFrontEndCommunication);

    boolean hasFEBaud();

    void setHasFEBaud(boolean hasFEBaud);

    AbstractFEModule[] getAllModules();

    AbstractFEModule[] getDerivedModules();

    AbstractFEModule[] getConfiguredModules();

    /**
     * Filters by both an int module type and a String type; getModulesByBaseAddress near the end
     * filters by base address instead.
     */
    List<AbstractFEModule> getModulesForType(int moduleType, String type);

    /**
     * The final modifier on an interface parameter is not part of the signature, so
     * implementations may declare the parameter non-final.
     */
    void setConfiguredModules(final AbstractFEModule[] _configuredModules);

    boolean hasPauseFeature();

    void setHasPauseFeature(boolean hasPauseFeature);

    void setSystemLatency(int latency);

    void setSystemConversionDelay(int conversionDelay);

    /**
     * Addresses come back as boxed Integer; getModuleTypeOnAddress, getPhysicalModule and
     * getModule each take one of them as an int, which auto-unboxes.
     */
    List<Integer> getConfiguredModuleAddresses();

    String getModuleTypeOnAddress(int address);

    void updateModuleConfigurations();

    /**
     * Physical modules are handled as a List, unlike the configured modules, whose setter and main
     * getter use arrays.
     */
    List<AbstractFEModule> getPhysicalModules();

    void setPhysicalModules(List<AbstractFEModule> _configuredModules);

    AbstractFEModule getPhysicalModule(int _address);

    void setSupportingModules(List<AbstractFEModule> supportingModules);

    List<AbstractFEModule> getSupportingModuleList();

    /**
     * Used capacities are doubles, stored separately for the external and internal sources.
     */
    void setUsedExternalCapacity(double newUsedCap);

    void setUsedInternalCapacity(double newUsedCap);

    double getUsedExternalCapacity() ;

    double getUsedInternalCapacity();

    /**
     * Updates Thresholding details
     */
    void setThresholdingInformation(L2ThresholdingInformation _thresholdingInformation);
    L2ThresholdingInformation getThresholdingInformation();

    /** Updates Twist activation details */
    void setTwistActivationInformation(L2TwistActivationInformation _twistActivationInformation);
    L2TwistActivationInformation getTwistActivationInformation();

    /**
     * The thumbprint is a long with a matching setter below.
     */
    long getDeploymentThumbprint();

    void setDeploymentThumbprint(long thumbprint);


    /**
     * Get the appropriate hardware version for each of the installed modules in the instrument libFW
     *
     * @param moduleAddress The module address
     * @return              The hardware version
     */
    int getModuleHardwareVersion(int moduleAddress);

    /*
     *  Instrument capability information management functions
     */
    boolean isSerialStreamingEnabled();

    /**
     * isSimulated and isSimulationModeEnabled are separate flags with separate setters, and
     * setHasSimulationMode sets yet another flag.
     */
    void setIsSimulated(boolean isSimulated);

    boolean isSimulated();

    boolean isVirgin();

    void setIsUSBStreamingEnabled(boolean isUSBStreamingEnabled);

    void setIsSimulationModeEnabled(boolean isSimulationModeEnabled);

    boolean isSimulationModeEnabled();

    void setIsRuskinUpdateRequired(boolean isRuskinUpdateRequired);

    boolean isRuskinUpdateRequired();

    void setHasPrompt(boolean hasPrompt);

    /**
     * Calibration state is a plain boolean pair here; getCalibrations returns the calibration
     * objects themselves.
     */
    void setIsCalibrated(boolean isCalibrated);

    boolean isCalibrated();

    void setIsClockSync(ClockSync isClockSync);

    void setisConnectedViaNetwork(boolean isConnectedViaNetwork);

    boolean isConnectedViaNetwork();

    void setCPUVersion(String cpuVersion);

    String getCPUVersion();

    void setSVNVersion(int SVNVersion);

    int getSVNVersion();

    void setLatency(int latency);

    /**
     * Takes channels in the same array form as calculateReadTime(L2RuskinChannel[]); the
     * no-argument getLatency is the counterpart of setLatency, and getSystemLatency is a separate
     * value.
     */
    int getLatency(L2RuskinChannel[] channels);

    int getLatency();

    void setHasNewDataFormat(boolean hasNewDataFormat);

    void setHasBursting(boolean hasBursting);

    void setHasAggregate(boolean hasAggregate);

    void setHasWaves(boolean hasWaves);

    void setHasAveraging(boolean hasAveraging);

    void setHasFastWave(boolean hasFastWave);

    void setHasWifi(boolean hasWifi);

    /**
     * The matching getter is getEnableUponConfiguration, declared near the end.
     */
    void setEnableUponConfiguration(boolean enableUponConfiguration);

    void setHasFastAverage(boolean hasFastAverage);

    void setHasFastTide(boolean hasFastTide);

    void setHasFastBurst(boolean hasFastBurst);

    void setHasFastContinuous(boolean hasFastContinuous);

    /**
     * RS232 streaming has this enabled setter, setHasRS232Streaming for support, and
     * isRS232StreamingEnabled as the enabled query.
     */
    void setIsRS232StreamingEnabled(boolean isRS232StreamingEnabled);

    void setHasRS232Streaming(boolean hasRS232Streaming);

    void setHasSSMConnection(boolean hasSSMConnection);

    void setHasTides(boolean hasTides);

    void setHasUSBStreaming(boolean hasUSBStreaming);

    void setHasSimulationMode(boolean hasSimulationMode);

    void setHasSerialMode(boolean hasSerialMode);

    void setHasSerial(boolean hasSerial);

    void enableCastDetection(boolean enable);

    void enableSerialStreaming(boolean enable);

    /**
     * A second boolean setter for USB streaming besides setIsUSBStreamingEnabled;
     * isUSBStreamingEnabled is the matching query.
     */
    void enableUSBStreaming(boolean enable);

    void setPnRevision(String string);

    String getPnRevision();

    /**
     * Takes a long; getInstrumentTime near the end returns long.
     */
    void setInstrumentTime(long timeOfCreation);

    void setLoggingSamplingPeriod(long loggingSamplingPeriod);

    void setSamplingMode(SamplingMode samplingMode);

    SamplingMode getSamplingMode();

    void setMeasurementCount(long samples);

    long getMeasurementCount();

    /**
     * Start and end times are long values; getLoggingStartTime and getLoggingEndTime near the end
     * also return long.
     */
    void setDeploymentStartTime(long startTime);

    void setDeploymentEndTime(long endTime);

    void setGateCondition(GateCondition gc);

    /**
     * Both end-time updates take no argument and return nothing, unlike the minimize and maximize
     * methods above, which return their long result.
     */
    void updateEndTimeForMaximumMemoryUsage();

    void updateEndTimeForMaximBatteryUsage();

    void setIsFirmwareUpdateAllowed(boolean isAllowed);

    boolean isFirmwareUpdateAllowed();

    void setHasConfirmation(boolean hasConfirmation);

    boolean hasConfirmation();

    void setMarketingName(String string);

    String getMarketingName();

    /**
     * Rates are a SubSecondPeriod array; getSupportedSamplingRatesAsLoggerString returns a String
     * form of them.
     */
    void setSupportedSamplingRates(SubSecondPeriod[] subSecondPeriods);

    SubSecondPeriod[] getSupportedSamplingRates();

    /**
     * This is an estimate of average current draw (in mA) when the instrument is in realtime low power sleep mode
     */
    double getRealtimeSleepCurrentInMilliamps();

    /**
     * This is an estimate of average current draw (in mA) when the instrument is in hibernation
     */
    double getDeepSleepCurrentInMilliamps();

    /**
     * Is the instrument power management always on?
     */
    boolean isInstrumentPowerAlwaysOn();

    /**
     * Takes no argument, unlike the two insertInternalBattery overloads below, which take the
     * battery to insert.
     */
    void insertFreshInternalBattery();

    void setPartNumber(String partNumber);

    Model getModel();

    void setModel(Model model);

    String getModelName();

    String getInstrumentName();

    Model.Processor getProcessor();

    Battery[] getExternalSourceOptions();

    List<Integer> getAvailableModuleAddresses(ModuleAddress moduleAddress);

    /**
     * Both external-source connectors take a Battery and declare RBRIllegalArgumentException in
     * their throws clause.
     */
    void connectFreshExternalSource(Battery source) throws RBRIllegalArgumentException;

    void connectExternalPowerSource(Battery source) throws RBRIllegalArgumentException;

    Battery[] getSupportedInternalSourceOptions();

    Battery[] getSupportedExternalSourceOptions();

    /**
     * Takes a candidate array, for example the result of getExternalSourceOptions, and returns a
     * Battery array; the internal and external variants above take no argument.
     */
    Battery[] getSupportedSourceOptions(Battery[] powerSources);

    void insertInternalBattery(Battery battery) throws RBRIllegalArgumentException;

    /**
     * Declares the broad Exception, so every caller must catch or rethrow Exception, unlike the
     * Battery overload, which names only RBRIllegalArgumentException; a bare null argument is
     * ambiguous between the two and needs a cast.
     */
    void insertInternalBattery(String s) throws Exception;

    L2Flavour getFlavour();

    void setFlavour(L2Flavour flavour);

    void reloadSFDetails();

    boolean isStreamingEnabled();

    int getStreamingBytesPerSecond();

    void removeInstrumentFromSFCache();

    boolean isMagicSchemeInEffect();

    /**
     * Tests one format; getSupportedDataFormats returns the whole array and
     * setSupportedDataFormats replaces it.
     */
    boolean isDataFormatAvailable(L2DataFormat dataFormat);

    boolean isUSBStreamingEnabled();

    boolean isGen35();

    boolean isCoda3T_D_TD();

    void setHasOutputFormat(boolean hasOutputFormat);

    void setOutputFormat(L2OutputFormat outputFormat);

    /**
     * Supported output formats come as an array here and as a List through
     * getSupportedOutputFormatList.
     */
    void setSupportedOutputFormats(L2OutputFormat[] outputFormat);

    L2OutputFormat[] getSupportedOutputFormats();

    /**
     * Returns Object, so callers cast to the type stored under the key; a mismatched cast throws
     * ClassCastException at the caller.
     */
    Object read(L2DKey key);

    /**
     * Same lookup as the one-argument read, plus a caller-supplied fallback Object.
     */
    Object read(L2DKey key, Object defaultValue);

    void setSupportedDataFormats(L2DataFormat[] supportedDataFormats);

    L2DataFormat[] getSupportedDataFormats();

    /**
     * Accepts any Object, so the compiler cannot check that a value matches what readers of the
     * same key will cast it to; keep each key's value type consistent between store and read.
     */
    void store(L2DKey key, Object value);

    /**
     * Both getMap and toMap return Map<L2DKey, Object>; they are separate members.
     */
    Map<L2DKey, Object> getMap();

    Map<L2DKey, Object> toMap();

    /**
     * Redeclaring toString here does not oblige implementers to write one, because the version
     * inherited from Object already satisfies it.
     */
    @Override
    String toString();

    /**
     * Takes a long; getMeasurementPeriod near the end returns long.
     */
    void setMeasurementPeriod(long value);

    void setSimulationSamplingPeriod(long value);

    long getSimulationSamplingPeriod();

    boolean isPlusSizeCarriage();

    /**
     * InstrumentPower objects for the internal and external sides are separate from the double
     * internal and external power values declared earlier.
     */
    InstrumentPower getPowerInternal() ;

    void setPowerInternal(InstrumentPower power) ;

    InstrumentPower getPowerExternal() ;

    void setPowerExternal(InstrumentPower power) ;

    void setInstrumentAltitude(double value);

    double getInstrumentAltitude();

    void setHasInstrumentAltitude(boolean hasInstrumentAltitude);

    void setPowerSource(L2Power.Source powerSource);

    L2Power.Source getPowerSource();

    /**
     * Capacity uses the nested L2Power.Capacity type; getPowerCapacityName returns a String for
     * it.
     */
    void setPowerCapacity(L2Power.Capacity capacity);

    L2Power.Capacity getPowerCapacity();

    String getPowerCapacityName();

    void setPowerSupply(String powerSupply);

    String getPowerSupply();

    /**
     * Separate boolean query alongside the String power-supply getter and setter.
     */
    boolean hasPowerSupply();

    Map<Integer, ChannelPowerModule> getPowerModules();

    PowerProfileMap getPowerProfile();

    void setRegulatorPower(double value);

    double getRegulatorPower();

    /**
     * Regulator power is a double set through setRegulatorPower, while this flag says whether
     * regulator power is used.
     */
    void setHasRegulatorPower(boolean hasRegulatorPower);

    void setPCBVersion(String pcbVersion);

    String getPCBVersion();

    void setSerialAux1(StreamSerialAuxilarySettings streamSerialAux1);

    StreamSerialAuxilarySettings getStreamSerialAux1Settings();

    String getStreamSerialAux1SettingsSalesforceString();

    /**
     * Serial mode is an L2SerialMode value, distinct from the String lists of
     * setSerialSupportedModes and getSupportedSerialModes.
     */
    void setSerialMode(L2SerialMode serialMode);

    L2SerialMode getSerialMode();

    void setLink(String link);

    String getLink();

    /**
     * Channel-status capability is set separately through setIsCapableChannelStatus and read
     * through isCapableChannelStatus.
     */
    void updateChannelStatusDetails();

    List<L2FactoryChannel> getFactoryChannels();

    /**
     * Returns labels, which can be passed to getChannel(String).
     */
    List<String> getChannelLabelsBySensorSerial(String sensorSN);

    AbstractFEModule getModule(int _moduleAddress);

    /**
     * Returns L2RuskinChannel elements, the same type as getChannels, not the L2FactoryChannel
     * type of getFactoryChannels.
     */
    List<L2RuskinChannel> getEnabledNonSystemFactoryChannels();

    long getEstimatedSamples();

    /**
     * Separate from isInstrumentPowerAlwaysOn declared earlier; neither is defined in terms of the
     * other.
     */
    boolean isPowerAlwaysOn();

    void setPowerScheme(PowerScheme powerScheme);

    PowerScheme getPowerScheme();

    boolean isGen4();

    boolean isGen4Large();

    boolean isGen4Small();

    boolean isSolo3T_D_TD();

    boolean isGated();

    boolean isCodaChla();

    boolean isCodaTu();

    boolean isNewerThanGen3_5();

    boolean isNewerThanGen3();

    boolean isTridente();

    boolean isBPRzero();

    boolean isDevelopmentKit();

    List<AbstractFEModule> getModulesByBaseAddress(int baseAddress);

    String getSupportedSamplingRatesAsLoggerString();

    /**
     * Map.get returns null for an absent label, and unboxing that null into an int throws
     * NullPointerException, so check before assigning to int; getChannelIndexLabelMap has the key
     * and value types swapped.
     */
    Map<String, Integer> getChannelLabelIndexMap();

    Map<Integer, String> getChannelIndexLabelMap();

    /**
     * A bare null argument is ambiguous between this List overload and the int[] overload below
     * and needs a cast.
     */
    void setSerialSupportedConnectionSpeeds(List<Integer> baudRates);

    void setSerialSupportedConnectionSpeeds(int[] baudRates);

    void setSerialConnectionSpeed(int baudRate);

    int[] getSupportedSerialConnectionSpeeds();

    int getSerialConnectionSpeed();

    int getNextChannelIndex();

    boolean isComplete();

    void initializeModules();

    void initializeChannelDependencies();

    List<L2RuskinChannel> getChannelsAsList();

    void setDirectionalSamplingSchedule(DirectionalSamplingSchedule directionalSamplingSchedule);

    DirectionalSamplingSchedule getDirectionalSamplingSchedule();

    void setBurstingCount(long burstTimeOut);

    void setBurstingInterval(long burstingInterval);

    /**
     * Takes the module that triggers the update; updateModuleConfigurations above takes none.
     */
    void updateAssociatedModuleConfigurations(AbstractFEModule originatingModule);

    /**
     * Separate from setSystemLatency and setSystemConversionDelay, which set those values
     * directly.
     */
    void updateSystemLatencyAndSettling();

    boolean supportsLTCBatteryOptionOnSmallLoggers();

    /**
     * Capability flags are separate from the has flags and from the allow permissions; wave
     * support, for example, appears as setHasWaves, setCapableWave and allowWave, each its own
     * member.
     */
    void setCapableUSBStreaming(boolean capable);

    void setCapableSerialStreaming(boolean capable);

    void setCapablePause(boolean value);

    void setIsCapableChannelStatus(boolean value);

    @Override
    void setCapableWave(boolean value);

    @Override
    void setCapableTide(boolean value);

    void setCapableThresholding(boolean value);

    @Override
    void setCapableRegimes(boolean value);

    void setCapableTwistActivation(boolean value);

    @Override
    void setCapableDirectionalSampling(boolean value);

    @Override
    void setCapableAggregateSampling(boolean value);

    @Override
    void setCapableBursting(boolean value);

    @Override
    void setCapableAveraging(boolean value);

    @Override
    void setCapableFastAverage(boolean value);

    @Override
    void setCapableFastBurst(boolean value);

    @Override
    void setCapableFastTide(boolean value);

    @Override
    void setCapableFastWave(boolean value);

    @Override
    void setCapableFastContinuous(boolean value);

    /**
     * Capability query paired with setIsCapableWifi near the end, separate from hasWifi,
     * isWifiAllowed and isWifiEnabled.
     */
    boolean isCapableWifi();

    @Override
    boolean isCapableWave();

    boolean isCapableUSBStreaming();

    boolean isCapableTwistActivation();

    @Override
    boolean isCapableTide();

    boolean isCapableThresholding();

    boolean isCapableSerialStreaming();

    @Override
    boolean isCapableRegimes();

    boolean isCapablePause();

    /**
     * Paired with setIsCapableMemoryPhysicalSize near the end.
     */
    boolean isCapableMemoryPhysicalSize();

    @Override
    boolean isCapableFastWave();

    @Override
    boolean isCapableFastTide();

    @Override
    boolean isCapableFastContinuous();

    @Override
    boolean isCapableFastBurst();

    @Override
    boolean isCapableFastAverage();

    @Override
    boolean isCapableDirectionalSampling();

    boolean isCapableChannelStatus();

    @Override
    boolean isCapableBursting();

    @Override
    boolean isCapableAveraging();

    @Override
    boolean isCapableAggregateSampling();

    int getMaxSupportedBaudRate();

    /**
     * Wet-switch permission is set through allowWetSwitch below.
     */
    boolean isWetSwitchAllowed();

    /**
     * Adds a single module, unlike setConfiguredModules, setPhysicalModules and
     * setSupportingModules, which each take a whole collection.
     */
    void addModule(AbstractFEModule module);

    /**
     * Each allowed query here has its own allow setter below, such as allowWave for isWaveAllowed.
     */
    @Override
    boolean isWaveAllowed();

    @Override
    boolean isTideAllowed();

    @Override
    boolean isRegimesAllowed();

    @Override
    boolean isAggregateSamplingAllowed();

    @Override
    boolean isDirectionalSamplingAllowed();

    @Override
    boolean isBurstingAllowed();

    @Override
    boolean isAveragingAllowed();

    @Override
    boolean isFastWaveAllowed();

    @Override
    boolean isFastTideAllowed();

    @Override
    boolean isFastContinuousAllowed();

    @Override
    boolean isFastBurstAllowed();

    @Override
    boolean isFastAverageAllowed();

    boolean isPauseAllowed();

    boolean isSerialStreamingAllowed();

    boolean isUSBStreamingAllowed();

    boolean isTwistActivationAllowed();

    boolean isThresholdingAllowed();

    boolean isWifiAllowed();

    /**
     * Separate from getSingleSampleOnTime near the end; both return int.
     */
    int getSampleOnTime();

    /**
     * FE baud value is an int set here and read by getFEBaud; hasFEBaud and setHasFEBaud hold a
     * separate support flag.
     */
    void setFEBaud(int baud);

    int getFEBaud();

    void allowSerialStreaming(boolean value);

    void allowUSBStreaming(boolean value);
    void allowTwistActivation(boolean value);
    @Override
    void allowBursting(boolean value);
    @Override
    void allowAveraging(boolean value);
    @Override
    void allowAggregateSampling(boolean value);
    @Override
    void allowDirectionalSampling(boolean value);
    @Override
    void allowRegimes(boolean value);
    void allowWetSwitch(boolean value);
    @Override
    void allowWave(boolean value);
    @Override
    void allowTide(boolean value);
    void allowThresholding(boolean value);
    @Override
    void allowFastAverage(boolean value);
    @Override
    void allowFastBurst(boolean value);
    @Override
    void allowFastTide(boolean value);
    @Override
    void allowFastWave(boolean value);
    @Override
    void allowFastContinuous(boolean value);
    void allowWifi(boolean value);
    void allowPause(boolean value);

    /**
     * The serial ID is a String redeclared from a supertype.
     */
    @Override
    void setSerialID(String serialID);

    @Override
    String getSerialID();

    void setSerialSupportedModes(List<String> supportedPortCapabilities);

    List<String> getSupportedSerialModes();

    /**
     * Valve presence is a boolean pair, separate from the ValveParameters object of
     * getValveControls and setValveControls.
     */
    boolean hasValve();

    void setHasValve(boolean hasValve);

    ValveParameters getValveControls();

    void setValveControls(ValveParameters valveControls);

    void setValveParameters(Map<String, String> parameters);

    void setValvePosition(String position);

    void setHasValveSegmentsCommand(boolean b);

    boolean isQuadrante();

    void sortConfiguredModules();

    void orderModules();

    int getValveScheduleSegmentCount();

    /**
     * Sets one segment by int index from string-to-string pairs; getValveScheduleSegmentCount
     * returns the count as int.
     */
    void setValveSegment(int i, Map<String, String> segment);

    void setValveScheduleType(String scheduleType);

    void setValveScheduleSegments(Map<String, String> segments);

    boolean supportsFastFEBaud();

    int getOptimalWifiPacketSize();

    void setWifiFirmwareVersion(String str);

    /**
     * Unlike the other Wi-Fi timeout setters, this returns a boolean, so callers can branch on its
     * result.
     */
    boolean setWifiTimeout(int wifiTimeout);

    void setWifiCommandTimeout(int wifiTimeout);

    /**
     * The setter says Active and the getter getWifiActivityTimeout says Activity; both use int.
     */
    void setWifiActiveTimeout(int wifiTimeout);

    void setWifiConnectionSpeed(int connectionSpeed);

    int getWifiConnectionSpeed();

    int getWifiCommandTimeout();

    int getWifiActivityTimeout();

    /**
     * System latency and conversion delay are int getters for the values set by setSystemLatency
     * and setSystemConversionDelay.
     */
    int getSystemLatency();

    int getSystemConversionDelay();

    String getRuskinVersion();

    /**
     * Memory capacity is a long; the header length below is an int.
     */
    long getMemoryCapacity();

    void setMemoryCapacity(long memoryCapacity);

    int getMemoryHeaderLength();

    void setMemoryHeaderLength(int memoryHeaderLength);

    void setRuskinVersion(String str);

    void setParameters(L2Parameters params);

    L2Parameters getParameters();

    String getServiceName();

    int countTridenteUltraHighPowerChannels();

    boolean isQuartzInstrument();

    /**
     * The new format is set separately from setDataFormat.
     */
    void setNewDataFormat(L2DataFormat newDataFormat);

    void setFirmwareString(String firmwareString);

    double getFastestStorageRate();

    /**
     * Takes a custom-model flag; getConfigurationFilePressureRating and
     * getPressureRatingTextFromRating(int) are other String-returning pressure-rating members.
     */
    String getPressureRating(boolean isCustomModel);

    void setMemoryType(MemoryType memoryType);

    /**
     * Physical size is a long, paired with getMemoryPhysicalSize; MemoryType is a separate
     * setting.
     */
    void setMemoryPhysicalSize(long memoryPhysicalSize);

    void setIsCapableMemoryPhysicalSize(boolean isCapableMemoryPhysicalSize);

    void setIsCapableWifi(boolean isCapableWifi);

    MemoryType getMemoryType();

    long getMemoryPhysicalSize();

    int getCellCount();

    /**
     * Rate selection and powered end cap are each a boolean setter with an is-prefixed getter.
     */
    void setUseRateSelection(boolean enabled);

    boolean isUseRateSelection();

    void setUsePoweredEndCap(boolean enabled);

    boolean isUsePoweredEndCap();

    void setDataFormat(L2DataFormat format);

    String getPressureRatingTextFromRating(int rating);

    void setReadingTime(int readingTime);

    /**
     * Both minimum periods are int; this one names a blanking period and the next does not.
     */
    int getMinimumSamplingPeriodWithBlankingPeriod();

    int getMinimumSamplingPeriod();

    /**
     * Start-now flag, read back through getStartNow.
     */
    void setStartNow(boolean enabled);

    boolean getStartNow();

    int getSingleSampleOnTime();

    /**
     * Prompt enabled is separate from hasPrompt and setHasPrompt; confirmation follows the same
     * split.
     */
    void setPromptEnabled(boolean enabled);

    boolean isPromptEnabled();

    boolean isConfirmationEnabled();

    void setConfirmationEnabled(boolean enabled);

    long getInstrumentTime();

    long getMeasurementPeriod();

    boolean isRS232StreamingEnabled();

    void setHasDataFormat(boolean hasDataFormat);

    boolean getEnableUponConfiguration();

    /**
     * Regimes schedule object, separate from the directional schedule set through
     * setDirectionalSamplingSchedule.
     */
    void setRegimesSamplingSchedule(RegimesSamplingSchedule regimesSchedule);

    RegimesSamplingSchedule getRegimesSamplingSchedule();

    List<L2OutputFormat> getSupportedOutputFormatList();

    long getLoggingStartTime();

    long getLoggingEndTime();

    void setFirmwareType(FirmwareType firmwareType);

    /**
     * Takes the capacity as a long, matching the long remaining-capacity values above.
     */
    void updateBatteryUsedFromLastDeployment(long capacity);

    /**
     * Sets the module returned by getWifiModule.
     */
    void setWifiModule(WiFiModule module);
    /**
     * Capability query taking no argument, like isCapableWifi.
     */
    boolean isCapableBle();
}
