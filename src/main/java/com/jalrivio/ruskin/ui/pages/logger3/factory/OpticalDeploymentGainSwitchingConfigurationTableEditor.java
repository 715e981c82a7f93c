/*
 * Shows two combos for the deployment gain-switching table (a mode and an initial gain value),
 * which is nested inside the current module's acquisition configuration. Each combo's selection
 * index is stored directly in the table, so choosing "Manual" stores mode 1, and each change asks
 * the instrument model to refresh associated module configurations. update(module) loads the table
 * values into the combos and shows the group only when the module is optical.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDeploymentGainSwitchingConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.QuadranteDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class OpticalDeploymentGainSwitchingConfigurationTableEditor {
	private AbstractFEModule module;
	private Composite parent;
	private L2FactoryModel instrument;

	private Group mainGroup;

	private Combo modeCombo;
	private Combo initialGainValueCombo;

	/**
	 * Array order defines the stored codes: None is 0, Manual is 1 and Auto-ranging is 2.
	 */
	private static final String[] MODES = { "None", "Manual", "Auto-ranging" };
	/**
	 * Index 0 is "None", so the four gains are stored as 1 to 4, one higher than their position in
	 * the data acquisition editor's gain list.
	 */
	private static final String[] INITIAL_GAIN_VALUES = { "None", "Gain A", "Gain B", "Gain C", "Gain D" };

	public OpticalDeploymentGainSwitchingConfigurationTableEditor(Composite parent, L2FactoryModel instrument) {
		this.parent = parent;
		this.instrument = instrument;
		buildControls();
	}

	private void buildControls() {
		mainGroup = RBRGroup.get(parent, "Deployment gain switching table");
		createConfigurationSection(mainGroup);
	}

	private void createConfigurationSection(Composite parent) {

		modeCombo = RBRCombo.get(parent, "Mode", MODES, new ModeListener());
		initialGainValueCombo = RBRCombo.get(parent, "Initial gain value", INITIAL_GAIN_VALUES, new InitialGainValueListener());
	}

	private class ModeListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			getTable().setMode(modeCombo.getSelectionIndex());
			updateAssociatedModuleTables();
		}
	}

	private class InitialGainValueListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			getTable().setInitialGainValue(initialGainValueCombo.getSelectionIndex());
			updateAssociatedModuleTables();
		}
	}

	/**
	 * Reaches the nested table through whichever acquisition table the module holds; any
	 * configuration that is not the optical table is cast to the quadrante table, so only those
	 * two types may reach this method.
	 */
	private OpticalDeploymentGainSwitchingConfigurationTable getTable() {
		Configuration configuration = module.getConfiguration();
		if (configuration instanceof OpticalDataAcquisitionConfigurationTable) {
			return ((OpticalDataAcquisitionConfigurationTable) configuration).getOpticalDeploymentGainSwitchingConfigurationTable();
		} else {
			return ((QuadranteDataAcquisitionConfigurationTable) configuration).getOpticalDeploymentGainSwitchingConfigurationTable();
		}
	}

	private void populate() {
		// SWT Combo.select does not send selection events, so loading values here does not trigger
		// the listeners or write back to the table.
		modeCombo.select(getTable().getMode());
		initialGainValueCombo.select(getTable().getInitialGainValue());
		// The controls are still filled from the table before the group is hidden for a
		// non-optical module, so getTable must succeed for any module passed in.
		mainGroup.setVisible(module.isOpticalModule());
	}

	protected void update(AbstractFEModule module) {
		this.module = module;
		populate();
	}

	private void updateAssociatedModuleTables() {
		instrument.updateAssociatedModuleConfigurations(module);
	}
}
