/*
 * Rewrites the configured front-end modules of an instrument description when the slot types of
 * its multi-slot serial cards change. updateMFEModuleSlots takes a map from card base address to
 * chosen module type. For each address that has multi-slot serial modules, it sets each module's
 * type and channel, then rewrites slot types and configuration bytes in their configuration
 * tables. It then swaps the changed modules back into the description's module array by address.
 * The wrapped description is the shared state: it is read for modules and versions and its module
 * array is replaced once per card.
 */
package com.jalrivio.ruskin.data.logger3;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialQuadConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger3.fe3.FE3;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.factory.product.component.Sensor;
import com.jalrivio.ruskin.factory.product.component.SensorPack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/*
 * Class to handle update of multi-slot serial module descriptions.
 */
public class MultiSerialDescription {
    private InstrumentDescription description;
    /**
     * Address span of one card, four module slots of MODULE_ADDRESS_SPACE each, so the card at 128
     * covers 128 to 175.
     */
    public static final int CARD_ADDRESS_SPACE = 48;
    public static final int BASE_ADDRESS_1 = 128;
    public static final int BASE_ADDRESS_2 = 176;
    public static final int MODULE_ADDRESS_SPACE = 12;
    /**
     * Slot bases 12 apart: the first four lie on the card at 128 and the last four on the card at
     * 176, which is why a full list of eight types splits at index 4.
     */
    public static final List<Integer> MODULE_BASE_ADDRESSES = List.of(128, 140, 152, 164, 176, 188, 200, 212);

    /**
     * Class to hold slot type selection and module selection information
     *
     * @param description Recorder Description
     */
    public MultiSerialDescription(InstrumentDescription description) {
        this.description = description;
    }

    /**
     * Get base addresses of MFEs
     *
     * @return Base addresses of MFE serial cards
     */
    public static List<Integer> getCardBaseAddresses() {
        return List.of(MultiSerialDescription.BASE_ADDRESS_1, MultiSerialDescription.BASE_ADDRESS_2);
    }

    /**
     * Get the generic ModuleType (FE3 or FE4) for a serial slot type.
     *
     * @param slotType The base slot type to convert to a generic ModuleType
     * @return The generic ModuleType, or UNKNOWN if the slot type is not serial
     */
    public static ModuleType getGenericFEModuleType(ModuleType slotType) {
        return slotType.isFeSerial3() ? ModuleType.FE3 : slotType.isFeSerial4() ? ModuleType.FE4 : ModuleType.UNKNOWN;
    }

    /**
     * Get all MFE modules configured on a configured address card
     *
     * @param address Base address of the MFE
     * @return List of AbstractFEModule that are of MFE type
     */
    private List<AbstractFEModule> getModulesToUpdateOnAddress(int address) {
        // Matches on the card base address rather than the module's own address, so every
        // multi-slot serial module of that card is returned.
        return Arrays.asList(description.getConfiguredModules()).stream()
                .filter(AbstractFEModule::isMultiSlotSerialModule)
                .filter(m -> m.getBaseAddress() == address)
                .collect(Collectors.toList());
    }

    private static String getSlotTypeName(String slotType) {
        // Substring tests run in this order and the first match wins; a type string containing
        // none of them yields an empty slot name.
        return slotType.contains("eco3p")
                ? "eco3p"
                : slotType.contains("pa10")
                ? "pa10"
                : slotType.contains("slrt")
                ? "slrt"
                : slotType.contains("stms")
                ? "stms" : "";
    }

    public static Predicate<AbstractFEModule> isModuleOnSerialCardAddress(int baseAddress) {
        return module -> {
            // Half-open range: with base 176, addresses 176 to 223 match and 224 does not.
            return (module.getAddress() >= baseAddress && module.getAddress() < baseAddress + CARD_ADDRESS_SPACE);
        };
    }

    private static void updateConfigurationTable(List<AbstractFEModule> modules, List<ModuleType> types, ModuleType moduleType, Map<Integer, SensorPack> sensors) {
        if (types == null || modules == null || modules.isEmpty()) {
            return;
        }
        for (AbstractFEModule module : modules) {

            if (module.isFeSerial3()) {
                updateSlotTypes((SerialTriConfigurationTable) module.getConfiguration(), types);
                // For a serial-3 module, the SL configuration built from all modules on the card
                // and the chosen type is written at byte offset 10.
                module.setConfigurationBytes(FE3.getDefaultSerialSLConfigurationTable(modules, moduleType).getBytes(10), 10);
                module.setConfigurationBytes(module.getConfigurationBytes(24), 24);
            } else if (module.isFeSerial4()) {
                updateSlotTypes((SerialQuadConfigurationTable) module.getConfiguration(), types);
                module.setConfigurationBytes(module.getConfigurationBytes(22), 22);
            }
            // Generic FE3 and FE4 types carry no sensor, so sensor settings are applied only for
            // specific slot types.
            if (moduleType != ModuleType.FE3 && moduleType != ModuleType.FE4) {
                updateSensorConfiguration(module, sensors);
            }
        }
    }

    private static void updateModuleType(AbstractFEModule module, List<ModuleType> types, ModuleType moduleType) {
        ModuleType updateType = moduleType;

        // Offset of the module within its slot; past the type's channel slots, the module falls
        // back to the generic type. For example, address 131 on base 128 gives offset 3, so a type
        // with 3 channel slots becomes generic while one with 4 keeps its type.
        if ((module.getAddress() - module.getBaseAddress()) >= updateType.getNumberOfChannelSlots()) {
            updateType = MultiSerialDescription.getGenericFEModuleType(updateType);
        }
        module.setType(updateType);
        module.setModuleTypeDetails(ModuleTypeDetails.get(updateType.getTypeString()));
    }

