/*
 * Builds one tab of a simulator dialog: the user picks a single SL3 logger model with radio
 * buttons and a sampling option from a combo, and the tab turns that choice into an L2Description.
 * fillTab creates the tab and its widgets and then calls initialize, which starts on Model.T, so
 * fillTab must run before any other method touches the widgets or the selection field. The chosen
 * Model is kept in selection and shared by both listeners. A model change refreshes the read-only
 * channel checkboxes, rebuilds the combo with the options that model allows and updates the dialog
 * message, while a combo change only updates the message.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.SL3Description;
import com.jalrivio.ruskin.simulator.description.SL3DuetDescription;
import com.jalrivio.ruskin.simulator.description.SL3SoloDescription;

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
 * Sl3 specific allows selection of richer list of instrument options
 * 
 */
public class Sl3SimulationTab implements IL2SimulationTab {

    private static final String UNICODE_SUPERSCRIPT_3 = "\u00B3";

    /**
     * Channel keys for each model, one array per Model constant. getDescription copies the chosen
     * array into a fresh list, so these static arrays are never handed out or changed.
     */
    private static final L2ChannelKeyEnum[] RBRsolo_D_Channels = new L2ChannelKeyEnum[] {
            L2ChannelKeyEnum.PRESSURE_SL3_SOLO };
    private static final L2ChannelKeyEnum[] RBRsolo_T_Channels = new L2ChannelKeyEnum[] { L2ChannelKeyEnum.TEMPERATURE_SL3 };
    private static final L2ChannelKeyEnum[] RBRsolo_DO_Channels = new L2ChannelKeyEnum[] { L2ChannelKeyEnum.DISSOLVED_O2_SL3 };
    private static final L2ChannelKeyEnum[] RBRduet_TD_Channels = new L2ChannelKeyEnum[] {
            L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260, L2ChannelKeyEnum.PRESSURE_SL3_DUET };
    private static final L2ChannelKeyEnum[] RBRsolo_Tu_Channels = new L2ChannelKeyEnum[] {
            L2ChannelKeyEnum.TURBIDITY_SOLO2_SEAPOINT };
    private static final L2ChannelKeyEnum[] RBRsolo_Par_Channels = new L2ChannelKeyEnum[] { L2ChannelKeyEnum.PAR_LICOR_SOLO2 };
    private static final L2ChannelKeyEnum[] RBRduet_TODO_Channels = new L2ChannelKeyEnum[] {
            L2ChannelKeyEnum.DISSOLVED_O2_SL3_ODO_CORR_CONC, L2ChannelKeyEnum.TEMPERATURE_SL3_ODO,
            L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION };
    private static final L2ChannelKeyEnum[] RBRduet_TODO_FAST_Channels = new L2ChannelKeyEnum[] {
            L2ChannelKeyEnum.DISSOLVED_O2_SL3_ODO_CORR_CONC_FAST, L2ChannelKeyEnum.TEMPERATURE_SL3_ODO,
            L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION };
    private static final L2ChannelKeyEnum[] RBRduet_TODO_SLOW_Channels = new L2ChannelKeyEnum[] {
            L2ChannelKeyEnum.DISSOLVED_O2_SL3_ODO_CORR_CONC_SLOW, L2ChannelKeyEnum.TEMPERATURE_SL3_ODO,
            L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION };

    /**
     * Localized labels for the tab title and the channel checkboxes, read once when the class
     * loads.
     */
    private static String SOLO = Messages.ConfigureSimulatedInstrumentAction_SOLO;

    private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;

    private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;

    private static String DISOLVEDO2_OXYGUARD = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
    private static String TURBIDITY = Messages.ConfigureSimulatedInstrumentAction_TURBIDITY;
    private static String PAR_LICOR = Messages.ConfigureSimulatedInstrumentAction_PAR_LICOR;
    private static String DISOLVEDO2_ODO = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_RBR;
    private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;

