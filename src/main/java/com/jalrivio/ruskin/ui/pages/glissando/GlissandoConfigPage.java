package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.common.widget.preferences.WidgetPreferences;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.CreepSpeed;
import com.jalrivio.ruskin.server.glissando.dto.GlissandoConfig;
import com.jalrivio.ruskin.server.glissando.dto.LineConfig;
import com.jalrivio.ruskin.server.glissando.dto.ManualSpeeds;
import com.jalrivio.ruskin.server.glissando.dto.SpeedLimits;
import com.jalrivio.ruskin.ui.swt.widgets.Spinner;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * GlissandoConfigPage provides the Glissando settings form. It surfaces the
 * configuration groups: drum configuration, line configuration, speed
 * limits, creep speed and manual speeds/accelerations. Each spinner is
 * initialized with the server's value when the configuration is loaded.
 *
 * Callbacks are notified whenever manual speeds or speed limits are applied
 * from the server configuration.
 */
public class GlissandoConfigPage {

    private static final Logger LOG = Logger.getLogger(GlissandoConfigPage.class);

    private static final int LABEL_WIDTH_HINT = 110;
    private static final int WIDE_LABEL_WIDTH_HINT = 122;
    private static final int SPINNER_WIDTH_HINT = 50;

    private final GlissandoV2 glissando;

    private Consumer<ManualSpeeds> onManualSpeedsApplied;
    private Consumer<SpeedLimits> onSpeedLimitsApplied;


    private Button saveButton;
    private boolean applying;
    /** Set once the configuration has been applied to the form once. */
    private boolean loaded;
    /** Set when the save button should be enabled once the winch becomes idle. */
    private boolean pendingSave;
    /** Server configuration from the last load; used to keep unchanged values exact. */
    private GlissandoConfig loadedConfig;

    // Creep speed group
    private Spinner creepLength;
    private Spinner creepSpeedSpinner;

    // Drum config Group
    private Spinner spoolerOffset;
    private Button passiveSpooling;
    private Spinner drumMinWindings;

    // Speed limits Group
    private Spinner limitHaulIn;
    private Spinner limitPayOut;

    // Group: line config group
    private Spinner lineDiameter;
    private Spinner lineLength;
    private Spinner lineOffset;

    // Manual speeds and accelerations group
    private Spinner speedInHigh;
    private Spinner speedInLow;
    private Spinner speedOutHigh;
    private Spinner speedOutLow;
    private Spinner acceleration;
    private Spinner deceleration;
    private final SpinnerModifiedListener spinnerModifiedListener = new SpinnerModifiedListener(this);

    private Label statusWarningLabel;
    private GridData statusWarningLabelGD;
    private Composite warningsBottomComposite;

    private final List<Group> configGroups = new ArrayList<>();
    private boolean controlsDisabledShown;

    /**
     * Returns the form value converted back to a double. If the stored
     * original matches the form value's one-decimal representation, the
     * original is returned unchanged (to avoid floating-point drift after a
     * partial edit); otherwise the new value is used.
     */
    private static double preserve(final Spinner spinner, final Double original) {
        // Example: original 2.34 shows as 23; if the spinner still reads 23, 2.34 is sent back
        // instead of 2.3, so only edited fields lose precision.
        if ((original != null) && (spinner.getSelection() == RBRSpinner.digitsFromDouble(original))) {
            return original;
        }
        // The spinner holds tenths, so 23 becomes 2.3; with no original (never loaded) the form
        // value is always used.
        return spinner.getSelection() / 10.0;
    }

    /** Top-aligns a spinner's caption so all boxes line up on their fields. */
    private static void topAlignLabel(final Spinner spinner) {
        final Label paired = spinner.getPairedLabel();
        if ((paired != null) && (paired.getLayoutData() instanceof GridData)) {
            final GridData gd = (GridData) paired.getLayoutData();
            gd.verticalAlignment = SWT.TOP;
            gd.grabExcessVerticalSpace = false;
        }
    }

