/*
 * Builds the front-end card setup for a multi-serial product. The constructor wraps the base
 * description in a MultiSerialDescription and collects the sorted FE card base addresses. It then
 * posts a configuration event that maps sensor packs to the supported module types. Callers fill
 * moduleSelection and sensorMap by card address, then call updateFEModuleConfiguration to push
 * both maps into the FE description.
 */
package com.jalrivio.ruskin.factory.product;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.handlers.MultiSerialConfigurationEventListener;
import com.jalrivio.ruskin.common.events.ui.MultiSerialConfigurationEvent;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger3.MultiSerialDescription;
import com.jalrivio.ruskin.data.sensors.ModuleAddress;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.factory.product.component.SensorPackWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MultiSerialConfiguration extends FEConfiguration
{
	/**
	 * Kept separate from the FE4 list so that getSupportedModuleTypes can include either family,
	 * both, or neither.
	 */
	private final static ModuleType[] FE3_MODULE_TYPES = {ModuleType.FE3, ModuleType.FE3_ECO, ModuleType.FE3_PA10, ModuleType.FE3_SLRT, ModuleType.FE3_STMS};
	private final static ModuleType[] FE4_MODULE_TYPES = {ModuleType.FE4, ModuleType.FE4_ECO, ModuleType.FE4_SLRT, ModuleType.FE4_STMS};

	private List<Integer> feCardAddresses;
	private MultiSerialDescription feDescription;
	/**
	 * TreeMap keeps entries ordered by ascending card address; putting an address again replaces
	 * its earlier pack.
	 */
	private Map<Integer, SensorPack> sensorMap = new TreeMap<>();
	private Map<Integer, ModuleType> moduleSelection = new TreeMap<>();

	public MultiSerialConfiguration(Product product)
	{
		super(product);

		setFEDescription(new MultiSerialDescription(super.description));

		setFECardAddresses(getFECardBaseAddresses());

		// Requested before mapSensorPacksToModules posts the first synchronous event from this
		// constructor.
		MultiSerialConfigurationEventListener.getInstance();

		mapSensorPacksToModules();
	}

	public void addSelectedModule(final int address, final ModuleType moduleType)
	{
		moduleSelection.put(address, moduleType);
	}

	public void addSensorToMap(final int address, final SensorPack sensorPack)
	{
		sensorMap.put(address, sensorPack);
	}

	public InstrumentDescription getDescription()
	{
		return this.product.description;
	}

	public List<Integer> getFECardAddresses()
	{
		return feCardAddresses;
	}

	public MultiSerialDescription getFEDescription()
	{
		return feDescription;
	}

	public ModuleType getGenericModuleType(final ModuleType moduleType)
	{
		return MultiSerialDescription.getGenericFEModuleType(moduleType);
	}

	private List<Integer> getFECardBaseAddresses()
	{
		// Only modules inside the L2_FE_SERIAL address range count, with both bounds inclusive.
		// The set folds modules that share a base address into one entry, so bases 20, 10 and 20
		// give 10 and 20.
		final Set<Integer> baseAddresses = Arrays.stream(super.description.getConfiguredModules()).
				filter(m -> m.getAddress() >= ModuleAddress.L2_FE_SERIAL.getStartAddress() &&
						m.getAddress() <= ModuleAddress.L2_FE_SERIAL.getEndAddress()).
				map(AbstractFEModule::getBaseAddress).
				collect(Collectors.toSet());

		final List<Integer> addresses = new ArrayList<>(baseAddresses);

		// The set has no order, so sorting puts the available addresses in ascending order.
		Collections.sort(addresses);

		return addresses;
	}

	public Map<Integer, ModuleType> getModuleSelection()
	{
		return moduleSelection;
	}

	public ModuleType[] getSupportedModuleTypes()
	{
		boolean hasFE3 = getDescription().getConfiguredModulesAsList().stream().anyMatch(AbstractFEModule::isFeSerial3);
		boolean hasFE4 = getDescription().getConfiguredModulesAsList().stream().anyMatch(AbstractFEModule::isFeSerial4);
		// FE3 types come before FE4 types. With both present the result has nine entries, and with
		// neither it is empty.
		return Stream.of(hasFE3 ? FE3_MODULE_TYPES : new ModuleType[]{},
				hasFE4 ? FE4_MODULE_TYPES : new ModuleType[]{}).
				flatMap(types -> Stream.of(types)).toArray(ModuleType[]::new);
	}

	@Override
	public void mapChannelsToFEModules(final ModuleType[] moduleTypes)
	{
		final Map<SensorPackWrapper, Set<ModuleType>> map = mapFEModuleToSensorPack(moduleTypes);

		// EventManager.sync passes this configuration as both source and subject, along with the
		// wrapper-to-types map.
		EventManager.sync(new MultiSerialConfigurationEvent(this, this, map));
	}

	public void removeModuleAddressFromAvailableList(final int index)
	{
		// List<Integer>.remove(int) removes by position, not by address value. An index outside
		// the list throws IndexOutOfBoundsException.
		feCardAddresses.remove(index);
	}

	public void setFECardAddresses(final List<Integer> feCardAddresses)
	{
		this.feCardAddresses = feCardAddresses;
	}

	public void setFEDescription(final MultiSerialDescription feDescription)
	{
		this.feDescription = feDescription;
	}

	public void setModuleSelection(Map<Integer, ModuleType> moduleSelection)
	{
		// The given map is stored as is, so later addSelectedModule calls write into the caller's
		// map.
		this.moduleSelection = moduleSelection;
	}

	public void setSensorMap(Map<Integer, SensorPack> sensorMap)
	{
		this.sensorMap = sensorMap;
	}

	public void updateFEModuleConfiguration()
	{
		feDescription.updateMFEModuleSlots(moduleSelection, sensorMap);
	}

	private void mapSensorPacksToModules()
	{
		mapChannelsToFEModules(getSupportedModuleTypes());
	}

}
