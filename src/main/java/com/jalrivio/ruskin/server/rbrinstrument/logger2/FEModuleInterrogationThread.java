/*
 * Walks a fixed list of address blocks one address at a time, asking the logger what module sits
 * at each address and appending each recognized module to the inherited frontEndCardsList, then
 * signals that interrogation is complete. In the BPR and T12 blocks, the last listed module
 * decides first whether the address is a later slot of a multi-address card. Such an address is
 * either skipped or filled by copying the previous module's details under the current address
 * instead of querying. Per-address state lives in moduleAddress, moduleAddressDifferenceFromBase,
 * module and the inherited currentAddress, which search sets before each helper runs.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.logger2.SupportingModuleList;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.sensors.AbstractModuleInterrogationThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Queries the front-end card address blocks and stores any valid module information returned as modules attached to the logger instrument. Interrogation is complete
 * when all search addresses have been queried.
 */

public class FEModuleInterrogationThread extends AbstractModuleInterrogationThread {
    private static final Logger LOG = Logger.getLogger(FEModuleInterrogationThread.class);
    protected Map<String, String> map = null;
    /**
     * Last entry of frontEndCardsList when the current address began, or null when the list is
     * empty; addModuleToList replaces it with the module it builds.
     */
    protected AbstractFEModule module;
    /**
     * Address being probed; search uses this field as its loop variable, so helpers read it
     * directly.
     */
    protected int moduleAddress;
    /**
     * Offset of moduleAddress from the start of the current search block, e.g. address start+5
     * gives 5; the modulo checks use it to find the slot position inside a card's group.
     */
    protected int moduleAddressDifferenceFromBase;

    /**
     * Instrument firmware older than this makes addDerivedChannels return without adding anything.
     */
    private static final FirmwareVersion DERIVED_CHANNEL_MIN_FIRMWARE_VERSION = FirmwareVersion.of("11.100");
    /**
     * Module firmware threshold for the optode: older modules accept 3 slots per group of 12,
     * newer ones 4.
     */
    private static final FirmwareVersion FE_AADI_OPTODE_MIN_FIRMWARE_VERSION = FirmwareVersion.of("3.015");

    /**
     * Blocks are searched in this order, each from start to end inclusive; the slot logic depends
     * on which module was added last, so the order affects results.
     */
    private final ModuleAddress[] searchAddress = new ModuleAddress[] {
            ModuleAddress.L2_FE_COND, 
            ModuleAddress.ADDRESS_1, 
            ModuleAddress.ADDRESS_2, 
            ModuleAddress.ADDRESS_6, 
            ModuleAddress.ADDRESS_7, 
            ModuleAddress.ADDRESS_9, 
            ModuleAddress.ADDRESS_10, 
            ModuleAddress.L2_FE_VOLT,
            ModuleAddress.L2_FE_PH, 
            ModuleAddress.L2_FE_BPR, 
            ModuleAddress.L2_FE_PRES, 
            ModuleAddress.L2_FE_SERIAL
    };    

    public FEModuleInterrogationThread(ICoreInstrument instrument, String port, L2CommandHandler commandhandler, IFSMModel fsm) {
        super(instrument, port, commandhandler, fsm);
    }