    public GlissandoConfigPage(final GlissandoV2 aGlissando) {
        glissando = aGlissando;
    }

    /*
     * Creates the form content. The body composite already provides the
     * layout for the entire form content.
     */
    public void createFormContent(final Composite body) {
        body.setLayout(new GridLayout(2, true));
        body.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        createDrumConfigGroup(body);
        createLineConfigGroup(body);
        createSpeedLimitsGroup(body);
        createCreepSpeedGroup(body);
        createManualSpeedsGroup(body);

        saveButton = RBRButton.getPush(body,
                                       false,
                                       Messages.GlissandoConfigPage_SAVE_BUTTON,
                                       Messages.GlissandoConfigPage_SAVE_BUTTON_TOOLTIP,
                                       new SaveConfigListener(glissando, this));

        warningsBottomComposite = RBRComposite.getBottomPanel(body, 1, 2);
        statusWarningLabel = RBRLabel.getWarning(warningsBottomComposite);
        statusWarningLabelGD = (GridData) statusWarningLabel.getLayoutData();
        statusWarningLabelGD.exclude = true;

        // Populate the form from the controller.
        loadConfigAsync();
    }

    /*
     * Called when the winch state changes.
     */
    public void onWinchStateChanged() {
        // A failed or not yet finished load is retried on each state change until applyConfig
        // succeeds, which can start several loads at once.
        if (!loaded) {
            loadConfigAsync();
        }

        // Nothing more to update before the form has been created.
        if ((saveButton == null) || saveButton.isDisposed()) {
            return;
        }

        updateGroupsEditable();

        final String winchState = glissando.getEffectiveState();
        final boolean canSave = "idle".equalsIgnoreCase(winchState);

        // Leaving idle while save is enabled remembers that unsaved changes exist; returning to
        // idle re-enables save only in that case.
        if (!canSave) {
            if (saveButton.isEnabled()) {
                pendingSave = true;
                saveButton.setEnabled(false);
            }
        } else if (pendingSave) {
            pendingSave = false;
            saveButton.setEnabled(true);
        }

        showControlsDisabledReason(winchState);
    }

    /*
     * Disables the "Save" button and refreshes the editable state of the
     * configuration groups.
     */
    public void restoreState() {
        if ((saveButton != null) && !saveButton.isDisposed()) {
            // Edits made before this call are no longer offered for saving.
            saveButton.setEnabled(false);
        }

        updateGroupsEditable();
    }

    /**
     * Registers a callback that is invoked when new manual speeds have just
     * been applied from the server configuration.
     */
    public void setOnManualSpeedsApplied(final Consumer<ManualSpeeds> aListener) {
        onManualSpeedsApplied = aListener;
    }

    /**
     * Registers a callback that is invoked when new speed limits have just
     * been applied from the server configuration.
     */
    public void setOnSpeedLimitsApplied(final Consumer<SpeedLimits> aListener) {
        onSpeedLimitsApplied = aListener;
    }

    /**
     * Shows or hides the status warning label.
     */
    public void setStatusWarningsVisibility(final boolean value) {
        if (WidgetUtilities.isAccessible(statusWarningLabel)) {
            statusWarningLabel.setVisible(value);
            // Excluding the hidden label removes its space from the layout, so the panel collapses
            // when there is no warning.
            statusWarningLabelGD.exclude = !value;

            if (value) {
                WidgetUtilities.setEnabledRecursive(warningsBottomComposite, true);
            }

            warningsBottomComposite.pack();
        }
    }

    /*
     * Sets the text of this page's status warning label.
     */
    public void setStatusWords(final String text) {
        if ((statusWarningLabel != null) && !statusWarningLabel.isDisposed()) {
            statusWarningLabel.setText(text);
        }
    }

