/*
 * Builds a settings tab for simulated coda-family instruments and turns what the user picks into
 * an L2Description. fillTab must run first: it creates the tab, builds the model radio buttons,
 * the read-only channel checkboxes and the sampling-option combo, then initialize picks CODA_ODO
 * as the default. After that, the model listener updates `selection`, ticks the channels that
 * model carries, rebuilds the combo and refreshes the dialog message. getDescription and
 * getTitleMessage read `selection` and the combo text at call time. Until fillTab has run, the
 * widgets and `selection` are null.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.L2D_Optode;
import com.jalrivio.ruskin.simulator.description.SL3Description;
import com.jalrivio.ruskin.simulator.description.Sen3Description;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Handles data selection for Sen3 logger type
 */
public class Sen3SimulationTab implements IL2SimulationTab {
	
	/**
	 * Appended after "RBRcoda" in most Model labels.
	 */
	private static final String UNICODE_SUPERSCRIPT_3 = "\u00B3";
			
	/**
	 * One channel array per model, each forming that model's single module; getDescription copies
	 * the chosen array into a new ArrayList, so the static array itself is not handed out.
	 */
	private static L2ChannelKeyEnum[] RBRcoda_T_Channels = {
		L2ChannelKeyEnum.TEMPERATURE_SL3
	};
	
	private static L2ChannelKeyEnum[] RBRcoda_D_Channels = {
		L2ChannelKeyEnum.PRESSURE_SL3_SOLO
	};
	
	private static L2ChannelKeyEnum[] RBRcoda_DO_Channels = {
		L2ChannelKeyEnum.DISSOLVED_O2_SL3
	};
	
	/**
	 * The T.D model is the only one with two channels, both in the same module.
	 */
	private static L2ChannelKeyEnum[] RBRcoda_TD_Channels = { 
		L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260, L2ChannelKeyEnum.PRESSURE_SL3_DUET 
	};
	
	private static L2ChannelKeyEnum[] RBRcoda_Tu_Channels = { 
		L2ChannelKeyEnum.TURBIDITY_SOLO2_SEAPOINT
	};
	
	private static L2ChannelKeyEnum[] RBRcoda_PAR_Channels = { 
		L2ChannelKeyEnum.PAR_LICOR_SOLO2
	};
	
	/**
	 * Localized labels; the option strings below double as the combo items and as the values
	 * getDescription matches the combo text against, so both uses must come from the same
	 * constants.
	 */
	private static String TAB_HEADING = Messages.ConfigureSimulatedInstrumentAction_SENSORS;
	
	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	
	private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;
	private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	private static String DISOLVEDO2_OXYGUARD = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
	private static String DISOLVEDO2_RBR = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_RBR;

	private static String TURBIDITY = Messages.ConfigureSimulatedInstrumentAction_TURBIDITY;
	private static String PAR_LICOR = Messages.ConfigureSimulatedInstrumentAction_PAR_LICOR;

	private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
	private static final String FAST8 = Messages.ConfigureSimulatedInstrumentAction_FAST8;
	private static final String FAST16 = Messages.ConfigureSimulatedInstrumentAction_FAST16;
	private static final String FAST32 = Messages.ConfigureSimulatedInstrumentAction_FAST32;
	private static final String TIDE16 = Messages.ConfigureSimulatedInstrumentAction_TIDE16;
	
	private static final String CHANNELS_GROUP_LABEL = Messages.Sl3SimulationTab_CHANNELS_GROUP_LABEL;
	private static final String MODEL_GROUP_LABEL = Messages.Sl3SimulationTab_MODEL_GROUP_LABEL;

	private final TabFolder folder;
	private final int style;
	private TabItem tab;
	private Composite tabComp;
	private final TitleAreaDialog dialog;
	
	private Button codaODOButton;
	private Button codaTButton;
	private Button codaDOButton;
	private Button codaDButton;
	private Button codaTDButton;
	private Button codaTuButton;
	private Button codaParButton;
	
	private Button temperatureButton;
	private Button pressureGeneralButton;
	private Button dissolvedO2OxyguardButton;
	private Button dissolvedO2RBRButton;
	private Button turbidityButton;
	private Button parButton;
	
	private Combo featureCombo;
	
	/**
	 * A single listener instance is shared by all seven model radio buttons.
	 */
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();
	
	/**
	 * Current model; stays null until initialize runs, and getDescription and getTitleMessage
	 * dereference it.
	 */
	private Model selection;
	
	public Sen3SimulationTab(TitleAreaDialog dialog, TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;
		this.dialog = dialog;
	}

