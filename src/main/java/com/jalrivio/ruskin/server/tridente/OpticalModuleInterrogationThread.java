/*
 * Interrogates the front-end modules of optical instruments, probing only the serial front-end
 * address, and then attaches derived channels to them. addDerivedChannels first appends configured
 * modules at address 240 or above to the inherited frontEndCardsList. For each optical module with
 * an OPTICAL_SIGNAL_CODA Coda/TU channel, it then gets a corrected-signal module and a turbidity
 * module at two consecutive derived addresses. Each derived module is the configured module
 * already at that address if there is one, otherwise a new logger-derived module.
 */
package com.jalrivio.ruskin.server.tridente;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IFSMModel;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.solo2.Solo2FEModuleInterrogationThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Front-end module interrogation thread for optical instruments.
 */
public class OpticalModuleInterrogationThread extends Solo2FEModuleInterrogationThread {

	// Only the L2_FE_SERIAL address is probed.
	private final static ModuleAddress[] SEARCH_ADDRESSES = new ModuleAddress[] { ModuleAddress.L2_FE_SERIAL };

	public OpticalModuleInterrogationThread(ICoreInstrument instrument, String port, L2CommandHandler commandhandler, IFSMModel fsm) {
		super(instrument, port, commandhandler, fsm);
	}

	/**
	 * Builds a new logger-derived module at the given address, carrying one factory channel keyed
	 * by the given channel type.
	 */
	private static AbstractFEModule createDerivedModule(int address, L2ChannelKeyEnum channelType) {

		AbstractFEModule supportingModule = new com.jalrivio.ruskin.data.sensors.Module(address, ModuleType.LOGGER_DERIVED);
		supportingModule.setChannel(new L2FactoryChannel(channelType.getKey()));

		return supportingModule;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addDerivedChannels() {
		List<AbstractFEModule> derivedModules = new ArrayList<>();
		// Derived addresses are handed out in sequence from the start of the DERIVED range and
		// shared across all optical modules.
		int derivedAddress = ModuleAddress.DERIVED.getStartAddress();

		for (AbstractFEModule fem : instrument.getDescription().getConfiguredModules()) {
			// Configured modules at address 240 and up join the inherited list before derivation,
			// so the loop below also checks them for optical channels.
			if (fem.getAddress() >= 240) {
				frontEndCardsList.add(fem);
			}
		}

		for (AbstractFEModule module : frontEndCardsList) {

			if (!module.isOpticalModule()) { // sanity check
				continue;
			}

			List<AbstractFEModule> modules = new ArrayList<>();
			L2FactoryChannel channel = module.getChannel();
			if (channel.isCodaTuChannel()) {
				modules = getCodaTuDerivedChannels(derivedAddress, module);
			}
			derivedModules.addAll(modules);

			// Example: starting at D, a Coda optical module yielding two modules takes D and D+1,
			// and the next one starts at D+2. A module yielding none leaves the address unchanged.
			derivedAddress += modules.size();
		}

		// Derived modules are appended only if the list does not already contain an equal one, as
		// decided by the module's equals method.
		derivedModules.stream().forEach(m -> {
			if (!frontEndCardsList.contains(m)) {
				frontEndCardsList.add(m);
			}
		});

	}

	/**
	 * Returns the configured module at the given address, or a new derived module if none is configured there.
	 */
	private AbstractFEModule createOrGetConfiguredDerivedModule(int address, L2ChannelKeyEnum channelType) {
		return instrument.getDescription().getConfiguredModulesAsList().stream().filter(m -> m.getAddress() == address).findFirst().orElseGet(() -> createDerivedModule(address, channelType));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ModuleAddress[] getSearchAddresses() {
		return SEARCH_ADDRESSES;
	}

	/**
	 * Derived modules for a Coda/TU channel of type {@link L2ChannelKeyEnum#OPTICAL_SIGNAL_CODA}.
	 * <ul>
	 * <li>{@link ModuleType#OPTICAL_SYSTEM_1}
	 * <ul>
	 * <li>derivedAddress {@link L2ChannelKeyEnum#CORRECTED_OPTICAL_SIGNAL_CODA}</li>
	 * <li>derivedAddress + 1 {@link L2ChannelKeyEnum#TURBIDITY_S_CODA_TU}</li>
	 * </ul>
	 * <li>{@link ModuleType#OPTICAL_SYSTEM_2}
	 * <ul>
	 * <li>derivedAddress {@link L2ChannelKeyEnum#CORRECTED_OPTICAL_SIGNAL_CODA}</li>
	 * <li>derivedAddress + 1 {@link L2ChannelKeyEnum#TURBIDITY_R_CODA_TU}</li>
	 * </ul>
	 * </ul>
	 */
	private List<AbstractFEModule> getCodaTuDerivedChannels(int derivedAddress, AbstractFEModule module) {

		// Only the OPTICAL_SIGNAL_CODA channel type yields derived modules. Other Coda/TU channels
		// get an empty list, so the caller's address counter does not advance.
		if (!L2ChannelKeyEnum.OPTICAL_SIGNAL_CODA.getKey().equals(module.getChannel().getTypeKey())) {
			return List.of();
		}

		List<AbstractFEModule> derivedChannels = new ArrayList<>();
		switch (module.getType()) {

		case OPTICAL_SYSTEM_1:

			derivedChannels.add(createOrGetConfiguredDerivedModule(derivedAddress, L2ChannelKeyEnum.CORRECTED_OPTICAL_SIGNAL_CODA));
			derivedChannels.add(createOrGetConfiguredDerivedModule(derivedAddress + 1, L2ChannelKeyEnum.TURBIDITY_S_CODA_TU));

			break;

		case OPTICAL_SYSTEM_2:

			derivedChannels.add(createOrGetConfiguredDerivedModule(derivedAddress, L2ChannelKeyEnum.CORRECTED_OPTICAL_SIGNAL_CODA));
			derivedChannels.add(createOrGetConfiguredDerivedModule(derivedAddress + 1, L2ChannelKeyEnum.TURBIDITY_R_CODA_TU));

			break;
		// Optical module types other than the two systems produce no derived channels.
		default:
			break;
		}

		return derivedChannels;
	}
}
