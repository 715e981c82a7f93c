/*
 * Edits the optical data acquisition table that is the configuration of the currently shown
 * front-end module, using a column of labelled integer text fields plus a gain combo with two
 * per-gain fields. update(module) must be called before any edit, because every listener reaches
 * the table through the module field. populate copies table values into the widgets with the
 * modify listeners detached, so filling a field does not write it straight back, and then
 * reattaches them. After that, each text edit is parsed as an integer and written into the table,
 * and the instrument model is asked to refresh the module configurations associated with this
 * module.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.ui.listeners.IntegerValueListener;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.swt.listeners.DynamicTextResizingListener;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import java.util.EventListener;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class OpticalDataAcquisitionConfigurationTableEditor {

	/**
	 * Combo labels; an entry's position is the gain index passed to the table's per-gain getters
	 * and setters, so "A" is index 0 and "D" is index 3.
	 */
	private static final String[] GAINS = { "A", "B", "C", "D" };
	/**
	 * Module whose configuration is edited; null until update is first called, and getTable
	 * dereferences it.
	 */
	private AbstractFEModule module;
	private Group mainGroup;
	private Text ledDacText;
	private Text slowSettlingTimeText;
	private Text slowReadTimeText;
	private Text slowAdcOdrSettingText;
	private Text fastSettlingTimeText;
	private Text fastReadTimeText;
	private Text fastAdcOdrSettingText;
	private Text gainSearchFlagsText;
	private Text gainSearchSampleNumText;
	private Combo gainSelectionCombo;
	private Text gainConfigurationText;
	private Text dataAcquisitionPulseText;

	/**
	 * Each listener is created once and held in a final field so that attachListeners and
	 * removeListeners register and remove the same instance, since removal matches the registered
	 * object.
	 */
	private final LedDACListener ledDACListener = new LedDACListener();
	private final SlowSettlingTimeListener slowSettlingTimeListener = new SlowSettlingTimeListener();
	private final SlowReadTimeListener slowReadTimeListener = new SlowReadTimeListener();
	private final SlowAdcOdrSettingListener slowAdcOdrSettingListener = new SlowAdcOdrSettingListener();
	private final FastReadTimeListener fastReadTimeListener = new FastReadTimeListener();
	private final FastSettlingTimeListener fastSettlingTimeListener = new FastSettlingTimeListener();
	private final FastAdcOdrSettingListener fastAdcOdrSettingListener = new FastAdcOdrSettingListener();
	private final GainSeachFlagsListener gainSeachFlagsListener = new GainSeachFlagsListener();
	private final GainSeachSampleNumberListener gainSeachSampleNumberListener = new GainSeachSampleNumberListener();
	private final GainSelectionListener gainSelectionListener = new GainSelectionListener();
	private final GainConfigurationListener gainConfigurationListener = new GainConfigurationListener();
	private final DataAcquisitionPulseListener dataAcquisitionPulseListener = new DataAcquisitionPulseListener();

	/**
	 * One resizing listener is shared by all text fields.
	 */
	private final DynamicTextResizingListener textResizingListener = new DynamicTextResizingListener();

	private final Composite parent;
	private final L2FactoryModel instrument;

	public OpticalDataAcquisitionConfigurationTableEditor(Composite parent, L2FactoryModel instrument) {
		this.parent = parent;
		this.instrument = instrument;

		buildControls();
	}

	/**
	 * Casts the module's configuration without checking its type, so update must only be given
	 * modules whose configuration is this table type.
	 */
	public OpticalDataAcquisitionConfigurationTable getTable() {
		return (OpticalDataAcquisitionConfigurationTable) module.getConfiguration();
	}

	/**
	 * Swaps in a new module and refreshes every widget from its table; the previous module's
	 * values are not carried over.
	 */
	public void update(AbstractFEModule module) {
		this.module = module;
		populate();
	}

	/**
	 * The LED DAC listener is the only one also registered for verify events, which gives that
	 * field the 0 to 4095 check set in its constructor.
	 */
	private void attachListeners() {
		ledDacText.addVerifyListener(ledDACListener);
		ledDacText.addModifyListener(ledDACListener);
		slowSettlingTimeText.addModifyListener(slowSettlingTimeListener);
		slowReadTimeText.addModifyListener(slowReadTimeListener);
		slowAdcOdrSettingText.addModifyListener(slowAdcOdrSettingListener);
		fastSettlingTimeText.addModifyListener(fastSettlingTimeListener);
		fastReadTimeText.addModifyListener(fastReadTimeListener);
		fastAdcOdrSettingText.addModifyListener(fastAdcOdrSettingListener);
		gainSearchFlagsText.addModifyListener(gainSeachFlagsListener);
		gainSearchSampleNumText.addModifyListener(gainSeachSampleNumberListener);
		gainConfigurationText.addModifyListener(gainConfigurationListener);
		dataAcquisitionPulseText.addModifyListener(dataAcquisitionPulseListener);
	}

	private void buildControls() {
		mainGroup = RBRGroup.get(parent, "Tridente Configuration Table");

		createConfigurationSection(mainGroup);
	}

	private void createConfigurationSection(Composite parent) {
		Composite configurationArea = RBRComposite.getColumned(parent, 1);

		// Each field is created with its own listener and the shared resizing listener, and the
		// returned widget is kept so populate and the listeners can read and set its text.
		ledDacText = RBRText.get(configurationArea, "LED DAC", "", ledDACListener, textResizingListener);
		slowSettlingTimeText = RBRText.get(configurationArea, "Slow settling time (\u00B5s)", "", slowSettlingTimeListener, textResizingListener);
		slowReadTimeText = RBRText.get(configurationArea, "Slow read time (\u00B5s)", "", slowReadTimeListener, textResizingListener);
		slowAdcOdrSettingText = RBRText.get(configurationArea, "Slow ADC ODR setting", "", slowAdcOdrSettingListener, textResizingListener);
		fastSettlingTimeText = RBRText.get(configurationArea, "Fast settling time (\u00B5s)   ", "", fastSettlingTimeListener, textResizingListener);
		fastReadTimeText = RBRText.get(configurationArea, "Fast read time (\u00B5s)", "", fastReadTimeListener, textResizingListener);
		fastAdcOdrSettingText = RBRText.get(configurationArea, "Fast ADC ODR setting", "", fastAdcOdrSettingListener, textResizingListener);
		gainSearchFlagsText = RBRText.get(configurationArea, "Gain search flags", "", gainSeachFlagsListener, textResizingListener);
		gainSearchSampleNumText = RBRText.get(configurationArea, "ADC sample # per gain search", "", gainSeachSampleNumberListener, textResizingListener);

		// Gain configuration and pulse count sit in their own group because they hold the values
		// for whichever gain the combo currently selects, not single table values.
		Group gainGroup = RBRGroup.getFillingHorizontal(configurationArea, "Gain");
		gainSelectionCombo = RBRCombo.get(gainGroup, null, GAINS, gainSelectionListener);
		gainConfigurationText = RBRText.get(gainGroup, false, "Configuration", "", new EventListener[] { gainConfigurationListener, textResizingListener });
		dataAcquisitionPulseText = RBRText.get(gainGroup, "Pulses", "", dataAcquisitionPulseListener, textResizingListener);
	}

	/**
	 * The order matters: setText fires modify events, so with listeners attached every refreshed
	 * field would be parsed, written back to the table and would trigger a model update for each
	 * widget.
	 */
	private void populate() {
		removeListeners();
		populateWidgets();
		attachListeners();
	}

	private void populateWidgets() {
		OpticalDataAcquisitionConfigurationTable table = getTable();

		ledDacText.setText(String.valueOf(table.getLedDAC()));
		slowSettlingTimeText.setText(String.valueOf(table.getSlowSettlingTime()));
		slowReadTimeText.setText(String.valueOf(table.getSlowReadTime()));
		slowAdcOdrSettingText.setText(String.valueOf(table.getSlowAdcOdrSetting()));
		fastSettlingTimeText.setText(String.valueOf(table.getFastSettlingTime()));
		fastReadTimeText.setText(String.valueOf(table.getFastReadTime()));
		fastAdcOdrSettingText.setText(String.valueOf(table.getFastAdcOdrSetting()));
		gainSearchFlagsText.setText(String.valueOf(table.getGainSearchFlags()));
		gainSearchSampleNumText.setText(String.valueOf(table.getGainSearchNumberOfSamples()));
		// Both per-gain fields below are read for the gain index the combo currently selects.
		int gainIndexSelection = gainSelectionCombo.getSelectionIndex();
		// Zero-padded to two digits, so a stored 5 shows as "05" and 12 shows as "12".
		gainConfigurationText.setText(String.format("%02d", table.getGainConfiguration(gainIndexSelection)));
		dataAcquisitionPulseText.setText(String.format("%02d", table.getDataAcquisitionNumPulses(gainIndexSelection)));
	}

	/**
	 * Integer listener whose constructor predicate accepts only 0 to 4095; for example 4095 passes
	 * and 4096 does not.
	 */
	private class LedDACListener extends IntegerValueListener implements ModifyListener {
		public LedDACListener() {
			super(ledDAC -> (ledDAC >= 0 && ledDAC <= 4095));
		}

		@Override
		public void modifyText(ModifyEvent event) {
			String modifiedText = ledDacText.getText();
			// An empty field, such as one cleared before new digits are typed, writes nothing, so
			// the table keeps its previous value until a parsable number is entered.
			if (modifiedText.isEmpty()) {
				return;
			}

			getTable().setLedDAC(Integer.parseInt(modifiedText));
			// Pushes the change to the module configurations tied to this module through the
			// instrument model after each accepted edit.
			updateOtherModules();
		}
	}

	/**
	 * Like the other plain integer listeners, it uses the default IntegerValueListener constructor
	 * with no range predicate of its own, and writes the parsed text to its table field on each
	 * modification.
	 */
	private class SlowSettlingTimeListener extends IntegerValueListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent event) {
			String modifiedText = slowSettlingTimeText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setSlowSettlingTime(Integer.parseInt(modifiedText));
			updateOtherModules();

		}
	}

	private class SlowReadTimeListener extends IntegerValueListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent event) {
			String modifiedText = slowReadTimeText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setSlowReadTime(Integer.parseInt(modifiedText));
			updateOtherModules();

		}
	}

	private class SlowAdcOdrSettingListener extends IntegerValueListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent event) {
			String modifiedText = slowAdcOdrSettingText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setSlowAdcOdrSetting(Integer.parseInt(modifiedText));
			updateOtherModules();

		}
	}

	private class FastSettlingTimeListener extends IntegerValueListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent event) {
			String modifiedText = fastSettlingTimeText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setFastSettlingTime(Integer.parseInt(modifiedText));
			updateOtherModules();
		}
	}

	private class FastReadTimeListener extends IntegerValueListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent event) {
			String modifiedText = fastReadTimeText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setFastReadTime(Integer.parseInt(modifiedText));
			updateOtherModules();

		}
	}

	private class FastAdcOdrSettingListener extends IntegerValueListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent event) {
			String modifiedText = fastAdcOdrSettingText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setFastAdcOdrSetting(Integer.parseInt(modifiedText));
			updateOtherModules();

		}
	}

	private class GainSeachFlagsListener extends IntegerValueListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent event) {
			String modifiedText = gainSearchFlagsText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setGainSearchFlags(Integer.parseInt(modifiedText));
			updateOtherModules();
		}
	}

	private class GainSeachSampleNumberListener extends IntegerValueListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent event) {
			String modifiedText = gainSearchSampleNumText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setGainSearchNumberOfSamples(Integer.parseInt(modifiedText));
			updateOtherModules();
		}
	}

	/**
	 * Changing the gain only refreshes the two per-gain fields from the table for the new index;
	 * it does not write to the table itself.
	 */
	private class GainSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
			OpticalDataAcquisitionConfigurationTable table = getTable();

			int gainIndexSelection = gainSelectionCombo.getSelectionIndex();
			// Listeners stay attached here, so these setText calls raise modify events on the
			// per-gain fields.
			gainConfigurationText.setText(String.format("%02d", table.getGainConfiguration(gainIndexSelection)));
			dataAcquisitionPulseText.setText(String.format("%02d", table.getDataAcquisitionNumPulses(gainIndexSelection)));
			dataAcquisitionPulseText.setText(String.valueOf(table.getDataAcquisitionNumPulses(gainIndexSelection)));
		}
	}

	/**
	 * Writes into the slot of the gain selected in the combo at the time of the edit, so typing
	 * "3" while gain "B" is selected stores 3 for index 1.
	 */
	private class GainConfigurationListener extends IntegerValueListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent e) {
			// The index is read before the empty check, but it is used only after the check
			// passes.
			int gainIndexSelection = gainSelectionCombo.getSelectionIndex();
			String modifiedText = gainConfigurationText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setGainConfiguration(Integer.parseInt(modifiedText), gainIndexSelection);
			updateOtherModules();
		}
	}

	/**
	 * Stores the pulse count for the currently selected gain index, the same way the configuration
	 * listener stores its value.
	 */
	private class DataAcquisitionPulseListener extends IntegerValueListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent e) {
			int gainIndexSelection = gainSelectionCombo.getSelectionIndex();
			String modifiedText = dataAcquisitionPulseText.getText();
			if (modifiedText.isEmpty()) {
				return;
			}
			getTable().setDataAcquisitionNumPulses(Integer.parseInt(modifiedText), gainIndexSelection);
			updateOtherModules();
		}
	}

	/**
	 * Mirrors attachListeners one for one; a field added to one method must be added to the other,
	 * or populate would leave it attached or unregister it for good.
	 */
	private void removeListeners() {
		ledDacText.removeVerifyListener(ledDACListener);
		ledDacText.removeModifyListener(ledDACListener);
		slowSettlingTimeText.removeModifyListener(slowSettlingTimeListener);
		slowReadTimeText.removeModifyListener(slowReadTimeListener);
		slowAdcOdrSettingText.removeModifyListener(slowAdcOdrSettingListener);
		fastSettlingTimeText.removeModifyListener(fastSettlingTimeListener);
		fastReadTimeText.removeModifyListener(fastReadTimeListener);
		fastAdcOdrSettingText.removeModifyListener(fastAdcOdrSettingListener);
		gainSearchFlagsText.removeModifyListener(gainSeachFlagsListener);
		gainSearchSampleNumText.removeModifyListener(gainSeachSampleNumberListener);
		gainConfigurationText.removeModifyListener(gainConfigurationListener);
		dataAcquisitionPulseText.removeModifyListener(dataAcquisitionPulseListener);
	}

	/**
	 * Passes this module to the instrument model, which updates the configurations associated with
	 * it.
	 */
	private void updateOtherModules() {
		instrument.updateAssociatedModuleConfigurations(module);
	}
}
