/*
 * Builds and refreshes the configuration form for an OpH instrument. It has sampling,
 * power-consumption and serial/realtime option sections, a button bar and a status line. For a
 * non-simulated instrument in the factory runtime it adds calibration, status, download and
 * shipment controls. createContent builds every section and then calls updateWidgets, which reads
 * the instrument model back into each widget. Listeners are handed updateWidgets as a callback, so
 * edits made through them refresh the whole page. The widget fields are shared between the create
 * and update methods, and each update method checks its widget first because some sections are
 * never built.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.Severity;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.logger.LoggerCalibrationChangedEvent;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.sampling.SamplingGroup;
import com.jalrivio.ruskin.ui.instrument.factory.listeners.ValidateCalibrationListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4EnableListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4FormPage;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.LabelUtils;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCanvas;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Configuration form page for OpH instruments.
 */
public class OpHConfigurationPage extends Gen4FormPage {

    private static final Logger LOG = Logger.getLogger(OpHConfigurationPage.class);

    /**
     * The "no realtime" entry reuses the gating page's label, and updateStreamingSelection selects
     * by these same strings, so the combo items and the selection logic must stay in step.
     */
    private static final String NONE = Messages.L2GatingConfigurationTabePage_NO_GATING_BUTTON_LABEL;
    private static final String REALTIME = Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL;
    private static final String[] REALTIME_OPTIONS = { NONE, REALTIME };
    private static final String CANCEL_DOWNLOAD_LABEL = Messages.ConfigurationPage_CANCEL_DOWNLOAD_LABEL;
    private static final String DOWNLOAD_LABEL = Messages.InstrumentDownloadPage_DOWNLOAD;
    private static final String START_LOGGING = Messages.InstrumentSchedulePage_START_LOGGING;
    private static final String STOP_LOGGING = Messages.InstrumentSchedulePage_STOP_LOGGING;

    /**
     * Null until createSamplingDetails runs, which is why updateSampling wraps it in an Optional.
     */
    private SamplingGroup samplingGroup;

    /**
     * Only created when continuous power is off at build time, so it can stay null for the life of
     * the page.
     */
    private Label activePowerTimeLabel;
    private Label activePowerLabel;
    private Label sleepPowerLabel;
    private Combo serialBaudCombo;
    private Combo realtimeLinkCombo;
    private Button enableInstrumentButton;
    private Button revertSettingsButton;
    private Button configureAsSensorButton;
    private Button configureFoilButton;
    private Label statusLabel;

    /// Factory only
    // Calibration
    private Combo calibrationModeCombo;

    private Button factoryEnableButton;

    // Status
    // Download
    private Button factoryDownloadButton;
    private Canvas memoryCanvas;
    private Canvas statusCanvas;

    private Button configureForShipmentButton;

    public OpHConfigurationPage(final FormEditor parent, final String id, final String title,
        final OpHClientModel instrument) {
        super(parent, id, title, instrument);
    }

    @Override
    public OpHClientModel getInstrument() {
        return (OpHClientModel)instrument;
    }

    @Subscribe
    public void handle(final ConfigurationModifiedEvent event) {
        // Events for a different serial ID or arriving while the page is inactive are ignored, so
        // one page only reacts to its own instrument.
        if (!isActive() || !instrument.getSerialID().equals(event.getSerialId())) {
            return;
        }
        // Refreshes only the controls that depend on dirty state and validation status, not the
        // combo selections.
        updateEnableButton();
        updateRevertButton();
        updateDeploymentStatus();
    }

    @Subscribe
    public void handle(final LoggerCalibrationChangedEvent event) {
        if (!isActive() || !instrument.getSerialID().equals(event.getSerialId())) {
            return;
        }
    }

    @Override
    public void update() {
        // Refreshes button states, status, memory and power readouts, but unlike updateWidgets it
        // leaves the combo selections, revert, foil, shipment and sampling widgets alone.
        updateConfigureAsSensorButton();
        updateDeploymentStatus();
        updateEnableButton();
        updateFactoryDownloadButton();
        updateFactoryEnableButton();
        updateFactoryMemory();
        updatePowerWidgets();
        updateStatus();
    }

    @Override
    protected void createContent(final Composite parent) {
        // Order sets the on-screen layout top to bottom; updateWidgets must come last because it
        // reads every widget field the create methods assign.
        createFirmwareUpdateBanner(parent);

        createInstrumentControls(parent);

        createFactoryControls(parent);
        createButtonBar(parent);

        createStatusMessage(parent);

        updateWidgets();
    }

