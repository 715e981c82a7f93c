package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger3.MultiSerialDescription;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A GUI widget for modifying the module types and flags in a multi Serial configuration table
 */
public class MultiSerialConfigurationTableEditor
{
	private Group mainGroup;
	private Composite parent;
	private L2FactoryModel instrument;
	private ChannelTable channelTable;

	private int numSlots;

	private MultiSerialDescription description;
	/** Map of base address to list of multi slot combos for that base address */
	private Map<Integer, List<Combo>> moduleSelectionMap;

	private static final String ECO = "Ecopuck";
	private static final String GENERIC = "Empty";
	private static final String PA10 = "pa10";
	private static final String SLRT = "Slrt";
	private static final String STMS = "Stms";
	private static final String SLOT_OPTIONS[] = {GENERIC, ECO, PA10, SLRT, STMS};

	private static final int FLAGS[] = {1, 2, 4};
	private static final String FLAG_LABELS[] = {"UART", "Inverted", "Always on"};
	private static final String FLAG_TOOLTIPS[] =
	{
		"Use UART rather than RS232",
		"Invert UART logic",
		"Force RS232 on"
	};

	private MultiSerialConfigurationListener multiSerialConfigurationListener =
		new MultiSerialConfigurationListener();

	/**
	 * Toggles one flag bit on one slot for every serial configuration on the card; the change is
	 * applied immediately, not on Confirm.
	 */
	private class FlagsListener extends SelectionAdapter
	{
		private final int address;
		private final int slotNumber;
		private final int flag;


		private FlagsListener(int address, int slotNumber, int flag)
		{
			super();
			this.address = address;
			this.slotNumber = slotNumber;
			this.flag = flag;
		}

