/*
 * Lets the user configure a simulated instrument and turns the widget state into an instrument
 * description. The constructor builds the list of preset labels. fillTab must be called next: it
 * creates the tab, the preset buttons, ten channel combos, the feature combo and the housing
 * label, then applies the default preset. Preset buttons, channel combos and the feature combo
 * each trigger listeners that rebuild the feature choices, the model label and the dialog message.
 * getDescription later expands each selected label into module channels through the shared sensors
 * map and picks a description subclass from the preset and the channel count.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.factory.IModuleType;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.BrevioDescription;
import com.jalrivio.ruskin.simulator.description.Concerto3Description;
import com.jalrivio.ruskin.simulator.description.GenericL3Description;
import com.jalrivio.ruskin.simulator.description.L2D_Duo3;
import com.jalrivio.ruskin.simulator.description.L2D_Maestro3;
import com.jalrivio.ruskin.simulator.description.L2D_Virtuoso3;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVPowerOptions;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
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
 * A tab with widgets for configuring a simulated Logger³ instrument, converting the
 * widget selections into an instrument description.
 */
public class L3SimulationTab implements IL2SimulationTab {

    /**
     * Used only to log a failure while setting up the batteries of the UV preset in
     * getDescription.
     */
    private static final Logger LOG = Logger.getLogger(L3SimulationTab.class);
    private static final String UNICODE_SUPERSCRIPT_3 = "\u00B3";

    private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
    private static final String TITLE_GROUP_HOUSING = "Housing";
    private static final String LABEL_STANDARD_HOUSING = "Standard";
    private static final String LABEL_SHORT_HOUSING = "Short (RBRbrevio" + UNICODE_SUPERSCRIPT_3 + ")";
    private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
    /**
     * Feature names go unchanged into description.addFeature and are appended to the model label,
     * so they must match what the description accepts.
     */
    private static final String TIDE16 = SamplingFeature.TIDE16.getName();
    /**
     * Suffix shared by the CONCERTO_CTD_UV preset label and the model label that updateLoggerType
     * builds for that preset.
     */
    private static final String UV = "|uv";
    private static final String WAVE16 = SamplingFeature.WAVE16.getName();
    private static final String FAST8 = SamplingFeature.FAST8.getName();
    private static final String FAST16 = SamplingFeature.FAST16.getName();
    private static final String FAST32 = SamplingFeature.FAST32.getName();
    private static final String FEATURE_TOOLTIP = Messages.ConfigureSimulatedInstrumentAction_FEATURE_TOOLTIP;

    private static final String STANDARD_CONFIG = Messages.ConfigureSimulatedInstrumentAction_STANDARD_CONFIG;
    private static final String CHANNELS_GROUP_LABEL = Messages.CHANNELS;
    /**
     * Preset labels are the button texts, the switch keys in updateOptionsForStandardSelection and
     * the values compared by isBrevio and isCTDUV, so all these uses must keep referring to these
     * constants.
     */
    private static final String DUO_TD = "RBRduo" + UNICODE_SUPERSCRIPT_3 + " T.D";
    private static final String DUO_CT = "RBRduo" + UNICODE_SUPERSCRIPT_3 + " C.T";
    private static final String CONCERTO_CTD = "RBRconcerto" + UNICODE_SUPERSCRIPT_3 + " C.T.D";
    private static final String CONCERTO_CTD_UV = "RBRconcerto" + UNICODE_SUPERSCRIPT_3 + " C.T.D" + UV;
    private static final String BREVIO_CTD = "RBRbrevio" + UNICODE_SUPERSCRIPT_3 + " C.T.D";
    /**
     * Static array that every constructor call rebuilds; its content depends on the UV feature
     * flag at that moment and is shared by all instances.
     */
    private static String[] preconfiguredInstrumentOptions;
    /**
     * Placeholder at index 0 of every combo except the first; the loops take the first combo
     * showing it as the end of the channel list.
     */
    private static final String EMPTY = "------";
    /**
     * Fixed number of channel combos; enableChannel needs a following combo, so presets can fill
     * at most the first nine.
     */
    private static final int MAX_NUMBER_OF_CHANNELS = 10;

    private final TitleAreaDialog dialog;
    private final TabFolder folder;
    private TabItem tab;
    private Composite tabComp;
    private Composite topComposite;

    /**
     * Display model label; updateLoggerType rebuilds it and getTitleMessage reads it.
     */
    private String model = "";
    private List<Combo> channelCombo;
    /**
     * Maps each combo label to its channel key. The LinkedHashMap keeps the order of
     * getL3SimulationChannels, which sets both the combo item order and which entry the
     * setXChannel methods find first.
     */
    private Map<String, L2ChannelKeyEnum> sensors = new LinkedHashMap<String, L2ChannelKeyEnum>();
    private Combo featureCombo;
    private Label housingLabel;
    private String generationLabel;
    private final List<Button> standardConfigurationButtons = new ArrayList<Button>();
    /**
     * Text of the last pressed preset button; initialize sets it to CONCERTO_CTD. Editing channels
     * by hand does not change it, so isBrevio and isCTDUV follow the last preset.
     */
    private String standardConfigurationName = "";

