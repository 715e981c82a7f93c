/*
 * Builds and refreshes the instrument editor's configuration form for a Solo2ClientModel. The form
 * covers sampling mode and its controls, power source and consumption, serial and realtime
 * options, and voltage and ranging channel parameters. In factory runtime mode, for instruments
 * that are not simulated, it also adds calibration, download, bleaching and shipment tools.
 * createFormContent lays out a banner, three columns and the lower sections, then calls populate,
 * which copies instrument values into the widgets and detaches listeners while items are rebuilt.
 * Listeners write user choices straight back to the instrument model and then usually call update
 * or populate. update reads memory, download and state figures while notifications are suppressed,
 * then changes widgets through Display.asyncExec; the page registers for the instrument's property
 * changes in the constructor, removes itself in dispose, and every property change runs update.
 */
package com.jalrivio.ruskin.ui.pages.solo3.coda;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.configuration.json.JSONFileSaveDialog;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rcp.util.LedImages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.SamplingModeLabel;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.dialogs.AppendDownloadDialog;
import com.jalrivio.ruskin.ui.dialogs.FirmwareUpdateDialog;
import com.jalrivio.ruskin.ui.dialogs.factory.OpticalChannelSelectionDialog;
import com.jalrivio.ruskin.ui.instrument.factory.listeners.ValidateCalibrationListener;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.model.QuadranteClientModel;
import com.jalrivio.ruskin.ui.model.tridente.OpticalClientModel;
import com.jalrivio.ruskin.ui.pages.logger3.AggregateSamplingComposite;
import com.jalrivio.ruskin.ui.pages.logger3.AverageSamplingComposite;
import com.jalrivio.ruskin.ui.pages.logger3.BurstSamplingComposite;
import com.jalrivio.ruskin.ui.pages.logger3.ContinuousSamplingComposite;
import com.jalrivio.ruskin.ui.pages.logger3.TideSamplingComposite;
import com.jalrivio.ruskin.ui.pages.logger3.WaveSamplingComposite;
import com.jalrivio.ruskin.ui.pages.solo3.factory.listeners.GainOffsetCalibrationListener;
import com.jalrivio.ruskin.ui.sensors.Sen3EnableListener;
import com.jalrivio.ruskin.ui.sensors.SensorClientModel;
import com.jalrivio.ruskin.ui.solo2.Solo2ClientModel;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCanvas;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * The configuration page of the instrument editor.
 */
