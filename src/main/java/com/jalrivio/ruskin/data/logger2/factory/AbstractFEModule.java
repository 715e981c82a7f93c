/*
 * Holds one logger front-end module: its address, module type, firmware string, hardware version
 * and revision, board and sensor records, factory channel and a configuration object built on
 * demand. The type-details record looked up from the type string supplies address ranges,
 * configuration types and supported channels. The map constructor lets the subclass's setupModule
 * fill the fields first, then looks up details from whatever type it left (UNKNOWN by default).
 * getConfiguration, setConfigurationBytes, setSensorConfigurationMap and setChannel all create the
 * configuration from the module type when none exists yet. getMap writes the identity fields back
 * out under single-letter keys.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.DeviceConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialCRoverConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialQuadConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSequoiaLisstModuleConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.ValveDeviceConfiguration;
import com.jalrivio.ruskin.data.logger3.configurationtable.FEGain;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.QuadranteDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.data.solo3.factory.configurationtable.SL3SerialConfigurationTable;
import com.jalrivio.ruskin.factory.product.component.Sensor;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * clone gives a shallow copy. copy additionally clones the channel, so the copy can change its
 * channel without touching the original.
 */
public abstract class AbstractFEModule implements Cloneable, Comparable<AbstractFEModule> {
    private static final Logger LOG = Logger.getLogger(AbstractFEModule.class);
    /**
     * Single-letter keys under which getMap writes the type, firmware, hardware, address and
     * revision.
     */
    public static final String TYPE_KEY = "T";
    public static final String FIRMWARE_KEY = "F";
    public static final String HARDWARE_KEY = "H";
    public static final String ADDRESS_KEY = "A";
    public static final String SVNREV_KEY = "r";

    /**
     * Compared with the three-digit minor version from getMinorFirmwareVersion, so "1.029" reads
     * as 29 and qualifies.
     */
    protected static final int MINIMUM_MINOR_FW_VERSION_SUPPORTING_FAST_FE_BAUD = 29;

    /**
     * On a frequency module still at hardware 2, setting either of these part numbers moves the
     * hardware version to 3.
     */
    protected static final String FE_FREQ_HWID_3_PART_NUMBER = "0015268";
    protected static final String FE_FREQ_HWID_3_PART_NUMBER_CALIBRATED = "0015295";

    /**
     * Stays -1 until a constructor or setAddress sets it; the base-address arithmetic below reads
     * it.
     */
    protected int address = -1;
    protected ModuleType type = ModuleType.UNKNOWN;
    /**
     * Parsed in several ways: as a FirmwareVersion, as a three-digit minor number, and compared as
     * text in updateDualVoltageChannelReadTime.
     */
    protected String firmware = "0.0";
    protected int hardware = 0;
    protected boolean isDeveloper = false;
    protected int svnrev = 0;
    /**
     * Starts non-null, but setPCBA accepts null, so the part-number and serial getters return ""
     * in that case.
     */
    protected SFPCBA pcba = new SFPCBA();
    protected SFSensor sensor;
    protected boolean hasSensorSerial = true;
    protected Sensor sensorType;
    protected FirmwareType firmwareType;

    /**
     * Looked up from the type string; most queries below dereference it directly.
     */
    protected ModuleTypeDetails details;
    protected boolean hasManuallyEditedPartNumber = false;

    /**
     * Left null until one of the lazy creation paths or setFEConfigurationTable fills it.
     */
    protected Configuration configuration;
    protected L2FactoryChannel channel;

    /**
     * Called from the map constructor before firmwareType and details are assigned, so it must
     * work from its parameters.
     */
    protected abstract void setupModule(Map<String, String> mapInfo, FirmwareVersion cpuFirmwareVersion, FirmwareType firmwareType);
    
    /**
     * The module type is derived from the address alone.
     */
    protected AbstractFEModule(int address) {
    	this(address, ModuleType.typeFromAddress(address));
    	details = ModuleTypeDetails.get(type.getTypeString());
    }

    protected AbstractFEModule(int address, ModuleType moduleType) {
        this.address = address;
        this.type = moduleType;
        details = ModuleTypeDetails.get(type.getTypeString());
    }
    