    private void createButtonBar(final Composite parent) {
        final Composite buttonBar = RBRComposite.getColumned(parent, 4);

        enableInstrumentButton = RBRButton.getPush(buttonBar, false, Messages.ConfigurationPage_CODA_UPDATE_LABEL,
            new Gen4EnableListener(buttonBar, getInstrument()));

        revertSettingsButton = RBRButton.getPush(buttonBar, false,
            Messages.InstrumentConfigurePage_REVERT_BUTTON,
            new RevertListener(instrument, this::updateWidgets));
        // Starts disabled; updateRevertButton enables it once the model is dirty and no write is
        // in progress.
        revertSettingsButton.setEnabled(false);
        configureAsSensorButton = RBRButton.getPush(buttonBar, false,
            Messages.Solo2RTInformationPage_CONFIGURE_FOR_LOGGER_CONNECTION_LABEL,
            Messages.Solo2RTInformationPage_CONFIGURE_FOR_LOGGER_CONNECTION_TOOLTIP,
            new ConfigureForLoggerConnectionListener(buttonBar, getInstrument(), this::updateWidgets));

        configureFoilButton = RBRButton.getPush(buttonBar, false, Messages.OpHConfigurationPage_CONFIGURE_FOIL_BUTTON,
            new ConfigureFoilListener(getInstrument()));
    }

    private void createCalibrationDetails(final Composite parent) {
        final Composite calibrationComposite = RBRGroup.getColumned(parent, "Calibration", 2);

        final List<CalibrationMode> modes = CalibrationMode.getSupported(instrument.getDescription());
        // Items are the enum constant names, so the valueOf call below maps the combo text back to
        // the same constant.
        final String[] supportedCalibrationNames = modes.stream().map(Enum::name).toArray(String[]::new);
        calibrationModeCombo = RBRCombo.getUnlabelled(calibrationComposite,
            supportedCalibrationNames,
            new CalibrationConfigurationComboListener(instrument, this::updateWidgets));
        // Pushes the combo's initial selection into the model, so the model and combo agree before
        // any user change.
        instrument.setCalibrationMode(CalibrationMode.valueOf(calibrationModeCombo.getText()));

        factoryEnableButton = RBRButton.getPush(calibrationComposite, false, START_LOGGING,
            new Gen4EnableListener(calibrationComposite, getInstrument()));
    }

    private void createDownloadDetails(final Composite parent) {
        final Composite downloadComposite = RBRComposite.getColumned(parent, 2);
        memoryCanvas = RBRCanvas.get(downloadComposite, new MemoryPaintListener(instrument));
        // The initial label reflects a download already in progress; onDownloadStart and
        // onDownloadFinish swap it afterwards.
        factoryDownloadButton = RBRButton.getPush(downloadComposite, false,
            instrument.isDownloading() ? CANCEL_DOWNLOAD_LABEL : DOWNLOAD_LABEL,
            new FactoryDownloadListener(getInstrument(), this::onDownloadStart, this::onDownloadFinish));
    }

    private void createFactoryButtonBar(final Composite parent) {
        final Composite buttonBar = RBRComposite.getColumned(parent, 3);

        RBRButton.getPush(buttonBar, false, Messages.ConfigurationPage_STORE_TEMPLATE_LABEL,
            new StoreTemplateListener(instrument));

        configureForShipmentButton = RBRButton.getPush(buttonBar, false,
            Messages.ConfigurationPage_CONFIGURATION_FOR_SHIPPING_LABEL,
            new ConfigureForShipmentListener(instrument));

        RBRButton.getPush(buttonBar, false, "Validate calibrations",
            new ValidateCalibrationListener(instrument));
    }

    private void createFactoryControls(final Composite parent) {
        // Simulated instruments and non-factory runtimes get no factory section, leaving those
        // widget fields null.
        if (instrument.isSimulated() || !RuntimeOptions.isFactory()) {
            return;
        }

        final Composite factoryComposite = RBRGroup.getFormFitting(parent, "Factory");

        final Composite columns = RBRComposite.getColumnedWithoutMargins(factoryComposite, 2);

        createCalibrationDetails(RBRComposite.get(columns));

        final Composite column2 = RBRComposite.getFillingHorizontal(columns);
        createStatusDetails(column2);
        createDownloadDetails(column2);

        createFactoryButtonBar(factoryComposite);
    }