    /**
     * Sampling option labels. The combo holds these strings, and getDescription and
     * getFeatureLabel compare the combo text against them, so the text shown is also the key that
     * picks the feature.
     */
    private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
    private static final String FAST8 = Messages.ConfigureSimulatedInstrumentAction_FAST8;
    private static final String FAST16 = Messages.ConfigureSimulatedInstrumentAction_FAST16;
    private static final String FAST32 = Messages.ConfigureSimulatedInstrumentAction_FAST32;
    private static final String TIDE = Messages.ConfigureSimulatedInstrumentAction_TIDE16;
    private static final String WAVE = Messages.ConfigureSimulatedInstrumentAction_WAVE16;

    private static final String CHANNELS_GROUP_LABEL = Messages.Sl3SimulationTab_CHANNELS_GROUP_LABEL;
    private static final String MODEL_GROUP_LABEL = Messages.Sl3SimulationTab_MODEL_GROUP_LABEL;

    private final TabFolder folder;
    private final int style;
    private TabItem tab;
    private Composite tabComp;
    private final TitleAreaDialog dialog;

    /**
     * Radio buttons for the model choice. ModelSelectionListener reads their states in a fixed
     * order to work out which Model is chosen.
     */
    private Button TButton;
    private Button DOButton;
    private Button DButton;
    private Button duetTDButton;
    private Button soloTUButton;
    private Button soloPARButton;
    private Button soloODOButton;
    private Button soloODOSlowButton;
    private Button soloODOFastButton;

    /**
     * Check boxes that are disabled and so only show which channels the chosen model has. The
     * code, not the user, sets their state.
     */
    private Button temperatureButton;
    private Button pressureGeneralButton;
    private Button dissolvedO2OxyguardButton;
    private Button turbidityButton;
    private Button parButton;

    private Button odoButton;
    private Combo featureCombo;

    /**
     * One listener instance of each kind is shared by all the radio buttons and by the combo.
     */
    private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
    private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();
    /**
     * Stays null until initialize sets it to Model.T. getDescription, getTitleMessage and
     * setUpFeatureControls all read it.
     */
    private Model selection;

    /**
     * Only stores its arguments. No widgets exist until fillTab is called.
     */
    public Sl3SimulationTab(TitleAreaDialog dialog, TabFolder folder, int style) {
        this.folder = folder;
        this.style = style;
        this.dialog = dialog;
    }

    /**
     * Places the channel group in the second column of topComposite's two-column grid, next to the
     * model group.
     */
    private void createChannelGroup(Composite composite) {

        Group loggerChannelsGroup = new Group(composite, SWT.NONE);
        GridLayout loggerChannelsGroupGL = new GridLayout();
        loggerChannelsGroupGL.numColumns = 1;
        loggerChannelsGroupGL.makeColumnsEqualWidth = false;
        GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
        loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
        loggerChannelsGroup.setText(CHANNELS_GROUP_LABEL);

        // Each check box starts disabled so the user cannot change it. initialize and the model
        // listener set which boxes are ticked.
        temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
        temperatureButton.setText(TEMP);
        temperatureButton.setEnabled(false);

        pressureGeneralButton = new Button(loggerChannelsGroup, SWT.CHECK);
        pressureGeneralButton.setText(PRESS_GENERIC);
        pressureGeneralButton.setEnabled(false);

        dissolvedO2OxyguardButton = new Button(loggerChannelsGroup, SWT.CHECK);
        dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
        dissolvedO2OxyguardButton.setEnabled(false);

        turbidityButton = new Button(loggerChannelsGroup, SWT.CHECK);
        turbidityButton.setText(TURBIDITY);
        turbidityButton.setEnabled(false);

        parButton = new Button(loggerChannelsGroup, SWT.CHECK);
        parButton.setText(PAR_LICOR);
        parButton.setEnabled(false);

        odoButton = new Button(loggerChannelsGroup, SWT.CHECK);
        odoButton.setText(DISOLVEDO2_ODO);
        odoButton.setEnabled(false);

    }