public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener {

    private static final String UPDATE_BUTTON_LABEL = Messages.InformationPage_UPDATE_BUTTON_LABEL;
    private static final String UPDATE_FW_BUTTON_TOOLTIP = Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP;

    private static final String BLEACHING_STATUS_ERROR = Messages.ConfigurationPage_BLEACHING_STATUS_ERROR_LABEL;

    /**
     * Format templates filled with String.format: the title takes the label of the feature that is
     * already on, and the description takes that feature and then the one the user tried to turn
     * on. ConfigurationPage's shipment and bleaching listeners use them with the two features in
     * opposite order.
     */
    public static final String RESTRICTING_CONFLICTED_OPERATION_TITLE = "%s is enabled";
    public static final String RESTRICTING_CONFLICTED_OPERATION_DESCRIPTION = "Disable %s before enabling the %s.";
    private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);

    private static final String CONFIGURE_FOR_LOGGER_CONNECTION_LABEL = Messages.Solo2RTInformationPage_CONFIGURE_FOR_LOGGER_CONNECTION_LABEL;
    private static final String CONFIGURE_FOR_GEN3_LOGGER_CONNECTION_LABEL = Messages.Solo2RTInformationPage_CONFIGURE_FOR_GEN3_LOGGER_CONNECTION_LABEL;
    private static final String CONFIGURE_FOR_GEN4_LOGGER_CONNECTION_LABEL = Messages.Solo2RTInformationPage_CONFIGURE_FOR_GEN4_LOGGER_CONNECTION_LABEL;
    private static final String CONFIGURE_FOR_LOGGER_CONNECTION_TOOLTIP = Messages.Solo2RTInformationPage_CONFIGURE_FOR_LOGGER_CONNECTION_TOOLTIP;
    private static final String CONFIGURE_FOR_GEN4_LOGGER_CONNECTION_TOOLTIP = Messages.Solo2RTInformationPage_CONFIGURE_FOR_GEN4_LOGGER_CONNECTION_TOOLTIP;
    private static final String SERIAL_OPTION_LABEL = Messages.ConfigurationPage_SERIAL_OPTION_LABEL;
    private static final String REVERT_SETTINGS = Messages.InstrumentSchedulePage_REVERT_SETTINGS;
    private static final String REALTIME_OPTION_LABEL = Messages.ConfigurationPage_REALTIME_OPTION_LABEL;
    private static final String NONE_OPTION_LABEL = Messages.L2GatingConfigurationTabePage_NO_GATING_BUTTON_LABEL;
    private static final String SERIAL_REALTIME_OPTION_LABEL = Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL;
    private static final String SAMPLING_GROUP_LABEL = Messages.ConfigurationPage_SAMPLING_GROUP_LABEL;
    private static final String MODE_LABEL = Messages.ConfigurationPage_MODE_LABEL;
    private static final String UPDATE_INSTRUMENT_LABEL = Messages.ConfigurationPage_CODA_UPDATE_LABEL;
    private static final String DOWNLOAD_LABEL = Messages.InstrumentDownloadPage_DOWNLOAD;
    private static final String CANCEL_DOWNLOAD_LABEL = Messages.ConfigurationPage_CANCEL_DOWNLOAD_LABEL;
    private static final String START_LOGGING = Messages.InstrumentSchedulePage_START_LOGGING;
    private static final String STOP_LOGGING = Messages.InstrumentSchedulePage_STOP_LOGGING;
    private static final String SAMPLES_LABEL = Messages.ConfigurationPage_SAMPLES_LABEL;
    private static final String CONFIGURATION_FOR_SHIPPING_LABEL = Messages.ConfigurationPage_CONFIGURATION_FOR_SHIPPING_LABEL;
    private static final String DOWNLOAD_REMAINING_LABEL = Messages.ConfigurationPage_DOWNLOAD_REMAINING_LABEL;
    private static final String DOWNLOAD_ACCUMULATING_LABEL = Messages.ConfigurationPage_DOWNLOAD_ACCUMULATING_LABEL;
    private static final String STORAGE_DISABLED_LABEL = Messages.ConfigurationPage_STORAGE_DISABLED_LABEL;
    private static final String MEMORY_USED_LABEL = Messages.ConfigurationPage_MEMORY_USED_LABEL;
    private static final String RANGING_SENSOR_COMBO_LABEL = Messages.L2AdvancedConfigurationTab_RANGING_SENSOR_COMBO_LABEL;
    private static final String RANGING_SENSOR_GAIN_COMBO_LABEL = Messages.L2AdvancedConfigurationTab_RANGING_SENSOR_GAIN_COMBO_LABEL;
    private static final String RANGING_GROUP_LABEL = Messages.ConfigurationPage_RANGING_PARAMETER_GROUP_LABEL;
    private static final String REALTIME_FORMAT_LABEL = Messages.ConfigurationPage_REALTIME_FORMAT_LABEL;
    private static final String SENSOR_PARAMETER_GROUP_LABEL = Messages.ConfigurationPage_VOLTAGE_PARAMETER_GROUP_LABEL;
    private static final String SENSOR_PARAMETER_CHANNEL_LABEL = Messages.ConfigurationPage_VOLTAGE_CHANNEL_LABEL;
    private static final String SENSOR_PARAMETER_LATENCY_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_LATENCY_LABEL;
    private static final String SENSOR_PARAMETER_CURRENT_DRAW_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_CURRENT_DRAW_LABEL;
    private static final String STORE_TEMPLATE_LABEL = Messages.ConfigurationPage_STORE_TEMPLATE_LABEL;
    private static final String BLEACHING_LABEL = Messages.ConfigurationPage_BLEACHING_LABEL;
    private static final String VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL = Messages.ConfigurationPage_VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL;
    private static final String VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL = Messages.ConfigurationPage_VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL;

    /**
     * Used only as a feature name in those two conflict messages, as one of the values passed for
     * %s.
     */
    public static final String STREAMING = "Streaming";

    /**
     * Reads the instrument state once so the status paint listener has a value before the first
     * update; a read failure falls back to L2State.UNKNOWN instead of failing construction. The
     * page registers for the instrument's property changes here and unregisters in dispose, so an
     * undisposed page keeps receiving updates.
     */
    public ConfigurationPage(FormEditor editor, String id, String title, Solo2ClientModel instrument) {
        super(editor, id, title, instrument);
        try {
            this.state = instrument.getInstrumentState();
        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
            this.state = L2State.UNKNOWN;
        }
        instrument.addPropertyChangeListener(this);
    }

    /**
     * Stops a running download if there is one and restores the button to its download label; the
     * label and layout are reset even when stopping throws, since the exception is only logged.
     */
    private void cancelDownloadSelected() {
        try {
            LOG.info("Cancel download pressed");
            if (instrument.isDownloading()) {
                instrument.stopDownload();
            }
        } catch (RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
        }
        factoryDownloadButton.setText(DOWNLOAD_LABEL);
        buttonComposite.layout();
    }

    /**
     * Built only for instruments whose firmware type reports isCodaTODO, so bleachingGroup,
     * bleachingButton and bleachingStatusLabel stay null otherwise, which enableBleachingButton
     * guards against. The button starts enabled only when the instrument is neither enabled nor
     * currently streaming, and validateBleaching then reads the hardware state to set the LED and
     * button text.
     */
    private void createBleachingSection(Composite parentComposite) {
        if (instrument.getFirmwareType().isCodaTODO()) {
            bleachingGroup = RBRGroup.getColumned(parentComposite, BLEACHING_LABEL, 2);

            bleachingButton = RBRButton.getPush(bleachingGroup, true, Messages.ConfigurationPage_BLEACHING_ENABLE_BUTTON,
                    BLEACHING_LABEL + " " + Messages.ConfigurationPage_BLEACHING_ENABLE_BUTTON, bleachingListener);

            GridData bleachingButtonGrid = new GridData(8, 8, true, false, 1, 1);
            bleachingButton.setLayoutData(bleachingButtonGrid);

            // Starts grey; validateBleaching swaps in amber or grey once the real state is read.
            bleachingStatusLabel = RBRLabel.getLed(bleachingGroup, false, "", LedImages.GREY_LED);
            GridData bleachingStatusLabelGrid = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
            bleachingStatusLabel.setLayoutData(bleachingStatusLabelGrid);

            enableBleachingButton(!instrument.isEnabled() && !instrument.isCurrentlyStreaming());
            validateBleaching();
        }
    }

    /**
     * Lays out the bottom action row in a four-column grid: update instrument, revert, configure
     * for logger connection and, for Gen4-capable instruments only, a Gen4 variant. The update
     * button's listener is kept in sensorEnableListener because both logger-connection listeners
     * reuse it to write settings after reconfiguring.
     */
    private void createButtonSection(Composite parentComposite) {
        buttonComposite = new Composite(parentComposite, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        GridLayout buttonCompositeGL = new GridLayout(4, false);
        buttonCompositeGL.marginHeight = 0;
        buttonCompositeGL.marginWidth = 0;
        buttonCompositeGL.verticalSpacing = 2;
        buttonComposite.setLayout(buttonCompositeGL);
        buttonComposite.setBackground(Colours.WHITE);

        sensorEnableListener = new Sen3EnableListener(instrument, false);
        enableInstrumentButton = ButtonFactory.getPushButton(buttonComposite, UPDATE_INSTRUMENT_LABEL,
                sensorEnableListener);
        enableInstrumentButton.setEnabled(true);
        GridData enableInstrumentButtonGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        enableInstrumentButton.setLayoutData(enableInstrumentButtonGD);

        revertSettingsButton = ButtonFactory.getPushButton(buttonComposite, REVERT_SETTINGS, revertListener);
        // Revert starts disabled; updateEnableButton enables it once the model is dirty and not in
        // the middle of writing parameters.
        revertSettingsButton.setEnabled(false);

        // When a Gen4 connection is possible, the first button carries the Gen3 label to set it
        // apart from the Gen4 button added below; otherwise it keeps the generic label.
        configureAsGen3SensorButton = ButtonFactory.getPushButton(buttonComposite,
                instrument.isRbrCodaOdoCapableOfGen4Connection() ? CONFIGURE_FOR_GEN3_LOGGER_CONNECTION_LABEL : CONFIGURE_FOR_LOGGER_CONNECTION_LABEL,
                configureForLoggerConnectionListener);
        configureAsGen3SensorButton.setToolTipText(CONFIGURE_FOR_LOGGER_CONNECTION_TOOLTIP);

        if (instrument.isRbrCodaOdoCapableOfGen4Connection()) {
            configureAsGen4SensorButton = ButtonFactory.getPushButton(buttonComposite, CONFIGURE_FOR_GEN4_LOGGER_CONNECTION_LABEL,
                    configureForGen4LoggerConnectionListener);
            configureAsGen4SensorButton.setToolTipText(CONFIGURE_FOR_GEN4_LOGGER_CONNECTION_TOOLTIP);
            // Shown for every Gen4-capable instrument but clickable only when the instrument
            // currently supports a Gen4 connection.
            configureAsGen4SensorButton.setEnabled(instrument.supportsGen4Connection());
        }

        // Called last because it touches revertSettingsButton and buttonComposite, both created
        // above.
        updateEnableButton();
    }

    /**
     * Hosts the voltage and ranging groups side by side in a two-column grid; each create method
     * returns early when its channel type is absent, so only one of the groups may appear.
     */
    private void createChannelSection(Composite parentComposite) {
        Composite mainComposite = new Composite(parentComposite, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        mainComposite.setLayout(gl);
        mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        mainComposite.setBackground(Colours.WHITE);

        createVoltageChannelGroup(mainComposite);
        createRangingChannelGroup(mainComposite);
    }

    private void createColumn1(Composite parentComposite) {
        Composite main = new Composite(parentComposite, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 1;
        gl.marginHeight = 0;
        main.setLayout(gl);
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        main.setBackground(Colours.WHITE);

        createSamplingSection(main);
        createPowerWidgets(main);
        if (isWindows()) {
            setBackground(main, Colours.WHITE);
        }
    }

    private void createColumn2(Composite parentComposite) {
        // This column is- intentionally- left blank.
    }

    /**
     * Third column: the options group, then the channel section only when the instrument has
     * voltage or ranging channels. The voltage and ranging widget fields therefore stay null for
     * instruments without them, and populate checks the same conditions before touching those
     * fields.
     */
    private void createColumn3(Composite parentComposite) {
        Composite main = new Composite(parentComposite, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 1;
        gl.marginHeight = 0;
        main.setLayout(gl);
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        main.setBackground(Colours.WHITE);

        createOptionsSection(main);
        if (instrument.hasVoltageChannels() || instrument.hasRangingChannels()) {
            createChannelSection(main);
        }

        if (isWindows()) {
            setBackground(main, Colours.WHITE);
        }
    }

    /**
     * Creates the store template, configure for shipment and validate
     * calibrations buttons, plus the optical buttons for optical instruments.
     *
     * @param parent
     *            the parent composite
     */
    private void createConfigureForShipmentWidgets(Composite parent) {
        Composite composite = RBRComposite.getBottomPanel(parent, 3, 2);

        RBRButton.getPush(composite, false, STORE_TEMPLATE_LABEL, storeTemplateListener);
        configureForShipmentButton = RBRButton.getPush(composite, false, CONFIGURATION_FOR_SHIPPING_LABEL,
                configureForShipmentListener);
        RBRButton.getPush(composite, false, "Validate calibrations", new ValidateCalibrationListener(instrument));

        // The optical buttons go into the outer parent rather than this panel, and only for
        // OpticalClientModel instruments; RestoreConfigurationListener depends on that for its
        // cast.
        if (instrument instanceof OpticalClientModel) {
            createOpticalButtons(parent);
        }
    }

    /**
     * Creates a memory box holding details about how much space is used on the
     * logger, next to the download button.
     *
     * @param parent
     */
    private void createDownloadDetails(Composite parent) {
        // The memory bar canvas sits beside the download button, and its painting reads the
        // memoryEstimate and memoryText values that update computes.
        Composite composite = RBRComposite.getColumned(parent, 2);
        memoryCanvas = RBRCanvas.get(composite, new MemoryPaintListener());
        memoryCanvas.setBackground(Colours.WHITE);
        // The label reflects whether a download is already running when the page is built;
        // FactoryDownloadListener then uses this same button both to start and to cancel.
        factoryDownloadButton = RBRButton.getPush(composite, false,
                instrument.isDownloading() ? CANCEL_DOWNLOAD_LABEL : DOWNLOAD_LABEL, new FactoryDownloadListener());
        // When idle, the button is enabled only if the instrument reports memory in use; if that
        // read throws, the enablement is left as created and the error is logged.
        if (!instrument.isDownloading()) {
            try {
                factoryDownloadButton.setEnabled(instrument.getMemoryUsed() > 0L);
            } catch (RBRInstrumentException e) {
                LOG.error(e.getMessage());
            }
        }

    }

    /**
     * Skipped for SensorClientModel instruments, which leaves batteryChemistryCombo and
     * freshBatteryCheckBox null; populate skips populatePowerWidgets for the same type, so those
     * fields are never read while null.
     */
    private void createExternalPowerGroup(Composite parentComposite) {
        if (instrument instanceof SensorClientModel) {
            return;
        }
        Composite externalPowerComposite = RBRComposite.getColumned(parentComposite, 2);
        batteryChemistryCombo = RBRCombo.get(externalPowerComposite, false, Messages.ConfigurationPage_EXTERNAL_LABEL, null);
        batteryChemistryCombo.addSelectionListener(new BatteryChemistrySelectionListener());
        freshBatteryCheckBox = RBRButton.getCheck(externalPowerComposite, false, Messages.ConfigurationPage_FRESH_BATTERY_LABEL,
                Messages.ConfigurationPage_FRESH_BATTERY_TOOLTIP, instrument.hasFreshBattery(), new FreshBatteryListener());
        populateExternalSourceOptions();
    }

    /**
     * Creates the factory calibration group.
     *
     * @param parent
     */
    private void createFactoryCalibrationGroup(Composite parent) {
        // The combo items are the enum constant names of the supported calibration modes, so
        // CalibrationMode.valueOf can turn the combo text straight back into a mode in
        // populateFactoryCalibrationWidgets and CalibrationConfigurationComboListener.
        calibrationGroup = RBRGroup.getColumned(parent, "Calibration", 2);
        List<CalibrationMode> supportedCalibrationList = CalibrationMode.getSupported(instrument.getDescription());
        String[] supportedCalibrationNames = supportedCalibrationList.stream()
                .map(Enum::name)
                .toArray(String[]::new);

        calibrationConfigurationSelectionCombo = RBRCombo.get(calibrationGroup, false, null, supportedCalibrationNames, calibrationConfigurationComboListener);
        factoryEnableCalibrationLoggingButton = RBRButton.getPush(calibrationGroup, false, "", new CalibrationEnableListener(instrument));
        // Sets the logging button text from the instrument state and pushes the combo's current
        // mode to the instrument.
        populateFactoryCalibrationWidgets();
    }

    /**
     * Creates the factory section, displaying its group with title and
     * contents.
     *
     * @param composite
     */
    private void createFactorySection(Composite composite) {
        // The factory tools exist only when the application runs in factory mode and the
        // instrument is not simulated. Otherwise every factory widget field (statusCanvas,
        // memoryCanvas, factoryDownloadButton, calibrationGroup and the rest) stays null, which is
        // why update checks statusCanvas before touching them.
        if (instrument.isSimulated() || !RuntimeOptions.isFactory()) {
            return;
        }
        factoryGroup = RBRGroup.getColumned(composite, "Factory", 2);
        createFactoryCalibrationGroup(factoryGroup);

        createStatusAndDownloadGroup(factoryGroup);
        createConfigureForShipmentWidgets(factoryGroup);
    }

    /**
     * Shows at most one firmware group, and nothing at all when firmware updates are not allowed.
     * A required application update gives an unsupported-firmware warning. Otherwise, when an
     * update is recommended, the group holds an update button with a warning if the current link
     * can carry the update, or a warning alone if it cannot.
     */
    private void createFirmwareUpdateBanner(Composite parent) {

        if (!instrument.isFirmwareUpdateAllowed()) {
            return;
        }
        if (instrument.isRuskinUpdateRequired()) {
            Group firmwareUpdateGroup = RBRGroup.get(parent, Messages.ConfigurationPage_FIRMWARE_UPDATE_GROUP_LABEL);
            RBRLabel.getWarning(firmwareUpdateGroup, Messages.InstrumentInformationPage_FW_UNSUPPORTED);
        } else {
            if (isFirmwareUpdateRecommended()) {
                Group firmwareUpdateGroup = RBRGroup.get(parent, Messages.ConfigurationPage_FIRMWARE_UPDATE_GROUP_LABEL);
                if (supportsFirmwareUpgradeOverCurrentConnection()) {
                    Composite composite = RBRComposite.getColumned(firmwareUpdateGroup, 2);
                    createFirmwareUpdateButton(composite);
                    RBRLabel.getWarning(composite, Messages.L2InformationPage_OUTDATED_FW);
                } else {
                    RBRLabel.getWarning(firmwareUpdateGroup, Messages.L2InformationPage_WIN_OUTDATED_FW);
                }
            }
        }
    }

    private Button createFirmwareUpdateButton(Composite composite) {
        return ButtonFactory.getPushButton(composite, UPDATE_BUTTON_LABEL, UPDATE_FW_BUTTON_TOOLTIP,
                new FirmwareUpdateListener());
    }

    /**
     * Builds the page top to bottom in this order: firmware banner, a three-column main area,
     * factory section, action buttons and feedback label, then populate. populate must come last
     * because it reads many of the widgets created above, such as samplingComposite,
     * serialBaudCombo and the channel combos.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        GridLayout formGL = new GridLayout();
        formGL.marginWidth = 0;
        formGL.verticalSpacing = 2;
        formGL.marginHeight = 0;
        form.getBody().setLayout(formGL);
        form.getParent().setLayout(formGL);
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // This parent field is the one populate, updatePowerValues and updateResourceEstimates
        // check for disposal before they touch widgets.
        parent = new Composite(form.getBody(), SWT.NONE);
        parent.setLayout(new GridLayout(1, false));
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        parent.setBackground(Colours.WHITE);
        createFirmwareUpdateBanner(parent);

        main = new Composite(parent, SWT.NONE);
        main.setLayout(new GridLayout(3, false));
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        main.setBackground(Colours.WHITE);

        createColumn1(main);
        createColumn2(main);
        createColumn3(main);

        createFactorySection(parent);
        createButtonSection(parent);
        createUpdateMessageSection(parent);

        populate();

    }

    /**
     * Quadrante instruments get only the restore button. Other optical instruments also get the
     * gain correction button, whose listener calls back into populate and whose text colour shows
     * whether calibrations are already stored.
     */
    private void createOpticalButtons(Composite parent) {
        Composite opticalButtonComp = RBRComposite.getColumned(parent, 2);
        if (!(instrument instanceof QuadranteClientModel)) {
            Button gainCalibrationButton = RBRButton.getPush(opticalButtonComp, false,
                    "Gain correction calibration",
                    new GainOffsetCalibrationListener(instrument, this::populate));
            updateGainCalibrationButtonState(gainCalibrationButton);
        }
        RBRButton.getPush(opticalButtonComp, false,
                "Restore configuration",
                new RestoreConfigurationListener());
    }

    /**
     * The options group holds the realtime link, baud rate and realtime format rows that
     * createSerialGroup builds.
     */
    private void createOptionsSection(Composite composite) {
        Group scheduleGroup = new Group(composite, SWT.NONE);
        scheduleGroup.setText(Messages.ConfigurationPage_OPTIONS_GROUP_LABEL);
        scheduleGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        GridLayout scheduleGroupGL = new GridLayout(1, false);
        scheduleGroup.setLayout(scheduleGroupGL);
        scheduleGroup.setBackground(Colours.WHITE);

        createSerialGroup(scheduleGroup);
        if (isWindows()) {
            setBackground(scheduleGroup, Colours.WHITE);
        }
    }

    /**
     * Skipped when hasPowerValues is false, so powerWidgetLabelComposite and the power labels stay
     * null for those instruments; drawPowerTextWidgets and updatePowerValues check the same
     * condition first.
     */
    private void createPowerConsumptionWidgets(Composite composite) {
        if (!hasPowerValues()) {
            return;
        }
        ExpandableComposite expandableComposite = RBRComposite.getFillingExpandable(composite,
                Messages.ConfigurationPage_POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING);
        // Re-lays out the composite on expand or collapse so its minimum size follows the new
        // content.
        expandableComposite.addExpansionListener(new PowerExpansionListener(composite));
        powerWidgetLabelComposite = RBRComposite.getColumned(expandableComposite, 1);
        expandableComposite.setClient(powerWidgetLabelComposite);
        drawPowerTextWidgets();
        updatePowerValues();
    }

    private void createPowerWidgets(Composite composite) {
        Group powerGroup = RBRGroup.get(composite, Messages.ConfigurationPage_POWER_GROUP_LABEL);
        Composite externalPowerComposite = RBRComposite.getColumned(powerGroup, 1);
        createExternalPowerGroup(externalPowerComposite);
        createPowerConsumptionWidgets(externalPowerComposite);
    }

    /**
     * Two read-only combos, one for the ranging channel and one for its gain;
     * populateRangingChannels fills both and attaches their listeners.
     */
    private void createRangingChannelGroup(Composite parentComposite) {
        if (!instrument.hasRangingChannels()) {
            return;
        }
        Group rangingGroup = new Group(parentComposite, SWT.NONE);
        rangingGroup.setText(ConfigurationPage.RANGING_GROUP_LABEL);
        rangingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        GridLayout rangingGroupGL = new GridLayout(2, false);
        rangingGroup.setLayout(rangingGroupGL);

        new Label(rangingGroup, SWT.NONE).setText(ConfigurationPage.RANGING_SENSOR_COMBO_LABEL + ":");
        rangingChannelCombo = new Combo(rangingGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData rangingChannelComboGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        rangingChannelCombo.setLayoutData(rangingChannelComboGD);

        new Label(rangingGroup, SWT.NONE).setText(ConfigurationPage.RANGING_SENSOR_GAIN_COMBO_LABEL + ":");
        rangingGainCombo = new Combo(rangingGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData ranginGainComboGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        rangingGainCombo.setLayoutData(ranginGainComboGD);

        populateRangingChannels();
    }

    /**
     * Creates the selection combo for the realtime format.
     *
     * @param composite
     */
    private void createRealtimeFormatWidgets(Composite composite) {
        // Only non-null formats are listed, each under its display name; RealtimeFormatListener
        // maps the display name back to a format.
        new Label(composite, SWT.NONE).setText(ConfigurationPage.REALTIME_FORMAT_LABEL + ":");
        realtimeFormatCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (L2OutputFormat format : instrument.getSupportedOutputFormats()) {
            if (format != null) {
                realtimeFormatCombo.add(format.getDisplayName());
            }
        }
        // The tooltip describes the instrument's current format and the estimated bytes per sample
        // for the streaming channels.
        realtimeFormatCombo.setToolTipText(generateRealtimeFormatComboToolTip());
        // The combo is live only when the instrument has an output format and more than one choice
        // is listed. Firing a Selection event after selecting the matching item runs
        // RealtimeFormatListener once, so the instrument and the tooltip agree with the combo from
        // the start. If no item matches, nothing is selected and the listener is not fired.
        if (instrument.hasOutputFormat() && realtimeFormatCombo.getItemCount() > 1) {
            realtimeFormatCombo.addSelectionListener(realtimeFormatListener);
            for (int i = 0; i < realtimeFormatCombo.getItemCount(); i++) {
                if (realtimeFormatCombo.getItem(i).equals(instrument.getOutputFormat().getDisplayName())) {
                    realtimeFormatCombo.select(i);
                    realtimeFormatCombo.notifyListeners(SWT.Selection, null);
                    break;
                }
            }
        } else {
            // With a single choice, that entry is shown and the combo is locked.
            realtimeFormatCombo.select(0);
            realtimeFormatCombo.setEnabled(false);
        }
    }

    /**
     * Creates the selection combo for the realtime option.
     *
     * @param composite
     */
    private void createRealtimeLinkWidgets(Composite composite) {
        // Only the label and an empty combo are made here; populateScheduleWidgets fills the items
        // and attaches realtimeOptionListener.
        new Label(composite, SWT.NONE).setText(ConfigurationPage.REALTIME_OPTION_LABEL + ":");
        realtimeLinkCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        realtimeLinkCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    }

    /**
     * Replaces the sampling controls with the composite for the instrument's current sampling
     * mode, disposing the previous one first so that only one set of controls lives in the
     * composite. Any mode without its own case gets ContinuousSamplingComposite.
     */
    private void createSamplingControls(Composite parentComposite) {

        if (samplingControls != null) {
            samplingControls.dispose();
        }
        switch (instrument.getSamplingMode()) {
        case AGGREGATE:
            samplingControls = new AggregateSamplingComposite(parentComposite, instrument);
            break;
        case AVERAGE:
            samplingControls = new AverageSamplingComposite(parentComposite, SWT.NULL, instrument);
            break;
        case BURST:
            samplingControls = new BurstSamplingComposite(parentComposite, SWT.NULL, instrument);
            break;
        case TIDE:
            samplingControls = new TideSamplingComposite(parentComposite, SWT.NULL, instrument);
            break;
        case WAVE:
            samplingControls = new WaveSamplingComposite(parentComposite, SWT.NULL, instrument);
            break;
        default:
            samplingControls = new ContinuousSamplingComposite(parentComposite, SWT.NULL, instrument);
            break;
        }

        // The new controls can change the group's size, so layout runs on the composite, its two
        // ancestors and the form body that holds the page's outer composite, letting the change
        // reach the whole page.
        parentComposite.layout();
        parentComposite.getParent().layout();
        parentComposite.getParent().getParent().layout();
        parent.getParent().layout();
        // The newly created children need the white background applied again on Windows.
        if (isWindows()) {
            setBackground(samplingGroup, Colours.WHITE);
        }
    }

    /**
     * Lists each available mode by its display label; populateSamplingRegimeControl later clears
     * and refills the same items and sets the selection.
     */
    private void createSamplingRegimeSelector(Composite parent) {
        samplingRegimeSelector = RBRCombo.get(parent, MODE_LABEL, new String[]{});

        instrument.getAvailableSamplingModes().stream().map(mode -> SamplingModeLabel.get(mode)).forEach(samplingRegimeSelector::add);
    }

    /**
     * The group has the mode combo in its first row and samplingComposite spanning both columns
     * below it; samplingComposite is the container that createSamplingControls fills and refills.
     */
    private void createSamplingSection(Composite parentComposite) {
        samplingGroup = new Group(parentComposite, SWT.NONE);
        samplingGroup.setText(SAMPLING_GROUP_LABEL);
        samplingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        GridLayout scheduleGroupGL = new GridLayout(2, false);
        scheduleGroupGL.verticalSpacing = 2;

        samplingGroup.setLayout(scheduleGroupGL);
        samplingGroup.setBackground(Colours.WHITE);
        createSamplingRegimeSelector(samplingGroup);

        samplingComposite = new Composite(samplingGroup, SWT.NONE);
        GridLayout samplingCompositeGL = new GridLayout();
        samplingCompositeGL.numColumns = 1;
        samplingCompositeGL.makeColumnsEqualWidth = false;
        samplingCompositeGL.verticalSpacing = 2;
        samplingCompositeGL.marginHeight = 0;
        samplingCompositeGL.marginWidth = 0;
        samplingComposite.setLayout(samplingCompositeGL);
        GridData samplingCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        samplingComposite.setLayoutData(samplingCompositeGD);

        if (isWindows()) {
            setBackground(samplingGroup, Colours.WHITE);
        }
        samplingGroup.pack();
    }

    /**
     * Creates the selection combo for the serial baud rate.
     *
     * @param composite
     */
    private void createSerialBaudWidgets(Composite composite) {
        // Items are the supported rates as decimal strings, so both selecting the current speed
        // here and parsing the chosen item in BaudRateListener go through Integer strings. indexOf
        // gives -1 when the current speed is not among the supported rates.
        new Label(composite, SWT.NONE).setText(SERIAL_OPTION_LABEL + ":");
        serialBaudCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (int rate : instrument.getSupportedSerialConnectionRates()) {
            serialBaudCombo.add(Integer.toString(rate));
        }
        serialBaudCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        serialBaudCombo.pack();
        serialBaudCombo.select(serialBaudCombo.indexOf(Integer.toString(instrument.getSerialConnectionSpeed())));
        serialBaudCombo.addSelectionListener(baudRateListener);
    }

    /**
     * Creates the serial group.
     *
     * @param parentComposite
     */
    private void createSerialGroup(Composite parentComposite) {
        Composite composite = new Composite(parentComposite, SWT.NONE);
        GridLayout endLoggingCompositeGL = new GridLayout();
        endLoggingCompositeGL.numColumns = 2;
        endLoggingCompositeGL.makeColumnsEqualWidth = false;
        endLoggingCompositeGL.verticalSpacing = 2;
        endLoggingCompositeGL.marginHeight = 0;
        endLoggingCompositeGL.marginWidth = 0;

        composite.setLayout(endLoggingCompositeGL);
        GridData endLoggingCompositeGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        composite.setLayoutData(endLoggingCompositeGD);

        createRealtimeLinkWidgets(composite);
        createSerialBaudWidgets(composite);
        createRealtimeFormatWidgets(composite);

        // Called after all three rows exist because it touches serialBaudCombo and
        // realtimeLinkCombo.
        populateScheduleWidgets();
    }

    /**
     * Creates the status, download and bleaching details.
     *
     * @param parentComposite
     *            containing parent
     */
    private void createStatusAndDownloadGroup(Composite parentComposite) {
        // Spans two rows of the factory group's grid. The white background is set only on Windows;
        // elsewhere null keeps the system default.
        Composite main = new Composite(parentComposite, SWT.NONE);
        main.setLayout(new GridLayout(1, false));
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 2));
        main.setBackground(RuntimeOptions.isWindows() ? Colours.WHITE : null);
        createStatusDetails(main);
        createDownloadDetails(main);
        // The bleaching section comes after the download details and is added only for isCodaTODO
        // firmware.
        createBleachingSection(main);
    }

    /**
     * statusCanvas also serves as the marker that the factory section was built; update checks it
     * before touching any factory widget.
     */
    private void createStatusDetails(Composite parent) {
        statusCanvas = RBRCanvas.get(parent, new StatusPaintListener());
    }

    /**
     * A wrapping label spanning two columns; updateResourceEstimates writes the parameter check
     * text and its colour here.
     */
    private void createUpdateMessageSection(Composite composite_parent) {
        userFeedback = new Label(composite_parent, SWT.WRAP);
        userFeedback.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        GridData userFeedbackGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        userFeedback.setLayoutData(userFeedbackGridData);
    }

    /**
     * Built only when the instrument has voltage channels. The group grabs spare horizontal space
     * only when a ranging group will sit beside it.
     */
    private void createVoltageChannelGroup(Composite parentComposite) {
        if (!instrument.hasVoltageChannels()) {
            return;
        }
        Group voltageGroup = new Group(parentComposite, SWT.NONE);
        voltageGroup.setText(ConfigurationPage.SENSOR_PARAMETER_GROUP_LABEL);
        voltageGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, instrument.hasRangingChannels(), true));
        GridLayout voltageGroupGL = new GridLayout(2, false);
        voltageGroup.setLayout(voltageGroupGL);

        new Label(voltageGroup, SWT.NONE).setText(ConfigurationPage.SENSOR_PARAMETER_CHANNEL_LABEL + ":");
        voltageChannelCombo = new Combo(voltageGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData sensorSelectionComboGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        voltageChannelCombo.setLayoutData(sensorSelectionComboGD);

        new Label(voltageGroup, SWT.NONE).setText(ConfigurationPage.SENSOR_PARAMETER_LATENCY_LABEL + ":");
        voltageChannelLatencySpinner = new Spinner(voltageGroup, SWT.BORDER);
        GridData latencyTextBoxGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        voltageChannelLatencySpinner.setLayoutData(latencyTextBoxGD);
        // Latency is edited in steps of 10 within 0 to 60000; VoltageLatencySpinnerListener reads
        // these same bounds back to validate typed input.
        voltageChannelLatencySpinner.setSelection(0);
        voltageChannelLatencySpinner.setIncrement(10);
        voltageChannelLatencySpinner.setMinimum(0);
        voltageChannelLatencySpinner.setMaximum(60000);

        new Label(voltageGroup, SWT.NONE).setText(ConfigurationPage.SENSOR_PARAMETER_CURRENT_DRAW_LABEL + ":");
        // Free-text current draw; VoltageCurrentTextBoxListener filters keystrokes and writes
        // parsed values to the selected channel.
        voltageChannelCurrentTextBox = new Text(voltageGroup, SWT.BORDER);
        GridData currentTextBoxGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        voltageChannelCurrentTextBox.setLayoutData(currentTextBoxGD);

    }

    /**
     * Unregisters from the instrument so later property changes no longer reach this page, and
     * disposes the mode-specific sampling controls explicitly before the superclass disposal.
     */
    @Override
    public void dispose() {
        instrument.removePropertyChangeListener(this);
        if (samplingControls != null) {
            samplingControls.dispose();
        }
        super.dispose();
    }

    /**
     * Disposes BleachingStatusError label if it's already drawn
     */
    private void disposeBleachingStatusError() {
        if (bleachingStatusError != null && !bleachingStatusError.isDisposed()) {
            bleachingStatusError.dispose();
        }
    }

    /**
     * Starts a download, relabelling the button to cancel first. If an earlier file for this
     * serial ID and dataset thumbprint exists, AppendDownloadDialog decides the path: return code
     * 2 asks for a new file, 1 skips starting the download, and any other code appends to the
     * existing file. With no earlier file returnCode stays -1, so a new file is always requested,
     * and the download starts unless the save dialog is cancelled.
     */
    private void downloadSelected() {
        try {
            factoryDownloadButton.setText(CANCEL_DOWNLOAD_LABEL);
            buttonComposite.layout();
            LOG.info("starting d/l");
            DownloadProperties properties = new DownloadProperties();
            // this is set if the file already exists
            properties.setIncrementalFile(
                    FileUtilities.getAppendToFile(instrument.getSerialID(), instrument.getDatasetThumbprint()));

            boolean downloadToNewFile = true;
            int returnCode = -1;

            if (properties.isIncremental()) {
                returnCode = (new AppendDownloadDialog(properties.getAppendToFile().getFile())).open();
                downloadToNewFile = (returnCode == 2);
            }

            if (downloadToNewFile) {
                String fullfilename = FileUtilities.saveAsDialog(RBRFileTypeID.RSK, FilenameUtils
                        .getSuggestedFilename(instrument.getSerialID(), properties), RBRPreferences.getDataStoreDirectory());
                // A cancelled save dialog returns null; the download is then stopped and the
                // button restored before returning.
                if (fullfilename == null) {
                    LOG.info("cancelling d/l");
                    instrument.stopDownload();
                    factoryDownloadButton.setText(DOWNLOAD_LABEL);
                    buttonComposite.layout();
                    return;
                }
                properties.setFilePath(fullfilename);
                // Splits the chosen path at its last separator. For dir/name.rsk, dir is
                // remembered as the next default store directory and name.rsk becomes the file
                // name.
                String dir = fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator")));
                RBRPreferences.setDataStoreDirectory(dir);
                properties.setFileName(fullfilename.replace(dir + System.getProperty("file.separator"), ""));
            }

            // Records the logger status, the instrument time and the drift before starting. Drift
            // is instrument time minus local time, so when getTime is in milliseconds an
            // instrument clock 1500 ms ahead gives +1500.
            if (returnCode != 1) {
                properties.setLoggerStatus(instrument.getInstrumentState().getLoggerString());
                properties.setTimeOfDownload(instrument.getTime());
                long now = System.currentTimeMillis();
                long drift = properties.getTimeOfDownload() - now;
                properties.setLoggerTimeDrift(drift);

                instrument.startDownload(properties);
            }

        } catch (RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
        }
    }

    /**
     * Draws the memory bar: an outline across the whole canvas, then a fill for amount as a
     * percentage. On a canvas 200 pixels wide (maxX 199), amount 50 gives X = 199*50/100 = 99.
     * Amounts above 100 fill the full width, and zero or negative amounts leave X at 0. Fills of
     * 10 pixels or less are not drawn, so amount 3 on that canvas gives X = 5 and no fill appears.
     */
    private void drawBar(PaintEvent e, int amount, Color color) {
        Canvas canvas = (Canvas) e.widget;
        int maxX = canvas.getSize().x - 1;
        int maxY = canvas.getSize().y - 1;
        int X = 0;
        if ((amount > 0) && (amount <= 100)) {
            X = (maxX * amount) / 100;
        }
        if (amount > 100) {
            X = maxX + 1;
        }
        e.gc.setForeground(color);
        e.gc.setLineWidth(1);
        e.gc.drawRoundRectangle(0, 0, maxX, maxY, 10, 10);

        e.gc.setBackground(color);
        if (X > 10) {
            e.gc.fillRoundRectangle(0, 0, X, maxY, 10, 10);
        }
        e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        // The text is the memoryText computed by update, placed at the offset from
        // getVerticalOffset.
        e.gc.drawString(memoryText, 5, getVerticalOffset(), true);
        // Outside Windows the tooltip is refreshed only on every other paint. The counter goes
        // from 0 (tooltip set, then 1) to 1 (reset to -1, then 0), and the cycle repeats.
        if (isWindows()) {
            memoryCanvas.setToolTipText("~" + samplesInMemory + " " + SAMPLES_LABEL);
        } else {
            if (canvasRedrawCalls == 0) {
                memoryCanvas.setToolTipText("~" + samplesInMemory + " " + SAMPLES_LABEL);
            } else if (canvasRedrawCalls == 1) {
                canvasRedrawCalls = -1;
            }

            canvasRedrawCalls++;
        }
        // While a download runs, the tooltip is cleared after all of that, so no sample count is
        // shown.
        if (instrument.isDownloading()) {
            memoryCanvas.setToolTipText(null);

        }
    }

    /**
     * Sets the bleaching status LED to red and draws the error string.
     */
    private void drawBleachingStatusError() {
        // Only sets the image field; callers apply bleachingStatusImage to the LED label. Each
        // call adds a new error label, so BleachingListener disposes the previous one before each
        // attempt.
        bleachingStatusImage = LedImages.RED_LED;
        bleachingStatusError = RBRLabel.getError(bleachingGroup, BLEACHING_STATUS_ERROR);
        bleachingStatusError.requestLayout();
    }

    /**
     * Rebuilds the power rows. The parent composite of each existing label is disposed, then the
     * active power, active time and sleep power rows are recreated, with active time left out when
     * continuous power applies. updatePowerValues calls this whenever the sleep text changes,
     * which is how the active-time row appears or disappears when continuous power toggles.
     */
    private void drawPowerTextWidgets() {
        if (!hasPowerValues()) {
            return;
        }
        Arrays.asList(activePowerLabel, activePowerTimeLabel, sleepPowerLabel)
                .stream()
                .filter(Objects::nonNull)
                .filter(l -> !l.isDisposed())
                .map(Label::getParent)
                .forEach(Composite::dispose);

        activePowerLabel = RBRLabel.get(powerWidgetLabelComposite, Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_POWER_LABEL, "");
        if (!isContinuousPowerEnabled()) {
            activePowerTimeLabel = RBRLabel.get(powerWidgetLabelComposite, Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_TIME_LABEL, "");
        }
        sleepPowerLabel = RBRLabel.get(powerWidgetLabelComposite, Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_LABEL, "");
        if (isWindows()) {
            setBackground(powerWidgetLabelComposite, Colours.WHITE);
        }
    }

    /**
     * Fills the whole canvas with the state's colour and writes the status message over it in
     * black.
     */
    private void drawStatusBar(PaintEvent e, String status, Color colour) {
        Canvas canvas = (Canvas) e.widget;
        int maxX = canvas.getSize().x - 1;
        int maxY = canvas.getSize().y - 1;

        e.gc.setForeground(Colours.BLACK);
        e.gc.setLineWidth(1);
        e.gc.setBackground(colour);
        e.gc.fillRoundRectangle(0, 0, maxX, maxY, 10, 10);
        e.gc.setForeground(Colours.BLACK);
        e.gc.drawString(status, 5, getVerticalOffset(), true);

    }

    /**
     * Enables the bleaching button based on input.
     *
     * @param isEnabled
     *            True when bleaching button should be able to be pressed
     */
    private void enableBleachingButton(boolean isEnabled) {
        // Null-safe because the button exists only for isCodaTODO firmware in factory mode, while
        // update calls this on every refresh of the factory widgets.
        if (bleachingButton != null && !bleachingButton.isDisposed()) {
            bleachingButton.setEnabled(isEnabled);
        }
    }

    /**
     * Builds the tooltip from the instrument's current output format, not the combo text, so it is
     * rebuilt after each format change. The second line reads, for example, "Est. number of bytes
     * / sample is 24" when the format reports 24 for the streaming channels.
     */
    private String generateRealtimeFormatComboToolTip() {
        final L2OutputFormat format = instrument.getOutputFormat();
        final String basetooltip = format.getToolTipText(instrument.getStreamingChannels());
        final String usage = String.format("Est. number of bytes / sample is %d",
                format.getExpectedSampleLength(instrument.getStreamingChannels()));

        return basetooltip + "\r\n" + usage;
    }

    private int getVerticalOffset() {
        return ScreenUtils.getStringVerticalOffset(4, 1, -1, 3);
    }

    /**
     * Power values are not shown for Coda3 T/D/TD instruments with firmware
     * older than 1.059.
     *
     * @return true when the power values can be shown
     */
    private boolean hasPowerValues() {
        // For example, a Coda3 T/D/TD unit on firmware 1.058 returns false and hides the power
        // consumption section, while the same unit on 1.059, or any other model, returns true.
        return !(instrument.getDescription().isCoda3T_D_TD() && instrument.getFirmwareVersion()
                .isOlderThan(FirmwareVersion.of("1.059")));
    }

    /**
     * True only in continuous sampling when the sample-on time fills the whole sampling period:
     * period 1000 with on-time 1000 gives true, and on-time 800 gives false. When true, the sleep
     * power shows NA and the active-time row is omitted.
     */
    private boolean isContinuousPowerEnabled() {
        if (!instrument.getSamplingMode().isContinuousSampling()) {
            return false;
        }
        if (instrument.getLoggingSamplingPeriod() - instrument.getSampleOnTime() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to FirmwareService with the serial ID, the firmware type integer, the PCB version
     * and the current firmware version.
     */
    private boolean isFirmwareUpdateRecommended() {
        return FirmwareService.isUpdateRecommended(instrument.getSerialID(),
                instrument.getFirmwareType().getTypeInteger(), instrument.getPCBVersion(),
                instrument.getFirmwareVersion());
    }

    /**
     * Re-reads the model into the widgets. It does nothing when the page's composite is disposed
     * or the page is not active, so revert and listener callbacks after close have no effect.
     * Power widgets are skipped for SensorClientModel and channel combos are filled only when the
     * matching channels exist, mirroring which widgets createFormContent built. updateEnableButton
     * and update then refresh the button states and the computed figures.
     */
    @Override
    public void populate() {
        if (parent.isDisposed() || !isActive()) {
            return;
        }
        populateScheduleWidgets();
        populateSamplingRegimeControl();
        if (!(instrument instanceof SensorClientModel)) {
            populatePowerWidgets();
        }
        if (instrument.hasRangingChannels()) {
            populateRangingChannels();
        }
        if (instrument.hasVoltageChannels()) {
            populateVoltageChannels();
        }
        updateEnableButton();
        update();

    }

    /**
     * Each Battery is stored as combo data under its chemistry name, so the listeners recover it
     * with getData(getText()); two batteries with the same chemistry name would share one key, and
     * the later one would win.
     */
    private void populateExternalSourceOptions() {
        for (Battery b : instrument.getSupportedExternalSourceOptions()) {
            batteryChemistryCombo.add(b.getChemistryName());
            batteryChemistryCombo.setData(b.getChemistryName(), b);
        }
        // The connected source is matched by its chemistry name; the combo can be changed only
        // when more than one option exists.
        batteryChemistryCombo.select(batteryChemistryCombo.indexOf(instrument.getConnectedExternalSource()));
        batteryChemistryCombo.setEnabled(batteryChemistryCombo.getItems().length > 1);
    }

    /**
     * Populates the factory calibration widgets.
     */
    private void populateFactoryCalibrationWidgets() {
        // Sets the logging button to Stop when the instrument is enabled and Start otherwise, then
        // hands the combo's mode to the instrument. A state read failure is logged and skips the
        // mode update.
        try {
            factoryEnableCalibrationLoggingButton
                    .setText(instrument.getInstrumentState().isEnabled() ? STOP_LOGGING : START_LOGGING);
            instrument.setCalibrationMode(CalibrationMode.valueOf(calibrationConfigurationSelectionCombo.getText()));

        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Rebuilds the gain list for the ranging channel selected in rangingChannelCombo. Entry 0 is
     * always Automatic and entry i is available gain i-1, which GainSelectionListener relies on. A
     * generic Turner fluorometer shows each gain as a multiplier (10 becomes 10x). Other channels
     * show the maximum range at unity gain divided by the gain, truncated to int: 500 at unity
     * with gain 4 gives 125 followed by the units.
     */
    private void populateGainCombo() {
        // The listener is detached during the rebuild and attached once at the end, so repeated
        // calls leave a single registration.
        rangingGainCombo.removeSelectionListener(rangingGainSelectionListener);
        rangingGainCombo.removeAll();
        L2RuskinChannel channel = (instrument.getRangingChannels())[rangingChannelCombo.getSelectionIndex()];
        rangingGainCombo.add(L2RangingInformation.RangingMode.AUTOMATIC.getName());
        rangingGainCombo.select(0);
        for (float gain : channel.getRangingAvailableGains()) {
            String entry;
            if (channel.isGenericTurnerFluorometer()) {
                entry = ((int) gain) + "x";
            } else {
                int range = (int) (channel.getMaximumRangeAtUnityGain() / gain);
                entry = range + " " + channel.getUnits();
            }
            rangingGainCombo.add(entry);
            // Exact float comparison: the channel's stored gain must equal one of the listed gains
            // to be preselected, and only in manual ranging; otherwise Automatic stays selected.
            if (gain == channel.getRangingGain()) {
                if (!channel.isRangingAutomatic()) {
                    rangingGainCombo.select(rangingGainCombo.getItemCount() - 1);
                }
            }
        }
        rangingGainCombo.addSelectionListener(rangingGainSelectionListener);
    }

    /**
     * Populates the power widgets.
     */
    private void populatePowerWidgets() {
        // The fresh check box is ticked only when no external capacity has been used (exactly 0.0)
        // and the selected chemistry is not the first entry. It is clickable only while an
        // external source is in use, and BatteryChemistrySelectionListener applies the same rule
        // after a change.
        batteryChemistryCombo.select(batteryChemistryCombo.indexOf(instrument.getConnectedExternalSource()));

        freshBatteryCheckBox.setSelection(
                instrument.getUsedExternalCapacity() == 0.0 && batteryChemistryCombo.getSelectionIndex() > 0);
        freshBatteryCheckBox.setEnabled(instrument.isUsedExternalSource());
    }

    /**
     * Lists each ranging channel as name (index), preselects the first and builds its gains. With
     * no ranging channels, both combos show a disabled NA entry and the channel listener is not
     * reattached.
     */
    private void populateRangingChannels() {
        rangingChannelCombo.removeSelectionListener(rangingSensorSelectionListener);
        rangingChannelCombo.removeAll();
        rangingGainCombo.removeAll();
        L2RuskinChannel[] rangingChannels = instrument.getRangingChannels();
        if (rangingChannels == null || rangingChannels.length == 0) {
            rangingChannelCombo.add("NA");
            rangingChannelCombo.select(0);
            rangingChannelCombo.setEnabled(false);
            rangingGainCombo.add("NA");
            rangingGainCombo.select(0);
            rangingGainCombo.setEnabled(false);
            return;
        }

        for (L2RuskinChannel channel : rangingChannels) {
            rangingChannelCombo.add(channel.getName() + " (" + channel.getIndex() + ")");
        }
        rangingChannelCombo.select(0);
        rangingChannelCombo.addSelectionListener(rangingSensorSelectionListener);
        populateGainCombo();
    }

    /**
     * Refills the mode combo in the order of getAvailableSamplingModes, which SamplingTypeListener
     * depends on when it maps a selected index back to a mode. If the instrument's current mode is
     * not available, the first available mode is selected and written to the instrument. The
     * sampling controls are rebuilt at the end in every case.
     */
    private void populateSamplingRegimeControl() {
        samplingRegimeSelector.removeSelectionListener(samplingTypeListener);
        samplingRegimeSelector.removeAll();
        instrument.getAvailableSamplingModes().stream().forEach(mode -> {
            samplingRegimeSelector.add(SamplingModeLabel.get(mode));
            if (instrument.getSamplingMode().equals(mode)) {
                samplingRegimeSelector.select(samplingRegimeSelector.getItemCount() - 1);
            }
        });
        if (samplingRegimeSelector.getSelectionIndex() < 0) { // nothing was selected
            samplingRegimeSelector.select(0);
            instrument.setSamplingMode(instrument.getAvailableSamplingModes().get(0));
        }
        samplingRegimeSelector.addSelectionListener(samplingTypeListener);
        createSamplingControls(samplingComposite);
    }

    /**
     * Populates the schedule widgets.
     */
    private void populateScheduleWidgets() {
        // The baud combo keeps its items; only the selection is moved to the instrument's current
        // speed.
        serialBaudCombo.removeSelectionListener(baudRateListener);
        serialBaudCombo.select(serialBaudCombo.indexOf(Integer.toString(instrument.getSerialConnectionSpeed())));
        serialBaudCombo.addSelectionListener(baudRateListener);

        // The realtime link items are rebuilt: None always comes first and is selected by default.
        // The serial option follows when the instrument supports serial streaming, and it is
        // selected if streaming is enabled.
        realtimeLinkCombo.removeSelectionListener(realtimeOptionListener);
        realtimeLinkCombo.removeAll();
        realtimeLinkCombo.add(NONE_OPTION_LABEL);
        realtimeLinkCombo.select(0);
        if (instrument.hasSerialStreaming()) {
            realtimeLinkCombo.add(SERIAL_REALTIME_OPTION_LABEL);
            if (instrument.isSerialStreamingEnabled()) {
                realtimeLinkCombo.select(realtimeLinkCombo.getItemCount() - 1);
            }
        }
        realtimeLinkCombo.addSelectionListener(realtimeOptionListener);
    }

    /**
     * Populates the sensor parameter details - current and latency.
     */
    private void populateVoltageChannelDetails() {
        // All three listeners are detached while values are written. Text.setText raises Modify
        // events that would write straight back into the channel and call update. The verify
        // filter would also reject programmatic text, because it accepts only typed digits,
        // backspace and delete. The spinner's listener is detached the same way.
        voltageChannelCurrentTextBox.removeModifyListener(voltageCurrentTextBoxListener);
        voltageChannelCurrentTextBox.removeVerifyListener(voltageCurrentTextBoxListener);
        voltageChannelLatencySpinner.removeModifyListener(voltageLatencySpinnerListener);

        // The channel lookup uses the combo's selection index as a position in getVoltageChannels,
        // so the combo items must stay in array order.
        L2RuskinChannel channel = ((instrument.getVoltageChannels())[voltageChannelCombo.getSelectionIndex()]);
        // The current draw shown is the channel's value for an argument of 12.0, written with
        // Double.toString.
        voltageChannelCurrentTextBox.setText(Double.toString(channel.getCurrentDraw(12.0)));
        voltageChannelLatencySpinner.setSelection(channel.getLatency());
        // Clears any red colour left by an earlier invalid latency entry.
        voltageChannelLatencySpinner.setForeground(null);
        voltageChannelCurrentTextBox.addModifyListener(voltageCurrentTextBoxListener);
        voltageChannelCurrentTextBox.addVerifyListener(voltageCurrentTextBoxListener);
        voltageChannelLatencySpinner.addModifyListener(voltageLatencySpinnerListener);

    }

    /**
     * Populates the combo box for voltage channels.
     */
    private void populateVoltageChannels() {
        // Items are the channel index numbers in array order; the first channel is preselected and
        // its details are loaded. With no voltage channels, the combo shows a disabled NA entry,
        // the detail fields are disabled and no listener is reattached.
        voltageChannelCombo.removeSelectionListener(voltageSensorSelectionListener);
        voltageChannelCombo.removeAll();
        L2RuskinChannel[] voltageChannels = instrument.getVoltageChannels();
        if ((voltageChannels == null) || (voltageChannels.length == 0)) {
            voltageChannelCombo.add("NA");
            voltageChannelCombo.select(0);
            voltageChannelCombo.setEnabled(false);
            voltageChannelCurrentTextBox.setEnabled(false);
            voltageChannelLatencySpinner.setEnabled(false);
            return;
        }
        for (L2RuskinChannel channel : voltageChannels) {
            voltageChannelCombo.add(Integer.toString(channel.getIndex()));
        }
        voltageChannelCombo.select(0);
        voltageChannelCombo.addSelectionListener(voltageSensorSelectionListener);
        populateVoltageChannelDetails();
    }

    @Override
    public void propertyChange(PropertyChangeEvent arg0) {
        update();
    }

    /**
     * Defers populate to the UI thread through asyncExec.
     */
    public void revert() {
        Display.getDefault().asyncExec(() -> populate());
    }

    /**
     * Applies the colour to the control and, for composites, to every descendant depth first, with
     * children coloured before the composite itself.
     */
    private void setBackground(Control control, Color color) {
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                setBackground(child, color);
            }
            control.setBackground(color);
        } else {
            control.setBackground(color);
        }
    }

    /**
     * The double negation reduces to this: connected by USB, or connected by RS-232 with firmware
     * upgrade over serial supported.
     */
    private boolean supportsFirmwareUpgradeOverCurrentConnection() {
        return !(!instrument.isConnectedViaUSB()
                && !(instrument.isConnectedViaRS232() && instrument.supportsFirmwareUpgradeOverSerial()));
    }

    /**
     * Recomputes the memory bar figures and the state, refreshes the factory widgets on the UI
     * thread, then re-enables notifications and refreshes the resource estimates and power values.
     * Instrument notifications are suppressed while these values are read.
     */
    @Override
    protected void update() {
        instrument.suppressNotifications(true);

        try {
            final long memInUse = instrument.getMemoryUsed();
            final long memoryCapacity = instrument.getMemoryCapacity();
            state = instrument.getInstrumentState();

            // During a download the bar shows download progress, and the text shows the time
            // remaining as hh:mm:ss unless it exceeds 86400 seconds (one day), in which case the
            // accumulating label is shown. For 3725 seconds the parts are 3725/3600 = 1,
            // (3725%3600)/60 = 2 and 3725%60 = 5, giving 01:02:05.
            if (instrument.isDownloading()) {
                memoryEstimate = (int) instrument.getDownloadProgress();
                int timeRemaining = instrument.getDownloadTimeRemaining();
                if (timeRemaining > 86400) {
                    memoryText = DOWNLOAD_ACCUMULATING_LABEL;
                } else {
                    memoryText = DOWNLOAD_REMAINING_LABEL + " " + String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                            timeRemaining / 3600, (timeRemaining % 3600) / 60, timeRemaining % 60);
                }
            } else {
                // When no download runs, a data format of NONE means storage is off, so the bar
                // and the sample count are zeroed; every other format computes usage from memory
                // in use over capacity.
                switch (instrument.getDataFormat()) {
                case NONE:
                    samplesInMemory = 0;
                    memoryText = STORAGE_DISABLED_LABEL;
                    memoryEstimate = 0;

                    break;
                case CALBIN00:
                case RAWBIN00:
                default:

                    // Percent used: 512 of 1024 gives 50.0, shown as 50.00 with memoryEstimate 50.
                    // Any non-zero usage under 1% shows <1% and uses a fixed estimate of 3 for the
                    // bar.
                    double value = memInUse * 100.0 / memoryCapacity;
                    if (value == 0) {
                        memoryText = MEMORY_USED_LABEL + ": 0%";
                        memoryEstimate = 0;

                    } else if (value < 1) {
                        memoryText = MEMORY_USED_LABEL + ": <1%";
                        memoryEstimate = 3;

                    } else {
                        // Locale.ENGLISH keeps the decimal separator a dot whatever the user's
                        // locale.
                        memoryText = String.format(Locale.ENGLISH, MEMORY_USED_LABEL + ": %3.2f ", value) + "%";
                        memoryEstimate = (int) value;

                    }
                    // Sample estimate: memory in use minus the header and 4 more, divided by 4 per
                    // channel. With 10000 in use, a header of 1000 and 4 channels,
                    // (10000-1000-4)/16 = 562 with integer division. A negative result, when
                    // memory holds less than the header, is clamped to 0, and with no channels the
                    // count is 0, which avoids dividing by zero.
                    if (instrument.getInstrumentChannels().length == 0) {
                        samplesInMemory = 0L;
                    } else {
                        samplesInMemory = (memInUse
                                - instrument.getMemoryHeaderLength()
                                - 4) / (4 * instrument.getInstrumentChannels().length);
                        if (samplesInMemory < 0) {
                            samplesInMemory = 0;
                        }
                    }
                    break;
                }
            }
            // Widget work runs on the UI thread through asyncExec. Sampling mode sync runs for
            // every instrument, while the block guarded by statusCanvas runs only when the factory
            // section was built, since all of those widgets are created together.
            Display.getDefault().asyncExec(() -> {
                updateSamplingMode(samplingComposite, samplingRegimeSelector, instrument);
                if (statusCanvas != null && !statusCanvas.isDisposed()) {
                    factoryEnableCalibrationLoggingButton.setText(state.isEnabled() ? STOP_LOGGING : START_LOGGING);
                    calibrationGroup.layout();
                    statusCanvas.redraw();
                    memoryCanvas.redraw();
                    // memInUse is the value captured before asyncExec, so the button reflects
                    // memory as read during this update.
                    factoryDownloadButton.setEnabled(memInUse > 0);
                    factoryDownloadButton.setText(instrument.isDownloading() ? CANCEL_DOWNLOAD_LABEL : DOWNLOAD_LABEL);
                    enableBleachingButton(!instrument.isEnabled() && !instrument.isCurrentlyStreaming());
                    if (configureForShipmentButton != null) {
                        // Shipment configuration is offered only when the instrument is not
                        // enabled and the factory model is not interrogating FE modules.
                        configureForShipmentButton.setEnabled(!state.isEnabled() && !instrument.getFactoryModel().isInterrogatingFEModules());
                    }
                }
            });

        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());

        }

        // During instrument shutdown the method returns here, leaving notifications suppressed and
        // skipping the estimate and power refresh.
        if (instrument == null || instrument.isShuttingDown()) {
            return;
        }
        instrument.suppressNotifications(false);
        updateResourceEstimates();
        updatePowerValues();
    }

    /**
     * Sets the text of the bleaching button to enable or disable depending on
     * bleaching status
     */
    private void updateBleachingButtonText() {
        // The button text names the action the next press will take: disable while bleaching is
        // on, enable while it is off.
        String buttonText = isBleachingOn ? Messages.ConfigurationPage_BLEACHING_DISABLE_BUTTON
                : Messages.ConfigurationPage_BLEACHING_ENABLE_BUTTON;
        bleachingButton.setText(buttonText);
        bleachingButton.setToolTipText(buttonText + " " + BLEACHING_LABEL);
    }

    /**
     * calibrationStored is true when every optical signal channel has a non-default calibration,
     * and also when there are no such channels, since allMatch on an empty stream is true. The
     * flag is stored as the button's data and shown by colouring the text orange instead of black.
     */
    private void updateGainCalibrationButtonState(Button button) {
        boolean calibrationStored = instrument.getChannelList().stream()
                .filter(L2RuskinChannel::isOpticalSignalChannel)
                .allMatch(Predicate.not(L2RuskinChannel::hasDefaultCalibration));

        button.setData(calibrationStored);
        button.setForeground(calibrationStored ? Colours.ORANGE_MESSAGE : Colours.BLACK_MESSAGE);
    }

    /**
     * Keeps the mode combo in step with the instrument when the mode changed elsewhere. Both sides
     * are compared by display label, and nothing happens when they match. Otherwise the combo
     * moves to the instrument's label and the sampling controls are rebuilt. It returns early when
     * WidgetUtilities reports either widget as not accessible.
     */
    private void updateSamplingMode(Composite parent, Combo samplingModeCombo, ClientL2Model instrument) {
        if (!WidgetUtilities.isAccessible(parent, samplingModeCombo)) {
            return;
        }
        final String samplingMode = samplingModeCombo.getItem(samplingModeCombo.getSelectionIndex());
        // The instrument's mode is compared by its display label, the same text the combo holds.
        if (SamplingModeLabel.get(instrument.getSamplingMode()).equals(samplingMode)) {
            return;
        }
        // Selects the item that matches the mode's display label.
        samplingModeCombo.select(samplingModeCombo.indexOf(SamplingModeLabel.get(instrument.getSamplingMode())));
        createSamplingControls(parent);
        parent.requestLayout();
    }

    @Override
    public void updatedSamplingPeriod() {
        // unused
    }

    /**
     * The update button is enabled only when the schedule check is OKAY or WARNING (or an unlisted
     * value) and the model has unsaved changes that are not being written; ERROR, FORBIDDEN and
     * UNKNOWN always disable it. Revert follows only the dirty-and-not-writing rule. The method
     * returns early while the instrument is initialising or when the button does not exist.
     */
    public void updateEnableButton() {
        if ((instrument.isInitialising()) || (enableInstrumentButton == null) || (enableInstrumentButton.isDisposed())) {
            return;
        }
        final ParameterCheck checkvalue = instrument.getScheduleCheckValue();

        switch (checkvalue) {
        case ERROR:
        case FORBIDDEN:
        case UNKNOWN:
            enableInstrumentButton.setEnabled(false);
            break;
        case OKAY:
        case WARNING:
        default:
            enableInstrumentButton.setEnabled(instrument.isDirty() && !instrument.isWritingParameters());
            break;
        }
        revertSettingsButton.setEnabled(instrument.isDirty() && !instrument.isWritingParameters());
        buttonComposite.layout();
    }

    /**
     * Recomputes the power labels on the UI thread and does nothing when power values are hidden
     * or the labels are gone. Active energy per sample is converted from joules to millijoules and
     * rounded up: 0.0123 J becomes 12.3 mJ and displays as 13 mJ. Sleep power is scaled by one
     * million for the µW label, so 0.000045 displays as 45 µW, except that NA is shown when
     * continuous power applies.
     */
    private void updatePowerValues() {
        if (!hasPowerValues()) {
            return;
        }
        Display.getDefault().asyncExec(() -> {
            if (parent == null || parent.isDisposed()) {
                return;
            }
            if (activePowerLabel == null || activePowerLabel.isDisposed()) {
                return;
            }
            final long sampleOnTime = instrument.getSampleOnTime();
            final double activeMilliJoulesPerSample = instrument.calculateActiveJoulesRequiredPerSample() * 1000;
            final double sleepPowerPerSample = instrument.calculatePowerForSleep() * 1000 * 1000;
            final String sleepSamplePower = isContinuousPowerEnabled()
                    ? String.format("NA (%s)", Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL)
                    : String.format("%.0f \u00b5W", sleepPowerPerSample);
            // A change in the sleep text rebuilds the rows before values are written, so the
            // active-time row matches the current continuous state. This also happens on the first
            // call, while the sleep label is still empty.
            if (!sleepPowerLabel.getText().equals(sleepSamplePower)) {
                drawPowerTextWidgets();
            }
            activePowerLabel.setText(String.format("%.0f mJ", Math.ceil(activeMilliJoulesPerSample)));
            sleepPowerLabel.setText(sleepSamplePower);

            // After a rebuild that dropped the row, the field can still point at a disposed label,
            // hence the disposal check.
            if (activePowerTimeLabel != null && !activePowerTimeLabel.isDisposed()) {
                activePowerTimeLabel.setText(String.format("%d ms", sampleOnTime));
                activePowerTimeLabel.pack();
            }
            powerWidgetLabelComposite.requestLayout();
        });
    }

    /**
     * Runs the instrument's parameter verification on the calling thread and logs any failure.
     * Then, on the UI thread, it maps the check result to a colour: ERROR and FORBIDDEN red, OKAY
     * green, WARNING and UNKNOWN orange. The message is shown only while logging is not enabled;
     * when logging is enabled, the label is cleared but still recoloured.
     */
    @Override
    public void updateResourceEstimates() {
        try {
            instrument.verifyParameters();
        } catch (RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
        }
        Display.getDefault().asyncExec(() -> {
            if (parent == null || parent.isDisposed() || !isActive() || instrument == null) {
                return;
            }
            String userfeedbackText = instrument.getScheduleCheckText();
            ParameterCheck checkvalue = instrument.getScheduleCheckValue();

            Color userfeedbackColor = Colours.ORANGE;

            switch (checkvalue) {
            case ERROR:
                userfeedbackColor = Colours.RED;
                break;
            case FORBIDDEN:
                userfeedbackColor = Colours.RED;
                break;
            case WARNING:
                userfeedbackColor = Colours.ORANGE;
                break;
            case OKAY:
                userfeedbackColor = Colours.GREEN;
                break;
            case UNKNOWN:
                userfeedbackColor = Colours.ORANGE;
                break;
            default:
                break;
            }

            // Button states are refreshed from the same check result that colours the message.
            updateEnableButton();

            if (this.userFeedback != null && !this.userFeedback.isDisposed() && userfeedbackText != null
                    && userfeedbackColor != null) {
                if (!instrument.isLoggingEnabled()) {
                    userFeedback.setText(userfeedbackText);
                    this.userFeedback.setForeground(userfeedbackColor);
                } else {
                    userFeedback.setText("");
                    this.userFeedback.setForeground(userfeedbackColor);
                }
            }
        });

    }

    /**
     * Updates bleaching status based on isBleachingOn state variable set by
     * client
     */
    private void validateBleaching() {
        // Reads the bleaching state from the instrument and shows it: an amber LED and a disable
        // label when on, a grey LED and an enable label when off. A communication failure adds the
        // error label and sets the red image field, while the LED label keeps the image it already
        // had.
        try {
            isBleachingOn = instrument.isBleachingEnabled();
            bleachingStatusImage = (isBleachingOn ? LedImages.AMBER_LED : LedImages.GREY_LED);
            bleachingStatusLabel.setImage(bleachingStatusImage);
            updateBleachingButtonText();
        } catch (InstrCommException exception) {
            drawBleachingStatusError();
            LOG.error(exception.getMessage(), exception);
        }
    }

    /**
     * Switching voltage channel reloads its current and latency fields, with their listeners
     * detached, and then refreshes the page.
     */
    private class VoltageSensorSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            populateVoltageChannelDetails();
            update();
        }
    }

    /**
     * The current draw text box listener for the sensor parameters; only
     * digits, backspace and delete are accepted.
     */
    private class VoltageCurrentTextBoxListener implements ModifyListener, VerifyListener {

        /**
         * Writes the typed current draw to the selected voltage channel and runs update; an empty
         * box counts as 0.0.
         */
        @Override
        public void modifyText(ModifyEvent arg0) {
            double current = 0.0;
            if (voltageChannelCurrentTextBox.getText().length() == 0) {
                current = 0.0;
            } else {
                current = Double.parseDouble(voltageChannelCurrentTextBox.getText());
            }

            L2RuskinChannel channel = ((instrument.getVoltageChannels())[voltageChannelCombo.getSelectionIndex()]);
            channel.setCurrentDraw(current);
            update();
        }

        /**
         * Accepts a key only when it is a digit that keeps the text parseable, or when it is
         * backspace or delete. Everything else is rejected, including a decimal point and pasted
         * text, which carries no single character. For text 12 with the caret at the end, typing 5
         * builds 125, which parses, so the key is kept.
         */
        @Override
        public void verifyText(VerifyEvent event) {
            ((Text) event.widget).removeModifyListener(this);
            String newString;
            event.doit = false;
            char newchar = event.character;
            String string = ((Text) event.widget).getText();
            if (Character.isDigit(newchar)) {
                String newStringStart = string.substring(0, event.start);
                String newStringEnd = string.substring(event.end);
                newString = newStringStart + newchar + newStringEnd;
                try {
                    Double.parseDouble(newString);
                    event.doit = true;
                } catch (NumberFormatException e) {
                    event.doit = false;
                }
            }
            if (newchar == '\b' || newchar == '\u007f') {

                event.doit = true;
            }
            ((Text) event.widget).addModifyListener(this);
        }

    }

    /**
     * The voltage latency spinner listener that checks to see if the user has
     * inputted a valid number.
     */
    private class VoltageLatencySpinnerListener implements ModifyListener {

        /**
         * Validates the spinner's text against its own bounds. A number within 0 to 60000 clears
         * the tooltip and colour, writes the latency to the selected channel and runs update.
         * 70000 instead sets the too-large message with (60000) appended, turns the text red and
         * leaves the channel unchanged. Non-numeric text gets its own message.
         */
        @Override
        public void modifyText(ModifyEvent arg0) {
            String message = null;
            int latency = 0;

            try {
                latency = Integer.parseInt(voltageChannelLatencySpinner.getText());
                int maximum = voltageChannelLatencySpinner.getMaximum();
                int minimum = voltageChannelLatencySpinner.getMinimum();
                if (latency > maximum) {
                    message = VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL + "(" + maximum + ")";
                } else if (latency < minimum) {
                    message = VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL + "(" + minimum + ")";
                }
                if (latency > voltageChannelLatencySpinner.getMaximum()) {
                    voltageChannelLatencySpinner.setForeground(null);

                }
            } catch (NumberFormatException e) {
                message = "Current input is not numeric";
            }

            if (message == null) {
                voltageChannelLatencySpinner.setToolTipText("");
                voltageChannelLatencySpinner.setForeground(null);
                L2RuskinChannel channel = ((instrument.getVoltageChannels())[voltageChannelCombo
                        .getSelectionIndex()]);
                channel.setLatency(latency);
                update();
            } else {
                voltageChannelLatencySpinner.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
                voltageChannelLatencySpinner.setToolTipText(message);
            }
        }

    }

    /**
     * Action when 'store template' button is pressed.<br>
     * Gathers the descriptions and opens them in a save dialog to store a
     * JSON template.<br>
     */
    private class StoreTemplateListener extends SelectionAdapter {
        /**
         * Sets up the interrogated hardware modules first if that has not been done. It then opens
         * the JSON save dialog on a new shell parented to the active shell, passing the instrument
         * description plus the factory model's description and SF description.
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            if (!instrument.getFactoryModel().hasSetupHWModules()) {
                instrument.getFactoryModel().setupInterrogatedModules();
            }
            L2Description description = instrument.getDescription();
            Shell shell = new Shell(Display.getDefault().getActiveShell());
            JSONFileSaveDialog dialog = new JSONFileSaveDialog(shell, description, instrument.getFactoryModel().getDescription(), instrument.getFactoryModel().getSFDescription());
            dialog.open();
        }
    }

    /**
     * Creates a colour from the state's indicator on every paint and disposes it after drawing,
     * since an SWT Color holds a system resource.
     */
    private class StatusPaintListener implements PaintListener {
        @Override
        public void paintControl(PaintEvent e) {
            final Color fillColor = new Color(e.gc.getDevice(), state.getColorIndicator());
            drawStatusBar(e, state.getMessage(), fillColor);
            fillColor.dispose();
        }
    }

    /**
     * Maps the selected index back into getAvailableSamplingModes, which works because
     * populateSamplingRegimeControl fills the combo in that order. The old controls are disposed
     * and the field nulled before createSamplingControls runs, so that method does not dispose
     * them a second time.
     */
    class SamplingTypeListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            if (samplingControls != null) {
                samplingControls.dispose();
            }
            samplingControls = null;
            instrument.setSamplingMode(instrument.getAvailableSamplingModes().get(((Combo) e.getSource()).getSelectionIndex()));
            createSamplingControls(samplingComposite);
        }
    }

    /**
     * Restores the model from the instrument, refreshes the check message and buttons, then
     * repopulates the widgets from the reverted values.
     */
    private class RevertListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent ev) {
            LOG.info("Reverting HW to UI");
            instrument.revertSettings();
            updateResourceEstimates();
            populate();
        }
    }

    /**
     * Added only for OpticalClientModel instruments, so the cast holds; passes true to
     * restoreConfiguration.
     */
    public class RestoreConfigurationListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            ((OpticalClientModel) instrument).restoreConfiguration(true);
        }

    }

    /**
     * Serial streaming is enabled only when the serial option is chosen; choosing None disables
     * it.
     */
    private class RealtimeOptionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            instrument.setIsSerialStreamingEnabled((realtimeLinkCombo.getText()
                    .equals(ConfigurationPage.SERIAL_REALTIME_OPTION_LABEL)));
        }
    }

    /**
     * Converts the chosen display name back to an output format, applies it and refreshes the
     * tooltip. A name that cannot be converted is logged and the instrument keeps its previous
     * format.
     */
    private class RealtimeFormatListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            try {
                final L2OutputFormat format = L2OutputFormat.stringToL2OuputFormat(realtimeFormatCombo.getText());
                instrument.setOutputFormat(format);
                realtimeFormatCombo.setToolTipText(generateRealtimeFormatComboToolTip());
            } catch (RBRErrorException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    /**
     * Changing the ranging channel rebuilds the gain list for that channel.
     */
    private class RangingSensorSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            populateGainCombo();
        }
    }

    /**
     * When the power consumption composite is expanded or contracted, the
     * composite needs to recalculate its layout in order for the minimum size
     * to be reset. Otherwise, contracting the composite may have a min size
     * greater than its actual size, leaving blank spaces at the bottom of the
     * composite.
     */
    private class PowerExpansionListener implements IExpansionListener {

        /**
         * The composite to re-lay out; inside this class it shadows the page's parent field.
         */
        private final Composite parent;

        public PowerExpansionListener(Composite parent) {
            this.parent = parent;
        }

        @Override
        public void expansionStateChanged(ExpansionEvent e) {
            parent.layout(true);
            parent.redraw();
            // Flips on every expansion change, starting from false.
            isPowerCompositeExpanded = !isPowerCompositeExpanded;
        }

        @Override
        public void expansionStateChanging(ExpansionEvent e) {
            // Ignore
        }
    }

    /**
     * Paints the memory usage bar.
     */
    private class MemoryPaintListener implements PaintListener {

        @Override
        public void paintControl(PaintEvent e) {
            // The bar is green up to 100 percent and red beyond it.
            drawBar(e, memoryEstimate, (memoryEstimate > 100) ? Colours.RED : Colours.GREEN);
        }
    }

    private class GainSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Entry 0 switches the channel to automatic ranging. Entry i selects manual ranging
            // with available gain i-1, so with gains 1, 10 and 100, entry 2 sets gain 10. update
            // then refreshes the page.
            L2RuskinChannel channel = (instrument.getRangingChannels())[rangingChannelCombo.getSelectionIndex()];

            if (rangingGainCombo.getSelectionIndex() == 0) {
                channel.setRangingAutomatic();
            } else {
                channel.setRangingManual();
                channel.setRangingGain(channel.getRangingAvailableGains()[rangingGainCombo.getSelectionIndex() - 1]);
            }
            update();
        }
    }

    /**
     * Connects a fresh or the existing external source when the fresh battery
     * check box is toggled.
     */
    private class FreshBatteryListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Ticked connects a fresh battery of the chosen chemistry, looked up from the combo
            // data by its name; unticked returns to the existing external source.
            if (freshBatteryCheckBox.getSelection()) {
                Battery selection = (Battery) batteryChemistryCombo.getData(batteryChemistryCombo.getText());
                instrument.connectFreshExternalSource(selection);
            } else {
                instrument.connectExistingExternalSource();
            }
        }
    }

    /**
     * Launches the firmware update dialog.
     *
     */
    private class FirmwareUpdateListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Opens the firmware update dialog on the workbench's modal dialog shell.
            new FirmwareUpdateDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), instrument).open();
        }
    }

    private class FactoryDownloadListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // The same button cancels or starts, depending on whether a download is running at the
            // time of the click.
            if (instrument.isDownloading()) {
                cancelDownloadSelected();
            } else {
                downloadSelected();
            }
        }
    }

    private class ConfigureForShipmentListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Configuring for shipment is refused with an error dialog while bleaching is enabled;
            // a communication failure while checking or configuring is only logged.
            try {
                if (instrument.isBleachingEnabled()) {
                    UserNotification.error(String.format(RESTRICTING_CONFLICTED_OPERATION_TITLE, BLEACHING_LABEL),
                            String.format(RESTRICTING_CONFLICTED_OPERATION_DESCRIPTION, BLEACHING_LABEL, STREAMING));
                } else {
                    instrument.configureForShipment();
                }
            } catch (InstrCommException exception) {
                LOG.error(exception.getMessage(), exception);
            }

        }
    }

    private class ConfigureForLoggerConnectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Reconfigures the instrument for a logger connection, repopulates the widgets to show
            // the new settings, then writes them to the instrument through the update button's
            // listener.
            instrument.configureForLoggerConnection();
            populate();
            sensorEnableListener.writeSettingsToLogger();
        }
    }

    private class ConfigureForGen4LoggerConnectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Same sequence as the Gen3 listener, using the Gen4 configuration.
            instrument.configureForGen4LoggerConnection();
            populate();
            sensorEnableListener.writeSettingsToLogger();
        }
    }

    /**
     * Calibration enable listener.
     */
    private static class CalibrationEnableListener extends Sen3EnableListener {

        /**
         * Constructed with true, unlike the page's update listener, which passes false. enable,
         * isEnabled, stopInstrument, writeSettingsToLogger and runCalibration come from
         * Sen3EnableListener.
         */
        public CalibrationEnableListener(ClientL2Model instrument) {
            super(instrument, true);
        }

        /**
         * ODO and electronic compensation modes leave the instrument not enabled. In other modes,
         * a press while enabled only stops the instrument, and a press while stopped switches to
         * RAWBIN00 storage and enables. Optical modes then ask which optical non-temperature
         * channels to use, and cancelling that dialog ends without configuring. After
         * configureForCalibration, settings are written except for electronic compensation, and
         * the calibration runs.
         */
        @Override
        public void widgetSelected(SelectionEvent event) {
            CalibrationMode mode = instrument.getCalibrationMode();
            if (mode.isODO() || mode.isElectronicCompensationCalibration()) {
                enable = false;
            } else {
                if (isEnabled()) {
                    stopInstrument();
                    return;
                } else {
                    instrument.setNewDataFormat(L2DataFormat.RAWBIN00);
                }
                enable = true;
            }
            if (mode.isOpticalCalibration()) {
                List<L2RuskinChannel> opticalChannels = instrument.getDescription().
                        getChannelsAsList().
                        stream().
                        filter(L2RuskinChannel::isOpticalInstrumentChannel).
                        filter(Predicate.not(IRuskinChannel::isTemperatureChannel)).
                        collect(Collectors.toList());

                OpticalChannelSelectionDialog dialog = new OpticalChannelSelectionDialog(Display.getDefault().getActiveShell(), opticalChannels);

                if (dialog.open() != Window.OK) {
                    return;
                }
                instrument.setRealtimeFilenameSuffix(dialog.getFilenameSuffix());
            } else {
                instrument.setRealtimeFilenameSuffix("");
            }

            instrument.configureForCalibration();
            if (!mode.isElectronicCompensationCalibration()) {
                writeSettingsToLogger();
            }
            runCalibration();
        }
    }

    /**
     * The action taken when the selection of the calibration combo is changed.
     * Sets the calibration mode, configures the instrument for it and
     * repopulates the page.
     */
    private class CalibrationConfigurationComboListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            instrument.setCalibrationMode(CalibrationMode.valueOf(calibrationConfigurationSelectionCombo.getText()));
            instrument.configureForCalibration();
            populate();
        }
    }

    /**
     * Works on mouse down and only refreshes the button text on mouse up, so the text follows the
     * state set during the press. Toggling is refused with an error dialog while hardware
     * streaming is enabled.
     */
    private class BleachingListener extends MouseAdapter {
        @Override
        public void mouseDown(MouseEvent e) {
            if (instrument.isHWStreamingEnabled()) {
                UserNotification.error(String.format(RESTRICTING_CONFLICTED_OPERATION_TITLE, STREAMING),
                        String.format(RESTRICTING_CONFLICTED_OPERATION_DESCRIPTION, STREAMING, BLEACHING_LABEL));
            } else {
                try {
                    disposeBleachingStatusError();
                    if (!isBleachingOn) {
                        // Turning bleaching on keeps the instrument's result as the new state;
                        // turning it off negates the result, so a successful disable leaves
                        // isBleachingOn false and a refused one leaves it true.
                        isBleachingOn = instrument.enableBleaching(true);
                    } else {
                        isBleachingOn = !instrument.enableBleaching(false);
                    }
                    bleachingStatusImage = (isBleachingOn ? LedImages.AMBER_LED : LedImages.GREY_LED);
                } catch (InstrCommException exception) {
                    LOG.error(exception.getMessage(), exception);
                    drawBleachingStatusError();
                }
                // Applied after both the success and the error path; after an error this is the
                // red image set by drawBleachingStatusError.
                bleachingStatusLabel.setImage(bleachingStatusImage);
            }
        }

        @Override
        public void mouseUp(MouseEvent e) {
            updateBleachingButtonText();
        }
    }

    private class BaudRateListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Parses the chosen item back to an int; the items are only ever the supported rates
            // as decimal strings.
            int baudRate = Integer
                    .parseInt(serialBaudCombo.getItem(serialBaudCombo.getSelectionIndex()));
            instrument.setSerialConnectionSpeed(baudRate);
        }
    }

    private class BatteryChemistrySelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Choosing a chemistry connects a fresh source of that type right away, then
            // re-derives the fresh check box with the same rule as populatePowerWidgets.
            Battery selection = (Battery) batteryChemistryCombo.getData(batteryChemistryCombo.getText());
            instrument.connectFreshExternalSource(selection);
            freshBatteryCheckBox.setSelection(
                    instrument.getUsedExternalCapacity() == 0.0 && batteryChemistryCombo.getSelectionIndex() > 0);
            freshBatteryCheckBox.setEnabled(instrument.isUsedExternalSource());
        }
    }

    /**
     * Platform test behind the Windows-only background handling and tooltip refresh on this page.
     */
    public static boolean isWindows() {
        return RuntimeOptions.isWindows();
    }

    /**
     * Paint counter that drawBar uses outside Windows to refresh the memory tooltip on alternate
     * paints; it cycles between 0 and 1.
     */
    private int canvasRedrawCalls = 0;
    /**
     * Memory bar fill percentage set by update: the usage percent, the download progress, 3 for
     * usage under 1%, or 0. Values over 100 turn the bar red.
     */
    private int memoryEstimate;
    /**
     * Text drawn on the memory bar; it stays empty until the first update.
     */
    private String memoryText = "";

    private boolean isPowerCompositeExpanded;
    /**
     * Null when continuous power applied at the last rebuild, or a disposed leftover from an
     * earlier rebuild.
     */
    private Label activePowerTimeLabel;
    private Label activePowerLabel;
    private Label sleepPowerLabel;
    private Composite powerWidgetLabelComposite;

    /**
     * The listeners.
     */
    private final CalibrationConfigurationComboListener calibrationConfigurationComboListener = new CalibrationConfigurationComboListener();

    /**
     * Each listener is a single instance, so the populate methods can remove and re-add the same
     * object.
     */
    private final ConfigureForLoggerConnectionListener configureForLoggerConnectionListener = new ConfigureForLoggerConnectionListener();
    private final ConfigureForGen4LoggerConnectionListener configureForGen4LoggerConnectionListener = new ConfigureForGen4LoggerConnectionListener();
    private final ConfigureForShipmentListener configureForShipmentListener = new ConfigureForShipmentListener();
    private final GainSelectionListener rangingGainSelectionListener = new GainSelectionListener();
    private final RangingSensorSelectionListener rangingSensorSelectionListener = new RangingSensorSelectionListener();
    private final RealtimeOptionListener realtimeOptionListener = new RealtimeOptionListener();
    private final RealtimeFormatListener realtimeFormatListener = new RealtimeFormatListener();
    private final RevertListener revertListener = new RevertListener();
    private final SamplingTypeListener samplingTypeListener = new SamplingTypeListener();
    private final StoreTemplateListener storeTemplateListener = new StoreTemplateListener();
    private final BaudRateListener baudRateListener = new BaudRateListener();

    private final BleachingListener bleachingListener = new BleachingListener();

    private final VoltageCurrentTextBoxListener voltageCurrentTextBoxListener = new VoltageCurrentTextBoxListener();
    private final VoltageSensorSelectionListener voltageSensorSelectionListener = new VoltageSensorSelectionListener();
    private final VoltageLatencySpinnerListener voltageLatencySpinnerListener = new VoltageLatencySpinnerListener();

    /**
     * Set in createButtonSection and reused by both logger-connection listeners to write settings.
     */
    private Sen3EnableListener sensorEnableListener;

    /**
     * The parent composite
     */
    private Composite parent;

    /**
     * The main composite.
     */
    private Composite main;

    /**
     * The instrument state.
     */
    private InstrumentState state;

    /** The battery chemistry combo.
     *
     */
    private Combo batteryChemistryCombo;

    /**
     * The fresh battery check box.
     */
    private Button freshBatteryCheckBox;

    /**
     * The serial baud rate combo.
     */
    private Combo serialBaudCombo;

    /**
     * The realtime link option combo.
     */
    private Combo realtimeLinkCombo;

    /**
     * The realtime format combo.
     */
    private Combo realtimeFormatCombo;

    /**
     * The ranging session channel combo box.
     */
    private Combo rangingChannelCombo;

    /**
     * The ranging session gain combo box.
     */
    private Combo rangingGainCombo;

    /**
     * The voltage channel combo.
     */
    private Combo voltageChannelCombo;

    /**
     * The voltage latency spinner.
     */
    private Spinner voltageChannelLatencySpinner;

    /**
     * The voltage current draw text box.
     */
    private Text voltageChannelCurrentTextBox;

    /**
     * Holds the mode selector and samplingComposite; its background is applied again on Windows
     * whenever the controls are rebuilt.
     */
    private Group samplingGroup;

    /**
     * Container for the current ISamplingControl, replaced whenever the sampling mode changes.
     */
    private Composite samplingComposite;

    /**
     * The sampling regime selector.
     */
    private Combo samplingRegimeSelector;

    /**
     * The mode-specific controls currently shown; null before the first build and briefly while
     * SamplingTypeListener swaps them.
     */
    private ISamplingControl samplingControls;

    /**
     * Button composite.
     */
    private Composite buttonComposite;

    /**
     * The enable instrument button.
     */
    private Button enableInstrumentButton;

    /**
     * The revert settings button.
     */
    private Button revertSettingsButton;

    /**
     * The configure as Gen3 sensor button.
     */
    private Button configureAsGen3SensorButton;

    /**
     * The configure as Gen4 sensor button.
     */
    private Button configureAsGen4SensorButton;

    /**
     * The factory group.<br>
     * If in factory mode.
     */
    private Group factoryGroup;

    /**
     * The calibration group.
     */
    private Group calibrationGroup;

    /**
     * The calibration selection combo.
     */
    private Combo calibrationConfigurationSelectionCombo;

    /**
     * Start/stop logging button in the calibration group; populateFactoryCalibrationWidgets and
     * update both refresh its text.
     */
    private Button factoryEnableCalibrationLoggingButton;

    /**
     * The download button.
     */
    private Button factoryDownloadButton;

    /**
     * The status canvas.
     */
    private Canvas statusCanvas;

    /**
     * Canvas painted by MemoryPaintListener from memoryEstimate and memoryText.
     */
    private Canvas memoryCanvas;

    /**
     * The configure for shipment button.
     */
    private Button configureForShipmentButton;

    /**
     * The user feedback.
     */
    private Label userFeedback;

    /**
     * The Bleaching button group
     */
    private Group bleachingGroup;

    /**
     * The button used to enable and disable bleaching
     */
    private Button bleachingButton;

    /**
     * The label showing the bleaching status LED.
     */
    private Label bleachingStatusLabel;

    /**
     * The bleaching status icon to display Off (grey), On (amber), or Error (red) state
     */
    private Image bleachingStatusImage;

    /**
     * The error label shown when the bleaching state cannot be read or set by hardware
     */
    private Label bleachingStatusError;

    /**
     * A simple flag storing a boolean value for if bleaching is on or off.
     */
    private boolean isBleachingOn;

    /**
     * The samples in memory.
     */
    private long samplesInMemory;

}
