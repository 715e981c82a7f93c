/*
 * Builds and drives one tab of a simulated-instrument dialog: the user picks an XR420 or XR620
 * model, a set of sensor channels and two options, and the tab turns that choice into a
 * LoggerDescription. fillTab must run first, because it creates the tab and all its widgets;
 * initialize then selects the XR420 with conductivity, temperature and pressure checked. Every
 * channel or model change goes through setDialogMessage. While this tab is showing, it pushes the
 * model label and the result of getErrorMessage to the dialog, and getErrorMessage also re-enables
 * or locks the temperature and T-string checks. getSelectedChannels turns the checks into an
 * ordered list of channel keys and, as a side effect, refills rangingChannel and hasAutoranging,
 * which getDescription reads right after calling it.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.data.instruments.ID_XR420;
import com.jalrivio.ruskin.data.instruments.ID_XR620;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class L1_XRSimulationTab implements IL1SimulationTab {

	/**
	 * Text of the tab item itself; the model radios carry the longer labels from Model.
	 */
	private static String L1_XR = "XR(X)";

	// Localized labels and messages
	private static String COND_INDUCTIVE = Messages.ConfigureSimulatedInstrumentAction_COND_INDUCTIVE;
	private static String DISOLVEDO2_OPTODE = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OPTODE;
	private static String DISOLVEDO2_OXYGUARD = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
	private static String DISOLVEDO2_RINKO = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_RINKO;
	private static String EXTERNAL_DATA = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
	private static String FLUORO_CHLOROPHYLL = Messages.ConfigureSimulatedInstrumentAction_FLUORO_CHLOROPHYLL;
	private static String FLUORO_RHODAMINE = Messages.ConfigureSimulatedInstrumentAction_FLUORO_RHODAMINE;
	private static String FLUORO_UV = Messages.ConfigureSimulatedInstrumentAction_FLUORO_UV;
	private static String LOGGER_CHANNELS = Messages.ConfigureSimulatedInstrumentAction_LOGGER_CHANNELS;
	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static String PAR_BIOSPHERICAL = Messages.ConfigureSimulatedInstrumentAction_PAR_BIOSPHERICAL;
	private static String PAR_LICOR = Messages.ConfigureSimulatedInstrumentAction_PAR_LICOR;
	private static String PH = Messages.ConfigureSimulatedInstrumentAction_PH;
	private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	private static String PRESS_PARO = Messages.ConfigureSimulatedInstrumentAction_PRESS_PARO;
	private static String SAMPLING_LED = Messages.ConfigureSimulatedInstrumentAction_SAMPLING_LED;
	private static String SELECT_ONE_CHANNEL_MSG = Messages.ConfigureSimulatedInstrumentAction_SELECT_ONE_CHANNEL_MSG;
	private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;
	private static String TRANSMISSOMETER = Messages.ConfigureSimulatedInstrumentAction_TRANSMISSOMETER;
	private static String TURBIDITY = Messages.ConfigureSimulatedInstrumentAction_TURBIDITY;
	
	/**
	 * JFace dialog that receives this tab's title and error messages through setDialogMessage.
	 */
	private final TitleAreaDialog dialog;
	private final TabFolder folder;

	/**
	 * Style bits passed unchanged to both the TabItem and its content Composite in fillTab.
	 */
	private final Integer style;

	/**
	 * tab, tabComp and every button stay null until fillTab runs, so isSelected, getDescription
	 * and getErrorMessage all depend on fillTab having been called.
	 */
	private TabItem tab;
	private Composite tabComp;
	

	private Button	XR420Button;
	private Button	XR620Button;
	
	private Button	conductivityInductiveButton;
	private Button	temperatureButton;
	private Button	pressureGeneralButton;
	private Button	pressureParoscientificButton;
	private Button	dissolvedO2OxyguardButton;
	private Button	dissolvedO2OptodeButton;
	
	private Button	turbidityButton;
	private Button	fluorometryChlorophilButton;
	private Button	fluorometryRhodamineButton;
	private Button	fluorometryUVButton;
	private Button	PARLicorButton;
	private Button	PARBiosphericalButton;
	
	private Button	PHButton;
	private Button	transmissometerButton;
	

	private Button	tString8Button;
	private Button	tString16Button;
	private Button	tString24Button;
	
	private Button  rinkoDOButton;

	private Button	samplingLEDButton;
	private Button	externalDataButton;

	/**
	 * One instance of each listener is shared by all the buttons it is attached to, so the
	 * handlers read button states rather than the event source.
	 */
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	private final VerifyChannelsListener verifyChannelsListener = new VerifyChannelsListener();
	

	/**
	 * Parallel to the list returned by getSelectedChannels: entry i tells whether channel i
	 * autoranges. It is replaced on every call, so it only matches the most recent channel list.
	 */
	private ArrayList<Boolean> rangingChannel;

	/**
	 * True when the last getSelectedChannels call saw turbidity or any fluorometry channel;
	 * getDescription stores it under HASAUTORANGING.
	 */
	private Boolean hasAutoranging = false;

	/**
	 * Model currently chosen; null until initialize runs. getDescription's switch and
	 * getTitleMessage both read it.
	 */
	private Model selection;

	/**
	 * Only stores its arguments; no widget exists until fillTab is called.
	 */
	public L1_XRSimulationTab(TitleAreaDialog dialog, TabFolder folder, int style) {
		this.folder = folder;
		this.style = Integer.valueOf(style);
		this.dialog = dialog;
	}

	/**
	 * Builds the widget tree inside tabComp: a two-column composite holding the Model radio group,
	 * the channel check group and the options group. It then wires the temperature and T-string
	 * handlers and applies defaults through initialize. Called from fillTab after tabComp exists.
	 */
	private void createTabContent() {
		Composite topComposite = new Composite(tabComp, SWT.NONE);

		GridLayout topGL = new GridLayout();
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;

		GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);

		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);

		Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
		GridLayout loggerTypeGroupGL = new GridLayout();
		loggerTypeGroupGL.numColumns = 1;
		loggerTypeGroupGL.makeColumnsEqualWidth = false;
		GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false,
				false);

		loggerTypeGroup.setLayout(loggerTypeGroupGL);
		loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
		loggerTypeGroup.setText("Model");

		// Both radios share modelSelectionListener, which decides by which radio is checked, not
		// by which one fired.
		XR420Button = new Button(loggerTypeGroup, SWT.RADIO);
		XR420Button.setEnabled(true);
		XR420Button.addSelectionListener(this.modelSelectionListener);
		XR420Button.setText(Model.XR420.getLabel());

		XR620Button = new Button(loggerTypeGroup, SWT.RADIO);
		XR620Button.setEnabled(true);
		XR620Button.addSelectionListener(this.modelSelectionListener);
		XR620Button.setText(Model.XR620.getLabel());

		// Grouping of channels
		Group groupChannels = new Group(topComposite, 0);
		GridLayout gridLayoutChannelGroup = new GridLayout();
		gridLayoutChannelGroup.numColumns = 1;
		groupChannels.setLayout(gridLayoutChannelGroup);
		groupChannels.setText(LOGGER_CHANNELS);
		GridData gridDataChannel = new GridData(SWT.LEFT,
				SWT.FILL, true, true);

		groupChannels.setLayoutData(gridDataChannel);
		// Changing the GridData after setLayoutData still takes effect, because the layout reads
		// this same object when it lays out.
		gridDataChannel.verticalSpan = 2;
		conductivityInductiveButton = new Button(groupChannels, SWT.CHECK);
		conductivityInductiveButton.setText(COND_INDUCTIVE);
		conductivityInductiveButton.addSelectionListener(this.verifyChannelsListener);
		
		temperatureButton = new Button(groupChannels, SWT.CHECK);
		temperatureButton.setText(TEMP);
		temperatureButton.addSelectionListener(this.verifyChannelsListener);
		

		// Plain composite with four columns that holds the three T-string checks on one row under
		// the temperature check.
		Composite groupTString = new Composite(groupChannels, 0);

		GridLayout gridLayoutgroupTString = new GridLayout();
		gridLayoutgroupTString.numColumns = 4;

		groupTString.setLayout(gridLayoutgroupTString);

		GridData gridDataTString = new GridData(SWT.LEFT,
				SWT.FILL, false, false);
		groupTString.setLayoutData(gridDataTString);

		gridDataTString.verticalSpan = 2;

		tString8Button = new Button(groupTString, SWT.CHECK);
		tString8Button.setText("T8");
		tString8Button.addSelectionListener(this.verifyChannelsListener);
		
		tString16Button = new Button(groupTString, SWT.CHECK);
		tString16Button.setText("T16");
		tString16Button.addSelectionListener(this.verifyChannelsListener);
		

		tString24Button = new Button(groupTString, SWT.CHECK);
		tString24Button.setText("T24");
		tString24Button.addSelectionListener(this.verifyChannelsListener);
		
		pressureGeneralButton = new Button(groupChannels, SWT.CHECK);
		pressureGeneralButton.setText(PRESS_GENERIC);
		pressureGeneralButton.addSelectionListener(this.verifyChannelsListener);

		pressureParoscientificButton = new Button(groupChannels, SWT.CHECK);
		pressureParoscientificButton.setText(PRESS_PARO);
		pressureParoscientificButton.addSelectionListener(this.verifyChannelsListener);

		dissolvedO2OxyguardButton = new Button(groupChannels, SWT.CHECK);
		dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
		dissolvedO2OxyguardButton.addSelectionListener(this.verifyChannelsListener);

		dissolvedO2OptodeButton = new Button(groupChannels, SWT.CHECK);
		dissolvedO2OptodeButton.setText(DISOLVEDO2_OPTODE);
		dissolvedO2OptodeButton.addSelectionListener(this.verifyChannelsListener);
		
		rinkoDOButton = new Button(groupChannels, SWT.CHECK);
		rinkoDOButton.setText(DISOLVEDO2_RINKO);
		rinkoDOButton.addSelectionListener(this.verifyChannelsListener);

		turbidityButton = new Button(groupChannels, SWT.CHECK);
		turbidityButton.setText(TURBIDITY);
		turbidityButton.addSelectionListener(this.verifyChannelsListener);

		fluorometryChlorophilButton = new Button(groupChannels, SWT.CHECK);
		fluorometryChlorophilButton.setText(FLUORO_CHLOROPHYLL);
		fluorometryChlorophilButton.addSelectionListener(this.verifyChannelsListener);

		fluorometryRhodamineButton = new Button(groupChannels, SWT.CHECK);
		fluorometryRhodamineButton.setText(FLUORO_RHODAMINE);
		fluorometryRhodamineButton.addSelectionListener(this.verifyChannelsListener);

		fluorometryUVButton = new Button(groupChannels, SWT.CHECK);
		fluorometryUVButton.setText(FLUORO_UV);
		fluorometryUVButton.addSelectionListener(this.verifyChannelsListener);
		
		PARLicorButton = new Button(groupChannels, SWT.CHECK);
		PARLicorButton.setText(PAR_LICOR);
		PARLicorButton.addSelectionListener(this.verifyChannelsListener);

		PARBiosphericalButton = new Button(groupChannels, SWT.CHECK);
		PARBiosphericalButton.setText(PAR_BIOSPHERICAL);
		PARBiosphericalButton.addSelectionListener(this.verifyChannelsListener);
		

		PHButton = new Button(groupChannels, SWT.CHECK);
		PHButton.setText(PH);
		PHButton.addSelectionListener(this.verifyChannelsListener);

		transmissometerButton = new Button(groupChannels, SWT.CHECK);
		transmissometerButton.setText(TRANSMISSOMETER);
		transmissometerButton.addSelectionListener(this.verifyChannelsListener);

		// Packing sizes the group to its checks before the top composite is laid out.
		groupChannels.pack();

		// Grouping of options
		Group groupOptions = new Group(topComposite, 0);
		GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 1;

		groupOptions.setLayout(selectionGrid);
		groupOptions.setText(OPTIONS);
		GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		groupOptions.setLayoutData(gridDataOptions);

		// The two option checks have no listeners, so toggling them does not refresh the dialog
		// message; getDescription reads them directly.
		externalDataButton = new Button(groupOptions, SWT.CHECK);
		externalDataButton.setSelection(false);
		externalDataButton.setText(EXTERNAL_DATA);

		samplingLEDButton = new Button(groupOptions, SWT.CHECK);
		samplingLEDButton.setSelection(false);
		samplingLEDButton.setText(SAMPLING_LED);

		groupOptions.pack();

		// Runs alongside verifyChannelsListener on the temperature check. T-strings become usable
		// only while the XR420 radio is on. Unchecking temperature disables and clears them, so no
		// string can be counted without temperature.
		this.temperatureButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (L1_XRSimulationTab.this.temperatureButton.getSelection()) {
					if (L1_XRSimulationTab.this.XR420Button.getSelection()) {
						L1_XRSimulationTab.this.tString8Button.setEnabled(true);
						L1_XRSimulationTab.this.tString16Button.setEnabled(true);
						L1_XRSimulationTab.this.tString24Button.setEnabled(true);
					}
				} else {
					L1_XRSimulationTab.this.tString8Button.setEnabled(false);
					L1_XRSimulationTab.this.tString16Button.setEnabled(false);
					L1_XRSimulationTab.this.tString24Button.setEnabled(false);
					
					L1_XRSimulationTab.this.tString8Button.setSelection(false);
					L1_XRSimulationTab.this.tString16Button.setSelection(false);
					L1_XRSimulationTab.this.tString24Button.setSelection(false);
				}
			}
		});
		// The three T-string checks behave like optional radios: checking one clears the other
		// two, and unchecking leaves none, which getSelectedChannels treats as a single
		// thermistor.
		this.tString8Button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (tString8Button.getSelection()) {
					tString16Button.setSelection(false);
					tString24Button.setSelection(false);
				}
				setDialogMessage();
			}
		});
		this.tString16Button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (tString16Button.getSelection()) {
					tString8Button.setSelection(false);
					tString24Button.setSelection(false);
				}
				setDialogMessage();
			}
		});
		this.tString24Button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (tString24Button.getSelection()) {
					tString16Button.setSelection(false);
					tString8Button.setSelection(false);
				}
				setDialogMessage();
			}
		});
		// Defaults are applied only after all widgets and listeners exist. A programmatic
		// setSelection does not fire selection events, so no handler runs here.
		initialize();
	}

	/**
	 * Clears every channel check, including the T-strings, but leaves the option checks and all
	 * enabled states as they are.
	 */
	public void deselectAllChannels() {
		conductivityInductiveButton.setSelection(false);
		temperatureButton.setSelection(false);
		
		tString8Button.setSelection(false);
		tString16Button.setSelection(false);
		tString24Button.setSelection(false);
		
		pressureGeneralButton.setSelection(false);
		pressureParoscientificButton.setSelection(false);
		dissolvedO2OxyguardButton.setSelection(false);
		dissolvedO2OptodeButton.setSelection(false);
		rinkoDOButton.setSelection(false);
		turbidityButton.setSelection(false);
		fluorometryChlorophilButton.setSelection(false);
		fluorometryRhodamineButton.setSelection(false);
		fluorometryUVButton.setSelection(false);

		PARLicorButton.setSelection(false);
		PARBiosphericalButton.setSelection(false);
		PHButton.setSelection(false);
		transmissometerButton.setSelection(false);

	}

	@Override
	public void fillTab() {
		// The tab item and its content are both children of the folder; setControl links the
		// composite to the tab so it shows when the tab is chosen.
		this.tab = new TabItem(this.folder, this.style);
		this.tab.setText(L1_XR);

		this.tabComp = new Composite(this.folder, this.style);

		GridData tabCompGD = new GridData();
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.marginHeight = 0;
		tabCompGL.marginTop = 5;
		tabCompGL.marginBottom = 0;
		tabCompGL.verticalSpacing = 0;
		tabCompGL.numColumns = 1;

		this.tabComp.setLayoutData(tabCompGD);
		this.tabComp.setLayout(tabCompGL);

		this.tab.setControl(this.tabComp);

		// createTabContent puts its widgets into tabComp, so it must come after the composite is
		// made.
		createTabContent();

		this.tabComp.pack();
	}

	/**
	 * Makes one GenericCalibration per channel, all with the same fixed coefficients 1, 2, 3 and
	 * 4; an empty channel list gives an empty array.
	 */
	private GenericCalibration[] generateCalibrations(ArrayList<String> channels) {
		GenericCalibration[] calibs = new GenericCalibration[channels.size()];
		for (int i = 0; i < channels.size(); i++) {
			calibs[i] = new GenericCalibration(1.0D, 2.0D, 3.0D, 4.0D);
		}

		return calibs;
	}
	
	/**
	 * Builds a description for the chosen model. getSelectedChannels must be called before
	 * rangingChannel and hasAutoranging are read, because it refills both. The channel and ranging
	 * arrays handed to the constructor therefore always have equal length.
	 */
	@Override
	public LoggerDescription getDescription() {
		LoggerDescription description = null;
		
		switch (this.selection) {
		case XR420:
			ArrayList<String> channels = getSelectedChannels();
			generateCalibrations(channels);
			boolean isMinimumSamplingPeriodDefinedXR420 = false;
			// The minimum-sampling-period flag is true exactly when a channel that also sets
			// autoranging is checked: turbidity or any of the three fluorometry channels.
			if (this.turbidityButton.getSelection() || this.fluorometryChlorophilButton.getSelection() || this.fluorometryRhodamineButton.getSelection() || this.fluorometryUVButton.getSelection() ) {
				isMinimumSamplingPeriodDefinedXR420 = true;
			}
			description = new ID_XR420(
					channels.toArray(new String[channels.size()]), 
					isMinimumSamplingPeriodDefinedXR420, 
					false, 
					this.rangingChannel.toArray(new Boolean[this.rangingChannel.size()]));
			break;
		case XR620:
			channels = getSelectedChannels();
			generateCalibrations(channels);
			boolean isMinimumSamplingPeriodDefinedXR620 = false;
			if (this.turbidityButton.getSelection() || this.fluorometryChlorophilButton.getSelection() || this.fluorometryRhodamineButton.getSelection() || this.fluorometryUVButton.getSelection() ) {
				isMinimumSamplingPeriodDefinedXR620 = true;
			}
			description = new ID_XR620(
					channels.toArray(new String[channels.size()]), 
					isMinimumSamplingPeriodDefinedXR620, 
					false, 
					this.rangingChannel.toArray(new Boolean[this.rangingChannel.size()]));
			break;
		default:
			description = new CreateGenericInstrument();
			break;
		}
		
		// Options are stored after the switch, so both models get them. The streaming capability
		// follows the external-data check, while streaming itself is always stored as disabled.
		description.store(LoggerDescriptionKey.HASSTREAMING, externalDataButton.getSelection());
		description.store(LoggerDescriptionKey.ISSAMPLINGLEDENABLED, samplingLEDButton.getSelection());
		description.store(LoggerDescriptionKey.ISSTREAMINGENABLED, false);
		
		// hasAutoranging was reset and recomputed by the getSelectedChannels call in the chosen
		// case.
		description.store(LoggerDescriptionKey.HASAUTORANGING, hasAutoranging);
		
		return description;
	}

	/**
	 * Validates the current choice and, as a side effect, keeps the temperature controls
	 * consistent; setDialogMessage calls it after each change. Returns null when the choice is
	 * valid, which clears the dialog's error line.
	 */
	@Override
	public String getErrorMessage() {
		
		// Rinko oxygen forces temperature on and locks it, together with the T-strings. The
		// T-string checks keep their state while disabled, so a string checked earlier still
		// counts in getSelectedChannels.
		if (this.rinkoDOButton.getSelection()) {
			temperatureButton.setSelection(true);
			temperatureButton.setEnabled(false);
			tString8Button.setEnabled(false);
			tString16Button.setEnabled(false);
			tString24Button.setEnabled(false);
		}
		else {
			temperatureButton.setEnabled(true);
			// T-strings are re-enabled only for the XR420 with temperature checked; otherwise
			// their enabled state is left untouched.
			if(this.XR420Button.getSelection() && this.temperatureButton.getSelection()) {
				tString8Button.setEnabled(true);
				tString16Button.setEnabled(true);
				tString24Button.setEnabled(true);
			}
		}
		
		// Counts channel entries, not checks, because a T-string adds 8, 16 or 24. Example: the
		// defaults of conductivity, temperature and pressure plus T24 give 1 + 24 + 1 = 26
		// entries, over the limit, while T16 gives 18 and passes.
		if (getSelectedChannels().size() > 24) {
			return Messages.SimulatedInstrumentDialog_MAX24;
		}
		
		// Lists the fifteen channel checks. The T-strings are not needed here: they add channels
		// only when temperature is checked, and this test already covers temperature.
		if (this.conductivityInductiveButton.getSelection() == false 
				&& this.temperatureButton.getSelection() == false
				&& this.pressureGeneralButton.getSelection() == false
				&& this.pressureParoscientificButton.getSelection() == false
				&& this.dissolvedO2OxyguardButton.getSelection() == false
				&& this.dissolvedO2OptodeButton.getSelection() == false
				&& this.rinkoDOButton.getSelection() == false
				&& this.turbidityButton.getSelection() == false
				&& this.fluorometryChlorophilButton.getSelection() == false
				&& this.fluorometryRhodamineButton.getSelection() == false
				&& this.fluorometryUVButton.getSelection() == false
				&& this.PARBiosphericalButton.getSelection() == false
				&& this.PARLicorButton.getSelection() == false
				&& this.PHButton.getSelection() == false
				&& this.transmissometerButton.getSelection() == false
				) {
			return SELECT_ONE_CHANNEL_MSG;
		}
		return null;
	}

	/**
	 * Walks the channel checks in a fixed order and appends one key per logical channel, adding
	 * the matching ranging flag at the same time so both lists stay index-aligned. Keys may
	 * repeat: a temperature string repeats the temperature key, and both PAR sensors use the PAR
	 * key.
	 */
	private ArrayList<String> getSelectedChannels() {
		ArrayList<String> channels = new ArrayList<String>();
		// Both derived fields are rebuilt from scratch, so entries from an earlier call never
		// carry over.
		this.rangingChannel = new ArrayList<Boolean>();
		this.hasAutoranging = false;

		if (this.conductivityInductiveButton.getSelection()) {
			channels.add(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}

		// With T8 checked this adds 8 temperature entries; with no string it adds one thermistor
		// entry. Normally only one string is checked, because the T-string handlers clear the
		// others.
		if (this.temperatureButton.getSelection()) {
			if (this.tString8Button.getSelection()) {
				// for a T8
				for (int i = 0; i < 8; i++) {
					channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
					this.rangingChannel.add(Boolean.valueOf(false));
				}
			}
			if (this.tString16Button.getSelection()) {
				// for a T16
				for (int i = 0; i < 16; i++) {
					channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
					this.rangingChannel.add(Boolean.valueOf(false));
				}
			}
			if (this.tString24Button.getSelection()) {
				// for a T24
				for (int i = 0; i < 24; i++) {
					channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
					this.rangingChannel.add(Boolean.valueOf(false));
				}
			}

			if (this.tString8Button.getSelection() == false
					&& this.tString16Button.getSelection() == false
					&& this.tString24Button.getSelection() == false) {
				// for a thermistor
				channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
				this.rangingChannel.add(Boolean.valueOf(false));
			}
		}
		
		if (this.pressureGeneralButton.getSelection()) {
			channels.add(ChannelKeyEnum.PRESSURE.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}
		if (this.pressureParoscientificButton.getSelection()) {
			channels.add(ChannelKeyEnum.PAROSCIENTIFIC.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}
		if (this.dissolvedO2OxyguardButton.getSelection()) {
			channels.add(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}
		if (this.dissolvedO2OptodeButton.getSelection()) {
			channels.add(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}
		if (this.rinkoDOButton.getSelection()) {
			channels.add(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}
		// Turbidity and the three fluorometry channels are the only ones flagged as ranging, and
		// the only ones that set hasAutoranging.
		if (this.turbidityButton.getSelection()) {
			channels.add(ChannelKeyEnum.TURBIDITY.getKey());
			this.hasAutoranging = true;
			this.rangingChannel.add(Boolean.valueOf(true));
		}

		if (this.fluorometryChlorophilButton.getSelection()) {
			channels.add(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey());
			this.hasAutoranging = true;
			this.rangingChannel.add(Boolean.valueOf(true));
		}
		if (this.fluorometryRhodamineButton.getSelection()) {
			channels.add(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey());
			this.hasAutoranging = true;
			this.rangingChannel.add(Boolean.valueOf(true));
		}
		if (this.fluorometryUVButton.getSelection()) {
			channels.add(ChannelKeyEnum.FLUOROMETRY_UV.getKey());
			this.hasAutoranging = true;
			this.rangingChannel.add(Boolean.valueOf(true));
		}
		
		
		if (this.PARLicorButton.getSelection()) {
			channels.add(ChannelKeyEnum.PAR.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}
		
		// Both PAR sensors add the same PAR key, so checking both yields two identical entries.
		if (this.PARBiosphericalButton.getSelection()) {
			channels.add(ChannelKeyEnum.PAR.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}
		if (this.PHButton.getSelection()) {
			channels.add(ChannelKeyEnum.PH.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}
		if (this.transmissometerButton.getSelection()) {
			channels.add(ChannelKeyEnum.TRANSMITTANCE.getKey());
			this.rangingChannel.add(Boolean.valueOf(false));
		}
	
		return channels;
	}
	
	@Override
	public String getTitleMessage() {
		// The dialog message is the model label, for example "XR(X)-620" after choosing the second
		// radio.
		return this.selection.getLabel();
	}

	private void initialize() {
		// Mirrors the XR420 branch of ModelSelectionListener without calling it, because
		// setSelection on the radio does not fire it.
		this.selection = Model.XR420;
		this.temperatureButton.setSelection(true);
		this.pressureGeneralButton.setSelection(true);
		this.conductivityInductiveButton.setSelection(true);
		this.XR420Button.setSelection(true);
	}

	@Override 
	public boolean isSelected() {
		// This tab is current when the folder's selected item is its own item. The folder needs a
		// selection: getSelectionIndex gives -1 otherwise, and getItem rejects that index.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	private void setDialogMessage() {
		// Skips updates while another tab is showing, so this tab does not overwrite that tab's
		// messages.
		if (!isSelected())
			return;

		this.dialog.setMessage(getTitleMessage());
		// The error message is set after the title message; getErrorMessage may also change the
		// temperature and T-string enablement.
		this.dialog.setErrorMessage(getErrorMessage());
	}
	
	
	/**
	 * The two models that can be selected by radio; each label appears on its radio and as the
	 * dialog message.
	 */
	enum Model {
		XR420("XR(X)-420"), XR620("XR(X)-620");
		
		private String label;

		private Model(String label) {
			this.label = label;
		}
		
		String getLabel() {
			return this.label;
		}
	}

	/**
	 * Attached to both model radios. SWT also notifies the radio being unchecked, so this can run
	 * more than once per switch; each run starts from deselectAllChannels and reads the radios'
	 * current states.
	 */
	public class ModelSelectionListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Switching model discards the previous channel choice and restores conductivity,
			// temperature and pressure.
			deselectAllChannels();
			if(XR420Button.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				conductivityInductiveButton.setSelection(true);
				
				tString8Button.setEnabled(true);
				tString16Button.setEnabled(true);
				tString24Button.setEnabled(true);
				
				selection = Model.XR420;
				
			} else if(XR620Button.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				conductivityInductiveButton.setSelection(true);
				
				// The XR620 keeps the T-strings disabled; deselectAllChannels has already cleared
				// them, so none stays counted.
				tString8Button.setEnabled(false);
				tString16Button.setEnabled(false);
				tString24Button.setEnabled(false);
				
				selection = Model.XR620;
			}
			
			setDialogMessage();
		}
		
	}

	/**
	 * Attached to every channel check, so each toggle revalidates the choice and refreshes the
	 * dialog messages.
	 */
	class VerifyChannelsListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			setDialogMessage();
		}

	}
}
