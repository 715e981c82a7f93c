/*
 * Builds a workbench preference page that lets the user turn derived data channels on or off and
 * set their parameters, across four tabs: depth, conductivity and salinity, dissolved oxygen, and
 * fallback values used when a sensor is missing. Each widget starts from the current value in
 * RBRPreferences. Selection listeners enable or disable the controls that depend on a checkbox. A
 * shared modify listener keeps the two hydrostatic pressure text fields equal. performDefaults
 * puts default values back into the widgets only, while performOk checks that every numeric field
 * parses and then writes every widget back through the RBRPreferences setters.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Widgets are created lazily by createContents and kept in fields so that performDefaults,
 * performOk and the enable helpers can reach them later; those three assume createContents has
 * already run.
 */
public class DerivedChannelsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

  
  /**
   * Used only to log the stored depth-enabled flag while the depth tab is built.
   */
  private static final Logger LOG = Logger.getLogger(DerivedChannelsPreferencePage.class);

  /**
   * Every visible label is resolved once, when the class loads, from the localized Messages
   * bundle.
   */
  private static final String ATMOSPHERIC_PRESSURE_LABEL = Messages.DerivedChannelsPreferencePage_ATMOSPHERIC_PRESSURE_LABEL;
  private static final String CALCULATE_DO_AND_DENSITY_GROUP_LABEL = Messages.DerivedChannelsPreferencePage_CALCULATE_DO_AND_DENSITY_GROUP_LABEL;
  private static final String CALCULATE_SALINITY_AND_COND_LABEL = Messages.DerivedChannelsPreferencePage_CALCULATE_SALINITY_AND_COND_LABEL;
  private static final String CALCULATE_SOS_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_CALCULATE_SOS_CHECK_BOX_LABEL;
  private static final String CONDUCTIVITY_CORRECTION_GROUP_NAME = Messages.DerivedChannelsPreferencePage_CONDUCTIVITY_CORRECTION_GROUP_NAME;
  private static final String CONDUCTIVITY_SALINITY_TAB = Messages.DerivedChannelsPreferencePage_CONDUCTIVITY_SALINITY_TAB;
  private static final String DENSITY_ANOMALY_GROUP_NAME = Messages.DerivedChannelsPreferencePage_DENSITY_ANOMALY_GROUP_NAME;
  private static final String DENSITY_ANOMOLY_LABEL_AND_UNITS = Messages.DerivedChannelsPreferencePage_DENSITY_ANOMOLY_LABEL_AND_UNITS;
  private static final String DENSITY_LABEL = Messages.DerivedChannelsPreferencePage_DENSITY_LABEL;
  private static final String DEPTH_GROUP_NAME = Messages.DerivedChannelsPreferencePage_DEPTH_GROUP_NAME;
  private static final String DEPTH_TAB = Messages.DerivedChannelsPreferencePage_DEPTH_TAB;
  private static final String DISOLVED_O2_CALCULATION_GROUP = Messages.DerivedChannelsPreferencePage_DISOLVED_O2_CALCULATION_GROUP;
  private static final String DISOLVED_O2_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_DISOLVED_O2_CHECK_BOX_LABEL;
  private static final String DISSOLVED_O2_TAB = Messages.DerivedChannelsPreferencePage_DISSOLVED_O2_TAB;
  private static final String ENABLE_AND_CONFIGURE_TITLE = Messages.DerivedChannelsPreferencePage_ENABLE_AND_CONFIGURE_TITLE;
  private static final String DISCLAIMER = Messages.DerivedChannelsPreferencePage_DISCLAIMER;
  private static final String ENABLE_DEPTH_CHANNEL_CHECK_BOX = Messages.DerivedChannelsPreferencePage_ENABLE_DEPTH_CHANNEL_CHECK_BOX;
  /**
   * Shown by performOk when any numeric field fails to parse; unlike the labels above it is a
   * literal and is not localized.
   */
  private static final String ERROR_INVALID_NUMBER = "Invalid number";
  private static final String HYDROSTATIC_PRESSURE_LABEL = Messages.DerivedChannelsPreferencePage_HYDROSTATIC_PRESSURE_LABEL;
  private static final String HYDROSTATIC_PRESSURE_TO_BE_USED_LABEL = Messages.DerivedChannelsPreferencePage_HYDROSTATIC_PRESSURE_TO_BE_USED_LABEL;
  private static final String LATTITUDE_LABEL = Messages.DerivedChannelsPreferencePage_LATTITUDE_LABEL;
  private static final String NO_SENSOR_TAB = Messages.DerivedChannelsPreferencePage_NO_SENSOR_TAB;
  private static final String OPTODE_CALCULATE_CONCENTRATION_CHECK_BOX = Messages.DerivedChannelsPreferencePage_OPTODE_CALCULATE_CONCENTRATION_CHECK_BOX;
  private static final String OPTODE_GARCIA_GORDON_CALCULATION_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_OPTODE_GARCIA_GORDON_CALCULATION_CHECK_BOX_LABEL;
  private static final String OPTODE_GROUP_NAME = Messages.DerivedChannelsPreferencePage_OPTODE_GROUP_NAME;
  private static final String OPTODE_UNITS_CHOICE_LABEL = Messages.DerivedChannelsPreferencePage_OPTODE_UNITS_CHOICE_LABEL;
  private static final String OXYGUARD_GROUP_NAME = Messages.DerivedChannelsPreferencePage_OXYGUARD_GROUP_NAME;
  private static final String RINKO_GROUP_NAME = Messages.DerivedChannelsPreferencePage_RINKO_GROUP_NAME;
  private static final String SALINITY_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_SALINITY_CHECK_BOX_LABEL;
  private static final String SALINITY_GROUP_NAME = Messages.DerivedChannelsPreferencePage_SALINITY_GROUP_NAME;
  private static final String SALINITY_TO_BE_USED_LABEL = Messages.DerivedChannelsPreferencePage_SALINITY_TO_BE_USED_LABEL;
  private static final String SEAWATTER_CALCULATION_RADIO_BUTTON = Messages.DerivedChannelsPreferencePage_SEAWATTER_CALCULATION_RADIO_BUTTON;
  private static final String SIMPLIFIED_CALCULATION_RADIO_BUTTON = Messages.DerivedChannelsPreferencePage_SIMPLIFIED_CALCULATION_RADIO_BUTTON;
  private static final String SPECIFIC_CONDUCTIVITY_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_CHECK_BOX_LABEL;
  private static final String SPECIFIC_CONDUCTIVITY_GROUP_NAME = Messages.DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_GROUP_NAME;
  private static final String SPEED_OF_SOUND_GROUP_NAME = Messages.DerivedChannelsPreferencePage_SPEED_OF_SOUND_GROUP_NAME;
  private static final String SPEED_OF_SOUND_LOGGER_TYPE = Messages.DerivedChannelsPreferencePage_SPEED_OF_SOUND_LOGGER_TYPE;
  /**
   * The order of these three options in the combo is the index stored as the speed-of-sound
   * method, so 0 is UNESCO, 1 is Del Grosso and 2 is Wilson; reordering them changes what saved
   * indices mean.
   */
  private static final String SPEED_OF_SOUND_OPTION1 = "UNESCO";
  private static final String SPEED_OF_SOUND_OPTION2 = "Del Grosso";
  private static final String SPEED_OF_SOUND_OPTION3 = "Wilson";
  private static final String TEMPERATURE_TO_BE_USED_LABEL = Messages.DerivedChannelsPreferencePage_TEMPERATURE_TO_BE_USED_LABEL;
  private static final String USE_CONDUCTIVITY_CORRECTION_CHECK_BOX = Messages.DerivedChannelsPreferencePage_USE_CONDUCTIVITY_CORRECTION_CHECK_BOX;
  private static final String WEISS_CALCULATION_CHECK_BOX_LABEL = Messages.DerivedChannelsPreferencePage_WEISS_CALCULATION_CHECK_BOX_LABEL;
  private static final String WEISS_UNITS_CHOICE_LABEL = Messages.DerivedChannelsPreferencePage_WEISS_UNITS_CHOICE_LABEL;
  /**
   * Unit names for the concentration combos; their position in each array is the stored units
   * index, so one index means different units depending on which array the combo uses.
   */
  private static final String WEISS_UNITS_MICROMOL = "µmol/L";
  private static final String WEISS_UNITS_MILLIGRAM = "mg/L";
  private static final String WEISS_UNITS_MILLILITER = "mL/L";
  
  /**
   * Root control returned by createContents; each of its four tabs holds the composite built by
   * one create*Tab method.
   */
  private TabFolder tabFolder;

  // Depth calculation settings
  private Button enableDepth;
  /**
   * Kept so enableDepthChannel can disable the group and walk its children when the depth checkbox
   * changes.
   */
  private Group depthGroup;

  /**
   * Radio buttons in the same parent are mutually exclusive in SWT, so this and seaWaterDepth act
   * as one choice backed by the single simple-depth preference.
   */
  private Button simpleDepth;

  private Text atmP;
  private Text density;

  /**
   * Selected as the inverse of the simple-depth preference; only simpleDepth's state is saved.
   */
  private Button seaWaterDepth;

  private Text latitude;

  /**
   * Created but never shown, yet it is still filled, reset, parsed and saved like the visible
   * fields.
   */
  private Text longitude;

  // Conductivity correction
  private Button applyCondCor;

  /**
   * Checking this box also forces the salinity box on, through the listener set in createCondTab.
   */
  private Button densityAnomaly;

  /**
   * Edited on the conductivity tab and mirrored into presNoSensor by pressureListener; this is the
   * field performOk actually saves.
   */
  private Text hydroPressText;

  private Button enableSpecCond;

  private Button enableSal;

  /**
   * Drives whether speedOfSoundMethod is enabled.
   */
  private Button enableSpeedOfSound;

  // Speed of sound methods
  private Combo speedOfSoundMethod;

  // Dissolved Oxygen
  private Button enableDisO2;
  /**
   * The three oxygen sensor groups are kept so enableDis02Channel can enable or disable them and
   * all of their children together.
   */
  private Group oxyguardGroup;
  private Group optodeGroup;
  private Group rinkoGroup;

  /**
   * Each concentration checkbox has a units label and combo that are enabled only while the
   * checkbox is selected.
   */
  private Button oxyConc;

  private Label oxyConcUnitLabel;
  private Combo oxyConcUnit;

  private Button optConc;

  private Label optConcUnitLabel;
  private Combo optConcUnit;

  private Button rinkoConc;

  private Label rinkoConcUnitLabel;
  private Combo rinkoConcUnit;

  private Button saturation;

  // Fall back
  private Text salNoCondSensor;

  /**
   * Fallback hydrostatic pressure on the no-sensor tab; it is never read by performOk, and its
   * value reaches the store only through hydroPressText, which the listener keeps equal to it.
   */
  private Text presNoSensor;

  private Text tempNoSensor;

  // Keeps the two hydrostatic pressure fields in sync
  class PressureListener implements ModifyListener {
    /**
     * Copies the text of whichever of the two pressure fields fired into the other one.
     */
    @Override
    public void modifyText(ModifyEvent e) {
      // setText fires a ModifyEvent on the target field, so the listener is detached from both
      // fields first; otherwise the copy would call back into this method and bounce between the
      // two fields again.
      presNoSensor.removeModifyListener(this);
      hydroPressText.removeModifyListener(this);
      // Example: typing "12.5" into presNoSensor sets hydroPressText to "12.5"; an edit in
      // hydroPressText is copied the other way.
      if(e.widget.equals(presNoSensor)) {
        hydroPressText.setText(presNoSensor.getText());
      } else {
        presNoSensor.setText(hydroPressText.getText());
      }
      // Re-attached only after the copy, so each user edit causes exactly one mirrored update.
      presNoSensor.addModifyListener(this);
      hydroPressText.addModifyListener(this);
    }
  }

  /**
   * One shared instance is registered on both fields, which is what lets modifyText remove and
   * re-add itself as "this" on each of them.
   */
  PressureListener pressureListener = new PressureListener();

  /**
   * The preference store is set here and again in init, so the page has the same store whichever
   * path creates it.
   */
  public DerivedChannelsPreferencePage() {
    setPreferenceStore(RBRPreferences.getPreferenceStore());
  }

  /**
   * Builds the conductivity and salinity tab: a correction group with its hydrostatic pressure
   * field, then a group holding density anomaly, specific conductivity, salinity and speed of
   * sound options.
   */
  private Control createCondTab(TabFolder parent) {
    final Composite condComposite = new Composite(parent, SWT.NONE);
    condComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginWidth = 10;
    layout.verticalSpacing = 10;
    condComposite.setLayout(layout);

    Group condCorSection = new Group(condComposite, SWT.NONE);
    condCorSection.setText(CONDUCTIVITY_CORRECTION_GROUP_NAME);
    condCorSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    condCorSection.setLayout(new GridLayout(3, false));

    applyCondCor = new Button(condCorSection, SWT.CHECK);
    applyCondCor.setText(USE_CONDUCTIVITY_CORRECTION_CHECK_BOX);
    applyCondCor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 3, 1));
    // SWT setSelection does not fire Selection events, so loading stored values here and below
    // triggers none of the listeners; dependent enabled states are set explicitly instead.
    applyCondCor.setSelection(RBRPreferences.isEnableConductivityCorrection());

    Label hydroPressLabel = new Label(condCorSection, SWT.NONE);
    hydroPressLabel.setText(HYDROSTATIC_PRESSURE_LABEL);

    hydroPressText = new Text(condCorSection, SWT.BORDER);
    hydroPressText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // The stored double is shown through Double.toString, and performOk parses the same text back,
    // so an untouched field saves the same value.
    hydroPressText.setText(Double.toString(RBRPreferences.getHydrostaticPressure()));
    // This field exists before the no-sensor tab is built, because createContents builds this tab
    // first; createNoSensorTab relies on that order.
    hydroPressText.addModifyListener(pressureListener);

    Group logger420620Section = new Group(condComposite, SWT.NONE);
    logger420620Section.setText(SPEED_OF_SOUND_LOGGER_TYPE);
    logger420620Section.setLayout(new GridLayout(1, false));
    logger420620Section.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    
    Group densAnomalySection = new Group(logger420620Section, SWT.NONE);
    densAnomalySection.setText(DENSITY_ANOMALY_GROUP_NAME);
    densAnomalySection.setLayout(new GridLayout(3, false));
    densAnomalySection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    densAnomalySection.setLayout(new GridLayout(3, false));

    densityAnomaly = new Button(densAnomalySection, SWT.CHECK);
    densityAnomaly.setText(DENSITY_ANOMOLY_LABEL_AND_UNITS);
    densityAnomaly.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true, 1, 1));
    densityAnomaly.setSelection(RBRPreferences.isEnableDensityAnomaly());
    // Density anomaly needs salinity, so selecting it turns salinity on; clearing it leaves
    // salinity as it is, and clearing salinity afterwards does not clear density anomaly.
    densityAnomaly.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
      if (densityAnomaly.getSelection()) {
        enableSal.setSelection(true);
      }
    });


    Group specCondSection = new Group(logger420620Section, SWT.NONE);
    specCondSection.setText(SPECIFIC_CONDUCTIVITY_GROUP_NAME);
    specCondSection.setLayout(new GridLayout());
    specCondSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    enableSpecCond = new Button(specCondSection, SWT.CHECK);
    enableSpecCond.setText(SPECIFIC_CONDUCTIVITY_CHECK_BOX_LABEL);
    enableSpecCond.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true, 1, 1));
    enableSpecCond.setSelection(RBRPreferences.isEnableSpecificConductivity());
   
    Group salinitySection = new Group(logger420620Section, SWT.NONE);
    salinitySection.setText(SALINITY_GROUP_NAME);
    salinitySection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    salinitySection.setLayout(new GridLayout());

    enableSal = new Button(salinitySection, SWT.CHECK);
    enableSal.setText(SALINITY_CHECK_BOX_LABEL);
    enableSal.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true, 1, 1));
    enableSal.setSelection(RBRPreferences.isEnableSalinity());
   

    Group speedOfSoundSection = new Group(logger420620Section, SWT.NONE);
    speedOfSoundSection.setText(SPEED_OF_SOUND_GROUP_NAME);
    speedOfSoundSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    speedOfSoundSection.setLayout(new GridLayout());

    enableSpeedOfSound = new Button(speedOfSoundSection, SWT.CHECK);
    enableSpeedOfSound.setText(CALCULATE_SOS_CHECK_BOX_LABEL);
    enableSpeedOfSound.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
    enableSpeedOfSound.setSelection(RBRPreferences.isEnableSpeedOfSound());
    // Keeps the method combo usable only while the speed-of-sound checkbox is on; the listener
    // reads speedOfSoundMethod, which is assigned below but before any user event can arrive.
    enableSpeedOfSound.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
      speedOfSoundMethod.setEnabled(enableSpeedOfSound.getSelection());
    });

    String[] sosMethod = { SPEED_OF_SOUND_OPTION1, SPEED_OF_SOUND_OPTION2, SPEED_OF_SOUND_OPTION3 };
    speedOfSoundMethod = new Combo(speedOfSoundSection, SWT.DROP_DOWN | SWT.READ_ONLY);
    speedOfSoundMethod.setItems(sosMethod);
    speedOfSoundMethod.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    // SWT Combo.select ignores an out-of-range index, which would leave the combo empty and make
    // performOk store -1.
    speedOfSoundMethod.select(RBRPreferences.getSpeedOfSoundCalculationMethodIndex());
    // Initial enabled state, set by hand because the setSelection call above fired no event.
    speedOfSoundMethod.setEnabled(enableSpeedOfSound.getSelection());

    return condComposite;
  }

  @Override
  protected Control createContents(Composite parent) {
    tabFolder = new TabFolder(parent, SWT.NONE);

    TabItem depthTab = new TabItem(tabFolder, SWT.NONE);
    depthTab.setText(DEPTH_TAB);
    depthTab.setControl(createDepthTab(tabFolder));

    TabItem condTab = new TabItem(tabFolder, SWT.NONE);
    condTab.setText(CONDUCTIVITY_SALINITY_TAB);
    condTab.setControl(createCondTab(tabFolder));

    TabItem disO2Tab = new TabItem(tabFolder, SWT.NONE);
    disO2Tab.setText(DISSOLVED_O2_TAB);
    disO2Tab.setControl(createDisO2Tab(tabFolder));

    TabItem salTab = new TabItem(tabFolder, SWT.NONE);
    salTab.setText(NO_SENSOR_TAB);
    salTab.setControl(createNoSensorTab(tabFolder));

    return tabFolder;
  }

  /**
   * Builds the depth tab: an enable checkbox above a three-column group holding atmospheric
   * pressure, the simplified-with-density or seawater-with-latitude choice, and a hidden longitude
   * field.
   */
  private Control createDepthTab(TabFolder parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginWidth = 10;
    layout.verticalSpacing = 10;
    composite.setLayout(layout);

    enableDepth = new Button(composite, SWT.CHECK);
    enableDepth.setText(ENABLE_DEPTH_CHANNEL_CHECK_BOX);
    // Toggling the checkbox enables or disables the whole depth group and every child in it
    // through enableDepthChannel.
    enableDepth.addListener(SWT.Selection, (SafeSwtEventListener)event -> {
      enableDepthChannel(enableDepth.getSelection());
    });
    LOG.info("ENABLE DEPTH = " + RBRPreferences.isEnabledDepth());
    enableDepth.setSelection(RBRPreferences.isEnabledDepth());

    depthGroup = new Group(composite, SWT.NONE);
    depthGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    depthGroup.setText(DEPTH_GROUP_NAME);
    // Every child below copies the same flag when it is built, giving the same result
    // enableDepthChannel would give.
    depthGroup.setEnabled(enableDepth.getSelection());
    GridLayout depthGridLayout = new GridLayout(3, false);
    depthGroup.setLayout(depthGridLayout);
    // Atmospheric pressure
    Label atmPLabel = new Label(depthGroup, SWT.NONE);
    atmPLabel.setText(ATMOSPHERIC_PRESSURE_LABEL);
    atmPLabel.setEnabled(enableDepth.getSelection());
    atmPLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
    atmP = new Text(depthGroup, SWT.BORDER);
    atmP.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    atmP.setText(Double.toString(RBRPreferences.getAtmosphericPressure()));
    atmP.setEnabled(enableDepth.getSelection());
    // Density
    simpleDepth = new Button(depthGroup, SWT.RADIO);
    simpleDepth.setText(SIMPLIFIED_CALCULATION_RADIO_BUTTON);
    simpleDepth.setSelection(RBRPreferences.isSimpleDepthCalculationEnabled());
    simpleDepth.setEnabled(enableDepth.getSelection());
    // A span of three cannot fit after the label and text in a three-column row, so each radio
    // button starts a row of its own.
    simpleDepth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    Label densityLabel = new Label(depthGroup, SWT.NONE);
    densityLabel.setText(DENSITY_LABEL);
    densityLabel.setEnabled(enableDepth.getSelection());
    densityLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
    density = new Text(depthGroup, SWT.BORDER);
    density.setEnabled(enableDepth.getSelection());
    density.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    density.setText(Double.toString(RBRPreferences.getDensity()));
    // SeaWater
    seaWaterDepth = new Button(depthGroup, SWT.RADIO);
    seaWaterDepth.setText(SEAWATTER_CALCULATION_RADIO_BUTTON);
    seaWaterDepth.setEnabled(enableDepth.getSelection());
    seaWaterDepth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    seaWaterDepth.setSelection(!RBRPreferences.isSimpleDepthCalculationEnabled());
    // Latitude
    Label latLabel = new Label(depthGroup, SWT.LEFT);
    latLabel.setText(LATTITUDE_LABEL);
    latLabel.setEnabled(enableDepth.getSelection());
    latLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
    latitude = new Text(depthGroup, SWT.BORDER);
    latitude.setEnabled(enableDepth.getSelection());
    latitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    latitude.setText(Double.toString(RBRPreferences.getLatitude()));
    // Longitude (hidden)
    longitude = new Text(depthGroup, SWT.BORDER);
    longitude.setEnabled(enableDepth.getSelection());
    longitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    longitude.setText(Double.toString(RBRPreferences.getLongitude()));
    // Hidden controls still take their grid cell unless their GridData sets exclude, which this
    // one does not.
    longitude.setVisible(false);

    return composite;
  }

  /**
   * Builds the dissolved-oxygen tab: a master checkbox over the oxyguard, optode and rinko groups,
   * each with a concentration checkbox and a units combo that follows it.
   */
  private Control createDisO2Tab(TabFolder parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginWidth = 10;
    layout.verticalSpacing = 10;
    composite.setLayout(layout);

    enableDisO2 = new Button(composite, SWT.CHECK);
    enableDisO2.setText(DISOLVED_O2_CHECK_BOX_LABEL);
    // The listener is added before the stored selection is loaded; since setSelection sends no
    // event, the initial state is applied by the explicit enableDis02Channel call at the end of
    // this method.
    enableDisO2.addListener(SWT.Selection, (SafeSwtEventListener)event -> enableDis02Channel(enableDisO2.getSelection()));
    enableDisO2.setSelection(RBRPreferences.isEnableDissolvedOxygen());

    oxyguardGroup = new Group(composite, SWT.NONE);
    oxyguardGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout oxyLayout = new GridLayout(3, true);
    oxyguardGroup.setLayout(oxyLayout);
    oxyguardGroup.setText(OXYGUARD_GROUP_NAME);
    // Dissolved Oxygen Concentration
    oxyConc = new Button(oxyguardGroup, SWT.CHECK);
    oxyConc.setText(WEISS_CALCULATION_CHECK_BOX_LABEL);
    oxyConc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    // Enables the units label and combo only while concentration output is checked.
    oxyConc.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
      oxyConcUnitLabel.setEnabled(oxyConc.getSelection());
      oxyConcUnit.setEnabled(oxyConc.getSelection());
    });
    oxyConc.setSelection(RBRPreferences.isOxyguardDissolvedOxygenConcentration());
    // Blank cell
    new Label(oxyguardGroup, SWT.NONE);
    oxyConcUnitLabel = new Label(oxyguardGroup, SWT.NONE);
    oxyConcUnitLabel.setText(WEISS_UNITS_CHOICE_LABEL);
    oxyConcUnitLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
    oxyConcUnitLabel.setEnabled(oxyConc.getSelection());
    String[] oxyConcUnits = { WEISS_UNITS_MICROMOL, WEISS_UNITS_MILLIGRAM, WEISS_UNITS_MILLILITER };
    oxyConcUnit = new Combo(oxyguardGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
    oxyConcUnit.setItems(oxyConcUnits);
    oxyConcUnit.select(RBRPreferences.getOxyguardDissolvedOxygenConcentrationUnitsIndex());
    oxyConcUnit.setEnabled(oxyConc.getSelection());

    optodeGroup = new Group(composite, SWT.NONE);
    optodeGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    optodeGroup.setLayout(new GridLayout(3, true));
    optodeGroup.setText(OPTODE_GROUP_NAME);
    // Dissolved Oxygen Concentration
    optConc = new Button(optodeGroup, SWT.CHECK);
    optConc.setText(OPTODE_CALCULATE_CONCENTRATION_CHECK_BOX);
    optConc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    optConc.setSelection(RBRPreferences.isOptodeDissolvedOxygenConcentration());
    optConc.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
      optConcUnitLabel.setEnabled(optConc.getSelection());
      optConcUnit.setEnabled(optConc.getSelection());
    });
    new Label(optodeGroup, SWT.NONE);
    optConcUnitLabel = new Label(optodeGroup, SWT.NONE);
    optConcUnitLabel.setText(OPTODE_UNITS_CHOICE_LABEL);
    optConcUnitLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
    optConcUnitLabel.setEnabled(optConc.getSelection());
    // Optode offers only two units, so its stored index 0 means mg/L, whereas index 0 in the
    // oxyguard and rinko combos means µmol/L.
    String[] optConcUnits = { WEISS_UNITS_MILLIGRAM, WEISS_UNITS_MILLILITER };
    optConcUnit = new Combo(optodeGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
    optConcUnit.setItems(optConcUnits);
    optConcUnit.select(RBRPreferences.getOptodeDissolvedOxygenConcentrationUnitsIndex());
    optConcUnit.setEnabled(optConc.getSelection());
    // Garcia-Gordon Calculation
    saturation = new Button(optodeGroup, SWT.CHECK);
    saturation.setText(OPTODE_GARCIA_GORDON_CALCULATION_CHECK_BOX_LABEL);
    saturation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    saturation.setSelection(RBRPreferences.isDissolvedOxygenSaturation());

    rinkoGroup = new Group(composite, SWT.NONE);
    rinkoGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout rinkoLayout = new GridLayout(3, true);
    rinkoGroup.setLayout(rinkoLayout);
    rinkoGroup.setText(RINKO_GROUP_NAME);
    // Dissolved Oxygen Concentration
    rinkoConc = new Button(rinkoGroup, SWT.CHECK);
    rinkoConc.setText(WEISS_CALCULATION_CHECK_BOX_LABEL);
    rinkoConc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
    rinkoConc.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
      rinkoConcUnitLabel.setEnabled(rinkoConc.getSelection());
      rinkoConcUnit.setEnabled(rinkoConc.getSelection());
    });
    rinkoConc.setSelection(RBRPreferences.isRinkoDissolvedOxygenConcentration());
    // Blank cell
    new Label(rinkoGroup, SWT.NONE);
    rinkoConcUnitLabel = new Label(rinkoGroup, SWT.NONE);
    rinkoConcUnitLabel.setText(WEISS_UNITS_CHOICE_LABEL);
    rinkoConcUnitLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
    rinkoConcUnitLabel.setEnabled(rinkoConc.getSelection());
    String[] rinkoConcUnits = { WEISS_UNITS_MICROMOL, WEISS_UNITS_MILLIGRAM, WEISS_UNITS_MILLILITER };
    rinkoConcUnit = new Combo(rinkoGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
    rinkoConcUnit.setItems(rinkoConcUnits);
    rinkoConcUnit.select(RBRPreferences.getRinkoDissolvedOxygenConcentrationUnitsIndex());
    rinkoConcUnit.setEnabled(rinkoConc.getSelection());

    // Run last, once every group and unit widget exists, so a stored "off" disables all three
    // groups and "on" restores each unit combo from its own checkbox.
    enableDis02Channel(enableDisO2.getSelection());

    return composite;
  }

  /**
   * Builds the fallback tab, with values used when salinity, hydrostatic pressure or temperature
   * sensors are absent; each group puts a wrapping label across two columns and the text field in
   * the third.
   */
  private Control createNoSensorTab(TabFolder parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginWidth = 10;
    layout.verticalSpacing = 10;
    composite.setLayout(layout);

    Group section1 = new Group(composite, SWT.NONE);
    section1.setText(CALCULATE_DO_AND_DENSITY_GROUP_LABEL);
    section1.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    section1.setLayout(new GridLayout(3, true));

    Label salLabel = new Label(section1, SWT.LEFT | SWT.WRAP);
    salLabel.setText(SALINITY_TO_BE_USED_LABEL);
    salLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

    salNoCondSensor = new Text(section1, SWT.BORDER);
    salNoCondSensor.setText(Double.toString(RBRPreferences.getSalinityWhenNoSensor()));
    salNoCondSensor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Group section2 = new Group(composite, SWT.NONE);
    section2.setText(CALCULATE_SALINITY_AND_COND_LABEL);
    section2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    section2.setLayout(new GridLayout(3, true));

    Label presLabel = new Label(section2, SWT.LEFT | SWT.WRAP);
    presLabel.setText(HYDROSTATIC_PRESSURE_TO_BE_USED_LABEL);
    presLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

    presNoSensor = new Text(section2, SWT.BORDER);
    // If hydroPressText already differs from the stored value, that text is copied so both fields
    // start equal; otherwise the stored value is shown. Since the conductivity tab has only just
    // been filled from the same preference, the else branch is the usual path.
    if (hydroPressText != null && !hydroPressText.getText().equals(Double.toString(RBRPreferences.getHydrostaticPressure()))) {
      presNoSensor.setText(hydroPressText.getText());
    } else {
      presNoSensor.setText(Double.toString(RBRPreferences.getHydrostaticPressure()));
    }
    presNoSensor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Attached after the initial setText, so filling this field does not write back into
    // hydroPressText.
    presNoSensor.addModifyListener(pressureListener);

    Group section3 = new Group(composite, SWT.NONE);
    section3.setText(DISOLVED_O2_CALCULATION_GROUP);
    section3.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    section3.setLayout(new GridLayout(3, true));

    Label tempLabel = new Label(section3, SWT.LEFT | SWT.WRAP);
    tempLabel.setText(TEMPERATURE_TO_BE_USED_LABEL);
    tempLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));

    tempNoSensor = new Text(section3, SWT.BORDER);
    tempNoSensor.setText(Double.toString(RBRPreferences.getTemperatureWhenNoSensor()));
    tempNoSensor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    return composite;
  }

  /**
   * Sets the checkbox, the group and every direct child of the group to one state; children are
   * not restored individually, so nothing inside the group keeps a separate enabled state.
   */
  private void enableDepthChannel(boolean enable) {
    // Setting the checkbox here matters when performDefaults calls this method, because it has no
    // user click behind it.
    enableDepth.setSelection(enable);
    this.depthGroup.setEnabled(enable);
    Control[] children = depthGroup.getChildren();
    for (Control element : children) {
      element.setEnabled(enable);
    }
  }

  /**
   * Sets the master checkbox and all three oxygen groups with every direct child, then, if
   * enabling, re-applies the rule that each units label and combo follows its own concentration
   * checkbox.
   */
  private void enableDis02Channel(boolean enable) {
    enableDisO2.setSelection(enable);
    this.oxyguardGroup.setEnabled(enable);
    this.optodeGroup.setEnabled(enable);
    this.rinkoGroup.setEnabled(enable);
    Control[] children = null;
    children = oxyguardGroup.getChildren();
    for (Control element : children) {
      element.setEnabled(enable);
    }
    children = optodeGroup.getChildren();
    for (Control element : children) {
      element.setEnabled(enable);
    }
    children = rinkoGroup.getChildren();
    for (Control element : children) {
      element.setEnabled(enable);
    }
    // Without this step, turning the master switch on would also enable unit combos whose
    // concentration box is unchecked. Example: with optConc cleared, optConcUnit is first enabled
    // by the loop, then disabled here.
    if(enable) {
      oxyConcUnitLabel.setEnabled(oxyConc.getSelection());
      oxyConcUnit.setEnabled(oxyConc.getSelection());
      optConcUnitLabel.setEnabled(optConc.getSelection());
      optConcUnit.setEnabled(optConc.getSelection());
      rinkoConcUnitLabel.setEnabled(rinkoConc.getSelection());
      rinkoConcUnit.setEnabled(rinkoConc.getSelection());
    }
  }

  @Override
  public void init(IWorkbench workbench) {
    setPreferenceStore(RBRPreferences.getPreferenceStore());
    setDescription(ENABLE_AND_CONFIGURE_TITLE + "\n" + DISCLAIMER);
  }

  @Override
  protected void performDefaults() {
    // Any exception while resetting is printed and swallowed, so the enable refresh after the
    // block still runs.
    try {
      enableDepth.setSelection(RBRPreferences.isEnabledDepthDefault());
      atmP.setText(Double.toString(RBRPreferences.getAtmosphericPressureDefault()));
      simpleDepth.setSelection(RBRPreferences.isSimpleDepthCalculationEnabledDefault());
      density.setText(Double.toString(RBRPreferences.getDensityDefault()));
      seaWaterDepth.setSelection(!RBRPreferences.isSimpleDepthCalculationEnabledDefault());
      latitude.setText(Double.toString(RBRPreferences.getLatitudeDefault()));
      longitude.setText(Double.toString(RBRPreferences.getLongitudeDefault()));
      applyCondCor.setSelection(RBRPreferences.isEnableConductivityCorrectionDefault());
      densityAnomaly.setSelection(RBRPreferences.isEnableDensityAnomalyDefault());
      // This setText fires the pressure listener, which copies the default into presNoSensor; the
      // explicit reset of presNoSensor below writes the same text again.
      hydroPressText.setText(Double.toString(RBRPreferences.getHydrostaticPressureDefault()));
      enableSpecCond.setSelection(RBRPreferences.isEnableSpecificConductivityDefault());
      enableSal.setSelection(RBRPreferences.isEnableSalinityDefault());
      enableSpeedOfSound.setSelection(RBRPreferences.isEnableSpeedOfSoundDefault());
      speedOfSoundMethod.select(RBRPreferences.getSpeedOfSoundCalculationMethodIndexDefault());
      oxyConc.setSelection(RBRPreferences.isOxyguardDissolvedOxygenConcentrationDefault());
      oxyConcUnit.select(RBRPreferences.getOxyguardDissolvedOxygenConcentrationUnitsIndexDefault());
      optConc.setSelection(RBRPreferences.isOptodeDissolvedOxygenConcentrationDefault());
      optConcUnit.select(RBRPreferences.getOptodeDissolvedOxygenConcentrationUnitsIndexDefault());
      rinkoConc.setSelection(RBRPreferences.isRinkoDissolvedOxygenConcentrationDefault());
      rinkoConcUnit.select(RBRPreferences.getRinkoDissolvedOxygenConcentrationUnitsIndexDefault());
      saturation.setSelection(RBRPreferences.isDissolvedOxygenSaturationDefault());
      salNoCondSensor.setText(Double.toString(RBRPreferences.getSalinityWhenNoSensorDefault()));
      presNoSensor.setText(Double.toString(RBRPreferences.getHydrostaticPressureDefault()));
      tempNoSensor.setText(Double.toString(RBRPreferences.getTemperatureWhenNoSensorDefault()));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Refreshes enabled states to match the default master switches, since the setSelection calls
    // above sent no Selection events.
    enableDepthChannel(RBRPreferences.isEnabledDepthDefault());
    enableDis02Channel(RBRPreferences.isEnableDissolvedOxygenDefault());
  }

  @Override
  public boolean performOk() {
    try {
      // Every number is parsed before anything is written, so one that does not parse saves nothing.
      for (Text number : new Text[] {atmP, density, latitude, longitude, salNoCondSensor, hydroPressText, tempNoSensor}) {
        // The parsed value is thrown away; a NumberFormatException from any field jumps straight
        // to the catch. Example: "10,5" fails, so even a valid atmospheric pressure typed next to
        // it is not saved.
        Double.parseDouble(number.getText());
      }
      RBRPreferences.setAtmosphericPressure(Double.parseDouble(atmP.getText()));
      RBRPreferences.setDensity(Double.parseDouble(density.getText()));
      RBRPreferences.setLatitude(Double.parseDouble(latitude.getText()));
      RBRPreferences.setLongitude(Double.parseDouble(longitude.getText()));
      RBRPreferences.setSalinityWhenNoSensor(Double.parseDouble(salNoCondSensor.getText()));
      // Saving hydroPressText also covers presNoSensor, since the shared listener keeps both
      // fields holding the same text.
      RBRPreferences.setHydrostaticPressure(Double.parseDouble(hydroPressText.getText()));
      RBRPreferences.setTemperatureWhenNoSensor(Double.parseDouble(tempNoSensor.getText()));
      RBRPreferences.setSimpleDepthCalcuation(simpleDepth.getSelection());
      RBRPreferences.setEnableDepth(enableDepth.getSelection());
      RBRPreferences.setEnableSpecificConductivity(enableSpecCond.getSelection());
      RBRPreferences.setEnableDensityAnomaly(densityAnomaly.getSelection());
      RBRPreferences.setEnableSalinity(enableSal.getSelection());
      RBRPreferences.setEnableSpeedOfSound(enableSpeedOfSound.getSelection());
      // Stores the combo position, not its text, so the item order in createCondTab defines the
      // meaning of the saved index.
      RBRPreferences.setSpeedOfSoundMethodCalculationMethodIndex(speedOfSoundMethod.getSelectionIndex());
      RBRPreferences.setEnableDissolvedOxygen(enableDisO2.getSelection());
      RBRPreferences.setOxyguardDissolvedOxygenConcentration(oxyConc.getSelection());
      RBRPreferences.setOxyguardDissolvedOxygenConcentrationUnitsIndex(oxyConcUnit.getSelectionIndex());
      RBRPreferences.setOptodeDissolvedOxygenConcentration(optConc.getSelection());
      RBRPreferences.setOptodeDissolvedOxygenConcentrationUnitsIndex(optConcUnit.getSelectionIndex());
      RBRPreferences.setRinkoDissolvedOxygenConcentration(rinkoConc.getSelection());
      RBRPreferences.setRinkoDissolvedOxygenConcentrationUnitsIndex(rinkoConcUnit.getSelectionIndex());
      RBRPreferences.setDissolvedOxygenSaturation(saturation.getSelection());
      RBRPreferences.setEnableConductivityCorrection(applyCondCor.getSelection());
    } catch (Exception e) {
      e.printStackTrace();
      setErrorMessage(ERROR_INVALID_NUMBER);
      return false;
    }
    // Clears any earlier error so a successful save does not leave the old message on the page.
    setErrorMessage(null);
    // Runs the standard PreferencePage completion and returns its result.
    return super.performOk();
  }
}