    /**
     * Wraps the combo in a four-column composite inside an options group. The combo is created
     * empty, and setUpFeatureControls fills it.
     */
    private void createOptions(Composite parent) {
        Group optionsGroup = new Group(parent, SWT.NONE);
        GridLayout optionsGroupGL = new GridLayout();
        optionsGroupGL.numColumns = 1;
        optionsGroupGL.marginLeft = 0;
        optionsGroupGL.marginHeight = 0;
        optionsGroupGL.makeColumnsEqualWidth = false;
        GridData optionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        optionsGroup.setLayout(optionsGroupGL);
        optionsGroup.setLayoutData(optionsGroupGD);
        optionsGroup.setText(OPTIONS);

        Composite samplingOptions = new Composite(optionsGroup, SWT.NONE);
        GridLayout selectionGrid = new GridLayout();
        selectionGrid.numColumns = 4;
        samplingOptions.setLayout(selectionGrid);
        GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false);
        samplingOptions.setLayoutData(gridDataOptions);

        // READ_ONLY means getText always returns one of the items added in setUpFeatureControls,
        // never text typed by the user.
        featureCombo = new Combo(samplingOptions, SWT.DROP_DOWN | SWT.READ_ONLY);
        featureCombo.addSelectionListener(samplingOptionSelectionListener);

    }

    /**
     * Creates the model group first and then the channel and options groups. The two-column grid
     * puts the model list beside the channels, and the options group wraps onto the next row.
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
        GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        loggerTypeGroup.setLayout(loggerTypeGroupGL);
        loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
        loggerTypeGroup.setText(MODEL_GROUP_LABEL);

        // Each radio button's label comes from its Model constant, and the listener maps the
        // button back to that same constant. Button and constant therefore have to be changed
        // together.
        TButton = new Button(loggerTypeGroup, SWT.RADIO);
        TButton.setEnabled(true);
        TButton.addSelectionListener(modelSelectionListener);
        TButton.setText(Model.T.getLabel());

        DButton = new Button(loggerTypeGroup, SWT.RADIO);
        DButton.setEnabled(true);
        DButton.addSelectionListener(modelSelectionListener);
        DButton.setText(Model.D.getLabel());

        DOButton = new Button(loggerTypeGroup, SWT.RADIO);
        DOButton.setEnabled(true);
        DOButton.addSelectionListener(modelSelectionListener);
        DOButton.setText(Model.DO.getLabel());

        duetTDButton = new Button(loggerTypeGroup, SWT.RADIO);
        duetTDButton.setEnabled(true);
        duetTDButton.addSelectionListener(modelSelectionListener);
        duetTDButton.setText(Model.DUET_TD.getLabel());

        soloTUButton = new Button(loggerTypeGroup, SWT.RADIO);
        soloTUButton.setEnabled(true);
        soloTUButton.addSelectionListener(modelSelectionListener);
        soloTUButton.setText(Model.SOLO_TU.getLabel());

        soloPARButton = new Button(loggerTypeGroup, SWT.RADIO);
        soloPARButton.setEnabled(true);
        soloPARButton.addSelectionListener(modelSelectionListener);
        soloPARButton.setText(Model.SOLO_PAR.getLabel());

        // This button maps to DUET_TODO, and the two buttons after it map to DUET_TODO_SLOW and
        // DUET_TODO_FAST, matching the branches in ModelSelectionListener.
        soloODOButton = new Button(loggerTypeGroup, SWT.RADIO);
        soloODOButton.setEnabled(true);
        soloODOButton.addSelectionListener(modelSelectionListener);
        soloODOButton.setText(Model.DUET_TODO.getLabel());

        soloODOSlowButton = new Button(loggerTypeGroup, SWT.RADIO);
        soloODOSlowButton.setEnabled(true);
        soloODOSlowButton.addSelectionListener(modelSelectionListener);
        soloODOSlowButton.setText(Model.DUET_TODO_SLOW.getLabel());

        soloODOFastButton = new Button(loggerTypeGroup, SWT.RADIO);
        soloODOFastButton.setEnabled(true);
        soloODOFastButton.addSelectionListener(modelSelectionListener);
        soloODOFastButton.setText(Model.DUET_TODO_FAST.getLabel());

        createChannelGroup(topComposite);
        createOptions(topComposite);

    }

    /**
     * Clears every channel check box so that the listener can tick only the boxes of the newly
     * chosen model.
     */
    public void deselectAllChannels() {
        temperatureButton.setSelection(false);
        pressureGeneralButton.setSelection(false);
        dissolvedO2OxyguardButton.setSelection(false);
        turbidityButton.setSelection(false);
        parButton.setSelection(false);
        odoButton.setSelection(false);
    }

    /**
     * Order matters: the widgets must exist before initialize selects them and fills the combo.
     * initialize's message update needs tab to be attached to the folder, which setItem's control
     * binding has already done.
     */
    @Override
    public void fillTab() {

        tab = new TabItem(folder, style);
        tab.setText(SOLO);

        // The content composite is created as a child of the folder itself and then bound to the
        // tab item with setControl, as TabItem requires.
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
        initialize();

        // Sizes the composite to its content after initialize has filled the combo, so the combo's
        // width fits its longest item.
        tabComp.pack();

    }

    /**
     * Maps the current selection to a single module of channel keys and a solo or duet
     * description, then adds one sampling feature based on the combo text. Requires fillTab to
     * have run, because selection and featureCombo are set there.
     */
    @Override
    public L2Description getDescription() {

        List<List<L2ChannelKeyEnum>> modules = new ArrayList<List<L2ChannelKeyEnum>>();
        SL3Description description = null;
        switch (selection) {
            case T:
                // Each case adds exactly one module, a new ArrayList copied from the static array.
                // Later changes to the list therefore leave the constants untouched.
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRsolo_T_Channels)));
                description = new SL3SoloDescription(modules);
                break;
            case D:
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRsolo_D_Channels)));
                description = new SL3SoloDescription(modules);
                break;
            case DO:
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRsolo_DO_Channels)));
                description = new SL3SoloDescription(modules);
                break;
            case DUET_TD:
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRduet_TD_Channels)));
                description = new SL3DuetDescription(modules);
                break;
            case SOLO_TU:
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRsolo_Tu_Channels)));
                description = new SL3SoloDescription(modules);

                // Solo Tu does not support sub-second sampling modes, and also
                // has a minimum period of 10 seconds:
                description.setUserPeriodLimit(10000);
                // An empty array, not null, is passed so that no sub-second sampling rates are
                // offered.
                description.setSupportedSamplingRates(new SubSecondPeriod[0]);
                description.setLoggingSamplingPeriod(10000);

                break;
            case SOLO_PAR:
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRsolo_Par_Channels)));
                description = new SL3SoloDescription(modules);
                break;
            case DUET_TODO:
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRduet_TODO_Channels)));
                description = new SL3DuetDescription(modules);
                break;
            case DUET_TODO_FAST:
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRduet_TODO_FAST_Channels)));
                description = new SL3DuetDescription(modules);
                break;
            case DUET_TODO_SLOW:
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRduet_TODO_SLOW_Channels)));
                description = new SL3DuetDescription(modules);
                break;
            // Every Model constant has its own case, so this branch is reached only if a new
            // constant is added without a case. It then falls back to the single-temperature solo
            // setup.
            default:
                modules.add(new ArrayList<L2ChannelKeyEnum>(Arrays.asList(RBRsolo_T_Channels)));
                description = new SL3SoloDescription(modules);
                break;
        }
        // Tried in this order; the first label that matches the combo text adds its feature. TIDE
        // and WAVE use their own add methods, and the three FAST values share addFastFeature.
        if (featureCombo.getText().equals(TIDE)) {
            description.addTideFeature(SamplingFeature.TIDE);
        } else if (featureCombo.getText().equals(WAVE)) {
            description.addWaveFeature(SamplingFeature.WAVE);
        } else if (featureCombo.getText().equals(FAST8)) {
            description.addFastFeature(SamplingFeature.FAST8);
        } else if (featureCombo.getText().equals(FAST16)) {
            description.addFastFeature(SamplingFeature.FAST16);
        } else if (featureCombo.getText().equals(FAST32)) {
            description.addFastFeature(SamplingFeature.FAST32);
        } else if (!selection.hasTurbidity()) {
            description.addFastFeature(SamplingFeature.NONE2);
        }
        return description;
    }

    /**
     * Returns an empty string for normal sampling, so the title shows only the model. Any other
     * option's label is returned as it stands.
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
        // The feature label is joined straight onto the model label with no separator. For
        // example, D with NORMAL gives the vintage, "  -  " and "RBRsolo" followed by the
        // superscript and " D", with nothing after it.
        return L2FirmwareType.SL3.getVintage(null) + "  -  " + selection.getLabel() + getFeatureLabel();
    }

    /**
     * Puts the widgets into the state that matches Model.T. It sets the radio button and check box
     * by hand because setSelection does not fire the model listener. It then fills the combo for T
     * and shows the message.
     */
    private void initialize() {
        selection = Model.T;
        temperatureButton.setSelection(true);
        temperatureButton.setFocus();
        TButton.setSelection(true);
        setUpFeatureControls();
        setDialogMessage();
    }

    /**
     * True only when the folder's selected item is this tab's item. setDialogMessage uses this so
     * that a hidden tab does not overwrite the dialog message.
     */
    @Override
    public boolean isSelected() {
        return tab.equals(folder.getItem(folder.getSelectionIndex()));
    }

    /**
     * Only the visible tab may write the dialog message, since the dialog has a single message
     * line shared with the other tabs.
     */
    private void setDialogMessage() {
        if (!isSelected()) {
            return;
        }
        dialog.setMessage(getTitleMessage());
    }

    /**
     * Rebuilds the combo for the current selection and keeps the previous choice when the new list
     * still has it. For example, going from D with TIDE chosen to T gives NORMAL, FAST8, FAST16
     * and FAST32; TIDE is not there, so index 0, NORMAL, is selected.
     */
    public void setUpFeatureControls() {

        // save selected combo text so we can reapply if possible;
        String currentSelection = null;

        // On the first call from initialize the combo is empty, its selection index is -1, and
        // nothing is saved.
        if (featureCombo.getSelectionIndex() != -1) {
            currentSelection = featureCombo.getText();
        }

        // NORMAL is always the first item, which is why index 0 works as the fallback.
        featureCombo.removeAll();
        featureCombo.add(NORMAL);

        if (selection.allowFastOptions()) {
            featureCombo.add(FAST8);
            featureCombo.add(FAST16);
            featureCombo.add(FAST32);
        }

        if (selection.allowTideAndWaveOptions()) {
            featureCombo.add(TIDE);
            featureCombo.add(WAVE);
        }

        if ((currentSelection != null) && (featureCombo.indexOf(currentSelection) != -1)) {
            featureCombo.select(featureCombo.indexOf(currentSelection));
        } else {
            featureCombo.select(0);
        }
        featureCombo.setEnabled(featureCombo.getItemCount() > 1);
    }

    /**
     * Each constant's label is shown on its radio button and in the title message. The methods
     * below decide which combo options the model allows.
     */
    enum Model {
        T("RBRsolo" + UNICODE_SUPERSCRIPT_3 + " T"), D("RBRsolo" + UNICODE_SUPERSCRIPT_3 + " D"), DO(
                "RBRsolo" + UNICODE_SUPERSCRIPT_3 + " DO"), DUET_TD("RBRduet" + UNICODE_SUPERSCRIPT_3 + " T.D"), SOLO_TU(
                        "RBRsolo" + UNICODE_SUPERSCRIPT_3
                        + " Tu"), SOLO_PAR("RBRsolo" + UNICODE_SUPERSCRIPT_3 + " PAR"), DUET_TODO(
                                "RBRduet" + UNICODE_SUPERSCRIPT_3 + " T.ODO"), DUET_TODO_FAST(
                                        "RBRduet" + UNICODE_SUPERSCRIPT_3 + " T.ODO|fast"), DUET_TODO_SLOW(
                                                "RBRduet" + UNICODE_SUPERSCRIPT_3 + " T.ODO|slow");

        private String label;

        Model(String label) {
            this.label = label;
        }

        /**
         * FAST options are offered to every model except SOLO_TU and the three DUET_TODO variants.
         */
        boolean allowFastOptions() {
            return !(hasTurbidity() || isTODO());
        }

        /**
         * Tide and wave options are offered only to models with a pressure channel, that is D and
         * DUET_TD.
         */
        boolean allowTideAndWaveOptions() {
            return hasPressure();
        }

        String getLabel() {
            return label;
        }

        private boolean hasPressure() {
            return this.equals(D) || this.equals(DUET_TD);
        }

        /**
         * getDescription also uses this to skip the NONE2 feature for SOLO_TU.
         */
        private boolean hasTurbidity() {
            return this.equals(SOLO_TU);
        }

        private boolean isTODO() {
            return this.equals(DUET_TODO) || this.equals(DUET_TODO_FAST) || this.equals(DUET_TODO_SLOW);
        }

    }

    /**
     * Handles every model radio button. It works out the model from the buttons' current states
     * rather than from the event, so it reaches the same result whichever of the two radio buttons
     * taking part in a change sent the event.
     */
    public class ModelSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {

            // Returns early once the tab's content is disposed, because the buttons it would read
            // and set are children of that composite.
            if (tabComp.isDisposed())
                return;

            // All boxes are cleared first and then only the chosen model's channels are ticked.
            // Duet models tick two boxes, for example temperature plus pressure for DUET_TD.
            deselectAllChannels();

            if (TButton.getSelection()) {
                temperatureButton.setSelection(true);
                selection = Model.T;
            } else if (DButton.getSelection()) {
                pressureGeneralButton.setSelection(true);
                selection = Model.D;
            } else if (DOButton.getSelection()) {
                dissolvedO2OxyguardButton.setSelection(true);
                selection = Model.DO;
            } else if (duetTDButton.getSelection()) {
                temperatureButton.setSelection(true);
                pressureGeneralButton.setSelection(true);
                selection = Model.DUET_TD;
            } else if (soloTUButton.getSelection()) {
                turbidityButton.setSelection(true);
                selection = Model.SOLO_TU;
            } else if (soloPARButton.getSelection()) {
                parButton.setSelection(true);
                selection = Model.SOLO_PAR;
            } else if (soloODOButton.getSelection()) {
                temperatureButton.setSelection(true);
                odoButton.setSelection(true);
                selection = Model.DUET_TODO;
            } else if (soloODOFastButton.getSelection()) {
                temperatureButton.setSelection(true);
                odoButton.setSelection(true);
                selection = Model.DUET_TODO_FAST;
            } else if (soloODOSlowButton.getSelection()) {
                temperatureButton.setSelection(true);
                odoButton.setSelection(true);
                selection = Model.DUET_TODO_SLOW;
            }

            // The combo must be rebuilt before the message is set, because getTitleMessage reads
            // the combo text, which may have just fallen back to NORMAL.
            setUpFeatureControls();
            setDialogMessage();
        }

    }

    /**
     * Changing the sampling option only alters the title text. The combo is read again when
     * getDescription is called.
     */
    public class SamplingOptionSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            setDialogMessage();
        }
    }

}