    private final ChannelSelectionListener channelSelectionListener = new ChannelSelectionListener();
    private final FeatureSelectionListener featureSelectionListener = new FeatureSelectionListener();
    private final ConfigurationSelectionListener configurationSelectionListener = new ConfigurationSelectionListener();

    /**
     * Written by updateLoggerType and read by isMaestro, so getDescription picks the right class
     * only if updateLoggerType ran after the last change.
     */
    private int nonCTDSensors = 0;

    /**
     * Create a new {@link com.jalrivio.ruskin.ui.simulator.L3SimulationTab} object.
     *
     * @param dialog the JFace Title Area dialog to publish messages.
     * @param folder the SWT tab folder used as a parent to create a tab item.
     */
    public L3SimulationTab(TitleAreaDialog dialog, TabFolder folder) {
        this.folder = folder;
        this.dialog = dialog;
        // Runs before fillTab because createStandardConfigurationControls iterates the array.
        setupPreconfiguredInstrumentOptions();
    }

    private static void setupPreconfiguredInstrumentOptions() {
        List<String> options = new ArrayList<String>();
        options.add(DUO_TD);
        options.add(DUO_CT);
        options.add(CONCERTO_CTD);
        // The UV preset is offered only while the UV antifouling feature is enabled.
        if (Features.UV_ANTIFOUL_21.isEnabled()) {
            options.add(CONCERTO_CTD_UV);
        }
        options.add(BREVIO_CTD);
        preconfiguredInstrumentOptions = options.toArray(new String[options.size()]);
    }

    /**
     * Returns true only without the UV preset and when the channels are either a single
     * tridente/quadrante or a CTD subset; for example C,T,P gives true while C,T plus tilt gives
     * false.
     */
    private boolean canSampleAt32Hz() {
        if (isCTDUV()) {
            return false;
        }
        if (!hasOnlyOpticalSensor() && !isCTDInstrument()) {
            return false;
        }

        return true;
    }

    /**
     * @return True if the selected channels hold at most one each of conductivity, temperature and
     *         pressure, and nothing else.
     */
    private boolean isCTDInstrument() {
        boolean foundC = false;
        boolean foundT = false;
        boolean foundP = false;
        for (Combo channel : channelCombo) {
            String option = channel.getText();
            // The first empty combo ends the scan; combo 0 has no EMPTY item, so at least one
            // channel is always checked.
            if (EMPTY.equals(option)) {
                break;
            }
            final L2ChannelType type = getChannelType(option);

            if (!type.isConductivityChannel() && !type.isTemperatureChannel() && !type.isPressureChannel()) {
                return false;
            }

            // A repeated kind fails the check; for example two conductivity channels return false
            // even with nothing else selected.
            if ((type.isConductivityChannel() && foundC) || (type.isTemperatureChannel() && foundT) ||
                (type.isPressureChannel() && foundP)) {
                return false;
            }

            if (type.isConductivityChannel()) {
                foundC = true;
            } else if (type.isTemperatureChannel()) {
                foundT = true;
            } else if (type.isPressureChannel()) {
                foundP = true;
            }
        }
        // Subsets count as CTD too: a lone temperature channel returns true.
        return true;
    }

    private boolean hasOnlyOpticalSensor() {
        boolean hasOptical = false;
        for (Combo channel : channelCombo) {
            String option = channel.getText();
            if (EMPTY.equals(option)) {
                break;
            }
            final L2ChannelType type = getChannelType(option);
            // True only for exactly one channel that is tridente or quadrante; any second channel,
            // optical or not, returns false.
            if ((!type.isTridenteChannel() && !type.isQuadranteChannel()) || hasOptical) {
                return false;
            }
            hasOptical = true;
        }
        // False when no channel was seen, although combo 0 always holds a selection, so the loop
        // runs at least once.
        return hasOptical;
    }

    /**
     * Resets the channel selections to their first item.
     *
     * @param index the beginning index to start clearing from (inclusive)
     */
    private void clearChannels(int index) {

        // Item 0 is EMPTY for every combo except the first; callers pass 1 so combo 0 keeps a real
        // channel.
        for (int j = index; j < channelCombo.size(); j++) {
            channelCombo.get(j).select(0);
        }
    }

    /**
     * Configure the feature widget contents.
     */
    private void configureFeatureComboOptions() {
        // NORMAL is always item 0, which setUpFeatureControls falls back to when the earlier
        // feature is no longer offered.
        featureCombo.removeAll();
        featureCombo.add(NORMAL);
        // A T-string channel or the UV preset limits the choices to NORMAL only.
        if (hasTString() || isCTDUV()) {
            return;
        }
        featureCombo.add(FAST8);
        featureCombo.add(FAST16);

        if (canSampleAt32Hz()) {
            featureCombo.add(FAST32);
        }

        // Tide and wave need a pressure or frequency module channel and are never offered for the
        // short housing.
        if (!isBrevio() && hasPressureChannel()) {
            featureCombo.add(TIDE16);
            featureCombo.add(WAVE16);
        }
    }