    private void createFirmwareUpdateBanner(final Composite parent) {
        // Nothing is shown when updates aren't allowed. Otherwise a required app update shows only
        // a warning, a recommended firmware update adds an update button, and if neither applies
        // no group is created.
        if (!instrument.isFirmwareUpdateAllowed()) {
            // hide the group and return
            return;
        } else {
            if (instrument.isRuskinUpdateRequired()) {
                final Group firmwareUpdateGroup = RBRGroup.get(parent,
                    Messages.ConfigurationPage_FIRMWARE_UPDATE_GROUP_LABEL);

                RBRLabel.getWarning(firmwareUpdateGroup, Messages.InstrumentInformationPage_FW_UNSUPPORTED);
            } else if (instrument.isFirmwareUpdateRecommended()) {
                final Group firmwareUpdateGroup = RBRGroup.get(parent,
                    Messages.ConfigurationPage_FIRMWARE_UPDATE_GROUP_LABEL);
                final Composite composite = RBRComposite.getColumned(firmwareUpdateGroup, 2);

                RBRButton.getPush(composite, Messages.InformationPage_UPDATE_BUTTON_LABEL,
                    Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP,
                    new FirmwareUpdateListener(instrument));
                RBRLabel.getWarning(composite, Messages.L2InformationPage_OUTDATED_FW);
            }
        }
    }

    private void createInstrumentControls(final Composite parent) {
        final Composite columns = RBRComposite.getColumned(parent, 2);

        final Composite column1 = RBRComposite.get(columns);

        createSamplingDetails(column1);
        createPowerDetails(column1);

        final Composite column2 = RBRComposite.get(columns);

        createSerialConnectionDetails(column2);
    }

    private void createPowerDetails(final Composite parent) {
        final Composite powerComposite = RBRGroup.get(parent, Messages.ConfigurationPage_POWER_GROUP_LABEL);

        final ExpandableComposite expandableComposite = RBRComposite.getFillingExpandable(powerComposite,
            Messages.ConfigurationPage_POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING);
        expandableComposite.addExpansionListener(new PowerExpansionListener(powerComposite));

        final Composite powerWidgetLabelComposite = RBRComposite.getColumned(expandableComposite, 1);
        expandableComposite.setClient(powerWidgetLabelComposite);

        activePowerLabel = RBRLabel.get(powerWidgetLabelComposite,
            Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_POWER_LABEL, "");

        // With continuous power the active time is not meaningful, so the label is omitted;
        // updatePowerWidgets checks the label before writing to it.
        if (!isContinuousPowerEnabled()) {
            activePowerTimeLabel = RBRLabel.get(powerWidgetLabelComposite,
                Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_TIME_LABEL, "");
        }

        sleepPowerLabel = RBRLabel.get(powerWidgetLabelComposite,
            Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_LABEL, "");
    }

    private void createSamplingDetails(final Composite parent) {
        final Group samplingComposite = RBRGroup.get(parent, Messages.ConfigurationPage_SAMPLING_GROUP_LABEL);
        samplingGroup = new SamplingGroup(samplingComposite, getInstrument());
    }

    private void createSerialConnectionDetails(final Composite parent) {
        final Composite optionsComposite = RBRGroup.get(parent, Messages.ConfigurationPage_OPTIONS_GROUP_LABEL);

        realtimeLinkCombo = RBRCombo.get(optionsComposite, Messages.ConfigurationPage_REALTIME_OPTION_LABEL,
            REALTIME_OPTIONS,
            new RealtimeOptionListener((Gen4ClientModel)instrument));

        serialBaudCombo = RBRCombo.get(optionsComposite, Messages.ConfigurationPage_SERIAL_OPTION_LABEL,
            getSupportedBaudRates(),
            new BaudRateListener(instrument));
    }

    private void createStatusDetails(final Composite parent) {
        statusCanvas = RBRCanvas.get(parent, new StatusPaintListener(instrument));

        updateStatus();
    }

    private void createStatusMessage(final Composite parent) {
        statusLabel = RBRLabel.getWrapping(parent);
        updateDeploymentStatus();
    }

    private String[] getSupportedBaudRates() {
        // Converts the model's integer rates to strings, e.g. {9600, 115200} becomes "9600",
        // "115200"; updateBaudSelection selects using the same Integer.toString form.
        return Arrays.stream(instrument.getSupportedSerialConnectionRates())
            .mapToObj(Integer::toString)
            .toArray(String[]::new);
    }