    /**
     * The order matters: setupModule runs first so that the details lookup uses the type it chose.
     */
    protected AbstractFEModule(Map<String, String> mapInfo, FirmwareVersion cpuFirmwareVersion, FirmwareType cpuFirmwareType) {
    	setupModule(mapInfo, cpuFirmwareVersion, cpuFirmwareType);
    	firmwareType = cpuFirmwareType;
    	details = ModuleTypeDetails.get(type.getTypeString());
    }

    /**
     * Object.clone copies references, so pcba, sensor, configuration and channel stay shared. If
     * the clone fails, the error is logged and null is returned.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            LOG.error(e.getMessage(), e);
        }
        return o;
    }

    /**
     * Enabled modules sort before disabled ones, and enabled modules sort by channel index. Two
     * disabled modules compare equal. For example, enabled index 2 against enabled index 5 gives a
     * negative result. Both channels must be set.
     */
    @Override
    public int compareTo(AbstractFEModule abstractFEModule) {
        boolean isEnabled = getChannel().isEnabled();
        boolean toCompareisEnabled = abstractFEModule.getChannel().isEnabled();
        if (!isEnabled) {
            return toCompareisEnabled ? 1 : 0;
        }
        return toCompareisEnabled ? Integer.compare(getChannel().getIndex(), abstractFEModule.getChannel().getIndex()) : -1;
    }

    /**
     * The configuration is not cloned here, so the copy and the original still share it.
     */
    public AbstractFEModule copy() {
        AbstractFEModule module = (AbstractFEModule) clone();
        if (channel != null) {
            module.channel = (L2FactoryChannel) channel.clone();
        }
        return module;
    }
    
    /**
     * Maps the module type to a fresh configuration object. Types not listed return null, so
     * callers must allow for null. The voltage branch reads the channel, so a channel must already
     * be set.
     */
    private Configuration createConfiguration(ModuleType moduleType) {
        Configuration configuration = null;
        switch (moduleType) {
	    	case SL2_VOLT:
	        case SL3_VOLT:
	        case FE_VOLT:
	        case FE_V2: {
	        	configuration = new VoltageModuleConfiguration(channel.getChannel(), this);
	        	break;
	        }
	        case SL3_SERIAL:
            case SL3_SERIAL_CH0:
            case SL3_SERIAL_CH1:
            case SL3_SERIAL_CH2:
            case SL3_SERIAL_CH3: {
                configuration = new SL3SerialConfigurationTable();
                break;
            }
            case FE_BPR:
            case FE_FREQ: {
                configuration = new L2FactoryParosModuleInformation();
                break;
            }
            case FE_SLRT:
            case FE_SLRT_CH0:
            case FE_SLRT_CH1:
            case FE_SLRT_CH2:
            case FE_SLRT_CH3:
            case FE_SLRT_CH4:
            case FE_SLRT_CH5:
            case FE_SLRT_CH6:
            case FE_SLRT_CH7:
            case FE_SLRT_CH8:
            case FE_SLRT_CH9:
            case FE_SLRT_CH10:
            case FE_SLRT_CH11: {
                configuration = new SerialSLConfigurationTable();
                break;
            }
            case FE_SERIAL_A0A: {
                configuration = new ValveDeviceConfiguration();
                break;
            }
            case FE_SERIAL_A0A_LEGACY: {
                configuration = new DeviceConfiguration();
                break;
            }
            case FE_UVLED: {
                configuration = new UVDeviceConfiguration();
                break;
            }
            case FE_CROVER: {
                configuration = new SerialCRoverConfigurationTable();
                break;
            }
            case FE_SERIAL_LISST: {
                configuration = new SerialSequoiaLisstModuleConfiguration();
                break;
            }
            case FE3:
            case FE3_ECO:
            case FE3_PA10:
            case FE3_SLRT:
            case FE3_STMS: {
                // FE3 and FE4 tables are told the module's base address rather than the channel's
                // own address.
                configuration = new SerialTriConfigurationTable(getBaseAddress());
                break;
            }
            case FE4: 
            case FE4_ECO:
            case FE4_SLRT:
            case FE4_STMS: {
                configuration = new SerialQuadConfigurationTable(getBaseAddress());
                break;
            }
            case OPTICAL:
            case OPTICAL_SYSTEM_1:
            case OPTICAL_SYSTEM_2:
            case OPTICAL_SYSTEM_3:
            case OPTICAL_SYSTEM_4:
            case OPTICAL_THERMISTOR: {
                // With no firmware type, or one that is not quadrante, the plain optical table is
                // used.
                configuration = isQuadranteModule() ? new QuadranteDataAcquisitionConfigurationTable(this) : new OpticalDataAcquisitionConfigurationTable();
                break;
            }
        }
        return configuration;
    }

