/*
 * Builds one tab of a simulator dialog where the user picks an XR(X) model, sensor channels and
 * options, then turns those choices into a LoggerDescription. fillTab must run first: it creates
 * the tab, builds every widget and applies the XR420 defaults, and until then the buttons, tab and
 * model selection are null. Check-box and radio listeners keep the temperature-string boxes
 * consistent and call setDialogMessage, which shows the model label and the result of
 * getErrorMessage in the dialog. getSelectedChannels maps checked boxes to channel keys and, as a
 * side effect, rebuilds the per-channel autoranging list and flag that getDescription passes on
 * for the two XR models.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.data.instruments.ID_XR420;
import com.jalrivio.ruskin.data.instruments.ID_XR620;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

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

/**
 * The L1_XRSimulationTab class handles UI elements for simulating an XR(X) L1 model
 * Configuration elements:
 * 	- Model selection
 * 	- Options selection
 * 	- Channels Selection
 */
public class L1_XRSimulationTab implements IL1SimulationTab {

	/**
	 * Folder that holds this tab; isSelected compares the folder's current item against tab.
	 */
	private final TabFolder folder;
	/**
	 * Assigned by fillTab, so getTabItem and isSelected depend on fillTab having run.
	 */
	private TabItem tab;
	/**
	 * Receives the title and error messages written by setDialogMessage.
	 */
	private final TitleAreaDialog dialog;
	
	// Button for wizard options
	private Button XR420Button;
	/**
	 * Both model radio buttons share one parent group, so SWT lets only one of them be checked at
	 * a time.
	 */
	private Button XR620Button;
	private Button conductivityInductiveButton;
	private Button temperatureButton;
	private Button pressureGeneralButton;
	private Button pressureParoscientificButton;
	private Button dissolvedO2OxyguardButton;
	private Button dissolvedO2OptodeButton;
	private Button turbidityButton;
	private Button fluorometryChlorophilButton;
	private Button fluorometryRhodamineButton;
	private Button fluorometryUVButton;
	private Button PARLicorButton;
	private Button PARBiosphericalButton;
	private Button PHButton;
	private Button transmissometerButton;
	
	/**
	 * String boxes replace the single temperature channel with 8, 16 or 24 temperature channels;
	 * their listeners keep at most one of them checked.
	 */
	private Button tString8Button;
	private Button tString16Button;
	private Button tString24Button;

	/**
	 * When checked, getErrorMessage forces the temperature box on and locks it.
	 */
	private Button rinkoDOButton;
	private Button samplingLEDButton;
	/**
	 * Read only by getDescription, where its state is stored under HASSTREAMING; it has no
	 * listener, so toggling it does not re-validate.
	 */
	private Button  externalDataButton;

	// CONSTANTS
	private static String SELECT_ONE_CHANNEL_MSG = Messages.ConfigureSimulatedInstrumentAction_SELECT_ONE_CHANNEL_MSG;
	/**
	 * Localized labels taken from Messages once, when the class loads.
	 */
	private static String LOGGER_CHANNELS = Messages.ConfigureSimulatedInstrumentAction_LOGGER_CHANNELS;
	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static String SAMPLING_LED = Messages.ConfigureSimulatedInstrumentAction_SAMPLING_LED;
	private static String EXTERNAL_DATA = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
	/**
	 * Channel labels from here down are fixed text used only for the check-box captions; the keys
	 * sent to the description come from ChannelKeyEnum.
	 */
	private static String TEMP = "Temperature";
	private static String PRESS_GENERIC = "Pressure";
	private static String PRESS_PARO = "Pressure - Paroscientific";
	private static String DISOLVEDO2_OXYGUARD = "Dissolved O₂ - Oxyguard";
	private static String DISOLVEDO2_OPTODE = "Dissolved O₂ - Optode";
	private static String DISOLVEDO2_RINKO = "Dissolved O₂ - Rinko";
	private static String COND_INDUCTIVE = "Conductivity - inductive";
	private static String FLUORO_CHLOROPHYLL = "Fluorometry - chlorophyll";
	private static String FLUORO_RHODAMINE = "Fluorometry - rhodamine";
	private static String FLUORO_UV = "Fluorometry - UV";
	private static String PAR_LICOR = "PAR - Licor";
	private static String PAR_BIOSPHERICAL = "PAR - Biospherical";
	private static String PH = "pH";
	private static String TRANSMISSOMETER = "Transmissometer";
	private static String TURBIDITY = "Turbidity";
	
