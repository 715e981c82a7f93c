/*
 * Builds the RBRquartz tab of a simulated-instrument dialog. The user picks a model with radio
 * buttons and a variant (normal/tilt or single/dual sensor) with a combo, and sees through
 * disabled check boxes which channels that choice records. Both inputs are folded into one Model
 * value held in selection, which getDescription maps to a simulated instrument description and
 * getTitleMessage turns into the dialog message. The two listeners update selection, the channel
 * check marks and the dual-sensor labels, while setUpFeatureControls refills the combo to match
 * selection. fillTab must run before the other methods, since it creates every widget and sets the
 * starting selection to Q.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.QuartzBPRPlusSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRPlusTiltSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRTiltSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRzeroDualSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRzeroSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzQPlusSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzQPlusTiltSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzQSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzQTiltSimulatedDescription;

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

public class BPR3SimulationTab implements IL2SimulationTab {
    /**
     * Appended to TITLE in every Model label, giving for example "RBRquartz³ Q".
     */
    private static final String UNICODE_SUPERSCRIPT_3 = "\u00B3"; //$NON-NLS-1$
    private static final String TITLE = "RBRquartz"; //$NON-NLS-1$
    private static final String MODEL_GROUP_LABEL = Messages.Sl3SimulationTab_MODEL_GROUP_LABEL;
    private static final String CHANNELS_GROUP_LABEL = Messages.Sl3SimulationTab_CHANNELS_GROUP_LABEL;
    /**
     * Suffix added to both BPR channel labels only for the dual-sensor BPR|zero variant, so the
     * pressure label becomes the BPR pressure calibration name followed by " x2".
     */
    private static final String MULTIPLIER = "x2";
    private static final String CHANNEL_NAME_TEMPERATURE = L2ChannelKeyEnum.TEMPERATURE_CPU_G.getCalibrationName();
    private static final String CHANNEL_NAME_BPR_PRESSURE = L2ChannelKeyEnum.BPR_PRESSURE_DERIVED.getCalibrationName();
    private static final String CHANNEL_NAME_BPR_PRESSURE_DUAL = CHANNEL_NAME_BPR_PRESSURE + " " + MULTIPLIER;
    private static final String CHANNEL_NAME_BPR_TEMPERATURE = L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED.getCalibrationName();
    private static final String CHANNEL_NAME_BPR_TEMPERATURE_DUAL = CHANNEL_NAME_BPR_TEMPERATURE + " " + MULTIPLIER;
    private static final String CHANNEL_NAME_BAROMETER_PRESSURE = L2ChannelKeyEnum.BPR_BAROMETER_PRESSURE_DERIVED.getCalibrationName();
    private static final String CHANNEL_NAME_BAROMETER_TEMPERATURE = L2ChannelKeyEnum.BPR_BAROMETER_TEMPERATURE_DERIVED.getCalibrationName();
    private static final String CHANNEL_NAME_ACCELERATION = L2ChannelKeyEnum.ATTITUDE_ACCELERATION.getCalibrationName();
    private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
    /**
     * Used both as a combo item and as the text ModelSelectionListener compares the combo against,
     * so a tilt choice carries over when another tilt-capable model radio is picked.
     */
    private static final String FEATURE_TILT = "Tilt"; //$NON-NLS-1$
    private static final String FEATURE_SINGLE_SENSOR = "Single BPR sensor"; //$NON-NLS-1$
    /**
     * Second combo item for BPR|zero; matching this text in ModelSelectionListener keeps the dual
     * variant when that model is re-selected.
     */
    private static final String FEATURE_DUAL_SENSOR = "Dual BPR sensors"; //$NON-NLS-1$
    /**
     * First combo item for the Q, Q|plus and BPR families; SamplingOptionSelectionListener treats
     * index 0 as this plain variant.
     */
    private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
    private final TabFolder folder;
    private final int style;
    /**
     * Both are created in fillTab and stay null before it, so isSelected and the listeners depend
     * on fillTab having run.
     */
    private TabItem tab;
    private Composite tabComp;
    private final TitleAreaDialog dialog;
    private Button quartzQButton;
    private Button quartzQPlusButton;
    private Button quartzBPRButton;
    private Button quartzBPRzeroButton;
    /**
     * All channel check boxes are disabled: they only display which channels the current selection
     * records, and the listeners set their checked state.
     */
    private Button bprPressureButton;
    private Button bprTemperatureButton;
    private Button temperatureButton;
    private Button baroPressureButton;
    private Button baroTemperatureButton;
    private Button accelerationButton;
    /**
     * Its items are rebuilt by setUpFeatureControls whenever the model changes, so what index 1
     * means (tilt or dual) depends on the model family.
     */
    private Combo featureCombo;
    /**
     * Current model variant, combining the radio choice with the combo option; null until
     * initialize sets it to Q, and read by getDescription and getTitleMessage.
     */
    private Model selection;
    /**
     * One listener instance is registered on all four model radios; the other is registered on the
     * combo.
     */
    private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
    private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();

    /**
     * Only stores the arguments; no widget exists until fillTab is called.
     */
    public BPR3SimulationTab(TitleAreaDialog dialog, final TabFolder folder, int style) {
        this.folder = folder;
        this.style = style;
        this.dialog = dialog;
    }

    /**
     * Clears every channel check box so that channels checked for a previous model, such as the
     * barometer pair for BPR|zero, do not stay checked after the model changes.
     */
    public void deselectAllChannels() {
        temperatureButton.setSelection(false);
        bprPressureButton.setSelection(false);
        bprTemperatureButton.setSelection(false);
        baroPressureButton.setSelection(false);
        baroTemperatureButton.setSelection(false);
        accelerationButton.setSelection(false);
    }

    /**
     * Builds the six channel check boxes in one column. The starting states match the default Q
     * model: BPR pressure, BPR temperature and temperature checked; barometer pressure, barometer
     * temperature and acceleration unchecked.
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
        bprPressureButton = new Button(loggerChannelsGroup, SWT.CHECK);
        bprPressureButton.setText(CHANNEL_NAME_BPR_PRESSURE);
        bprPressureButton.setEnabled(false);
        bprPressureButton.setSelection(true);

        bprTemperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
        bprTemperatureButton.setText(CHANNEL_NAME_BPR_TEMPERATURE);
        bprTemperatureButton.setEnabled(false);
        bprTemperatureButton.setSelection(true);

        temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
        temperatureButton.setText(CHANNEL_NAME_TEMPERATURE);
        temperatureButton.setEnabled(false);
        temperatureButton.setSelection(true);

        baroPressureButton = new Button(loggerChannelsGroup, SWT.CHECK);
        baroPressureButton.setText(CHANNEL_NAME_BAROMETER_PRESSURE);
        baroPressureButton.setEnabled(false);
        baroPressureButton.setSelection(false);

        baroTemperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
        baroTemperatureButton.setText(CHANNEL_NAME_BAROMETER_TEMPERATURE);
        baroTemperatureButton.setEnabled(false);
        baroTemperatureButton.setSelection(false);

        accelerationButton = new Button(loggerChannelsGroup, SWT.CHECK);
        accelerationButton.setText(CHANNEL_NAME_ACCELERATION);
        accelerationButton.setEnabled(false);
        accelerationButton.setSelection(false);
    }

    /**
     * The combo gets no items here; setUpFeatureControls fills it from initialize once selection
     * is set.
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
        // normal/tilt or single/dual BPR sensor, depending on the model
        featureCombo = new Combo(samplingOptions, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The listener is attached once; setUpFeatureControls removes and re-adds items on the
        // same combo, so the listener stays in place across model changes.
        featureCombo.addSelectionListener(samplingOptionSelectionListener);
    }

    /**
     * Places the model, channels and options groups in a two-column grid, so the options group
     * wraps onto a second row under the model group.
     */
    private void createTabContent() {
        Composite topComposite = new Composite(tabComp, SWT.NONE);
        GridLayout topGL = new GridLayout();
        topGL.numColumns = 2;
        topGL.makeColumnsEqualWidth = false;
        GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        topComposite.setLayout(topGL);
        topComposite.setLayoutData(topCompGD);
        // logger type
        Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
        GridLayout loggerTypeGroupGL = new GridLayout();
        loggerTypeGroupGL.numColumns = 1;
        loggerTypeGroupGL.makeColumnsEqualWidth = false;
        GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        loggerTypeGroup.setLayout(loggerTypeGroupGL);
        loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
        loggerTypeGroup.setText(MODEL_GROUP_LABEL);
        // The Q radio starts checked to agree with selection = Q set in initialize. Only four
        // radios exist; tilt and dual variants come from the combo.
        quartzQButton = new Button(loggerTypeGroup, SWT.RADIO);
        quartzQButton.setEnabled(true);
        quartzQButton.addSelectionListener(modelSelectionListener);
        quartzQButton.setText(Model.Q.toString());
        quartzQButton.setSelection(true);

        quartzQPlusButton = new Button(loggerTypeGroup, SWT.RADIO);
        quartzQPlusButton.setEnabled(true);
        quartzQPlusButton.addSelectionListener(modelSelectionListener);
        quartzQPlusButton.setText(Model.Q_PLUS.toString());

        quartzBPRButton = new Button(loggerTypeGroup, SWT.RADIO);
        quartzBPRButton.setEnabled(true);
        quartzBPRButton.addSelectionListener(modelSelectionListener);
        quartzBPRButton.setText(Model.BPR.toString());

        quartzBPRzeroButton = new Button(loggerTypeGroup, SWT.RADIO);
        quartzBPRzeroButton.setEnabled(true);
        quartzBPRzeroButton.addSelectionListener(modelSelectionListener);
        // Labelled with the AOA constant's text, "RBRquartz³ BPR|zero".
        quartzBPRzeroButton.setText(Model.AOA.toString());
        // channels
        createChannelGroup(topComposite);
        // options
        createOptions(topComposite);
    }

    @Override
    public void fillTab() {
        // The tab item and its composite are both parented to the folder; setControl links them so
        // the composite shows when this tab is chosen.
        tab = new TabItem(folder, style);
        tab.setText(TITLE);
        tabComp = new Composite(folder, style);
        GridData tabCompGD = new GridData();
        GridLayout tabCompGL = new GridLayout();
        tabCompGL.marginHeight = 0; // Eliminate margin between tab and topComposite
        tabCompGL.marginTop = 5;
        tabCompGL.marginBottom = 0; // Eliminate margin between button row and OK/cancel button row
        tabCompGL.verticalSpacing = 0;
        tabCompGL.numColumns = 1;
        tabComp.setLayoutData(tabCompGD);
        tabComp.setLayout(tabCompGL);
        tab.setControl(tabComp);
        // Order matters: the widgets must exist before initialize fills the combo and sets the
        // message, and pack sizes the composite only after all content is added.
        createTabContent();
        initialize();
        tabComp.pack();
    }

    /**
     * Maps selection to a new simulated description on each call. Switching on a null enum throws
     * NullPointerException, so fillTab must have set selection first. Every Model constant has its
     * own case, so the default branch is not reached with the current constants.
     */
    @Override
    public L2Description getDescription() {
        switch (selection) {
        case Q:
            return new QuartzQSimulatedDescription();
        case Q_TILT:
            return new QuartzQTiltSimulatedDescription();
        case Q_PLUS:
            return new QuartzQPlusSimulatedDescription();
        case Q_PLUS_TILT:
            return new QuartzQPlusTiltSimulatedDescription();
        case BPR:
            return new QuartzBPRSimulatedDescription();
        case BPR_TILT:
            return new QuartzBPRTiltSimulatedDescription();
        case BPR_PLUS:
            return new QuartzBPRPlusSimulatedDescription();
        case BPR_PLUS_TILT:
            return new QuartzBPRPlusTiltSimulatedDescription();
        case AOA:
            return new QuartzBPRzeroSimulatedDescription();
        case AOA_DUAL:
            return new QuartzBPRzeroDualSimulatedDescription();
        default:
            // must never reach this
            return new QuartzQSimulatedDescription();
        }
    }

    private String getSelectionString() {
        return selection.toString();
    }

    /**
     * Joins the L3 firmware vintage text and the model label with "  -  ", for example the vintage
     * followed by "  -  RBRquartz³ BPR" for both BPR and BPR_TILT, since tilt variants share their
     * base model's label.
     */
    @Override
    public String getTitleMessage() {
        return new StringBuilder().append(L2FirmwareType.L3.getVintage(null)).append("  -  ").append(getSelectionString()).toString();
    }

    /**
     * Resets to the Q model, fills the combo with the normal and Tilt items selecting index 0, and
     * shows the title only if this tab is the visible one.
     */
    private void initialize() {
        selection = Model.Q;
        setUpFeatureControls();
        setDialogMessage();
    }

    /**
     * Each label appears on the radio buttons and in the title message. Tilt variants reuse their
     * base label, so only AOA_DUAL has a distinct "(Dual)" label; elsewhere the constant, not the
     * label, tells variants apart.
     */
    private enum Model {
        Q(TITLE + UNICODE_SUPERSCRIPT_3 + " Q"), Q_TILT(TITLE + UNICODE_SUPERSCRIPT_3 + " Q"), //$NON-NLS-1$ //$NON-NLS-2$
        Q_PLUS(TITLE + UNICODE_SUPERSCRIPT_3 + " Q|plus"), Q_PLUS_TILT(TITLE + UNICODE_SUPERSCRIPT_3 + " Q|plus"), //$NON-NLS-1$ //$NON-NLS-2$
        BPR(TITLE + UNICODE_SUPERSCRIPT_3 + " BPR"), BPR_TILT(TITLE + UNICODE_SUPERSCRIPT_3 + " BPR"), //$NON-NLS-1$ //$NON-NLS-2$
        BPR_PLUS(TITLE + UNICODE_SUPERSCRIPT_3 + " BPR|plus"), BPR_PLUS_TILT(TITLE + UNICODE_SUPERSCRIPT_3 + " BPR|plus"), //$NON-NLS-1$ //$NON-NLS-2$
        AOA(TITLE + UNICODE_SUPERSCRIPT_3 + " BPR|zero"),
        AOA_DUAL(TITLE + UNICODE_SUPERSCRIPT_3 + " BPR|zero (Dual)");

        private String label;

        private Model(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Recomputes selection from whichever model radio is checked plus the combo text, read before
     * the combo is rebuilt so the variant carries over. Example: Q with Tilt chosen, then BPR
     * picked gives text "Tilt", so BPR_TILT, acceleration checked, and the rebuilt combo selects
     * Tilt. From BPR|zero with "Dual BPR sensors", picking Q gives plain Q because that text is
     * not "Tilt".
     */
    public class ModelSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Returns before touching any widget once the tab composite is disposed, since SWT
            // widgets throw when used after disposal.
            if (tabComp.isDisposed()) {
                return;
            }
            // Starts from all unchecked; each branch then checks its model's channels, with
            // barometer channels set only for BPR|zero and acceleration only for tilt variants.
            deselectAllChannels();
            // SWT radio buttons also notify the button being unchecked, but the handler reads the
            // current radio state, so both notifications yield the same result.
            if (quartzBPRButton.getSelection()) {
                selection = FEATURE_TILT.equals(featureCombo.getText()) ? Model.BPR_TILT : Model.BPR;
                bprPressureButton.setSelection(true);
                bprTemperatureButton.setSelection(true);
                temperatureButton.setSelection(true);
                accelerationButton.setSelection(selection == Model.BPR_TILT);
            } else if (quartzQButton.getSelection()) {
                selection = FEATURE_TILT.equals(featureCombo.getText()) ? Model.Q_TILT : Model.Q;
                bprPressureButton.setSelection(true);
                bprTemperatureButton.setSelection(true);
                temperatureButton.setSelection(true);
                accelerationButton.setSelection(selection == Model.Q_TILT);
            } else if (quartzQPlusButton.getSelection()) {
                selection = FEATURE_TILT.equals(featureCombo.getText()) ? Model.Q_PLUS_TILT : Model.Q_PLUS;
                bprPressureButton.setSelection(true);
                bprTemperatureButton.setSelection(true);
                temperatureButton.setSelection(true);
                accelerationButton.setSelection(selection == Model.Q_PLUS_TILT);
            } else if (quartzBPRzeroButton.getSelection()) {
                // BPR|zero takes the single/dual option instead of tilt, and never checks
                // acceleration.
                selection = FEATURE_DUAL_SENSOR.equals(featureCombo.getText()) ? Model.AOA_DUAL : Model.AOA;
                bprPressureButton.setSelection(true);
                bprTemperatureButton.setSelection(true);
                temperatureButton.setSelection(true);
                baroPressureButton.setSelection(true);
                baroTemperatureButton.setSelection(true);
            }
            // Must follow the selection update so the rebuilt combo selects the index of the new
            // variant.
            setUpFeatureControls();
            // The dual variant appends " x2" to both BPR labels; requestLayout lets the check
            // boxes resize to the changed text.
            bprPressureButton.setText(Model.AOA_DUAL.equals(selection) ? CHANNEL_NAME_BPR_PRESSURE_DUAL : CHANNEL_NAME_BPR_PRESSURE);
            bprTemperatureButton.setText(Model.AOA_DUAL.equals(selection) ? CHANNEL_NAME_BPR_TEMPERATURE_DUAL : CHANNEL_NAME_BPR_TEMPERATURE);
            bprPressureButton.requestLayout();
            bprTemperatureButton.requestLayout();
            setDialogMessage();
        }
    }

    /**
     * Listens to changes of the sampling option combo (normal/tilt, single/dual BPR sensor).
     */
    private class SamplingOptionSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Relies on the item order set by setUpFeatureControls: index 0 is the plain or
            // single-sensor variant, any other index the tilt or dual one. Only the variant within
            // the current family changes; the model radios are left as they are.
            if (selection == Model.Q || selection == Model.Q_TILT) {
                if (featureCombo.getSelectionIndex() == 0) {
                    selection = Model.Q;
                } else {
                    selection = Model.Q_TILT;
                }
                accelerationButton.setSelection(selection == Model.Q_TILT);
            } else if (selection == Model.Q_PLUS || selection == Model.Q_PLUS_TILT) {
                if (featureCombo.getSelectionIndex() == 0) {
                    selection = Model.Q_PLUS;
                } else {
                    selection = Model.Q_PLUS_TILT;
                }
                accelerationButton.setSelection(selection == Model.Q_PLUS_TILT);
            } else if (selection == Model.BPR || selection == Model.BPR_TILT) {
                if (featureCombo.getSelectionIndex() == 0) {
                    selection = Model.BPR;
                } else {
                    selection = Model.BPR_TILT;
                }
                accelerationButton.setSelection(selection == Model.BPR_TILT);
            } else if (selection == Model.BPR_PLUS || selection == Model.BPR_PLUS_TILT) {
                if (featureCombo.getSelectionIndex() == 0) {
                    selection = Model.BPR_PLUS;
                } else {
                    selection = Model.BPR_PLUS_TILT;
                }
                accelerationButton.setSelection(selection == Model.BPR_PLUS_TILT);
            } else if (selection == Model.AOA || selection == Model.AOA_DUAL) {
                if (featureCombo.getSelectionIndex() == 0) {
                    selection = Model.AOA;
                } else {
                    selection = Model.AOA_DUAL;
                }
                bprPressureButton.setText(Model.AOA_DUAL.equals(selection) ? CHANNEL_NAME_BPR_PRESSURE_DUAL : CHANNEL_NAME_BPR_PRESSURE);
                bprTemperatureButton.setText(Model.AOA_DUAL.equals(selection) ? CHANNEL_NAME_BPR_TEMPERATURE_DUAL : CHANNEL_NAME_BPR_TEMPERATURE);
                bprPressureButton.requestLayout();
                bprTemperatureButton.requestLayout();
            }
            setDialogMessage();
        }
    }

    /**
     * Compares this tab's item with the folder's currently selected item; tab must already exist,
     * so fillTab has to run first.
     */
    @Override
    public boolean isSelected() {
        return tab.equals(folder.getItem(folder.getSelectionIndex()));
    }

    /**
     * Only the visible tab writes the dialog message, so changes on a hidden tab do not replace
     * the message of the tab being shown.
     */
    private void setDialogMessage() {
        if (!isSelected()) {
            return;
        }
        dialog.setMessage(getTitleMessage());
    }

    /**
     * Rebuilds the combo for the current selection: BPR|zero gets the single and dual items, the
     * other families get the normal and Tilt items, each selecting the index of the current
     * variant. Any other selection, including null, leaves only the normal item.
     */
    public void setUpFeatureControls() {
        featureCombo.removeAll();
        if (Model.AOA.equals(selection) || Model.AOA_DUAL.equals(selection)) {
            featureCombo.add(FEATURE_SINGLE_SENSOR);
            featureCombo.add(FEATURE_DUAL_SENSOR);
            featureCombo.select(Model.AOA.equals(selection) ? 0 : 1);
        } else if (Model.Q.equals(selection) || Model.Q_TILT.equals(selection) || Model.Q_PLUS.equals(selection) || Model.Q_PLUS_TILT.equals(selection)
                || Model.BPR.equals(selection) || Model.BPR_TILT.equals(selection) || Model.BPR_PLUS.equals(selection) || Model.BPR_PLUS_TILT.equals(selection)) {
            featureCombo.add(NORMAL);
            featureCombo.add(FEATURE_TILT);
            featureCombo.select(Model.Q.equals(selection) || Model.Q_PLUS.equals(selection) || Model.BPR.equals(selection) || Model.BPR_PLUS.equals(selection) ? 0 : 1);
        } else {
            featureCombo.add(NORMAL);
            featureCombo.select(0);
        }
        // The combo is enabled only when there is a choice, that is when it holds two items.
        featureCombo.setEnabled(featureCombo.getItemCount() > 1);
    }
}