    /**
     * Compares identity, channel, details, configuration and the board and sensor records.
     * sensorType and firmwareType take no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbstractFEModule)) {
            return false;
        }
        AbstractFEModule other = (AbstractFEModule) obj;
        return Objects.equals(address, other.address)
                && Objects.equals(channel, other.channel)
                && Objects.equals(details, other.details)
                && Objects.equals(configuration, other.configuration) 
                && Objects.equals(firmware, other.firmware) 
                && Objects.equals(hardware, other.hardware)
                && Objects.equals(hasManuallyEditedPartNumber, other.hasManuallyEditedPartNumber)
                && Objects.equals(hasSensorSerial, other.hasSensorSerial) && Objects.equals(pcba, other.pcba)
                && Objects.equals(svnrev, other.svnrev) && Objects.equals(sensor, other.sensor)
                && Objects.equals(type, other.type);
    }


    public int getAddress() {
        return address;
    }
    
    public int getAddressesPerModule() {
    	return details.getAddressesPerModule();
    }

    /**
     * The bracketed base address appears only in developer or factory runs, giving for example "
     * (12) v1.029" there and " v1.029" otherwise.
     */
    public String getAddressAndFwVersionString() {
		StringBuilder sb = new StringBuilder();
		if (RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) {
			sb.append(" (");
			sb.append(getBaseAddress());
			sb.append(")");	
		}
		sb.append(" v");
		sb.append(getFirmwareVersionString());
		return sb.toString();
	}
    
    /**
     * Rounds the address down to the first address of its module block. Example: start 8, 4
     * addresses per module, address 14 gives 14 - (6 % 4) = 12.
     */
    public int getBaseAddress() {
    	return address - (address - details.getStartAddress()) % details.getAddressesPerModule();
    }
    
    /**
     * Same rounding as getBaseAddress, but over the physical address space, which can differ from
     * the logical addresses per module.
     */
    public int getPhysicalBaseAddress() {
        return address - (address - details.getStartAddress()) % details.getPhysicalAddressSpace();
    }
    
    public ModuleTypeDetails getDetails() {
    	return details;
    }

    public L2FactoryChannel getChannel() {
        return channel;
    }

    public int getChannelIndex() {
        return channel.getIndex();
    }
    
    /**
     * Position of this address inside its block, taken from the ModuleType's base address and
     * block size rather than from details. Example: base 8, block 4, address 14 gives 2.
     */
    public int getChannelOffsetFromModuleBase() {
    	return (address - getType().getBaseAddress()) % getType().getAddressesPerModule();
    }

    public String getChannelProperties() {
        return channel.getProperties();
    }

    public float getChannelScalingFactor() {
        return channel.getScalingFactor();
    }
    
    public String getChannelLabel() {
        return channel.getChannelLabel();
    }

    public IChannelType getChannelType() {
        return channel.getType();
    }

    /**
     * If the type has no configuration, the result stays null and creation is retried on each
     * call.
     */
    public Configuration getConfiguration() {
        if (configuration == null) {
            configuration = createConfiguration(getType());
        }
        return configuration;
    }

    /**
     * Does not create a configuration; with none yet it returns an empty array.
     */
    public char[] getConfigurationBytes(int configurationType) {
    	if (configuration == null) {
    		return new char[0];
    	}
        return configuration.getBytes(configurationType);
    }

    /**
     * Uses the module's own firmware string and type; it is empty when details is null.
     */
    public int[] getConfigurationTypes() {
        return details == null ? new int[0] : details.getConfigurationTypes(hardware, firmware, firmwareType);
    }
    
    public FirmwareVersion getFirmwareVersion() {
    	return FirmwareVersion.of(firmware);
    }
    
