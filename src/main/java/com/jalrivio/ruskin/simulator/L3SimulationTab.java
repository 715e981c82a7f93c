/*
 * Builds a simulator dialog tab for an L3 instrument and turns the user's choices into an
 * L2Description. fillTab creates the widgets: preset configuration buttons, ten channel combos, a
 * sampling-feature combo and a housing label. initialize then applies the C.T.D concerto preset.
 * The three listeners share the combos, the preset name and the counters. Each change reruns
 * setUpFeatureControls and updateLoggerType, which rebuild the feature list and the model label
 * shown in the dialog. getDescription reads the same widgets, plus the nonCTDChannels count left
 * by the last updateLoggerType, so it must run after at least one such update.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.L2Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.BrevioDescription;
import com.jalrivio.ruskin.simulator.description.Concerto3Description;
import com.jalrivio.ruskin.simulator.description.GenericL3Description;
import com.jalrivio.ruskin.simulator.description.L2D_Duo3;
import com.jalrivio.ruskin.simulator.description.L2D_Maestro3;
import com.jalrivio.ruskin.simulator.description.L2D_Virtuoso3;

import java.util.ArrayList;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Simulator tab used to configure a simulated L3 instrument.
 */
public class L3SimulationTab implements IL2SimulationTab {
	/**
	 * Appended to product names so they show as superscript three, as in the preset labels below.
	 */
	private static final String UNICODE_SUPERSCRIPT_3 = "\u00B3"; 
	private static final String LOGGER2 = Messages.ConfigureSimulatedInstrumentAction_LOGGER2;
	private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static final String TITLE_GROUP_HOUSING = "Housing";
	private static final String LABEL_STANDARD_HOUSING = "Standard";
	/**
	 * Shown in the housing label only when the Brevio preset is chosen.
	 */
	private static final String LABEL_SHORT_HOUSING = "Short (RBRbrevio" + UNICODE_SUPERSCRIPT_3 + ")";
	private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
	private static final String TIDE = Messages.ConfigureSimulatedInstrumentAction_TIDE16;
	private static final String WAVE = Messages.ConfigureSimulatedInstrumentAction_WAVE16;
	private static final String FAST8 = Messages.ConfigureSimulatedInstrumentAction_FAST8;
	private static final String FAST16 = Messages.ConfigureSimulatedInstrumentAction_FAST16;
	private static final String FAST32 = Messages.ConfigureSimulatedInstrumentAction_FAST32;
	private static final String FEATURE_TOOLTIP = Messages.ConfigureSimulatedInstrumentAction_FEATURE_TOOLTIP;
	private static final String STANDARD_CONFIG = Messages.ConfigureSimulatedInstrumentAction_STANDARD_CONFIG;
	private static final String CHANNELS_GROUP_LABEL = Messages.Sl3SimulationTab_CHANNELS_GROUP_LABEL;

	/** For Duo³ T.D */
	private static final String DUO_TD = "RBRduo" + UNICODE_SUPERSCRIPT_3 + " T.D";
		
	/** For Duo³ C.T */
	private static final String DUO_CT = "RBRduo" + UNICODE_SUPERSCRIPT_3 + " C.T";
		
	/** For Concerto³ C.T.D */
	private static final String CONCERTO_CTD = "RBRconcerto" + UNICODE_SUPERSCRIPT_3 + " C.T.D";

	/** For Brevio³ C.T.D */
	private static final String BREVIO_CTD = "RBRbrevio" + UNICODE_SUPERSCRIPT_3 + " C.T.D";

	/**
	 * One push button is created per entry, in this order, and the button text is read back as
	 * standardConfigurationName, so these strings must match the switch cases in
	 * updateOptionsForStandardSelection.
	 */
	private static final String[] standardOptions = { DUO_TD, DUO_CT,
		CONCERTO_CTD,BREVIO_CTD };

	/**
	 * Item 0 of every channel combo except the first, so in those combos the selection index is
	 * one above the matching allChannels index.
	 */
	private static final String EMPTY = "------"; //$NON-NLS-1$

	/** Number of channel combo boxes shown */
	private final static int MAX_NUMBER_OF_CHANNELS = 10;
	