    /**
     * True only in continuous sampling mode when the sampling period equals the sample-on time.
     * For example, period 1000 with on-time 1000 gives true, while 1000 with 250 gives false; any
     * non-continuous mode gives false.
     */
    private boolean isContinuousPowerEnabled() {
        if (instrument.getSamplingMode().isContinuousSampling()) {
            final long samplingPeriod = instrument.getLoggingSamplingPeriod();
            final long sampleOnTime = instrument.getSampleOnTime();
            if (samplingPeriod - sampleOnTime == 0) {
                return true;
            }
        }
        return false;
    }

    private void onDownloadFinish() {
        factoryDownloadButton.setText(DOWNLOAD_LABEL);
        factoryDownloadButton.requestLayout();
    }

    private void onDownloadStart() {
        factoryDownloadButton.setText(CANCEL_DOWNLOAD_LABEL);
        factoryDownloadButton.requestLayout();
    }

    private void updateBaudSelection() {
        if (!WidgetUtilities.isAccessible(serialBaudCombo)) {
            return;
        }
        // Selects by the speed's decimal string, matching the items built in
        // getSupportedBaudRates.
        serialBaudCombo.select(Integer.toString(instrument.getSerialConnectionSpeed()));
    }

    private void updateCalibrationMode() {
        if (RuntimeOptions.isFactory() && WidgetUtilities.isAccessible(calibrationModeCombo)) {
            calibrationModeCombo.select(instrument.getCalibrationMode().name());
        }
    }

    private void updateConfigureAsSensorButton() {
        if (instrument.isInitialising() || !WidgetUtilities.isAccessible(configureAsSensorButton)) {
            return;
        }
        // Disabled while parameters are being written, when the status is critical, or once the
        // instrument holds its maximum number of datasets.
        configureAsSensorButton.setEnabled(!instrument.isWritingParameters() && !instrument.getStatus().isCritical()
            && !getInstrument().hasMaxDatasets());
    }

    private void updateConfigureFoilButton() {
        if (instrument.isInitialising() || !WidgetUtilities.isAccessible(configureFoilButton)) {
            return;
        }
        // Foil configuration is only offered while the instrument is not enabled and no parameter
        // write is running.
        configureFoilButton.setEnabled(!instrument.isEnabled() && !instrument.isWritingParameters());
    }

    private void updateConfigureForShipmentButton() {
        if (!RuntimeOptions.isFactory() || !WidgetUtilities.isAccessible(configureForShipmentButton)) {
            return;
        }
        configureForShipmentButton
            .setEnabled(!instrument.isEnabled() && !instrument.getFactoryModel().isInterrogatingFEModules());
    }

    private void updateDeploymentStatus() {
        if (!WidgetUtilities.isAccessible(statusLabel)) {
            return;
        }
        // The max-datasets condition takes precedence over the model status and is always shown as
        // critical.
        if (getInstrument().hasMaxDatasets()) {
            statusLabel.setForeground(LabelUtils.toColour(Severity.CRITICAL));
            statusLabel.setText(Messages.Gen4ConfigurationValidator_MAX_DATASETS_REACHED_ERROR);
            statusLabel.requestLayout();
        } else {
            final Status status = instrument.getStatus();
            statusLabel.setForeground(LabelUtils.toColour(status.getSeverity()));
            statusLabel.setText(status.getMessage());
            statusLabel.requestLayout();
        }
    }

    private void updateEnableButton() {
        if (instrument.isInitialising() || !WidgetUtilities.isAccessible(enableInstrumentButton)) {
            return;
        }
        // Writing settings needs unsaved changes, no write already in progress, and room for
        // another dataset.
        enableInstrumentButton
            .setEnabled(instrument.isDirty() && !instrument.isWritingParameters() && !getInstrument().hasMaxDatasets());
    }

    private void updateFactoryDownloadButton() {
        if (!RuntimeOptions.isFactory() || !WidgetUtilities.isAccessible(factoryDownloadButton)) {
            return;
        }
        try {
            // getMemoryUsed can throw; the exception is logged, and the button's enabled state and
            // label are left as they were.
            factoryDownloadButton.setEnabled(!instrument.isDownloading() && instrument.getMemoryUsed() > 0);
            factoryDownloadButton.setText(instrument.isDownloading() ? CANCEL_DOWNLOAD_LABEL : DOWNLOAD_LABEL);
            factoryDownloadButton.requestLayout();
        } catch (final RBRInstrumentException e) {
            LOG.error("Unable to update factory download button state: " + e.getMessage());
        }
    }

