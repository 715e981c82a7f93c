/*
 * Builds the Logger2 tab of a simulated-instrument dialog and turns its widget state into an
 * L2Description. fillTab creates the tab with thirteen channel combos, housing, sampling-option
 * and memory radio groups, and a column of preset buttons, then applies the C.T.D preset. Every
 * channel, option or preset change reruns updateLoggerType, which rebuilds the model label and
 * shows it as the dialog message while this tab is selected. getDescription reads the same widgets
 * on demand: it expands each selected channel into its module's channel keys, picks a description
 * class by key count and sets sampling, power and memory values. fillTab must run before any other
 * method, because they all reach widgets it creates.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2SamplingMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelType;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.GenericL2Description;
import com.jalrivio.ruskin.simulator.description.L2D_Concerto;
import com.jalrivio.ruskin.simulator.description.L2D_Duo;
import com.jalrivio.ruskin.simulator.description.L2D_Maestro;
import com.jalrivio.ruskin.simulator.description.L2D_Virtuoso;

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
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Owns every widget of the Logger2 tab; the two inner listeners share the combo array and option
 * buttons with the outer methods.
 */
public class L2SimulationTab implements IL2SimulationTab {

    private static final String LOGGER2 = Messages.ConfigureSimulatedInstrumentAction_LOGGER2;
    private static final String VIRTUOSO = Messages.ConfigureSimulatedInstrumentAction_VIRTUOSO;
    private static final String DUO = Messages.ConfigureSimulatedInstrumentAction_DUO;
    private static final String CONCERTO = Messages.ConfigureSimulatedInstrumentAction_CONCERTO;
    private static final String MAESTRO = Messages.ConfigureSimulatedInstrumentAction_MAESTRO;

    private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;

    private static final String DUAL_CARRIAGE = Messages.ConfigureSimulatedInstrumentAction_DUAL_CARRIAGE;
    private static final String SINGLE_CARRIAGE = Messages.ConfigureSimulatedInstrumentAction_SINGLE_CARRIAGE;
    private static final String HOUSING = Messages.ConfigureSimulatedInstrumentAction_HOUSING;

    private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
    private static final String TIDE = Messages.ConfigureSimulatedInstrumentAction_TIDE;
    private static final String WAVE = Messages.ConfigureSimulatedInstrumentAction_WAVE;
    private static final String FAST6 = Messages.ConfigureSimulatedInstrumentAction_FAST6;
    private static final String FAST12 = Messages.ConfigureSimulatedInstrumentAction_FAST12;

    private static final String FEATURE_TOOLTIP = Messages.ConfigureSimulatedInstrumentAction_FEATURE_TOOLTIP;

    private static final String STANDARD_CONFIG = Messages.ConfigureSimulatedInstrumentAction_STANDARD_CONFIG;

    private static final String MEMORY = Messages.ConfigureSimulatedInstrumentAction_MEMORY;
    private static final String MEMORY1X = Messages.ConfigureSimulatedInstrumentAction_MEMORY1X;
    private static final String MEMORY2X = Messages.ConfigureSimulatedInstrumentAction_MEMORY2X;
    private static final String MEMORY4X = Messages.ConfigureSimulatedInstrumentAction_MEMORY4X;
    private static final String MEMORY1X_ToolTip = Messages.ConfigureSimulatedInstrumentAction_MEMORY1XToolTip;
    private static final String MEMORY2X_ToolTip = Messages.ConfigureSimulatedInstrumentAction_MEMORY2XToolTip;
    private static final String MEMORY4X_ToolTip = Messages.ConfigureSimulatedInstrumentAction_MEMORY4XToolTip;

    /**
     * Placeholder at index 0 of combos 1 to 12, so selecting it means "no channel here"; combo 0
     * has no placeholder and always names a channel.
     */
    private static final String EMPTY = "------";

    /**
     * Number of channel combos built; the presets fill at most the first three and leave the next
     * one enabled.
     */
    private static final int MAX_NUMBER_OF_CHANNELS = 13;

    private final TitleAreaDialog dialog;
    private final TabFolder folder;
    private final int style;
    private TabItem tab;
    private Composite tabComp;
    private Composite topComposite;

    /**
     * Label built by updateLoggerType, e.g. family name, dotted channel keys and an optional
     * sampling suffix; shown after generationLabel in the dialog message.
     */
    private String model;

    /**
     * Combo i maps to allChannels as index = selection for i == 0 and selection - 1 for i > 0,
     * because only later combos carry EMPTY.
     */
    private Combo[] channels;