    /**
     * Same lookup, but against the CPU's firmware string and type, returned as a boxed list.
     */
    public List<Integer> getConfigurationTypes(String cpuSw, FirmwareType cpuFirmwareType) {
    	int[] connfigurationTypes = details == null ? new int[0] : details.getConfigurationTypes(hardware, cpuSw, cpuFirmwareType);
    	return Arrays.stream(connfigurationTypes).boxed().collect(Collectors.toList());
    }

    public String getFirmwareVersionString() {
        return firmware;
    }
    
    public FirmwareType getFirmwareType() {
    	return firmwareType;
    }
    
    /**
     * Every FE3-family type reports the FE3 type string; other types report the key from details.
     */
    public String getFirmwareTypeString() {
    	return isFeSerial3() ? ModuleType.FE3.getTypeString() : getParentModuleType();
    }

    /**
     * firmwareType must be set, or this dereferences null.
     */
    public Integer getFirmwareTypeInteger() {
        return firmwareType.getTypeInteger();
    }

    public int getHardwareVersion() {
        return hardware;
    }
    
    /**
     * Returns the second numeric group of the firmware string, read as exactly three digits; with
     * fewer than two groups it returns 0.
     */
    private int getMinorFirmwareVersion() {
    	// Each run of non-digits becomes a dot, so "8x040" and "8.040" both split into "8" and
    	// "040".
    	String[] fwSplitSource = firmware.replaceAll("\\D+", ".").split("\\.");
        if (fwSplitSource.length < 2) {
            return 0;
        }
        StringBuilder temp = new StringBuilder(fwSplitSource[1]);
        // setLength truncates to three characters or pads with NUL characters, and the next line
        // turns the pads into zeros. So "1.29" reads as 290, "1.2" as 200 and "1.029" as 29.
        temp.setLength(3);
        return Integer.parseInt(temp.toString().replaceAll("[^0-9]", "0"));
    }

    /**
     * For example "Main v1.029" for the CPU module, or the parent type string plus address and
     * version for others.
     */
    public String getModuleName() {
        return (isCPUModule() ? "Main" : getFirmwareTypeString()) + getAddressAndFwVersionString();
    }

    public float getNominalGain(int controlBit) {
        return getNominalGain(controlBit, getConfiguration());
    }

    /**
     * Reads entry controlBit from the gain array of whichever table type is passed. It reports a
     * user error and returns -1 when the index is past the end, the table type is not handled, or
     * the configuration is null.
     */
    public float getNominalGain(int controlBit, Configuration configuration) {
        if (configuration instanceof OpticalDataAcquisitionConfigurationTable) {
            FEGain[] gains = ((OpticalDataAcquisitionConfigurationTable) configuration).getOpticalFactoryGainSwitchingConfigurationTable().getFeGains();
            if (gains.length > controlBit) {
                return gains[controlBit].getNominalGainValue();
            }
        } else if (configuration instanceof QuadranteDataAcquisitionConfigurationTable) {
            FEGain[] gains = ((QuadranteDataAcquisitionConfigurationTable) configuration).getOpticalFactoryGainSwitchingConfigurationTable().getFeGains();
            if (gains.length > controlBit) {
                return gains[controlBit].getNominalGainValue();
            }
        } else if (configuration instanceof RangingTable) {
            L2FEGainTable[] gains = ((RangingTable) configuration).getAvailableGains();
            if (gains.length > controlBit) {
                return gains[controlBit].getNominalGain();
            }
        }
        UserNotification.error("WARNING",
                String.format("Ruskin failed to find a nominal gain for the configuration of %s in slot %d. Default is setting to -1.", configuration, controlBit));
        return -1;
    }

    public String getPartNumber() {
        return pcba == null ? "" : pcba.getPartNumber();
    }

    public String getPartNumberRevision() {
        return pcba == null ? "" : pcba.getRevision();
    }

    public String getPartNumberWithRevision() {
        return pcba == null ? "" : pcba.getPartWithRevision();
    }

    public SFPCBA getPCBA() {
        return pcba;
    }

    /**
     * When the configuration is not a voltage configuration, this returns a new default object
     * that is not stored. Changes made to it are lost, and isCapableRanging reads its defaults.
     */
    public VoltageModuleConfiguration getRangingInformation() {
    	if (configuration instanceof VoltageModuleConfiguration) {
            return (VoltageModuleConfiguration) configuration;
        }
        return new VoltageModuleConfiguration();
    }

