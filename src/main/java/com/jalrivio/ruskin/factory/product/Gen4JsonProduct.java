/*
 * Builds a Gen4Description for a product code. It derives the model, firmware type and marketing
 * name from the family and the sensor pack keys. It then lays out channels and modules and fills
 * in fixed hardware, power, output and storage defaults. get() is the entry point, and its order
 * matters: the model is set before buildConfiguration and updateDescription, because
 * getInternalPower reads it. Channels and modules are also created before sensors, labels and
 * calibrations are derived from them. Module addresses and channel indices are assigned in a
 * single pass over the product's channel assignments.
 */
package com.jalrivio.ruskin.factory.product;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.DateTimeFormat;
import com.jalrivio.ruskin.data.gen4.Deployment;
import com.jalrivio.ruskin.data.gen4.Encoding;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.InstrumentOutputFormat;
import com.jalrivio.ruskin.data.gen4.InstrumentPower;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.Storage;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.logger2.power.battery.BatteryFormFactor;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.factory.product.component.ChannelAssignment;
import com.jalrivio.ruskin.factory.product.component.Option;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.factory.product.component.SensorPackWrapper;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class Gen4JsonProduct extends Product {

    /**
     * Gives each channel a label that is unique within channelLabels by adding a two-digit
     * counter. The counter starts at _00 and steps up while the label is taken: if Temp_00 is
     * already present, a second Temp channel becomes Temp_01. The chosen label is also added to
     * the list so later calls see it.
     */
    public static void updateChannelLabel(List<String> channelLabels, L2RuskinChannel channel) {
        int count = 0;
        String label = String.format("%s_00", channel.getLabel());
        while (channelLabels.contains(label)) {
            count++;
            label = String.format("%s_%02d", channel.getLabel(), count);
        }
        channelLabels.add(label);
        channel.setLabel(label);
    }

    public Gen4JsonProduct(String productCode) {
        super(productCode);
        ensureParsed();
        // Starts from an empty Gen4Description, which get() then fills in.
        description = new Gen4Description();
    }

    public Gen4Description get() {
        List<String> keys = deriveSensorPackKeys();

        // The model is derived and stored first, because getInternalPower later checks it for the
        // Duraturo battery override.
        String model = deriveModel(keys);
        description.setModel(Model.getModel(model));

        FirmwareType fwType = deriveFirmwareType(keys);
        description.setFirmwareType(fwType);

        String marketingName = deriveMarketingName(model, keys);
        description.getSFDescription().setMarketingName(marketingName);

        // Builds channels and modules before updateDescription, which derives the sensors from the
        // channels set here.
        buildConfiguration();
        updateDescription();

        return (Gen4Description) description;
    }

    protected FirmwareType deriveFirmwareType(List<String> keys) {
        // SEN4 uses the same firmware choice as SL4. Any other family falls back to L3_5.
        switch (family.getKey()) {
            case "L4":
                return FirmwareType.L4;
            case "SL4":
                return deriveSl4FwType(keys);
            case "SEN4":
                return deriveSl4FwType(keys);
        }
        return FirmwareType.L3_5;
    }

    protected String deriveMarketingName(String model, List<String> keys) {
        // Example: model X with packs C and T and no feature type gives "X C.T". Material and
        // option tags are appended with | separators when they are not empty, and several option
        // tags are also joined to each other by |.
        String sensorPackKeys = String.join(".", keys);

        String features = Optional.ofNullable(feature.getType()).orElse("");
        String materialTag = Optional.ofNullable(material.getTag()).orElse("");
        String optionTags = Optional.ofNullable(options.stream()
                .map(Option::getTag)
                .filter(o -> !StringUtilities.isNullOrEmpty(o))
                .collect(Collectors.joining("|"))).orElse("");

        String intermediateName = String.format("%s %s%s", model, sensorPackKeys, features);
        return List.of(intermediateName, materialTag, optionTags)
                .stream()
                .filter(s -> !StringUtilities.isNullOrEmpty(s))
                .collect(Collectors.joining("|"));
    }

    protected String deriveModel(List<String> keys) {
        // The family description must contain a colon. The trimmed text after the first colon is
        // either one model name or a comma-separated list of names.
        String model = family.getDescription().split(":")[1].strip();
        model = StringUtilities.toUnicode(model);

        if (!model.contains(",")) {
            return model;
        } else {
            // For a list, the family key picks one entry by substring. findAny().get() throws
            // NoSuchElementException when no entry contains that substring, and a family not
            // listed here yields an empty model.
            String[] models = model.split("\\s*,\\s*");
            switch (family.getKey()) {
                case "L3":
                    return deriveL3Model(keys, models);
                case "SL4":
                    return deriveSl4Model(keys, models);
                case "SEN4":
                    return Arrays.asList(models).stream().filter(n -> n.contains("coda")).findAny().get();
            }
        }
        return "";
    }

    protected List<String> deriveSensorPackKeys() {
        return sensorPacks.stream()
                .map(SensorPack::getComponentKey)
                .collect(Collectors.toList());
    }

    protected String deriveSl4Model(List<String> keys, String[] models) {
        // One pack picks the solo entry, two packs pick the duet entry, and any other count gives
        // an empty model.
        if (keys.size() == 1) {
            return Arrays.asList(models).stream().filter(n -> n.contains("solo")).findAny().get();
        } else if (keys.size() == 2) {
            return Arrays.asList(models).stream().filter(n -> n.contains("duet")).findAny().get();
        }
        return "";
    }

    protected List<L2RuskinChannel> getChannels() {
        List<L2RuskinChannel> channels = new ArrayList<>();
        List<String> channelLabels = new ArrayList<>();

        // Runs over the configured modules after they are sorted, so label suffixes follow that
        // order. Each module's address is copied onto its channel.
        description.getConfiguredModulesAsList().forEach(m -> {
            L2RuskinChannel channel = m.getChannel();
            channel.setAddress(m.getAddress());
            updateChannelLabel(channelLabels, channel);
            updateCalibration(channel);
            channels.add(channel);
        });

        return channels;
    }

    protected InstrumentPower getExternalPower() {
        // External power reports no battery, no cell format and zero used.
        InstrumentPower externalPower = new InstrumentPower(L2Power.Source.EXT);
        externalPower.setBatteryType(Battery.NONE.getChemistryName());
        externalPower.setCellFormat(BatteryFormFactor.NONE);
        externalPower.setUsed(0.0);
        return externalPower;
    }

    protected List<Sensor> getGen4Sensors() {
        List<Sensor> sensors = new ArrayList<>();

        int iteration = 0;
        // Emits one Sensor per pack, numbered by the pack's position: the third pack with part
        // number P becomes P_02 with revision PrevA. Each pack's sensor keys are matched to
        // channels already set on the description, so this must run after
        // createChannelsAndModules.
        for (SensorPack sp : sensorPacks) {
            List<L2RuskinChannel> sensorChannels = sp.getSensors().keySet().stream()
                    .map(s -> getChannelbyTypeKey(s))
                    .collect(Collectors.toList());

            boolean hasTemperature = sensorChannels.stream().filter(c -> c.isTemperatureChannel()).count() > 0;
            // A pack with a temperature channel takes its part number from its pack code. An
            // unknown code gives an empty part number, so the id becomes _00 and the revision
            // revA.
            String pn = (hasTemperature) ? deriveTemperatureSensorPn(sp.getCode()) : "0014669";

            Sensor sensor = new Sensor(String.format("%s_%02d", pn, iteration), "", String.format("%srevA", pn),
                    sensorChannels.stream().map(L2RuskinChannel::getLabel).collect(Collectors.toList()));

            sensors.add(sensor);
            iteration++;
        }

        return sensors;
    }

    protected InstrumentPower getInternalPower() {
        InstrumentPower internalPower = new InstrumentPower(L2Power.Source.INT);
        // SL4 gets one AA lithium thionyl chloride cell. Other families get no cells.
        internalPower.setBatteryType(family.getKey().equals("SL4") ?
                Battery.LITHIUM_THIONYL_CHLORIDE_AA.getChemistryName() :
                Battery.NONE.getChemistryName());
        internalPower.setCellFormat(family.getKey().equals("SL4") ? BatteryFormFactor.AA : BatteryFormFactor.NONE);
        internalPower.setCellCount(family.getKey().equals("SL4") ? 1 : 0);
        internalPower.setUsed(0.0);

        // A Duraturo model overrides the cell format and count with the XL4 carriage values,
        // whatever the family.
        if (description.getModel() != null && description.getModel().isDuraturo()) {
            internalPower.setCellFormat(Carriage.XL4.getBatteryFormFactor());
            internalPower.setCellCount(Carriage.XL4.getCellCount());
        }

        return internalPower;
    }

    protected PCBA getPcba() {
        String pn = family.getKey().equals("SL4") ? "0013349" : "0014774";

        // Creates one PCBA with serial suffix _00 and firmware 1.0.0. The family only decides the
        // part number.
        PCBA pcba = new PCBA(String.format("%s_00", pn), 1, "", pn);
        pcba.setFirmwareVersion(FirmwareVersion.of("1.0.0"));
        return pcba;
    }

    protected Set<String> getSamplingModes() {
        Set<String> samplingModes = new HashSet<>();
        // Continuous is always offered, and each feature flag that is set adds one more mode.
        samplingModes.add(SamplingMode.CONTINUOUS.name());
        if (feature.hasAveraging())
            samplingModes.add(SamplingMode.AVERAGE.name());
        if (feature.hasBursting())
            samplingModes.add(SamplingMode.BURST.name());
        if (feature.hasRegime())
            samplingModes.add(SamplingMode.REGIMES.name());
        if (feature.hasTide())
            samplingModes.add(SamplingMode.TIDE.name());
        if (feature.hasWave())
            samplingModes.add(SamplingMode.WAVE.name());

        return samplingModes;
    }

    @Override
    protected void updateGroupsSchedulesConfigs() {
        // The base configuration runs first, then the available sampling modes are set from the
        // product feature.
        super.updateGroupsSchedulesConfigs();
        ((Gen4Description) description).getSchedules().setAvailableSamplingModes(getSamplingModes());
    }

    private void buildConfiguration() {
        initializeChannelList();

        updateExternalInterface();
        updateFeatures();
        updateHousing();
        updateMaterial();
        updateOptions();
        updateSensorEndCap();

        // Modules are created after all component updates and before the supporting modules are
        // added.
        createChannelsAndModules();

        updateSupportingModules();

        // update sub-configurations based on channel/module layout
        updateGroupsSchedulesConfigs();

        // Pausing is disabled for every product built here.
        description.allowPause(false);
    }

    protected void createChannelsAndModules() {
        // Channel indices start at 1 and go up by one for each channel added, in assignment order.
        int index = 1;
        List<AbstractFEModule> modules = new ArrayList<>();
        List<Integer> addresses = new ArrayList<>();

        for (Map<String, ChannelAssignment> channel : channels) {
            for (Map.Entry<String, ChannelAssignment> entry : channel.entrySet()) {
                if (canAddChannel(entry.getKey())) {
                    L2ChannelKeyEnum channelKey = L2ChannelKeyEnum.get(entry.getKey());
                    // Each module starts at its type's base address and moves up past any address
                    // already taken. For example, two channels whose module type has base address
                    // 5 get addresses 5 and 6.
                    int address = channelKey.getModuleType().getBaseAddress();
                    while (addresses.contains(address)) {
                        address++;
                    }
                    addresses.add(address);
                    // SEN4 is mapped to the SL4 firmware constant. Any other family key must name
                    // a FirmwareType constant, or valueOf throws IllegalArgumentException.
                    AbstractFEModule module = com.jalrivio.ruskin.data.sensors.Module.get(address, Channel.get(entry.getKey()),
                            FirmwareType.valueOf(family.getKey().equals("SEN4") ? "SL4" : family.getKey()),
                            "");

                    modules.add(module);
                    ChannelAssignment assignment = entry.getValue();
                    SensorPackWrapper wrapper = assignment.getSensorPackWrapper();
                    SensorPack sp = wrapper.getSensorPack();
                    addChannelToModule(entry.getKey(), sp, index++, assignment.getWavelength(), assignment.getSensor(), module);

                    // Also records the module under its sensor pack wrapper, appending it to any
                    // list already there.
                    List<AbstractFEModule> list = sensorPackModuleMap.getOrDefault(wrapper, new ArrayList<>());
                    list.add(module);
                    sensorPackModuleMap.put(wrapper, list);
                }
            }
        }

        // Dependencies are initialized and modules sorted before the channels are derived, so
        // labels and correction indices see the final module order.
        description.setConfiguredModules(modules.toArray(new AbstractFEModule[modules.size()]));
        initializeChannelDependencies();
        description.sortConfiguredModules();

        description.setChannels(getChannels());
    }

    /**
     * Turns each correction address into the channel index of the configured module at that
     * address, or -1 when no module has it. For example, addresses 7 and 9, with only 7 configured
     * at channel index 2, give [2, -1].
     */
    private int[] deriveCorrectionChannelIndicies(L2RuskinChannel channel) {
        int[] correctionIndicies = new int[channel.getCorrectionChannelAddress().length];
        for (int i = 0; i < channel.getCorrectionChannelAddress().length; i++) {
            int address = channel.getCorrectionChannelAddress()[i];

            Optional<AbstractFEModule> filteredModule = description.getConfiguredModulesAsList().stream()
                    .filter(mod -> mod.getAddress() == address)
                    .findFirst();

            correctionIndicies[i] = (filteredModule.isPresent()) ? filteredModule.get().getChannelIndex() : -1;
        }

        return correctionIndicies;
    }

    private String deriveL3Model(List<String> keys, String[] models) {
        // A single T or D pack picks virtuso whatever the sec. Otherwise SEC11 and SEC12 pick
        // maestro. Any other sec picks duo for two packs, concerto for three or more, and an empty
        // model for fewer than two.
        if (keys.size() == 1 && (keys.contains("T") || keys.contains("D"))) {
            return Arrays.asList(models).stream().filter(n -> n.contains("virtuso")).findAny().get();
        } else if (!sec.getKey().equals("SEC11") && !sec.getKey().equals("SEC12")) {
            if (keys.size() == 2) {
                return Arrays.asList(models).stream().filter(n -> n.contains("duo")).findAny().get();
            } else if (keys.size() > 2) {
                return Arrays.asList(models).stream().filter(n -> n.contains("concerto")).findAny().get();
            }
            return "";
        }
        return Arrays.asList(models).stream().filter(n -> n.contains("maestro")).findAny().get();
    }

    private FirmwareType deriveSl4FwType(List<String> keys) {
        // SL4 firmware is chosen for a single T or D pack or for exactly the T and D pair. Every
        // other set of packs gets SL4_1MB.
        if (keys.size() == 1 && (keys.contains("T") || keys.contains("D"))) {
            return FirmwareType.SL4;
        } else if (keys.size() == 2 && keys.contains("T") && keys.contains("D")) {
            return FirmwareType.SL4;
        } else {
            return FirmwareType.SL4_1MB;
        }
    }

    private String deriveTemperatureSensorPn(String sensorPack) {
        // Pack codes not listed here give an empty part number.
        switch (sensorPack) {
            case "ST71":
                return "0002376";
            case "ST72":
                return "0000067";
            case "ST73":
                return "0002346";
        }
        return "";
    }

    private L2RuskinChannel getChannelbyTypeKey(String key) {
        // Returns the first description channel with this type key, or null if there is none.
        return description.getChannelsAsList().stream()
                .filter(c -> c.getTypeKey().equals(key)).findFirst()
                .orElse(null);
    }

    private void updateCalibration(L2RuskinChannel channel) {
        // Channels without a calibration are left unchanged.
        if (channel.getCalibration() == null)
            return;

        // Correction indices are read from the configured modules, and then the core and
        // correction coefficients are cleared.
        channel.getCalibration().setCorrectionChannelIndices(deriveCorrectionChannelIndicies(channel));
        channel.getCalibration().setCoreCoefficients(null);
        channel.getCalibration().setCorrectionCoefficients(null);
    }

    private void updateDescription() {
        Gen4Description description = (Gen4Description) this.description;

        // Copies the marketing name set in get(), clears the serial and sets the front-end baud to
        // zero.
        description.setMarketingName(description.getSFDescription().getMarketingName());
        description.setSerialID("");
        description.setFEBaud(0);
        description.setPcbas(List.of(getPcba()));

        // Sensors depend on the channels created in buildConfiguration.
        description.setSensors(getGen4Sensors());

        description.setDeployment(new Deployment());
        description.setEnableUponConfiguration(true);

        // Power is set here, after the model that getInternalPower reads.
        updateParameters();
        updatePower();

        description.setGen4OutputFormat(new InstrumentOutputFormat(false, false, true, false, Encoding.ASCII,
                DataStorageType.FLOAT32, DateTimeFormat.STANDARD));
        // Data memory uses the same float32 storage type as the output format.
        description.setDataMemory(new Storage(DataStorageType.FLOAT32));
    }

    private void updateParameters() {
        // Each of the six settings is copied from the parameters' own Ruskin settings into its
        // instrument settings.
        L2Parameters parameters = new L2Parameters();
        parameters.addInstrumentSetting(Setting.ALTITUDE, parameters.getRuskinSettings().get(Setting.ALTITUDE));
        parameters.addInstrumentSetting(Setting.ATMOSPHERE, parameters.getRuskinSettings().get(Setting.ATMOSPHERE));
        parameters.addInstrumentSetting(Setting.DENSITY, parameters.getRuskinSettings().get(Setting.DENSITY));
        parameters.addInstrumentSetting(Setting.PRESSURE, parameters.getRuskinSettings().get(Setting.PRESSURE));
        parameters.addInstrumentSetting(Setting.SALINITY, parameters.getRuskinSettings().get(Setting.SALINITY));
        parameters.addInstrumentSetting(Setting.TEMPERATURE, parameters.getRuskinSettings().get(Setting.TEMPERATURE));
        description.setParameters(parameters);
    }

    private void updatePower() {
        description.setPowerExternal(getExternalPower());
        description.setPowerInternal(getInternalPower());
    }
}