	/**
	 * Receives the model label through setDialogMessage.
	 */
	private final TitleAreaDialog dialog;
	private final TabFolder folder;
	/**
	 * Used both for the TabItem and for its Composite in fillTab.
	 */
	private final int style;
	private TabItem tab;
	private Composite tabComp;
	private Composite topComposite;
	
	/**
	 * Model label rebuilt by updateLoggerType and shown after generationLabel in the title
	 * message.
	 */
	private String model = "";
	/**
	 * Created in createChannelControls, so every method that walks it needs fillTab to have run
	 * first.
	 */
	private Combo[] channels;
	
	
	/**
	 * The order of this list fixes the order of the items in every channel combo, so a combo
	 * position maps straight to an index here once the EMPTY offset is removed.
	 */
	private final List<L2ChannelKeyEnum> allChannels = L2ChannelKeyEnum.getL3SimulationChannels();
	private Combo featureCombo;
	private Label housingLabel;
	
	/**
	 * Set in initialize from the L3 firmware vintage.
	 */
	private String generationLabel;

	private final List<Button> standardConfigurationButtons = new ArrayList<Button>();
	/**
	 * Text of the last preset button pressed, or CONCERTO_CTD after initialize; isBrevio and the
	 * preset switch compare against it.
	 */
	private String standardConfigurationName = "";

	private final ChannelSelectionListener channelSelectionListener = new ChannelSelectionListener();
	private final FeatureSelectionListener featureSelectionListener = new FeatureSelectionListener();
	private final ConfigurationSelectionListener configurationSelectionListener = new ConfigurationSelectionListener();

	/**
	 * These three counters are reset and recomputed on each updateLoggerType call; nonCTDChannels
	 * also decides between Maestro and Concerto in getDescription.
	 */
	private int numberOfChannels = 0;
	private int numberOfTStringChannels = 0;
	private int nonCTDChannels = 0;
	
	public L3SimulationTab(TitleAreaDialog dialog, TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;
		this.dialog = dialog;
	}

	/**
	 * Walks the combos in order and stops at the first empty one, returning true there. Every
	 * selected channel must be conductivity, temperature or pressure, and no kind may appear
	 * twice. Example: C, T, P, then EMPTY gives true; C, T, T gives false at the third combo; C
	 * then Tilt gives false at Tilt.
	 */
	private boolean canSampleAt32Hz(){
		boolean foundC = false;
		boolean foundT = false;
		boolean foundP = false;
		for (Combo channel : channels){
			int index = getSelectionIndex(channel);
			if (index < 0) {
				return true;
			}
			
			if (!getChannelType(index).isConductivityChannel() && 
				!getChannelType(index).isTemperatureChannel() &&
				!getChannelType(index).isPressureChannel()){
				return false;
			}
			
			if ((getChannelType(index).isConductivityChannel() && foundC) ||
				(getChannelType(index).isTemperatureChannel() && foundT) ||	
				(getChannelType(index).isPressureChannel() && foundP)){
				return false;
			}
			
			if (getChannelType(index).isConductivityChannel()) {
				foundC = true;
			} else if (getChannelType(index).isTemperatureChannel()) {
				foundT = true;
			} else if (getChannelType(index).isPressureChannel()) {
				foundP = true;
			}
		}
		return true;
	}
	
	/**
	 * Clears all channel selection starting from <code>channelIndex</code>.
	 * @param channelIndex
	 */
	private void clearChannels(int channelIndex){
		// Item 0 is EMPTY for every combo after the first, so passing 1 keeps channel 0 and
		// empties all later channels.
		for (int j = channelIndex; j < channels.length; ++j) {
			channels[j].select(0);
		}
	}
	
	/**
	 * NORMAL is always offered. A T-string limits the list to NORMAL alone. Otherwise FAST8 and
	 * FAST16 are added, FAST32 only when canSampleAt32Hz holds, and TIDE and WAVE only for a
	 * non-Brevio setup with a pressure or frequency-module channel.
	 */
	private void configureFeatureComboOptions(){
		featureCombo.removeAll();
		
		featureCombo.add(NORMAL);
		if (hasTString()){
			return;
		}
		
		featureCombo.add(FAST8);
		featureCombo.add(FAST16);
		if (canSampleAt32Hz()){
			featureCombo.add(FAST32);
		}

		if (!isBrevio() && hasPressureChannel()){
			featureCombo.add(TIDE);
			featureCombo.add(WAVE);
		}
	}