    public SFSensor getSensor() {
        return sensor;
    }

    /**
     * Builds "model_serial" in at most 16 characters by cutting the model to 16 minus the serial
     * length minus 1. Example: serial "12345678" allows 7 characters, so model "Abc Def" becomes
     * "Abc_Def" and the label is "Abc_Def_12345678".
     */
    public String getSensorLabel() {
        if (getSensor() == null) {
            // Without a sensor record, the label falls back to the type string and address, for
            // example with address 12 it ends in "_12".
            return getFirmwareTypeString() + "_" + getAddress(); 
        }
        String formattedModel = getSensor().getModel().replace("Keller", "RBR").replace(" ", "_");
        String serialNumber = getSensor().getSerialNumber();
        int maxModelLength = 16 - serialNumber.length() - 1;
        String model = formattedModel.length() > maxModelLength ? formattedModel.substring(0, maxModelLength) : formattedModel;
        model = StringUtilities.toPlainText(model);
        StringBuilder sb = new StringBuilder();
        sb.append(model);
        sb.append("_");
        sb.append(serialNumber);
        return sb.toString();
    }

    /**
     * The base class has no sensor firmware and returns null; subclasses may override this.
     */
    public FirmwareVersion getSensorFirmwareVersion() {
        return null;
    }

    public String getSensorHardwareVersion() {
        return "";
    }

    public String getSensorModel() {
        return channel.getSensorModel();
    }

    public String getSensorPartNumber() {
        // Returns "" when either the sensor or its part number is null.
        return getSensor() == null || getSensor().getPartNumber() == null ? "" : getSensor().getPartNumber();
    }

    public String getSensorSerialNumber() {
        return getSensor() == null ? "" : getSensor().getSerialNumber();
    }

    public Sensor getSensorType() {
        return sensorType;
    }

    public String getSerialNumber() {
        return pcba == null ? "" : pcba.getSerialNumber();
    }
    
    /**
     * Passes the module's own hardware version as the CPU hardware only when this is the CPU
     * module, otherwise -1. Each key is converted through L2ChannelKeyEnum in list order.
     */
    public L2ChannelKeyEnum[] getSupportedChannels(FirmwareVersion cpuFirmwareVersion, FirmwareType cpuFirmwareType) {
    	int cpuHardwareVersion = isCPUModule() ? hardware : -1;
    	// cpuFirmwareType must be non-null because its integer form is read here.
    	List<String> channelKeyList = details.getSupportedChannels(getReportedIdentifier(), hardware, cpuHardwareVersion, cpuFirmwareType.getTypeInteger(), cpuFirmwareVersion);
    	List<L2ChannelKeyEnum> supportedChannelList = new ArrayList<>();
    	for (String channelKey : channelKeyList) {
    		supportedChannelList.add(L2ChannelKeyEnum.get(channelKey));
    	}
        return supportedChannelList.toArray(new L2ChannelKeyEnum[supportedChannelList.size()]);
    }

    public int getSVNRev() {
        return svnrev;
    }

    public ModuleType getType() {
        return type;
    }

    public String getTypeString() {
        return type.getTypeString();
    }

    /**
     * Hashes the fields compared in equals plus isDeveloper.
     */
    @Override
    public int hashCode() {
        return Objects.hash(address, channel, details, configuration, firmware, hardware,
                hasManuallyEditedPartNumber, hasSensorSerial, isDeveloper, pcba, sensor, svnrev, type);
    }

    public boolean hasChannelProperties() {
        return channel.hasProperties();
    }

    public boolean hasConductivityChannel() {
        return channel.isConductivityChannel();
    }
    
    public boolean hasManuallyEditedPartNumber() {
		return this.hasManuallyEditedPartNumber;
	}
    
    /**
     * True only for two or more configuration types from the module's own firmware; zero or one
     * gives false.
     */
    public boolean hasMultipleConfigurationTypes() {
        if (getConfigurationTypes().length > 1) {
            return true;
        }
        return false;
    }

    public boolean hasSalinityChannel() {
        return channel.isSalinityChannel();
    }

