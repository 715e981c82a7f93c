package com.jalrivio.ruskin.ui.charting.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page with two tabs: one for channel visibility check boxes and one for per-channel
 * colours. Colour edits are kept in a page-local ColorRegistry and visibility edits live only in
 * the check boxes. Neither is written to RBRPreferences until performOk.
 */
public class ChartingPreferencePage extends PreferencePage 
									implements IWorkbenchPreferencePage {
	/**
	 * Holds the colours shown on this page, keyed by channel key. Every key put here is written
	 * back by performOk, so entries must only use keys from RBRPreferences.getChannelKeys().
	 */
	private final ColorRegistry colorRegistry = new ColorRegistry();
	private ColorSelector colorSel;
	private RGB[] instanceColours;
	private Button conductivityButton;
	private Button defaultShowTimeStamps;
	private Button defaultShowLoggerErrors;
	private Button densityAnomalyButton;
	private Button depthButton;
	private Button dissolvedO2Button;
	private Button dissolvedO2DerivedButton;
	private Button distanceButton;
	private Button distanceDerivedButton;
	private Button fluorometerButton;
	private Button hideAllDerivedChannels;
	private Button hideAllMeasuredChannels;
	private Button hideMeasuredChannels;
	private Button orpButton;
	private Button parButton;
	private Button phButton;
	private Button pressureButton;
	private Button pressureDerivedButton;
	private Button quartzPeriodButton;
	private Button quartzTemperatureButton;
	private Button quartzPressureButton;
	private Button salinityButton;
	private Button saveLiveDataAutomatically;
	private Button specConductivityButton;
	private Button speedOfSoundButton;
	private Button temperatureButton;
	private Button transmittanceButton;
	private Button turbidityButton;
	private Button voltageButton;
	private Button defaultExpandChannelsAxis;
	private Composite measuredChannelsComposite;
	private Composite derivedChannelsComposite;
	private TableViewer tableViewer;
	
	public ChartingPreferencePage() {
		super();
		// The page reads and writes through the shared RBRPreferences store, so super.performOk
		// and super.performDefaults act on that store.
		setPreferenceStore(RBRPreferences.getPreferenceStore());
		setDescription(Messages.ChartingPreferencePage_DEFAULT_SETTINGS_HEADING);
	}
	
	/**
	 * Create UI controls for "Channel Colours" Tab
	 * 
	 * @param parent
	 * @return the control for this "Channel Colours" Tab
	 */
	private Control createChannelColoursTab(TabFolder parent) {
		// Channels Group
		Composite channelGrp = new Composite(parent, SWT.NONE);
		channelGrp.setLayout(new GridLayout(1, true));
		((GridLayout) channelGrp.getLayout()).marginLeft = 0;
		channelGrp.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Container
		Composite colourGrp = new Composite(channelGrp, SWT.NONE);
		colourGrp.setLayout(new GridLayout(2, false));
		colourGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				false, false));

		// Now add table and color selector to group
		createTable(colourGrp);
		createColorSelector(colourGrp);
		
		Label previewColourslabel = new Label(channelGrp, SWT.NONE);
		previewColourslabel.setText(Messages.ChartingPreferencePage_PREVIEW_COLOURS);

		return channelGrp;
	}

	/**
	 * Create UI controls for "Channel Visibility" Tab
	 * 
	 * @param parent
	 * @return the control for this "Channel Visibility" Tab
	 */
	private Control createChannelVisibilityTab(TabFolder parent) {
		// Channel Tab contains toggle buttons
		Composite comp = new Composite(parent, SWT.NONE);
		
		GridLayout compGL = new GridLayout(1, false);
		compGL.marginWidth = 0;
		compGL.marginHeight = 0;
		compGL.verticalSpacing = 3;
		comp.setLayout(compGL);

		// Opt 1: Hide measured channels that are used for derived
		hideMeasuredChannels = new Button(comp, SWT.CHECK);
		hideMeasuredChannels.setText(Messages.ChartingPreferencePage_HIDE_MEASURED_CHANNEL_USED_FOR_DERIVED);
		hideMeasuredChannels.setSelection(RBRPreferences.isHideMeasuredChannels());

		// Opt 2: Group channels that have the same name
		defaultExpandChannelsAxis = new Button(comp, SWT.CHECK);
		defaultExpandChannelsAxis.setText(Messages.ChartingPreferencePage_GROUP_SIMILAR_CHANNELS);
		defaultExpandChannelsAxis.setSelection(RBRPreferences.isGroupSimilarChannelsAxis());

		// Opt 3: Show time-stamps
		defaultShowTimeStamps = new Button(comp, SWT.CHECK);
		defaultShowTimeStamps.setText(Messages.ChartingPreferencePage_SHOW_TIME_STAMPS);
		defaultShowTimeStamps.setSelection(RBRPreferences.isShowTimestamps());

		// Opt 4: Show logger errors
		defaultShowLoggerErrors = new Button(comp, SWT.CHECK);
		defaultShowLoggerErrors.setText(Messages.ChartingPreferencePage_SHOW_ERRORS);
		defaultShowLoggerErrors.setSelection(RBRPreferences.isShowErrors());

		// Opt 5: Save Live Data
		saveLiveDataAutomatically = new Button(comp, SWT.CHECK);
		saveLiveDataAutomatically.setText(Messages.ChartingPreferencePage_SAVE_LIVE_DATA);
		saveLiveDataAutomatically.setSelection(RBRPreferences.isSaveLiveDataAutomatically());

		// Hide all measured channels
		hideAllMeasuredChannels = new Button(comp, SWT.CHECK);
		hideAllMeasuredChannels.setText(Messages.ChartingPreferencePage_HIDE_ALL_MEASURED_CHANNELS);
		hideAllMeasuredChannels.setSelection (RBRPreferences.isHideAllMeasuredChannels()); 

		hideAllMeasuredChannels.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) 
			{
				// Ticking "hide all" disables the per-channel boxes and forces them all checked.
				// Unticking re-enables them and reloads each one from the stored preference.
				setMeasuredChannelState(!hideAllMeasuredChannels.getSelection());
			}
		});
		
		// Composite shared between all elements that are only enabled if hide measured channels is NOT checked.
		measuredChannelsComposite = new Composite(comp, SWT.NONE);
		
		// Hide channels group
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 0;
		layout.marginLeft = 10;
		layout.verticalSpacing = 0;
		measuredChannelsComposite.setLayout(layout);

		// Hide channels group 1st column of channels
		Composite measuredChannelsColumn1Composite = new Composite(measuredChannelsComposite, SWT.NONE);
		GridLayout measuredChannelsColumn1CompositeLayout = new GridLayout(1, false);
		measuredChannelsColumn1CompositeLayout.marginTop = 0;
		measuredChannelsColumn1CompositeLayout.marginLeft = 0;
		measuredChannelsColumn1CompositeLayout.verticalSpacing = 0;
		measuredChannelsColumn1Composite.setLayout(measuredChannelsColumn1CompositeLayout);
		measuredChannelsColumn1Composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		
		// Opt 1a: Hide conductivity channels
		conductivityButton = new Button(measuredChannelsColumn1Composite, SWT.CHECK);
		conductivityButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_CONDUCTIVITY_CHANNELS);
		conductivityButton.setSelection(RBRPreferences.isHideConductivityChannels());

		// Opt 1b: Hide temperature channels
		temperatureButton = new Button(measuredChannelsColumn1Composite, SWT.CHECK);
		temperatureButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_TEMPERATURE_CHANNELS);
		temperatureButton.setSelection(RBRPreferences.isHideTemperatureChannels());

		// Opt 1c: Hide pressure channels
		pressureButton = new Button(measuredChannelsColumn1Composite, SWT.CHECK);
		pressureButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_PRESSURE_CHANNELS);
		pressureButton.setSelection(RBRPreferences.isHidePressureChannels());

		// Opt 1d: Hide Dissolved O2 channels
		dissolvedO2Button = new Button(measuredChannelsColumn1Composite, SWT.CHECK);
		dissolvedO2Button.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_DISSOLVED_O2_CHANNELS);
		dissolvedO2Button.setSelection(RBRPreferences.isHideDissolvedO2Channels());

		// Opt 1e: Hide distance channels
		distanceButton = new Button(measuredChannelsColumn1Composite, SWT.CHECK);
		distanceButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_DISTANCE_CHANNELS);
		distanceButton.setSelection(RBRPreferences.isHideDistanceChannels());

		// Opt 1f: Hide fluorometry channels
		fluorometerButton = new Button(measuredChannelsColumn1Composite, SWT.CHECK);
		fluorometerButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_FLUOROMETERY_CHANNELS);
		fluorometerButton.setSelection(RBRPreferences.isHideFluorometryChannels());

		// Opt 1g: Hide pH channels
		phButton = new Button(measuredChannelsColumn1Composite, SWT.CHECK);
		phButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_PH_CHANNELS); 
		phButton.setSelection(RBRPreferences.isHidepHChannels());

		// Opt 1h: Hide PAR channels
		parButton = new Button(measuredChannelsColumn1Composite, SWT.CHECK);
		parButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_PAR_CHANNELS); 
		parButton.setSelection(RBRPreferences.isHideParChannels());
		
		// Hide channels group 2nd column of channels
		Composite measuredChannelsColumn2Composite = new Composite(measuredChannelsComposite, SWT.NONE);
		GridLayout measuredChannelsColumn2CompositeLayout = new GridLayout(1, false);
		measuredChannelsColumn2CompositeLayout.marginTop = 0;
		measuredChannelsColumn2CompositeLayout.marginLeft = 0;
		measuredChannelsColumn2CompositeLayout.verticalSpacing = 0;
		measuredChannelsColumn2Composite.setLayout(measuredChannelsColumn2CompositeLayout);
		measuredChannelsColumn2Composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
 
		// Opt 2h: Hide ORP channels
		orpButton = new Button(measuredChannelsColumn2Composite, SWT.CHECK);
		orpButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_ORP_CHANNELS); 
		orpButton.setSelection(RBRPreferences.isHideOrpChannels());
		
		// Opt 2i: Hide transmittance channels
		transmittanceButton = new Button(measuredChannelsColumn2Composite, SWT.CHECK);
		transmittanceButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_TRANSMITTANCE_CHANNELS); 
		transmittanceButton.setSelection(RBRPreferences.isHideTransmittanceChannels());
		
		// Opt 2j: Hide turbidity channels
		turbidityButton = new Button(measuredChannelsColumn2Composite, SWT.CHECK);
		turbidityButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_TURBIDITY_CHANNELS); 
		turbidityButton.setSelection(RBRPreferences.isHideTurbidityChannels());

		// Opt 2k: Hide voltage channels
		voltageButton = new Button(measuredChannelsColumn2Composite, SWT.CHECK);
		voltageButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_VOLTAGE_CHANNELS); 
		voltageButton.setSelection(RBRPreferences.isHideVoltageChannels());

		// Opt 2l: Hide Quartz Period channels
		quartzPeriodButton = new Button(measuredChannelsColumn2Composite, SWT.CHECK);
		quartzPeriodButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_QUARTZ_PERIOD_CHANNELS);
		quartzPeriodButton.setSelection(RBRPreferences.isHideQuartzPeriodChannels());

		// Ensure measured channel containers respect hide all measured setting
		setMeasuredChannelState(!hideAllMeasuredChannels.getSelection());
			
		// Hide all derived channels
		hideAllDerivedChannels = new Button(comp, SWT.CHECK);
		hideAllDerivedChannels.setText(Messages.ChartingPreferencePage_HIDE_ALL_DERIVED_CHANNELS);
		hideAllDerivedChannels.setSelection(RBRPreferences.isHideAllDerivedChannels());

		hideAllDerivedChannels.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) 
			{
				// This mirrors the measured listener. While "hide all derived" is ticked, the
				// derived boxes are disabled and shown checked.
				setDerivedChannelState(!hideAllDerivedChannels.getSelection());
			}
		});
		
		// Composite shared between all elements that are only enabled if hide derived channels is NOT checked.
		derivedChannelsComposite = new Composite(comp, SWT.NONE);
		
		// Show hide Derived Channels
		GridLayout hideDerivedChannelsCompositeGL = new GridLayout(2, false);
		hideDerivedChannelsCompositeGL.marginTop = 0;
		hideDerivedChannelsCompositeGL.marginLeft = 10;
		hideDerivedChannelsCompositeGL.verticalSpacing = 0;
		derivedChannelsComposite.setLayout(hideDerivedChannelsCompositeGL);
		
		// Derived channels column 1
		Composite derivedChannelsColumn1Composite = new Composite(derivedChannelsComposite, SWT.NONE);
		GridLayout derivedChannelsColumn1CompositeLayout = new GridLayout(1, false);
		derivedChannelsColumn1CompositeLayout.marginTop = 0;
		derivedChannelsColumn1CompositeLayout.marginLeft = 0;
		derivedChannelsColumn1CompositeLayout.verticalSpacing = 0;
		derivedChannelsColumn1Composite.setLayout(derivedChannelsColumn1CompositeLayout);
		derivedChannelsColumn1Composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        
        // Opt 3a: Hide salinity channels
		salinityButton = new Button(derivedChannelsColumn1Composite, SWT.CHECK);
		salinityButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_SALINITY_CHANNELS);
		salinityButton.setSelection(RBRPreferences.isHideSalinityChannels());
		
        // Opt 3b: Hide depth channels
		depthButton = new Button(derivedChannelsColumn1Composite, SWT.CHECK);
		depthButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_DEPTH_CHANNELS);
		depthButton.setSelection(RBRPreferences.isHideDepthChannels());
        
		// Opt 3c: Hide pressure derived channels
		pressureDerivedButton = new Button(derivedChannelsColumn1Composite, SWT.CHECK);
		pressureDerivedButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_PRESSURE_DERIVED_CHANNELS);
		pressureDerivedButton.setSelection(RBRPreferences.isHidePressureDerivedChannels());
        
		// Opt 3d: Hide specific conductivity channels 
		specConductivityButton = new Button(derivedChannelsColumn1Composite, SWT.CHECK);
		specConductivityButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS); 
		specConductivityButton.setSelection(RBRPreferences.isHideSpecificConductivityChannels());

		// Opt 3e: Hide speed of sound channels
		speedOfSoundButton = new Button(derivedChannelsColumn1Composite, SWT.CHECK);
		speedOfSoundButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_SPEED_OF_SOUND_CHANNELS);
		speedOfSoundButton.setSelection(RBRPreferences.isHideSpeedOfSoundChannels());

		// Opt 3f: Hide density Anomaly channels
		densityAnomalyButton = new Button(derivedChannelsColumn1Composite, SWT.CHECK);
		densityAnomalyButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_DENSITY_ANOMOLY_CHANNELS);
		densityAnomalyButton.setSelection(RBRPreferences.isHideDensityAnomalyChannels());
        
		// Derived channels column 2
		Composite derivedChannelsColumn2Composite = new Composite(derivedChannelsComposite, SWT.NONE);
		GridLayout derivedChannelsColumn2CompositeLayout = new GridLayout(1, false);
		derivedChannelsColumn2CompositeLayout.marginTop = 0;
		derivedChannelsColumn2CompositeLayout.marginLeft = 0;
		derivedChannelsColumn2CompositeLayout.verticalSpacing = 0;
		derivedChannelsColumn2Composite.setLayout(derivedChannelsColumn2CompositeLayout);
		derivedChannelsColumn2Composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        
        
		// Opt 3g: Hide distance derived channels
		distanceDerivedButton = new Button(derivedChannelsColumn2Composite, SWT.CHECK);
		distanceDerivedButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_DISTANCE_CHANNELS);
		distanceDerivedButton.setSelection(RBRPreferences.isHideDistanceDerivedChannels());
        
		// Opt 3h: Hide dissolved O2 Derived channels
		dissolvedO2DerivedButton = new Button(derivedChannelsColumn2Composite, SWT.CHECK);
		dissolvedO2DerivedButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_DISSOLVED_O2_DERIVED_CHANNELS); 
		dissolvedO2DerivedButton.setSelection(RBRPreferences.isHideDissolvedO2DerivedChannels());

		// Hide Quartz pressure channels
		quartzPressureButton = new Button(derivedChannelsColumn2Composite, SWT.CHECK);
		quartzPressureButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_QUARTZ_PRESSURE_CHANNELS);
		quartzPressureButton.setSelection(RBRPreferences.isHideQuartzPressureChannels());

		// Hide Quartz temperature channels
		quartzTemperatureButton = new Button(derivedChannelsColumn2Composite, SWT.CHECK);
		quartzTemperatureButton.setText(Messages.ChartingPreferencePage_DEFAULT_HIDE_QUARTZ_TEMPERATURE_CHANNELS);
		quartzTemperatureButton.setSelection(RBRPreferences.isHideQuartzTemperatureChannels());

		// Ensure derived channel containers respect hide all derived setting
		setDerivedChannelState(!hideAllDerivedChannels.getSelection());
	
		return comp;
	}

	private void createColorSelector(Composite mainComp) {
		// put the color selectors into a group
		Composite colorComp = new Composite(mainComp, SWT.NONE);
		colorComp.setLayout(new GridLayout()); 
		// allow the sub group to grow/shrink with the widget
		colorComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Now add the color selector widgets into the sub group
		colorSel = new ColorSelector(colorComp);
		colorSel.addListener(event -> setColor(event.getNewValue()));
	}


	/**
	 * Creates this Charting page's UI components
	 * 
	 * @wbp.parser.entryPoint
	 */
	protected Control createContents(Composite parent) {
		TabFolder tabFolder = new TabFolder(parent, SWT.NONE);
		TabItem channelVisibilityTab = new TabItem(tabFolder, SWT.NONE);
		// The tab order here sets the order shown to the user. The visibility tab is first, so it
		// is the one selected when the page opens.
		channelVisibilityTab.setText("Channel visibility"); //TODO: grab text from Messages file
		channelVisibilityTab.setControl(createChannelVisibilityTab(tabFolder));

		TabItem channelColourTab = new TabItem(tabFolder, SWT.NONE);
		channelColourTab.setText("Channel colours"); //TODO: grab text from Messages file
		channelColourTab.setControl(createChannelColoursTab(tabFolder));

		return tabFolder;
	}

	private void createTable(Composite mainComp) {
		tableViewer = new TableViewer(mainComp, SWT.BORDER | SWT.SINGLE);
		tableViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		tableViewer.setContentProvider(new ArrayContentProvider());
		// ArrayContentProvider creates one table row per array element, in array order. The loop
		// below relies on this, so row i matches getChannelKeys()[i].
		tableViewer.setInput(RBRPreferences.getChannelKeys());

		// add a listener to enable user to select different items in the table
		// and the corresponding color selector value is updated
		tableViewer.addSelectionChangedListener(event -> setColorSelector(event.getSelection()));

		// Now iterate through the table items and set each item's colour to the corresponding stored colour
		Table table = tableViewer.getTable();
		TableItem items[] = table.getItems();
		// This is sized to the row count, which equals the channel key count because of the array
		// input above.
		instanceColours = new RGB[items.length];
		for (int i = 0; i < items.length; i++) {
			// The row index is used as an index into the key array. This is valid only while the
			// viewer has no sorter or filter that would reorder or drop rows.
			String key = RBRPreferences.getChannelKeys()[i];
			instanceColours[i] = RBRPreferences.getColorForKey(key);
			colorRegistry.put(key,instanceColours[i]);
			// Each row's text is drawn in its channel's colour, so the table itself serves as the
			// colour preview.
			items[i].setForeground(colorRegistry.get(key));
		}
	}

	@Override
	public void init(IWorkbench workbench) {}

	/**
	 * Restores default settings
	 */
	protected void performDefaults() { 
		super.performDefaults();

		// This is -1 when no row is selected, so the check below never matches and the colour
		// selector keeps its current value.
		int selectionindex = tableViewer.getTable().getSelectionIndex();

		// Now restore default settings for channel color 
		for(int i = 0; i < RBRPreferences.getChannelKeys().length; i++) {
			// getChannelRgbDefaults() must be parallel to getChannelKeys(): same length and same
			// order. Otherwise the wrong default lands on a channel or the index runs past the
			// end. The defaults go only into the registry here and are saved only if the user then
			// presses OK or Apply.
			colorRegistry.put(RBRPreferences.getChannelKeys()[i], RBRPreferences.getChannelRgbDefaults()[i]);
			Color color = colorRegistry.get(RBRPreferences.getChannelKeys()[i]);
			TableItem items[] = tableViewer.getTable().getItems();
			items[i].setForeground(color);
			
			// Set the colour selector to the selected type's colour
			if (i == selectionindex) {
				colorSel.setColorValue(color.getRGB());
			}
		}

		// The check boxes are reset here too. The enabled state of both channel groups is then
		// recomputed from the reset "hide all" boxes.
		setDefaultChannelStatus();
	}

	/**
	 * Apply (and save) settings without exiting page
	 */
	public boolean performOk() {
		super.performOk();

		// Store settings for colours
        for (String key : colorRegistry.getKeySet()) {
        	// Every registry entry is written, including channels the user did not change. With an
        	// unedited page, this rewrites the values that were loaded in createTable.
        	RBRPreferences.setColorForKey(key, colorRegistry.getRGB(key));
        }
        
        // Store settings for visibility
        storeSettings();
		return true;
	}

	/**
	 * Sets Table item colors based on the color selector color when a new
	 * color is chosen.
	 */
	protected void setColor(Object newValue) {
		if (newValue instanceof RGB) {
			// This relies on a table row being selected. The selector's value is set from the
			// selected row, and the new colour is stored under that row's key.
			String key = (String) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();
			if (key == null) {
				return;
			}
			colorRegistry.put(key, (RGB) newValue);
			// The registry returns the Color it manages for this key, so the page creates no Color
			// of its own and disposes none.
			Color newColor = colorRegistry.get(key);
			TableItem[] items = tableViewer.getTable().getSelection();
			if (items != null && items.length > 0) {
				// Note: we just use the first selected item
				items[0].setForeground(newColor);
			}
		}
	}

	/**
	 * Sets colors selector value when a user selects different column types
	 * 
	 * @param selection the current table selection
	 */
	protected void setColorSelector(ISelection selection) {
		// With an empty selection getFirstElement() yields null, which fails the instanceof check,
		// so the colour selector is left unchanged.
		Object obj = ((IStructuredSelection) selection).getFirstElement();
		if (obj instanceof String) {
			// The selector is loaded from the saved preference, not from the colour registry.
			RGB rgb = RBRPreferences.getColorForKey((String)obj);
			colorSel.setColorValue(rgb);
		}
	}
	
	/**
	 * Sets the default channel status
	 */
	private void setDefaultChannelStatus() {
		defaultShowTimeStamps.setSelection(RBRPreferences.isShowTimestampsDefault());
		defaultShowLoggerErrors.setSelection(RBRPreferences.isShowErrorsDefault());
		saveLiveDataAutomatically.setSelection(RBRPreferences.isSaveLiveDataAutomaticallyDefault());
		hideMeasuredChannels.setSelection(RBRPreferences.isHideMeasuredChannelsDefault());
		defaultExpandChannelsAxis.setSelection(RBRPreferences.isGroupSimilarChannelsAxisDefault());

		hideAllMeasuredChannels.setSelection(RBRPreferences.isHideAllDerivedChannelsDefault());
		temperatureButton.setSelection(RBRPreferences.isHideTemperatureChannelsDefault());
		conductivityButton.setSelection(RBRPreferences.isHideConductivityChannelsDefault());
		distanceButton.setSelection(RBRPreferences.isHideDistanceChannelsDefault());
		pressureButton.setSelection(RBRPreferences.isHidePressureChannelsDefault());
		dissolvedO2Button.setSelection(RBRPreferences.isHideDissolvedO2ChannelsDefault());
		fluorometerButton.setSelection(RBRPreferences.isHideFluorometryChannelsDefault());
		phButton.setSelection(RBRPreferences.isHidepHChannelsDefault());
		parButton.setSelection(RBRPreferences.isHideParChannelsDefault());
		orpButton.setSelection(RBRPreferences.isHideOrpChannelsDefault());
		turbidityButton.setSelection(RBRPreferences.isHideTurbidityChannelsDefault());
		voltageButton.setSelection(RBRPreferences.isHideVoltageChannelsDefault());
		transmittanceButton.setSelection(RBRPreferences.isHideTransmittanceChannelsDefault());
		quartzPeriodButton.setSelection(RBRPreferences.isHideQuartzPeriodChannelsDefault());

		hideAllDerivedChannels.setSelection(RBRPreferences.isHideAllDerivedChannelsDefault());
		salinityButton.setSelection(RBRPreferences.isHideSalinityChannelsDefault());
		depthButton.setSelection(RBRPreferences.isHideDepthChannelsDefault());
		densityAnomalyButton.setSelection(RBRPreferences.isHideDensityAnomalyChannelsDefault());
		distanceDerivedButton.setSelection(RBRPreferences.isHideDistanceDerivedChannelsDefault());
		pressureDerivedButton.setSelection(RBRPreferences.isHidePressureDerivedChannelsDefault());
		speedOfSoundButton.setSelection(RBRPreferences.isHideSpeedOfSoundChannelsDefault());
		specConductivityButton.setSelection(RBRPreferences.isHideSpecificConductivityChannelsDefault());
		dissolvedO2DerivedButton.setSelection(RBRPreferences.isHideDissolvedO2DerivedChannelsDefault());
		quartzPressureButton.setSelection(RBRPreferences.isHideQuartzPressureChannelsDefault());
		quartzTemperatureButton.setSelection(RBRPreferences.isHideQuartzTemperatureChannelsDefault());

		
		// The "hide all" boxes have just been reset, so each group's enabled state is refreshed to
		// match. Only the enabled state changes here; the per-channel check marks set above are
		// kept.
		setGroupedChannelState(measuredChannelsComposite, !hideAllMeasuredChannels.getSelection());
		setGroupedChannelState(derivedChannelsComposite, !hideAllDerivedChannels.getSelection());
	}
	
	/**
	 * Set the enabled state of grouped channel elements -- the first level of
	 * this composite.
	 * 
	 * This is for the measured & derived channels only
	 * 
	 * @param composite to modify
	 * @param enabled true if enabled
	 */
	private void setGroupedChannelState(Composite composite, boolean enabled) {
		// Only the group and its direct children (the two column composites) are touched. Because
		// a disabled SWT parent blocks input to its children, the buttons inside stop responding,
		// while their own enabled flag is left as it is.
		composite.setEnabled(enabled);
		for (Control c : composite.getChildren()) {
			c.setEnabled(enabled);
		}    		
	}
	
	/**
	 * Set the enabled state of everything within the derived channels
	 * composite.
	 * 
	 * @param enabled true if enabled
	 */
	private void setDerivedChannelState(boolean enabled) {
		// Set only the first level of elements in the derived channel
		// composite.  The sub elements shouldn't be changed if grouped
		// box is NOT enabled. 
		setGroupedChannelState(derivedChannelsComposite, enabled);
		
		// Change all 'default' settings without disabling them
		salinityButton.setSelection(!enabled || RBRPreferences.isHideSalinityChannels()); 
		depthButton.setSelection(!enabled || RBRPreferences.isHideDepthChannels());
		distanceDerivedButton.setSelection(!enabled || RBRPreferences.isHideDistanceDerivedChannels());
		specConductivityButton.setSelection(!enabled || RBRPreferences.isHideSpecificConductivityChannels());
		densityAnomalyButton.setSelection(!enabled || RBRPreferences.isHideDensityAnomalyChannels());
		pressureDerivedButton.setSelection(!enabled || RBRPreferences.isHidePressureDerivedChannels());
        speedOfSoundButton.setSelection(!enabled || RBRPreferences.isHideSpeedOfSoundChannels());
		dissolvedO2DerivedButton.setSelection(!enabled || RBRPreferences.isHideDissolvedO2DerivedChannels());
		quartzTemperatureButton.setSelection(!enabled || RBRPreferences.isHideQuartzTemperatureChannels());
		quartzPressureButton.setSelection(!enabled || RBRPreferences.isHideQuartzPressureChannels()); 
	}
	
	/**
	 * Set the enabled state of everything within the measured channels
	 * composite.
	 * 
	 * @param enabled true if enabled
	 */
	private void setMeasuredChannelState(boolean enabled) {

		// Set only the first level of elements in the measured channel
		// composite.  The sub elements shouldn't be changed if grouped
		// box is NOT enabled.
		setGroupedChannelState(measuredChannelsComposite, enabled);
		
		// Change all 'default' settings without disabling them
		temperatureButton.setSelection(!enabled || RBRPreferences.isHideTemperatureChannels()); 
		conductivityButton.setSelection(!enabled || RBRPreferences.isHideConductivityChannels()); 
		pressureButton.setSelection( !enabled || RBRPreferences.isHidePressureChannels()); 
		distanceButton.setSelection(!enabled || RBRPreferences.isHideDistanceChannels());
		dissolvedO2Button.setSelection(!enabled || RBRPreferences.isHideDissolvedO2Channels()); 
		fluorometerButton.setSelection(!enabled || RBRPreferences.isHideFluorometryChannels());
		phButton.setSelection(!enabled || RBRPreferences.isHidepHChannels());
		parButton.setSelection(!enabled || RBRPreferences.isHideParChannels());
		orpButton.setSelection(!enabled || RBRPreferences.isHideOrpChannels());
		quartzPeriodButton.setSelection(!enabled || RBRPreferences.isHideQuartzPeriodChannels());
		transmittanceButton.setSelection(!enabled || RBRPreferences.isHideTransmittanceChannels());
		turbidityButton.setSelection(!enabled || RBRPreferences.isHideTurbidityChannels());
		voltageButton.setSelection(!enabled || RBRPreferences.isHideVoltageChannels());
	}
	
	/**
	 * Stores settings for channel visibility
	 */
	private void storeSettings() {
		// The general options are always saved, whatever the state of the "hide all" boxes.
		RBRPreferences.setHideMeasuredChannels(hideMeasuredChannels.getSelection());
		RBRPreferences.setGroupSimilarChannelsAxis(defaultExpandChannelsAxis.getSelection()); 
		RBRPreferences.setShowTimestamps(defaultShowTimeStamps.getSelection());
		RBRPreferences.setShowErrors(defaultShowLoggerErrors.getSelection());
		RBRPreferences.setSaveLiveDataAutomatically(saveLiveDataAutomatically.getSelection());
		
		RBRPreferences.setHideAllMeasuredChannels(hideAllMeasuredChannels.getSelection());
		RBRPreferences.setHideAllDerivedChannels(hideAllDerivedChannels.getSelection());
		
		// The individual measured flags are saved only while "hide all measured" is off. When it
		// is on, the boxes are all forced checked, so saving them would overwrite the user's
		// per-channel choices. Skipping them keeps those choices for when "hide all" is turned off
		// again.
		if (!hideAllMeasuredChannels.getSelection()) {
			RBRPreferences.setHideTemperatureChannels(temperatureButton.getSelection());
			RBRPreferences.setHideConductivityChannels(conductivityButton.getSelection());
			RBRPreferences.setHidePressureChannels(pressureButton.getSelection());
			RBRPreferences.setHideDissolvedO2Channels(dissolvedO2Button.getSelection());
			RBRPreferences.setHideDistanceChannels(distanceButton.getSelection());
			RBRPreferences.setHideFluorometryChannels(fluorometerButton.getSelection());
			RBRPreferences.setHidepHChannels(phButton.getSelection());
			RBRPreferences.setHideParChannels(parButton.getSelection());
			RBRPreferences.setHideOrpChannels(orpButton.getSelection());
			RBRPreferences.setHideTransmittanceChannels(transmittanceButton.getSelection());
			RBRPreferences.setHideTurbidityChannels(turbidityButton.getSelection());
			RBRPreferences.setHideVoltageChannels(voltageButton.getSelection());
			RBRPreferences.setHideQuartzPeriodChannels(quartzPeriodButton.getSelection());
		}
		
		// The same rule applies to derived channels. Per-channel flags are left untouched in the
		// store while "hide all derived" is ticked.
		if (!hideAllDerivedChannels.getSelection()) {
			RBRPreferences.setHideSalinityChannels(salinityButton.getSelection());
			RBRPreferences.setHideDepthChannels(depthButton.getSelection());
			RBRPreferences.setHideDistanceDerivedChannels(distanceDerivedButton.getSelection());
			RBRPreferences.setHideSpecificConductivityChannels(specConductivityButton.getSelection()); 
			RBRPreferences.setHideDensityAnomalyChannels(densityAnomalyButton.getSelection());
			RBRPreferences.setHidePressureDerivedChannels(pressureDerivedButton.getSelection());
			RBRPreferences.setHideSpeedOfSoundChannels(speedOfSoundButton.getSelection());
			RBRPreferences.setHideDissolvedO2DerivedChannels(dissolvedO2DerivedButton.getSelection());
			RBRPreferences.setHideQuartzPressureChannels(quartzPressureButton.getSelection());
			RBRPreferences.setHideQuartzTemperatureChannels(quartzTemperatureButton.getSelection());
		}
	}
}