	/**
	 * Parent composite obtained from the folder in fillTab; every widget of the tab is built under
	 * it.
	 */
	private Composite tabComp;
	/**
	 * One instance is shared by every channel check box; it only refreshes the dialog messages.
	 */
	private final VerifyChannelsListener verifyChannelsListener = new VerifyChannelsListener();
	/**
	 * Shared by both model radio buttons, which decide the model and reset the channel defaults.
	 */
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();

	// Autoranging flag for each selected channel, in channel order
	private ArrayList<Boolean> rangingChannel;
	// Whether any selected channel supports autoranging
	private Boolean hasAutoranging = false;

	/**
	 * Each model carries the label shown on its radio button and used as the dialog message.
	 */
	enum Model {
		XR420 ("XR(X)-420"), XR620("XR(X)-620");
		private String label;
		Model(String label) {
			this.label = label;
		}
		String getLabel() {
			return label;
		}
	}
	/**
	 * Set to XR420 by initialize and changed by ModelSelectionListener; getDescription and
	 * getTitleMessage read it, so both need fillTab to have run.
	 */
	private Model selection;

	/**
	 * Construct the L1_XRSimulationTab.
	 * 
	 * @param folder
	 *            - Tab folder for this tab.
	 */
	public L1_XRSimulationTab(TitleAreaDialog dialog, TabFolder folder) {
		// Only keeps the references; no widget exists until fillTab is called.
		this.folder = folder;
		this.dialog = dialog;
	}

	/**
	 * Create the content of the tab.
	 */
	private void createTabContent() {
		
		// Top composite
		Composite topComposite = new Composite(tabComp, SWT.NONE);
		// Two columns: the model group sits in the first cell, the channel group spans two rows in
		// the second, and the options group falls below the model group.
		GridLayout topGL = new GridLayout();
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;
		// The top composite grows horizontally with the tab but keeps its natural height.
		GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		
		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);
		
		// Logger model group
		Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
		GridLayout loggerTypeGroupGL = new GridLayout();
		loggerTypeGroupGL.numColumns = 1;
		loggerTypeGroupGL.makeColumnsEqualWidth = false;
		GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		loggerTypeGroup.setLayout(loggerTypeGroupGL);
		loggerTypeGroup.setLayoutData(loggerTypeGroupGD);	
		// The group caption is fixed text, unlike the localized channel and option captions.
		loggerTypeGroup.setText("Model");

		// Both radio buttons start enabled and unchecked here; initialize later checks XR420.
		XR420Button = new Button(loggerTypeGroup, SWT.RADIO);
		XR420Button.setEnabled(true);
		XR420Button.addSelectionListener(modelSelectionListener);
		XR420Button.setText(Model.XR420.getLabel());
		XR620Button = new Button(loggerTypeGroup, SWT.RADIO);
		XR620Button.setEnabled(true);	
		XR620Button.addSelectionListener(modelSelectionListener);
		XR620Button.setText(Model.XR620.getLabel());
		
		// Logger channel composite - include all possible channels
		Group groupChannels = new Group(topComposite, SWT.NONE);
		GridLayout gridLayoutChannelGroup = new GridLayout();
		gridLayoutChannelGroup.numColumns = 1;
		groupChannels.setLayout(gridLayoutChannelGroup);
		groupChannels.setText(LOGGER_CHANNELS);
		// Channel group takes extra width and height; verticalSpan is set on the same GridData
		// object after it is attached, so it still applies at layout time.
		GridData gridDataChannel = new GridData(SWT.LEFT, SWT.FILL, true, true);
		groupChannels.setLayoutData(gridDataChannel);
		gridDataChannel.verticalSpan = 2;

		conductivityInductiveButton = new Button(groupChannels, SWT.CHECK);
		conductivityInductiveButton.setText(COND_INDUCTIVE);
		conductivityInductiveButton.addSelectionListener(verifyChannelsListener);
		temperatureButton = new Button(groupChannels, SWT.CHECK);
		temperatureButton.setText(TEMP);
		temperatureButton.addSelectionListener(verifyChannelsListener);
		// composite for tstring
		Composite groupTString = new Composite(groupChannels, SWT.NONE);
		GridLayout gridLayoutgroupTString = new GridLayout();
		gridLayoutgroupTString.numColumns = 4;
		groupTString.setLayout(gridLayoutgroupTString);
		GridData gridDataTString = new GridData(SWT.LEFT, SWT.FILL, false, false);
		groupTString.setLayoutData(gridDataTString);
		gridDataTString.verticalSpan = 2;
		// Each string box has two listeners: the shared message refresher and the exclusivity
		// handler added further down.
		tString8Button = new Button(groupTString, SWT.CHECK);
		tString8Button.setText("T8");
		tString8Button.addSelectionListener(verifyChannelsListener);
		tString16Button = new Button(groupTString, SWT.CHECK);
		tString16Button.setText("T16");
		tString16Button.addSelectionListener(verifyChannelsListener);
		tString24Button = new Button(groupTString, SWT.CHECK);
		tString24Button.setText("T24");
		tString24Button.addSelectionListener(verifyChannelsListener);
		