    public boolean hasSensorSerial() {
        return hasSensorSerial;
    }

    public boolean hasSpecificConductivityChannel() {
        return channel.isSpecificConductivityChannel();
    }

    public boolean hasSpeedOfSoundChannel() {
        return channel.isSpeedOfSoundChannel();
    }

    /**
     * Depends on getRangingInformation, so a module without a voltage configuration is judged by a
     * default object.
     */
    public boolean isCapableRanging() {
        return !getRangingInformation().isNonSwitching();
    }

    public boolean isCPUModule() {
        return details.isCPUModule();
    }

    public boolean isDerived() {
        return getType().isDerived();
    }

    public boolean isDeveloperVersion() {
        return isDeveloper;
    }
    
    public boolean isDualVoltageModule() {
        return getType().isDualVoltageModule();
    }

    public boolean isFrequencyModule() {
        return getType().isFrequencyModule();
    }

    public boolean isFeSerial3() {
        return getType().isFeSerial3();
    }

    public boolean isFeSerial4() {
        return getType().isFeSerial4();
    }

    /**
     * Safe with no channel, unlike compareTo and the channel getters, which require one.
     */
    public boolean isEnabled() {
    	if (getChannel() == null || !getChannel().isEnabled()) {
    		return false;
    	}
    	return true;
    }

    public boolean isMultiSlotSerialModule() {
        return getType().isMultiSlotModule();
    }

    public boolean isOpticalModule() {
        return getType().isOpticalModule();
    }

    /**
     * An explicit sensor type decides on its own. Otherwise a non-derived pressure channel accepts
     * any string containing the fixed vendor word, and other channels need the channel's sensor
     * model as a substring.
     */
    public boolean isSensorTypeValid(String sensorString) {
        if (sensorType != null) {
            return sensorType.isValidOption(sensorString);
        }
        if (!getChannel().getChannel().isDerived() && getChannel().isPressureChannel()) {
        	return sensorString.contains("Keller");
        }
        return sensorString.contains(getChannel().getChannel().getSensorModel());
    }

    public boolean isUVModule() {
        return getType().isUVModule();
    }

    public boolean isVoltageModule() {
        return getType().isVoltageModule();
    }
    