		/**
		 * Toggle the chosen flag on the chosen multi serial slot
		 */
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			instrument.getConfiguredModulesAsList().stream()
				.filter(MultiSerialDescription.isModuleOnSerialCardAddress(address))
				.map(AbstractFEModule::getConfiguration)
				.filter(SerialTriConfigurationTable.class::isInstance)
				.map(SerialTriConfigurationTable.class::cast)
				.forEach(configuration -> configuration.toggleFlagOnSlot(slotNumber, flag));
		}
	}

	/**
	 * Confirm handler: reads every slot combo and writes the chosen module types back to the
	 * description.
	 */
	private class MultiSerialConfigurationListener extends SelectionAdapter
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			for (Map.Entry<Integer, List<Combo>> entry: moduleSelectionMap.entrySet())
			{
				List<Combo> combos = entry.getValue();
				// Cards without multi-slot serial modules got no combos, so there is nothing to
				// write for them.
				if (combos.isEmpty())
				{
					// Skip multislots with no modules
					continue;
				}
				// Builds sorted map of address to module type, and batch update all modules at once
				Map<Integer, ModuleType> map = new TreeMap<>();
				for (int i = 0; i < combos.size(); i++)
				{
					String comboOption = combos.get(i).getText();
					ModuleType moduleType = comboOptionToModuleType(comboOption);
					// Slot i of a card lives 12 addresses above the base, the same spacing as
					// getSlotAddress; e.g. base 20, slot 2 gives 32. Keep the two in step or
					// combos and flags point at different modules.
					int address = entry.getKey() + (i * 12);
					map.put(address, moduleType);
				}
				// One call per card with that card's whole slot map, so every slot on the card is
				// updated together; the second map is passed empty.
				description.updateMFEModuleSlots(map, new HashMap<>());
			}
			// Refresh only after all cards are written so the table is rebuilt once.
			channelTable.updateTable(true);
			channelTable.refreshTableView();
		}

		private ModuleType comboOptionToModuleType(String comboOption)
		{
			if (comboOption == null)
			{
				return ModuleType.UNKNOWN;
			}
			// Only 3-slot and 4-slot cards map to FE types; any other slot count yields UNKNOWN
			// for every slot.
			switch (numSlots)
			{
				case 3:
					return switch (comboOption)
					{
						case ECO -> ModuleType.FE3_ECO;
						case PA10 -> ModuleType.FE3_PA10;
						case SLRT -> ModuleType.FE3_SLRT;
						case STMS -> ModuleType.FE3_STMS;
						// Empty and any unrecognised text fall back to the plain FE3 type.
						default -> ModuleType.FE3;
					};
				case 4:
					return switch (comboOption)
					{
						case ECO -> ModuleType.FE4_ECO;
						case SLRT -> ModuleType.FE4_SLRT;
						case STMS -> ModuleType.FE4_STMS;
						// There is no FE4 PA10 type, so choosing pa10 on a 4-slot card gives plain
						// FE4.
						default -> ModuleType.FE4;
					};
				default:
					return ModuleType.UNKNOWN;
			}
		}
	}


	/**
	 * Constructor will take a parent and instrument to get all the configuration data to create group for table
	 * 
	 * @param parent
	 */
	public MultiSerialConfigurationTableEditor(Composite parent, L2FactoryModel instrument,
		ChannelTable channelTable, int numSlots)
	{
		super();
		this.parent = parent;
		this.instrument = instrument;
		this.channelTable = channelTable;
		this.numSlots = numSlots;

		this.description = new MultiSerialDescription(instrument.getDescription());
		buildControls();
	}


	private void buildControls()
	{
		this.mainGroup = RBRGroup.get(parent, String.format("FE-serial%d Configuration Table", numSlots));

		this.moduleSelectionMap = new TreeMap<>();
		// Insertion order follows the TreeMap, so cards appear sorted by base address.
		for (int baseAddress: MultiSerialDescription.getCardBaseAddresses())
		{
			moduleSelectionMap.put(baseAddress, createModuleSelectionCombo(baseAddress));
		}

		// Add confirm button
		RBRButton.getPush(mainGroup, false, "Confirm", "Confirms the serial configuration table changes",
			multiSerialConfigurationListener);
	}


	private List<Combo> createModuleSelectionCombo(int baseAddress)
	{
		List<Combo> combos = new ArrayList<>();
		// An empty list marks the card as absent; the confirm handler skips it.
		if (!hasMultiSerialModulesOnBaseAddress(baseAddress))
		{
			return combos;
		}

		// Add top label representing the base address of the current slot
		RBRLabel.get(mainGroup, "Base address", String.valueOf(baseAddress));

		// Add separate group for controlling each channel on the multiserial card along with its flag controls
		Composite feCardComposite = RBRComposite.getColumned(mainGroup, 3);
		// One channel group per slot, each with a type combo and one checkbox per flag.
		for (int slotNumber = 0; slotNumber < numSlots; slotNumber++)
		{
			Group group = RBRGroup.get(feCardComposite, String.format("CH%d", slotNumber + 1));
			Combo combo = RBRCombo.get(group, "Type", SLOT_OPTIONS);
			selectCurrentlyConfiguredOptionForCombo(combo, slotNumber, baseAddress);
			combos.add(combo);

			Composite flagComposite = RBRComposite.getColumned(group, 1);
			for (int i = 0; i < FLAGS.length; i++)
			{
				RBRButton.getCheck(flagComposite, FLAG_LABELS[i], FLAG_TOOLTIPS[i],
					getFlagSelection(baseAddress, slotNumber, FLAGS[i]), new FlagsListener(baseAddress, slotNumber,
						FLAGS[i]));
			}
		}
		return combos;
	}

	/**
	 * Check if flags for requested Multi Serial slot are enabled
	 * 
	 * @param baseAddress
	 * @param slotNumber
	 * @param flag
	 * @return
	 */
	private boolean getFlagSelection(int baseAddress, final int slotNumber, int flag)
	{
		return instrument.getConfiguredModulesAsList().stream()
			.filter(module -> module.getAddress() == getSlotAddress(baseAddress, slotNumber))
			.map(AbstractFEModule::getConfiguration)
			.filter(SerialTriConfigurationTable.class::isInstance)
			.map(SerialTriConfigurationTable.class::cast)
			.map(configuration -> configuration.getSlotControlFlags()[slotNumber])
			.mapToInt(Integer::intValue)
			.anyMatch(flags -> (flags & flag) == flag);
	}

	/**
	 * Returns true if instrument has configured multi-serial modules at the given base address
	 * 
	 * @param baseAddress
	 * @return
	 */
	private boolean hasMultiSerialModulesOnBaseAddress(int baseAddress)
	{
		return instrument.getConfiguredModulesAsList().stream()
			.filter(AbstractFEModule::isMultiSlotSerialModule)
			.anyMatch(module -> module.getAddress() == baseAddress);
	}

	/**
	 * Returns combo selection string to drop down for a particular module type
	 * 
	 * @param moduleType
	 * @return
	 */
	private static String moduleTypeToComboOption(String moduleType)
	{
		if (moduleType == null)
		{
			return "";
		}
		// Checked in order; a type string containing more than one key maps to the first match.
		if (moduleType.contains("eco3p"))
		{
			return ECO;
		}
		else if (moduleType.contains("pa10"))
		{
			return PA10;
		}
		else if (moduleType.contains("slrt"))
		{
			return SLRT;
		}
		else if (moduleType.contains("stms"))
		{
			return STMS;
		}
		return GENERIC;
	}

	/**
	 * Returns the actual address for a specific multi serial slot
	 * 
	 * @param baseAddress
	 * @param slotNumber
	 * @return
	 */
	private int getSlotAddress(int baseAddress, int slotNumber)
	{
		return baseAddress + (slotNumber * 12);
	}

	/**
	 * Selects the combo option matching the module type currently configured on the slot
	 * 
	 * @param combo
	 * @param slotNumber
	 */
	private void selectCurrentlyConfiguredOptionForCombo(Combo combo, int slotNumber, int baseAddress)
	{
		int address = baseAddress + (12 * slotNumber);
		String moduleTypeOnAddress = instrument.getModuleTypeOnAddress(address);
		// indexOf returns -1 for an option not in SLOT_OPTIONS, such as the empty string returned
		// for a null type, and select(-1) leaves the combo unselected.
		combo.select(combo.indexOf(moduleTypeToComboOption(moduleTypeOnAddress)));
	}
}