    /**
     * Applies a configuration to the form and disables the save button.
     * Notifies the speed limit and manual speeds callbacks.
     */
    void applyConfig(final GlissandoConfig aConfig) {
        // The page may have been disposed while a load was in flight.
        if ((lineLength == null) || lineLength.isDisposed()) {
            return;
        }

        // Kept so buildRequest can return unchanged values exactly as the server sent them.
        loadedConfig = aConfig;

        // Keep the listeners quiet while seeding the form from the server.
        applying = true;
        try {
            applyDrumConfig(aConfig);
            applyLineConfig(aConfig);
            applyManualSpeeds(aConfig);
            applySpeedLimits(aConfig);
            applyCreepSpeed(aConfig);
        } finally {
            // Reset in finally so a failure inside one apply step cannot leave the listeners muted
            // for good.
            applying = false;
        }

        // Set only after a full apply; until then, winch state changes keep retrying the load.
        loaded = true;
        // Freshly loaded values match the server, so there is nothing to save.
        saveButton.setEnabled(false);
    }

    /**
     * Builds the configuration from the current form values.
     */
    GlissandoConfig buildRequest() {
        final GlissandoConfig config = new GlissandoConfig();
        buildCreepSpeed(config);
        buildDrumConfig(config);
        buildLineConfig(config);
        buildManualSpeeds(config);
        buildSpeedLimits(config);
        return config;
    }

    /** Enables the save button for unsaved changes. */
    void enableSave() {
        // Assumes the form has been created; saveButton is null before createFormContent.
        saveButton.setEnabled(true);
    }

    boolean isApplying() {
        return applying;
    }

    boolean isLoaded() {
        return loaded;
    }

    private void applyCreepSpeed(final GlissandoConfig aConfig) {
        final CreepSpeed creepSpeed = aConfig.getCreepSpeed();
        if (creepSpeed != null) {
            creepSpeedSpinner.setSelection(RBRSpinner.digitsFromDouble(creepSpeed.getSpeed()));
            creepLength.setSelection(RBRSpinner.digitsFromDouble(creepSpeed.getLength()));
        }
    }

    // Drum Group
    private void applyDrumConfig(final GlissandoConfig aConfig) {
        // Null fields keep whatever the spinner already shows, and buildRequest will then send
        // that form value.
        if (aConfig.getSpoolerOffset() != null) {
            spoolerOffset.setSelection(RBRSpinner.digitsFromDouble(aConfig.getSpoolerOffset()));
        }
        if (aConfig.getPassiveSpooling() != null) {
            passiveSpooling.setSelection(aConfig.getPassiveSpooling());
        }
        if (aConfig.getMinimumWindings() != null) {
            drumMinWindings.setSelection(aConfig.getMinimumWindings());
        }
    }

    // Line Group
    private void applyLineConfig(final GlissandoConfig aConfig) {
        final LineConfig lineConfig = aConfig.getLineConfig();
        if (lineConfig != null) {
            lineLength.setSelection(RBRSpinner.digitsFromDouble(lineConfig.getLength()));
            lineDiameter.setSelection(RBRSpinner.digitsFromDouble(lineConfig.getDiameter()));
        }

        if (aConfig.getLineOffset() != null) {
            lineOffset.setSelection(RBRSpinner.digitsFromDouble(aConfig.getLineOffset()));
        }
    }

    // Manual speeds Group
    private void applyManualSpeeds(final GlissandoConfig aConfig) {
        final ManualSpeeds manualSpeeds = aConfig.getManualSpeeds();
        if (manualSpeeds != null) {
            speedOutHigh.setSelection(RBRSpinner.digitsFromDouble(manualSpeeds.getOutHigh()));
            speedOutLow.setSelection(RBRSpinner.digitsFromDouble(manualSpeeds.getOutLow()));
            speedInHigh.setSelection(RBRSpinner.digitsFromDouble(manualSpeeds.getInHigh()));
            speedInLow.setSelection(RBRSpinner.digitsFromDouble(manualSpeeds.getInLow()));
            acceleration.setSelection(RBRSpinner.digitsFromDouble(manualSpeeds.getAcceleration()));
            deceleration.setSelection(RBRSpinner.digitsFromDouble(manualSpeeds.getDeceleration()));

            // Callbacks run only when the section is present, after the spinners are set, still
            // inside the applying window.
            if (onManualSpeedsApplied != null) {
                onManualSpeedsApplied.accept(manualSpeeds);
            }
        }
    }

