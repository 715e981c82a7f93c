/*
 * Builds a simulated L4 instrument description. The no-arg constructor runs a fixed chain of
 * configure steps that fill in identity, firmware, sampling, connection, memory and power
 * defaults. Sensor packs become factory channels, each given an index, a calibration with
 * coefficient naming and status bits. Modules are generated from those channels, and calibration
 * dependencies are then resolved across every channel. Sampling features change schedule flags and
 * rates before calling setUserPeriodLimit, whose override derives the fast-sampling flags from
 * those schedule flags. configureGen4 finally builds groups, schedules and a single configuration,
 * and selects the first of each.
 */
package com.jalrivio.ruskin.simulator.gen4.description;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.feature.SamplingFeatures;
import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.ChannelGroups;
import com.jalrivio.ruskin.data.gen4.Configuration;
import com.jalrivio.ruskin.data.gen4.Configurations;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.Encoding;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.Schedules;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.SerialCommunication;
import com.jalrivio.ruskin.data.gen4.Storage;
import com.jalrivio.ruskin.data.gen4.calibration.Gen4Calibration;
import com.jalrivio.ruskin.data.logger2.ChannelUtils;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.factory.product.Gen4JsonProduct;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class L4Description extends Gen4Description implements SamplingFeatures {
    public L4Description() {
        intialize();
    }

    /**
     * Skips the default configuration chain, so every value comes from the superclass constructor
     * given the other description.
     */
    public L4Description(L4Description description) {
        super(description);
    }

    /**
     * Sets the schedule flags before setUserPeriodLimit runs, so the fast flags it derives already
     * see the averaging and bursting just enabled. Features other than FAST16, FAST32 and NONE2
     * enable neither.
     */
    @Override
    public void addFastFeature(com.jalrivio.ruskin.common.logger2.SamplingFeature feature) {
        int period = feature.getFastestPeriod().getPeriod();
        setSamplingMode(SamplingMode.CONTINUOUS);
        switch (feature) {
            case FAST16:
            case FAST32:
                addBurstingFeature();
                // falls through: these features also enable averaging
            case NONE2:
                addAveragingFeature();
                break;
        }
        setSupportedSamplingRates(SubSecondPeriod.getGen4UserRates(period));
        setTwistActivationInformation(new L2TwistActivationInformation(true));
        setUserPeriodLimit(period);
        setLoggingSamplingPeriod(period);
        // The supported rates are computed from the feature's fastest period. Twist activation
        // stays enabled only when that period differs from the two-hertz period.
        getTwistActivationInformation().setIsEnabled(SubSecondPeriod.TWO_HZ.getPeriod() != period);
    }

    /**
     * Appends to the list returned by getGen4ModuleList, then writes the combined list back both
     * as the configured-module array and as the Gen4 module list, so the two stay in step.
     */
    public void addModules(List<AbstractFEModule> moduleList) {
        List<AbstractFEModule> modules = getGen4ModuleList();
        modules.addAll(moduleList);
        setConfiguredModules(modules.toArray(new AbstractFEModule[0]));
        setGen4ModuleList(modules);
    }

    /**
     * Type keys whose calibrations use modern coefficient naming; coefficientNaming gives every
     * other type the legacy naming.
     */
    private static final Set<String> MODERN_COEFFICIENT_CHANNELS =
            Set.of("temp006", "temp007", "pres003", "pres004",
                    "dpth001", "cond000", "sal_001", "sos_001",
                    "scon001");

    private CoefficientNaming coefficientNaming(String channelType) {
        return MODERN_COEFFICIENT_CHANNELS.contains(channelType)
                ? CoefficientNaming.MODERN
                : CoefficientNaming.LEGACY;
    }

    /**
     * Rescans every channel, not only newly added ones, and overwrites earlier results. It must
     * run after addChannels so that channels from the current pack can be found as dependencies.
     * Each index array follows the order of getDependencyTypes.
     */
    private void assignDependentChannelIndices() {
        L2RuskinChannel[] assembledChannels = getChannels();
        for (L2RuskinChannel ch : assembledChannels) {
            Equation equation = Equation.get(ch.getCalibration().getEquation());
            if (!equation.requiresDependentChannels()) {
                continue;
            }
            String[] dependentTypes = equation.getDependencyTypes();
            int[] dependencyIndices = new int[dependentTypes.length];
            for (int j = 0; j < dependentTypes.length; j++) {
                String[] validChannelIds = equation.getValidChannelKeys(dependentTypes[j]);
                // Stays -1 when no channel matches any accepted key for that dependency type.
                dependencyIndices[j] = dependencyChannelIndex(validChannelIds, assembledChannels);
            }
            ch.getCalibration().setCorrectionChannelIndices(dependencyIndices);
        }
    }

    /**
     * Candidates are tried in their own order, and the first candidate matching any channel wins.
     * It returns that channel's stored index, not its array position. Example: candidates
     * [temp006, temp007] with temp007 stored at index 2 and temp006 at index 5 gives 5.
     */
    private int dependencyChannelIndex(String[] candidateIds, L2RuskinChannel[] channels) {
        for (String dependencyId : candidateIds) {
            for (L2RuskinChannel channel : channels) {
                if (channel.getTypeKey().equals(dependencyId)) {
                    return channel.getIndex();
                }
            }
        }
        return -1;
    }

    /**
     * Builds one group per sensor from the channels matching its labels. A sensor that mixes
     * temperature and other channels is split into two groups, with the non-temperature group
     * first. Example: conductivity plus temperature yields gr_conductivity, then gr_temperature. A
     * sensor with no matching channels still adds a group with an empty list.
     */
    @Override
    public List<ChannelGroup> configureGroups(List<L2RuskinChannel> channels) {
        List<ChannelGroup> groups = new ArrayList<>();
        for (Sensor sensor : getSensors()) {
            List<L2RuskinChannel> groupChannels = getChannelsByLabel(sensor.getChannelLabels(), channels);
            List<L2RuskinChannel> tempChannels = groupChannels.stream()
                    .filter(IRuskinChannel::isTemperatureChannel).collect(Collectors.toList());
            List<L2RuskinChannel> nonTempChannels = groupChannels.stream()
                    .filter(ch -> !ch.isTemperatureChannel()).collect(Collectors.toList());
            if (!tempChannels.isEmpty() && !nonTempChannels.isEmpty()) {
                groups.add(new ChannelGroup(groupLabel(nonTempChannels), nonTempChannels));
                groups.add(new ChannelGroup(groupLabel(tempChannels), tempChannels));
            } else {
                groups.add(new ChannelGroup(groupLabel(groupChannels), groupChannels));
            }
        }
        return groups;
    }

    /**
     * Applies a fixed priority: conductivity, then pressure, then temperature, then empty.
     * Otherwise it uses the first channel's label up to its first underscore, so a first label
     * oxygen_00 gives gr_oxygen. A label with no underscore is used whole.
     */
    private String groupLabel(List<L2RuskinChannel> channels) {
        String subGroupName;
        if (channels.stream().anyMatch(IRuskinChannel::isConductivityChannel)) {
            subGroupName = "conductivity";
        } else if (channels.stream().anyMatch(IRuskinChannel::isPressureChannel)) {
            subGroupName = "pressure";
        } else if (channels.stream().anyMatch(IRuskinChannel::isTemperatureChannel)) {
            subGroupName = "temperature";
        } else if (channels.isEmpty()) {
            subGroupName = "";
        } else {
            subGroupName = channels.get(0).getLabel().split("_")[0];
        }
        return "gr_" + subGroupName;
    }

    /**
     * Adds a single pack, in primary, secondary, then compensation order. Unlike addSensorPacks,
     * it continues numbering after the channels already present, leaves labels and calibration
     * time untouched, and adds no Sensor.
     */
    public void addSensorPack(SensorPack sp, int sensorInterfaceBoardVersion) {
        L2RuskinChannel[] existingChannels = getChannels();
        SensorPack.Channels sensorChannels = sp.getChannels(sensorInterfaceBoardVersion,
                FirmwareVersion.of("0.0.0-developer"));
        List<String> channelIdentifiers = new ArrayList<>();
        channelIdentifiers.addAll(sensorChannels.getPrimaryChannels());
        channelIdentifiers.addAll(sensorChannels.getSecondaryChannels());
        channelIdentifiers.addAll(sensorChannels.getCompensationChannels());
        List<L2RuskinChannel> channels = channelIdentifiers.stream()
                .map(L2FactoryChannel::new)
                .collect(Collectors.toList());
        // The index is incremented before use. With 3 existing channels, the new channels get 4, 5
        // and so on.
        int index = existingChannels.length;
        for (L2RuskinChannel channel : channels) {
            ++index;
            channel.setIndex(index);
            Gen4Calibration calibration = new Gen4Calibration((L2GenericCalibration) channel.getDefaultCalibration(), 0.0, 1.0);
            calibration.setCoefficientNaming(coefficientNaming(channel.getTypeKey()));
            channel.setCalibration(calibration);
            channel.setStatusBits(ChannelUtils.getDefaultStatus(channel.getTypeKey()));
        }
        // Modules are generated from the new channels only; addModules appends them to those
        // already configured.
        List<AbstractFEModule> modules = ModuleStructureGenerator.generate(channels, getFirmwareType(), getFirmwareVersion()
                .toString());
        addModules(modules);
        addChannels(channels);
        assignDependentChannelIndices();
    }

    /**
     * Pools identifiers from all packs by category, so every pack's primaries come first, then all
     * secondaries, then all compensation channels. Example: packs A and B, each with one primary
     * and one compensation channel, give A-primary 1, B-primary 2, A-compensation 3,
     * B-compensation 4.
     */
    public void addSensorPacks(List<SensorPack> sensorPackList, int sensorInterfaceBoardVersion) {
        List<String> channelIdentifiers = new ArrayList<>();
        List<String> primaryChannelIdentifiers = new ArrayList<>();
        List<String> secondaryChannelIdentifiers = new ArrayList<>();
        List<String> compensationChannelIdentifiers = new ArrayList<>();
        for (SensorPack sp : sensorPackList) {
            SensorPack.Channels sensorChannels = sp.getChannels(sensorInterfaceBoardVersion, FirmwareVersion.of("0.0.0"));
            primaryChannelIdentifiers.addAll(sensorChannels.getPrimaryChannels());
            secondaryChannelIdentifiers.addAll(sensorChannels.getSecondaryChannels());
            compensationChannelIdentifiers.addAll(sensorChannels.getCompensationChannels());
        }
        channelIdentifiers.addAll(primaryChannelIdentifiers);
        channelIdentifiers.addAll(secondaryChannelIdentifiers);
        channelIdentifiers.addAll(compensationChannelIdentifiers);
        List<L2RuskinChannel> channels = channelIdentifiers.stream()
                .map(L2FactoryChannel::new)
                .collect(Collectors.toList());
        // Numbering starts at 1 whatever channels already exist, unlike addSensorPack.
        int index = 0;
        // The same list is passed on every iteration, so label state carries over from one channel
        // to the next.
        List<String> labels = new ArrayList<>();
        for (L2RuskinChannel channel : channels) {
            ++index;
            channel.setIndex(index);
            // labels as the instrument names them, e.g. temperature_00, temperature_01
            Gen4JsonProduct.updateChannelLabel(labels, channel);
            L2GenericCalibration defaultCalibration = ((L2GenericCalibration) channel.getDefaultCalibration());
            // Stamps the default calibration with the current time before it is wrapped in a
            // Gen4Calibration.
            defaultCalibration.setCalibrationTime(System.currentTimeMillis());
            Gen4Calibration calibration = new Gen4Calibration(defaultCalibration);
            calibration.setCoefficientNaming(coefficientNaming(channel.getTypeKey()));
            channel.setCalibration(calibration);
            channel.setStatusBits(ChannelUtils.getDefaultStatus(channel.getTypeKey()));
        }
        List<AbstractFEModule> modules = ModuleStructureGenerator.generate(channels, getFirmwareType(), getFirmwareVersion()
                .toString());
        addModules(modules);
        addChannels(channels);
        assignDependentChannelIndices();
        // Sensors are added last because getGen4Sensor reads the channel list, which must already
        // hold the new channels.
        sensorPackList.stream().forEach(sp -> addSensor(getGen4Sensor(sp)));
    }

    /**
     * Enables tide in the schedules before setUserPeriodLimit, so hasFastTide can become true.
     * Unlike addFastFeature, it leaves the logging sampling period unchanged.
     */
    @Override
    public void addTideFeature(com.jalrivio.ruskin.common.logger2
                                       .SamplingFeature feature) {
        getSchedules().setHasTideSampling(true);
        allowTide(true);
        setSamplingMode(SamplingMode.TIDE);
        SubSecondPeriod rate = feature.getFastestPeriod();
        setSupportedSamplingRates(SubSecondPeriod.getGen4FastRates(rate));
        setUserPeriodLimit(rate.getPeriod());
        removeDirectionDependentSamplingFeature();
    }

    /**
     * Turns on both tide and wave, then sets fixed wave defaults: a bursting count of 1024, a
     * bursting interval of 1800000, a logging period of 250 and an instrument altitude of 1.0. The
     * schedule flags again precede setUserPeriodLimit.
     */
    @Override
    public void addWaveFeature(com.jalrivio.ruskin.common.logger2
                                       .SamplingFeature feature) {
        getSchedules().setHasTideSampling(true);
        getSchedules().setHasWaveSampling(true);
        allowTide(true);
        allowWave(true);
        setBurstingCount(1024);
        setBurstingInterval(1800000);
        setLoggingSamplingPeriod(250);
        setHasInstrumentAltitude(true);
        setInstrumentAltitude(1.0);
        setSamplingMode(SamplingMode.WAVE);
        SubSecondPeriod rate = feature.getFastestPeriod();
        setSupportedSamplingRates(SubSecondPeriod.getGen4FastRates(rate));
        setUserPeriodLimit(rate.getPeriod());
        removeDirectionDependentSamplingFeature();
    }

    /**
     * Uses NONE2 as the default sampling feature.
     */
    public void configureGen4() {
        configureGen4(SamplingFeature.NONE2);
    }

    /**
     * A group or schedule is selected only when its list is non-empty. The single Configuration
     * always exists, so get(0) cannot fail even with no schedules.
     */
    public void configureGen4(SamplingFeature feature) {
        List<ChannelGroup> groups = configureGroups();
        setChannelGroups(groups);
        if (!groups.isEmpty()) {
            setSelectedChannelGroup(groups.get(0));
        }
        List<SamplingSchedule> schedulesList = configureSchedules(feature);
        setSamplingSchedules(schedulesList);
        if (!schedulesList.isEmpty()) {
            setSelectedSchedule(schedulesList.get(0));
        }
        List<Configuration> configurations = new ArrayList<>();
        configurations.add(new Configuration(schedulesList));
        setConfigurations(configurations);
        setSelectedConfiguration(configurations.get(0));
    }

    /**
     * Fast sampling means a period under 1000, and each fast flag also needs its schedule flag.
     * Example: 500 with burst enabled sets hasFastBurst; 1000 clears every fast flag. The flags
     * capture schedule state at call time, so later schedule changes leave them untouched until
     * this is called again.
     */
    @Override
    public void setUserPeriodLimit(int period) {
        super.setUserPeriodLimit(period);
        boolean fastSample = period < 1000;
        setHasFastAverage(fastSample && getSchedules().hasAverageSampling());
        setHasFastBurst(fastSample && getSchedules().hasBurstSampling());
        setHasFastContinuous(fastSample && getSchedules().hasContinuousSampling());
        setHasFastTide(fastSample && getSchedules().hasTideSampling());
        setHasFastWave(fastSample && getSchedules().hasWaveSampling());
    }

    /**
     * Sets fixed simulated link settings: USB link, RS232 as the only serial mode, 115200 speed,
     * not networked, with Wi-Fi present and its module enabled.
     */
    protected void configureConnectionDetails() {
        setSerialCommunication(new SerialCommunication());
        setSerialSupportedModes(List.of(L2SerialMode.RS232.toString()));
        setLink(Link.USB.toString());
        setSerialConnectionSpeed(115200);
        setisConnectedViaNetwork(false);
        setHasWifi(true);
        getWifiModule().enable(true);
        setSerialAux1(new StreamSerialAuxilarySettings(false));
    }

    /**
     * Starts the deployment at the current time truncated to the hour and ends it at the logger's
     * maximum time.
     */
    protected void configureEpoch() {
        Deployment deployment = new Deployment();
        setDeployment(deployment);
        setDeploymentStartTime(TimeUtils.getCurrentTimeTruncatedToHour());
        setDeploymentEndTime(TimeUtils.getMaximumLoggerTime());
    }

    /**
     * Leaves continuous sampling as the only enabled schedule kind; the feature methods enable the
     * others later.
     */
    protected void configureFeatures() {
        getSchedules().setHasContinuousSampling(true);
        getSchedules().setHasAggregateSampling(false);
        getSchedules().setHasAverageSampling(false);
        getSchedules().setHasBurstSampling(false);
        getSchedules().setHasTideSampling(false);
        getSchedules().setHasWaveSampling(false);
        getSchedules().setHasRegimesSampling(false);
        getSchedules().setHasDirectionalSampling(false);
        setHasInstrumentAltitude(false);
    }

    protected void configureFirmwareDetails() {
        setFirmwareType(FirmwareType.L4);
        setFirmwareString(getFirmwareType().getMaximumSupportedVersion().toString());
        setIsFirmwareUpdateAllowed(false);
    }

    protected void configureGenericDetails() {
        setSerialID("900000");
        setModel(Model.L4);
        setIsSimulated(true);
        setSVNVersion(0);
        setFlavour(L2Flavour.NONE);
        setIsRuskinUpdateRequired(false);
        setMaxDatasetCount(4);
    }

    /**
     * Runs after configureSamplingDetails in intialize, so this Storage replaces the empty one set
     * there.
     */
    protected void configureMemoryDetails() {
        setHasDataFormat(true);
        setHasNewDataFormat(false);
        // Copies the current data format into the new-format slot.
        setNewDataFormat(getDataFormat());
        long sizeBytes = 32_000_000_000L;
        setDataMemory(new Storage(0, sizeBytes, sizeBytes));
        setMemoryHeaderLength(1024);
    }

    /**
     * The parameters receive the UTC offset before addInstrumentSettings runs.
     */
    protected void configureParameters() {
        L2Parameters parameters = new L2Parameters();
        parameters.setOffsetFromUTC(TimeUtils.getOffsetFromUTC(false));
        setParameters(parameters);
        addInstrumentSettings();
    }

    /**
     * Empty here; a subclass override runs at this step of construction.
     */
    protected void addInstrumentSettings() {
    }

    protected void configurePartDetails() {
        setPartNumber("");
        setPCBVersion("H");
    }

    /**
     * The capacity argument is six times the derated capacity of one LITHIUM_THIONYL_CHLORIDE_D
     * battery, alongside a count of 6.
     */
    protected void configurePowerDetails() {
        InstrumentPower internalPower = new InstrumentPower(12.0d,
                Battery.LITHIUM_THIONYL_CHLORIDE_D.getChemistry(),
                Battery.LITHIUM_THIONYL_CHLORIDE_D.getDeratedCapacity() * 6.0,
                0.0,
                6,
                Battery.LITHIUM_THIONYL_CHLORIDE_D.getFormFactor().toString());
        internalPower.setSource(L2Power.Source.USB);
        internalPower.setCarriage(Carriage.XL4);
        setPowerInternal(internalPower);
        setHasInternalPower(true);
        setInternalBatteryCarriage(Carriage.XL4);
        setPowerExternal(new InstrumentPower(0.0, Battery.NONE_EXTERNAL.getChemistry(), 0.0, 0.0));
        setHasExternalPower(true);
        // The fresh internal battery is inserted first, then the first supported battery with
        // capacity is inserted.
        insertFreshInternalBattery();
        insertInternalBattery(getFirstSupportedBattery());
        connectFreshExternalSource(Battery.NONE_EXTERNAL);
        setExternalBatteryCarriage(Carriage.EXTERNAL);
        setPowerScheme(PowerScheme.REGULAR);
    }

    protected void configureRealtimeDataDetails() {
        setSerialMode(L2SerialMode.RS232);
        setHasSerialMode(true);
        setHasSerial(false);
        setHasRS232Streaming(false);
        setHasUSBStreaming(false);
        setIsRS232StreamingEnabled(false);
        setIsUSBStreamingEnabled(false);
        // The output format takes the first supported format, so that array must be non-empty at
        // this point.
        setGen4OutputFormat(configureOutputFormats());
        setOutputFormat(getSupportedOutputFormats()[0]);
        setHasOutputFormat(true);
    }

    /**
     * Defaults to continuous sampling at two hertz.
     */
    protected void configureSamplingDetails() {
        setSupportedSamplingRates(new SubSecondPeriod[] {SubSecondPeriod.TWO_HZ});
        setLoggingSamplingPeriod(SubSecondPeriod.TWO_HZ.getPeriod());
        setSamplingMode(SamplingMode.CONTINUOUS);
        setStartNow(false);
        // Twist activation is created enabled here and switched off at the end of this method.
        setTwistActivationInformation(new L2TwistActivationInformation(true));
        setRegimesSamplingSchedule(new Gen4RegimesSamplingSchedule());
        // Runs before configureFeatures sets the schedule flags, so the fast flags reflect the
        // fresh Schedules at this step.
        setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
        setDirectionalSamplingSchedule(new DirectionalSamplingSchedule(false));
        getTwistActivationInformation().setIsEnabled(false);
        setDataMemory(new Storage());
    }

    protected InstrumentOutputFormat configureOutputFormats() {
        return new InstrumentOutputFormat(false,
                true,
                false,
                Encoding.ASCII,
                DataStorageType.FLOAT32,
                Collections.emptyList());
    }

    protected List<String> getDefaultInstrumentSettings() {
        return List.of();
    }

    /**
     * Returns the first internal source option with capacity, falling back to NONE_AA when none
     * qualifies.
     */
    protected Battery getFirstSupportedBattery() {
        return Arrays.stream(getSupportedInternalSourceOptions())
                .filter(Battery::hasCapacity)
                .findFirst()
                .orElse(Battery.NONE_AA);
    }

    private void addAveragingFeature() {
        getSchedules().setHasAverageSampling(true);
    }

    private void addBurstingFeature() {
        getSchedules().setHasBurstSampling(true);
    }

    @Override
    protected Sensor getGen4Sensor(SensorPack sp) {
        // Builds the sensor from the current channel list and firmware, so it reflects only
        // channels added before this call.
        return SensorFactory.getSensor(sp, getChannelsAsList(), getFirmwareType(), getFirmwareVersion());
    }

    /**
     * Order matters here. initializeFeatures must precede configureSamplingDetails and
     * configureFeatures because both use getSchedules. configureFirmwareDetails must precede
     * anything that reads the firmware type. configureMemoryDetails must follow
     * configureSamplingDetails so that its storage is the one kept.
     */
    private void intialize() {
        configureGenericDetails();
        configureEpoch();
        configureFirmwareDetails();
        configurePartDetails();
        configureParameters();
        initializeFeatures();
        configureSamplingDetails();
        configureFeatures();
        configureConnectionDetails();
        configureRealtimeDataDetails();
        configureMemoryDetails();
        configurePowerDetails();
    }

    /**
     * Replaces the groups, schedules and configurations with new empty containers.
     */
    private void initializeFeatures() {
        setGroups(new ChannelGroups());
        setSchedules(new Schedules());
        setConfigs(new Configurations());
    }
}