		pressureGeneralButton = new Button(groupChannels, SWT.CHECK);
		pressureGeneralButton.setText(PRESS_GENERIC);
		pressureGeneralButton.addSelectionListener(verifyChannelsListener);
		pressureParoscientificButton = new Button(groupChannels, SWT.CHECK);
		pressureParoscientificButton.setText(PRESS_PARO);
		pressureParoscientificButton.addSelectionListener(verifyChannelsListener);
		dissolvedO2OxyguardButton = new Button(groupChannels, SWT.CHECK);
		dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
		dissolvedO2OxyguardButton.addSelectionListener(verifyChannelsListener);
		dissolvedO2OptodeButton = new Button(groupChannels, SWT.CHECK);
		dissolvedO2OptodeButton.setText(DISOLVEDO2_OPTODE);
		dissolvedO2OptodeButton.addSelectionListener(verifyChannelsListener);
		rinkoDOButton = new Button(groupChannels, SWT.CHECK);
		rinkoDOButton.setText(DISOLVEDO2_RINKO);
		rinkoDOButton.addSelectionListener(verifyChannelsListener);
		turbidityButton = new Button(groupChannels, SWT.CHECK);
		turbidityButton.setText(TURBIDITY);
		turbidityButton.addSelectionListener(verifyChannelsListener);
		fluorometryChlorophilButton = new Button(groupChannels, SWT.CHECK);
		fluorometryChlorophilButton.setText(FLUORO_CHLOROPHYLL);
		fluorometryChlorophilButton.addSelectionListener(verifyChannelsListener);
		fluorometryRhodamineButton = new Button(groupChannels, SWT.CHECK);
		fluorometryRhodamineButton.setText(FLUORO_RHODAMINE);
		fluorometryRhodamineButton.addSelectionListener(verifyChannelsListener);
		fluorometryUVButton = new Button(groupChannels, SWT.CHECK);
		fluorometryUVButton.setText(FLUORO_UV);
		fluorometryUVButton.addSelectionListener(verifyChannelsListener);
		PARLicorButton = new Button(groupChannels, SWT.CHECK);
		PARLicorButton.setText(PAR_LICOR);
		PARLicorButton.addSelectionListener(verifyChannelsListener);
		PARBiosphericalButton = new Button(groupChannels, SWT.CHECK);
		PARBiosphericalButton.setText(PAR_BIOSPHERICAL);
		PARBiosphericalButton.addSelectionListener(verifyChannelsListener);
		PHButton = new Button(groupChannels, SWT.CHECK);
		PHButton.setText(PH);
		PHButton.addSelectionListener(verifyChannelsListener);
		transmissometerButton = new Button(groupChannels, SWT.CHECK);
		transmissometerButton.setText(TRANSMISSOMETER);
		transmissometerButton.addSelectionListener(verifyChannelsListener);
		
		
		// pack sizes the group to the natural size of its check boxes.
		groupChannels.pack();
		
