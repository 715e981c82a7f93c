package com.jalrivio.ruskin.server.logger2.revg;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.SupportingModuleList;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.FEModuleInterrogationThread;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread responsible for front end module (FEM) discovery for Revolution G (RevG)
 */
public class RevGFEModuleInterrogationThread extends FEModuleInterrogationThread {

    /**
     * 
     * @param instrument L2 instrument.
     * @param port L2 instrument COM port.
     * @param commandhandler command handler of the instrument.
     * @param fsm m2m instrument state machine. 
     */
    public RevGFEModuleInterrogationThread(ICoreInstrument instrument, String port, L2CommandHandler commandhandler,
            IFSMModel fsm) {
        super(instrument, port, commandhandler, fsm);
    }

    /* (non-Javadoc)
     * @see com.jalrivio.ruskin.server.rbrinstrument.logger2.FEModuleInterrogationThread#addDerivedChannels()
     */
    @Override
    protected void addDerivedChannels() {
        // addresses from 240 upwards belong to supporting (derived) modules
        List<Integer> derivedChannelAddress = new ArrayList<Integer>();
        AbstractFEModule[] configuredModules = instrument.getDescription().getConfiguredModules();
        
        for (AbstractFEModule module : configuredModules) {
            if (module.getAddress() >= 240) {
                derivedChannelAddress.add(module.getAddress());
                frontEndCardsList.add(module);
            }
        }

        // A supporting module is added only when no configured derived module already provides its
        // channel.
        for (SupportingModuleList supportingModule : SupportingModuleList.values()) {
            boolean skip = false;
            for (AbstractFEModule existingModule : configuredModules) {
                if (existingModule.getAddress() >= 240
                        && existingModule.getChannel().getChannel().equals(supportingModule.getSupportingChannel())) {
                    skip = true;
                    break; // stop searching, we found it
                }
            }

            if (!skip) {
                // we couldn't find it. Add a derived module.
                boolean process = false;

                // The list being scanned includes derived modules added earlier in this loop,
                // which is why modules with derived channels are skipped here.
                for (AbstractFEModule module : frontEndCardsList) {
                    // skip derived channels
                    if (module.getChannel().getChannel().isDerived()) {
                        continue;
                    }

                    // Add derived channels
                    switch (supportingModule) {
                        case HYDROSTATIC_PRESSURE:
                        case DEPTH:
                            // if there's any pressure channel connected, add the supporting module
                            if (new L2ChannelType(module.getChannel().getChannel()).isPressureChannel()) {
                                process = true;
                            }
                            break;
                        case DO2_RBR_ODO_SATURATION:
                            // if there's a channel 3 module installed add the supporting channel
                            if (module.getType().equals(ModuleType.FE_SLRT_CH3)) {
                                process = true;
                            }
                            break;
                        case ALTIMETER_ALTITUDE:
                            // if there's a channel 0 module installed add the altitude supporting channel
                            if (module.getType().equals(ModuleType.FE_SLRT_CH0)) {
                                process = true;
                            }
                            break;
                        case COUNT:
                            // Count is only available on firmware 1.100 or newer,
                            // and only for instruments capable of regimes
                            if (!instrument.getFirmwareVersion().isOlderThan(FirmwareVersion.of("1.100"))
                                    && instrument.getDescription().isCapableRegimes()) {
                                process = true;
                            }
                            break;
                        case SPEED_OF_SOUND:
                            // Add speed of sound derived channel if conductivity sensor is connected
                            // but only for firmware versions newer than 1.120
                            if (FirmwareVersion.of("1.120").isOlderThan(instrument.getFirmwareVersion())
                                    && new L2ChannelType(module.getChannel().getChannel()).isConductivityChannel()) {
                                process = true;
                            }
                            break;
                        case SPECIFIC_CONDUCTIVITY:
                            // Add specific conductivity derived channel if conductivity sensor is connected
                            // but only for firmware versions newer than 1.200
                            if (FirmwareVersion.of("1.200").isOlderThan(instrument.getFirmwareVersion())
                                    && new L2ChannelType(module.getChannel().getChannel()).isConductivityChannel()) {
                                process = true;
                            }
                            break;
                        case SALINITY:
                            // Add salinity derived channel if conductivity sensor is connected
                            if (new L2ChannelType(module.getChannel().getChannel()).isConductivityChannel()) {
                                process = true;
                            }
                            break;
                        case BPR_TEMPERATURE:
                        case BPR_PRESSURE:
                            // Add BPR derived channels from firmwares newer than 1.210
                            if (FirmwareVersion.of("1.210").isOlderThan(instrument.getFirmwareVersion())
                                    && new L2ChannelType(module.getChannel().getChannel()).isFREQChannel()) {
                                process = true;
                            }
                            break;
                    
                        default:
                            break;
                    }

                    // At most one module is added per supporting type; break leaves the module
                    // scan.
                    if (process) {
                        // Takes the lowest free address from 240 upwards, e.g. with 240 and 241 in
                        // use, 242 is chosen. The new address is recorded so that the next
                        // supporting module does not reuse it.
                        int newDerivedAddress = 240;
                        while (derivedChannelAddress.contains(newDerivedAddress)) {
                            ++newDerivedAddress;
                        }
                        AbstractFEModule supportingModuleToAdd = new Module(newDerivedAddress, ModuleType.LOGGER_DERIVED);
                        supportingModuleToAdd
                                .setChannel(new L2FactoryChannel(supportingModule.getSupportingChannel().getKey()));
                        // Added derived channels start disabled.
                        supportingModuleToAdd.getChannel().setIsEnabled(false);
                        frontEndCardsList.add(supportingModuleToAdd);
                        derivedChannelAddress.add(newDerivedAddress);
                        break;
                    }
                }
            }
        }
    }
}
