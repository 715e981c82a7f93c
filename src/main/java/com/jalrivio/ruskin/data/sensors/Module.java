/*
 * Represents one sensor module: its address, type, firmware, hardware details and channel. A
 * module is built in one of two ways: the static get picks a type from the channel's candidate
 * module keys, or the map-based constructor fills fields from a key/value map through setupModule.
 * During that fill, resolveType turns a reported L2-style type into the variant that matches the
 * serial card's hardware, the module address or the firmware version. clone copies the module
 * field by field, giving the copy its own channel clone and configuration copy.
 */
package com.jalrivio.ruskin.data.sensors;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Map;

import org.apache.log4j.Logger;

public class Module extends AbstractFEModule {

    /**
     * Compared as a plain string with the reported firmware, so "7.040" and "7.1" select the
     * current valve-controller table and "7.038" selects the legacy one.
     */
    protected static final String VALVE_CONTROLLER_FE_TABLE_FIRMWARE_SWITCH = "7.039";
    private static final Logger LOG = Logger.getLogger(Module.class);

    /**
     * Tries the channel's module keys in order and builds the module from the first one whose
     * details support addr; if none matches, only the address is set; feVersion is used only on
     * the L3_CPU path.
     */
    public static Module get(int addr, Channel channel, FirmwareType serialCardType, String feVersion) {
        // Serial card Tridente channels always map to a FE3_SLRT module
        if (L2ChannelKeyEnum.get(channel.getKey()).isFeSerialCardTridenteChannel()) {
            return new Module(addr, ModuleType.FE3_SLRT);
        }

        // Otherwise search through known modules to see if this module type
        // is supported at the specified address.
        for (String key : channel.getModule()) {
            ModuleTypeDetails impl = ModuleTypeDetails.get(key);
            if (impl.supportsAddress(addr)) {
                ModuleType modType = ModuleType.typeFromString(impl.getKey());
                // Check which serial card we're using.
                if (serialCardType.isGeneration3_5()
                        || serialCardType.isGeneration4()) {
                    // On generation 3.5 or 4 cards, an L2 or L3 CPU match becomes an L3_CPU module
                    // that carries the firmware string but no type details.
                    if (isCpuModule(modType)) {
                        // On these serial cards a CPU module is an L3_CPU module.
                        return new Module(addr, ModuleType.L3_CPU, feVersion);
                    }
                }
                return new Module(addr, modType, impl);
            }
        }
        // No known module supports this address.
        return new Module(addr);
    }

    // Whether the module type is an L2 or L3 CPU module.
    private static boolean isCpuModule(ModuleType modType) {
        return modType.isL2_CPU() || modType.isL3_CPU();
    }

    //Create a module manually
    public Module(int addr) {
        super(addr);
    }

    public Module(int addr, ModuleType type) {
        super(addr, type);
    }

    public Module(int addr, ModuleType type, ModuleTypeDetails impl) {
        this(addr, type);
        details = impl;
    }

    public Module(int addr, ModuleType type, String fe3Version) {
        super(addr, type);
        firmware = fe3Version;
    }

    public Module(int addr, ModuleType modType, String fe3Version, String modPartNum, String serialNum) {
        this(addr, modType, fe3Version);
        setPartNumber(modPartNum);
        setSerialNumber(serialNum);
    }

    public Module(int addr, ModuleType type, Configuration fe2ConfigTable) {
        super(addr, type);
        configuration = fe2ConfigTable;
    }

    //Build using moduleInfo object
    public Module(Map<String, String> fieldMap, FirmwareVersion firmwareVersion, FirmwareType serialCardType) {
        super(fieldMap, firmwareVersion, serialCardType);
    }

    /**
     * The channel is replaced by its own clone and the configuration by a copy() only when one
     * exists, while details and sensor are assigned as the same references as in the original.
     */
    @Override
    public Object clone() {
        Module module = null;
        module =  (Module) super.clone();
        module.setType(type);
        module.setPCBA(this.getPCBA());
        module.setFirmware(this.getFirmwareVersionString());
        module.setIsDeveloperFWVersion(this.isDeveloperVersion());
        module.setHardwareVersion(this.getHardwareVersion());
        module.setSVNRev(this.getSVNRev());
        module.setChannel(this.getChannel() == null ? null : (L2FactoryChannel) this.getChannel().clone());
        module.details = details;
        module.setSensor(this.getSensor());
        if (this.getConfiguration() != null) {
            module.setFEConfigurationTable(this.getConfiguration().copy());
        }
        return module;
    }