    /**
     * Order of this list fixes the item positions in every combo, so any lookup by selection index
     * depends on it staying unchanged.
     */
    private final List<L2ChannelKeyEnum> allChannels = L2ChannelKeyEnum.getL2SimulationChannels();
    private Button dualCarriageButton, singleCarriageButton;
    private Button regularButton, tideButton, waveButton, fast6Button, fast12Button;
    private Button memory1x, memory2x, memory4x;
    /**
     * Set once in initialize, after the first updateLoggerType call.
     */
    private String generationLabel;
    private final ChannelSelectionListener channelSelectionListener = new ChannelSelectionListener();
    private final FeatureSelectionListener featureSelectionListener = new FeatureSelectionListener();
    /**
     * Reset and recounted by updateLoggerType; getDescription also adds to it for multi-key
     * modules.
     */
    private int numberOfChannels = 0;
    private int numberOfTStringChannels = 0;

    /**
     * Only stores the parent objects; no widget exists until fillTab is called.
     */
    public L2SimulationTab(TitleAreaDialog dialog, TabFolder folder, int style) {
        this.folder = folder;
        this.style = style;
        this.dialog = dialog;
    }

    /**
     * Lays out the tab in a two-column grid, so the children fill row by row: presets beside
     * channels, housing beside options, then memory.
     */
    private void createTabContent() {

        topComposite = new Composite(tabComp, SWT.NULL);

        GridLayout topGL = new GridLayout();
        topGL.verticalSpacing = 0;
        topGL.numColumns = 2;
        topGL.makeColumnsEqualWidth = false;

        GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);

        topComposite.setLayout(topGL);
        topComposite.setLayoutData(topCompGD);

        // Created first so the presets take the left cell of the first row, next to the channel
        // group.
        setupStandardConfigurations(topComposite);

        Group loggerChannelsGroup = new Group(topComposite, SWT.NONE);
        GridLayout loggerChannelsGroupGL = new GridLayout();
        loggerChannelsGroupGL.numColumns = 1;
        loggerChannelsGroupGL.makeColumnsEqualWidth = false;
        loggerChannelsGroupGL.verticalSpacing = 2;
        GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
        loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
        loggerChannelsGroup.setText("Channels");

        channels = new Combo[MAX_NUMBER_OF_CHANNELS];
        // One list reused for every combo and cleared at the start of each pass, so no combo
        // inherits the previous combo's items.
        ArrayList<String> options = new ArrayList<>();

        for (int i = 0; i < channels.length; i++) {
            options.clear();
            channels[i] = new Combo(loggerChannelsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
            GridData channelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
            channels[i].setLayoutData(channelGD);
            // Combo 0 gets no EMPTY entry, so at least one channel is always chosen.
            if (i != 0)
                options.add(EMPTY);
            // Appended after the optional EMPTY, which is what makes the selection-to-channel
            // offset exactly 0 or 1.
            options.addAll(generateSortedChannelList());
            channels[i].setItems(options.toArray(new String[options.size()]));
            channels[i].addSelectionListener(channelSelectionListener);
        }

        Group housingOptionsGroup = new Group(topComposite, SWT.NONE);
        GridLayout housingOptionsGroupGL = new GridLayout();
        housingOptionsGroupGL.numColumns = 2;
        housingOptionsGroup.setLayout(housingOptionsGroupGL);
        housingOptionsGroup.setText(HOUSING);
        GridData housingOptionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        housingOptionsGroup.setLayoutData(housingOptionsGroupGD);

        // Both radios share one group, so SWT keeps them exclusive; no listener is attached, and
        // getDescription reads the state when called.
        singleCarriageButton = new Button(housingOptionsGroup, SWT.RADIO);
        singleCarriageButton.setText(SINGLE_CARRIAGE);
        singleCarriageButton.setSelection(true);

        dualCarriageButton = new Button(housingOptionsGroup, SWT.RADIO);
        dualCarriageButton.setSelection(false);
        dualCarriageButton.setText(DUAL_CARRIAGE);

        // Four columns for five radios, so the fifth wraps to a second row; all five share the
        // feature listener that refreshes the label.
        Group groupOptions = new Group(topComposite, SWT.NONE);
        GridLayout selectionGrid = new GridLayout();
        selectionGrid.numColumns = 4;
        groupOptions.setLayout(selectionGrid);
        groupOptions.setText(OPTIONS);
        GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false);
        groupOptions.setLayoutData(gridDataOptions);
        groupOptions.setToolTipText(FEATURE_TOOLTIP);

        regularButton = new Button(groupOptions, SWT.RADIO);
        regularButton.setText(NORMAL);
        regularButton.setSelection(true);
        regularButton.addSelectionListener(featureSelectionListener);

        fast6Button = new Button(groupOptions, SWT.RADIO);
        fast6Button.setText(FAST6);
        fast6Button.setSelection(false);
        fast6Button.addSelectionListener(featureSelectionListener);

        fast12Button = new Button(groupOptions, SWT.RADIO);
        fast12Button.setText(FAST12);
        fast12Button.setSelection(false);
        fast12Button.addSelectionListener(featureSelectionListener);

        tideButton = new Button(groupOptions, SWT.RADIO);
        tideButton.setText(TIDE);
        tideButton.setSelection(false);
        tideButton.addSelectionListener(featureSelectionListener);

