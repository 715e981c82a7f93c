/*
 * Builds the factory-configuration tab for a sensor instrument in SWT: model details with sampling
 * features and subassemblies, then a per-module editor for channel, sensor and correction-channel
 * settings. Values flow from the L2FactoryModel and its SFInstrument description into the widgets.
 * User edits flow back through the inner listener classes, which write to the module selected in
 * the channel table and then ask SensorFactoryPage to recheck its dirty status. Most per-module
 * methods read channelTable.getSelectedModule(), so the table must exist and have a selection
 * before they run. The constructor builds the widgets and flags the page as populating, and
 * finishPopulate then fills them from the model.
 */
package com.jalrivio.ruskin.ui.sensors;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.editor.FactoryPreferencesChangedEvent;
import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2SensorProperty;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.rcp.Activator;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.instrument.SerialNumberTextBoxListener;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.pages.logger3.factory.ProductPCBATable;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Holds no base class; every widget hangs off instrumentTabComp, which is created in the caller's
 * parent composite.
 */
public class SensorFactoryInstrumentTab {

    private static final Logger LOG = Logger.getLogger(SensorFactoryInstrumentTab.class);

    /**
     * Both icons are looked up once, at class load, from the plugin image registry and are shared
     * by every tab; updateSensorGroupDisplay swaps between them depending on whether the selected
     * module has a sensor record.
     */
    private static Image GOOD_ICON = Activator.getInstance().getImageRegistry().get("icons/status/good_16.png"); //$NON-NLS-1$
    private static Image ERROR_ICON = Activator.getInstance().getImageRegistry().get("icons/status/error_16.png"); //$NON-NLS-1$
    private static final String SETTINGS_GROUP_HEADING_LABEL = "Model details";
    private static final String SUBASSEMBLIE_GROUP_LABEL = "Subassemblies";

    private static final String FEATURES_GROUP_LABEL = "Features";
    private static final String REALTIME_CHECK_LABEL = "Realtime";
    /**
     * The sampling combo entries are these label strings, and retreiveLoggerFeatures, setupRTName
     * and FeatureListener choose behaviour by comparing combo text with them, so the labels must
     * stay distinct from one another.
     */
    private static final String TIDE_CHECK_LABEL = SamplingFeature.TIDE.getName();
    private static final String WAVE_CHECK_LABEL = SamplingFeature.WAVE.getName();
    private static final String FAST2_CHECK_LABEL = SamplingFeature.NONE2.getName();
    private static final String FAST16_CHECK_LABEL = SamplingFeature.FAST16.getName();
    /**
     * Built by concatenation, giving "slow (10s)" and "slow (1s)". The 10 s entry is offered only
     * when a turbidity channel is enabled, and the 1 s entry is the first item otherwise.
     */
    private static final String SLOW10_CHECK_LABEL = "slow (" + 10 + "s)";
    private static final String SLOW1_CHECK_LABEL = "slow (" + 1 + "s)";

    private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

    private final EventManager eventManager = new EventManager(this);
    private final L2FactoryModel factoryInstrument;
    private final SensorFactoryPage factoryPage;
    private final SensorClientModel clientInstrument;
    private final Composite instrumentTabComp;

    private Group modelGroup;
    private Composite settingsComp;
    private Text serialNumberTextBox;
    private Label firmwareTextBox;

    private Composite modelComp;
    private Label loggerModelLabel;
    private Label partLabel;

    private Group subAssembliesGroup;

    private Group featureGroup;
    private Combo samplingFeatureCombo;
    private Button realTimeFeatureButton;

    private Group moduleGroup;
    private Group moduleDetailsComposite;
    private Label moduleType;
    private Label moduleAddress;
    private Label moduleRevision;
    private Label moduleFirmware;
    private Label svn;
    private Label modulePartNumber;
    private Text moduleSerialNumber;
    private Text latency;
    private Text readTime;
    private Group channelComp;
    private Composite channelTableComp;
    private SensorFactoryChannelTable channelTable;
    private Label key;
    private Label calibrationEquation;
    private Label ranging;
    private Combo sensor;

    private Group correctionComp;
    private Combo correctionChannelType;
    private Combo correctionChannel;
    private Group sensorComp;
    private Text sensorSerialNumber;
    private Label sensorImage;
    private Combo sensorModel;

    /**
     * Cached from the model. finishPopulate re-reads it, so after a serial change calls
     * reloadSFDetails the tab picks up whatever description the model then returns.
     */
    private SFInstrument sfDescription = null;
    /**
     * Each listener is a single instance so that updateModuleProperties and
     * updateSensorSerialNumberDisplay can remove it and add it back by identity around
     * programmatic widget updates.
     */
    private final SerialNumberTextBoxListener serialNumberTextBoxListener = new SerialNumberTextBoxListener();
    private final LatencyAndReadTimeListener latencyAndReadTimeListener = new LatencyAndReadTimeListener();
    private final SensorTypeListener sensorTypeListener = new SensorTypeListener();