    /**
     * True only for a dual-voltage module at hardware version 1; setSensorConfigurationMap then
     * forces its range to 0..1.
     */
    public boolean isDualVoltageWithLinearTransferFunction() {
    	if (getType().isDualVoltageModule() && getHardwareVersion() == 1) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isSL2VoltageModule() {
        return getType().isSL2VoltageModule();
    }
    
    public boolean isSL3VoltageModule() {
        return getType().isSL3VoltageModule();
    }
    
    /**
     * False when details is missing.
     */
    public boolean requiresConfiguration() {
    	if (details != null  && details.requiresConfiguration(firmwareType)) {
    		return true;
    	}
    	return false;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    /**
     * Null bytes are ignored. If no configuration exists for the type, the bytes are dropped
     * without notice.
     */
    public void setConfigurationBytes(char[] bytes, int configurationType) {
    	if (bytes == null) {
			return;
		}
		if (configuration == null) {
			configuration = createConfiguration(getType());
		}
        Optional.ofNullable(configuration).ifPresent(c -> c.setBytes(bytes, configurationType));
    }
    
    /**
     * Replacing the channel clears the manual part-number flag and re-applies voltage and
     * dual-voltage settings. This can create the configuration.
     */
    public void setChannel(L2FactoryChannel channel) {
        this.channel = channel;
        hasManuallyEditedPartNumber = false;
        updateVoltageModuleProperties();
    }

    /**
     * The cast assumes that createConfiguration produced a voltage configuration for every type
     * that isVoltageModule accepts. It also needs a channel, since it reads channel.getChannel().
     */
    private void updateVoltageModuleProperties() {
    	if (isVoltageModule()) {
    		if (configuration == null) {
    			configuration = createConfiguration(getType());
    		}
    		((VoltageModuleConfiguration) configuration).updateRangingConfiguration(channel.getChannel(), this);
    	}
    	// Runs for every module; the dual-voltage step returns early for other types.
    	updateDualVoltageModuleProperties();
    }

    private void updateDualVoltageModuleProperties() {
    	if (!isDualVoltageModule()) {
    		return;
    	}
    	// Fetches configuration type 21 for this hardware and firmware. The map is tagged with
    	// that type before it is handed to the voltage configuration, which must already exist.
    	Optional<Map<String, Object>> voltageTransferConfiguration = details.getConfiguration(hardware, firmware, 21);
        if (voltageTransferConfiguration.isPresent()) {
        	Map<String, Object> map = voltageTransferConfiguration.get();
        	map.put("type", 21);
        	((VoltageModuleConfiguration) configuration).set(map);
        }
	}
    
    /**
     * Replaces the configuration as given, with no type check, so later voltage casts depend on
     * what is stored here.
     */
    public void setFEConfigurationTable(Configuration configurationTable) {
        this.configuration = configurationTable;
    }

    public void setFirmware(String firmwareVersion) {
        firmware = firmwareVersion;
    }

    public void setFirmwareType(FirmwareType firmwareType) {
        this.firmwareType = firmwareType;
    }

    protected void setHardwareVersion(int hardwareVersion) {
        hardware = hardwareVersion;
    }
    
    public void setHasManuallyEditedPartNumber(boolean hasManuallyEditedPartNumber) {
        this.hasManuallyEditedPartNumber = hasManuallyEditedPartNumber;
    }

	public void setHasSensorSerial(boolean hasSensorSerial) {
		this.hasSensorSerial = hasSensorSerial;
	}

    protected void setIsDeveloperFWVersion(boolean isDeveloper) {
        this.isDeveloper = isDeveloper;
    }

    /**
     * Also re-checks the frequency-module hardware upgrade for the new part number. pcba must be
     * non-null here.
     */
    public void setPartNumber(String partNumber) {
        pcba.setPartNumber(partNumber);
        updateFreqModuleHardwareVersion(partNumber);
    }

    public void setPartNumberRevision(String revisionNumber) {
        pcba.setRevision(revisionNumber);
    }
    
    /**
     * Stamps the module's current firmware string onto the new board record.
     */
    public void setPCBA(SFPCBA pcba) {
        this.pcba = pcba;
        if (this.pcba != null) {
            pcba.setFirmwareVersion(getFirmwareVersionString());
        }
    }

    public void setSensor(SFSensor sensor) {
        this.sensor = sensor;
    }

    /**
     * Does nothing for a null or empty map, or when no configuration exists for the type.
     */
    public void setSensorConfigurationMap(Map<String, Object> sensorConfigMap) {
    	if (sensorConfigMap == null || sensorConfigMap.isEmpty()) {
    		return;
    	}
    	if (configuration == null) {
    		configuration = createConfiguration(getType());
    		if (configuration == null) {
    			return;
    		}
    	}
    	configuration.set(sensorConfigMap);

    	// Applied after set, so for a linear dual-voltage module the 0..1 range overrides any
    	// range in the map.
    	if (isDualVoltageWithLinearTransferFunction()) {
    		((VoltageModuleConfiguration) configuration).setMinimumValue(0);
    		((VoltageModuleConfiguration) configuration).setMaximumValue(1);
    	}
    }
    
    public void setSensorType(Sensor sensorType) {
        this.sensorType = sensorType;
    }

    public void setSerialNumber(String serialNumber) {
        pcba.setSerialNumber(serialNumber);
    }

    protected void setSVNRev(int svnrev) {
        this.svnrev = svnrev;
    }

    public void setType(ModuleType moduleType) {
        type = moduleType;
    }

    /**
     * Derived and CPU modules always qualify. Others need a three-digit minor version of at least
     * 29, so "1.028" fails while "1.29" (read as 290) passes.
     */
    public boolean supportsFastBaud() {
        if (!isDerived() && !isCPUModule() && getMinorFirmwareVersion() < MINIMUM_MINOR_FW_VERSION_SUPPORTING_FAST_FE_BAUD) {
        	return false;
        }
        return true;
    }

    public boolean supportsChannels() {
        return details.supportsChannels();
    }
    
    /**
     * Unlike setSensorConfigurationMap, this never creates a configuration and does nothing
     * without one.
     */
    public void updateConfiguration(Map<String, Object> configMap) {
    	if (configuration == null) {
    		return;
    	}
        configuration.set(configMap);
    }
    
    public List<Integer> getDeviceOptions() {
    	return details.getDevices();
    }

	/**
	 * Requires an existing configuration; nothing here creates one.
	 */
	public void setDefaultSensorConfiguration(Sensor sensor) {
		configuration.set(sensor.getConfiguration());
	}
	
	private boolean isQuadranteModule() {
        if (firmwareType != null && firmwareType.isQuadrante()) {
            return true;
        }
        return false;
    }
	
	public boolean isTStringModule() {
		return details.isTStringModule();
	}
	
	public String getParentModuleType() {
		return details.getKey();
	}
	
	public String getPressureRating() {
		return getChannel().getSensorPressureRating();
	}
	
	/**
	 * Checks the key against the channels that details lists for the type reported at this address
	 * and the module's hardware version.
	 */
	public boolean supportsChannel(String channelKey) {
		String reportedTypeForAddress = details.getReportedTypeByAddress(address);
		List<String> supportedChannels = details.getSupportedChannels(reportedTypeForAddress, getHardwareVersion());
		return supportedChannels.contains(channelKey);
	}
	
	public boolean isConductivityModule() {
        return getType().isConductivityModule();
    }
    
    public void setModuleTypeDetails(ModuleTypeDetails details) {
        this.details = details;
    }
    
    public boolean hasSensorRange() {
        if (channel.getSensorRange() != null) {
            return true;
        }
        return false;
    }
    
    public boolean hasSensorWavelength() {
        return !StringUtilities.isNullOrEmpty(channel.getSensorWavelength());
    }
    
    public Float getSensorRange() {
        return channel.getSensorRange();
    }
    
    public String getSensorWavelength() {
        return channel.getSensorWavelength();
    }
    
    public boolean isValveControllerModule() {
        return getType().isValveControllerModule();
    }
    
    /**
     * The default channel depends on the type reported at this address, the hardware version and
     * the CPU firmware type and version.
     */
    public L2ChannelKeyEnum getDefaultModuleChannel(FirmwareType cpuFirmwareType, FirmwareVersion cpuFirmwareVersion) {
    	String moduleChannelType = details.getReportedTypeByAddress(address);
    	String channelKey = details.getDefaultChannel(moduleChannelType, hardware, cpuFirmwareType.getTypeInteger(), cpuFirmwareVersion);
    	return L2ChannelKeyEnum.get(channelKey);
    }
    
    public String getReportedIdentifier() {
    	return details.getReportedTypeByAddress(address);
    }

	/**
	 * Compares the lower-cased firmware text, with 'x' changed to '.', character by character
	 * against "8.040". Example: "8x039" becomes "8.039", sorts lower, and the read time is forced
	 * to 500.
	 */
	public void updateDualVoltageChannelReadTime(boolean hasMultipleChannelsConfigured) {
		if (firmware.toLowerCase().replace("x", ".").compareTo("8.040") < 0) {
			channel.setReadTime(500);
			return;
		}

		// keep the channel's read time, but never below the minimum for the configured channel count
		int readTime = channel.getReadTime();
		// Example: a read time of 250 with several channels becomes 370, while a single channel at
		// 400 stays 400.
		channel.setReadTime(Math.max(hasMultipleChannelsConfigured ? 370 : 300, readTime));
	}

	/**
	 * Upgrades only from hardware 2 to 3; any other version is left as is.
	 */
	public void updateFreqModuleHardwareVersion(String partnum) {
		if (isFrequencyModule() && (FE_FREQ_HWID_3_PART_NUMBER.equals(partnum) || FE_FREQ_HWID_3_PART_NUMBER_CALIBRATED.equals(partnum)) && hardware == 2) {
			hardware = 3;
		}
	}
	
	/**
	 * LinkedHashMap keeps the key order T, F, r, H, A.
	 */
	public Map<String, String> getMap() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put(TYPE_KEY, getTypeString());
		map.put(FIRMWARE_KEY, getFirmwareVersionString());
		map.put(SVNREV_KEY, String.valueOf(getSVNRev()));
		map.put(HARDWARE_KEY, String.valueOf(getHardwareVersion()));
		map.put(ADDRESS_KEY, String.valueOf(getAddress()));
		return map;
	}
}