	/**
	 * Every checkbox is disabled, so the user cannot toggle them; they only show which channels
	 * the chosen model has, as set by the model listener and initialize.
	 */
	private void createChannelGroup(Composite composite) {
		Group loggerChannelsGroup = new Group(composite, SWT.NONE);
		
		GridLayout loggerChannelsGroupGL = new GridLayout();
		loggerChannelsGroupGL.numColumns=1;
		loggerChannelsGroupGL.makeColumnsEqualWidth=false;
		GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
		loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
		loggerChannelsGroup.setText(CHANNELS_GROUP_LABEL);
		
		temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
		temperatureButton.setText(TEMP);
		temperatureButton.setEnabled(false);
		
		pressureGeneralButton = new Button(loggerChannelsGroup, SWT.CHECK);
		pressureGeneralButton.setText(PRESS_GENERIC);
		pressureGeneralButton.setEnabled(false);

		dissolvedO2RBRButton = new Button(loggerChannelsGroup, SWT.CHECK);
		dissolvedO2RBRButton.setText(DISOLVEDO2_RBR);
		dissolvedO2RBRButton.setEnabled(false);
		
		dissolvedO2OxyguardButton = new Button(loggerChannelsGroup, SWT.CHECK);
		dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
		dissolvedO2OxyguardButton.setEnabled(false);
		
		turbidityButton = new Button(loggerChannelsGroup, SWT.CHECK);
		turbidityButton.setText(TURBIDITY);
		turbidityButton.setEnabled(false);
		
		parButton = new Button(loggerChannelsGroup, SWT.CHECK);
		parButton.setText(PAR_LICOR);
		parButton.setEnabled(false);
		
	}

	/**
	 * Sits in the second row of the two-column top composite, under the model group.
	 */
	private void createOptions(Composite parent) {
		Group optionsGroup = new Group(parent, SWT.NONE);
		GridLayout optionsGroupGL = new GridLayout();
		optionsGroupGL.numColumns=1;
		optionsGroupGL.marginLeft=0;
		optionsGroupGL.marginHeight=0;
		optionsGroupGL.makeColumnsEqualWidth=false;
		GridData optionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		optionsGroup.setLayout(optionsGroupGL);
		optionsGroup.setLayoutData(optionsGroupGD);
		optionsGroup.setText(OPTIONS);
		
		final Composite samplingOptions = new Composite(optionsGroup,SWT.NONE);
		GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns=4;
		samplingOptions.setLayout(selectionGrid);
		GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false);
		samplingOptions.setLayoutData(gridDataOptions);
		
