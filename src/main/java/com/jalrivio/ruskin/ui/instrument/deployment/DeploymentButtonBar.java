/*
 * Builds and refreshes the deployment controls for one Gen4 instrument: a start/stop logging
 * button, an optional pause/resume button, auto-deploy, optional sensor discovery, download
 * latest, a progress area and a wrapping status label, plus a calibration mode combo and factory
 * buttons when the factory role is active. The constructor builds the widgets once, and update()
 * reads the instrument state and pushes it into each widget. The @Subscribe handlers react to
 * configuration, status and download events, but only those for this instrument. Most update
 * methods queue their work with Display.asyncExec and return early if the widget is no longer
 * accessible. Call dispose() to release the event subscriptions.
 */
package com.jalrivio.ruskin.ui.instrument.deployment;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentConfigurationStatusChangedEvent;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadCancelledEvent;
import com.jalrivio.ruskin.common.events.instrument.dowload.DownloadRequestedEvent;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.common.validation.Status;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.gen4.Gen4InstrumentState;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.CalibrationDeploymentComposite;
import com.jalrivio.ruskin.ui.instrument.factory.configuration.listener.CalibrationConfigurationSelectionListener;
import com.jalrivio.ruskin.ui.instrument.factory.configuration.listener.ConfigureForShipmentListener;
import com.jalrivio.ruskin.ui.instrument.factory.configuration.listener.InstrumentConfigureForSsmListener;
import com.jalrivio.ruskin.ui.instrument.factory.listeners.ValidateCalibrationListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4EnableListener;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.Accessible;
import com.jalrivio.ruskin.ui.widgets.LabelUtils;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class DeploymentButtonBar {

    private static final Logger LOG = Logger.getLogger(DeploymentButtonBar.class);

    private static final String SAMPLING_PAUSE = Messages.ConfigurationPage_PAUSE_BUTTON_LABEL;
    private static final String SAMPLING_RESUME = Messages.ConfigurationPage_RESUME_BUTTON_LABEL;

    private static final String START_LOGGING = Messages.InstrumentSchedulePage_START_LOGGING;
    private static final String STOP_LOGGING = Messages.InstrumentSchedulePage_STOP_LOGGING;

    /**
     * Column count of both button grids, and the span the status label takes under the factory
     * role.
     */
    private static final int NUM_BUTTONS_PER_ROW = 5;
    /**
     * Wrap width of the status label: the card header width less a 15-pixel margin scaled for the
     * screen.
     */
    private static final int MAX_TEXT_WIDTH = Card.HEADER_WIDTH - ScreenUtils.getWidgetScaling(15);

    private Combo calibrationModeCombo;

    private Button autoDeployButton;
    private Button enableInstrumentButton;
    private Button pauseResumeButton;
    private Button downloadButton;
    private Button discoverSensorsButton;

    private Button configureForShipmentButton;
    private Button configureForSsmButton;
    private Button validateCalibrationButton;

    private Button customDeploymentButton;
    private Button defaultDeploymentButton;
    private Text deploymentText;

    private Composite progressComposite;
    private CalibrationDeploymentComposite calibrationDeploymentComposite;
    private Label instrumentStatusLabel;

    private final Composite parent;
    private final Gen4ClientModel instrument;
    private final EventManager eventManager = new EventManager(this);

    public DeploymentButtonBar(final Composite parent, final Gen4ClientModel instrument) {
        this.instrument = instrument;
        this.parent = parent;

        // Widgets are built in the constructor, and several depend on instrument capabilities or
        // the factory role, so fields such as pauseResumeButton or discoverSensorsButton may stay
        // null for the object's whole life.
        create();
    }

    public void dispose() {
        eventManager.dispose();
    }

    /** Set the text of the status label */
    @Subscribe
    public void handle(final ConfigurationModifiedEvent event) {
        // Events for other instruments are dropped by comparing serial IDs. While sensors are
        // being discovered, the discovery status replaces the general status.
        if (instrument.getSerialID().equals(event.getSerialId()) && WidgetUtilities.isAccessible(instrumentStatusLabel)) {
            final Status status = instrument.isDiscoveringSensors() ? instrument.getDiscoveringSensorStatus() : instrument.getStatus();
            updateOnStatus(status);
        }
    }

    /** Set the text of the status label */
    @Subscribe
    public void handle(final DeploymentConfigurationStatusChangedEvent event) {
        // Same serial and label check as above, but the status comes from the event itself rather
        // than from the instrument.
        if (instrument.getSerialID().equals(event.getSerialId()) && WidgetUtilities.isAccessible(instrumentStatusLabel)) {
            final Status status = event.getStatus();
            updateOnStatus(status);
        }
    }

    @Subscribe
    public void handle(final DownloadCancelledEvent event) {
        if (!event.isFor(instrument)) {
            return;
        }
        // After a cancel, the download button gets its label back, the progress widgets are
        // removed, logging can be toggled again, and pause/resume is re-evaluated from a fresh
        // state read.
        resetDownloadWidgets();
        enableInstrumentButton.setEnabled(true);
        updatePauseResumeWidgets(getInstrumentState());

        parent.layout(true);
    }

    @Subscribe
    public void handle(final DownloadRequestedEvent event) {
        if (!event.isFor(instrument)) {
            return;
        }
        // While a download runs, the logging toggle and pause are disabled. pauseResumeButton is
        // null when the instrument has no pause feature.
        enableInstrumentButton.setEnabled(false);
        if (pauseResumeButton != null) {
            pauseResumeButton.setEnabled(false);
        }
        parent.layout(true);
    }

    public void update() {
        // The state is read once, so every widget below reflects the same snapshot. Most of these
        // calls only queue work on the display thread.
        final InstrumentState state = getInstrumentState();

        updateEnableButton(state);
        updateDownloadButton(state);
        updateFactoryWidgets(state);
        updatePauseResumeWidgets(state);
        updateDiscoverSensorsButton();
        updateInstrumentStatus();

        // Present only under the factory role for generation 3.5 instruments.
        Optional.ofNullable(calibrationDeploymentComposite).ifPresent(CalibrationDeploymentComposite::update);
    }

    private void create() {
        // The area spans two columns and takes spare vertical space. White is applied after the
        // children exist, so the recursive call covers them too.
        final Composite area = RBRComposite.getSpanning(parent, 2);
        final GridData gd = (GridData) area.getLayoutData();
        gd.grabExcessVerticalSpace = true;
        createButtonBar(area);

        WidgetUtilities.setCompositeColourRecursively(area, Colours.WHITE);
    }

    private void createAutoDeployButton(final Composite parent) {
        autoDeployButton = RBRButton.getPush(
            parent,
            false,
            Messages.DeploymentButtonBar_AUTO_DEPLOY,
            new AutoDeploymentListener(instrument));

        // Besides queuing the enable/tooltip refresh, this sets the instrument's
        // check-for-deployment flag.
        updateAutoDeployButton();
    }

    private void createButtonBar(final Composite parent) {
        if (RuntimeOptions.hasFactoryRole()) {
            if (instrument.isGeneration3_5()) {
                calibrationDeploymentComposite = new CalibrationDeploymentComposite(parent, instrument);
            }

            // The factory row is built above the main button row and is laid out in its own
            // five-column grid.
            final Composite factoryButtonBar = RBRComposite.getColumnedSpanning(parent, NUM_BUTTONS_PER_ROW, NUM_BUTTONS_PER_ROW);
            createCalibrationModeOptions(factoryButtonBar);
            createFactoryButtons(factoryButtonBar);
            factoryButtonBar.requestLayout();
        }

        final Composite buttonBar = RBRComposite.getColumned(parent, NUM_BUTTONS_PER_ROW);
        createEnableButton(buttonBar);
        createPauseResumeWidgets(buttonBar);
        createAutoDeployButton(buttonBar);
        createDiscoverSensorsButton(buttonBar);
        createDownloadButton(buttonBar);

        // The progress area takes the cell after the download button. It is handed to
        // DownloadLatestDatasetListener, and resetDownloadWidgets clears its children.
        progressComposite = RBRComposite.get(buttonBar);
        final GridData layoutData = (GridData) progressComposite.getLayoutData();
        layoutData.verticalAlignment = SWT.CENTER;
        buttonBar.requestLayout();

        // The status label must exist before the listeners below are attached, because
        // DiscoverSensorsListener receives it at construction.
        createStatusLabel(RBRComposite.getSpanning(parent, NUM_BUTTONS_PER_ROW));

        downloadButton.addSelectionListener(new DownloadLatestDatasetListener(instrument, progressComposite));
        // discoverSensorsButton stays null when discovery is unsupported, so both conditions guard
        // the listener.
        if (instrument.isSensorDiscoverySupported() && discoverSensorsButton != null) {
            discoverSensorsButton.addSelectionListener(new DiscoverSensorsListener(instrument, instrumentStatusLabel));
        }
    }

    private void createConfigureForSSMButton(final Composite parent) {
        // The SSM checkbox is offered only to instruments without multi-schedule support, and its
        // initial check mark comes from the instrument.
        if (instrument.supportsMultiSchedule()) {
            return;
        }
        configureForSsmButton = RBRButton.getCheck(
            parent,
            false,
            "Configure for SSM",
            "",
            instrument.isConfigureForSSMConnection(),
            new InstrumentConfigureForSsmListener(instrument));
    }

    private void createDiscoverSensorsButton(final Composite parent) {
        // With no button created, the field stays null and updateDiscoverSensorsButton skips its
        // work.
        if (!instrument.isSensorDiscoverySupported()) {
            return;
        }
        discoverSensorsButton = RBRButton.getPush(
            parent,
            false,
            Messages.DeploymentButtonBar_DISCOVER_SENSORS);
        updateDiscoverSensorsButton();
    }

    private void createFactoryButtons(final Composite parent) {
        // Simulated instruments get no factory buttons. The role check repeats the one in
        // createButtonBar.
        if (instrument.isSimulated() || !RuntimeOptions.hasFactoryRole()) {
            return;
        }

        configureForShipmentButton = RBRButton.getPush(parent, false, "Configure for shipment", new ConfigureForShipmentListener(instrument));
        createConfigureForSSMButton(parent);
        validateCalibrationButton = RBRButton.getPush(parent, false, "Validate calibrations", new ValidateCalibrationListener(instrument));
    }

    private void createDownloadButton(final Composite parent) {
        downloadButton = RBRButton.getPush(parent, false, Messages.DeploymentButtonBar_DOWNLOAD_LATEST);
        // On Windows the width hint is set to the measured width of the button's text.
        if (RuntimeOptions.isWindows()) {
            final GridData data = (GridData) downloadButton.getLayoutData();
            data.widthHint = WidgetUtilities.getDisplayedTextWidth(downloadButton, downloadButton.getText());
        }
        updateDownloadButton(getInstrumentState());
    }

    private void createEnableButton(final Composite parent) {
        // The button starts with empty text; updateEnableButton sets START_LOGGING or STOP_LOGGING
        // later.
        enableInstrumentButton = RBRButton.getPush(parent, false, "", new Gen4EnableListener(parent, instrument));
        if (RuntimeOptions.isWindows()) {
            final GridData data = (GridData) enableInstrumentButton.getLayoutData();
            // The width is measured from START_LOGGING because the button's own text is still
            // empty at this point.
            data.widthHint = WidgetUtilities.getDisplayedTextWidth(enableInstrumentButton, START_LOGGING);
        }
        updateEnableButton(getInstrumentState());
    }

    private void createCalibrationModeOptions(final Composite parent) {
        if (instrument.isSimulated() || !RuntimeOptions.hasFactoryRole()) {
            return;
        }

        // The combo items are the enum names of the calibration modes supported by this
        // instrument's description.
        calibrationModeCombo = RBRCombo.get(parent, false, "Mode", getSupportedCalibrationModes(), new CalibrationConfigurationSelectionListener(instrument));
    }

    private void createPauseResumeWidgets(final Composite parent) {
        // Without the pause feature the field stays null, and every pause/resume update returns
        // early.
        if (!instrument.hasPauseFeature()) {
            return;
        }
        pauseResumeButton = RBRButton.getPush(
            parent,
            false,
            "",
            new DeploymentPauseResumeSelectionListener(instrument));
    }

    private void createStatusLabel(final Composite parent) {
        instrumentStatusLabel = RBRLabel.getWrapping(parent, "", MAX_TEXT_WIDTH);
        // Only under the factory role does the label's parent composite span a full row of
        // NUM_BUTTONS_PER_ROW columns.
        if (!RuntimeOptions.hasFactoryRole()) {
            return;
        }

        final GridData gd = (GridData) instrumentStatusLabel.getParent().getLayoutData();
        gd.horizontalSpan = NUM_BUTTONS_PER_ROW;
    }

    private String[] getSupportedCalibrationModes() {
        return CalibrationMode.getSupported(instrument.getDescription())
            .stream()
            .map(Enum::name)
            .toArray(String[]::new);
    }

    /**
     * A fatal read error is logged and replaced by UNKNOWN, so a refresh carries on instead of
     * throwing.
     */
    private InstrumentState getInstrumentState() {
        try {
            return instrument.getInstrumentState();
        } catch (final RBRFatalException e) {
            LOG.error("Failed to get instrument state: " + e.getMessage());
            return Gen4InstrumentState.UNKNOWN;
        }
    }

    private boolean isInstrumentEnableable() {
        // Logging can be started only when the instrument is not downloading, erasing or writing
        // parameters, and is not simulated.
        return !instrument.isDownloading() && !instrument.isErasing() && !instrument.isWritingParameters() && !instrument.isSimulated();
    }

    private void resetDownloadWidgets() {
        // Accessible.of skips a null or disposed widget, so this is harmless after the bar has
        // been torn down.
        Accessible.of(downloadButton).ifPresent(button -> button.setText(Messages.DeploymentButtonBar_DOWNLOAD_LATEST));
        Accessible.of(progressComposite).ifPresent(WidgetUtilities::disposeChildren);
    }

    private void updateAutoDeployButton() {
        // The flag is set at once, while the button refresh below waits for the display thread.
        instrument.setCheckForDeployment(true);

        Display.getDefault().asyncExec(() -> {
            if (!WidgetUtilities.isAccessible(autoDeployButton)) {
                return;
            }

            final Deployment deploymentModel = instrument.getDeployment();
            // Enabled only when a deployment model exists and the instrument is idle. The tooltip
            // depends on the model alone and is set on both the button and its parent.
            autoDeployButton.setEnabled(deploymentModel != null && instrument.isInstrumentIdle());

            final String tooltip = deploymentModel != null ? Messages.L2SetupTab_DEPLOYMENT_ALLOWED_TOOLTIP : Messages.L2SetupTab_DEPLOYMENT_DENIED_TOOLTIP;
            WidgetUtilities.setToolTipTextIfUpdated(autoDeployButton.getParent(), tooltip);
            WidgetUtilities.setToolTipTextIfUpdated(autoDeployButton, tooltip);
        });
    }

    private void updateDiscoverSensorsButton() {
        Display.getDefault().asyncExec(() -> {
            if (!WidgetUtilities.isAccessible(discoverSensorsButton)) {
                return;
            }
            discoverSensorsButton.setEnabled(instrument.isInstrumentIdle());
        });
    }

    private void updateDownloadButton(final InstrumentState state) {
        Display.getDefault().asyncExec(() -> {
            if (!WidgetUtilities.isAccessible(downloadButton)) {
                return;
            }

            // The erase flag comes from the state captured by the caller, but isWritingParameters
            // is read when the task actually runs.
            final boolean isBusy = state.isErasing() || instrument.isWritingParameters();
            boolean hasMemory;
            try {
                // A failed memory read counts as an empty memory, which keeps the button disabled.
                hasMemory = instrument.getMemoryUsed() > 0;
            } catch (final RBRInstrumentException e) {
                LOG.error("Failed to read memory: " + e.getMessage());
                hasMemory = false;
            }
            downloadButton.setEnabled(!isBusy && hasMemory);

            // The tooltip says whether the latest dataset would be appended to an existing file or
            // downloaded as a new one.
            final boolean hasAppendableFile = instrument.hasAppendableFile(instrument.getLatestDatasetLabel());
            WidgetUtilities.setToolTipTextIfUpdated(downloadButton, hasAppendableFile ? Messages.DeploymentButtonBar_APPEND_DATASET_TOOLTIP : Messages.DeploymentButtonBar_DOWNLOAD_DATASET_TOOLTIP);
            downloadButton.requestLayout();
        });
    }

    private void updateEnableButton(final InstrumentState state) {
        Display.getDefault().asyncExec(() -> {
            if (!WidgetUtilities.isAccessible(enableInstrumentButton)) {
                return;
            }

            // Simulated instruments always show a disabled START_LOGGING button.
            if (instrument.isSimulated()) {
                updateSimulatedInstrument(state);
                return;
            }

            // The label's text is read below, so the task gives up if the label is gone.
            if (instrumentStatusLabel == null || instrumentStatusLabel.isDisposed()) {
                return;
            }

            // The button still shows STOP_LOGGING but the state is disabled, meaning logging has
            // just stopped, so auto-deploy availability is checked again.
            if (enableInstrumentButton.getText().equals(STOP_LOGGING) && state.isDisabled()) {
                updateAutoDeployButton();
            }

            // The branches are checked in order. First, a non-blank status label, logging off and
            // a download in progress disable the button, showing START_LOGGING. Second, erasing or
            // writing parameters disable it with STOP_LOGGING. Third, a label that no longer
            // matches the state is corrected and the button enabled; for example, an enabled state
            // with START_LOGGING shown switches to STOP_LOGGING. Otherwise nothing changed, and
            // the task returns without touching pause/resume.
            if (!instrumentStatusLabel.getText().isBlank() && !state.isEnabled() && instrument.isDownloading()) {
                enableInstrumentButton.setEnabled(false);
                enableInstrumentButton.setText(state.isEnabled() ? STOP_LOGGING : START_LOGGING);
            } else if (state.isErasing() || instrument.isWritingParameters()) {
                enableInstrumentButton.setEnabled(false);
                enableInstrumentButton.setText(STOP_LOGGING);
            } else if (!enableInstrumentButton.getText().equals(state.isEnabled() ? STOP_LOGGING : START_LOGGING)) {
                enableInstrumentButton.setText(state.isEnabled() ? STOP_LOGGING : START_LOGGING);
                enableInstrumentButton.setEnabled(true);
            } else {
                return;
            }

            if (enableInstrumentButton.getText().equals(START_LOGGING)) {
                if (Objects.nonNull(deploymentText) && !StringUtilities.isNullOrEmpty(deploymentText.getText())) {
                    deploymentText.setText("");
                    deploymentText.setVisible(false);
                    customDeploymentButton.setSelection(false);
                    defaultDeploymentButton.setSelection(true);
                }
            }
            // Pause/resume is refreshed inside the same task and with the same state as the enable
            // button.
            updatePauseResumeWidgets(state);
        });
    }

    private void updateFactoryWidgets(final InstrumentState state) {
        // All four factory widgets share one rule: enabled only while not logging and not
        // interrogating FE modules. Unlike the other updates, this runs synchronously.
        if (WidgetUtilities.isAccessible(calibrationModeCombo)) {
            calibrationModeCombo.setEnabled(!state.isEnabled() && !instrument.isInterrogatingFEModules());
        }
        if (WidgetUtilities.isAccessible(configureForShipmentButton)) {
            configureForShipmentButton.setEnabled(!state.isEnabled() && !instrument.isInterrogatingFEModules());
        }
        if (WidgetUtilities.isAccessible(configureForSsmButton)) {
            configureForSsmButton.setEnabled(!state.isEnabled() && !instrument.isInterrogatingFEModules());
        }
        if (WidgetUtilities.isAccessible(validateCalibrationButton)) {
            validateCalibrationButton.setEnabled(!state.isEnabled() && !instrument.isInterrogatingFEModules());
        }
    }

    private void updateInstrumentStatus() {
        Display.getDefault().asyncExec(() -> {
            if (!WidgetUtilities.isAccessible(instrumentStatusLabel)) {
                return;
            }

            Status status;

            // Precedence: discovery status first; otherwise the configuration status, unless its
            // severity is only informational, in which case the general instrument status is shown
            // instead. For example, a configuration warning hides the general status, while an
            // info-level one does not.
            if (instrument.isDiscoveringSensors()) {
                status = instrument.getDiscoveringSensorStatus();
            } else {
                status = instrument.getConfigurationStatus();
                if (status.getSeverity().isInfo()) {
                    status = instrument.getStatus();
                }
            }

            updateOnStatus(status);
        });
    }

    private void updateOnStatus(final Status status) {
        // Both widgets are used below, so neither may be null or disposed.
        if (!WidgetUtilities.isAccessible(enableInstrumentButton, instrumentStatusLabel)) {
            return;
        }

        // Since && binds tighter than ||, the button stays enabled while logging so logging can be
        // stopped. Otherwise it needs an enableable instrument and a non-critical status. The
        // label is hidden while logging.
        enableInstrumentButton.setEnabled(instrument.isEnabled() || isInstrumentEnableable() && !status.isCritical());
        instrumentStatusLabel.setVisible(!instrument.isEnabled());
        // Text, colour and layout change only when the message differs, so repeated refreshes with
        // the same status cause no relayout.
        if (!instrumentStatusLabel.getText().equals(status.getMessage())) {
            instrumentStatusLabel.setText(status.getMessage());
            instrumentStatusLabel.setForeground(LabelUtils.toColour(status.getSeverity()));
            instrumentStatusLabel.requestLayout();
        }
    }

    private void updatePauseResumeWidgets(final InstrumentState state) {
        if (!WidgetUtilities.isAccessible(pauseResumeButton)) {
            return;
        }
        if (!instrument.hasPauseFeature()) {
            return;
        }
        // Enabled according to canPause(). The label shows resume when paused and pause otherwise,
        // and pack() resizes the button to fit the new text.
        pauseResumeButton.setEnabled(instrument.canPause());
        pauseResumeButton.setText(state.isPaused() ? SAMPLING_RESUME : SAMPLING_PAUSE);
        pauseResumeButton.pack();
    }

    private void updateSimulatedInstrument(final InstrumentState state) {
        if (!WidgetUtilities.isAccessible(enableInstrumentButton)) {
            return;
        }

        enableInstrumentButton.setText(START_LOGGING);
        enableInstrumentButton.setEnabled(false);
        updatePauseResumeWidgets(state);
    }
}