    // Speed limits
    private void applySpeedLimits(final GlissandoConfig aConfig) {
        final SpeedLimits speedLimits = aConfig.getSpeedLimits();
        if (speedLimits != null) {
            limitHaulIn.setSelection(RBRSpinner.digitsFromDouble(speedLimits.getHaulIn()));
            limitPayOut.setSelection(RBRSpinner.digitsFromDouble(speedLimits.getPayOut()));

            if (onSpeedLimitsApplied != null) {
                onSpeedLimitsApplied.accept(speedLimits);
            }
        }
    }

    private void applyWidthHints(final Spinner aSpinner) {
        applyWidthHints(aSpinner, LABEL_WIDTH_HINT);
    }

    private void applyWidthHints(final Spinner aSpinner, final int labelWidthHint) {
        // Fix the spinner width so the text field does not grow with its value.
        ((GridData) aSpinner.getLayoutData()).widthHint = SPINNER_WIDTH_HINT;

        // Fix the label width so labels with distinct titles line up.
        final Label label = aSpinner.getPairedLabel();
        if ((label != null) && (label.getLayoutData() instanceof GridData)) {
            ((GridData) label.getLayoutData()).widthHint = labelWidthHint;
        }
    }

    private void buildCreepSpeed(final GlissandoConfig config) {
        final CreepSpeed original = (loadedConfig != null) ? loadedConfig.getCreepSpeed() : null;
        final CreepSpeed creepSpeed = new CreepSpeed();
        creepSpeed.setSpeed(preserve(creepSpeedSpinner, original != null ? original.getSpeed() : null));
        creepSpeed.setLength(preserve(creepLength, original != null ? original.getLength() : null));
        config.setCreepSpeed(creepSpeed);
    }

    private void buildDrumConfig(final GlissandoConfig config) {
        // The spoiler offset is a float on the server, widened here so preserve can compare it;
        // the result is narrowed back to float.
        final Double offset = ((loadedConfig != null) && (loadedConfig.getSpoolerOffset() != null))
                ? Double.valueOf(loadedConfig.getSpoolerOffset().doubleValue()) : null;
        config.setSpoolerOffset((float) preserve(spoolerOffset, offset));
        config.setPassiveSpooling(passiveSpooling.getSelection());
        // Integer spinner, so no tenths conversion or preserve step applies.
        config.setMinimumWindings(drumMinWindings.getSelection());
    }

    private void buildLineConfig(final GlissandoConfig config) {
        final LineConfig original = (loadedConfig != null) ? loadedConfig.getLineConfig() : null;
        final LineConfig lineConfig = new LineConfig();
        lineConfig.setLength(preserve(lineLength, original != null ? original.getLength() : null));
        lineConfig.setDiameter(preserve(lineDiameter, original != null ? original.getDiameter() : null));
        config.setLineConfig(lineConfig);
        config.setLineOffset(preserve(lineOffset, (loadedConfig != null) ? loadedConfig.getLineOffset() : null));
    }

    private void buildManualSpeeds(final GlissandoConfig config) {
        final ManualSpeeds original = (loadedConfig != null) ? loadedConfig.getManualSpeeds() : null;
        final ManualSpeeds manualSpeeds = new ManualSpeeds();
        manualSpeeds.setOutHigh(preserve(speedOutHigh, original != null ? original.getOutHigh() : null));
        manualSpeeds.setOutLow(preserve(speedOutLow, original != null ? original.getOutLow() : null));
        manualSpeeds.setInHigh(preserve(speedInHigh, original != null ? original.getInHigh() : null));
        manualSpeeds.setInLow(preserve(speedInLow, original != null ? original.getInLow() : null));
        manualSpeeds.setAcceleration((float) preserve(acceleration, original != null ? Double.valueOf(original.getAcceleration()) : null));
        manualSpeeds.setDeceleration((float) preserve(deceleration, original != null ? Double.valueOf(original.getDeceleration()) : null));
        config.setManualSpeeds(manualSpeeds);
    }