    private void updateFactoryEnableButton() {
        if (!RuntimeOptions.isFactory() || !WidgetUtilities.isAccessible(factoryEnableButton)) {
            return;
        }
        final String text = instrument.isEnabled() ? STOP_LOGGING : START_LOGGING;
        // The label is set and re-laid out only when it actually changes, avoiding a layout pass
        // on every refresh.
        if (!factoryEnableButton.getText().equals(text)) {
            factoryEnableButton.setText(text);
            factoryEnableButton.requestLayout();
        }
        // While logging, the button stays enabled so logging can be stopped even at the dataset
        // limit; starting requires being below that limit.
        factoryEnableButton.setEnabled(instrument.isEnabled() || !getInstrument().hasMaxDatasets());
    }

    private void updateFactoryMemory() {
        if (!RuntimeOptions.isFactory() || !WidgetUtilities.isAccessible(memoryCanvas)) {
            return;
        }
        memoryCanvas.redraw();
    }

    private void updatePowerWidgets() {
        if (!WidgetUtilities.isAccessible(activePowerLabel, sleepPowerLabel)) {
            return;
        }

        final long sampleOnTime = instrument.getSampleOnTime();
        final double activeMilliJoulesPerSecond = instrument.calculateActiveJoulesRequiredPerSample();
        final SamplingSchedule selectedSchedule = getInstrument().getSelectedSamplingSchedule();
        // With no selected schedule the rate is 0, and the division below is skipped, giving 0.
        final double samplesPerSecond = selectedSchedule == null ? 0 : selectedSchedule.getSamplesPerSecond();
        // Per-sample active energy is the model value divided by samples per second, e.g. 50 at 2
        // samples/s gives 25, shown as "25 mJ" after %.0f rounding.
        final double activeMilliJoulesPerSample = samplesPerSecond > 0 ? activeMilliJoulesPerSecond / samplesPerSecond
            : 0;
        // Scaled by 1,000,000 and printed with a µW suffix, so 0.000025 would show as "25 µW".
        final double sleepPowerPerSample = instrument.calculatePowerForSleep() * 1000 * 1000;

        String sleepSamplePower;
        if (isContinuousPowerEnabled()) {
            sleepSamplePower = String.format("NA (%s)",
                Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL);
        } else {
            sleepSamplePower = String.format("%.0f \u00b5W",
                sleepPowerPerSample);
        }

        activePowerLabel.setText(String.format("%.0f mJ", activeMilliJoulesPerSample));
        sleepPowerLabel.setText(sleepSamplePower);

        // Checked because the active-time label exists only when continuous power was off at build
        // time.
        if (WidgetUtilities.isAccessible(activePowerTimeLabel)) {
            activePowerTimeLabel.setText(String.format("%d ms", sampleOnTime));
            activePowerTimeLabel.pack();
        }

        activePowerLabel.requestLayout();
    }

    private void updateRevertButton() {
        if (instrument.isInitialising() || !WidgetUtilities.isAccessible(revertSettingsButton)) {
            return;
        }
        revertSettingsButton.setEnabled(instrument.isDirty() && !instrument.isWritingParameters());
    }

    private void updateSampling() {
        // Safe to call before createSamplingDetails has run, since a null group is skipped.
        Optional.ofNullable(samplingGroup).ifPresent(SamplingGroup::update);
    }

    private void updateStatus() {
        if (!RuntimeOptions.isFactory() || !WidgetUtilities.isAccessible(statusCanvas)) {
            return;
        }
        statusCanvas.redraw();
    }

    private void updateStreamingSelection() {
        if (!WidgetUtilities.isAccessible(realtimeLinkCombo)) {
            return;
        }
        // Maps the model's streaming flag onto the two fixed combo entries.
        realtimeLinkCombo.select(instrument.isSerialStreamingEnabled() ? REALTIME : NONE);
    }

    private void updateWidgets() {
        updateBaudSelection();
        updateCalibrationMode();
        updateConfigureAsSensorButton();
        updateConfigureFoilButton();
        updateConfigureForShipmentButton();
        updateDeploymentStatus();
        updateEnableButton();
        updateFactoryDownloadButton();
        updateFactoryEnableButton();
        updateFactoryMemory();
        updatePowerWidgets();
        updateRevertButton();
        updateSampling();
        updateStatus();
        updateStreamingSelection();
    }

}