	/**
	 * Channel controls consist of <code>MAX_NUMBER_OF_CHANNELS</code> combo boxes. 
	 * @param composite
	 */
	private void createChannelControls(Composite composite) {
		Group loggerChannelsGroup = new Group(composite, SWT.NONE);
		GridLayout loggerChannelsGroupGL = new GridLayout();
		loggerChannelsGroupGL.numColumns = 1;
		loggerChannelsGroupGL.makeColumnsEqualWidth = false;
		loggerChannelsGroupGL.verticalSpacing = 2;
		GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
		loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
		loggerChannelsGroup.setText(CHANNELS_GROUP_LABEL);

		// Always ten combos, whatever the preset; presets and the listener enable only as many as
		// are in use.
		channels = new Combo[MAX_NUMBER_OF_CHANNELS];

		ArrayList<String> options = new ArrayList<String>();
		for (int i = 0; i < channels.length; i++) {
			options.clear();
			channels[i] = new Combo(loggerChannelsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData channelGD = new GridData(SWT.FILL, SWT.FILL, false, false);
			channels[i].setLayoutData(channelGD);
			// The first combo has no EMPTY entry, so at least one channel is always selected.
			if (i != 0) {
				options.add(EMPTY);
			}
			// The list is built again for each combo but has the same content each time, in
			// allChannels order, which keeps item positions in line with list indices.
			options.addAll(generateSortedChannelList());
			channels[i].setItems(options.toArray(new String[options.size()]));
			channels[i].addSelectionListener(channelSelectionListener);
		}
	}

	private void createFeatureControls(Composite composite) {
		Group groupOptions = new Group(composite, SWT.NONE);
		GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 4;
		groupOptions.setLayout(selectionGrid);
		groupOptions.setText(OPTIONS);
		GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false);
		groupOptions.setLayoutData(gridDataOptions);
		groupOptions.setToolTipText(FEATURE_TOOLTIP);

		// Left empty here; setUpFeatureControls fills it after initialize.
		featureCombo = new Combo(groupOptions, SWT.DROP_DOWN | SWT.READ_ONLY);
		featureCombo.addSelectionListener(featureSelectionListener);
	}

	private void createHousingControls(Composite composite) {
		Group group = new Group(composite, SWT.NONE);
		GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 4;
		group.setLayout(selectionGrid);
		group.setText(TITLE_GROUP_HOUSING);
		GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false);
		group.setLayoutData(gridDataOptions);
		group.setToolTipText(FEATURE_TOOLTIP);