    private void buildSpeedLimits(final GlissandoConfig config) {
        final SpeedLimits original = (loadedConfig != null) ? loadedConfig.getSpeedLimits() : null;
        final SpeedLimits speedLimits = new SpeedLimits();
        speedLimits.setHaulIn(preserve(limitHaulIn, original != null ? original.getHaulIn() : null));
        speedLimits.setPayOut(preserve(limitPayOut, original != null ? original.getPayOut() : null));
        config.setSpeedLimits(speedLimits);
    }

    private void createCreepSpeedGroup(final Composite body) {
        final Group group = createGroup(body, Messages.GlissandoConfigPage_CREEP_SPEED_GROUP);

        creepSpeedSpinner = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_CREEP_SPEED, 0.0, spinnerModifiedListener);
        applyWidthHints(creepSpeedSpinner);

        creepLength = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_CREEP_LENGTH, 0.0, spinnerModifiedListener);
        applyWidthHints(creepLength);
    }

    private void createDrumConfigGroup(final Composite body) {
        final Group group = createGroup(body, Messages.GlissandoConfigPage_DRUM_GROUP);

        passiveSpooling = RBRButton.getCheck(group, true, Messages.GlissandoConfigPage_PASSIVE_SPOOLING, "", false);
        passiveSpooling.addListener(SWT.Selection, event -> {
            // Only edits after the first load count; the check box bypasses the shared spinner
            // listener, so it repeats that listener's rule here.
            if (!applying && loaded) {
                enableSave();
            }
        });

        spoolerOffset = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_SPOOLER_OFFSET, 0.0, spinnerModifiedListener);
        applyWidthHints(spoolerOffset);

        drumMinWindings = RBRSpinner.getInteger(group, Messages.GlissandoConfigPage_DRUM_MIN_WINDINGS, 0, spinnerModifiedListener);
        applyWidthHints(drumMinWindings);
    }

    private Group createGroup(final Composite body, final String title) {
        final Group group = RBRGroup.getFormFitting(body, title);
        final GridData gd = (GridData) group.getLayoutData();
        gd.horizontalAlignment = GridData.FILL;

        // Every group is recorded so updateGroupsEditable can lock or unlock all fields together.
        configGroups.add(group);

        return group;
    }

    private void createLineConfigGroup(final Composite body) {
        final Group group = createGroup(body, Messages.GlissandoConfigPage_LINE_GROUP);

        lineLength = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_LINE_LENGTH, 0.0, spinnerModifiedListener);
        applyWidthHints(lineLength);

        lineDiameter = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_LINE_DIAMETER, 0.0, spinnerModifiedListener);
        applyWidthHints(lineDiameter);

        lineOffset = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_LINE_OFFSET, 0.0, spinnerModifiedListener);
        applyWidthHints(lineOffset);
    }

    private void createManualSpeedsGroup(final Composite body) {
        final Group group = createGroup(body, Messages.GlissandoConfigPage_MANUAL_SPEEDS_GROUP);
        ((GridData) group.getLayoutData()).horizontalSpan = 2;

        final GridLayout groupLayout = (GridLayout) group.getLayout();
        groupLayout.numColumns = 2;

        RBRComposite.getColumned(group, 2);

        speedOutHigh = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_OUT_HIGH, 0.0, spinnerModifiedListener);
        applyWidthHints(speedOutHigh);

        speedOutLow = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_OUT_LOW, 0.0, spinnerModifiedListener);
        applyWidthHints(speedOutLow);

        speedInHigh = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_IN_HIGH, 0.0, spinnerModifiedListener);
        applyWidthHints(speedInHigh);

        speedInLow = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_IN_LOW, 0.0, spinnerModifiedListener);
        applyWidthHints(speedInLow);

        // Indented, top-aligned column for acceleration and deceleration.
        final Composite spacer = RBRComposite.getColumned(group, 2);
        final GridData accelColumn = (GridData) spacer.getLayoutData();
        // The 12-pixel indent separates the acceleration column from the speed spinners.
        accelColumn.horizontalIndent = 12;
        accelColumn.verticalAlignment = SWT.TOP;
        accelColumn.grabExcessVerticalSpace = false;

        acceleration = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_ACCELERATION, 0.0, spinnerModifiedListener);
        applyWidthHints(acceleration, WIDE_LABEL_WIDTH_HINT);
        topAlignLabel(acceleration);

        deceleration = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_DECELERATION, 0.0, spinnerModifiedListener);
        applyWidthHints(deceleration, WIDE_LABEL_WIDTH_HINT);
        topAlignLabel(deceleration);
    }

    private void createSpeedLimitsGroup(final Composite body) {
        final Group group = createGroup(body, Messages.GlissandoConfigPage_SPEED_LIMITS_GROUP);

        limitHaulIn = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_HAUL_IN, 0.0, spinnerModifiedListener);
        applyWidthHints(limitHaulIn);

        limitPayOut = RBRSpinner.getDouble(group, Messages.GlissandoConfigPage_PAY_OUT, 0.0, spinnerModifiedListener);
        applyWidthHints(limitPayOut);
    }

    /*
     * Loads the configuration from the server on a background daemon thread
     * and applies it to the form on the display thread. On failure the
     * status warning label shows the error.
     */
    private void loadConfigAsync() {
        // The server call runs off the display thread so the UI does not block; all widget work is
        // posted back through asyncExec.
        final Thread thread = new Thread(() -> {
            GlissandoConfig config;
            try {
                config = glissando.getConfiguration();
            } catch (final ApiException e) {
                LOG.warn("Failed to load Glissando configuration: " + e.getMessage(), e);

                // Only ApiException is caught; any other exception ends the thread without showing
                // a message and leaves loaded false.
                final String message = String.format(Messages.GlissandoConfigPage_LOAD_FAILED, e.getMessage());
                Display.getDefault().asyncExec(() -> {
                    setStatusWords(message);
                    setStatusWarningsVisibility(true);
                });
                return;
            }

            Display.getDefault().asyncExec(() -> applyConfig(config));
        });
        // Daemon so a hanging request cannot keep the application from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /*
     * Shows the reason for controls being disabled whenever there's an
     * active error or warning from the Glissando. Otherwise, shows that the
     * controls are disabled because the winch is not idle. Clears the
     * message when conditions don't apply. Also matches the colors of the
     * warning label to the error/warning condition.
     */
    private void showControlsDisabledReason(final String winchState) {
        // An active error takes precedence over warnings
        final String error = GlissandoStatusMessages.activeError(glissando);
        // Only one message is shown: the active error if present, otherwise the combined warnings.
        String message = (error != null) ? error : GlissandoStatusMessages.activeWarnings(glissando);

        // If no error or warning, explain that the controls are disabled while the winch isn't idle
        if ((message == null) && glissando.isConnected() && !"idle".equalsIgnoreCase(winchState)) {
            message = Messages.GlissandoConfigPage_CONTROLS_DISABLE;
        }

        // If we have any message to show
        if (message != null) {
            setStatusWords(message);
            statusWarningLabel.setForeground((error != null) ? WidgetPreferences.ERROR_LABEL_COLOR : WidgetPreferences.WARNING_LABEL_COLOR);
            setStatusWarningsVisibility(true);
            controlsDisabledShown = true;
        }
        // Otherwise, no message to show, clear the status
        else if (controlsDisabledShown) {
            setStatusWarningsVisibility(false);
            controlsDisabledShown = false;
        }
    }

    /** Enables the form fields only when the winch is idle. */
    private void updateGroupsEditable() {
        // Any state other than idle, compared without case, makes the fields read-only.
        final boolean idle = "idle".equalsIgnoreCase(glissando.getEffectiveState());
        for (final Group group : configGroups) {
            WidgetUtilities.setEditableRecursive(group, idle);
        }
    }
}
