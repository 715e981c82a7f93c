/*
 * Builds one tab of a simulated-instrument dialog where the user picks an SL3-family logger model
 * with radio buttons, sees that model's channel checkboxes ticked, and picks a sampling option
 * from a combo. fillTab must run first, because it creates every widget and then calls initialize
 * to set the default model. After that, the selection listeners keep the `selection` label, the
 * checkboxes, the option list and the dialog message in step. getDescription turns the chosen
 * model label and combo text into an L2Description. It uses the model's fixed channel list as a
 * single module and adds a sampling feature.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.SL3Description;
import com.jalrivio.ruskin.simulator.description.SL3DuetDescription;
import com.jalrivio.ruskin.simulator.description.SL3SoloDescription;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Widget fields stay null until fillTab runs, so every method that touches a button or the combo
 * depends on that call having happened.
 */
public class Sl3SimulationTab implements IL2SimulationTab {

	/**
	 * All eleven model radio buttons share this listener. It maps whichever radio is now selected
	 * to its channel checkboxes and its label.
	 */
	public class ModelSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Events can arrive after the tab's composite is disposed, when its buttons can no
			// longer be touched.
			if (tabComp.isDisposed()) return;
			// Unticking every channel first means checkboxes from the previous model never linger;
			// each branch then ticks only its own. SWT also sends a selection event to the radio
			// losing its selection, so this handler may run twice per click. Because it reads the
			// buttons' current state rather than the event source, both runs reach the same
			// result.
			deselectAllChannels();
			if (soloTButton.getSelection()) {
				temperatureButton.setSelection(true);
				selection = RBRSOLO3_T;
			} else if (soloDButton.getSelection()) {
				pressureGeneralButton.setSelection(true);
				selection = RBRSOLO3_D;
			} else if (soloDOButton.getSelection()) {
				dissolvedO2OxyguardButton.setSelection(true);
				selection = RBRSOLO3_DO;
			} else if (duetTDButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				selection = RBRDUET3_TD;
			} else if (soloTuButton.getSelection()) {
				turbidityButton.setSelection(true);
				selection = RBRSOLO3_TU;
			} else if (soloPARLicorButton.getSelection()) {
				parLicorButton.setSelection(true);
				selection = RBRSOLO3_PAR_LICOR;
			} else if (duetODOButton.getSelection()) {
				temperatureButton.setSelection(true);
				dissolvedO2RBRButton.setSelection(true);
				selection = RBRDUET3_TODO;
			} else if (duetODOFastButton.getSelection()) {
				temperatureButton.setSelection(true);
				dissolvedO2RBRButton.setSelection(true);
				selection = RBRDUET3_TODO_FAST;
			} else if (duetODOSlowButton.getSelection()) {
				temperatureButton.setSelection(true);
				dissolvedO2RBRButton.setSelection(true);
				selection = RBRDUET3_TODO_SLOW;
			} else if (soloRADButton.getSelection()) {
				radButton.setSelection(true);
				selection = RBRSOLO3_RAD;
			} else if (soloPARRbrButton.getSelection()) {
				parRbrButton.setSelection(true);
				selection = RBRSOLO3_PAR;
			}

