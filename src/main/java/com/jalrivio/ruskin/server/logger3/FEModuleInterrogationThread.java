package com.jalrivio.ruskin.server.logger3;

import com.jalrivio.ruskin.data.logger2.SupportingModuleList;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.server.logger2.revg.RevGFEModuleInterrogationThread;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FEModuleInterrogationThread extends RevGFEModuleInterrogationThread {

	public FEModuleInterrogationThread(final ICoreInstrument instrument, final String port,
			final L2CommandHandler portHandler, final IFSMModel fsmModel) {
		super(instrument, port, portHandler, fsmModel);
	}

	@Override
	protected void addDerivedChannels() {
		List<Integer> derivedChannelAddress = new ArrayList<>();
		AbstractFEModule[] configuredModules = instrument.getDescription().getConfiguredModules();

		// First of all add the logger derived channels
		for (AbstractFEModule fem : configuredModules) {
			// Addresses 240 and above hold logger-derived channels; these are copied to the list
			// and their addresses reserved.
			if (fem.getAddress() >= 240) {
				derivedChannelAddress.add(fem.getAddress());
				frontEndCardsList.add(fem);
			}

		}

		// For each enum item SupportingModuleList
		for (SupportingModuleList supportingChannel : SupportingModuleList.values()) {

			// This flag identifies a supporting channel not yet present
			// among the derived entries in the FE Module list
			boolean addNewSensor = true;

			// Verify supporting channel do not exists already in derived
			// entry in FE Module
			for (AbstractFEModule fem : configuredModules) {
				if (fem.getAddress() >= 240) {
					// A supporting channel already configured at a derived address is not added
					// again.
					if (fem.getChannel().getChannel().equals(supportingChannel.getSupportingChannel())) {
						addNewSensor = false;
						break;
					}
				}
			}

			if (addNewSensor) {
				// Verify whether supporting channel can be added as per
				// supported sensor.
				boolean addSupportingChannel = false;
				// Modules without a channel are skipped, since the checks below read the channel.
				List<AbstractFEModule> modulePresent = frontEndCardsList.stream()
						.filter(m -> m.getChannel() != null)
						.collect(Collectors.toList());

				for (AbstractFEModule fem : modulePresent) {
					// Derived modules, including ones added earlier in this loop, never justify
					// another supporting channel.
					if (fem.getChannel().getChannel().isDerived()) {
						continue;
					}
					switch (supportingChannel) {
					case DEPTH:
					case HYDROSTATIC_PRESSURE:
						if (new L2ChannelType(fem.getChannel().getChannel()).isPressureChannel()) {
							addSupportingChannel = true;
						}
						break;
					case SALINITY:
						if (new L2ChannelType(fem.getChannel().getChannel()).isConductivityChannel()) {
							addSupportingChannel = true;
						}
						break;
					case COUNT:
						// COUNT depends on the instrument, not on the module, so any non-derived
						// module with a channel triggers it.
						if (instrument.getDescription().isCapableRegimes()) {
							addSupportingChannel = true;
						}
						break;
					case SPEED_OF_SOUND:
						if (new L2ChannelType(fem.getChannel().getChannel()).isConductivityChannel()) {
							addSupportingChannel = true;
						}
						break;
					case SPECIFIC_CONDUCTIVITY:
						if (new L2ChannelType(fem.getChannel().getChannel()).isConductivityChannel()) {
							addSupportingChannel = true;
						}
						break;
					case BPR_PRESSURE:
					case BPR_TEMPERATURE:
						if (new L2ChannelType(fem.getChannel().getChannel()).isFREQChannel()) {
							addSupportingChannel = true;
						}
						break;
					case DO2_RBR_ODO_SATURATION:
						if (fem.getType().equals(ModuleType.FE_SLRT_CH3)) {
							addSupportingChannel = true;
						}
						break;
					case ALTIMETER_ALTITUDE:
						if (fem.getType().equals(ModuleType.FE_SLRT_CH0)) {
							addSupportingChannel = true;
						}
						break;
					default:
						break;
					}

					if (addSupportingChannel) {
						// Add to list a derived module at the first free
						// address. Adding entry as disabled
						int derivedFEModuleAddress = 240;
						while (derivedChannelAddress.contains(derivedFEModuleAddress)) {
							derivedFEModuleAddress++;
						}
						// Create a module based on module address.
						AbstractFEModule newFE =
								new com.jalrivio.ruskin.data.sensors.Module(derivedFEModuleAddress,
										ModuleType.LOGGER_DERIVED);

						L2FactoryChannel fChannel =
								new L2FactoryChannel((supportingChannel.getSupportingChannel()).getKey());

						newFE.setChannel(fChannel);
						// New supporting channels are added disabled.
						newFE.getChannel().setIsEnabled(false);

						// Add the new module to list of FE Modules and add
						// supported channel it.
						frontEndCardsList.add(newFE);
						derivedChannelAddress.add(derivedFEModuleAddress);
						// One module per supporting channel; stop scanning modules once it is
						// added.
						break;
					}

				}
			}
		}
	}
}
