/*
 * Lets the user pick one simulated sensor model from a radio group, shows which channels that
 * model provides as check boxes, and offers a sampling-option combo whose entries depend on the
 * model. fillTab must run first: it builds the widgets, and initialize then sets the default
 * model, so most methods here read a selection that is null before that. A model click goes
 * through ModelSelectionListener, which re-ticks channel boxes, stores the model label in
 * selection, rebuilds the combo and refreshes the dialog message. getDescription later turns
 * selection and the combo text into an L2Description, choosing its class, channel list, power
 * scheme and sampling feature.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.L2D_Optode;
import com.jalrivio.ruskin.simulator.description.SL3Description;
import com.jalrivio.ruskin.simulator.description.Sen3Description;
import com.jalrivio.ruskin.simulator.description.TridenteDescription;
import com.jalrivio.ruskin.simulator.gen4.description.OpHDescription;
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

public class Sen3SimulationTab implements IL2SimulationTab {
	/**
	 * These model labels are both the radio button text and the exact strings that selection
	 * holds. The predicate methods, getModules, getTodoModules, getPowerScheme and the dialog
	 * message all compare against or show them, so changing one label changes both what is
	 * displayed and what matches.
	 */
	private static final String RBRCODA_TODO = "RBRcoda³ T.ODO";          //$NON-NLS-1$
	private static final String RBRCODA_TODO_FAST = "RBRcoda³ T.ODO|fast";          //$NON-NLS-1$
	private static final String RBRCODA_TODO_SLOW = "RBRcoda³ T.ODO|slow";          //$NON-NLS-1$
	private static final String RBRCODA3_T = "RBRcoda³ T";          //$NON-NLS-1$
	private static final String RBRCODA3_D = "RBRcoda³ D";          //$NON-NLS-1$
	private static final String RBRCODA3_DO = "RBRcoda³ DO";          //$NON-NLS-1$
	private static final String RBRCODA3_TD = "RBRcoda³ T.D";          //$NON-NLS-1$
	private static final String RBRCODA3_PAR_LICOR = "RBRcoda³ PAR - Licor";          //$NON-NLS-1$
	private static final String RBRCODA3_PAR = "RBRcoda³ PAR";          //$NON-NLS-1$
	private static final String RBRCODA3_RAD = "RBRcoda³ rad";          //$NON-NLS-1$
	private static final String RBRTRIDENTE_BACKSCATTER = "RBRtridente bb.chl-a.fDOM";          //$NON-NLS-1$
	private static final String RBRTRIDENTE_TURBIDITY = "RBRtridente chl-a.fDOM.Tu";          //$NON-NLS-1$
	private static final String RBR_CODA_CHLA = "RBRcoda chl-a";          //$NON-NLS-1$
	private static final String RBR_CODA_TU = "RBRcoda Tu";          //$NON-NLS-1$
	private static final String RBR_CODA_OPH = "RBRcoda OpH";          //$NON-NLS-1$
	private static final String RBR_QUADRANTE = "RBRquadrante rad.rad.rad.PAR";          //$NON-NLS-1$
	
	/**
	 * Attached to every model radio button. SWT sends a selection event both to the radio button
	 * losing selection and to the one gaining it, so this runs twice per click. It checks which
	 * button is selected rather than which one sent the event, so both runs give the same result.
	 */
	public class ModelSelectionListener  extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Events can still arrive after the tab's composite is gone, and touching disposed
			// widgets would throw.
			if (tabComp.isDisposed())
				return;
			// Clearing first means only the boxes ticked below stay ticked, so switching model
			// never leaves the previous model's channels shown. If no radio button is selected,
			// the boxes stay clear and selection keeps its old value.
			deselectAllChannels();
			
			if(codaODOButton.getSelection()){
				// Automatically select the Temperature and Dissolved Oxygen by default. 
				temperatureButton.setSelection(true);
				dissolvedO2RBRButton.setSelection(true);
				selection = RBRCODA_TODO;

			}
			else if(codaODOFastButton.getSelection()){
				// Automatically select the Temperature and Dissolved Oxygen by default. 
				temperatureButton.setSelection(true);
				dissolvedO2RBRButton.setSelection(true);
				selection = RBRCODA_TODO_FAST;

			}
			else if(codaODOSlowButton.getSelection()){
				// Automatically select the Temperature and Dissolved Oxygen by default. 
				temperatureButton.setSelection(true);
				dissolvedO2RBRButton.setSelection(true);
				selection = RBRCODA_TODO_SLOW;

			}
			else if (codaTButton.getSelection()) {
				// Automatically select the Temperature channel by default. 
				temperatureButton.setSelection(true);
				selection = RBRCODA3_T;

			} 
			else if (codaDButton.getSelection()) {
				// Automatically select the Pressure channel by default. 
				pressureGeneralButton.setSelection(true);
				selection = RBRCODA3_D;

			} 
			else if(codaDOButton.getSelection()){
				// Automatically select the Dissolved Oxygen channel by default. 
				dissolvedO2OxyguardButton.setSelection(true);
				selection = RBRCODA3_DO;

			}
			else if (codaTDButton.getSelection()) {
				// Automatically select the Temperature and Pressure channels by default. 
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				selection = RBRCODA3_TD;

			}else if (codaParLicorButton.getSelection()) {
				// Automatically select the PAR LiCor channel by default. 
				parLicorButton.setSelection(true);
				selection = RBRCODA3_PAR_LICOR;

			}else if (codaRadButton.getSelection()) {
				// Automatically select the Radiometer channel by default. 
				radButton.setSelection(true);
				selection = RBRCODA3_RAD;

			}else if (codaParRbrButton.getSelection()) {
				// Automatically select the PAR RBR channel by default. 
				parRbrButton.setSelection(true);
				selection = RBRCODA3_PAR;

			}else if (codaTridenteBackscatterButton.getSelection()) {
				// Automatically select the tridente backscatter channels by default. 
				backscatterButton.setSelection(true);
				chlorophyllButton.setSelection(true);
				fdomButton.setSelection(true);
				selection = RBRTRIDENTE_BACKSCATTER;

			}else if (codaTridenteTurbidityButton.getSelection()) {
				// Automatically select the tridente turbidity channel by default. 
				turbidityButton.setSelection(true);
				chlorophyllButton.setSelection(true);
				fdomButton.setSelection(true);
				selection=RBRTRIDENTE_TURBIDITY;

			} else if (codaChlaButton.getSelection()) {
				chlorophyllButton.setSelection(true);
				selection = RBR_CODA_CHLA;

			} else if (codaTuButton.getSelection()) {
				turbidityButton.setSelection(true);
				selection = RBR_CODA_TU;

			} else if (codaOpHButton.getSelection()) {
				phButton.setSelection(true);
				temperatureButton.setSelection(true);
				selection = RBR_CODA_OPH;

			}else if(quadRadButton.getSelection()){
				// Automatically select the Radiometer and PAR channels by default. 
				radButton.setSelection(true);
				parRbrButton.setSelection(true);
				selection = RBR_QUADRANTE;

			}


			// Must come after selection is assigned, because allowFastOptions and
			// hasPressureChannel read it to decide which combo entries to offer.
			setUpFeatureControls();
			setDialogMessage();
		}
	}

	/**
	 * Only refreshes the dialog message, because the message ends with the chosen sampling option.
	 */
	public class SamplingOptionSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			setDialogMessage();
		}
	}

	/**
	 * Each array is the fixed channel list of one model, and getModules wraps the chosen one as a
	 * single module. The check boxes play no part here: getDescription takes channels only from
	 * these arrays, keyed by selection.
	 */
	private static final L2ChannelKeyEnum RBRcoda_T_Channels[] = {L2ChannelKeyEnum.TEMPERATURE_SL3};
	private static final L2ChannelKeyEnum RBRcoda_D_Channels[] = {L2ChannelKeyEnum.PRESSURE_SL3_SOLO};	
	private static final L2ChannelKeyEnum RBRcoda_DO_Channels[] = {L2ChannelKeyEnum.DISSOLVED_O2_SL3};
	private static final L2ChannelKeyEnum RBRcoda_TD_Channels[] = {L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260, L2ChannelKeyEnum.PRESSURE_SL3_DUET};
	private static final L2ChannelKeyEnum RBRcoda_PAR_LICOR_Channels[] = {L2ChannelKeyEnum.PAR_LICOR_SOLO2};	
	private static final L2ChannelKeyEnum RBRcoda_PAR_RBR_Channels[] = {L2ChannelKeyEnum.PAR_SL3};	
	private static final L2ChannelKeyEnum RBRcoda_RAD_Channels[] = {L2ChannelKeyEnum.IRRADIANCE_RADIOMETER_SL3};
	/**
	 * Arrays.asList keeps repeated keys, so this list yields four keys, three of them the same
	 * irradiance key. The chl-a and Tu lists below likewise each hold one key twice.
	 */
	private static final L2ChannelKeyEnum RBRquadrante_Channels[] = {L2ChannelKeyEnum.IRRADIANCE_QUADRANTE, L2ChannelKeyEnum.IRRADIANCE_QUADRANTE, L2ChannelKeyEnum.IRRADIANCE_QUADRANTE, L2ChannelKeyEnum.PAR_QUADRANTE};
	private static final L2ChannelKeyEnum RBRTridente_Backscatter_Channels[] = {L2ChannelKeyEnum.TRIDENTE_BACKSCATTER_UNIT_M_PER_ST, L2ChannelKeyEnum.TRIDENTE_CHLOROPHYLL_DERI_PULSE3, L2ChannelKeyEnum.TRIDENTE_FDOM};
	private static final L2ChannelKeyEnum RBRTridente_Turbidity_Channels[] = {L2ChannelKeyEnum.TRIDENTE_CHLOROPHYLL_DERI_PULSE2, L2ChannelKeyEnum.TRIDENTE_FDOM, L2ChannelKeyEnum.TRIDENTE_TURBIDITY_S};
	private static final L2ChannelKeyEnum RBRcoda_Chla_Channels[] = {L2ChannelKeyEnum.CODA_CHLA_CHLOROPHYLL, L2ChannelKeyEnum.OPTICAL_REFERENCE_CODA, L2ChannelKeyEnum.OPTICAL_SIGNAL_CODA, L2ChannelKeyEnum.CORRECTED_OPTICAL_SIGNAL_CODA, L2ChannelKeyEnum.CORRECTED_OPTICAL_SIGNAL_CODA, L2ChannelKeyEnum.THERMISTOR_CODA};
	private static final L2ChannelKeyEnum RBRcoda_Tu_Channels[] = {L2ChannelKeyEnum.TURBIDITY_S_CODA_TU, L2ChannelKeyEnum.TURBIDITY_R_CODA_TU, L2ChannelKeyEnum.OPTICAL_REFERENCE_CODA, L2ChannelKeyEnum.OPTICAL_SIGNAL_CODA, L2ChannelKeyEnum.CORRECTED_OPTICAL_SIGNAL_CODA, L2ChannelKeyEnum.CORRECTED_OPTICAL_SIGNAL_CODA, L2ChannelKeyEnum.THERMISTOR_CODA};
	/**
	 * The three T.ODO lists share their first five keys and differ only in the last four, which
	 * use the plain, FAST or SLOW variants of the foil and reference keys; getTodoModules picks
	 * among them by selection.
	 */
	private static final L2ChannelKeyEnum RBRcoda_Todo_Channels[] = {L2ChannelKeyEnum.TEMPERATURE_OPTICAL_DO, L2ChannelKeyEnum.DO2_RBR_ODO_COMP_CONC, L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION, L2ChannelKeyEnum.DO2_RBR_ODO_UNCOMP_CONC_POLY, L2ChannelKeyEnum.ODO_FOIL_PHASE_CORR, L2ChannelKeyEnum.ODO_FOIL_AMPLITUDE, L2ChannelKeyEnum.ODO_FOIL_PHASE_UNCOR, L2ChannelKeyEnum.ODO_REFERENCE_AMPLITUDE, L2ChannelKeyEnum.ODO_REFERENCE_PHASE};
	private static final L2ChannelKeyEnum RBRcoda_Todo_Fast_Channels[] = {L2ChannelKeyEnum.TEMPERATURE_OPTICAL_DO, L2ChannelKeyEnum.DO2_RBR_ODO_COMP_CONC, L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION, L2ChannelKeyEnum.DO2_RBR_ODO_UNCOMP_CONC_POLY, L2ChannelKeyEnum.ODO_FOIL_PHASE_CORR, L2ChannelKeyEnum.ODO_FOIL_AMPLITUDE_FAST, L2ChannelKeyEnum.ODO_FOIL_PHASE_UNCOR_FAST,  L2ChannelKeyEnum.ODO_REFERENCE_AMPLITUDE_FAST, L2ChannelKeyEnum.ODO_REFERENCE_PHASE_FAST};
	private static final L2ChannelKeyEnum RBRcoda_Todo_Slow_Channels[] = {L2ChannelKeyEnum.TEMPERATURE_OPTICAL_DO, L2ChannelKeyEnum.DO2_RBR_ODO_COMP_CONC, L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION, L2ChannelKeyEnum.DO2_RBR_ODO_UNCOMP_CONC_POLY, L2ChannelKeyEnum.ODO_FOIL_PHASE_CORR, L2ChannelKeyEnum.ODO_FOIL_AMPLITUDE_SLOW, L2ChannelKeyEnum.ODO_FOIL_PHASE_UNCOR_SLOW,  L2ChannelKeyEnum.ODO_REFERENCE_AMPLITUDE_SLOW, L2ChannelKeyEnum.ODO_REFERENCE_PHASE_SLOW};

	private static final String TAB_HEADING = Messages.ConfigureSimulatedInstrumentAction_SENSORS;
	
	private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;

	private static final String TEMP = "Temperature"; //$NON-NLS-1$
	private static final String PRESS_GENERIC = "Pressure"; //$NON-NLS-1$

	private static final String DISOLVEDO2_OXYGUARD = "Dissolved O₂ - Oxyguard"; //$NON-NLS-1$
	private static final String DISOLVEDO2_RBR = "Dissolved O₂ - RBR"; //$NON-NLS-1$
	
	private static final String TURBIDITY = "Turbidity"; //$NON-NLS-1$
	private static final String BACKSCATTER = "Backscatter"; //$NON-NLS-1$
	private static final String CHLOROPHYLL = "Chlorophyll"; //$NON-NLS-1$
	private static final String FDOM = "fDOM"; //$NON-NLS-1$

	private static final String PH = "pH"; //$NON-NLS-1$

	private static final String PAR_LICOR = "PAR - Licor"; //$NON-NLS-1$
	private static final String PAR_RBR = "PAR - RBR"; //$NON-NLS-1$
	private static final String RADIOMETER_RBR = "Irradiance - RBR"; //$NON-NLS-1$
	
	/**
	 * Always the first combo entry. getFeatureLabel maps it to an empty string, so the dialog
	 * message gets no suffix for normal sampling.
	 */
	private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
	private static final String FAST8 = SamplingFeature.FAST8.getName();
	private static final String FAST16 = SamplingFeature.FAST16.getName();
	private static final String FAST32 = SamplingFeature.FAST32.getName();
	private static final String TIDE16 = SamplingFeature.TIDE16.getName();
	
	private static final String CHANNELS_GROUP_LABEL = Messages.CHANNELS;
	private static final String MODEL_GROUP_LABEL = Messages.Sl3SimulationTab_MODEL_GROUP_LABEL;

	private static final int DEFAULT_VALID_HARDWARE_ID = -1;

	private TabFolder folder;
	private TabItem tab;
	private Composite tabComp;
	/**
	 * Receives the text built by getTitleMessage, but only while this tab is the selected one.
	 */
	private final TitleAreaDialog dialog;

	// Private Data Members...
	private Button codaODOButton;
	private Button codaODOFastButton;
	private Button codaODOSlowButton;
	private Button codaTButton;
	private Button codaDOButton;
	private Button codaDButton;
	private Button codaTDButton;
	private Button codaParLicorButton;
	private Button codaParRbrButton;
	private Button codaRadButton;
	private Button codaTridenteBackscatterButton;
	private Button codaTridenteTurbidityButton;
	private Button codaChlaButton;
	private Button codaTuButton;
	private Button codaOpHButton;
	private Button quadRadButton;


	private Button temperatureButton;
	private Button pressureGeneralButton;
	private Button dissolvedO2OxyguardButton;
	private Button dissolvedO2RBRButton;
	private Button turbidityButton;
	private Button parLicorButton;
	private Button parRbrButton;
	private Button radButton;
	private Button backscatterButton;
	private Button fdomButton;
	private Button chlorophyllButton;
	private Button phButton;

	private Combo featureCombo;

	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();
	/**
	 * Label of the current model, one of the constants above. It is null until initialize runs,
	 * and the predicates call selection.equals, so they throw if used before fillTab.
	 */
	private String selection;

	/**
	 * Only stores its arguments; no widgets exist until fillTab.
	 */
	public Sen3SimulationTab(final TitleAreaDialog dialog, final TabFolder folder) {
		this.folder = folder;
		this.dialog = dialog;
	}

	/**
	 * FAST8/16/32 are offered only when the model falls into none of the T.ODO, RBR rad/PAR,
	 * optical or OpH groups. That leaves RBRcoda³ T, D, DO, T.D and PAR - Licor.
	 */
	private boolean allowFastOptions() {
		if (isTODOSensor() || isRadParSensor() || isOpticalSensor() || isCodaOpH()) return false;
		return true;
	}
	
	/**
	 * The Licor PAR model is not included, so it keeps the fast options and gets no forced FAST16
	 * in getDescription.
	 */
	private boolean isRadParSensor() {
		if(selection.equals(RBRCODA3_PAR) || selection.equals(RBRCODA3_RAD)){
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Covers both tridente models, coda Tu, coda chl-a, quadrante and OpH. getDescription returns
	 * for OpH before reaching this check, so the OpH clause matters only to allowFastOptions.
	 */
	private boolean isOpticalSensor() {
		if(selection.equals(RBRTRIDENTE_BACKSCATTER) || selection.equals(RBRTRIDENTE_TURBIDITY) || selection.equals(RBR_CODA_TU) || selection.equals(RBR_QUADRANTE) || selection.equals(RBR_CODA_CHLA) || isCodaOpH()){
			return true;
		} else {
			return false;
		}
	}

	private boolean isCodaTu() {
		return selection.equals(RBR_CODA_TU);
	}

	private boolean isCodaChla() {
		return selection.equals(RBR_CODA_CHLA);
	}

	private boolean isCodaOpH() {
		return selection.equals(RBR_CODA_OPH);
	}

	/**
	 * All three T.ODO variants are routed to L2D_Optode by getDescription, and none of them is
	 * offered fast options.
	 */
	private boolean isTODOSensor() {
		if(selection.equals(RBRCODA_TODO) || selection.equals(RBRCODA_TODO_FAST) || selection.equals(RBRCODA_TODO_SLOW)){
			return true;
		}
		else{
			return false;
		}
	}
	
	private boolean isTridente() {
		if(selection.equals(RBRTRIDENTE_BACKSCATTER) || selection.equals(RBRTRIDENTE_TURBIDITY)) {
			return true;
		} else {
			return false;
		}
	}		
	
	private boolean isQuadrante() {
		return selection.equals(RBR_QUADRANTE);
	}	

	/**
	 * The twelve boxes only show the default channels of the chosen model. getDescription never
	 * reads them.
	 */
	private void createChannelGroup(final Composite composite) {
		final Group group = GroupFactory.getGroup(composite, 1, CHANNELS_GROUP_LABEL);
		
		temperatureButton = ButtonFactory.getCheckButton(group, TEMP, false, false, group.getFont());
		pressureGeneralButton = ButtonFactory.getCheckButton(group, PRESS_GENERIC, false, false, group.getFont());
		backscatterButton = ButtonFactory.getCheckButton(group, BACKSCATTER, false, false, group.getFont());
		chlorophyllButton = ButtonFactory.getCheckButton(group, CHLOROPHYLL, false, false, group.getFont());
		dissolvedO2OxyguardButton = ButtonFactory.getCheckButton(group, DISOLVEDO2_OXYGUARD, false, false, group.getFont());
		dissolvedO2RBRButton =ButtonFactory.getCheckButton(group, DISOLVEDO2_RBR, false, false, group.getFont());
		fdomButton = ButtonFactory.getCheckButton(group, FDOM, false, false, group.getFont());
		parLicorButton = ButtonFactory.getCheckButton(group, PAR_LICOR, false, false, group.getFont());
		parRbrButton = ButtonFactory.getCheckButton(group, PAR_RBR, false, false, group.getFont());
		radButton  = ButtonFactory.getCheckButton(group, RADIOMETER_RBR, false, false, group.getFont());
		turbidityButton = ButtonFactory.getCheckButton(group, TURBIDITY, false, false, group.getFont());
		phButton = ButtonFactory.getCheckButton(group, PH, false, false, group.getFont());
	}
	
	/**
	 * Read-only, so its text is always one of the entries that setUpFeatureControls adds. It
	 * starts empty until initialize fills it.
	 */
	private void createOptions(final Composite parent) {
		final Group group = GroupFactory.getGroup(parent, 1, OPTIONS);
		featureCombo = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN);
		featureCombo.addSelectionListener(samplingOptionSelectionListener);
	}

	/**
	 * All three groups must exist before initialize runs, because it and the model listener touch
	 * the channel boxes and the combo.
	 */
	private void createTabContent() {
		Composite composite = RBRComposite.getColumned(tabComp, 2);
		createModelSelectionGroup(composite);
		createChannelGroup(composite);
		createOptions(composite);
	}

	/**
	 * Creation order sets only the display order. Since exactly one radio is selected, the order
	 * of tests in ModelSelectionListener makes no difference.
	 */
	private void createModelSelectionGroup(final Composite composite) {
		Group loggerTypeGroup = GroupFactory.getGroup(composite, 1, MODEL_GROUP_LABEL);
		
		codaTButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA3_T, modelSelectionListener);
		codaDButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA3_D, modelSelectionListener);
		codaDOButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA3_DO, modelSelectionListener);
		codaTDButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA3_TD, modelSelectionListener);
		codaParLicorButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA3_PAR_LICOR, modelSelectionListener);
		codaParRbrButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA3_PAR, modelSelectionListener);
		codaRadButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA3_RAD, modelSelectionListener);
		codaODOButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA_TODO, modelSelectionListener);
		codaODOFastButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA_TODO_FAST, modelSelectionListener);
		codaODOSlowButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRCODA_TODO_SLOW, modelSelectionListener);
		codaChlaButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBR_CODA_CHLA, modelSelectionListener);
		codaTuButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBR_CODA_TU, modelSelectionListener);
		codaOpHButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBR_CODA_OPH, modelSelectionListener);
		codaTridenteBackscatterButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRTRIDENTE_BACKSCATTER, modelSelectionListener);
		codaTridenteTurbidityButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBRTRIDENTE_TURBIDITY, modelSelectionListener);
		quadRadButton = ButtonFactory.getRadioButton(loggerTypeGroup, RBR_QUADRANTE, modelSelectionListener);
	}

	/**
	 * Unticks every one of the twelve channel boxes. The model listener calls it before ticking
	 * the new model's defaults.
	 */
	public void deselectAllChannels(){
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
		dissolvedO2OxyguardButton.setSelection(false);
		dissolvedO2RBRButton.setSelection(false);
		turbidityButton.setSelection(false);
		parLicorButton.setSelection(false);
		radButton.setSelection(false);
		parRbrButton.setSelection(false);
		backscatterButton.setSelection(false);
		chlorophyllButton.setSelection(false);
		fdomButton.setSelection(false);
		phButton.setSelection(false);
	}

	@Override
	public void fillTab() {
		// The composite must exist before the tab item and the content are built on it. initialize
		// comes last because it needs the buttons and the combo.
		tabComp = RBRComposite.get(folder);
		tab = RBRTabItem.get(folder, TAB_HEADING, tabComp);
		createTabContent();
		initialize();
		
	}

	@Override
	public L2Description getDescription() {
		if(isCodaOpH()){
			return new OpHDescription();
		} else if(isTODOSensor()){
			return new L2D_Optode(getTodoModules());
		} else {
			SL3Description sl3Dec;
			if(isTridente()){
				sl3Dec = new TridenteDescription(getModules());
			} else {
				sl3Dec = new Sen3Description(getModules());
			}
		
			// Set before the overrides below, which replace it with REGULAR for coda Tu and coda
			// chl-a even though getPowerScheme returns MAGIC for them.
			sl3Dec.setPowerScheme(getPowerScheme());
			
			// Priority is: a tide option from the combo, then a fast option from the combo, then a
			// default by model. For example, the RBR PAR model is offered no fast or tide entry,
			// so if its combo text resolves to neither kind it gets FAST16.
			SamplingFeature feature = SamplingFeature.get(featureCombo.getText()); 
			if (feature.isTide())
				sl3Dec.addTideFeature(feature);
			else if(feature.isFast())
				sl3Dec.addFastFeature(feature);
			else if(isRadParSensor())
				sl3Dec.addFastFeature(SamplingFeature.FAST16);
			else if(isOpticalSensor()){
				// Optical models without an explicit fast choice get FAST32, and this is the only
				// branch that sets the serial connection speed.
				sl3Dec.addFastFeature(SamplingFeature.FAST32);
				sl3Dec.setSerialConnectionSpeed(115200);
			}
			else{
				sl3Dec.addFastFeature(SamplingFeature.NONE2);     	
			}
		
			// Applied last, so these firmware, PCB and power settings win over anything set above
			// for these two models.
			if(isCodaTu()){
				sl3Dec.setPCBVersion("A");
				sl3Dec.setFirmwareType(FirmwareType.CODA_TU);
				sl3Dec.setPowerScheme(PowerScheme.REGULAR);

			} else if(isCodaChla()) {
				sl3Dec.setPCBVersion("A");
				sl3Dec.setFirmwareType(FirmwareType.CODA_CHLA);
				sl3Dec.setPowerScheme(PowerScheme.REGULAR);
			}
		
		
			return sl3Dec;
		}
	}
	
	/**
	 * Compares ignoring case. NORMAL gives "", and any other option comes back as-is, to be
	 * appended to the model label.
	 */
	private String getFeatureLabel() {
		final String featureText = featureCombo.getText();
		if (featureText.equalsIgnoreCase(NORMAL)) {
			return "";
		} else {
			return featureText;
		}
	}
	
	/**
	 * Returns a fresh outer list holding one module. The inner list is an Arrays.asList view
	 * backed by the shared static array, so writing to it would change that array. Labels with no
	 * case, such as OpH or T.ODO, fall back to the temperature channel list; getDescription sends
	 * neither of them here.
	 */
	private List<List<L2ChannelKeyEnum>> getModules(){
		List<List<L2ChannelKeyEnum>> modules = new ArrayList<List<L2ChannelKeyEnum>>();
		
		L2ChannelKeyEnum[] mod;
		
		mod = switch(selection){
		case RBRCODA3_T -> RBRcoda_T_Channels;
		case RBRCODA3_D -> RBRcoda_D_Channels;
		case RBRCODA3_DO -> RBRcoda_DO_Channels;
		case RBRCODA3_TD -> RBRcoda_TD_Channels;
		case RBRCODA3_PAR  -> RBRcoda_PAR_RBR_Channels;
		case RBRCODA3_PAR_LICOR  -> RBRcoda_PAR_LICOR_Channels;
		case RBRCODA3_RAD  -> RBRcoda_RAD_Channels;
		case RBRTRIDENTE_BACKSCATTER  -> RBRTridente_Backscatter_Channels;
		case RBRTRIDENTE_TURBIDITY  -> RBRTridente_Turbidity_Channels;
		case RBR_CODA_CHLA  -> RBRcoda_Chla_Channels;
		case RBR_CODA_TU  -> RBRcoda_Tu_Channels;
		case RBR_QUADRANTE  -> RBRquadrante_Channels;
		default -> RBRcoda_T_Channels;
		};

		modules.add(Arrays.asList(mod));

		return modules;
		
	}

	/**
	 * Same shape as getModules, for the three T.ODO variants only. Any other label falls back to
	 * the plain T.ODO list.
	 */
	private List<List<L2ChannelKeyEnum>> getTodoModules(){
		List<List<L2ChannelKeyEnum>> modules = new ArrayList<List<L2ChannelKeyEnum>>();
		
		L2ChannelKeyEnum[] mod;
		
		mod = switch(selection){
		case RBRCODA_TODO -> RBRcoda_Todo_Channels;
		case RBRCODA_TODO_FAST -> RBRcoda_Todo_Fast_Channels;
		case RBRCODA_TODO_SLOW -> RBRcoda_Todo_Slow_Channels;
		default -> RBRcoda_Todo_Channels;
		};
		
		modules.add(Arrays.asList(mod));

		return modules;
		
	}
	
	/**
	 * This arrow switch has no default, so any label that is not listed keeps MAGIC. Only the two
	 * tridente models and quadrante get REGULAR here.
	 */
	private PowerScheme getPowerScheme(){
		PowerScheme powerScheme = PowerScheme.MAGIC;
		
		switch(selection){
		case RBRTRIDENTE_BACKSCATTER  -> {powerScheme = PowerScheme.REGULAR;}
		case RBRTRIDENTE_TURBIDITY  -> {powerScheme = PowerScheme.REGULAR;}
		case RBR_QUADRANTE -> {powerScheme = PowerScheme.REGULAR;}
		}
		
		return powerScheme;
	}
	
	@Override
	public TabItem getTabItem() {
		return tab;
	}  

	@Override
	public String getTitle() {
		return Messages.SensorSimulationTab_SimulateSensor;
	}

	@Override
	public String getTitleMessage() {
		// Builds the text as vintage, " - ", model label, then the feature text with no separator.
		// Normal sampling on coda T gives the SL3 vintage followed by " - RBRcoda³ T".
		return String.format("%s - %s%s", getVintage(), selection, getFeatureLabel()); //$NON-NLS-1$
	}

	/**
	 * The first matching test wins. Models not caught by any test, such as RBRcoda³ T, D, DO, T.D
	 * and PAR - Licor, use the SL3 vintage.
	 */
	private String getVintage() {
		return isTODOSensor() ? FirmwareType.SENSOR_ODO.getVintage(null) : 
			isRadParSensor() ? FirmwareType.SL3_WB_RADIOMETER.getVintage(null) : 
				isTridente() ? FirmwareType.TRIDENTE_SENSOR.getVintage(null) : 
					isQuadrante() ? FirmwareType.QUADRANTE_SENSOR.getVintage(null) : 
						isCodaTu() ? FirmwareType.CODA_TU.getVintage(null) :
							isCodaChla() ? FirmwareType.CODA_CHLA.getVintage(null) :
								isCodaOpH() ? FirmwareType.CODA_OPH.getVintage(null) :
									FirmwareType.SL3.getVintage(null);
	}
	
	/**
	 * Only the D and T.D models get the TIDE16 entry in the combo.
	 */
	private boolean hasPressureChannel() {
		if (selection.equals(RBRCODA3_D) || selection.equals(RBRCODA3_TD))
			return true;
		
		return false;
	}

	/**
	 * Does by hand what the model listener would do for coda T. A programmatic setSelection does
	 * not fire SWT selection events, so selection and the combo have to be set here directly.
	 */
	private void initialize() {
		// Set coda T as selected by default. 
		selection = RBRCODA3_T;

		temperatureButton.setSelection(true);
		temperatureButton.setFocus();
		codaTButton.setSelection(true);

		setUpFeatureControls();

		setDialogMessage();
	}

	@Override
	public boolean isSelected() {
		// True only when the folder's current item is this tab's item.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}
	
	private void setDialogMessage() {
		// A hidden tab leaves the dialog message as it is, so only the visible tab decides what
		// the dialog shows.
		if (!isSelected())
			return;

		dialog.setMessage(getTitleMessage());
	}

	/**
	 * Rebuilds the combo for the current selection and keeps the previous choice if it is still
	 * offered. If FAST16 was chosen on coda T, switching to coda D keeps FAST16. Switching to RBR
	 * PAR leaves only NORMAL, so index 0 is selected.
	 */
	public void setUpFeatureControls() {
		String currentSelection = null;
		// Index -1 means nothing is selected yet, as on the first call from initialize. In that
		// case there is no previous choice to restore.
		if (featureCombo.getSelectionIndex() != -1)
			currentSelection = featureCombo.getText();

		featureCombo.removeAll();
		featureCombo.add(NORMAL);
		if(allowFastOptions()) {
			featureCombo.add(FAST8);
			featureCombo.add(FAST16);
			featureCombo.add(FAST32);
		}
		if (hasPressureChannel())
			featureCombo.add(TIDE16);
		
		if (currentSelection != null && featureCombo.indexOf(currentSelection) != -1)
			featureCombo.select(featureCombo.indexOf(currentSelection));
		else
			featureCombo.select(0);

		// With only NORMAL present there is nothing to choose, so the combo is disabled.
		featureCombo.setEnabled(featureCombo.getItemCount() > 1);
	}
}