		// READ_ONLY limits the text to the items setUpFeatureControls adds, which keeps
		// getDescription's string comparisons meaningful.
		featureCombo = new Combo(samplingOptions,SWT.DROP_DOWN | SWT.READ_ONLY);
		featureCombo.addSelectionListener(samplingOptionSelectionListener);
	}

	private void createTabContent() {
		Composite topComposite = new Composite(tabComp, SWT.NONE);
		GridLayout topGL = new GridLayout();
		topGL.numColumns=2;
		topGL.makeColumnsEqualWidth=false;
		GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);
		
		// Add logger group
		Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
		
		GridLayout loggerTypeGroupGL = new GridLayout();
		loggerTypeGroupGL.numColumns=1;
		loggerTypeGroupGL.makeColumnsEqualWidth=false;
		GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		loggerTypeGroup.setLayout(loggerTypeGroupGL);
		loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
		loggerTypeGroup.setText(MODEL_GROUP_LABEL);
			
		// The radio buttons share one parent group, so SWT keeps at most one selected; CODA_ALTI
		// has no button here.
		codaODOButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaODOButton.setEnabled(true);
		codaODOButton.addSelectionListener(modelSelectionListener);
		codaODOButton.setText(Model.CODA_ODO.getLabel());
		
		codaTButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaTButton.setEnabled(true);
		codaTButton.addSelectionListener(modelSelectionListener);
		codaTButton.setText(Model.CODA_T.getLabel());
		
		codaDButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaDButton.setEnabled(true);
		codaDButton.addSelectionListener(modelSelectionListener);
		codaDButton.setText(Model.CODA_D.getLabel());
		
		codaDOButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaDOButton.setEnabled(true);
		codaDOButton.addSelectionListener(modelSelectionListener);
		codaDOButton.setText(Model.CODA_DO.getLabel());
		
		codaTDButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaTDButton.setEnabled(true);
		codaTDButton.addSelectionListener(modelSelectionListener);
		codaTDButton.setText(Model.CODA_TD.getLabel());
		
		codaTuButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaTuButton.setEnabled(true);
		codaTuButton.addSelectionListener(modelSelectionListener);
		codaTuButton.setText(Model.CODA_TU.getLabel());
		
		codaParButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaParButton.setEnabled(true);
		codaParButton.addSelectionListener(modelSelectionListener);
		codaParButton.setText(Model.CODA_PAR.getLabel());
		
		createChannelGroup(topComposite);
		createOptions(topComposite);
	}
	
	/**
	 * Called before the listener ticks the new model's channels, so checks from the previous model
	 * never linger.
	 */
	public void deselectAllChannels() {
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
		dissolvedO2OxyguardButton.setSelection(false);
		dissolvedO2RBRButton.setSelection(false);
		turbidityButton.setSelection(false);
		parButton.setSelection(false);
	}
	
	@Override
	public void fillTab() {
		// The order matters: the composite must exist before it becomes the tab's control, and
		// initialize needs the widgets built by createTabContent.
		tab = new TabItem(folder, style);
		tab.setText(TAB_HEADING);

		tabComp = new Composite(folder, style);
		GridData tabCompGD = new GridData();
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.marginHeight=0;
		tabCompGL.marginTop=5;
		tabCompGL.marginBottom=0;
		tabCompGL.verticalSpacing=0;
		tabCompGL.numColumns=1;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);
		tab.setControl(tabComp);
		
		createTabContent();
		initialize();
		tabComp.pack();
	}

	@Override
	public L2Description getDescription() {
		// ODO returns an optode description straight away, with no sampling feature applied; every
		// other model gets one module plus a tide or fast feature chosen from the combo. Calling
		// this before fillTab throws NullPointerException on the switch over a null `selection`.
		List<List<L2ChannelKeyEnum>> modules = new ArrayList<List<L2ChannelKeyEnum>>();

		SL3Description description = null;
		
		switch (selection) {
		case CODA_ODO:
		{ 
			// The ODO model is simulated with the optode description
			return new L2D_Optode();
		}
		default: {
			// Each coda model has only one module
			switch (selection) {
			case CODA_T:
			{ modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRcoda_T_Channels))); break; }
			
			case CODA_D:
			{ modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRcoda_D_Channels))); break; }
			
			case CODA_DO:
			{ modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRcoda_DO_Channels))); break; }
			
			case CODA_TD:
			{ modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRcoda_TD_Channels))); break; }
			
			case CODA_TU:
			{ modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRcoda_Tu_Channels))); break; }
			
			case CODA_PAR:
			{ modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRcoda_PAR_Channels))); break; }
			
			// The only Model constant not listed above is CODA_ALTI, which falls back to the
			// temperature channel list.
			default: {
				modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRcoda_T_Channels))); break;
			}
			
		}
			
			description = new Sen3Description(modules);
		
		
		// Tide and fast features are exclusive: TIDE16 adds only the tide feature, and any other
		// text adds exactly one fast feature, with NORMAL mapping to NONE2. For example, CODA_D
		// with TIDE16 gives one pressure module plus SamplingFeature.TIDE.
		if (featureCombo.getText().equals(TIDE16)) {
			description.addTideFeature(SamplingFeature.TIDE);
		}
		else {
			if (featureCombo.getText().equals(FAST8)){
				description.addFastFeature(SamplingFeature.FAST8);
			}
			else if (featureCombo.getText().equals(FAST16)){
				description.addFastFeature(SamplingFeature.FAST16);
			}
			else if (featureCombo.getText().equals(FAST32)){
				description.addFastFeature(SamplingFeature.FAST32);
			}
			else {
				description.addFastFeature(SamplingFeature.NONE2);
			}
		}
		return description;
		}
		}
	}

	/**
	 * Normal sampling adds nothing to the title, so only a non-default option shows up after the
	 * model label.
	 */
	private String getFeatureLabel() {
		String featureText = featureCombo.getText();
		if (featureText.equalsIgnoreCase(NORMAL)) {
			return "";
		}
		return featureText;
	}

	@Override
	public String getTitleMessage() {
		// The feature label is appended with no separator; for CODA_T on normal sampling the
		// message ends with the bare model label, and with a fast option the combo text follows it
		// directly.
		return new StringBuilder(String.valueOf(L2FirmwareType.SL3.getVintage(null)))
				.append("  -  ")
				.append(selection.getLabel())
				.append(getFeatureLabel())
				.toString();
	}

	private void initialize() {
		// The default model and its ticked channel mirror what the model listener sets when the
		// ODO button is chosen.
		selection = Model.CODA_ODO;
		
		codaODOButton.setSelection(true);
		codaODOButton.setFocus();

		dissolvedO2RBRButton.setSelection(true);
		
		setUpFeatureControls();
		setDialogMessage();
	}
	
	@Override
	public boolean isSelected() {
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	private void setDialogMessage() {
		// The message is written only while this tab is showing, so a hidden tab never overwrites
		// the message of the tab in front.
		if (!isSelected()) {
			return;
		}
		dialog.setMessage(getTitleMessage());
	}
	
	/**
	 * Rebuilds the combo for the current model while keeping the user's choice when it is still
	 * offered; otherwise it falls back to NORMAL at index 0. For example, going from CODA_D with
	 * TIDE16 to CODA_T drops TIDE16 and selects NORMAL. CODA_TU offers only NORMAL, so the combo
	 * is disabled, while CODA_TD offers all five items.
	 */
	public void setUpFeatureControls() {
		String currentSelection = null;
		// The index is -1 on the first call, before any item exists, so there is no choice to
		// restore.
		if (featureCombo.getSelectionIndex() != -1) {
			currentSelection = featureCombo.getText();
		}
		// The old items are cleared so the list reflects only the new model's allowed options.
		featureCombo.removeAll();
		featureCombo.add(NORMAL);
		if (selection.allowFastOptions()) {
			featureCombo.add(FAST8);
			featureCombo.add(FAST16);
			featureCombo.add(FAST32);
		}
		if (selection.hasPressure()) {
			featureCombo.add(TIDE16);
		}

		if (currentSelection != null && featureCombo.indexOf(currentSelection) != -1) {
			featureCombo.select(featureCombo.indexOf(currentSelection));
		} else {
			featureCombo.select(0);
		}
		featureCombo.setEnabled(featureCombo.getItemCount() > 1);
	}

	/**
	 * Each model's label is used for its radio button and the dialog title; hasPressure is true
	 * only for CODA_D and CODA_TD, and it controls whether the tide option is offered.
	 */
	enum Model {
		CODA_ODO("RBRcoda T.ODO"),
		CODA_ALTI("RBRcoda Alt"),
		CODA_T("RBRcoda" + UNICODE_SUPERSCRIPT_3 + " T"),
		CODA_D("RBRcoda" + UNICODE_SUPERSCRIPT_3 + " D", true),
		CODA_DO("RBRcoda" + UNICODE_SUPERSCRIPT_3 + " DO"),
		CODA_TD("RBRcoda" + UNICODE_SUPERSCRIPT_3 + " T.D", true),
		CODA_TU("RBRcoda" + UNICODE_SUPERSCRIPT_3 + " Tu"),
		CODA_PAR("RBRcoda" + UNICODE_SUPERSCRIPT_3 + " PAR");
		private String label;
		private boolean hasPressure = false;
		
		Model(String label) {
			this.label = label;
		}
		
		Model(String label, boolean hasPressure) {
			this(label);
			this.hasPressure = hasPressure;
		}
		
		String getLabel() {
			return label;
		}

		boolean hasPressure() {
			return hasPressure;
		}

		/**
		 * True for every model except CODA_TU and CODA_ODO.
		 */
		boolean allowFastOptions() {
			// turbidity and ODO models do not allow fast options
			return (!hasTurbidity() && !isTODO());
		}
		
		private boolean hasTurbidity() {
			return this.equals(CODA_TU);
		}
		
		private boolean isTODO() {
			return this.equals(CODA_ODO);
		}
	}
	
	/**
	 * Works out the model by scanning the radio buttons rather than using the event source. SWT
	 * also fires this for the radio being deselected, and since each call reads the current button
	 * states, every call for one click ends in the same result.
	 */
	public class ModelSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			// Skips events that arrive after the tab's composite has been disposed, when its
			// widgets can no longer be touched.
			if (tabComp.isDisposed()) {
				return;
			}
			
			deselectAllChannels();
			// The channel mapping differs between the two oxygen models: ODO shows the RBR
			// dissolved-oxygen channel, DO shows the Oxyguard one, and T.D ticks both temperature
			// and pressure.
			if (codaODOButton.getSelection()) {
				dissolvedO2RBRButton.setSelection(true);
				selection = Model.CODA_ODO;
			} else if (codaTButton.getSelection()) {
				temperatureButton.setSelection(true);
				selection = Model.CODA_T;
			} else if (codaDButton.getSelection()) {
				pressureGeneralButton.setSelection(true);
				selection = Model.CODA_D;
			} else if (codaDOButton.getSelection()) {
				dissolvedO2OxyguardButton.setSelection(true);
				selection = Model.CODA_DO;
			} else if (codaTDButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				selection = Model.CODA_TD;
			} else if (codaTuButton.getSelection()) {
				turbidityButton.setSelection(true);
				selection = Model.CODA_TU;
			} else if (codaParButton.getSelection()) {
				parButton.setSelection(true);
				selection = Model.CODA_PAR;
			}

			// The combo is rebuilt before the message is set, so the title reflects any option
			// that fell back to NORMAL.
			setUpFeatureControls();
			setDialogMessage();
		}
	}

	/**
	 * Changing the sampling option only refreshes the title; getDescription reads the combo text
	 * itself when it is called.
	 */
	public class SamplingOptionSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			setDialogMessage();
		}
	}
}
