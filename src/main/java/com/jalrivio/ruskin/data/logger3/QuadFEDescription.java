package com.jalrivio.ruskin.data.logger3;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialQuadConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/*
 * Class to handle update of quad serial MFE module descriptions.
 */
public class QuadFEDescription {
    private L2Description description;
    private static final int MODULE_ADDRESS_SPACE = 12;
    private static final int SLOT_ADDRESS_SPACE = 48;
    /**
     * Base addresses of the eight slots: four per connector, 12 addresses apart, starting at 128
     * and 176.
     */
    private static final List<Integer> QUAD_SERIAL_BASE_ADDRESSES = Arrays.asList(128, 140, 152, 164, 176, 188, 200, 212);

    /**
     * Class to hold slot type selection and module selection information
     *
     * @param description Recorder Description
     */
    public QuadFEDescription(L2Description description) {
        this.description = description;
    }

    /**
     * Handle updating FEModules associated with MFE module slots.
     *
     * @param slotTypes   Slot types on current MFE module
     * @param baseAddress Base address for the connector that is being updated
     */
    public void updateFEModules(String[] slotTypes, int baseAddress) {
        // Visits the four slot bases of one connector, e.g. 128, 140, 152 and 164 for base 128.
        for (int i = baseAddress; i < baseAddress + SLOT_ADDRESS_SPACE; i += MODULE_ADDRESS_SPACE) {
            updateFEModuleSlot(slotTypes, i);
        }
    }

    /**
     * Transform MFE slot type strings to valid slot names
     *
     * @param slotTypes All slot types associated with MFE module
     * @return Actual generic slot type strings
     */
    private static String[] convertToSlotTypeNames(String[] slotTypes) {
        return Arrays.stream(slotTypes).map(QuadFEDescription::getSlotTypeName).toArray(String[]::new);
    }

    /**
     * Get a slot type name from a module type string (extracted from module type list)
     *
     * @param slotType Module type string
     * @return Actual supported MFE slot type string
     */
    protected static String getSlotTypeName(String slotType) {
        if (slotType == null) {
            return "";
        }
        // Only ECO, SLRT and STMS FE4 types have slot names; any other type, including generic
        // FE4, becomes an empty name.
        return slotType.equals(ModuleType.FE4_ECO.getTypeString())
                ? "eco3p"
                : slotType.equals(ModuleType.FE4_SLRT.getTypeString())
                ? "slrt"
                : slotType.equals(ModuleType.FE4_STMS.getTypeString())
                ? "stms" : "";
    }

    /**
     * Return the ModuleType of the slot type, or the generic ModuleType FE4
     * if the module address exceeds the address space of the slot type.
     *
     * @param module   The FEModule associated with the configured slot type
     * @param slotType The base slot type to convert to a generic ModuleType
     * @return The ModuleType of the entire slot
     */
    protected static ModuleType getModuleTypeSupportedOnSlotType(AbstractFEModule module, String slotType) {
        if (module == null) {
            return ModuleType.UNKNOWN;
        }
        ModuleType moduleType = ModuleType.typeFromString(slotType);

        /* If the address of the module exceeds the address space of the slot type, we need to
         * default it to the generic FE4 module type.
         */
        if ((module.getAddress() - module.getBaseAddress()) >= moduleType.getNumberOfChannelSlots()) {
            moduleType = ModuleType.FE4;
        }

        return moduleType;
    }

    /**
     * Get the slot type from the address & slot type map
     * @param slotTypes All slot types associated with MFE module
     * @param baseAddress Base address that corresponds to a specific slot
     * @return Slot type string
     */
    protected static String getSlotTypeFromAddress(String[] slotTypes, int baseAddress) {
        // Each connector has four slots, so the same index serves both connectors; any other
        // address throws.
        return switch (baseAddress) {
            case 128, 176 -> slotTypes[0];
            case 140, 188 -> slotTypes[1];
            case 152, 200 -> slotTypes[2];
            case 164, 212 -> slotTypes[3];
            default -> throw new IllegalArgumentException("Unexpected value: " + baseAddress);
        };
    }

    /**
     * Check if given address exists in QUAD_SERIAL_BASE_ADDRESSES list
     *
     * @param address Base address to check
     * @return True if valid MFE slot base address, false otherwise
     */
    public static boolean isBaseAddress(int address) {
        return QUAD_SERIAL_BASE_ADDRESSES.contains(address);
    }

    /**
     * Update configuration table with updated generic module type string & updated slot types
     *
     * @param module      Module to update configuration table of
     * @param newModuleType Updated generic module type
     * @param slotTypes   Updated slot types
     */
    public static void updateModuleConfiguration(AbstractFEModule module, ModuleType newModuleType, String[] slotTypes) {
        if (module == null || slotTypes == null) {
            return;
        }
        SerialQuadConfigurationTable configurationTable = ((SerialQuadConfigurationTable) module.getConfiguration());

        // Slot names are written for every module, even when the SL byte section below is left as
        // is.
        configurationTable.setSlotTypes(convertToSlotTypeNames(slotTypes));
        // if the module is purely an FE4, not operating in SL mode, we do not need to update the configuration
        if (newModuleType == ModuleType.FE4) {
            return;
        }
        // Only the SL section from offset 10 is replaced with the table for the new type.
        module.setConfigurationBytes(SerialSLConfigurationTable.getTable(newModuleType).getBytes(10), 10);
    }

    /**
     * Update a specific serial MFE slot on the module as well as associated FE4 modules with updated slot type
     *
     * @param slotTypes   All slot types associated with MFE module
     * @param slotBaseAddress Base address of the slot that corresponds with updated slot type
     */
    public void updateFEModuleSlot(String[] slotTypes, int slotBaseAddress) {
        AbstractFEModule[] modules = description.getConfiguredModules();

        for (int i = 0; i < modules.length; i++) {
            // Only quad serial modules within the 12 address range of this slot are changed.
            if (modules[i].getConfiguration() instanceof SerialQuadConfigurationTable &&
                    modules[i].getAddress() < slotBaseAddress + MODULE_ADDRESS_SPACE &&
                    modules[i].getAddress() >= slotBaseAddress) {

                String slotType = getSlotTypeFromAddress(slotTypes, slotBaseAddress);
                ModuleType moduleType = getModuleTypeSupportedOnSlotType(modules[i], slotType);

                updateModuleConfiguration(modules[i], moduleType, slotTypes);

                // Type, details and channel are reset only on an actual type change, so an
                // unchanged module keeps its selected channel.
                if (moduleType != modules[i].getType()) {
                    updateFE4ModuleSlot(modules[i], moduleType);
                }
            }
        }
        // The same array is written back, so edits made in place above take effect through it.
        description.setConfiguredModules(modules);
    }

    /**
     * In the event an FE4 module is updated to or from an FE4 Serial module,
     * conversions for type, module type details and channel must be made.
     *
     * @param module     The FE4 module to change type, configuration & generic module type
     * @param moduleType The new module type
     */
    protected void updateFE4ModuleSlot(AbstractFEModule module, ModuleType moduleType) {
        Objects.requireNonNull(module);
        module.setType(moduleType);
        module.setModuleTypeDetails(ModuleTypeDetails.get(moduleType.getTypeString()));
        // The default channel depends on the type just set, so it must follow setType.
        L2FactoryChannel defaultChannel = new L2FactoryChannel(module.getDefaultModuleChannel(description.getFirmwareType(), description.getFirmwareVersion()).getKey());
        module.setChannel(defaultChannel);
    }
}