        waveButton = new Button(groupOptions, SWT.RADIO);
        waveButton.setText(WAVE);
        waveButton.setSelection(false);
        waveButton.addSelectionListener(featureSelectionListener);

        // No listener here either: the memory choice affects only getDescription, never the label.
        Group memoryOptionsGroup = new Group(topComposite, SWT.NONE);
        GridLayout memoryOptionsGroupGL = new GridLayout();
        memoryOptionsGroupGL.numColumns = 3;
        memoryOptionsGroup.setLayout(memoryOptionsGroupGL);
        memoryOptionsGroup.setText(MEMORY);
        GridData memoryOptionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false,
            false);
        memoryOptionsGroup.setLayoutData(memoryOptionsGroupGD);

        memory1x = new Button(memoryOptionsGroup, SWT.RADIO);
        memory1x.setText(MEMORY1X);
        memory1x.setSelection(true);
        memory1x.setToolTipText(MEMORY1X_ToolTip);

        memory2x = new Button(memoryOptionsGroup, SWT.RADIO);
        memory2x.setText(MEMORY2X);
        memory2x.setSelection(false);
        memory2x.setToolTipText(MEMORY2X_ToolTip);

        memory4x = new Button(memoryOptionsGroup, SWT.RADIO);
        memory4x.setText(MEMORY4X);
        memory4x.setSelection(false);
        memory4x.setToolTipText(MEMORY4X_ToolTip);

        // Runs last because the presets it applies enable and clear the tide and wave buttons,
        // which must already exist.
        initialize();
    }

    /**
     * Disables combo channelIndex and every later one and resets each to item 0, which is EMPTY
     * for all combos past the first, so getDescription skips them.
     */
    private void disableChannels(int channelIndex) {
        for (int j = channelIndex; j < channels.length; j++) {
            channels[j].setEnabled(false);
            channels[j].select(0);
        }
    }

    /**
     * channelArrayIndex is 0-based and selectedChannel is an allChannels index; the next combo
     * must exist, which holds for the presets since they use at most index 2.
     */
    private void enableChannel(int channelArrayIndex, int selectedChannel) {
        // Shifts by one past the EMPTY item on combos after the first, e.g. allChannels index 4 is
        // item 5 of combo 1 but item 4 of combo 0.
        channels[channelArrayIndex].select(channelArrayIndex == 0 ? selectedChannel : selectedChannel + 1);
        channels[channelArrayIndex].setEnabled(true);
        // Opens the following combo on EMPTY so the user can append one more channel to the
        // preset.
        channels[channelArrayIndex + 1].setEnabled(true);
        channels[channelArrayIndex + 1].select(0);
    }

    @Override
    public void fillTab() {
        // Creates the tab item and its composite, then the content; setControl links them so the
        // folder shows the composite when the tab is chosen.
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
     * Returns the display names of the simulation channels, in channel order.
     */
    private List<String> generateSortedChannelList() {
        List<String> list = new ArrayList<>();
        // Must produce exactly one entry per channel, in allChannels order, because combo
        // positions are turned back into allChannels indexes.
        for (L2ChannelKeyEnum channel : allChannels) {
            // Fluorometer, PAR, turbidity and oxygen entries append the sensor model, telling
            // apart channels that share a calibration name.
            if (channel.getKey().startsWith("fluo")) {
                list.add("Fluorometer  -   " + channel.getSensorModel());
            } else if (channel.getKey().startsWith("par")) {
                list.add(channel.getCalibrationName() + "  -   " + channel.getSensorModel());
            } else if (channel.getKey().startsWith("turb")) {
                list.add(channel.getCalibrationName() + "  -   " + channel.getSensorModel());
            } else if (channel.getKey().startsWith("doxy")) {
                list.add(channel.getCalibrationName() + "  -   " + channel.getSensorModel());
            } else if (channel.equals(L2ChannelKeyEnum.PERIOD_BPR_PRES)) {
                list.add("BPR");
            } else if (channel.equals(L2ChannelKeyEnum.TEMPERATURE_STRING)) {
                list.add(channel.getCalibrationName() + " string  - T12");
            } else if (channel.equals(L2ChannelKeyEnum.ATTITUDE_ACCELERATION)) {
                list.add("Tilt");
            } else if (channel.equals(L2ChannelKeyEnum.ALTIMETER_ECHO_L2)) {
                list.add("Altimeter");
            } else {
                list.add(channel.getCalibrationName());
            }

        }

        return list;
    }

    @Override
    public L2Description getDescription() {
        // Expands each chosen combo into a module of channel keys, then decides the class and
        // settings from the flattened key list and the option widgets.
        boolean hasPressure = false;
        boolean hasDO = false;
        int countOxyguardChannels = 0;

        GenericL2Description description = null;

        List<L2ChannelKeyEnum> channelList = new ArrayList<>();
        List<List<L2ChannelKeyEnum>> modules = new ArrayList<>();

        for (int i = 0; i < channels.length; i++) {
            // A fresh list per combo; each list becomes one module passed to the description.
            ArrayList<L2ChannelKeyEnum> moduleChannels = new ArrayList<>();
            // Skips EMPTY combos, including every combo disabled by disableChannels or the channel
            // listener, since both reset them to item 0.
            if (i != 0 && channels[i].getSelectionIndex() == 0)
                continue;

            // Past this check a later combo has a selection of at least 1, so the subtraction is 1
            // there and 0 for combo 0; e.g. combo 2 at item 4 gives allChannels index 3.
            int index = channels[i].getSelectionIndex() - (i == 0 || channels[i].getSelectionIndex() == 0 ? 0 : 1);
            L2ChannelKeyEnum selection = allChannels.get(index);

            // A single BPR entry expands into four keys, raw period pressure and temperature plus
            // the two derived values, which pushes the total key count up by three.
            if (selection.equals(L2ChannelKeyEnum.PERIOD_BPR_PRES)) {
                moduleChannels.add(L2ChannelKeyEnum.PERIOD_BPR_PRES);
                moduleChannels.add(L2ChannelKeyEnum.PERIOD_BPR_TEMP);
                moduleChannels.add(L2ChannelKeyEnum.BPR_PRESSURE_DERIVED);
                moduleChannels.add(L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED);
                numberOfChannels += 3;
            } else if (selection.equals(L2ChannelKeyEnum.BPR_PRESSURE_CPU_G)) {
                moduleChannels.add(L2ChannelKeyEnum.BPR_PRESSURE_PERIOD_CPU_G);
                moduleChannels.add(L2ChannelKeyEnum.BPR_TEMPERATURE_PERIOD_CPU_G);
                moduleChannels.add(L2ChannelKeyEnum.BPR_PRESSURE_CPU_G);
                moduleChannels.add(L2ChannelKeyEnum.BPR_TEMPERATURE_CPU_G);
                numberOfChannels += 3;
            } else if (selection.equals(L2ChannelKeyEnum.ATTITUDE_ACCELERATION)) {
                moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_HEADING);
                moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_ROLL);
                moduleChannels.add(L2ChannelKeyEnum.ATTITUDE_PITCH);
                numberOfChannels += 2;
            } else if (selection.equals(L2ChannelKeyEnum.DISSOLVED_O2_ODO)) {
                moduleChannels.add(L2ChannelKeyEnum.DISSOLVED_O2_ODO);
                moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_L2_ODO);
                moduleChannels.add(L2ChannelKeyEnum.L2_ODO_CORRECTED_PHASE);
                numberOfChannels += 2;
            } else if (selection.equals(L2ChannelKeyEnum.DISSOLVED_O2_ODO_LOWLIGHT)) {
                moduleChannels.add(L2ChannelKeyEnum.DISSOLVED_O2_ODO_LOWLIGHT);
                moduleChannels.add(L2ChannelKeyEnum.TEMPERATURE_L2_ODO_LOWLIGHT);
                moduleChannels.add(L2ChannelKeyEnum.L2_ODO_CORRECTED_PHASE);
                numberOfChannels += 2;
            } else if (selection.getModuleType().equals(ModuleType.FE_T12)) {
                for (int j = 0; j < 12; j++) {
                    moduleChannels.add(selection);
                }
            } else {
                moduleChannels.add(selection);
            }
            modules.add(moduleChannels);
            channelList.addAll(moduleChannels);
        }

        // Computed from the flat list, so any module containing a pressure key counts.
        hasPressure = channelList.stream().filter(s -> s.isPressureChannel()).count() > 0;
        countOxyguardChannels = (int) channelList.stream()
            .filter(s -> s.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I)).count();
        hasDO = countOxyguardChannels > 0;

        // Moves the altimeter echo key to the end of the flat list; this list then only feeds the
        // key count, so the move leaves the length unchanged.
        int echoChannel = channelList.indexOf(L2ChannelKeyEnum.ALTIMETER_ECHO_L2);
        if (echoChannel >= 0) {
            channelList.remove(echoChannel);
            channelList.add(L2ChannelKeyEnum.ALTIMETER_ECHO_L2);
        }

        // Only its length is used below, to choose the description class.
        L2ChannelKeyEnum[] channelKeys = channelList.toArray(new L2ChannelKeyEnum[channelList.size()]);

        // With pressure present, every Oxyguard CPU key in the modules becomes the FE variant;
        // without pressure, only the first stays CPU and later ones are switched; one Oxyguard
        // alone keeps the CPU key.
        if (hasPressure && hasDO) {
            for (List<L2ChannelKeyEnum> module : modules) {
                for (L2ChannelKeyEnum key : module) {
                    if (key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I)) {
                        module.remove(key);
                        key = L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_FE;
                        module.add(key);
                    }
                }
            }
        } else if (countOxyguardChannels > 1) {
            // Marks the first Oxyguard key found across modules in combo order, so only the ones
            // after it are replaced.
            boolean foundFirst = false;
            for (List<L2ChannelKeyEnum> module : modules) {
                for (L2ChannelKeyEnum key : module) {
                    if (key.equals(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I)) {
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

        // Uses expanded key counts: one key gives Virtuoso, two Duo, six or more Maestro, anything
        // else Concerto; e.g. C.T.D is 3 keys and Concerto, one BPR entry is 4 keys and Concerto,
        // a T-string is 12 and Maestro.
        switch (channelKeys.length) {
        case 1:
            description = new L2D_Virtuoso(modules);
            break;
        case 2:
            description = new L2D_Duo(modules);
            break;
        default:
            description = (channelKeys.length - 0) > 5 ? new L2D_Maestro(modules) : new L2D_Concerto(modules);
            break;
        }

        // Baseline link and bursting values; the wave branch below overrides the bursting pair.
        description.setLink(Link.USB.toString());
        description.setBurstingCount(20);
        description.setBurstingInterval(300000);

        // Added whenever pressure is present, but the tide, wave and normal branches remove it
        // again, so it survives only with fast6 or fast12.
        if (hasPressure) {
            description.addDirectionDependentSamplingFeature();
        }

        // Checks the options in order tide, wave, fast6, fast12; if the presets cleared tide or
        // wave and no radio is left selected, the final branch runs as for normal.
        if (tideButton.getSelection()) {

            description.setHasAveraging(false);
            description.setHasTides(true);
            description.setHasFastTide(true);
            description.setSamplingMode(SamplingMode.TIDE);
            description.setUserPeriodLimit(SubSecondPeriod.SIX_HZ.getPeriod());
            description.setUIPeriods(SubSecondPeriod.getFast6Rates());
            description.removeDirectionDependentSamplingFeature();

        } else if (waveButton.getSelection()) {

            // Wave mode also enables tides, fast continuous sampling and an instrument altitude of
            // 1, and replaces the bursting count and interval set above.
            description.setHasAveraging(false);
            description.setHasWaves(true);
            description.setHasTides(true);
            description.setHasFastTide(true);
            description.setHasFastWave(true);
            description.setHasFastContinuous(true);
            description.setBurstingCount(1024);
            description.setBurstingInterval(1800000);
            description.setLoggingSamplingPeriod(250);
            description.setHasInstrumentAltitude(true);
            description.setInstrumentAltitude(1);
            description.setSamplingMode(SamplingMode.WAVE);
            description.setUserPeriodLimit(SubSecondPeriod.SIX_HZ.getPeriod());
            description.setUIPeriods(SubSecondPeriod.getFast6Rates());
            description.removeDirectionDependentSamplingFeature();

        } else if (fast6Button.getSelection()) {

            // Fast6 and fast12 differ only in the period limit and rate list; both turn on
            // averaging, thresholding and fast bursting in continuous mode.
            description.setHasFastContinuous(true);
            description.setSamplingMode(SamplingMode.CONTINUOUS);
            description.setHasAveraging(true);
            description.setHasFastAverage(true);
            description.setThresholdingInformation(new L2ThresholdingInformation(true));
            description.setUserPeriodLimit(SubSecondPeriod.SIX_HZ.getPeriod());
            description.setUIPeriods(SubSecondPeriod.getFast6Rates());
            description.setHasBursting(true);
            description.setHasFastBurst(true);
        } else if (fast12Button.getSelection()) {
            description.setHasFastContinuous(true);
            description.setSamplingMode(SamplingMode.CONTINUOUS);
            description.setHasAveraging(true);
            description.setHasFastAverage(true);
            description.setThresholdingInformation(new L2ThresholdingInformation(true));
            description.setUserPeriodLimit(SubSecondPeriod.TWELVE_HZ.getPeriod());
            description.setUIPeriods(SubSecondPeriod.getFast12Rates());
            description.setHasBursting(true);
            description.setHasFastBurst(true);
        } else {
            // Normal sampling keeps the class defaults apart from dropping the direction-dependent
            // feature.
            description.removeDirectionDependentSamplingFeature();
        }

        // Dual carriage doubles the single-carriage figures: capacity 48 against 24, remaining
        // capacity 224640000 against 112320000, internal power 24.0 against 12.0.
        description.setPowerSupply(dualCarriageButton.getSelection() ? "24i12e" : "12i12e");
        description.setPowerCapacity(dualCarriageButton.getSelection() ? L2Power.Capacity.cap48WH : L2Power.Capacity.cap24WH);
        description.setRemainingBatteryCapacity(dualCarriageButton.getSelection() ? 224640000L : 112320000L);
        description.setInternalPower(dualCarriageButton.getSelection() ? 24.0 : 12.0);

        // The 1x value is the fallback, so the state where no memory radio is selected maps to it
        // as well.
        if (memory2x.getSelection()) {
            description.setMemoryCapacity(266338304);
        } else if (memory4x.getSelection()) {
            description.setMemoryCapacity(528482304);
        } else { // default 1x
            description.setMemoryCapacity(134217728);
        }

        // Auxiliary serial stream settings are set the same way for every configuration.
        description.setSerialAux1(new StreamSerialAuxilarySettings(true));

        return description;
    }

    @Override
    public String getTitleMessage() {
        // Both parts come from fields, so the text reflects the last updateLoggerType run rather
        // than the current widgets.
        return generationLabel + "  -  " + model;
    }

    /**
     * Computes a label from the combos before any preset is applied, then applies C.T.D; the
     * presets alone do not recompute the label.
     */
    private void initialize() {
        updateLoggerType();
        generationLabel = L2FirmwareType.L2_REVG.getVintage("G");

        setupConcertoCTD();
    }

    @Override
    public boolean isSelected() {
        // True only when the folder's currently selected item is this tab's item.
        return tab.equals(folder.getItem(folder.getSelectionIndex()));
    }

    /**
     * Takes a 1-based slot number and uses the first conductivity channel in allChannels; if none
     * matches, the combo is left as it was.
     */
    private void setConductivityChannel(int channelIndex) {
        int arrayIndex = channelIndex - 1;
        for (int j = 0; j < allChannels.size(); j++) {
            if (new L2ChannelType(allChannels.get(j)).isConductivityChannel()) {
                enableChannel(arrayIndex, j);
                break;
            }
        }
    }

    private void setDialogMessage() {
        // Writes to the dialog only while this tab is showing, so another tab's message is not
        // overwritten.
        if (!isSelected())
            return;
        dialog.setMessage(getTitleMessage());
    }

    private void setDissolvedOxygenChannel(int channelIndex) {
        int arrayIndex = channelIndex - 1;
        for (int j = 0; j < allChannels.size(); j++) {
            // Besides the oxygen check, the module type must be L2_PRES, so oxygen channels of
            // other module types are never chosen by a preset.
            if (new L2ChannelType(allChannels.get(j)).isDissolvedOxygenChannel()
                && allChannels.get(j).getModuleType().equals(ModuleType.L2_PRES)) {
                enableChannel(arrayIndex, j);
                break;
            }
        }
    }

    private void setPressureChannel(int channelIndex) {
        int arrayIndex = channelIndex - 1;
        for (int j = 0; j < allChannels.size(); j++) {
            // Picks the first pressure channel of module type L2_PRES.
            if (new L2ChannelType(allChannels.get(j)).isPressureChannel()
                && allChannels.get(j).getModuleType().equals(ModuleType.L2_PRES)) {
                enableChannel(arrayIndex, j);
                break;
            }
        }
    }

    private void setTemperatureChannel(int channelIndex) {
        int arrayIndex = channelIndex - 1;
        for (int j = 0; j < allChannels.size(); j++) {
            // Picks the first temperature channel whose module type is L2_TEMP.
            if (new L2ChannelType(allChannels.get(j)).isTemperatureChannel()
                && allChannels.get(j).getModuleType().equals(ModuleType.L2_TEMP)) {
                enableChannel(arrayIndex, j);
                break;
            }
        }
    }

    /**
     * Fills slots 1 to 3 and leaves combo 3 enabled on EMPTY, since disableChannels starts at
     * index 4; with pressure present, tide and wave are enabled.
     */
    private void setupConcertoCTD() {
        setConductivityChannel(1);
        setTemperatureChannel(2);
        setPressureChannel(3);
        disableChannels(4);
        tideButton.setEnabled(true);
        waveButton.setEnabled(true);
    }

    /**
     * No pressure channel, so tide and wave are cleared and disabled, as in the other presets
     * without pressure.
     */
    private void setupDuoCT() {
        setConductivityChannel(1);
        setTemperatureChannel(2);
        disableChannels(3);
        tideButton.setEnabled(false);
        tideButton.setSelection(false);
        waveButton.setEnabled(false);
        waveButton.setSelection(false);
    }

    /**
     * Temperature plus pressure; combo 2 stays open on EMPTY for a third channel.
     */
    private void setupDuoTD() {
        setTemperatureChannel(1);
        setPressureChannel(2);
        disableChannels(3);
        tideButton.setEnabled(true);
        waveButton.setEnabled(true);
    }

    /**
     * Temperature plus L2_PRES oxygen; tide and wave are switched off here without checking the
     * chosen channels for pressure.
     */
    private void setupDuoTDO() {
        setTemperatureChannel(1);
        setDissolvedOxygenChannel(2);
        disableChannels(3);
        tideButton.setEnabled(false);
        tideButton.setSelection(false);
        waveButton.setEnabled(false);
        waveButton.setSelection(false);
    }

    /**
     * One push button per preset; each handler applies its preset and then reruns
     * updateLoggerType, because the presets only change widget state.
     */
    private void setupStandardConfigurations(Composite parent) {
        Group standardConfigurationsGroup = new Group(parent, SWT.NONE);
        GridLayout standardConfigurationsGroupGL = new GridLayout();
        standardConfigurationsGroupGL.verticalSpacing = 5;
        standardConfigurationsGroupGL.numColumns = 1;
        standardConfigurationsGroup.setLayout(standardConfigurationsGroupGL);
        standardConfigurationsGroup.setText(STANDARD_CONFIG);
        GridData standardConfigurationsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        standardConfigurationsGroup.setLayoutData(standardConfigurationsGroupGD);

        // One GridData object is shared by all the preset buttons here.
        GridData buttonGD = new GridData(SWT.LEFT, SWT.FILL, true, false);

        Button tButton = new Button(standardConfigurationsGroup, SWT.PUSH);
        tButton.setText("RBRvirtuoso T");
        tButton.setLayoutData(buttonGD);
        tButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setupVirtuosoT();
                updateLoggerType();
            }

        });

        Button dButton = new Button(standardConfigurationsGroup, SWT.PUSH);
        dButton.setText("RBRvirtuoso D");
        dButton.setLayoutData(buttonGD);
        dButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setupVirtuosoD();
                updateLoggerType();
            }

        });

        Button doButton = new Button(standardConfigurationsGroup, SWT.PUSH);
        doButton.setText("RBRvirtuoso DO");
        doButton.setLayoutData(buttonGD);
        doButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setupVirtuosoDO();
                updateLoggerType();
            }

        });

        Button tdButton = new Button(standardConfigurationsGroup, SWT.PUSH);
        tdButton.setText("RBRduo T.D");
        tdButton.setLayoutData(buttonGD);
        tdButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setupDuoTD();
                updateLoggerType();
            }

        });

        Button tdoButton = new Button(standardConfigurationsGroup, SWT.PUSH);
        tdoButton.setText("RBRduo T.DO");
        tdoButton.setLayoutData(buttonGD);
        tdoButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setupDuoTDO();
                updateLoggerType();
            }

        });

        Button ctButton = new Button(standardConfigurationsGroup, SWT.PUSH);
        ctButton.setText("RBRduo C.T");
        ctButton.setLayoutData(buttonGD);
        ctButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setupDuoCT();
                updateLoggerType();
            }

        });

        Button ctdButton = new Button(standardConfigurationsGroup, SWT.PUSH);
        ctdButton.setText("RBRconcerto C.T.D");
        ctdButton.setLayoutData(buttonGD);
        ctdButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setupConcertoCTD();
                updateLoggerType();
            }

        });

    }

    /**
     * Single pressure channel in slot 1; combo 1 stays enabled on EMPTY, so tide and wave are
     * enabled.
     */
    private void setupVirtuosoD() {
        setPressureChannel(1);
        disableChannels(2);
        tideButton.setEnabled(true);
        waveButton.setEnabled(true);
    }

    /**
     * Single oxygen channel; tide and wave are turned off and deselected.
     */
    private void setupVirtuosoDO() {
        setDissolvedOxygenChannel(1);
        disableChannels(2);
        tideButton.setEnabled(false);
        tideButton.setSelection(false);
        waveButton.setEnabled(false);
        waveButton.setSelection(false);
    }

    /**
     * Single temperature channel; tide and wave are turned off and deselected.
     */
    private void setupVirtuosoT() {
        setTemperatureChannel(1);
        disableChannels(2);
        tideButton.setEnabled(false);
        tideButton.setSelection(false);
        waveButton.setEnabled(false);
        waveButton.setSelection(false);
    }

    /**
     * Rebuilds the channel counts, the dotted channel label and the instrument family from the
     * enabled combos, then publishes the result as model and the dialog message.
     */
    private void updateLoggerType() {
        numberOfChannels = 0;
        numberOfTStringChannels = 0;
        String tstringMarketingLabel = "";
        String label = "";
        int nonCTDChannels = 0;
        boolean addLeadingDot = false;
        for (int i = 0; i < channels.length; i++) {
            L2ChannelKeyEnum channel;
            // Same 0 or 1 offset as elsewhere; requiring a selection of at least the offset skips
            // EMPTY and combos with no selection (index -1).
            int offset = i == 0 ? 0 : 1;
            if (channels[i].isEnabled() && channels[i].getSelectionIndex() >= offset) {
                channel = allChannels.get(channels[i].getSelectionIndex() - offset);
            } else {
                continue;
            }
            // Conductivity, pressure and temperature count as one CTD channel; every other module
            // type also raises nonCTDChannels, which later chooses Maestro over Concerto.
            switch ((ModuleType) channel.getModuleType()) {
            case FE_COND:
            case L2_PRES:
            case L2_TEMP:
                break;
            // A frequency module counts as two channels (one here, one after the switch) and as
            // two non-CTD channels.
            case FE_FREQ:
                numberOfChannels++;
                nonCTDChannels += 2;
                break;
            // The T-string counts as twelve and skips the dotted label through continue; only the
            // last T-string's key is kept, while the counts add up, so two strings give 24.
            case FE_T12:
                tstringMarketingLabel = channel.getMarketingKey();
                numberOfChannels += 12;
                numberOfTStringChannels += 12;
                ++nonCTDChannels;
                continue;
            // Tilt counts three channels in total, two here plus the common increment after the
            // switch.
            case FE_ATTITUDE:
                numberOfChannels += 2;
                ++nonCTDChannels;
                break;
            case FE_PH:
                ++nonCTDChannels;
                break;
            default:
                ++nonCTDChannels;
                break;
            }
            ++numberOfChannels;

            // Dots go between keys only, e.g. keys A, B, C give "A.B.C".
            label += addLeadingDot ? "." : "";
            label += channel.getMarketingKey();

            addLeadingDot = true;
        }

        // The T-string part always comes last, e.g. key K with 12 channels gives "K12", or ".K12"
        // after other channels.
        if (numberOfTStringChannels > 0) {
            if (numberOfChannels > numberOfTStringChannels) {
                label += ".";
            }
            label += tstringMarketingLabel + numberOfTStringChannels;
        }

        // Family comes from these counts, chosen separately from the class in getDescription; e.g.
        // a frequency module alone is 2 and Duo, and C.T.D is 3 with no non-CTD channel, so
        // Concerto.
        switch (numberOfChannels) {
        case 0:
        case 1:
            label = VIRTUOSO + " " + label;
            break;
        case 2:
            label = DUO + " " + label;
            break;
        default:

            // Three or more non-CTD channels give Maestro and switch the housing to dual carriage;
            // e.g. a T-string plus a frequency module counts 14 channels and 3 non-CTD.
            if (nonCTDChannels > 2) {
                label = MAESTRO + " " + label;
                singleCarriageButton.setSelection(false);
                dualCarriageButton.setSelection(true);
            } else {
                label = CONCERTO + " " + label;
            }
            break;
        }
        // The suffix is added with no separator, and normal sampling adds nothing.
        if (fast6Button.getSelection())
            label += FAST6;
        else if (fast12Button.getSelection())
            label += FAST12;
        else if (tideButton.getSelection())
            label += TIDE;
        else if (waveButton.getSelection())
            label += WAVE;

        model = label;

        setDialogMessage();
    }

    /**
     * Keeps the combos in a contiguous chain, sets tide and wave by whether any chosen channel is
     * pressure, and refreshes the label.
     */
    public class ChannelSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Combo 0 is always enabled because it has no EMPTY entry to end the chain.
            channels[0].setEnabled(true);
            for (int i = 1; i < channels.length; i++) {
                // The first EMPTY combo ends the chain: every later combo is reset and disabled,
                // while that combo stays enabled so a channel can be added; e.g. clearing combo 2
                // resets combos 3 to 12.
                if (channels[i].getSelectionIndex() == 0) {
                    for (int j = i + 1; j < channels.length; j++) {
                        channels[j].select(0);
                        channels[j].setEnabled(false);
                    }
                } else {
                    if (i + 1 < channels.length) {
                        channels[i + 1].setEnabled(true);
                    }
                }
            }

            boolean foundPressureChannel = false;
            // Item count tells the combos apart: only combo 0 has exactly allChannels.size()
            // items, so its index maps directly while the others need the -1 offset.
            for (Combo channel : channels) {
                if (!(channel.getItems().length == allChannels.size())) {
                    if (channel.getSelectionIndex() != 0
                        && new L2ChannelType(allChannels.get(channel.getSelectionIndex() - 1)).isPressureChannel()) {
                        foundPressureChannel = true;
                        break;
                    }
                } else {
                    if (new L2ChannelType(allChannels.get(channel.getSelectionIndex())).isPressureChannel()) {
                        foundPressureChannel = true;
                    }
                }
            }

            // Tide and wave need a pressure channel; without one they are deselected as well as
            // disabled, which can leave no option radio selected.
            if (foundPressureChannel) {
                if (!tideButton.getEnabled()) {
                    tideButton.setEnabled(true);
                }
                if (!waveButton.getEnabled()) {
                    waveButton.setEnabled(true);
                }
            } else {
                tideButton.setSelection(false);
                tideButton.setEnabled(false);
                waveButton.setSelection(false);
                waveButton.setEnabled(false);
            }

            // The first call shows the previous model; updateLoggerType then recomputes it and
            // shows the new one.
            setDialogMessage();
            updateLoggerType();
        }
    }

    /**
     * SWT radio buttons also notify the button being deselected, so this can run twice per click;
     * updateLoggerType recomputes from scratch, so the result is the same.
     */
    public class FeatureSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            updateLoggerType();
            setDialogMessage();
        }
    }

}