    private static void updateSensorConfiguration(AbstractFEModule module, Map<Integer, SensorPack> sensors) {
        if (module == null || sensors == null || sensors.isEmpty()) {
            return;
        }
        // Sensors are looked up here by the module's own address, while the channel update uses
        // the base address; with no entry the sensor configuration is left unchanged.
        SensorPack sensorPack = sensors.get(module.getAddress());
        if (sensorPack == null) {
            return;
        }
        String channelType = module.getChannel().getTypeKey();
        Sensor sensor = Sensor.get(sensorPack.getSensor(channelType));

        module.setSensorConfigurationMap(sensor.getConfiguration());
    }

    private static void updateSlotTypes(SerialQuadConfigurationTable configurationTable, List<ModuleType> types) {
        String[] slotTypes = configurationTable.getSlotTypes();
        // When all slots of both cards are given, the second card's types start at index 4
        int offset = (types.size() == MODULE_BASE_ADDRESSES.size() && configurationTable.getBaseAddress() >= BASE_ADDRESS_2) ? 4 : 0;
        // Subtracting the offset keeps i + offset inside the types list; the loop also stops at
        // the table's slot count.
        for (int i = 0; i < types.size() - offset && i < slotTypes.length; i++) {
            slotTypes[i] = getSlotTypeName(types.get(i + offset).getTypeString());
        }
        configurationTable.setSlotTypes(slotTypes);
    }

    private static void updateSlotTypes(SerialTriConfigurationTable configurationTable, List<ModuleType> types) {
        String[] slotTypes = configurationTable.getSlotTypes();

        // When all slots of both cards are given, the second card's types start at index 4
        int offset = (types.size() == MODULE_BASE_ADDRESSES.size() && configurationTable.getBaseAddress() >= BASE_ADDRESS_2) ? 4 : 0;

        for (int i = 0; i < types.size() && i < slotTypes.length; i++) {
            slotTypes[i] = getSlotTypeName(types.get(i + offset).getTypeString());
        }
        configurationTable.setSlotTypes(slotTypes);
    }

    /**
     * Reconfigure modules on updated serial card with new slot types
     *
     * @param modules Modules on card with updated slot types
     */
    private void updateConfiguredModules(List<AbstractFEModule> modules) {
        // The result keeps the original order and length, with each entry replaced by the updated
        // module of the same address or kept if none matches.
        List<AbstractFEModule> originalModules = Arrays.asList(description.getConfiguredModules());
        AbstractFEModule[] updatedModules = originalModules
                .stream()
                .map(oModule -> modules
                        .stream()
                        .filter(module -> module.getAddress() == oModule.getAddress())
                        .findAny()
                        .orElse(oModule))
                .toArray(AbstractFEModule[]::new);
        description.setConfiguredModules(updatedModules);
    }

    public void updateMFEModuleSlots(Map<Integer, ModuleType> slots, Map<Integer, SensorPack> sensors) {
        if (slots == null || slots.isEmpty()) {
            return;
        }
        // Every slot type in the map, in its iteration order, is passed for each card, so slot
        // table order follows the map's order.
        List<ModuleType> slotTypes = new ArrayList<>(slots.values());

        for (Map.Entry<Integer, ModuleType> entry : slots.entrySet()) {
            ModuleType moduleType = entry.getValue();
            int address = entry.getKey();

            List<AbstractFEModule> modulesToUpdate = getModulesToUpdateOnAddress(address);

            if (modulesToUpdate.isEmpty()) {
                continue;
            }
            updateModules(modulesToUpdate, slotTypes, moduleType, sensors);
        }
    }


    private void updateModuleChannel(AbstractFEModule module, Map<Integer, SensorPack> sensors) {
        // The pack is keyed by the card base address; without one, the module's channel is left
        // untouched.
        SensorPack pack = sensors.get(module.getBaseAddress());

        if (pack == null) {
            return;
        }

        int pcbVersion = description.getModuleHardwareVersion(module.getAddress());
        FirmwareVersion firmwareVersion = description.getFirmwareVersion();
        List<String> channelKeys = pack.getChannels(pcbVersion, firmwareVersion).getPrimaryChannels();

        // The module's offset from its base picks one of the pack's primary channels; if the pack
        // has fewer, the default channel is used, disabled. With two primary channels, offsets 0
        // and 1 are enabled and offset 2 falls back.
        int index = module.getChannelOffsetFromModuleBase();
        String channelKey = module.getDefaultModuleChannel(description.getFirmwareType(), firmwareVersion).getKey();
        boolean enabled = false;

        if (index < channelKeys.size()) {
            channelKey = channelKeys.get(index);
            enabled = true;
        }
        module.setChannel(new L2FactoryChannel(channelKey));
        module.getChannel().setIsEnabled(enabled);
    }

    private void updateModules(List<AbstractFEModule> modules, List<ModuleType> types, ModuleType moduleType, Map<Integer, SensorPack> sensors) {
        if (types.isEmpty()) {
            return;
        }

        for (AbstractFEModule module : modules) {
            updateModuleType(module, types, moduleType);
            updateModuleChannel(module, sensors);
        }

        // Types and channels are set first because the configuration step reads the channel type
        // key to choose sensor settings; the modules are then merged back into the description.
        updateConfigurationTable(modules, types, moduleType, sensors);
        updateConfiguredModules(modules);
    }
}