    /**
     * The address changes only when key A is present; a non-numeric value makes Integer.parseInt
     * throw NumberFormatException.
     */
    protected void populateAddress(Map<String, String> fieldMap) {
        if(fieldMap.containsKey("A")) {
            address = Integer.parseInt(fieldMap.get("A"));
        }
    }

    protected void populateFirmware(Map<String, String> fieldMap) {
        if(fieldMap.containsKey("F")) {
            this.setFirmware(fieldMap.get("F"));

        }
    }

    protected void populateHardware(Map<String, String> fieldMap) {
        if(fieldMap.containsKey("H")) {
            hardware = Integer.parseInt(fieldMap.get("H"));
        }
    }

    protected void populateRev(Map<String, String> fieldMap) {
        if(fieldMap.containsKey("r")) {
            svnrev = Integer.parseInt(fieldMap.get("r"));
        }
    }

    /**
     * Without key T the current type is kept, so setupModule's later details lookup relies on a
     * type already being set.
     */
    protected void populateType(Map<String, String> fieldMap, FirmwareType serialCardType) {
        if (fieldMap.containsKey("T") == false) {
            return;
        }

        final String typeStr = fieldMap.get("T");
        final ModuleType innerType = ModuleType.typeFromString(typeStr);

        this.type = resolveType(innerType, this.firmware, serialCardType, typeStr);
    }

    @Override
    protected void setupModule(Map<String, String> fieldMap, FirmwareVersion firmwareVersion, FirmwareType serialCardType) {
        // Remember the order in which the fields are repopulated here as they can be dependent upon each other.
        populateFirmware(fieldMap);
        populateHardware(fieldMap);
        populateAddress(fieldMap);
        populateType(fieldMap, serialCardType);
        populateRev(fieldMap);

        // The details are looked up from the resolved type string, so an L3 variant gets its own
        // details rather than those of the L2 type it was reported as.
        details = ModuleTypeDetails.get(type.getTypeString());

        L2ChannelKeyEnum key = getDefaultModuleChannel(serialCardType, firmwareVersion);
        // The channel is left untouched when no default channel key applies to this card and
        // firmware.
        if (key != null) {
            setChannel(new L2FactoryChannel(key.getKey()));
        }
    }

    @Override
    public String toString() {
        // Address 6 with no channel gives "6|null", since %s prints null as "null".
        return String.format("%d|%s", getAddress(), getChannel());
    }
    
    /**
     * Maps the parsed type to the type actually in use; for example, L2_TEMP at address 0x07 on L3
     * hardware becomes L3_COND_TEMP, and at any address other than 0x06 or 0x07 it becomes
     * L3_TEMP.
     */
    private ModuleType resolveType(final ModuleType innerType, String firmwareVersion, FirmwareType serialCardType, String typeStr) {
        final ModuleType outerType;
           
        switch (innerType) {
        case L2_TEMP:
            if (!serialCardType.usesL3Hardware()) {
                outerType = innerType;
                break;
            }

            // With L3 hardware the temperature type depends on the module address.
            switch (this.address) {
            case 0x06:
                outerType = ModuleType.L3_PRES_TEMP;
                break;
            case 0x07:
                outerType = ModuleType.L3_COND_TEMP;
                break;
            default:
                outerType = ModuleType.L3_TEMP;
                break;
            }
            
            break;
        case L2_PRES:
            outerType = serialCardType.usesL3Hardware() ? ModuleType.L3_PRES : ModuleType.L2_PRES;
            break;
        case SL2_VOLT:
            outerType = serialCardType.isGeneration3Small() ? ModuleType.SL3_VOLT : ModuleType.SL2_VOLT;
            break;
        case FE_SERIAL_A0A:
            // A non-null firmware string is needed here, since String.compareTo throws
            // NullPointerException when given null.
            if (VALVE_CONTROLLER_FE_TABLE_FIRMWARE_SWITCH.compareTo(firmwareVersion) <= 0) {
                outerType = ModuleType.FE_SERIAL_A0A;
            } else {
                outerType = ModuleType.FE_SERIAL_A0A_LEGACY;
            }
            break;
        case UNKNOWN:
            // An unknown type is logged and kept as UNKNOWN, so building the module still
            // finishes.
            LOG.error("Found unknown module type: " + typeStr);
            outerType = innerType;
            break;
        default:
            outerType = innerType;
            break;
        }
           
        return outerType;
    }

}