    @Override
    protected void addDerivedChannels() {
        if (instrument.getDescription().getFirmwareVersion().isOlderThan(DERIVED_CHANNEL_MIN_FIRMWARE_VERSION)) {
            return; // old firmware doesn't support derived channels
        }

        // Addresses already used at 240 and above, so that each new derived module takes the
        // lowest free address.
        ArrayList<Integer> derivedChannelAddress = new ArrayList<Integer>();
        AbstractFEModule[] configuredModules = instrument.getDescription().getConfiguredModules();
        // Configured modules at 240 or above are copied into the list first, before any supporting
        // module is generated.
        for (AbstractFEModule fem : configuredModules) {
            if (fem.getAddress() >= 240) {
                derivedChannelAddress.add(fem.getAddress());
                frontEndCardsList.add(fem);
            }
        }
        // For each supporting channel kind, first check whether a configured module at 240 or
        // above already provides it.
        for (SupportingModuleList list : SupportingModuleList.values()) {
            boolean found = false;
            for (AbstractFEModule fem : configuredModules) {
                if (fem.getAddress() >= 240 && fem.getChannel().getChannel().equals(list.getSupportingChannel())) {
                    found = true;
                    break;
                }
            }
            // If not, look for a non-derived source channel in the list: a pressure channel
            // justifies hydrostatic pressure or depth, a conductivity channel justifies salinity,
            // and other kinds are never added.
            if (!found) {
                boolean add = false;
                for (AbstractFEModule fem : frontEndCardsList) {
                    if (!fem.getChannel().getChannel().isDerived()) {
                        switch (list) {
                            case HYDROSTATIC_PRESSURE:
                            case DEPTH:
                                if (new L2ChannelType(fem.getChannel().getChannel()).isPressureChannel()) {
                                    add = true;
                                }
                                break;
                            case SALINITY:
                                if (new L2ChannelType(fem.getChannel().getChannel()).isConductivityChannel()) {
                                    add = true;
                                }
                                break;
                            default:
                                break;
                        }
                        if (add) {
                            // Lowest free address from 240 upward, e.g. with 240 and 241 taken the
                            // new module gets 242.
                            int femAddress = 240;
                            while (derivedChannelAddress.contains(femAddress)) {
                                femAddress++;
                            }
                            AbstractFEModule supportingModule = new com.jalrivio.ruskin.data.sensors.Module(femAddress, ModuleType.LOGGER_DERIVED);
                            supportingModule.setChannel(new L2FactoryChannel(list.getSupportingChannel().getKey()));
                            // The generated supporting channel starts disabled.
                            supportingModule.getChannel().setIsEnabled(false);
                            frontEndCardsList.add(supportingModule);
                            derivedChannelAddress.add(femAddress);
                            break; // for adding back to arrayList, one setting should be enough
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh module from the map and appends it, skipping empty maps and unknown types; it
     * reuses the source module's configuration table instead of reading one from the instrument,
     * and leaves the module field unchanged.
     */
    private void addFrontEndCardToList(AbstractFEModule module, Map<String, String> map) {
        if (map.isEmpty()) {
            return;
        }
        AbstractFEModule updatedModule = updateModuleFromMap(module, map);
        if (updatedModule.getType().equals(ModuleType.UNKNOWN)) {
            return;
        }
        updatedModule.setFEConfigurationTable(module.getConfiguration());
        frontEndCardsList.add(updatedModule);
    }

    /**
     * Replaces the module field before calling readModuleConfiguration, which reads that field, so
     * the assignment must come first; empty maps and unknown types add nothing.
     */
    protected void addModuleToList(Map<String, String> map) {
        if (map.isEmpty()) {
            return;
        }

        module = updateModuleFromMap(module, map);
        if (module.getType().equals(ModuleType.UNKNOWN)) {
            return;
        }

        readModuleConfiguration();
        frontEndCardsList.add(module);
    }

    /**
     * Every listed entry with a matching address is updated, so duplicate entries all receive the
     * version.
     */
    @Override
    public void updateModuleFirmwareVersion(int address, FirmwareVersion version) {

        for (int i = 0; i < frontEndCardsList.size(); i++) {
            if (frontEndCardsList.get(i).getAddress() == address) {

                frontEndCardsList.get(i).setFirmware(version.toString());
            }
        }
    }

    /**
     * Returns true when currentAddress falls inside the slot group of the last module but not at a
     * group start. Groups are 12 slots, or 24 for FE_ATTITUDE. Example with 12 slots and
     * currentAddress within the group: an offset of 15 gives 15 % 12 = 3, so true, while 24 gives
     * 0, so false.
     */
    private boolean checkCurrentModule() {
        int defaultSlots = 12;
        int numberOfSlots = ((module.getType() == ModuleType.FE_ATTITUDE) ? defaultSlots * 2 : defaultSlots);
        int offset = (module.getAddress() - module.getType().getBaseAddress()) % numberOfSlots;
        int moduleStartAddress = module.getAddress() - offset;

        // Past the end of the module's group the 12-slot rule is used, even for a 24-slot type.
        if (currentAddress > moduleStartAddress + numberOfSlots) {
            if (moduleAddressDifferenceFromBase % defaultSlots != 0) {
                return true;
            }
        } else {
            if (moduleAddressDifferenceFromBase % numberOfSlots != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only addresses inside the FE_V2 range can return true. It is true when there is no previous
     * module, the previous one is FE_V2 or lies outside that range, or a listed type's slot
     * position is past its channel count, e.g. FE_ECO_PUCK at position 3 or more.
     */
    protected boolean checkDualVoltageCard() {
        if (moduleAddress >= ModuleType.FE_V2.getBaseAddress() && moduleAddress < ModuleType.FE_V2.getMaxAddress()) {
            if (module == null || module.getType().equals(ModuleType.FE_V2)
                || (module.getType().equals(ModuleType.FE_AADI_OPTODE) && moduleAddressDifferenceFromBase % 12 >= 4)
                || (module.getType().equals(ModuleType.FE_ECO_PUCK) && moduleAddressDifferenceFromBase % 12 >= 3)
                || (module.getType().equals(ModuleType.FE_TURNER_C3) && moduleAddressDifferenceFromBase % 12 >= 6)
                || (module.getType().equals(ModuleType.FE_ATTITUDE) && moduleAddressDifferenceFromBase % 24 >= 24)
                || (module.getType().equals(ModuleType.FE_SERIAL_OCR504) && moduleAddressDifferenceFromBase % 12 >= 4)
                || (module.getType().equals(ModuleType.FE_SERIAL_STMS) && moduleAddressDifferenceFromBase % 12 >= 2)
                || (module.getType().equals(ModuleType.FE_SERIAL_OBS501) && moduleAddressDifferenceFromBase % 12 >= 3)
                || module.getAddress() > ModuleType.FE_V2.getMaxAddress() || module.getAddress() < ModuleType.FE_V2.getBaseAddress()) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    protected ModuleAddress[] getSearchAddresses() {
        return searchAddress;
    }

    @Override
    protected boolean isChannelValidForModule(SupportingModuleList channel) {
        return false;
    }

    /**
     * Returns true when the caller should skip querying this address. Frequency handling is chosen
     * when the address is below the FE_FREQ maximum and there is no previous module, the previous
     * one is FE_FREQ, or it lies more than one address back. Frequency cards span pairs of
     * addresses and BPR cards span groups of 4. Example: BPR, offset 5, previous BPR one address
     * back: 5 % 4 = 1 and the gap is 1, so it is copied.
     */
    protected boolean processBPRTypeModule() {
        boolean processFreq = false;
        if (moduleAddress < ModuleType.FE_FREQ.getMaxAddress()) {
            if (module == null || module.getType().equals(ModuleType.FE_FREQ) || moduleAddress - module.getAddress() > 1) {
                processFreq = true;
            }
        }
        ModuleType moduleType = processFreq ? ModuleType.FE_FREQ : ModuleType.FE_BPR;
        int mod = processFreq ? 2 : 4;
        if (module != null && module.getType().equals(moduleType)) {
            if (moduleAddressDifferenceFromBase % mod != 0) {
                if (moduleAddress - module.getAddress() > 1) {
                    // A gap larger than one means the previous slot was not filled, so the rest of
                    // the group is skipped.
                    return true;
                }
                // The copied map carries currentAddress, so the copy lands at this address and its
                // configuration is read from the instrument.
                addModuleToList(upateMapFromPreviousModule(module));
                return true;
            }
        } else if (moduleAddressDifferenceFromBase % mod != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the caller should skip querying this address. Dual-voltage cards use
     * pairs; other cards use checkCurrentModule and a per-type slot count to decide between
     * copying the previous module, skipping, or querying.
     */
    protected boolean processT12AddressRange() {
        if (checkDualVoltageCard()) {
            if (module != null) {
                if (moduleAddressDifferenceFromBase % 2 != 0) {
                    // Second slot of an FE_V2 directly after its first: copied, then the final
                    // return true skips the query.
                    if (module.getType().equals(ModuleType.FE_V2) && moduleAddress - module.getAddress() <= 1) {
                        addModuleToList(upateMapFromPreviousModule(module));
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                if (moduleAddressDifferenceFromBase % 2 != 0) {
                    return true;
                }
                return false;
            }
        } else if (checkCurrentModule()) {
            // The previous slot was not filled, so this one is skipped rather than copied.
            if (moduleAddress - module.getAddress() > 1) {
                return true;
            }
            boolean isValid = true;
            // Each case either accepts this slot for copying, rejects it (skip), or returns
            // directly; false asks the caller to query the logger.
            switch (module.getType()) {
                case FE_AADI_OPTODE: {
                    if (module.getFirmwareVersion().isOlderThan(FE_AADI_OPTODE_MIN_FIRMWARE_VERSION)) {
                        if ((moduleAddress - ModuleType.FE_AADI_OPTODE.getBaseAddress()) % 12 >= 3) {
                            isValid = false;
                        }
                        break;
                    }
                    if ((moduleAddress - ModuleType.FE_AADI_OPTODE.getBaseAddress()) % 12 >= 4) {
                        isValid = false;
                    }
                    break;
                }

                case FE_TURNER_C3: {
                    if ((moduleAddress - ModuleType.FE_TURNER_C3.getBaseAddress()) % 12 >= 6) {
                        isValid = false;
                    }
                    break;
                }
                case FE_ECO_PUCK: {
                    if ((moduleAddress - ModuleType.FE_AADI_OPTODE.getBaseAddress()) % 12 >= 3) {
                        isValid = false;
                    }
                    break;
                }
                // These types accept every slot in the group for copying.
                case FE3:
                case FE3_ECO:
                case FE3_PA10:
                case FE3_SLRT:
                case FE3_STMS:
                case FE4:
                case FE4_ECO:
                case FE4_SLRT:
                case FE4_STMS:
                case FE_T12:
                    break;
                // Each SLRT slot is queried from the logger rather than copied.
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
                    return false;
                }
                case FE_CROVER: {
                    if ((moduleAddress - ModuleType.FE_CROVER.getBaseAddress()) % 12 >= 3) {
                        isValid = false;
                    } else {
                        // Kept because addModuleToList reassigns the module field; removing the
                        // old entry leaves only the newest copy in the list.
                        AbstractFEModule tempModule = module;
                        addModuleToList(upateMapFromPreviousModule(module));
                        frontEndCardsList.remove(tempModule);
                        return true;
                    }
                    break;
                }
                // 24-slot groups: slots at position 6 or later are skipped, earlier ones are
                // queried.
                case FE_ATTITUDE:
                case FE_ATTITUDE_ACCX:
                case FE_ATTITUDE_ACCY:
                case FE_ATTITUDE_ACCZ:
                case FE_ATTITUDE_HDNG:
                case FE_ATTITUDE_ROLL:
                case FE_ATTITUDE_PITCH: {
                    if ((moduleAddress - ModuleType.FE_ATTITUDE.getBaseAddress()) % 24 >= 6) {
                        return true;
                    }
                    return false;
                }

                case FE_SERIAL_OCR504: {
                    if ((moduleAddress - ModuleType.FE_SERIAL_OCR504.getBaseAddress()) % 12 >= 4) {
                        isValid = false;
                    }
                    break;
                }
                case FE_SERIAL_STMS:
                case FE_SERIAL_STMS_S:
                case FE_SERIAL_STMS_R: {
                    return false;
                }
                case FE_SERIAL_OBS501: {
                    if ((moduleAddress - ModuleType.FE_SERIAL_OBS501.getBaseAddress()) % 12 >= 3) {
                        isValid = false;
                    }
                    break;
                }
                case FE_SERIAL_PHYTOFLASH: {
                    if ((moduleAddress - ModuleType.FE_SERIAL_PHYTOFLASH.getBaseAddress()) % 12 >= 4) {
                        isValid = false;
                    }
                    break;
                }
                // Any other type skips the address.
                default: {
                    return true;
                }
            }
            if (isValid) {
                // Copies keep the previous module's configuration table and do not reassign the
                // module field.
                addFrontEndCardToList(module, upateMapFromPreviousModule(module));
            } else {
                return true;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A null or empty reply means nothing answered at this address and nothing is added.
     */
    @Override
    protected void readFromLogger() throws InstrCommException {
        Map<String, String> map = discoverModule();
        if (map == null) {
            return;
        }
        if (map.isEmpty()) {
            return;
        }
        addModuleToList(map);
    }

    /**
     * A configuration read error is only logged; the caller still appends the module.
     */
    private void readModuleConfiguration() {
        try {
            instrument.readModuleConfiguration(module);
        } catch (RBRErrorException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * A shutdown check runs before each block and each address; returning early skips
     * sendInterrogationComplete. The per-address fields are set before the BPR and T12 helpers run
     * because those helpers read them.
     */
    @Override
    protected void search() {
        for (ModuleAddress addressBlock : getSearchAddresses()) {
            if (shutdown) {
                return;
            }
            for (moduleAddress = addressBlock.getStartAddress(); moduleAddress <= addressBlock.getEndAddress(); moduleAddress++) {
                if (shutdown) {
                    return;
                }
                moduleAddressDifferenceFromBase = moduleAddress - addressBlock.getStartAddress();
                currentAddress = moduleAddress;
                // Recomputed for each address from the list tail, so modules added at the previous
                // address count.
                module = frontEndCardsList.isEmpty() ? null : frontEndCardsList.get(frontEndCardsList.size() - 1);

                // Only the BPR and T12 blocks have slot logic; every other block queries each
                // address.
                if (ModuleType.FE_BPR.getAddressBlock().equals(addressBlock)) {
                    if (processBPRTypeModule()) {
                        continue;
                    }
                } else if (ModuleType.FE_T12.getAddressBlock().equals(addressBlock)) {
                    if (processT12AddressRange()) {
                        continue;
                    }
                }
                try {
                    readFromLogger();
                } catch (InstrCommException e) {
                    LOG.error(e.getMessage());
                    // A communication failure is logged and the loop moves on without the pause.
                    continue;
                }
                try {
                    // 1 ms pause between queries; an interrupt is logged and the loop carries on.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    LOG.error(e.getMessage());
                }
            }
        }
        // Reached only when every block has been searched without shutdown.
        sendInterrogationComplete();
    }

    /**
     * Rebuilds a reply-style map from the previous module's firmware, hardware version, type and
     * revision, with "A" set to currentAddress so the resulting module sits at the probed address.
     * Developer firmware strings have their dots replaced by "x".
     */
    protected Map<String, String> upateMapFromPreviousModule(AbstractFEModule module) {
        Map<String, String> map = new HashMap<String, String>();

        String firmwareVersion = module.getFirmwareVersionString();
        map.put("F", module.isDeveloperVersion() ? firmwareVersion.replace(".", "x") : firmwareVersion);
        map.put("H", String.valueOf(module.getHardwareVersion()));
        map.put("T", module.getType().getTypeString());
        map.put("A", Integer.toString(currentAddress));
        map.put("r", String.valueOf(module.getSVNRev()));

        return map;
    }

    /**
     * An empty map returns the given module unchanged. Otherwise a module is built from the map
     * using the instrument's firmware; an UNKNOWN result is returned as is so callers can drop it.
     */
    private AbstractFEModule updateModuleFromMap(AbstractFEModule module, Map<String, String> map) {
        if (map.isEmpty()) {
            return module;
        }
        AbstractFEModule moduleFromMap = new com.jalrivio.ruskin.data.sensors.Module(map, instrument.getDescription().getFirmwareVersion(), instrument.getDescription().getFirmwareType());
        if (moduleFromMap.getType().equals(ModuleType.UNKNOWN)) {
            return moduleFromMap;
        }
        AbstractFEModule[] configuredChannel = instrument.getDescription().getConfiguredModules();
        // The first configured module with the same address supplies its channel, status bits and
        // correction channel address.
        for (AbstractFEModule element : configuredChannel) {
            if (element.getAddress() == moduleFromMap.getAddress()) {
                moduleFromMap.setChannel(element.getChannel());
                moduleFromMap.getChannel().setStatusBits(element.getChannel().getStatusBits());
                moduleFromMap.getChannel().setCorrectionChannelAddress(element.getChannel().getCorrectionChannelAddress());
                break;
            }
        }
        return moduleFromMap;
    }
}