			// The options are rebuilt before the message because the message reads the combo text.
			// They are rebuilt after `selection` and the pressure box are set, because
			// setUpFeatureControls reads both.
			setUpFeatureControls();
			setDialogMessage();
		}
	}

	/**
	 * A combo change only refreshes the title message; getDescription reads the combo text itself
	 * when called.
	 */
	public class SamplingOptionSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			setDialogMessage();
		}
	}

	/**
	 * Channel keys per model. getDescription copies each array into a new ArrayList, so the shared
	 * static arrays are never handed out or changed.
	 */
	private static final L2ChannelKeyEnum[] RBRsolo_D_Channels = { L2ChannelKeyEnum.PRESSURE_SL3_SOLO };
	private static final L2ChannelKeyEnum[] RBRsolo_T_Channels = { L2ChannelKeyEnum.TEMPERATURE_SL3 };
	private static final L2ChannelKeyEnum[] RBRsolo_DO_Channels = { L2ChannelKeyEnum.DISSOLVED_O2_SL3 };
	private static final L2ChannelKeyEnum[] RBRduet_TD_Channels = { L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260, L2ChannelKeyEnum.PRESSURE_SL3_DUET };
	private static final L2ChannelKeyEnum[] RBRsolo_Tu_Channels = { L2ChannelKeyEnum.TURBIDITY_SOLO2_SEAPOINT };
	private static final L2ChannelKeyEnum[] RBRsolo_Par_Channels = { L2ChannelKeyEnum.PAR_LICOR_SOLO2 };
	private static final L2ChannelKeyEnum[] RBRsolo_Par_RBR_Channels = { L2ChannelKeyEnum.PAR_SL3 };
	private static final L2ChannelKeyEnum[] RBRsolo_RAD_Channels = { L2ChannelKeyEnum.IRRADIANCE_RADIOMETER_SL3 };
	/**
	 * The three T.ODO lists share their temperature and saturation keys and differ only in the
	 * first, concentration key.
	 */
	private static final L2ChannelKeyEnum[] RBRduet_TODO_Channels = { L2ChannelKeyEnum.DISSOLVED_O2_SL3_ODO_CORR_CONC, L2ChannelKeyEnum.TEMPERATURE_SL3_ODO, L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION };
	private static final L2ChannelKeyEnum[] RBRduet_TODO_FAST_Channels = { L2ChannelKeyEnum.DISSOLVED_O2_SL3_ODO_CORR_CONC_FAST, L2ChannelKeyEnum.TEMPERATURE_SL3_ODO, L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION };
	private static final L2ChannelKeyEnum[] RBRduet_TODO_SLOW_Channels = { L2ChannelKeyEnum.DISSOLVED_O2_SL3_ODO_CORR_CONC_SLOW, L2ChannelKeyEnum.TEMPERATURE_SL3_ODO, L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION };

	/**
	 * Model labels serve as radio button text, as the value of `selection` compared with equals,
	 * and as part of the title message. Editing one changes all three uses.
	 */
	private static final String RBRSOLO3_T = "RBRsolo³ T";
	private static final String RBRSOLO3_D = "RBRsolo³ D";
	private static final String RBRSOLO3_DO = "RBRsolo³ DO";
	private static final String RBRDUET3_TD = "RBRduet³ T.D";
	private static final String RBRSOLO3_TU = "RBRsolo³ Tu";
	private static final String RBRSOLO3_PAR_LICOR = "RBRsolo³ PAR - Licor";
	private static final String RBRSOLO3_PAR = "RBRsolo³ PAR";
	private static final String RBRSOLO3_RAD = "RBRsolo³ rad";
	private static final String RBRDUET3_TODO = "RBRduet³ T.ODO";
	private static final String RBRDUET3_TODO_FAST = "RBRduet³ T.ODO|fast";
	private static final String RBRDUET3_TODO_SLOW = "RBRduet³ T.ODO|slow";

	private static final String TEMP = "Temperature";
	private static final String PRESS_GENERIC = "Pressure";
	private static final String DISOLVEDO2_OXYGUARD = "Dissolved O₂ - Oxyguard";
	private static final String TURBIDITY = "Turbidity";
	private static final String PAR_LICOR = "PAR - Licor";
	private static final String PAR_RBR = "PAR - RBR";
	private static final String DISOLVEDO2_ODO = "Dissolved O₂ - RBR";
	private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static final String RADIOMETER_RBR = "Irradiance - RBR";

	/**
	 * Option labels for the combo. Every entry except NORMAL is a SamplingFeature name, so
	 * getDescription can look the combo text up again with SamplingFeature.get.
	 */
	private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
	private static final String FAST8 = SamplingFeature.FAST8.getName();
	private static final String FAST16 = SamplingFeature.FAST16.getName();
	private static final String FAST32 = SamplingFeature.FAST32.getName();
	private static final String TIDE16 = SamplingFeature.TIDE16.getName();
	private static final String WAVE16 = SamplingFeature.WAVE16.getName();

	private static final String CHANNELS_GROUP_LABEL = Messages.CHANNELS;
	private static final String MODEL_GROUP_LABEL = Messages.Sl3SimulationTab_MODEL_GROUP_LABEL;

	private TabFolder folder;
	private TabItem tab;
	private Composite tabComp;
	/**
	 * Receives the title message from setDialogMessage.
	 */
	private final TitleAreaDialog dialog;
	private Button soloTButton, soloDOButton, soloDButton, duetTDButton, soloTuButton, soloPARLicorButton, soloPARRbrButton, soloRADButton;
	private Button duetODOButton, duetODOSlowButton, duetODOFastButton, temperatureButton, pressureGeneralButton, dissolvedO2OxyguardButton, turbidityButton;
	private Button parLicorButton, parRbrButton, radButton, dissolvedO2RBRButton;
	private Combo featureCombo;

	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();

	/**
	 * Label of the chosen model; null until initialize. The helpers that call selection.equals
	 * need initialize to have run. getDescription compares the other way round, so a null falls
	 * through to its solo T default.
	 */
	private String selection;

	public Sl3SimulationTab(TitleAreaDialog dialog, TabFolder folder) {
		this.folder = folder;
		this.dialog = dialog;
	}

	/**
	 * Fast options are withheld for the turbidity, T.ODO and PAR/radiometer models.
	 */
	private boolean allowFastOptions() {
		if (hasTurbidityChannel() || isTODOSensor() || isRadParSensor()) return false;
		return true;
	}

	/**
	 * Tide and wave options are offered only while the pressure checkbox is ticked.
	 */
	boolean allowTideAndWaveOptions() {
		return hasPressureChannel();
	}

	/**
	 * getDescription takes channels from the model's array, not from these boxes. Only the
	 * pressure box is read back, by hasPressureChannel.
	 */
	private void createChannelGroup(Composite composite) {
		Group group = GroupFactory.getGroup(composite, 1, CHANNELS_GROUP_LABEL);
		temperatureButton = ButtonFactory.getCheckButton(group, TEMP, false, false, group.getFont());
		pressureGeneralButton = ButtonFactory.getCheckButton(group, PRESS_GENERIC, false, false, group.getFont());
		dissolvedO2OxyguardButton = ButtonFactory.getCheckButton(group, DISOLVEDO2_OXYGUARD, false, false, group.getFont());
		dissolvedO2RBRButton = ButtonFactory.getCheckButton(group, DISOLVEDO2_ODO, false, false, group.getFont());
		turbidityButton = ButtonFactory.getCheckButton(group, TURBIDITY, false, false, group.getFont());
		parLicorButton = ButtonFactory.getCheckButton(group, PAR_LICOR, false, false, group.getFont());
		parRbrButton = ButtonFactory.getCheckButton(group, PAR_RBR, false, false, group.getFont());
		radButton = ButtonFactory.getCheckButton(group, RADIOMETER_RBR, false, false, group.getFont());
	}

	private void createModelSelectionGroup(Composite parent) {
		Group loggerTypeGroup = GroupFactory.getGroup(parent, 1, MODEL_GROUP_LABEL);
		soloTButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRSOLO3_T, modelSelectionListener);
		soloDButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRSOLO3_D, modelSelectionListener);
		soloDOButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRSOLO3_DO, modelSelectionListener);
		duetTDButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRDUET3_TD, modelSelectionListener);
		soloTuButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRSOLO3_TU, modelSelectionListener);
		soloPARLicorButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRSOLO3_PAR_LICOR, modelSelectionListener);
		soloPARRbrButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRSOLO3_PAR, modelSelectionListener);
		soloRADButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRSOLO3_RAD, modelSelectionListener);
		duetODOButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRDUET3_TODO, modelSelectionListener);
		duetODOFastButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRDUET3_TODO_FAST, modelSelectionListener);
		duetODOSlowButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRDUET3_TODO_SLOW, modelSelectionListener);
	}

	/**
	 * The combo is read-only, so its text is one of the items setUpFeatureControls adds.
	 */
	private void createOptions(Composite parent) {
		Group group = GroupFactory.getGroup(parent, 1, OPTIONS);
		featureCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		featureCombo.addSelectionListener(samplingOptionSelectionListener);
	}

	/**
	 * Lays the three groups out in a two-column composite, in the order model, channels, options.
	 */
	private void createTabContent() {
		Composite composite = RBRComposite.getColumned(tabComp, 2);
		createModelSelectionGroup(composite);
		createChannelGroup(composite);
		createOptions(composite);
	}

	public void deselectAllChannels() {
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
		dissolvedO2OxyguardButton.setSelection(false);
		turbidityButton.setSelection(false);
		parLicorButton.setSelection(false);
		dissolvedO2RBRButton.setSelection(false);
		radButton.setSelection(false);
		parRbrButton.setSelection(false);
	}

	@Override
	public void fillTab() {
		tabComp = RBRComposite.get(folder);
		tab = RBRTabItem.get(folder, Messages.ConfigureSimulatedInstrumentAction_SOLO, tabComp);
		createTabContent();
		initialize();
	}

	/**
	 * Each branch wraps the model's channels as the only module. Solo models get an
	 * SL3SoloDescription and duets get an SL3DuetDescription. Turbidity also gets a user period
	 * limit of 10000, no sub-second rates and a logging period of 10000. The PAR-RBR and
	 * radiometer models get the radiometer firmware type, matching getVintage.
	 */
	@Override
	public L2Description getDescription() {
		List<List<L2ChannelKeyEnum>> modules = new ArrayList<List<L2ChannelKeyEnum>>();
		SL3Description description = null;
		if (RBRSOLO3_T.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRsolo_T_Channels)));
			description = new SL3SoloDescription(modules);
		} else if (RBRSOLO3_D.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRsolo_D_Channels)));
			description = new SL3SoloDescription(modules);
		} else if (RBRSOLO3_DO.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRsolo_DO_Channels)));
			description = new SL3SoloDescription(modules);
		} else if (RBRDUET3_TD.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRduet_TD_Channels)));
			description = new SL3DuetDescription(modules);
		} else if (RBRSOLO3_TU.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRsolo_Tu_Channels)));
			description = new SL3SoloDescription(modules);
			description.setUserPeriodLimit(10000);
			description.setSupportedSamplingRates(new SubSecondPeriod[] {});
			description.setLoggingSamplingPeriod(10000L);
		} else if (RBRSOLO3_PAR_LICOR.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRsolo_Par_Channels)));
			description = new SL3SoloDescription(modules);
		} else if (RBRSOLO3_PAR.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRsolo_Par_RBR_Channels)));
			description = new SL3SoloDescription(modules);
			description.setFirmwareType(FirmwareType.SL3_WB_RADIOMETER);
		} else if (RBRSOLO3_RAD.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRsolo_RAD_Channels)));
			description = new SL3SoloDescription(modules);
			description.setFirmwareType(FirmwareType.SL3_WB_RADIOMETER);
		} else if (RBRDUET3_TODO.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRduet_TODO_Channels)));
			description = new SL3DuetDescription(modules);
		} else if (RBRDUET3_TODO_FAST.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRduet_TODO_FAST_Channels)));
			description = new SL3DuetDescription(modules);
		} else if (RBRDUET3_TODO_SLOW.equals(selection)) {
			modules.add(new ArrayList<>(Arrays.asList(RBRduet_TODO_SLOW_Channels)));
			description = new SL3DuetDescription(modules);
		} else {
			modules.add(new ArrayList<>(Arrays.asList(RBRsolo_T_Channels)));
			description = new SL3SoloDescription(modules);
		}
		// An explicit tide, wave or fast choice wins. Otherwise PAR-RBR and radiometer models get
		// FAST16, turbidity gets no feature, and every other model gets NONE2. For example, solo
		// PAR-RBR is offered only NORMAL, since fast is barred and there is no pressure box. If
		// that label's lookup is none of tide, wave or fast, the model ends with FAST16.
		SamplingFeature feature = SamplingFeature.get(featureCombo.getText());
		if (feature.isTide()) {
			description.addTideFeature(feature);
		} else if (feature.isWave()) {
			description.addWaveFeature(feature);
		} else if (feature.isFast()) {
			description.addFastFeature(feature);
		} else if (isRadParSensor()) {
			description.addFastFeature(SamplingFeature.FAST16);
		} else if (!hasTurbidityChannel()) {
			description.addFastFeature(SamplingFeature.NONE2);
		}
		return description;
	}

	/**
	 * Returns an empty string for the normal option so the title has no suffix. Any other label is
	 * appended straight after the model name with no separator.
	 */
	private String getFeatureLabel() {
		String featureText = featureCombo.getText();
		if (featureText.equalsIgnoreCase(NORMAL)) return "";
		return featureText;
	}

	@Override
	public TabItem getTabItem() {
		return tab;
	}

	@Override
	public String getTitleMessage() {
		// Joins vintage, model label and option label; for solo D on normal it gives the SL3
		// vintage, " - ", then "RBRsolo³ D".
		return String.format("%s - %s%s", getVintage(), selection, getFeatureLabel());
	}

	/**
	 * The vintage follows the firmware type: T.ODO models use the Winbond serial type, PAR-RBR and
	 * radiometer models use the radiometer type, and all others use plain SL3.
	 */
	private String getVintage() {
		if (isTODOSensor()) return FirmwareType.SL3_WINBONDMEMORY_SERIAL.getVintage(null);
		if (isRadParSensor()) return FirmwareType.SL3_WB_RADIOMETER.getVintage(null);
		return FirmwareType.SL3.getVintage(null);
	}

	private boolean hasPressureChannel() {
		return pressureGeneralButton.getSelection();
	}

	/**
	 * Decided from the model label, not from the turbidity checkbox.
	 */
	private boolean hasTurbidityChannel() {
		return selection.equals(RBRSOLO3_TU);
	}

	/**
	 * Setting a radio in code sends no SWT selection event, so this method sets `selection` and
	 * the default tick itself. It then calls the same two refresh steps the listener would.
	 * `selection` must be set before setUpFeatureControls, which dereferences it.
	 */
	private void initialize() {
		selection = RBRSOLO3_T;
		temperatureButton.setSelection(true);
		temperatureButton.setFocus();
		soloTButton.setSelection(true);
		setUpFeatureControls();
		setDialogMessage();
	}

	private boolean isRadParSensor() {
		if (!selection.equals(RBRSOLO3_PAR) && !selection.equals(RBRSOLO3_RAD)) return false;
		return true;
	}

	@Override
	public boolean isSelected() {
		// True only when this tab's item is the folder's currently selected item.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	private boolean isTODOSensor() {
		if (!selection.equals(RBRDUET3_TODO) && !selection.equals(RBRDUET3_TODO_FAST) && !selection.equals(RBRDUET3_TODO_SLOW)) return false;
		return true;
	}

	private void setDialogMessage() {
		// The message is only updated while this tab is showing, so another tab's message is not
		// overwritten.
		if (!isSelected()) return;
		dialog.setMessage(getTitleMessage());
	}

	/**
	 * Rebuilds the option list for the current model and keeps the previous choice if it is still
	 * offered. Otherwise it falls back to index 0, NORMAL. For example, with solo D on TIDE16,
	 * switching to solo T unticks pressure, so TIDE16 is absent and NORMAL is chosen. The combo is
	 * disabled when NORMAL is the only item, as for turbidity.
	 */
	public void setUpFeatureControls() {
		String currentSelection = null;
		// On the first call nothing is selected yet, so no earlier choice is carried over.
		if (featureCombo.getSelectionIndex() != -1) {
			currentSelection = featureCombo.getText();
		}
		featureCombo.removeAll();
		featureCombo.add(NORMAL);
		if (allowFastOptions()) {
			featureCombo.add(FAST8);
			featureCombo.add(FAST16);
			featureCombo.add(FAST32);
		}
		if (allowTideAndWaveOptions()) {
			featureCombo.add(TIDE16);
			featureCombo.add(WAVE16);
		}
		if (currentSelection == null || featureCombo.indexOf(currentSelection) == -1) {
			featureCombo.select(0);
		} else {
			featureCombo.select(featureCombo.indexOf(currentSelection));
		}
		featureCombo.setEnabled(featureCombo.getItemCount() > 1);
	}
}