		housingLabel = new Label(group, SWT.NONE);
		housingLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		featureCombo.addSelectionListener(featureSelectionListener);
	}

	private void createStandardConfigurationControls(Composite parent) {
		Group standardConfigurationsGroup = new Group(parent, SWT.NONE);
		GridLayout standardConfigurationsGroupGL = new GridLayout(1, false);
		standardConfigurationsGroupGL.verticalSpacing = 2;
		standardConfigurationsGroup.setLayout(standardConfigurationsGroupGL);
		standardConfigurationsGroup.setText(STANDARD_CONFIG);
		GridData standardConfigurationsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		standardConfigurationsGroup.setLayoutData(standardConfigurationsGroupGD);
		
		// Each button shares one listener, which tells the presets apart only by the button text.
		for (String option : standardOptions) {
			GridData buttonGD = new GridData(SWT.LEFT, SWT.FILL, true, false);
			Button button = new Button(standardConfigurationsGroup, SWT.PUSH);
			button.setText(option);
			button.setLayoutData(buttonGD);
			button.addSelectionListener(configurationSelectionListener);
			standardConfigurationButtons.add(button);
		}
	}

	/**
	 * Two-column grid: the preset and channel groups fill the first row, and the options and
	 * housing groups the second. The order of calls matters, because createHousingControls uses
	 * featureCombo and initialize needs every widget in place.
	 */
	private void createTabContent(){
		topComposite = new Composite(tabComp, SWT.NONE);
		GridLayout topGL = new GridLayout();
		topGL.verticalSpacing = 0;
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;
		GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);

		createStandardConfigurationControls(topComposite);
		createChannelControls(topComposite);
		createFeatureControls(topComposite);
		createHousingControls(topComposite);

		initialize();
	}
	
	/**
	 * Disables all channel combos.
	 */
	private void disableChannels(){
		for (Combo channel : channels){
			channel.setEnabled(false);
		}
	}
	
	/**
	 * Enables a channel.
	 * @param channelArrayIndex
	 * @param selectedChannel
	 */
	private void enableChannel(int channelArrayIndex,int selectedChannel){
		// selectedChannel is an allChannels index, shifted by one past EMPTY for combos after the
		// first. The next combo is enabled and reset to EMPTY so the user can add a channel after
		// the preset ones. channelArrayIndex must be below channels.length - 1, or the access to
		// the next combo fails. Example: enableChannel(0, 5) selects item 5 in combo 0 and opens
		// combo 1 on EMPTY.
		channels[channelArrayIndex].select(channelArrayIndex == 0 ? selectedChannel : selectedChannel + 1);
		channels[channelArrayIndex].setEnabled(true);
		channels[channelArrayIndex + 1].setEnabled(true);
		channels[channelArrayIndex + 1].select(0);
		
	}
	
	@Override
	public void fillTab() {
		// Entry point for building the tab; the other public methods rely on the widgets made
		// here.
		tab = new TabItem(folder, style);
		tab.setText(LOGGER2);
		tabComp = new Composite(folder, style);
		GridData tabCompGD = new GridData();
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.marginHeight = 0;
		tabCompGL.marginTop = 5;
		tabCompGL.marginBottom = 0;
		tabCompGL.verticalSpacing = 0;
		tabCompGL.numColumns = 1;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);
		tab.setControl(tabComp);
		
		createTabContent();
		tabComp.pack();
	}
	
	/**
	 * Makes one display string per channel in allChannels order, so string position equals list
	 * index. Key prefixes are checked in order, and the first match decides the text. Example: a
	 * key starting with fluo shows as Fluorometer followed by its sensor model; a channel matching
	 * no rule shows just its calibration name.
	 */
	private List<String> generateSortedChannelList(){
		List<String> list = new ArrayList<String>();
		for(L2ChannelKeyEnum channel : allChannels){
			if (channel.getKey().startsWith("fluo")){
				list.add("Fluorometer  -   " + channel.getSensorModel());
				continue;
			}
				
			if (channel.getKey().startsWith("par")){
				list.add(channel.getCalibrationName() + "  -   " + channel.getSensorModel());
				continue;
			}
			
			if (channel.getKey().startsWith("turb")){
				list.add(channel.getCalibrationName() + "  -   " + channel.getSensorModel());
				continue;
			}
			
			if (channel.getKey().startsWith("doxy")){
				list.add(channel.getCalibrationName() + "  -   " + channel.getSensorModel());
				continue;
			}
			
			if (channel.equals(L2ChannelKeyEnum.TEMPERATURE_STRING)){
				list.add(channel.getCalibrationName() + " string  - T12");
				continue;
			}
			
			if (channel.equals(L2ChannelKeyEnum.ATTITUDE_ACCELERATION)){
				list.add("Tilt"); //$NON-NLS-1$
				continue;
			}
			
			if (channel.equals(L2ChannelKeyEnum.ALTIMETER_ECHO_L2)){
				list.add("Altimeter"); //$NON-NLS-1$
				continue;
			}
			
			if (channel.equals(L2ChannelKeyEnum.PARTIAL_CO2_PRESSURE_TURNER_C_SENSE) || channel.equals(L2ChannelKeyEnum.PARTIAL_CO2_PRESSURE_PRO_OCEANUS_MINI)){
				list.add(channel.getCalibrationName() + " - " + channel.getSensorModel());
				continue;
			}
			
			list.add(channel.getCalibrationName());
		}
		return list;
	}
	
	/**
	 * Expects a raw allChannels index, with any EMPTY offset already removed by the caller.
	 */
	private L2ChannelKeyEnum getChannel(int selection){
		return allChannels.get(selection);
	}
	
	private L2ChannelType getChannelType(int index) {
		return getChannelType(getChannel(index));
	}
	
	/**
	 * A new wrapper is built on each call, so repeated checks in a loop each construct their own
	 * L2ChannelType.
	 */
	private L2ChannelType getChannelType(L2ChannelKeyEnum key) {
		return new L2ChannelType(key);
	}
	
	@Override
	public L2Description getDescription(){
		// Turns each selected combo into one module list and flattens all modules into
		// channelList. Empty combos after the first are skipped. The listener keeps selected
		// channels contiguous, so this reads the leading run of selections.
		boolean hasPressure = false;
		boolean hasDO = false;
		int countOxyguardChannels = 0;

		GenericL3Description description = null;
		ArrayList<L2ChannelKeyEnum> channelList = new ArrayList<L2ChannelKeyEnum>();
		List<List<L2ChannelKeyEnum>> modules = new ArrayList<List<L2ChannelKeyEnum>>();
		
		for (int i = 0; i < channels.length; i++){
			ArrayList<L2ChannelKeyEnum> moduleChannels = new ArrayList<L2ChannelKeyEnum>();
			
			// The first channel is always used, the others only when not empty
			if ((i == 0 || (channels[i].getSelectionIndex() != 0))) {
				// Removes the EMPTY offset for combos after the first. Combo 0 is used as is and
				// must have a selection here.
				int index = channels[i].getSelectionIndex() - (i != 0 && channels[i].getSelectionIndex() != 0 ? 1 : 0);
				L2ChannelKeyEnum selection = allChannels.get(index);

				// Some selections expand into several channels in one module: Tilt into three
				// attitude channels, the two ODO kinds into their temperature plus oxygen
				// channels, the radiometer into irradiance plus its temperature, and any FE_T12
				// channel into twelve copies. Example: C, T, P, ODO gives modules of size 1, 1, 1,
				// 2 and five keys in all.
				if (selection.equals(L2ChannelKeyEnum.ATTITUDE_ACCELERATION)){
					moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_ACCELERATION);
					moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_ACCELERATION);
					moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_ACCELERATION);
				} else if (selection.equals(L2ChannelKeyEnum.DISSOLVED_O2_ODO)){
					moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_L2_ODO);
					moduleChannels.add(L2ChannelKeyEnum.DISSOLVED_O2_ODO);
				} else if (selection.equals(L2ChannelKeyEnum.DISSOLVED_O2_ODO_LOWLIGHT)){
					moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_L2_ODO_LOWLIGHT);
					moduleChannels.add(L2ChannelKeyEnum.DISSOLVED_O2_ODO_LOWLIGHT);
				} else if (selection.equals(L2ChannelKeyEnum.IRRADIANCE_RADIOMETER_475NM)) {
					moduleChannels.add(L2ChannelKeyEnum.IRRADIANCE_RADIOMETER_475NM);
					moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_RADIOMETER_RBR);
				} else {
					if (selection.getModuleType().equals(ModuleType.FE_T12)) {
						for (int j = 0; j < 12; j++) {
							moduleChannels.add(selection); 															
						}
					} else {
						moduleChannels.add(selection); 															
					}
				}
				
				modules.add(moduleChannels);
				channelList.addAll(moduleChannels);
			} 
		}
		
		// Computed over the expanded channels, so a pressure channel inside any module counts.
		hasPressure = channelList.stream().filter(s -> s.isPressureChannel()).count() > 0;
		countOxyguardChannels = (int) channelList.stream().filter(s -> s.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I)).count();
		hasDO = countOxyguardChannels > 0;
		
		L2ChannelKeyEnum[] channelKeys = channelList.toArray(new L2ChannelKeyEnum[channelList.size()]);
				
			
		// We have to handle the integrated/satlantic oxyguard. In case there is an oxyguard
		// together with a pressure channel, every integrated oxyguard is swapped for the
		// front-end oxyguard sensor.
		if (hasPressure && hasDO){ 
			for (List<L2ChannelKeyEnum> module : modules){
				for (L2ChannelKeyEnum key : module){
					if (key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I)){
						module.remove(key);
						key = L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_FE;
						module.add(key);
					}
				}
			}
		}		
		// In case only more than one oxyguard but no pressure module then only the first one found will be the integrated oxyguard
		else if (countOxyguardChannels > 1){
			boolean foundFirst = false;
			for (List<L2ChannelKeyEnum> module : modules){
				for (L2ChannelKeyEnum key : module){
					if (key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I)){
						if (foundFirst) {
							module.remove(key);
							key = L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_FE;
							module.add(key);
						}								
						foundFirst = true;
					}
				}
			}
		}
		
		// Create the description according to the type of description and the number of sensors.
		if (isBrevio()) {
			description = new BrevioDescription(modules);
		} else {
			switch (channelKeys.length){
			case 1:
				description = new L2D_Virtuoso3(modules);
				break;
			case 2:
				description = new L2D_Duo3(modules);
				break;
			default:
				if (nonCTDChannels > 2) {
					description = new L2D_Maestro3(modules);
				} else {
					description = new Concerto3Description(modules);
				}
				break;
			}
		} 

		// All loggers are connected through USB.
		description.setLink(Link.USB.toString());
		
		// Mid-depth is a default setting.
		if (hasPressure) {
			description.addDirectionDependentSamplingFeature();
		}
		
		// Set the tide feature, if needed.
		if (featureCombo.getText().equals(TIDE)) {
			description.addTideFeature(SamplingFeature.TIDE);
			description.removeDirectionDependentSamplingFeature();  // Tide feature excludes mid-depth.
		}
		// Set the wave feature, if needed.
		else if (featureCombo.getText().equals(WAVE)) {
			description.addWaveFeature(SamplingFeature.WAVE);
			description.removeDirectionDependentSamplingFeature(); // Wave feature excludes mid-depth.							
		}
		else if (featureCombo.getText().equals(FAST8)) {
			description.addFastFeature(SamplingFeature.FAST8);
		}
		else if (featureCombo.getText().equals(FAST16)) {
			description.addFastFeature(SamplingFeature.FAST16);
		}
		else if (featureCombo.getText().equals(FAST32)) {
			description.addFastFeature(SamplingFeature.FAST32);
		}
		else { // normal sampling
			description.addFastFeature(SamplingFeature.NONE2);
			description.removeDirectionDependentSamplingFeature();  // Feature excludes mid-depth.
		}
		
		description.setPowerSupply("0004334revA");
		
		return description;
	}
	
	/**
	 * NORMAL adds no suffix to the model label; any other feature text is appended as shown.
	 */
	private String getFeatureLabel(){
		String featureText = featureCombo.getText();
		if (featureText.equalsIgnoreCase(NORMAL)){
			return "";
		}
		
		return featureText;
	}

	/**
	 * Tells the combos apart by item count: only the first has exactly allChannels.size() items.
	 * The result is an allChannels index, -1 for EMPTY, or below that for a combo with no
	 * selection; callers treat any negative value as the end of the selected channels.
	 */
	private int getSelectionIndex(Combo channel){
		return channel.getItems().length == allChannels.size() ? channel.getSelectionIndex() : channel.getSelectionIndex() - 1;
	}

	@Override
	public String getTitleMessage(){
		return generationLabel + "  -  " + model;
	}
	
	/**
	 * Stops at the first empty combo with false. A frequency-module channel counts as pressure
	 * here, which is what lets TIDE and WAVE appear for it.
	 */
	private boolean hasPressureChannel(){
		for (Combo channel : channels) {
			int selection = getSelectionIndex(channel);
			
			if (selection < 0) {
				return false;
			}
			
			if (getChannelType(selection).isPressureChannel() ||
					getChannel(selection).getModuleType().isFrequencyModule() ) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean hasTString(){
		for (Combo channel : channels) {
			// Same offset rule as getSelectionIndex, written inline.
			int selection = channel.getItems().length == allChannels.size() ? channel.getSelectionIndex() : channel.getSelectionIndex() - 1;	
			if (selection < 0) {
				return false;
			}
			L2ChannelKeyEnum key = allChannels.get(selection);
			if (new L2ChannelType(key).isTstring()){
				return true;
			}
		}
		return false;
	}

	private void initialize() {
		this.generationLabel = L2FirmwareType.L3.getVintage(null);
		// The tab opens on the C.T.D concerto preset, which also fills the feature combo and the
		// first model label.
		standardConfigurationName = CONCERTO_CTD;
		updateOptionsForStandardSelection();
	}

	private boolean isBrevio() {
		return standardConfigurationName.equals(BREVIO_CTD);
	}
	
	@Override
	public boolean isSelected(){
		// Used so that only the visible tab writes its model into the dialog message.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}
	
	/**
	 * Positions are 1-based combo numbers; each set call also opens the following combo on EMPTY,
	 * so after a preset the user can still add channels.
	 */
	private void selectCTChannels(){
		setConductivityChannel(1);
		setTemperatureChannel(2);
	}
	
	private void selectCTDChannels(){
		setConductivityChannel(1);
		setTemperatureChannel(2);
		setPressureChannel(3);
	}
	
	private void selectTDChannels(){
		setTemperatureChannel(1);
		setPressureChannel(2);
	}
	
	/**
	 * Picks the first conductivity channel in allChannels order; if none exists, the combo is left
	 * unchanged.
	 */
	private void setConductivityChannel(int channelIndex){
    	int arrayIndex = channelIndex - 1;
		for (int j = 0; j<allChannels.size(); ++j) {
    		if (new L2ChannelType(allChannels.get(j)).isConductivityChannel()) {
    			enableChannel(arrayIndex,j);
    			break;
    		}   		
    	}
	}
	
	private void setDialogMessage() {
		if (!isSelected()) {
			return;
		}
		dialog.setMessage(getTitleMessage());
	}
	
	private void setPressureChannel(int channelIndex){
    	int arrayIndex = channelIndex - 1;
		for (int j = 0; j<allChannels.size(); ++j) {
    		if (new L2ChannelType(allChannels.get(j)).isPressureChannel()) {
    			// Only the L2_PRES module type is used, so other pressure-type channels are passed
    			// over.
    			if (allChannels.get(j).getModuleType().equals(ModuleType.L2_PRES)){
    				enableChannel(arrayIndex,j);
    				break;
    			}
    		}   		
    	}
	}
	
	private void setTemperatureChannel(int channelIndex){
    	int arrayIndex = channelIndex - 1;
		for (int j = 0; j<allChannels.size(); ++j) {
    		if (new L2ChannelType(allChannels.get(j)).isTemperatureChannel()) {
    			// Only the L2_TEMP module type is used, so other temperature-type channels are
    			// passed over.
    			if (allChannels.get(j).getModuleType().equals(ModuleType.L2_TEMP)){
    				enableChannel(arrayIndex,j);
    				break;
    			}
    		}   		
    	}
	}
	
	/**
	 * Rebuilds the available features, keeping the previous selection where possible.
	 */
	private void setUpFeatureControls() {
		// The feature combo is rebuilt and the previous option is looked up by its text, so a
		// surviving option stays selected even if its position changes.
		String selection = featureCombo.getText(); // Keep the current option, or the first one if none.
	
		// Previous text is read before the rebuild, because removeAll clears it.
		configureFeatureComboOptions();
	
		int index = featureCombo.indexOf(selection);
		featureCombo.select(index >= 0 ? index : 0); // Fall back to the first option if it is no longer available.
		featureCombo.setEnabled(true);
		// Relayout is needed because the options group may change width when the item list
		// changes.
		featureCombo.getParent().layout(true);
	}

	private void updateHousingText(String housing) {
		housingLabel.setText(housing);
		// Packed so the group fits the new text, which is longer for the short-housing label.
		housingLabel.pack(true);
	}

	/**
	 * Builds the model label from the marketing keys of selected channels joined by dots, and
	 * counts channels the way the instrument reports them. T, P and C each add one channel and no
	 * non-CTD channels. FE_PH and unlisted types add one and one non-CTD. FE_FREQ and FE_SLRT add
	 * two and two non-CTD. FE_ATTITUDE adds three and no non-CTD. FE_T12 adds twelve and one
	 * non-CTD, and is left out of the dotted list.
	 */
	private void updateLoggerType(){
		numberOfChannels = 0;
		numberOfTStringChannels = 0;
		nonCTDChannels = 0;
		String tstringMarketingLabel = "";
		String label = "";
		boolean addLeadingDot = false;
		for (int i = 0; i < channels.length; i++) {
			int offset = (i == 0 ? 0 : 1);
			// EMPTY combos after the first are skipped rather than ending the loop.
			if (offset > 0 && channels[i].getSelectionIndex() < offset) {
				continue;
			}

			L2ChannelKeyEnum channel = allChannels.get(channels[i].getSelectionIndex() - offset);
			switch ((ModuleType) channel.getModuleType()) {			
			case FE_T12:
				tstringMarketingLabel = channel.getMarketingKey();
				numberOfChannels += 12;
				numberOfTStringChannels += 12;
				nonCTDChannels++;
				// Skips the shared label step, so a T-string adds its key only once, at the end
				// with its count.
				continue;			
			case FE_PH:
				nonCTDChannels++;
				break;
			case L2_TEMP:
			case L2_PRES:
			case FE_COND:
				break;
			case FE_FREQ:
				numberOfChannels++;
				nonCTDChannels += 2;
				break;
			case FE_ATTITUDE:
				numberOfChannels += 2;
				break;
			case FE_SLRT:
				numberOfChannels += 1;
				nonCTDChannels += 2;
				break;
			default:
				nonCTDChannels ++;
				break;
			}
						
			numberOfChannels++;
			label += addLeadingDot ? "." : "";
			label += channel.getMarketingKey();
			
			addLeadingDot = true;
		}
		
		// The T-string goes last as its key followed by the channel count, with a dot only when
		// other channels come before it.
		if (numberOfTStringChannels > 0) {
			if (numberOfChannels > numberOfTStringChannels) {
				label += "."; //$NON-NLS-1$
			}
			label += tstringMarketingLabel;
			label += numberOfTStringChannels;
		}

		
		// Model name chosen by channel count. Example: C, T, P plus pH gives 4 channels and 1
		// non-CTD, so Concerto; two more unlisted sensors raise non-CTD to 3, so Maestro. A Brevio
		// preset wins for any count of three or more.
		switch (numberOfChannels) {
		case 0:
		case 1:
			label = L2Model.RBRVIRTUOSO3.getUnicodeName() + " " + label;
			break;
		case 2:
			label = L2Model.RBRDUO3.getUnicodeName() + " " + label;
			break;
		default:
			if (isBrevio()){
				label = L2Model.RBRBREVIO3.getUnicodeName() + " " + label;
			} else {
				if (nonCTDChannels > 2) {
					label = L2Model.RBRMAESTRO3.getUnicodeName() + " " + label;
				} else {
					label = L2Model.RBRCONCERTO3.getUnicodeName() + " " + label;				
				}
			}
			break;
		}
		
		// Appended with no separator; it is empty for NORMAL.
		label += getFeatureLabel();
		model = label;
		
		setDialogMessage();
	}

	/**
	 * Resets to a single channel and disables every combo, then lets the preset enable the combos
	 * it fills. The Brevio case disables them all again, so its channels cannot be changed. An
	 * unknown name leaves all combos disabled. Features are rebuilt before the label so the label
	 * uses a valid feature.
	 */
	private void updateOptionsForStandardSelection() {
		clearChannels(1);
		disableChannels();
		
		switch (standardConfigurationName){
		case DUO_TD:
			selectTDChannels();
			updateHousingText(LABEL_STANDARD_HOUSING);
	    	break;
		
		case DUO_CT:
	    	selectCTChannels();
	    	updateHousingText(LABEL_STANDARD_HOUSING);
	    	break;
	    	
		case BREVIO_CTD:
			selectCTDChannels();
			disableChannels();
			updateHousingText(LABEL_SHORT_HOUSING);
			break;
	    					
		case CONCERTO_CTD:
			selectCTDChannels();
	    	updateHousingText(LABEL_STANDARD_HOUSING);
	    	break;
	    	
    	default:
    		// nothing
    	}

		setUpFeatureControls();
		updateLoggerType();
	}
	
	/**
	 * Keeps the selected channels contiguous. Once a combo shows EMPTY, every later combo is reset
	 * and disabled; a filled combo enables the next one. Features are then rebuilt for the new
	 * channels, and the model label is recomputed.
	 */
	public class ChannelSelectionListener extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// First channel is always enabled.
			channels[0].setEnabled(true);
			
			// Set enabling/disabling for all others.
			for (int i = 1; i < channels.length; i++) {
				if (channels[i].getSelectionIndex() == 0) {
					for (int j = i + 1; j < channels.length; j++) {
						channels[j].select(0);
						channels[j].setEnabled(false);
					}
				} else if (i + 1 < channels.length) {				
					channels[i + 1].setEnabled(true);
				}
			}
						
			setUpFeatureControls();
			setDialogMessage();
			updateLoggerType();
		}

	}
	
	public class ConfigurationSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The button text is the preset name, matching one of standardOptions.
			standardConfigurationName = ((Button)e.widget).getText();
			updateOptionsForStandardSelection();
		}
	}

	public class FeatureSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// updateLoggerType already recomputes the label that setDialogMessage then shows.
			updateLoggerType();
			setDialogMessage();
		}
	}
}