    private void createChannelControls(Composite composite) {

        Group loggerChannelsGroup = new Group(composite, SWT.NULL);
        GridLayout loggerChannelsGroupGL = new GridLayout();
        loggerChannelsGroupGL.numColumns = 1;
        loggerChannelsGroupGL.makeColumnsEqualWidth = false;
        loggerChannelsGroupGL.verticalSpacing = 2;
        loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
        loggerChannelsGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        loggerChannelsGroup.setText(CHANNELS_GROUP_LABEL);

        // Recreated on each call, so fillTab is expected to run once per instance.
        channelCombo = new ArrayList<Combo>();
        for (int i = 0; i < MAX_NUMBER_OF_CHANNELS; i++) {
            // Only the first combo lacks EMPTY, so an instrument always has at least one channel.
            channelCombo.add(createNewChannelSelectionCombo(loggerChannelsGroup, i != 0));
        }
    }

    private Combo createNewChannelSelectionCombo(Composite parent, boolean emptyOption) {
        List<String> options = new ArrayList<String>();
        if (emptyOption) {
            options.add(EMPTY);
        }
        // Called once per combo; each call also refills sensors with the same keys, so the map
        // keeps its size and every combo lists the same labels.
        options.addAll(generateSortedChannelList());

        Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        combo.setItems(options.toArray(new String[options.size()]));
        // All combos share one listener, which re-evaluates the whole row of combos rather than
        // only the changed one.
        combo.addSelectionListener(channelSelectionListener);
        return combo;
    }

    private void createFeatureControls(Composite composite) {
        Group groupOptions = new Group(composite, SWT.NULL);
        GridLayout selectionGrid = new GridLayout();
        selectionGrid.numColumns = 4;
        groupOptions.setLayout(selectionGrid);
        groupOptions.setText(OPTIONS);
        groupOptions.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        groupOptions.setToolTipText(FEATURE_TOOLTIP);
        // Created empty; setUpFeatureControls fills it once initialize applies the default preset.
        featureCombo = new Combo(groupOptions, SWT.DROP_DOWN | SWT.READ_ONLY);
        featureCombo.addSelectionListener(featureSelectionListener);
    }

    private void createHousingControls(Composite composite) {
        Group g = new Group(composite, SWT.NULL);
        GridLayout selectionGrid = new GridLayout();
        selectionGrid.numColumns = 4;
        g.setLayout(selectionGrid);
        g.setText(TITLE_GROUP_HOUSING);
        g.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        g.setToolTipText(FEATURE_TOOLTIP);
        // Text is set only through updateHousingText when a preset is applied.
        housingLabel = new Label(g, SWT.NONE);
        housingLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        featureCombo.addSelectionListener(featureSelectionListener);
    }