    private final CorrectionChannelTypeListener correctionChannelTypeListener = new CorrectionChannelTypeListener();
    private final CorrectionChannelListener correctionChannelListener = new CorrectionChannelListener();
    private final SensorSerialNumberListener sensorSerialNumberListener = new SensorSerialNumberListener();
    private final SensorModelListener sensorModelListener = new SensorModelListener();
    private final FeatureListener featureListener = new FeatureListener();
    /**
     * A static formatter shared by all tabs; each constructor reapplies the same pattern. With
     * Locale.ENGLISH the localized pattern symbols are the plain '0' and '.', so "0.000" means
     * three fixed decimals.
     */
    private static final DecimalFormat threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);

    /**
     * Remembers whether the automatic correction-channel preference was on at the last update.
     * updateCorrectionChannelAssignments uses a change from on to off to re-enable the correction
     * combos.
     */
    private boolean wasRuskinChoosingCorrectionChannels = false;

    private ProductPCBATable pcbaTable;

    /**
     * The description is read before any widget is built because createLoggerDetailsDisplay uses
     * it for the part label and to record the technician. The three-column grid places the
     * model-details group and the channel-configuration group side by side.
     */
    public SensorFactoryInstrumentTab(SensorFactoryPage factoryPage, L2FactoryModel instrument, SensorClientModel clientInstrument, Composite parent, int style) {

        this.factoryInstrument = instrument;
        this.factoryPage = factoryPage;
        this.clientInstrument = clientInstrument;
        this.sfDescription = this.factoryInstrument.getSFDescription();
        // Reapplied on every construction because the formatter is static; the result is the same
        // each time.
        threeDec.applyLocalizedPattern("0.000");

        instrumentTabComp = new Composite(parent, style);
        instrumentTabComp.setBackground(WHITE);
        GridData salesForceTabCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        GridLayout instrumentTabCompGL = new GridLayout();
        instrumentTabCompGL.marginHeight = 1;
        instrumentTabCompGL.marginTop = 5;
        instrumentTabCompGL.verticalSpacing = 2;
        instrumentTabCompGL.numColumns = 3;
        instrumentTabComp.setLayoutData(salesForceTabCompGD);
        instrumentTabComp.setLayout(instrumentTabCompGL);

        // Builds all groups in order and ends by setting the page's populating flag; no values are
        // loaded from the modules here.
        createTabContent(instrumentTabComp);

        // The snapshot is taken after the content exists, so the first
        // updateCorrectionChannelAssignments call compares against the preference as it stood when
        // the tab opened.
        wasRuskinChoosingCorrectionChannels = RBRPreferences.isFactoryRuskinChoosesCorrectionChannelsEnabled();
    }

    /**
     * Public so that collaborators holding this tab (the channel table receives it in its
     * constructor) can forward dirty checks to the page.
     */
    public void checkDirtyStatus() {
        factoryPage.checkDirtyStatus();
    }

    /**
     * Two-column label/value grid for the selected channel; the correction-channel subgroup spans
     * both columns beneath it. Every value here is written by updateModuleProperties and the
     * correction-channel methods.
     */
    private void createChannelGroup(Composite parent) {

        channelComp = new Group(parent, SWT.NONE);
        GridLayout channelCompGL = new GridLayout();
        channelCompGL.numColumns = 2;
        channelCompGL.verticalSpacing = 1;
        channelComp.setLayout(channelCompGL);
        GridData channelCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        channelComp.setLayoutData(channelCompGD);

        channelComp.setText("Channel");

        Label keyLabel = new Label(channelComp, SWT.NONE);
        keyLabel.setText("Key:");
        key = new Label(channelComp, SWT.NONE);

        Label calibrationEquationLabel = new Label(channelComp, SWT.NONE);
        calibrationEquationLabel.setText("Calibration:");
        calibrationEquation = new Label(channelComp, SWT.NONE);

        Label latencyLabel = new Label(channelComp, SWT.NONE);
        latencyLabel.setText("Latency:");
        // SWT style bits are fixed when a widget is created, so the developer check only decides
        // editability when the tab is built; switching developer mode later has no effect until
        // the tab is rebuilt.
        latency = new Text(channelComp, SWT.BORDER | (isDevelopr() ? SWT.NONE : SWT.READ_ONLY));
        GridData latencyGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        latencyGD.minimumWidth = 40;
        latencyGD.widthHint = 40;
        latency.setLayoutData(latencyGD);
        // One listener instance serves both fields for modify and verify events and tells them
        // apart by event.widget.
        latency.addModifyListener(latencyAndReadTimeListener);
        latency.addVerifyListener(latencyAndReadTimeListener);

        Label readTimeLabel = new Label(channelComp, SWT.NONE);
        readTimeLabel.setText("Readtime:");
        readTime = new Text(channelComp, SWT.BORDER | (isDevelopr() ? SWT.NONE : SWT.READ_ONLY));
        GridData readTimeGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        readTimeGD.minimumWidth = 40;
        readTimeGD.widthHint = 40;
        readTime.setLayoutData(readTimeGD);
        readTime.addModifyListener(latencyAndReadTimeListener);
        readTime.addVerifyListener(latencyAndReadTimeListener);

        Label sensorLabel = new Label(channelComp, SWT.NONE);
        sensorLabel.setText("Type:");

        sensor = new Combo(channelComp, SWT.DROP_DOWN | SWT.READ_ONLY);

        Label rangingLabel = new Label(channelComp, SWT.NONE);
        rangingLabel.setText("Ranging:");

        ranging = new Label(channelComp, SWT.DROP_DOWN | SWT.READ_ONLY);

        // Holds two combos: the dependency type, and the module address chosen for that type; see
        // updateCorrectionChannelCombo for how the second is filled.
        correctionComp = new Group(channelComp, SWT.NONE);
        GridLayout correctionCompGL = new GridLayout();
        correctionCompGL.numColumns = 2;
        correctionCompGL.verticalSpacing = 1;
        correctionComp.setLayout(correctionCompGL);
        GridData correctionCompGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        correctionComp.setLayoutData(correctionCompGD);
        correctionComp.setText("Correction channels");

        Label correctionChannelLabel = new Label(correctionComp, SWT.NONE);
        correctionChannelLabel.setText("Type:");

        correctionChannelType = new Combo(correctionComp, SWT.DROP_DOWN | SWT.READ_ONLY);

        Label correctionChannelLabel1 = new Label(correctionComp, SWT.NONE);
        correctionChannelLabel1.setText("Module:");

        correctionChannel = new Combo(correctionComp, SWT.DROP_DOWN | SWT.READ_ONLY);
    }

    /**
     * The sampling combo is left empty here; setUpFeatureControls refills it each time module
     * properties are refreshed. The combo and the realtime check box share FeatureListener, so
     * changing either one recomputes every feature flag.
     */
    private void createConfigurationDisplay(Composite parent) {
        featureGroup = new Group(parent, SWT.NONE);
        GridLayout featureCompGL = new GridLayout();
        featureCompGL.numColumns = 1;
        featureCompGL.verticalSpacing = 1;
        featureGroup.setLayout(featureCompGL);
        GridData featureCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        featureGroup.setLayoutData(featureCompGD);
        featureGroup.setText(FEATURES_GROUP_LABEL);

        samplingFeatureCombo = new Combo(featureGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData samplingFeatureComboGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        samplingFeatureCombo.setLayoutData(samplingFeatureComboGD);
        samplingFeatureCombo.addSelectionListener(featureListener);

        //Separator between the sampling options and the realtime option
        new Label(featureGroup, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        // Enabled only when the model reports serial-streaming capability (set in
        // setUpFeatureControls).
        realTimeFeatureButton = new Button(featureGroup, SWT.CHECK);
        realTimeFeatureButton.setText(REALTIME_CHECK_LABEL);
        realTimeFeatureButton.addSelectionListener(featureListener);
    }

    /**
     * Builds the left-hand group: type and part labels, firmware and serial fields, and then the
     * features and subassembly groups nested inside the same group.
     */
    private void createLoggerDetailsDisplay(Composite parent) {

        modelGroup = new Group(parent, SWT.NONE);
        GridLayout modelGroupGL = new GridLayout();
        modelGroupGL.makeColumnsEqualWidth = false;
        modelGroupGL.numColumns = 2;
        modelGroupGL.verticalSpacing = 1;
        modelGroupGL.marginHeight = 2;
        modelGroupGL.marginWidth = 0;
        modelGroup.setLayout(modelGroupGL);
        GridData modelGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        modelGroup.setLayoutData(modelGroupGD);
        modelGroup.setText(SETTINGS_GROUP_HEADING_LABEL);

        modelComp = new Composite(modelGroup, SWT.NONE);
        GridLayout modelCompGL = new GridLayout();
        modelCompGL.makeColumnsEqualWidth = false;
        modelCompGL.numColumns = 2;
        modelCompGL.verticalSpacing = 1;
        modelCompGL.marginHeight = 2;
        modelComp.setLayout(modelCompGL);
        GridData modelCompGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        modelComp.setLayoutData(modelCompGD);

        Label loggerLabel = new Label(modelComp, SWT.NONE);
        loggerLabel.setText("Type:");
        loggerModelLabel = new Label(modelComp, SWT.NONE);

        Label partLabel1 = new Label(modelComp, SWT.NONE);
        partLabel1.setText("Part:");
        partLabel = new Label(modelComp, SWT.NONE);

        // Filled only when both the description and its part number exist; finishPopulate rewrites
        // this label later, with an empty string for a null part number.
        if (this.sfDescription != null && this.sfDescription.getPartNumber() != null) {
            partLabel.setText(this.sfDescription.getPartNumber());
        }

        settingsComp = new Composite(modelGroup, SWT.NONE);
        GridLayout settingsCompGL = new GridLayout();
        settingsCompGL.numColumns = 2;
        settingsCompGL.verticalSpacing = 1;
        settingsCompGL.marginHeight = 2;
        settingsCompGL.horizontalSpacing = 0;
        settingsComp.setLayout(settingsCompGL);
        GridData settingsCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        settingsComp.setLayoutData(settingsCompGD);

        Label firmwareLabel = new Label(settingsComp, SWT.NONE);
        firmwareLabel.setText("FW:");

        firmwareTextBox = new Label(settingsComp, SWT.SHADOW_OUT);
        GridData firmwareTextBoxGD = new GridData();
        firmwareTextBoxGD.widthHint = 50;
        firmwareTextBox.setLayoutData(firmwareTextBoxGD);

        Label serialNumberLabel = new Label(settingsComp, SWT.NONE);
        serialNumberLabel.setText("Serial:");

        serialNumberTextBox = new Text(settingsComp, SWT.BORDER);
        GridData serialNumberTextBoxGD = new GridData();
        serialNumberTextBoxGD.widthHint = 50;
        serialNumberTextBox.setLayoutData(serialNumberTextBoxGD);

        // Starts with the model's serial; the value is committed back only by the traverse
        // listener below, not by typing.
        serialNumberTextBox.setText(this.factoryInstrument.getSerialID());
        serialNumberTextBox.addVerifyListener(serialNumberTextBoxListener);
        // Commits the serial when the user traverses out of the field (for example with Tab or
        // Return). Valid input is normalised, stored, and the SF details are reloaded before the
        // tab repopulates.
        serialNumberTextBox.addTraverseListener(new TraverseListener() {

            // Accepts only integers from 0 to 999999, so the value fits the six-digit format
            // applied below. Text that is non-numeric or too large for an int throws
            // NumberFormatException and yields false, and "-5" fails the range test.
            private boolean isValidSerial(String serial) {
                try {
                    if (Integer.parseInt(serial) >= 0 && Integer.parseInt(serial) < 1000000) {
                        return true;
                    }
                    return false;

                } catch (NumberFormatException e) {
                    //nop
                }
                return false;
            }

            @Override
            public void keyTraversed(TraverseEvent e) {
                // Removes the fixed prefix matched by the regex, plus any CR or LF that Return
                // left behind, so both the prefixed and the bare forms of a serial are accepted.
                String serial = serialNumberTextBox.getText().replaceAll("RBR|\r|\n", "");

                if (isValidSerial(serial)) {
                    // Zero-pads to six digits: "1234" becomes "001234".
                    serial = String.format("%06d", Integer.parseInt(serial));
                    factoryInstrument.setSerialID(serial);
                    // The reload must come before finishPopulate, which re-reads the description
                    // from the model to refresh the part label and module fields.
                    factoryInstrument.reloadSFDetails();

                    finishPopulate();
                }
                // Runs whether or not the serial was valid, so listeners are told about every
                // traversal out of the field.
                factoryInstrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
            }
        });
        // Both groups are nested in modelGroup rather than the tab, so they sit under the model
        // details.
        createConfigurationDisplay(modelGroup);
        createSubAssemblyDisplay(modelGroup);

        // Unlike the null check on the part label above, this dereferences sfDescription directly,
        // so the model must supply a description before the tab is built.
        sfDescription.setProgrammingTechnician(RuntimeOptions.getTechnician().getId());
    }

    /**
     * Puts the channel table on top, and below it a row whose left column stacks the
     * module-details and sensor groups, with the channel group to its right.
     */
    private void createModuleConfigurationDisplay(Composite parent) {
        moduleGroup = new Group(parent, SWT.NONE);
        GridLayout moduleGroupGL = new GridLayout();
        moduleGroupGL.numColumns = 1;
        moduleGroupGL.verticalSpacing = 1;
        moduleGroupGL.marginHeight = 0;
        moduleGroup.setLayout(moduleGroupGL);
        GridData moduleGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        moduleGroup.setLayoutData(moduleGroupGD);
        moduleGroup.setText("Channel configuration");

        channelTableComp = new Composite(moduleGroup, SWT.NONE);
        GridLayout channelTableCompGL = new GridLayout();
        channelTableCompGL.numColumns = 1;
        channelTableComp.setLayout(channelTableCompGL);
        GridData channelTableCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        channelTableComp.setLayoutData(channelTableCompGD);

        // The table receives this tab so it can call back into it. Every per-module method reads
        // its selected module, so it must be created before updateModuleProperties first runs.
        channelTable = new SensorFactoryChannelTable(channelTableComp, factoryInstrument, this);
        Composite moduleBottomComposite = new Composite(moduleGroup, SWT.NONE);

        GridLayout bottomCompositeGL = new GridLayout();
        bottomCompositeGL.numColumns = 3;
        bottomCompositeGL.marginWidth = 0;
        bottomCompositeGL.marginHeight = 0;
        moduleBottomComposite.setLayout(bottomCompositeGL);
        GridData bottomCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        moduleBottomComposite.setLayoutData(bottomCompositeGD);

        Composite moduleBottomComposite1 = new Composite(moduleBottomComposite, SWT.NONE);
        GridLayout moduleBottomComposite1GL = new GridLayout();
        moduleBottomComposite1GL.numColumns = 1;
        moduleBottomComposite1GL.marginWidth = 0;
        moduleBottomComposite1GL.marginHeight = 0;
        moduleBottomComposite1.setLayout(moduleBottomComposite1GL);
        GridData moduleBottomComposite1GD = new GridData(SWT.FILL, SWT.FILL, true, true);
        moduleBottomComposite1.setLayoutData(moduleBottomComposite1GD);

        createModuleDetailsGroup(moduleBottomComposite1);
        createSensorGroup(moduleBottomComposite1);
        createChannelGroup(moduleBottomComposite);
    }

    /**
     * <pre>
     * Type:
     * Addr:
     * Rev:
     * Fw:
     * SVN:
     * Part:
     * Serial:
     * </pre>
     */
    private void createModuleDetailsGroup(Composite parent) {

        // Value labels start empty; updateModuleProperties writes them from the selected module.
        moduleDetailsComposite = new Group(parent, SWT.NONE);
        GridLayout moduleDetailsCompositeGL = new GridLayout();
        moduleDetailsCompositeGL.numColumns = 2;
        moduleDetailsCompositeGL.verticalSpacing = 3;
        moduleDetailsComposite.setLayout(moduleDetailsCompositeGL);
        GridData moduleDetailsCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        moduleDetailsComposite.setLayoutData(moduleDetailsCompositeGD);
        moduleDetailsComposite.setText("Module details");

        Label typeLabel = new Label(moduleDetailsComposite, SWT.NONE);
        typeLabel.setText("Type:");
        moduleType = new Label(moduleDetailsComposite, SWT.NONE);

        Label addressLabel = new Label(moduleDetailsComposite, SWT.NONE);
        addressLabel.setText("Addr:");
        moduleAddress = new Label(moduleDetailsComposite, SWT.NONE);

        Label revisionLabel = new Label(moduleDetailsComposite, SWT.NONE);
        revisionLabel.setText("Rev:");
        moduleRevision = new Label(moduleDetailsComposite, SWT.NONE);

        Label firmwareLabel = new Label(moduleDetailsComposite, SWT.NONE);
        firmwareLabel.setText("Fw:");
        moduleFirmware = new Label(moduleDetailsComposite, SWT.NONE);

        Label svnLabel = new Label(moduleDetailsComposite, SWT.NONE);
        svnLabel.setText("SVN:");
        svn = new Label(moduleDetailsComposite, SWT.NONE);

        Label partNumberLabel = new Label(moduleDetailsComposite, SWT.NONE);
        partNumberLabel.setText("Part:");
        modulePartNumber = new Label(moduleDetailsComposite, SWT.NONE);
        GridData partNumberGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        // The part label gets a fixed width, narrower on Windows (80) than elsewhere (140), so
        // part strings with a revision suffix fit.
        partNumberGD.minimumWidth = isWindows() ? 80 : 140;
        partNumberGD.widthHint = isWindows() ? 80 : 140;
        modulePartNumber.setLayoutData(partNumberGD);

        Label serialNumberLabel = new Label(moduleDetailsComposite, SWT.NONE);
        serialNumberLabel.setText("Serial:");
        moduleSerialNumber = new Text(moduleDetailsComposite, SWT.BORDER);
        GridData serialNumberGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        serialNumberGD.minimumWidth = 50;
        serialNumberGD.widthHint = 50;
        moduleSerialNumber.setLayoutData(serialNumberGD);
        // On traversal, binds the selected module to the subassembly whose serial matches the
        // typed text, shows that subassembly's part, and then remaps modules to subassemblies and
        // refreshes the PCBA table.
        moduleSerialNumber.addTraverseListener(e -> {

            String serial = moduleSerialNumber.getText();
            AbstractFEModule selectedModule = channelTable.getSelectedModule();

            // Empty text unbinds the module's PCBA and returns before the remap, the table refresh
            // and the change notification.
            if (moduleSerialNumber.getText().length() == 0) {
                selectedModule.setPCBA(null);
                return;
            }

            // Linear search over the model's subassemblies; the first match wins. With no match
            // the existing binding is kept, yet the remap and notification below still run.
            for (SFPCBA pcb : factoryInstrument.getSubassemlies()) {

                // The comparison is numeric, so "0042" matches a stored "42".
                if (Integer.parseInt(pcb.getSerialNumber()) == Integer.parseInt(serial)) {
                    selectedModule.setPCBA(pcb);
                    pcb.setAddress(selectedModule.getBaseAddress());
                    modulePartNumber.setText(pcb.getPartWithRevision());
                    break;
                }
            }
            // The remap runs after the binding so the PCBA table, refreshed next, shows the new
            // assignment.
            factoryInstrument.mapModulesToSubAssemblies();
            pcbaTable.finishPopulate();
            factoryInstrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
        });
    }

    /**
     * <pre>
     *  Model: List<Options>
     *  Serial: verified against SF
     * </pre>
     */
    private void createSensorGroup(Composite parent) {
        // The model list is fetched once from SalesforceManager when the group is built. The
        // serial field drives a sensor lookup on every edit, and the icon beside it shows whether
        // a record was found.
        sensorComp = new Group(parent, SWT.NONE);
        GridLayout sensorCompGL = new GridLayout();
        sensorCompGL.numColumns = 3;
        sensorCompGL.verticalSpacing = 1;
        sensorComp.setLayout(sensorCompGL);
        GridData sensorCompGD = new GridData(SWT.FILL, SWT.FILL, false, true);
        sensorComp.setLayoutData(sensorCompGD);
        sensorComp.setText("Sensor");

        Label sensorModelLabel = new Label(sensorComp, SWT.NONE);
        sensorModelLabel.setText("Model:");
        sensorModel = new Combo(sensorComp, SWT.DROP_DOWN | SWT.READ_ONLY);
        sensorModel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        sensorModel.setItems(SalesforceManager.getSensorModelListOptions());
        sensorModel.addSelectionListener(sensorModelListener);

        Label sensorSerialNumberLabel = new Label(sensorComp, SWT.NONE);
        sensorSerialNumberLabel.setText("Serial:");
        sensorSerialNumber = new Text(sensorComp, SWT.BORDER);
        GridData sensorSerialNumberGD = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        sensorSerialNumberGD.minimumWidth = 50;
        sensorSerialNumberGD.widthHint = 50;
        sensorSerialNumber.setLayoutData(sensorSerialNumberGD);

        // Every text change reaches updateSensor; fewer than four characters clears the sensor
        // instead of doing a lookup.
        sensorSerialNumber.addModifyListener(sensorSerialNumberListener);

        sensorImage = new Label(sensorComp, SWT.NONE);
        // Starts in the not-found state until updateSensorGroupDisplay runs for a module.
        sensorImage.setImage(ERROR_ICON);
    }

    /**
     * The group spans three columns; the ProductPCBATable inside it draws its rows from the
     * factory model and is refreshed through pcbaTable.finishPopulate.
     */
    private void createSubAssemblyDisplay(Composite parent) {

        subAssembliesGroup = new Group(parent, SWT.NONE);
        GridLayout subAssembliesGroupGL = new GridLayout();
        subAssembliesGroupGL.numColumns = 1;
        subAssembliesGroup.setLayout(subAssembliesGroupGL);
        GridData subAssembliesGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1);
        subAssembliesGroup.setLayoutData(subAssembliesGroupGD);
        subAssembliesGroup.setText(SUBASSEMBLIE_GROUP_LABEL);

        pcbaTable = new ProductPCBATable(subAssembliesGroup, this.factoryInstrument);
    }

    /**
     * Builds the logger details before the module configuration; populate only sets the page's
     * populating flag.
     */
    public void createTabContent(Composite parent) {

        createLoggerDetailsDisplay(parent);
        createModuleConfigurationDisplay(parent);
        populate();
    }

    /**
     * Only the event manager is torn down here; the widgets belong to the parent composite passed
     * to the constructor.
     */
    public void dispose() {
        eventManager.dispose();
    }

    /**
     * Loads the whole tab from the model: it refreshes the description, applies first-time
     * defaults, fills the part and firmware labels, refreshes the channel table and per-module
     * fields, reapplies correction channels, and finally refreshes the subassembly table.
     */
    public void finishPopulate() {
        this.sfDescription = this.factoryInstrument.getSFDescription();

        AbstractFEModule[] modules = factoryInstrument.getConfiguredModules();

        // Defaults apply only on a virgin page where the model is not dirty or no channel is
        // enabled, so edits that leave at least one channel enabled are kept. Example: three
        // modules on a clean virgin page get indices 1, 2 and 3, and all are enabled.
        if (factoryPage.isVirgin() && (factoryInstrument.isDirty() == false || factoryPage.isAtLeastOneChannelEnabled() == false))
        {
            //Enable all channels and number them in order.
            for (int i = 0; i < modules.length; i++) {
                modules[i].getChannel().setIndex(i + 1);
                modules[i].getChannel().setIsEnabled(true);
            }

            // The edited modules are written back before the channel dependencies are initialised,
            // since that initialisation works from the configured modules.
            factoryInstrument.setConfiguredModules(modules);
            //Set the default size of memory
            factoryInstrument.setMemoryPhysicalSize(2L);
            factoryInstrument.setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());

            this.factoryInstrument.initializeChannelDependencies();
        }

        // Assumes a non-null description; a null part number shows as an empty label.
        partLabel.setText(this.sfDescription.getPartNumber() == null ? "" : this.sfDescription.getPartNumber());

        // The table is refreshed before updateModuleProperties reads its selected module.
        channelTable.updateTable();

        // Developer firmware is shown in orange; the foreground is not set back anywhere in this
        // class.
        if (this.clientInstrument.isDeveloperVersion()) {
            firmwareTextBox.setForeground(Colours.ORANGE);
        }
        firmwareTextBox.setText(this.clientInstrument.getFirmwareVersion().toString());

        updateModuleProperties();
        updateCorrectionChannelAssignments();

        // Re-lays out after the label texts change so that the widened labels are not clipped.
        featureGroup.layout();
        settingsComp.layout();

        pcbaTable.finishPopulate();
    }

    /**
     * A change to factory preferences, such as the automatic correction-channel option, reruns the
     * assignment logic so the combos follow the new setting.
     */
    @Subscribe
    public void handleFactoryChange(FactoryPreferencesChangedEvent event) {
        updateCorrectionChannelAssignments();
    }

    /**
     * Read when the latency and read-time fields are created, to decide whether they are editable.
     */
    public boolean isDevelopr() {
        return RuntimeOptions.isDeveloper();
    }

    public boolean isLoggingEnabled() {
        return this.factoryPage.isLoggingEnabled();
    }

    public boolean isVirgin() {
        return this.factoryPage.isVirgin();
    }

    /**
     * Matches any os.name containing "Windows"; used only to size the module part label.
     */
    private boolean isWindows() {

        if (System.getProperty("os.name").contains("Windows")) {
            return true;
        }
        return false;
    }

    /**
     * Sets the page's populating flag directly; the widgets are filled later by finishPopulate.
     */
    public void populate() {
        factoryPage.populating = true;
    }

    /**
     * Maps the model's feature flags back onto the sampling combo, and corrects the period limit
     * where the flags and the limit disagree. A label missing from the combo gives indexOf -1,
     * which Combo.select ignores, so the selection made by setUpFeatureControls stays.
     */
    private void retreiveLoggerFeatures() {

        // The 10 s label is present only in the turbidity case, where it is the sole entry, so the
        // model is pinned to a period limit of 10000 with fast sampling off.
        if (samplingFeatureCombo.getText().equals(SLOW10_CHECK_LABEL)) {
            this.factoryInstrument.setUserPeriodLimit(10000);
            this.factoryInstrument.allowFastSampling(false);
        }
        else
        {
            // Without fast sampling the 1 s entry is shown, and a period limit below the 1 Hz
            // period is raised to it; a larger limit is left alone.
            if (!factoryInstrument.isFastSamplingAllowed()) {
                samplingFeatureCombo.select(samplingFeatureCombo.indexOf(SLOW1_CHECK_LABEL));
                if (factoryInstrument.getUserPeriodLimit() < SubSecondPeriod.ONE_HZ.getPeriod()) {
                    factoryInstrument.setUserPeriodLimit(SubSecondPeriod.ONE_HZ.getPeriod());
                }
            }
            else {

                // Wave is shown only when wave, tide and fast sampling are all allowed; tide alone
                // comes next, and then the exact 16 Hz and 2 Hz period limits.
                if (factoryInstrument.isWaveAllowed() && factoryInstrument.isTideAllowed() && factoryInstrument.isFastSamplingAllowed()) {
                    samplingFeatureCombo.select(samplingFeatureCombo.indexOf(WAVE_CHECK_LABEL));
                }
                else if (factoryInstrument.isTideAllowed()) {
                    samplingFeatureCombo.select(samplingFeatureCombo.indexOf(TIDE_CHECK_LABEL));
                }
                else if (factoryInstrument.getUserPeriodLimit() == SubSecondPeriod.SIXTEEN_HZ.getPeriod()) {
                    samplingFeatureCombo.select(samplingFeatureCombo.indexOf(FAST16_CHECK_LABEL));
                }
                else if (factoryInstrument.getUserPeriodLimit() == SubSecondPeriod.TWO_HZ.getPeriod()) {
                    samplingFeatureCombo.select(samplingFeatureCombo.indexOf(FAST2_CHECK_LABEL));
                }
                else {
                    // Fallback for fast sampling with no tide and a limit that is neither 16 Hz
                    // nor 2 Hz: select the first entry, set 1 Hz and turn fast sampling off, so
                    // the model matches the display.
                    samplingFeatureCombo.select(0);
                    factoryInstrument.setUserPeriodLimit(SubSecondPeriod.ONE_HZ.getPeriod());
                    factoryInstrument.allowFastSampling(false);
                }
            }
        }

        // When streaming is not possible the button is disabled and its checked state is left as
        // it was.
        if (realTimeFeatureButton.isEnabled()) {
            realTimeFeatureButton.setSelection(factoryInstrument.isSerialStreamingAllowed());
        }
    }

    /**
     * Marks the page as populating before the table reverts, the same flag populate() sets.
     */
    public void revert() {

        factoryPage.populating = true;

        channelTable.revertTable();
    }

    /**
     * Builds the sensor tooltip: model, the pressure rating only when it is finite (NaN and
     * infinities are skipped), and R1 to R4, each line ending in CRLF. A null sensor gives a
     * not-found message built from the current model and serial texts.
     */
    private String sensorSerialToolTip(SFSensor sensor) {

        StringBuffer sb = new StringBuffer();

        if (sensor != null) {
            sb.append("Model: ").append(sensor.getModel()).append("\r\n");

            if (Double.isFinite(sensor.getPressureRating())) {
                sb.append("Rating: ").append(sensor.getPressureRating()).append("\r\n");
            }
            sb.append("R1: ").append(sensor.getR1String()).append("\r\n");
            sb.append("R2: ").append(sensor.getR2String()).append("\r\n");
            sb.append("R3: ").append(sensor.getR3String()).append("\r\n");
            sb.append("R4: ").append(sensor.getR4String()).append("\r\n");
        }
        else {
            sb.append(String.format("There is no %s sensor with SN: %s in SF", sensorModel.getText(), sensorSerialNumber.getText()));
        }
        return sb.toString();
    }

    /**
     * Passes the message to the page, which owns the message area.
     */
    public void setMessage(String message) {
        factoryPage.setMessage(message);
    }

    /**
     * Rebuilds the sampling choices from the enabled channels, enables the realtime box by
     * capability, and then calls retreiveLoggerFeatures to select the entry matching the model's
     * flags.
     */
    public void setUpFeatureControls() {

        samplingFeatureCombo.removeAll();

        Boolean foundPres = false;
        Boolean hasTurb = false;

        // Any enabled turbidity channel ends the scan at once; an enabled pressure channel counts
        // only when it is not derived. Disabled modules are skipped.
        for (AbstractFEModule module : factoryInstrument.getConfiguredModules()) {

            if (module.getChannel().isEnabled()) {

                // The channel key must be present in L2ChannelMap, because the result is
                // dereferenced without a check.
                if (L2ChannelMap.getInstance().get(module.getChannel().getChannel().getKey()).isTurbidityChannel()) {
                    hasTurb = true;
                    break;
                }
                else if (L2ChannelMap.getInstance().get(module.getChannel().getChannel().getKey()).isPressureChannel()) {
                    if (!module.getChannel().getChannel().isDerived()) {
                        foundPres = true;
                    }
                }
            }
        }

        // Turbidity restricts the combo to the single 10 s entry, disables it and turns fast
        // sampling off in the model.
        if (hasTurb) {

            this.samplingFeatureCombo.add(SLOW10_CHECK_LABEL);
            this.samplingFeatureCombo.select(0);
            this.samplingFeatureCombo.setEnabled(false);
            this.factoryInstrument.allowFastSampling(false);
        }
        else {
            // Otherwise the 1 s and 2 Hz entries come first, then 16 Hz. Example: a tide-capable
            // model with a non-derived pressure channel that is not wave-capable ends with 1 s, 2
            // Hz, 16 Hz and tide.
            this.samplingFeatureCombo.add(SLOW1_CHECK_LABEL);
            this.samplingFeatureCombo.add(FAST2_CHECK_LABEL);
            this.samplingFeatureCombo.select(0);
            this.samplingFeatureCombo.setEnabled(true);
            this.samplingFeatureCombo.add(FAST16_CHECK_LABEL);
            if (foundPres) {

                if (this.factoryInstrument.isCapableTide()) {
                    this.samplingFeatureCombo.add(TIDE_CHECK_LABEL);
                }
                if (this.factoryInstrument.isCapableWave()) {
                    this.samplingFeatureCombo.add(WAVE_CHECK_LABEL);
                }
            }
        }

        // This must be set before retreiveLoggerFeatures, which copies the streaming flag into the
        // box only while it is enabled.
        this.realTimeFeatureButton.setEnabled(factoryInstrument.isCapableSerialStreaming());

        retreiveLoggerFeatures();
    }

    /**
     * Derives the model and its display name from the enabled channels and the feature selection,
     * stores the model, and then adjusts correction channels and read times to match.
     */
    public void setupRTName() {

        AbstractFEModule[] modules = factoryInstrument.getConfiguredModules();
        Integer numberOfEnabledModules = 0;
        StringBuilder sb = new StringBuilder();
        Integer numberOfChannelsOnTString = 0;

        for (AbstractFEModule module : modules) {

            // Counts only enabled modules that are not LOGGER_DERIVED and whose status is not
            // concealed; their marketing keys are joined with ".".
            if (module.getChannel().isEnabled() && !module.getType().equals(ModuleType.LOGGER_DERIVED) && !module.getChannel().isStatusConcealed()) {

                numberOfEnabledModules++;
                if (sb.length() > 0) {
                    sb.append(".");
                }
                sb.append(module.getChannel().getChannel().getMarketingKey());
            }
        }

        if (numberOfChannelsOnTString != 0) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            sb.append(L2ChannelKeyEnum.TEMPERATURE_STRING.getMarketingKey() + numberOfChannelsOnTString);
        }
        // The 16 Hz, tide and wave labels are appended directly after the keys with no separator;
        // the slow and 2 Hz entries add nothing. Example: keys k1 and k2 with tide selected give
        // "k1.k2" followed by the tide label.
        if (samplingFeatureCombo.getText().equals(FAST16_CHECK_LABEL)) {
            sb.append(FAST16_CHECK_LABEL);
        }
        else if (samplingFeatureCombo.getText().equals(TIDE_CHECK_LABEL)) {
            sb.append(TIDE_CHECK_LABEL);
        }
        else if (samplingFeatureCombo.getText().equals(WAVE_CHECK_LABEL)) {
            sb.append(WAVE_CHECK_LABEL);
        }

        Model model;

        // A checked realtime box always gives the CODA model; otherwise exactly two counted
        // modules give DUET and any other count gives SOLO.
        if (realTimeFeatureButton.getSelection()) {
            model = Model.RBRCODA;
        }
        else {
            model = (numberOfEnabledModules == 2) ? Model.RBRDUET : Model.RBRSOLO;
        }
        loggerModelLabel.setText(model.getUnicodeName() + " " + sb.toString());
        // The model must be set before updateLatencyAndReadTimes, which chooses its read times by
        // switching on getModel().
        factoryInstrument.setModel(model);
        factoryPage.checkDirtyStatus();
        modelComp.layout();

        updateCorrectionChannelAssignments();
        updateLatencyAndReadTimes();
    }

    /**
     * Keeps each module's correction-channel addresses consistent with the enabled channels. With
     * the automatic preference on, the model recomputes them; otherwise any address that points to
     * a disabled module is cleared.
     */
    private void updateCorrectionChannelAssignments() {

        // Automatic mode: the model chooses the dependencies, the combos are refreshed for
        // display, and the flag is set so a later switch to manual mode re-enables them.
        if (RBRPreferences.isFactoryRuskinChoosesCorrectionChannelsEnabled()) {
            this.factoryInstrument.initializeChannelDependencies();
            updateCorrectionChannelCombo();
            wasRuskinChoosingCorrectionChannels = true;
            return;
        }

        AbstractFEModule[] modules = this.factoryInstrument.getConfiguredModules();

        for (int i = 0; i < modules.length; i++) {

            AbstractFEModule selectedModule = modules[i];

            int[] correctionChannelAddresses = selectedModule.getChannel().getCorrectionChannelAddress();
            // For each address slot, the other modules are scanned. A match with an enabled module
            // stops the scan and keeps the address, a match with a disabled module sets the slot
            // to -1, and an address matching no module is left as it is. Example: a slot holding 5
            // becomes -1 when the module at address 5 is disabled.
            for (int z = 0; z < correctionChannelAddresses.length; z++) {

                for (int j = 0; j < modules.length; j++) {
                    if (i == j) {
                        continue;
                    }

                    if (modules[j].getAddress() == correctionChannelAddresses[z]) {
                        if (modules[j].getChannel().isEnabled()) {
                            break;
                        }
                        else {
                            correctionChannelAddresses[z] = -1;
                        }
                    }
                }
            }
            // The edited array is written back to the channel whether or not any slot changed.
            selectedModule.getChannel().setCorrectionChannelAddress(correctionChannelAddresses);
        }

        // Runs only on the first manual pass after automatic mode; each combo is enabled when it
        // has more than one entry.
        if (wasRuskinChoosingCorrectionChannels) {
            correctionChannelType.setEnabled(correctionChannelType.getItemCount() > 1);
            correctionChannel.setEnabled(correctionChannel.getItemCount() > 1);
        }
        wasRuskinChoosingCorrectionChannels = false;
    }

    /**
     * Fills the module combo for the selected module and the selected correction type. The
     * correction type's selection index is also used as an index into the channel's address array,
     * so that array needs an entry for each type position.
     */
    private void updateCorrectionChannelCombo() {

        AbstractFEModule selectedModule = channelTable.getSelectedModule();

        Map<String, int[]> map = this.factoryInstrument.getDepenancyOptions(selectedModule.getChannel().getChannel().getKey());

        correctionChannel.removeAll();

        // Channels that need no assignment get one disabled entry: "none" when they have no
        // addresses, otherwise the stored address for the selected type.
        if (selectedModule.getChannel().requiresCorrectionChannelAddressAssignment() == false) {
            int[] addresses = selectedModule.getChannel().getCorrectionChannelAddress();

            correctionChannel.add(addresses.length == 0 ? "none" : Integer.toString(addresses[correctionChannelType.getSelectionIndex()]));
            correctionChannel.select(0);
            correctionChannel.setEnabled(false);
            correctionChannelType.setEnabled(correctionChannelType.getItemCount() > 1);
            return;
        }

        // Index 0 is always "none", so selecting it never parses as an address in
        // CorrectionChannelListener.
        correctionChannel.add("none");

        if (map.isEmpty() == false) {

            // Options are keyed by the type combo's text; a type missing from the map adds
            // nothing. Example: a map with typeA mapped to [2, 4] and typeA selected gives "none",
            // "2", "4".
            int[] orDefault = map.getOrDefault(correctionChannelType.getText(), new int[0]);

            for (int option : orDefault) {
                correctionChannel.add(Integer.toString(option));
            }
        }

        // With only "none" available the combo is locked on it.
        if (correctionChannel.getItemCount() == 1) {
            correctionChannel.setEnabled(false);
            correctionChannel.select(0);
        }
        else {
            // A stored address of 1 or more selects the matching entry if it is offered; 0 or -1
            // falls back to "none".
            int address = selectedModule.getChannel().getCorrectionChannelAddress()[correctionChannelType.getSelectionIndex()];
            if (address >= 1) {
                for (String item : correctionChannel.getItems()) {
                    if (item.equals(Integer.toString(address))) {
                        correctionChannel.setText(item);
                        break;
                    }
                }
            }
            else {
                correctionChannel.select(0);
            }
        }

        correctionChannelType.setEnabled(correctionChannelType.getItemCount() > 1);
        // The module combo stays disabled while the automatic preference is on, even when several
        // options exist.
        correctionChannel.setEnabled(correctionChannel.getItemCount() > 1 && !RBRPreferences.isFactoryRuskinChoosesCorrectionChannelsEnabled());
    }

    /**
     * Sets a fixed read time on channels with either of two specific keys: 260 for SOLO and 300
     * for DUET. Other models, and all other channels, are left unchanged.
     */
    private void updateLatencyAndReadTimes() {

        AbstractFEModule[] modules = factoryInstrument.getConfiguredModules();

        switch (factoryInstrument.getModel()) {
        case RBRSOLO:

            for (AbstractFEModule module : modules) {
                if (module.getChannel().getChannel().equals(L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260) || module.getChannel().getChannel().equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_DUET)) {
                    module.getChannel().setReadTime(260);
                }
            }
            break;
        case RBRDUET:

            for (AbstractFEModule module : modules) {
                if (module.getChannel().getChannel().equals(L2ChannelKeyEnum.TEMPERATURE_SL2_SL3_TD_L50_R260) || module.getChannel().getChannel().equals(L2ChannelKeyEnum.PRESSURE_CORRECTED2_DUET)) {
                    module.getChannel().setReadTime(300);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Decides the logger's model and name. A description with a configuration keeps the model and
     * shows the marketing name. Without a configuration, ODO and ALTI firmware get a fixed model
     * and other firmware derives one through setupRTName.
     */
    public void updateLoggerType() {
        // When a configuration exists only the label, dirty check and layout are refreshed; the
        // model is not touched.
        if (this.sfDescription != null && this.sfDescription.getConfiguration() != null) {

            if (this.factoryInstrument.getMarketingName() != null) {
                loggerModelLabel.setText(this.factoryInstrument.getMarketingName());
            }
            factoryPage.checkDirtyStatus();
            modelComp.layout();
            return;
        }
        // A null description skips straight to the firmware switch at the end.
        if (this.sfDescription != null) {

            if (this.sfDescription.getConfiguration() == null) {
                // Only ODO and ALTI firmware reach the lines below this switch; any other type
                // derives the model from its channels and returns.
                switch (factoryInstrument.getFirmwareType()) {
                case SENSOR_ODO:
                    factoryInstrument.setModel(Model.RBRCODA);
                    break;
                case SENSOR_ALTI:
                    factoryInstrument.setModel(Model.RBRALTI);
                    break;
                default:
                    setupRTName();
                    return;
                }
                // For these fixed models the body type is set to a constant, and the correction
                // channels are recomputed for the new model.
                this.sfDescription.setBodyType("Titanium");
                updateCorrectionChannelAssignments();
            }
            // The model's name is copied to both the label and the description's marketing name,
            // and the generation comes from the firmware vintage.
            loggerModelLabel.setText(this.factoryInstrument.getModel().getName());
            this.sfDescription.setMarketingName(this.factoryInstrument.getModel().getName());
            this.sfDescription.setGeneration(this.factoryInstrument.getFirmwareType().getVintage(null));
        }

        // Also reached when the description is null. Fixed-model firmware only rechecks dirty
        // status and layout; every other type rebuilds the name.
        switch (factoryInstrument.getFirmwareType()) {
        case SENSOR_ODO:
        case SENSOR_ALTI:
            factoryPage.checkDirtyStatus();
            modelComp.layout();
            break;
        default:
            setupRTName();
            break;
        }
    }

    /**
     * Refreshes every per-module widget from the selected module. Listeners are detached while the
     * values are written, so setText, setItems and select calls are not treated as user edits and
     * written back into the module; they are reattached at the end.
     */
    public void updateModuleProperties() {

        // Rebuilds the feature combo first, since the enabled channels may have changed since the
        // last refresh.
        this.setUpFeatureControls();

        // Besides the modify events, setText on these fields also passes through the verify
        // filter, so both listener kinds are removed.
        latency.removeModifyListener(latencyAndReadTimeListener);
        latency.removeVerifyListener(latencyAndReadTimeListener);
        readTime.removeModifyListener(latencyAndReadTimeListener);
        readTime.removeVerifyListener(latencyAndReadTimeListener);
        sensor.removeSelectionListener(sensorTypeListener);
        correctionChannelType.removeSelectionListener(correctionChannelTypeListener);
        correctionChannel.removeSelectionListener(correctionChannelListener);

        AbstractFEModule selectedModule = channelTable.getSelectedModule();

        moduleType.setText(selectedModule.getType().getTypeString());
        moduleAddress.setText(String.valueOf(selectedModule.getAddress()));
        moduleRevision.setText(String.valueOf(selectedModule.getHardwareVersion()));
        moduleFirmware.setText(selectedModule.getFirmwareVersionString());
        moduleFirmware.setForeground(selectedModule.isDeveloperVersion() ? Colours.ORANGE : Colours.BLACK);

        // Keeps the bound subassembly's firmware field in step with what the module reports.
        if (selectedModule.getPCBA() != null ) {
            selectedModule.getPCBA().setFirmwareVersion(selectedModule.getFirmwareVersionString());
        }

        int svnRev = selectedModule.getSVNRev();
        svn.setText(Integer.toString(svnRev));

        // When the module has no part number, it is taken from the description channel whose card
        // address matches, split at "rev": "P123rev4" gives part "P123" and revision "4". Text
        // without "rev" sets only the part.
        if (selectedModule.getPartNumber() == null && this.sfDescription != null) {
            for (SFChannel channel : this.sfDescription.getChannels()) {

                if (channel.getCardAddress() == selectedModule.getAddress()) {
                    if (channel.getPartNumber() != null) {

                        String[] params = channel.getPartNumber().split("rev");
                        selectedModule.setPartNumber(params[0]);
                        if (params.length > 1) {
                            selectedModule.setPartNumberRevision(params[1]);
                        }
                    }
                    break;
                }
            }
        }

        // Rebuilds the "rev" form for display; an empty or null revision shows the bare part.
        if (selectedModule.getPartNumber() != null) {
            String part = selectedModule.getPartNumber();

            if (selectedModule.getPartNumberRevision() != null && selectedModule.getPartNumberRevision().length() > 0) {
                part = part + "rev" + selectedModule.getPartNumberRevision();
            }

            modulePartNumber.setText(part);
        }
        else {
            modulePartNumber.setText("");
        }

        moduleSerialNumber.setText(selectedModule.getSerialNumber());

        key.setText(selectedModule.getChannel().getChannel().getKey());

        calibrationEquation.setText(selectedModule.getChannel().getChannel().getCalibrationEquation());

        // Writing these while the verify listener is detached keeps the filter from rejecting the
        // programmatic text.
        latency.setText(Integer.toString(selectedModule.getChannel().getLatency()));
        readTime.setText(Integer.toString(selectedModule.getChannel().getReadTime()));

        channelComp.setToolTipText(null);
        readTime.setEnabled(true);

        // Options depend on the channel's sensor type; the combo is enabled only when there is
        // more than one choice. If the stored option is not in the list, indexOf returns -1 and
        // select ignores it.
        L2SensorProperty.SensorType sensorType = selectedModule.getChannel().getSensorProperty().getSensorType();
        sensor.setItems(SalesforceManager.getSensorOptions(sensorType));
        sensor.setEnabled(sensor.getItemCount() > 1);

        if (sensor.isEnabled()) {
            sensor.select(sensor.isEnabled() ? sensor.indexOf(selectedModule.getChannel().getSensorProperty().getOption()) : 0);
        }

        // The ranging label is chosen only by key prefix: keys starting with "turb" or "fluo" show
        // AUTOMATIC, and all others show NON_SWITCHING.
        if (selectedModule.getChannel().getChannel().getKey().startsWith("turb") || selectedModule.getChannel().getChannel().getKey().startsWith("fluo")) {
            ranging.setText(L2RangingInformation.RangingMode.AUTOMATIC.getName());
        }
        else {
            ranging.setText(L2RangingInformation.RangingMode.NON_SWITCHING.getName());
        }

        // Correction types come from the channel definition for the key; setItems replaces the
        // previous module's items.
        correctionChannelType.removeAll();

        String[] dependancies = Channel.get(selectedModule.getChannel().getChannel().getKey()).getDependancyTypes();

        correctionChannelType.setItems(dependancies);

        // A channel with no dependency types gets a disabled "none" placeholder in both combos.
        if (correctionChannelType.getItemCount() == 0) {

            correctionChannelType.add("none");
            correctionChannel.add("none");
            correctionChannelType.select(0);
            correctionChannel.select(0);

            correctionChannel.setEnabled(false);
            correctionChannelType.setEnabled(false);
        }
        // The first type is selected before the module combo is rebuilt, because
        // updateCorrectionChannelCombo reads the type's selection index and text.
        correctionChannelType.select(0);
        updateCorrectionChannelCombo();

        // This runs while the sensor serial listener is detached inside the call, so showing the
        // stored serial does not start a lookup.
        updateSensorSerialNumberDisplay(selectedModule);

        // Layout cascades from the details group up to the tab's parent so that resized labels get
        // their space.
        moduleDetailsComposite.layout();
        channelComp.layout();
        instrumentTabComp.layout();
        instrumentTabComp.getParent().layout();
        // Runs with the listeners still detached; it may rename and re-model the logger from the
        // refreshed features.
        updateLoggerType();

        // Reattached only after every programmatic write above, so from here on edits reach the
        // selected module again.
        latency.addModifyListener(latencyAndReadTimeListener);
        latency.addVerifyListener(latencyAndReadTimeListener);
        readTime.addModifyListener(latencyAndReadTimeListener);
        readTime.addVerifyListener(latencyAndReadTimeListener);
        sensor.addSelectionListener(sensorTypeListener);
        correctionChannelType.addSelectionListener(correctionChannelTypeListener);
        correctionChannel.addSelectionListener(correctionChannelListener);

    }

    /**
     * Looks up the sensor for the current model and serial and stores the result (or null) on the
     * selected module, then refreshes the icon and tooltip.
     */
    private void updateSensor() {

        AbstractFEModule selectedModule = channelTable.getSelectedModule();

        // Under four characters no lookup is made and the sensor is cleared.
        if (sensorSerialNumber.getText().length() < 4) {
            selectedModule.setSensor(null);

            updateSensorGroupDisplay(selectedModule);

            return;
        }

        SFSensor sensor = null;

        // A SalesforceException is logged and the sensor stays null, so a failed lookup looks the
        // same as an unknown serial: the error icon and the not-found tooltip.
        try {
            sensor = SalesforceManager.retrieveSensor(sensorSerialNumber.getText(), sensorModel.getText());
        } catch (SalesforceException e) {
            LOG.error(e.getMessage());
        }
        selectedModule.setSensor(sensor);

        updateSensorGroupDisplay(selectedModule);
    }

    /**
     * The icon and both tooltips follow the module's sensor, and a dirty check follows because the
     * sensor assignment may have changed.
     */
    private void updateSensorGroupDisplay(AbstractFEModule selectedModule) {
        this.sensorSerialNumber.setToolTipText(sensorSerialToolTip(selectedModule.getSensor()));
        this.sensorImage.setToolTipText(sensorSerialNumber.getToolTipText());
        this.sensorSerialNumber.setToolTipText(sensorSerialToolTip(selectedModule.getSensor()));
        this.sensorImage.setImage(selectedModule.getSensor() == null ? ERROR_ICON : GOOD_ICON);
        this.sensorImage.setToolTipText(sensorSerialNumber.getToolTipText());
        factoryPage.checkDirtyStatus();
    }

    /**
     * Shows the selected module's sensor, taking it from the matching description channel if the
     * module has none yet.
     */
    private void updateSensorSerialNumberDisplay(AbstractFEModule selectedModule) {
        // Detached so that setting the serial text below does not call updateSensor and replace
        // the sensor being shown.
        this.sensorSerialNumber.removeModifyListener(sensorSerialNumberListener);

        // Fallback by card address: the first description channel at the module's address supplies
        // the sensor, which may itself be null.
        if (selectedModule.getSensor() == null && this.sfDescription != null) {
            for (SFChannel channel : this.sfDescription.getChannels()) {

                if (channel.getCardAddress() == selectedModule.getAddress()) {
                    selectedModule.setSensor(channel.getSensor());
                    break;
                }
            }
        }

        // With no sensor the first model entry is selected; a model missing from the list gives
        // index -1, which select ignores.
        this.sensorModel.select(selectedModule.getSensor() == null ? 0 : this.sensorModel.indexOf(selectedModule.getSensor().getModel()));
        this.sensorSerialNumber.setText(selectedModule.getSensor() == null ? "" : selectedModule.getSensor().getSerialNumber());
        this.sensorSerialNumber.addModifyListener(sensorSerialNumberListener);

        updateSensorGroupDisplay(selectedModule);
    }

    public void updateTableControls() {
        channelTable.updateControls();
    }

    /**
     * Copies the chosen sensor option text into the selected channel's sensor property.
     */
    private class SensorTypeListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            AbstractFEModule selectedModule = channelTable.getSelectedModule();
            selectedModule.getChannel().getSensorProperty().setOption(sensor.getText());

            factoryPage.checkDirtyStatus();
        }

    }

    /**
     * Every keystroke in the sensor serial field reruns the lookup for the current text.
     */
    private class SensorSerialNumberListener implements ModifyListener {

        @Override
        public void modifyText(ModifyEvent event) {

            updateSensor();
        }
    }

    /**
     * Changing the model reruns the lookup with the serial already typed.
     */
    private class SensorModelListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            updateSensor();
        }
    }

    /**
     * The modify side writes the parsed value of whichever field changed into the selected
     * channel; the verify side limits typing to digits and deletions.
     */
    private class LatencyAndReadTimeListener implements ModifyListener, VerifyListener {

        @Override
        public void modifyText(ModifyEvent event) {
            // Fields are told apart by identity, and the dirty check runs for either field.
            if (event.widget.equals(latency)) {
                AbstractFEModule selectedModule = channelTable.getSelectedModule();

                selectedModule.getChannel().setLatency(Integer.parseInt(latency.getText()));
            }
            else if (event.widget.equals(readTime)) {
                AbstractFEModule selectedModule = channelTable.getSelectedModule();

                selectedModule.getChannel().setReadTime(Integer.parseInt(readTime.getText()));
            }
            factoryPage.checkDirtyStatus();
        }

        @Override
        public void verifyText(VerifyEvent event) {

            ((Text) event.widget).removeModifyListener(this);
            //reject by default, accept digits, backspace and delete only
            event.doit = false;
            // Only single typed characters pass: digits, backspace and delete. Any other
            // character, including '-' and '.', is refused, and so is a paste, whose character is
            // 0.
            char newchar = event.character;
            if (Character.isDigit(newchar)) {
                event.doit = true;
            }
            if (newchar == SWT.BS) {
                event.doit = true;
            }
            if (newchar == SWT.BS || newchar == SWT.DEL) {
                event.doit = true;
            }
            if (newchar == '.') {
                event.doit = false;
            }
            ((Text) event.widget).addModifyListener(this);

        }
    }

    /**
     * Turns the sampling combo choice into model flags and a period limit, copies the realtime box
     * into serial streaming, and then rebuilds the logger type.
     */
    private class FeatureListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {

            // Fast sampling is switched on first and switched off again only in the 1 Hz branch.
            factoryInstrument.allowFastSampling(true);

            if (samplingFeatureCombo.getText().equals(TIDE_CHECK_LABEL)) {
                factoryInstrument.allowTide(true);
                factoryInstrument.allowFastTide(true);
                factoryInstrument.allowWave(false);
                factoryInstrument.allowFastWave(false);
                factoryInstrument.setUserPeriodLimit(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
            }
            else if (samplingFeatureCombo.getText().equals(WAVE_CHECK_LABEL)) {
                factoryInstrument.allowWave(true);
                factoryInstrument.allowFastWave(true);
                factoryInstrument.allowTide(true);
                factoryInstrument.allowFastTide(true);
                factoryInstrument.setUserPeriodLimit(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
            }
            else if (samplingFeatureCombo.getText().equals(FAST16_CHECK_LABEL)) {
                factoryInstrument.allowWave(false);
                factoryInstrument.allowFastWave(false);
                factoryInstrument.allowTide(false);
                factoryInstrument.allowFastTide(false);
                factoryInstrument.setUserPeriodLimit(SubSecondPeriod.SIXTEEN_HZ.getPeriod());
            }
            else if (samplingFeatureCombo.getText().equals(FAST2_CHECK_LABEL)) {
                factoryInstrument.allowWave(false);
                factoryInstrument.allowFastWave(false);
                factoryInstrument.allowTide(false);
                factoryInstrument.allowFastTide(false);
                factoryInstrument.setUserPeriodLimit(SubSecondPeriod.TWO_HZ.getPeriod());
            }
            else //1Hz.
            {
                // Any text other than the 16 Hz, 2 Hz, tide and wave labels lands here, including
                // both slow entries.
                factoryInstrument.allowFastSampling(false);
                factoryInstrument.setUserPeriodLimit(SubSecondPeriod.ONE_HZ.getPeriod());
            }

            // Serial streaming follows the check box only on capable models, and USB streaming is
            // switched off whenever the model supports it.
            if (factoryInstrument.isCapableSerialStreaming()) {
                factoryInstrument.allowSerialStreaming(realTimeFeatureButton.getSelection());
            }

            if (factoryInstrument.isCapableUSBStreaming()) {
                factoryInstrument.allowUSBStreaming(false);
            }

            factoryPage.checkDirtyStatus();
            // Runs after the flags are set, so the derived name and model reflect the new
            // selection.
            updateLoggerType();
        }
    }

    /**
     * Changing the correction type rebuilds the module combo with that type's options and the
     * address stored for it.
     */
    private class CorrectionChannelTypeListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {

            updateCorrectionChannelCombo();
        }
    }

    /**
     * Writes the chosen address into the slot of the selected correction type. Example: type index
     * 1 with "4" chosen sets address[1] to 4.
     */
    private class CorrectionChannelListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {

            AbstractFEModule selectedModule = channelTable.getSelectedModule();

            int[] correctionChannelAddresses = selectedModule.getChannel().getCorrectionChannelAddress();

            int selection = -1;
            try {
                selection = Integer.parseInt(correctionChannel.getText());
                correctionChannelAddresses[correctionChannelType.getSelectionIndex()] = selection;
            } catch (NumberFormatException e1) {
                //unable to parse. SO nothing gets assigned. Old value is retained.
            }
            // The array is written back even when parsing failed, so the channel keeps its
            // existing values.
            selectedModule.getChannel().setCorrectionChannelAddress(correctionChannelAddresses);

            factoryPage.checkDirtyStatus();
        }
    }
}