		// group for options
		Group groupOptions = new Group(topComposite, SWT.NONE);
		GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 1;
		groupOptions.setLayout(selectionGrid);
		groupOptions.setText(OPTIONS);
		GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, true, true);
		groupOptions.setLayoutData(gridDataOptions);

		// Option boxes start unchecked and are only read when the description is built.
		externalDataButton = new Button(groupOptions, SWT.CHECK);
		externalDataButton.setSelection(false);
		externalDataButton.setText(EXTERNAL_DATA);

		samplingLEDButton = new Button(groupOptions, SWT.CHECK);
		samplingLEDButton.setSelection(false);
		samplingLEDButton.setText(SAMPLING_LED);

		groupOptions.pack();

		// Temperature strings are only usable while temperature is selected,
		// and at most one of them can be selected at a time
		temperatureButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// When temperature is checked, the string boxes are enabled only for XR420; when
				// it is cleared, all three are disabled and unchecked, so checking temperature
				// again starts from a single temperature channel.
				if(temperatureButton.getSelection()){
					if(XR420Button.getSelection()){
						tString8Button.setEnabled(true);
						tString16Button.setEnabled(true);
						tString24Button.setEnabled(true);
					}
				} else {
					tString8Button.setEnabled(false);
					tString16Button.setEnabled(false);
					tString24Button.setEnabled(false);
					tString8Button.setSelection(false);
					tString16Button.setSelection(false);
					tString24Button.setSelection(false);
				}
			}
		});
		
		tString8Button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking T8 clears T16 and T24; unchecking it leaves the others alone, so zero
				// or one string stays checked, then the messages are refreshed.
				if(tString8Button.getSelection()){
					tString16Button.setSelection(false);
					tString24Button.setSelection(false);
					
				}
				setDialogMessage();
			}
		});
		
		tString16Button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same exclusivity rule as the T8 box, applied from the T16 side.
				if(tString16Button.getSelection()){
					tString8Button.setSelection(false);
					tString24Button.setSelection(false);
					
				}
				setDialogMessage();
			}
		});
		
		tString24Button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Same exclusivity rule, applied from the T24 side.
				if(tString24Button.getSelection()){
					tString16Button.setSelection(false);
					tString8Button.setSelection(false);
				}
				setDialogMessage();
			}
		});
		

		// Defaults are applied last because initialize sets selections on buttons that must
		// already exist.
		initialize();

	}
	
	/**
	 * Clears every channel box, strings included, but leaves the option boxes, model radios and
	 * enabled states untouched; setSelection does not fire selection events, so no listener runs
	 * here.
	 */
	public void deselectAllChannels(){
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
		// The composite must exist before the tab item that shows it, and both before the content
		// is built into it.
		tabComp = RBRComposite.get(folder);
		tab = RBRTabItem.get(folder, "XR(X)", tabComp);
		createTabContent();
	}
	
	/**
	 * Builds one calibration per channel, all with the same coefficients; for three channels it
	 * returns three GenericCalibration objects, each built from 1.0, 2.0, 3.0 and 4.0.
	 */
	private GenericCalibration[] generateCalibrations(
			ArrayList<String> channels) {
		GenericCalibration[] calibs = new GenericCalibration[channels.size()];

		for (int i = 0; i < channels.size(); i++) {
			calibs[i] = new GenericCalibration(1.0, 2.0, 3.0, 4.0);
		}

		return calibs;
	}

	@Override
	public LoggerDescription getDescription() {
		LoggerDescription description = null;

		switch (selection) {
		case XR420:
			// This call also rebuilds rangingChannel and hasAutoranging, which are read further
			// down in this method.
			ArrayList<String> channels = getSelectedChannels();
			generateCalibrations(channels);
			// The minimum-sampling-period flag is set when any of turbidity or the three
			// fluorometry boxes is checked, the same four channels that getSelectedChannels marks
			// as autoranging.
			boolean isMinimumSamplingPeriodDefinedXR420 = false;
			if (turbidityButton.getSelection() || fluorometryChlorophilButton.getSelection() ||
					fluorometryRhodamineButton.getSelection() || fluorometryUVButton.getSelection()) {
				isMinimumSamplingPeriodDefinedXR420 = true;
			}
			// Channel keys and ranging flags go in as arrays of equal length in the same order,
			// because getSelectedChannels appends exactly one flag per key.
			description = new ID_XR420(channels.toArray(new String[channels
					.size()]), isMinimumSamplingPeriodDefinedXR420, false,
					rangingChannel.toArray(new Boolean[rangingChannel.size()]));
			break;
		case XR620:
			ArrayList<String> channelsX = getSelectedChannels();
			generateCalibrations(channelsX);
			boolean isMinimumSamplingPeriodDefinedXR620 = false;
			if (turbidityButton.getSelection() || fluorometryChlorophilButton.getSelection() ||
					fluorometryRhodamineButton.getSelection() || fluorometryUVButton.getSelection()) {
				isMinimumSamplingPeriodDefinedXR620 = true;
			}
			// Same construction as the XR420 case, using the XR620 description type.
			description = new ID_XR620(channelsX.toArray(new String[channelsX
					.size()]), isMinimumSamplingPeriodDefinedXR620, false,
					rangingChannel.toArray(new Boolean[rangingChannel.size()]));
			break;

		default:
			description = new CreateGenericInstrument();
			break;
		}
		// These four entries are stored whatever the model; streaming-enabled is always false, and
		// HASAUTORANGING takes the flag computed by the most recent getSelectedChannels call.
		description.store(LoggerDescriptionKey.HASSTREAMING, externalDataButton.getSelection());
		description.store(LoggerDescriptionKey.ISSAMPLINGLEDENABLED, samplingLEDButton.getSelection());
		description.store(LoggerDescriptionKey.ISSTREAMINGENABLED, false);
		description.store(LoggerDescriptionKey.HASAUTORANGING, hasAutoranging);
		
		return description;
	}

	/**
	 * Besides validating, this updates enabled states, and it runs through setDialogMessage after
	 * each channel or model change.
	 */
	@Override
	public String getErrorMessage() {
		// Check if the Rinko Disolved O2 is selected
		// If it is, temperature button is selected, other TString are disabled
		if (rinkoDOButton.getSelection()) {
			// A Rinko sensor needs temperature: the box is checked and locked, and the string
			// boxes are disabled while their checked state is left as it is.
			temperatureButton.setSelection(true);
			temperatureButton.setEnabled(false);
			tString8Button.setEnabled(false);
			tString16Button.setEnabled(false);
			tString24Button.setEnabled(false);
		} else {
			temperatureButton.setEnabled(true);
			// String boxes come back only for XR420 with temperature checked; for XR620 they keep
			// the disabled state the model listener set.
			if (XR420Button.getSelection() && temperatureButton.getSelection()) {
				tString8Button.setEnabled(true);
				tString16Button.setEnabled(true);
				tString24Button.setEnabled(true);
			}
		}
		// Will be null if nothing is wrong
		if (getSelectedChannels().size() > 24) {
			return Messages.SimulatedInstrumentDialog_MAX24;
		} else if (!(conductivityInductiveButton.getSelection()
				|| temperatureButton.getSelection()
				|| pressureGeneralButton.getSelection()
				|| pressureParoscientificButton.getSelection()
				|| dissolvedO2OxyguardButton.getSelection()
				|| dissolvedO2OptodeButton.getSelection()
				|| rinkoDOButton.getSelection() 
				|| turbidityButton.getSelection()
				|| fluorometryChlorophilButton.getSelection() 
				|| fluorometryRhodamineButton.getSelection()
				|| fluorometryUVButton.getSelection() 
				|| PARBiosphericalButton.getSelection()
				|| PARLicorButton.getSelection() 
				|| PHButton.getSelection()
				|| transmissometerButton.getSelection())) {
			return SELECT_ONE_CHANNEL_MSG;
		}

		// A null result clears any error shown by the dialog.
		return null;
	}

	/**
	 * Keys follow the fixed order of the checks below, not the click order, and each key gets
	 * exactly one matching autoranging flag.
	 */
	private ArrayList<String> getSelectedChannels() {
		ArrayList<String> channels = new ArrayList<String>();

		// Both shared fields are reset on every call, so they always describe the channels
		// returned by the latest call.
		rangingChannel = new ArrayList<Boolean>();
		hasAutoranging = false;

		if (conductivityInductiveButton.getSelection()) {
			channels.add(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
			rangingChannel.add(false);
		}

		// Checked strings add their counts to one another; with T16 alone, sixteen temperature
		// keys replace the single one.
		if (temperatureButton.getSelection()) {
			// Check which TString is selected if so
			if (tString8Button.getSelection()) {
				for (int i = 0;i < 8;i++) {
					channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
					rangingChannel.add(false);
				}
			}
			if (tString16Button.getSelection()) {
				for (int i = 0;i < 16;i++) {
					channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
					rangingChannel.add(false);
				}
			}
			if (tString24Button.getSelection()) {
				for (int i = 0;i < 24;i++) {
					channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
					rangingChannel.add(false);
				}
			}
			// With no string checked, plain temperature contributes exactly one key.
			if(!tString8Button.getSelection() && !tString16Button.getSelection() && !tString24Button.getSelection()) {
				channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
				rangingChannel.add(false);
			}
		}

		if (pressureGeneralButton.getSelection()) {
			channels.add(ChannelKeyEnum.PRESSURE.getKey());
			rangingChannel.add(false);
		}
		if (pressureParoscientificButton.getSelection()) {
			channels.add(ChannelKeyEnum.PAROSCIENTIFIC.getKey());
			rangingChannel.add(false);
		}
		if (dissolvedO2OxyguardButton.getSelection()) {
			channels.add(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());
			rangingChannel.add(false);
		}
		if (dissolvedO2OptodeButton.getSelection()) {
			channels.add(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey());
			rangingChannel.add(false);
		}
		if (rinkoDOButton.getSelection()) {
			channels.add(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey());
			rangingChannel.add(false);
		}
		// Turbidity and the three fluorometry channels are the only ones flagged for autoranging,
		// and any of them sets hasAutoranging.
		if (turbidityButton.getSelection()) {
			channels.add(ChannelKeyEnum.TURBIDITY.getKey());
			hasAutoranging = true;
			rangingChannel.add(true);
		}
		if (fluorometryChlorophilButton.getSelection()) {
			channels.add(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey());
			hasAutoranging = true;
			rangingChannel.add(true);
		}
		if (fluorometryRhodamineButton.getSelection()) {
			channels.add(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey());
			hasAutoranging = true;
			rangingChannel.add(true);
		}
		if (fluorometryUVButton.getSelection()) {
			channels.add(ChannelKeyEnum.FLUOROMETRY_UV.getKey());
			hasAutoranging = true;
			rangingChannel.add(true);
		}
		// Both PAR sensors map to the same PAR key, so checking both adds two identical PAR
		// entries.
		if (PARLicorButton.getSelection()) {
			channels.add(ChannelKeyEnum.PAR.getKey());
			rangingChannel.add(false);
		}
		if (PARBiosphericalButton.getSelection()) {
			channels.add(ChannelKeyEnum.PAR.getKey());
			rangingChannel.add(false);
		}
		if (PHButton.getSelection()) {
			channels.add(ChannelKeyEnum.PH.getKey());
			rangingChannel.add(false);
		}
		if (transmissometerButton.getSelection()) {
			channels.add(ChannelKeyEnum.TRANSMITTANCE.getKey());
			rangingChannel.add(false);
		}

		return channels;
	}

	@Override
	public TabItem getTabItem() {
		return tab;
	}

	@Override
	public String getTitleMessage() {

		// The dialog message is just the label of the current model, for example "XR(X)-620".
		return selection.getLabel();
	}
	
	private void initialize(){
		// Starts as XR420 with conductivity, temperature and pressure checked; the string boxes
		// keep their default enabled state because setSelection fires no events.
		selection = Model.XR420;

		// Default selection for XR420
		temperatureButton.setSelection(true);
		pressureGeneralButton.setSelection(true);
		conductivityInductiveButton.setSelection(true);
		XR420Button.setSelection(true);
	}

	@Override
	public boolean isSelected() {
		// True only when the folder's currently selected item is this tab's item.
		return this.tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	/*
	 * Set the message of the wizard
	 */
	private void setDialogMessage() {
		// Messages are written only while this tab is visible, so a hidden tab never overwrites
		// what another tab shows.
		if (!isSelected())
			return;

		// Title first, then the error; computing the error may also change which boxes are
		// enabled.
		dialog.setMessage(this.getTitleMessage());
		dialog.setErrorMessage(this.getErrorMessage());

	}
	
	/**
	 * SelectionAdapter for channel check boxes.
	 * 
	 */
	class VerifyChannelsListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Any channel change re-runs validation through getErrorMessage and updates the
			// dialog.
			setDialogMessage();
		}
	}

	/**
	 * Listener to handle selection between different models selection
	 */
	public class ModelSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			
			//Deselect all channels
			deselectAllChannels();

			// The handler reads the radio buttons' current state rather than the event source, so
			// several events from one model switch all lead to the same result.
			if (XR420Button.getSelection()) {
				// Set the different Check boxes to their default setting
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				conductivityInductiveButton.setSelection(true);
				
				// Enable the TStrings
				tString8Button.setEnabled(true);
				tString16Button.setEnabled(true);
				tString24Button.setEnabled(true);

				selection = Model.XR420;
			} else if (XR620Button.getSelection()) {
				// Set the different check boxes to their default setting
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				conductivityInductiveButton.setSelection(true);
				
				// Disable the TStrings
				tString8Button.setEnabled(false);
				tString16Button.setEnabled(false);
				tString24Button.setEnabled(false);

				selection = Model.XR620;
			}

			// Refreshes the model label and error text to match the newly applied defaults.
			setDialogMessage();
		}
	}
}