    private void createStandardConfigurationControls(Composite parent) {
        Group standardConfigurationsGroup = new Group(parent, SWT.NULL);
        GridLayout standardConfigurationsGroupGL = new GridLayout(1, false);
        standardConfigurationsGroupGL.verticalSpacing = 2;
        standardConfigurationsGroup.setLayout(standardConfigurationsGroupGL);
        standardConfigurationsGroup.setText(STANDARD_CONFIG);
        standardConfigurationsGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

        for (String option : preconfiguredInstrumentOptions) {
            final Button button = new Button(standardConfigurationsGroup, SWT.PUSH);
            // The listener reads this text back as the configuration name, so it must equal the
            // preset constant.
            button.setText(option);
            button.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, true, false));
            button.addSelectionListener(configurationSelectionListener);
            standardConfigurationButtons.add(button);
        }
    }

    private void createTabContent() {
        // Two columns hold the four groups, so presets and channels share the first row.
        topComposite = RBRComposite.getColumned(tabComp, 2);
        createStandardConfigurationControls(topComposite);
        createChannelControls(topComposite);
        createFeatureControls(topComposite);
        // Housing controls come after the feature controls because they use featureCombo, and
        // initialize runs last because it needs every widget.
        createHousingControls(topComposite);
        initialize();
    }

    /**
     * Presets call this first and then re-enable only the combos they fill.
     */
    private void disableChannels() {
        for (Combo channel : channelCombo) {
            channel.setEnabled(false);
        }
    }

    private void enableChannel(int channelArrayIndex, String option) {
        Combo c = channelCombo.get(channelArrayIndex);
        // Requires channelArrayIndex + 1 below the combo count; the following combo is enabled and
        // reset to index 0 so the user can add one more channel.
        Combo next = channelCombo.get(channelArrayIndex + 1);
        // The option comes from the sensors keys, which are also the combo items, so the lookup
        // finds it.
        int index = Arrays.asList(c.getItems()).indexOf(option);
        c.select(index);
        c.setEnabled(true);
        next.setEnabled(true);
        next.select(0);
    }

    /**
     * This call needs to be made for this class to be {@link #isSelected selectable}.
     * <p/>
     * This needs to be called in the UI thread context.
     */
    @Override
    public void fillTab() {
        // The composite and tab item must exist before createTabContent, which places its groups
        // inside them.
        tabComp = RBRComposite.get(folder);
        tab = RBRTabItem.get(folder, Messages.ConfigureSimulatedInstrumentAction_LOGGER2, tabComp);
        createTabContent();
    }

    private List<String> generateSortedChannelList() {
        // Builds one label per simulation channel, replacing the calibration name for modules that
        // have several channels or need the sensor model to be told apart.
        for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.getL3SimulationChannels()) {
            String option = channel.getCalibrationName();
            if (channel.equals(L2ChannelKeyEnum.ECO_PUCK_CHLOROPHYLL)) {
                option = "Fluorometer|Backscatter - Wetlabs ECO puck";
            } else if (channel.equals(L2ChannelKeyEnum.TRIDENTE_CODA_BACKSCATTER_UNIT_M_PER_ST)) {
                option = "Backscatter|Chlorophyll|fDOM - RBRtridente bb.chl-a.fDOM";
            } else if (channel.equals(L2ChannelKeyEnum.TRIDENTE_CODA_TURBIDITY_S)) {
                option = "Chlorophyll|fDOM|Turbidity - RBRtridente chl-a.fDOM.Tu";
            } else if (channel.equals(L2ChannelKeyEnum.IRRADIANCE_QUADRANTE_L3)) {
                option = "Irradiance|PAR - RBRquadrante rad.rad.rad.PAR";
            } else if (channel.equals(L2ChannelKeyEnum.L3_CODA_CHLA_CHLOROPHYLL)) {
                option = "Chlorophyll-a - RBRcoda chl-a";
            } else if (channel.equals(L2ChannelKeyEnum.PH_CODA_OPH_L3)) {
                option = "pH - RBRcoda OpH";
            } else if (channel.isFluorometerChannel()) {
                option = String.format("Fluorometer  -   %s", channel.getSensorModel());
            } else if (channel.isDissolvedOxygenSaturationChannel() || channel.isPARChannel() ||
                       channel.isTurbidityChannel()) {
                option = String.format("%s - %s", channel.getCalibrationName(), channel.getSensorModel());
            } else if (channel.equals(L2ChannelKeyEnum.TEMPERATURE_STRING)) {
                option = String.format("%s - T12 string", channel.getCalibrationName());
            } else if (channel.equals(L2ChannelKeyEnum.ATTITUDE_ACCELERATION)) {
                option = "Tilt";
            } else if (channel.equals(L2ChannelKeyEnum.ALTIMETER_ECHO_L2)) {
                option = "Altimeter";
            } else if (channel.getKey().startsWith("pco2")) {
                option = String.format("%s - %s", channel.getCalibrationName(), channel.getSensorModel());
            } else if (channel.equals(L2ChannelKeyEnum.TEMPERATURE_SERIAL_RT)) {
                // TEMPERATURE_SERIAL_RT gets two labels, temperature-only and
                // temperature|pressure, both mapped to the same key; getModuleChannels tells them
                // apart by the label text.
                String pressure = L2ChannelKeyEnum.PRESSURE_SERIAL_RT.getCalibrationName();
                String temperature = channel.getCalibrationName();
                option = String.format("%s - RBRcoda" + UNICODE_SUPERSCRIPT_3 + " T", temperature);
                // Stores the temperature-only label here; the combined label is stored by the
                // common put below.
                sensors.put(option, channel);
                option = String.format("%s|%s  -   RBRcoda" + UNICODE_SUPERSCRIPT_3 + " T.D", temperature, pressure);
            } else if (channel.equals(L2ChannelKeyEnum.PRESSURE_SERIAL_RT)) {
                option = String.format("%s  -   RBRcoda" + UNICODE_SUPERSCRIPT_3 + " D", channel.getCalibrationName());
            }
            // Each label maps to its key; a repeated call overwrites existing entries with the
            // same value.
            sensors.put(option, channel);
        }
        // Label order follows the map's insertion order and not an alphabetical sort.
        return new ArrayList<String>(sensors.keySet());
    }

    private L2ChannelType getChannelType(String option) {
        return getChannelType(sensors.get(option));
    }

    private L2ChannelType getChannelType(L2ChannelKeyEnum key) {
        return new L2ChannelType(key);
    }

    /**
     * Builds a description of the simulated instrument from the selections made in the tab.
     * The power supply is set to "0004334revA".
     *
     * @return an L2Description that only considers the selections made in the tab.
     * @see #getTitleMessage()
     */
    @Override
    public L2Description getDescription() {
        // channelList holds every channel flattened, while modules keeps one list per selected
        // combo so descriptions can group channels by module.
        ArrayList<L2ChannelKeyEnum> channelList = new ArrayList<L2ChannelKeyEnum>();
        List<List<L2ChannelKeyEnum>> modules = new ArrayList<List<L2ChannelKeyEnum>>();

        for (int i = 0; i < channelCombo.size(); i++) {
            Combo selection = channelCombo.get(i);
            // Combo 0 is always taken; later combos count when not on index 0 (EMPTY), so a combo
            // after an empty one is taken too if it still has a selection.
            if (!((i == 0) || (selection.getSelectionIndex() != 0))) {
                continue;
            }
            final String option = selection.getText();
            L2ChannelKeyEnum channel = sensors.get(option);
            // One label can give several channels; for example the tilt label gives three
            // ATTITUDE_ACCELERATION entries.
            final List<L2ChannelKeyEnum> moduleChannels = getModuleChannels(channel, option);
            modules.add(moduleChannels);
            channelList.addAll(moduleChannels);
        }

        final boolean hasPressure = channelList.stream().anyMatch(L2ChannelKeyEnum::isPressureChannel);
        int countOxyguardChannels = (int)channelList.stream().filter(L2ChannelKeyEnum::isOxyguardCPUChannel).count();
        boolean hasDO = countOxyguardChannels > 0;
        // Taken before the Oxyguard replacement, which changes only keys and not counts, so the
        // length used below is unaffected.
        L2ChannelKeyEnum[] channelKeys =
            channelList.toArray(new L2ChannelKeyEnum[channelList.size()]);
        // With pressure every Oxyguard CPU channel is replaced; otherwise all but the first one
        if (hasPressure && hasDO) {
            // List.set replaces in place without changing the list size, so the for-each loop
            // keeps going; indexOf finds the current key because earlier matching entries were
            // already replaced.
            for (List<L2ChannelKeyEnum> module : modules) {
                for (L2ChannelKeyEnum key: module) {
                    if (key.isOxyguardCPUChannel()) {
                        module.set(
                            module.indexOf(key), L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_FE);
                   }
                }
            }
          } else if (countOxyguardChannels > 1) {
              // Without pressure only the first Oxyguard CPU channel stays; for example two such
              // channels keep the first and turn the second into DISSOLVED_O2_OXYGUARD_SAT_FE.
              boolean foundFirst = false;
              for (List<L2ChannelKeyEnum> module : modules) {
                  for (L2ChannelKeyEnum key: module) {
                      if (key.isOxyguardCPUChannel()) {
                          if (foundFirst) {
                              module.set(
                                  module.indexOf(key), L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_FE);
                          }
                          foundFirst = true;
                      }
                  }
              }
          }

        final GenericL3Description description;
        // The short-housing preset overrides the count-based choice.
        if (isBrevio()) {
            description = new BrevioDescription(modules);
        } else {
            final GenericL3Description specific;
            // Chooses by flattened channel count, not combo count: the combined
            // temperature|pressure label fills one combo but gives 2 channels, so it becomes a
            // Duo3 description.
            switch (channelKeys.length) {
                case 1: {
                    specific = new L2D_Virtuoso3(modules);
                    break;
                }
                case 2: {
                    specific =  new L2D_Duo3(modules);
                    break;
                }
                default:
                    // With three or more channels, isMaestro decides from the count of non-CTD
                    // sensors left by the last updateLoggerType run.
                    specific = isMaestro() ? new L2D_Maestro3(modules) :new Concerto3Description(modules);
            }
            description = specific;
        }

        description.setLink(Link.USB.toString());
        if (hasPressure) {
            // Added whenever a pressure channel is present, whichever feature is chosen.
            description.addDirectionDependentSamplingFeature();
        }
        // Empty string when NORMAL is selected.
        description.addFeature(getFeatureLabel());

        if (isCTDUV()) {
            ModuleUVAntifouling parameters = description.getUVAntifoulingModule();
            // The module is marked available, set to the highest user power option and left
            // deactivated.
            description.getUVAntifoulingModule().setAvailable(true);
            parameters.configure(UVPowerOptions.getHighestPowerUserOption(false));
            parameters.setStatus("deactivated");
            // Battery setup failures are only logged, and the description is still returned
            // without the remaining steps.
            try {
                description.setHasInternalPower(false);
                description.insertFreshInternalBattery();
                description.insertInternalBattery(Battery.NONE_AA);
                description.connectFreshExternalSource(Battery.OTHER);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }

        description.setPowerSupply("0004334revA");
        return description;
    }

    /**
     * Case-insensitive match against NORMAL, so the normal choice adds no feature to the
     * description or model label.
     */
    private String getFeatureLabel() {
        String featureText = featureCombo.getText();
        if (featureText.equalsIgnoreCase(NORMAL)) {
            return "";
        } else {
            return featureText;
        }
    }

    /**
     * Expands one combo label into the ordered channels of its module; the order of the added keys
     * is the channel order the description receives.
     */
    private static List<L2ChannelKeyEnum> getModuleChannels(L2ChannelKeyEnum selection, String option) {
        List<L2ChannelKeyEnum> moduleChannels = new ArrayList<L2ChannelKeyEnum>();
        if (selection.equals(L2ChannelKeyEnum.PH_CODA_OPH_L3)) {
            moduleChannels.add(L2ChannelKeyEnum.PH_CODA_OPH_L3);
            moduleChannels.add(L2ChannelKeyEnum.OPTICAL_CODA_OPH_L3);
            moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_CODA_OPH_L3);
        } else if (selection.equals(L2ChannelKeyEnum.ATTITUDE_ACCELERATION)) {
            moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_ACCELERATION);
            moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_ACCELERATION);
            moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_ACCELERATION);
        } else if (selection.equals(L2ChannelKeyEnum.DISSOLVED_O2_ODO)) {
            moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_L2_ODO);
            moduleChannels.add(L2ChannelKeyEnum.DISSOLVED_O2_ODO);
        } else if (selection.equals(L2ChannelKeyEnum.DISSOLVED_O2_ODO_LOWLIGHT)) {
            moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_L2_ODO_LOWLIGHT);
            moduleChannels.add(L2ChannelKeyEnum.DISSOLVED_O2_ODO_LOWLIGHT);
        } else if (selection.equals(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP)) {
            moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_RINKO);
            moduleChannels.add(L2ChannelKeyEnum.DISSOLVED_O2_RINKO_RBR_TEMP);
        } else if (selection.equals(L2ChannelKeyEnum.IRRADIANCE_RADIOMETER_475NM)) {
            moduleChannels.add(L2ChannelKeyEnum.IRRADIANCE_RADIOMETER_475NM);
            moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_RADIOMETER_RBR);
        } else if (selection.equals(L2ChannelKeyEnum.IRRADIANCE_QUADRANTE_L3)) {
            moduleChannels.add(L2ChannelKeyEnum.IRRADIANCE_QUADRANTE_L3);
            moduleChannels.add(L2ChannelKeyEnum.IRRADIANCE_QUADRANTE_L3);
            moduleChannels.add(L2ChannelKeyEnum.IRRADIANCE_QUADRANTE_L3);
            moduleChannels.add(L2ChannelKeyEnum.PAR_QUADRANTE_L3);
        } else if (selection.equals(L2ChannelKeyEnum.ECO_PUCK_CHLOROPHYLL)) {
            moduleChannels.add(L2ChannelKeyEnum.ECO_PUCK_CHLOROPHYLL);
            moduleChannels.add(L2ChannelKeyEnum.ECO_PUCK_CDOM);
            moduleChannels.add(L2ChannelKeyEnum.ECO_PUCK_BACKSCATTER);
        } else if (selection.equals(L2ChannelKeyEnum.TRIDENTE_CODA_BACKSCATTER_UNIT_M_PER_ST)) {
            moduleChannels.add(L2ChannelKeyEnum.TRIDENTE_CODA_BACKSCATTER_UNIT_M_PER_ST);
            moduleChannels.add(L2ChannelKeyEnum.TRIDENTE_CODA_CHLOROPHYLL);
            moduleChannels.add(L2ChannelKeyEnum.TRIDENTE_CODA_FDOM);
        } else if (selection.equals(L2ChannelKeyEnum.TRIDENTE_CODA_TURBIDITY_S)) {
            moduleChannels.add(L2ChannelKeyEnum.TRIDENTE_CODA_CHLOROPHYLL);
            moduleChannels.add(L2ChannelKeyEnum.TRIDENTE_CODA_FDOM);
            moduleChannels.add(L2ChannelKeyEnum.TRIDENTE_CODA_TURBIDITY_S);
        } else if (option.contains("RBRcoda" + UNICODE_SUPERSCRIPT_3 + " T.D")) {
            moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_SERIAL_RT);
            moduleChannels.add(L2ChannelKeyEnum.PRESSURE_SERIAL_RT);
        } else if (selection.equals(L2ChannelKeyEnum.TURBIDITY_S_CODA_TU_L3)) {
            moduleChannels.add(L2ChannelKeyEnum.TURBIDITY_S_CODA_TU_L3);
            moduleChannels.add(L2ChannelKeyEnum.TURBIDITY_R_CODA_TU_L3);
        } else if (selection.getModuleType().equals(ModuleType.FE_T12)) {
            // A T-string module always adds 12 copies of its key, matching the 12 that
            // updateLoggerType counts.
            for (int j = 0; j < 12; j++) {
                moduleChannels.add(selection);
            }
        } else {
            moduleChannels.add(selection);
        }
        return moduleChannels;
    }

    private static boolean isValidSelection(Combo channelCombo) {
        // Compares by label text, so only the EMPTY placeholder counts as unset.
        return !(channelCombo.getText().equals(EMPTY));
    }

    @Override
    public TabItem getTabItem() {
        return tab;
    }

    /**
     * Composes the dialog message from the firmware generation label and the configured model.
     *
     * @return The generation label and the model, separated by a dash.
     */
    @Override
    public String getTitleMessage() {
        // Two spaces on each side of the dash; the generation label comes from initialize.
        return generationLabel + "  -  " + model;
    }

    /**
     * Stops at the first empty combo and returns false, so channels are checked only up to the
     * first gap.
     */
    private boolean hasPressureChannel() {
        for (Combo channel : channelCombo) {
            if (!isValidSelection(channel)) {
                return false;
            }

            L2ChannelType channelType = getChannelType(channel.getText());
            IModuleType moduleType = (sensors.get(channel.getText())).getModuleType();
            // A frequency module counts as pressure, so it also enables the tide and wave choices.
            if (channelType.isPressureChannel() || moduleType.isFrequencyModule()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first empty combo, like hasPressureChannel.
     */
    private boolean hasTString() {
        L2ChannelType channelType;

        for (Combo channel : channelCombo) {
            if (!isValidSelection(channel)) {
                return false;
            }

            channelType = getChannelType(channel.getText());
            if (channelType.isTstring()) {
                return true;
            }
        }
        return false;
    }

    private void initialize() {
        // Called with null; the label comes from the L3 firmware type alone.
        generationLabel = FirmwareType.L3.getVintage(null);
        // CONCERTO_CTD is the preset applied when the tab opens.
        standardConfigurationName = CONCERTO_CTD;
        updateOptionsForStandardSelection();
    }

    private boolean isBrevio() {
        return standardConfigurationName.equals(BREVIO_CTD);
    }

    private boolean isCTDUV() {
        return standardConfigurationName.equals(CONCERTO_CTD_UV);
    }

    private boolean isMaestro() {
        // More than two non-CTD sensors makes a Maestro3; for example exactly two give Concerto3.
        if (nonCTDSensors > 2) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSelected() {
        // Valid only after fillTab has created the tab item.
        return tab.equals(folder.getItem(folder.getSelectionIndex()));
    }

    private void selectCTChannels() {
        // Positions are one-based; setConductivityChannel(1) fills combo 0.
        setConductivityChannel(1);
        setTemperatureChannel(2);
    }

    private void selectCTDChannels() {
        setConductivityChannel(1);
        setTemperatureChannel(2);
        // Fills combos 0 to 2 and enables combo 3 showing EMPTY, so the user can add a fourth
        // channel.
        setPressureChannel(3);
    }

    private void selectTDChannels() {
        setTemperatureChannel(1);
        setPressureChannel(2);
    }

    /**
     * Selects the first conductivity channel in the channel combo box at the given position.
     *
     * @param channelIndex the one-based channel combo box position to set
     */
    private void setConductivityChannel(int channelIndex) {
        int comboIndex = channelIndex - 1;
        // Takes the first conductivity entry in sensors order, without the CPU-module check the
        // temperature and pressure setters make.
        for (Map.Entry<String, L2ChannelKeyEnum> entry : sensors.entrySet()) {
            if (getChannelType(entry.getValue()).isConductivityChannel()) {
                enableChannel(comboIndex, entry.getKey());
                break;
            }
        }
    }

    private void setDialogMessage() {
        // Only the visible tab updates the shared dialog message, so other tabs don't overwrite
        // it.
        if (!isSelected()) {
            return;
        }
        dialog.setMessage(getTitleMessage());
    }

    /**
     * Selects the first CPU pressure channel in the channel combo box at the given position.
     *
     * @param channelIndex the one-based channel combo box position to set
     */
    private void setPressureChannel(int channelIndex) {
        int comboIndex = channelIndex - 1;
        L2ChannelType channelType;
        IModuleType moduleType;
        for (Map.Entry<String, L2ChannelKeyEnum> entry : sensors.entrySet()) {
            L2ChannelKeyEnum channel = entry.getValue();
            channelType = getChannelType(channel);
            moduleType = channel.getModuleType();
            // Requires a CPU module so the first pressure channel matched isn't one from an
            // external module.
            if (channelType.isPressureChannel() && moduleType.isCPUModule()) {
                enableChannel(comboIndex, entry.getKey());
                break;
            }
        }
    }

    /**
     * Selects the first CPU temperature channel in the channel combo box at the given position.
     *
     * @param channelIndex the one-based channel combo box position to set
     */
    private void setTemperatureChannel(int channelIndex) {
        int comboIndex = channelIndex - 1;
        L2ChannelType channelType;
        IModuleType moduleType;
        for (Map.Entry<String, L2ChannelKeyEnum> entry : sensors.entrySet()) {
            L2ChannelKeyEnum channel = entry.getValue();
            channelType = getChannelType(channel);
            moduleType = channel.getModuleType();
            if (channelType.isTemperatureChannel() && moduleType.isCPUModule()) {
                enableChannel(comboIndex, entry.getKey());
                break;
            }
        }
    }

    private void setUpFeatureControls() {
        // The previous feature is kept when the rebuilt list still offers it; otherwise NORMAL
        // at index 0 is selected.
        String selection = featureCombo.getText();
        configureFeatureComboOptions();
        // indexOf returns -1 when the earlier feature is gone, and NORMAL is then chosen.
        int index = featureCombo.indexOf(selection);
        featureCombo.select((index >= 0) ? index : 0);
        featureCombo.setEnabled(true);
        // Re-lays out the group because the item list, and with it the combo width, may have
        // changed.
        featureCombo.getParent().layout(true);
    }

    private void updateHousingText(String housing) {
        housingLabel.setText(housing);
        // Resized because the label text changes between the standard and short housing texts.
        housingLabel.pack(true);
    }

    /**
     * Updates the instrument model.
     * Also updates the dialog message.
     * <p/>
     * This needs to be called in the UI thread context.
     */
    private void updateLoggerType() {
        // Counts channels the same way getDescription selects combos and joins each module's
        // marketing key with dots; for example three CTD combos give 3 channels and 0 non-CTD
        // sensors, which selects the Concerto3 model name.
        int numberOfChannels = 0;
        int numberOfTStringChannels = 0;
        nonCTDSensors = 0;
        String tstringMarketingLabel = "";
        String label = "";
        boolean addLeadingDot = false;
        for (int i = 0; i < channelCombo.size(); i++) {
            Combo combo = channelCombo.get(i);
            int offset = (i == 0) ? 0 : 1;
            // Same as taking combo 0 always and any later combo whose selection index is at least
            // 1.
            if ( !( offset <= 0 || combo.getSelectionIndex() >= offset)) {
                continue;
            }
            L2ChannelKeyEnum channel = sensors.get(combo.getText());
            // The cast assumes every simulation channel reports a ModuleType.
            switch ((ModuleType)channel.getModuleType()) {
                case L2_TEMP:
                case L2_PRES:
                case FE_COND:
                case FE_COND3:
                case FE_COND3_C:
                    // CTD module types add neither to nonCTDSensors nor to the extra count; only
                    // the common increment below applies.
                    break;

                case FE_PH:
                    nonCTDSensors++;
                    break;

                // continue skips the common increment and dot-join, so the T-string goes at the
                // end with its count; for example T, P and a T-string give 14 channels and a label
                // ending in the T-string key plus "12". Only the last T-string's key is kept.
                case FE_T12:
                    tstringMarketingLabel = channel.getMarketingKey();
                    numberOfChannels += 12;
                    numberOfTStringChannels += 12;
                    nonCTDSensors++;
                    continue;
                case FE_SLRT:
                    // Together with the common increment below, FE_SLRT counts as 2 channels.
                    numberOfChannels++;
                    nonCTDSensors++;
                    break;

                case FE_ATTITUDE:
                    // With the common increment, attitude counts as 3 channels, as
                    // getModuleChannels produces, and it does not count as a non-CTD sensor.
                    numberOfChannels += 2;
                    break;

                case FE_FREQ:
                    // With the common increment, a frequency module counts as 2 channels.
                    numberOfChannels++;
                    nonCTDSensors++;
                    break;

                default:
                    nonCTDSensors++;
                    break;
            }
            numberOfChannels++;
            label += (addLeadingDot ? "."  : "" ) + channel.getMarketingKey();
            addLeadingDot = true;
        }
        if (numberOfTStringChannels > 0) {
            // A dot goes before the T-string part only when other channels precede it.
            if (numberOfChannels > numberOfTStringChannels) {
                label += ".";
            }
            label += tstringMarketingLabel + numberOfTStringChannels;
        }
        // The name prefix is chosen like the description class in getDescription: 1 channel, 2
        // channels, or the short housing/Maestro/Concerto choice for more.
        switch (numberOfChannels) {
            case 0:
            case 1:
                label = String.format("%s %s", Model.RBRVIRTUOSO3.getUnicodeName(), label);
                break;

            case 2:
                label = String.format("%s %s", Model.RBRDUO3.getUnicodeName(), label);
                break;

            default:
                label = isBrevio() ? String.format("%s %s", Model.RBRBREVIO3.getUnicodeName(), label) :
                    isMaestro() ? String.format("%s %s", Model.RBRMAESTRO3.getUnicodeName(), label):
                    String.format("%s %s", Model.RBRCONCERTO3.getUnicodeName(), label);
                break;
        }

        // The feature name is appended with no separator; NORMAL gives an empty string.
        label += getFeatureLabel();
        if (isCTDUV()) {
            label += UV;
        }

        model = label;
        // The message is only shown when this tab is selected.
        setDialogMessage();
    }

    private void updateOptionsForStandardSelection() {
        // Combo 0 is not cleared; every preset below fills it again through its first setter.
        clearChannels(1);
        // Each preset first disables every combo; enableChannel then re-enables only those it
        // fills plus the next one.
        disableChannels();
        switch (standardConfigurationName) {
            case CONCERTO_CTD:
                selectCTDChannels();
                updateHousingText(LABEL_STANDARD_HOUSING);
                break;

            case CONCERTO_CTD_UV:
                selectCTDChannels();
                // Disabled again after selection so the UV preset's channels cannot be edited.
                disableChannels();
                updateHousingText(LABEL_STANDARD_HOUSING);
                break;

            case BREVIO_CTD:
                selectCTDChannels();
                // The short-housing preset is locked to CTD channels in the same way.
                disableChannels();
                updateHousingText(LABEL_SHORT_HOUSING);
                break;

            case DUO_CT:
                selectCTChannels();
                updateHousingText(LABEL_STANDARD_HOUSING);
                break;

            case DUO_TD:
                selectTDChannels();
                updateHousingText(LABEL_STANDARD_HOUSING);
                break;

            // An unknown text leaves every combo disabled with its current selection.
            default:
                break;
        }
        // Features are rebuilt before the model label so the label uses the feature that is still
        // valid.
        setUpFeatureControls();
        updateLoggerType();
    }

    /**
     * Selection listener
     */
    public class ChannelSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Re-enabled because the presets that lock channels also disable combo 0.
            channelCombo.get(0).setEnabled(true);
            for (int i = 1; i < channelCombo.size(); i++) {
                // The first combo left on EMPTY resets and disables every later combo; for example
                // with combos 1 and 2 set and 3 empty, combos 4 to 9 go back to EMPTY and are
                // disabled.
                if (channelCombo.get(i).getSelectionIndex() == 0) {
                    disableRemainingWidgets(i + 1);
                    break;
                } else {
                    // Each filled combo enables the one after it, keeping exactly one empty combo
                    // open at the end.
                    enableNextWidget(i);
                }
            }
            // The feature list depends on the new channels, so it is rebuilt before the model
            // label is recomputed.
            setUpFeatureControls();
            setDialogMessage();
            updateLoggerType();
        }

        private void enableNextWidget(int index) {
            if (index + 1 < channelCombo.size()) {
                channelCombo.get(index + 1).setEnabled(true);
            }
        }

        private void disableRemainingWidgets(int index) {
            for (int j = index; j < channelCombo.size(); j++) {
                channelCombo.get(j).select(0);
                channelCombo.get(j).setEnabled(false);
            }
        }
    }

    /**
     * Selection listener
     */
    public class FeatureSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Only the model label changes; the available channels and feature choices stay the
            // same.
            updateLoggerType();
            setDialogMessage();
        }
    }

    /**
     * Selection listener
     */
    public class ConfigurationSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Button text identifies the preset, so it must match one of the preset constants for
            // the switch to apply it.
            standardConfigurationName = ((Button)e.widget).getText();
            updateOptionsForStandardSelection();
        }
    }
}
