package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.widget.preferences.WidgetPreferences;
import com.jalrivio.ruskin.data.glissando.GlissandoState;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.ManualSpeeds;
import com.jalrivio.ruskin.server.glissando.dto.SpeedLimits;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.EventListener;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Manual (PC-controlled) movement page for a Glissando winch.
 *
 * <p>The page offers two ways to move: a <i>move by distance</i> panel (haul in / pay out by a length)
 * and a <i>move to position</i> panel (absolute position entry). A <i>stop</i> button is rendered inside
 * both panels so it sits right next to the move buttons. The <i>go home</i> and <i>set home</i> commands
 * are in a separate button bar. Every command is sent immediately when its button is clicked.
 */
public class GlissandoManualPage {
    
    private static final Logger LOG = Logger.getLogger(GlissandoManualPage.class);
    
    private static final int SPEED_SPINNER_MAX = RBRSpinner.digitsFromDouble(99.9);
    private static final int POSITION_SPINNER_LIMIT = RBRSpinner.digitsFromDouble(9999.9);
    
    /** Extra width added to the combo's widest item to leave room for the dropdown arrow. */
    private static final int COMBO_ARROW_WIDTH_HINT = 35;
    /** Minimum spinner control width (px) so digits are fully readable. */
    private static final int SPINNER_WIDTH_HINT = 80;
    /** Gap (px) between the buttons in a horizontal button row. */
    private static final int BUTTON_SPACING = 1;
    
    /**
     * These are static so the chosen mode and the last commanded values carry over when the page
     * is rebuilt. They are shared by every instance of the page.
     */
    private static int lastSelectedMoveType = 0;
    private static Integer commandedDistance;
    private static Integer commandedPosition;
    private static Integer commandedByDistanceSpeed;
    private static Integer commandedToPositionSpeed;
    
    private final GlissandoV2 glissando;
    
    private Composite body;
    
    // Mode selector; the two panels below are swapped in and out depending on the selected mode.
    private Combo moveTypeCombo;
    private Composite moveByDistancePanel;
    private Composite moveToPositionPanel;
    
    // Move by distance panel
    private Spinner moveByDistanceSpeedSpinner;
    private Spinner moveLengthSpinner;
    private Button inButton;
    private Button outButton;
    
    // Move to position panel
    private Spinner moveToDistanceSpeedSpinner;
    private Spinner moveToPositionSpinner;
    private Button moveToButton;
    
    // Shared actions
    private Button goHomeButton;
    private Button setHomeButton;
    
    // Stop buttons placed next to the move panel that owns them
    private Button stopByDistanceButton;
    private Button stopToPositionButton;
    
    private Label statusWarningLabel;
    private GridData statusWarningLabelGD;
    private Label speedWarningLabel;
    private GridData speedWarningLabelGD;
    /** Bottom panel holding the status and speed warning labels. */
    private Composite warningsBottomComposite;
    
    private SpeedLimits speedLimits;
    private ManualSpeeds manualSpeeds;
    // Whether a controls-disabled reason is currently shown in the status warning.
    private boolean controlsDisabledShown;
    // Last message shown in the speed warning label; only changed messages re-pack the layout.
    private String shownMoveMessage;
    /** Cached edit permission so {@code setEnabled} is not called again on every refresh. */
    private Boolean lastControlsEnabled;
    
    /** How long movement inputs stay locked after the last detected movement activity. */
    private static final long MOVEMENT_SETTLE_MS = 2000L;
    /** Position change (in meters) between refreshes that counts as movement. */
    private static final double POSITION_MOVE_EPSILON = 0.005;
    
    private long lastMovementActivityMs;
    private double lastPosition = Double.NaN;
    
    private static void fillButtonWidth(Button button) {
        if (button.getLayoutData() instanceof GridData) {
            GridData gd = (GridData) button.getLayoutData();
            gd.horizontalAlignment = SWT.FILL;
            gd.grabExcessHorizontalSpace = true;
        }
    }
    
    private static void setEnabledRecursive(final Composite composite, final boolean enabled) {
        for (Control child : composite.getChildren()) {
            child.setEnabled(enabled);
            if (child instanceof Composite) {
                setEnabledRecursive((Composite) child, enabled);
            }
        }
    }
    
    /**
     * Enable/disable only editable controls inside the body so labels and bottom warnings stay legible.
     */
    private void setControlsEnabled(final boolean enabled) {
        // The bottom warnings composite is skipped so that warnings stay readable while the
        // controls are locked.
        if (body == null || body.isDisposed()) {
            return;
        }
        for (Control child : body.getChildren()) {
            if (child != warningsBottomComposite) {
                WidgetUtilities.setEditableRecursive(child, enabled);
            }
        }
    }
    
    private static void setEnabledIfChanged(Control control, boolean enabled) {
        if (control == null || control.isDisposed()) {
            return;
        }
        if (control.getEnabled() != enabled) {
            control.setEnabled(enabled);
        }
    }
    
    private static void setPanelVisible(Composite panel, boolean visible) {
        if (panel == null || panel.isDisposed()) {
            return;
        }
        panel.setVisible(visible);
        // Excluding the hidden panel from the layout keeps it from taking up space.
        if (panel.getLayoutData() instanceof GridData) {
            ((GridData) panel.getLayoutData()).exclude = !visible;
        }
    }
    
    private static void tightenComboToContent(Combo combo) {
        GC gc = new GC(combo);
        int widest = 0;
        for (String item : combo.getItems()) {
            widest = Math.max(widest, gc.textExtent(item).x);
        }
        gc.dispose();
        if (combo.getLayoutData() instanceof GridData) {
            GridData gd = (GridData) combo.getLayoutData();
            gd.grabExcessHorizontalSpace = false;
            gd.horizontalAlignment = SWT.BEGINNING;
            gd.widthHint = widest + COMBO_ARROW_WIDTH_HINT;
        }
    }
    
    private static void widenSpinner(Spinner spinner) {
        if (spinner.getLayoutData() instanceof GridData) {
            ((GridData) spinner.getLayoutData()).widthHint = SPINNER_WIDTH_HINT;
        }
    }
    
    /** Creates the manual-control tab. */
    public GlissandoManualPage(final GlissandoV2 glissando) {
        this.glissando = glissando;
    }
    
    public void applyManualSpeeds(final ManualSpeeds speeds) {
        // Ignored before the widgets exist; speeds that arrive that early are not stored.
        if (!isCreated() || speeds == null) {
            return;
        }
        manualSpeeds = speeds;
        int outLow = RBRSpinner.digitsFromDouble(speeds.getOutLow());
        // A remembered commanded speed takes priority over the device's pay-out low speed, and it
        // is used for both panels.
        moveByDistanceSpeedSpinner.setSelection(commandedByDistanceSpeed != null ? commandedByDistanceSpeed : outLow);
        moveToDistanceSpeedSpinner.setSelection(commandedToPositionSpeed != null ? commandedToPositionSpeed : outLow);
    }
    
    public void applySpeedLimits(final SpeedLimits limits) {
        if (!isCreated() || limits == null) {
            return;
        }
        speedLimits = limits;
    }
    
    public void createTabContent(final Composite body) {
        this.body = body;
        GridLayout bodyLayout = new GridLayout(2, false);
        bodyLayout.horizontalSpacing = 0;
        body.setLayout(bodyLayout);
        
        // Two columns: the selector row gets an empty spacer, while the move area and button bar
        // sit side by side below it.
        createMoveTypeSelector(body);
        // Empty spacer filling the second column next to the selector.
        new Label(body, SWT.NONE).setLayoutData(new GridData());
        
        Composite moveArea = RBRComposite.getColumned(body, 1);
        ((GridData) moveArea.getLayoutData()).verticalIndent = 10;
        
        createMoveGroup(moveArea);
        createMoveToGroup(moveArea);
        // Both panels get the width of the wider one, so switching mode does not make the layout
        // jump.
        equalizeMovePanelWidths();
        
        createButtonBar(body);
        
        warningsBottomComposite = RBRComposite.getBottomPanel(body, 1, 2);
        statusWarningLabel = RBRLabel.getWarning(warningsBottomComposite);
        statusWarningLabelGD = (GridData) statusWarningLabel.getLayoutData();
        statusWarningLabelGD.exclude = true;
        
        speedWarningLabel = RBRLabel.getWarning(warningsBottomComposite);
        speedWarningLabelGD = (GridData) speedWarningLabel.getLayoutData();
        speedWarningLabelGD.exclude = true;
        speedWarningLabel.setVisible(false);
        
        // Show the remembered mode panel and initial control state.
        showSelectedMoveType();
        updateState();
        
        // Restore whatever the user last commanded so navigating away and back doesn't lose their input.
        restoreCommandedValues();
    }
    
    public boolean isCreated() {
        // Creation is judged by widgets made early and late in createTabContent; before the
        // warning labels exist, the page counts as not created.
        return inButton != null && !inButton.isDisposed() && statusWarningLabel != null && !statusWarningLabel.isDisposed();
    }
    
    public void onWinchStateChanged() {
        if (!isCreated()) {
            return;
        }
        updateState();
    }
    
    public void setStatusWarningsVisibility(final boolean value) {
        if (statusWarningLabel != null && !statusWarningLabel.isDisposed()) {
            statusWarningLabel.setVisible(value);
            statusWarningLabelGD.exclude = !value;
        }
        if (warningsBottomComposite != null && !warningsBottomComposite.isDisposed()) {
            warningsBottomComposite.pack();
        }
    }
    
    public void setStatusWords(final String text) {
        if (statusWarningLabel != null && !statusWarningLabel.isDisposed()) {
            statusWarningLabel.setText(text);
        }
    }
    
    public void updateState() {
        if (!isCreated()) {
            return;
        }
        
        GlissandoState state = (GlissandoState) glissando.getWinchState();
        // The controls are enabled only when the effective state is not idle; an idle winch reads
        // as not ready, and showControlsDisabledReason prompts the user to enable movements.
        boolean enabled = !"idle".equalsIgnoreCase(glissando.getEffectiveState());
        boolean ready = glissando.isConnected() && glissando.isPcControlled() && enabled;
        
        // Lock the inputs while the winch moves or while a deployment is active. Activity is latched
        // for a short settle window so the controls are not released on the first idle reading.
        boolean deploymentActive = state.getActiveDeploymentId() != null;
        boolean moving = glissando.getVelocity() != 0.0;
        double position = glissando.getPosition();
        // A position change between refreshes also counts as movement activity.
        boolean positionChanged = !Double.isNaN(lastPosition) && Math.abs(position - lastPosition) > POSITION_MOVE_EPSILON;
        lastPosition = position;
        long now = System.currentTimeMillis();
        if (moving || deploymentActive || positionChanged) {
            lastMovementActivityMs = now;
        }
        // The lock holds until MOVEMENT_SETTLE_MS has passed since the last activity, so one idle
        // reading right after a move does not release the inputs. Before any activity the
        // timestamp is zero, so the difference is large and the page starts unlocked.
        boolean controlsLocked = now - lastMovementActivityMs < MOVEMENT_SETTLE_MS;
        // A deployment also locks the controls but is not a manual move, so the stop buttons stay
        // disabled for it.
        boolean moveInProgress = controlsLocked && !deploymentActive;
        setButtonStatus(ready, controlsLocked, moveInProgress);
        showControlsDisabledReason();
    }
    
    private void createButtonBar(Composite body) {
        Composite container = RBRComposite.getColumned(body, 1);
        GridData containerGD = (GridData) container.getLayoutData();
        containerGD.verticalAlignment = SWT.TOP;
        containerGD.horizontalIndent = 0;
        containerGD.verticalIndent = 10;
        
        goHomeButton = RBRButton.getPush(container, false, Messages.GlissandoManualPage_GO_HOME,
                Messages.WinchControlPage_GO_HOME_TOOL_TIP, new EventListener[] { new MouseAdapter() {
                    @Override
                    public void mouseDown(final MouseEvent e) {
                        // Remembers the go-home target as 0 spinner units, so the position spinner
                        // shows 0.0 when the page is rebuilt.
                        commandedPosition = 0;
                        commandedToPositionSpeed = moveToDistanceSpeedSpinner.getSelection();
                        executeMovement(() -> glissando.moveAbsolute(0.0, parseSpeed(moveToDistanceSpeedSpinner)));
                        lastMovementActivityMs = System.currentTimeMillis();
                        // Locks the page at once, without waiting for the next state refresh, so a
                        // second command cannot be clicked before movement is detected.
                        setButtonStatus(true, true, true);
                    }
                } });
        
        setHomeButton = RBRButton.getPush(container, true, Messages.GlissandoManualPage_SET_HOME,
                Messages.GlissandoManualPage_SET_HOME_TOOLTIP, new EventListener[] { new MouseAdapter() {
                    @Override
                    public void mouseDown(final MouseEvent e) {
                        glissando.setHome();
                    }
                } });
        
        fillButtonWidth(goHomeButton);
        fillButtonWidth(setHomeButton);
    }
    
    private void createMoveGroup(Composite parent) {
        moveByDistancePanel = RBRComposite.getColumned(parent, 1);
        
        moveLengthSpinner = RBRSpinner.getDouble(moveByDistancePanel, false,
                Messages.GlissandoManualPage_DISTANCE, 1.0, new EventListener[] {});
        widenSpinner(moveLengthSpinner);
        
        moveByDistanceSpeedSpinner = RBRSpinner
                .getDouble(moveByDistancePanel, true, Messages.WinchControlPage_LAUNCH_SPEED, glissando.getLowSpeedDown(),
                        SPEED_SPINNER_MAX, new EventListener[] { new ManualSpeedResetListener(glissando) });
        widenSpinner(moveByDistanceSpeedSpinner);
        // Editing a value refreshes the enabled state, so the range checks and the move button
        // follow what is typed.
        moveByDistanceSpeedSpinner.addListener(SWT.Modify, e -> onWinchStateChanged());
        
        Composite buttons = RBRComposite.getColumned(moveByDistancePanel, 3);
        ((GridData) buttons.getLayoutData()).verticalIndent = 10;
        ((GridLayout) buttons.getLayout()).horizontalSpacing = BUTTON_SPACING;
        
        inButton = RBRButton.getPush(buttons, false, Messages.GlissandoManualPage_HAUL_IN,
                Messages.GlissandoManualPage_HAUL_IN_TOOLTIP, new EventListener[] { new MouseAdapter() {
                    @Override
                    public void mouseDown(final MouseEvent e) {
                        onInClicked();
                    }
                } });
        
        outButton = RBRButton.getPush(buttons, false, Messages.GlissandoManualPage_PAY_OUT,
                Messages.GlissandoManualPage_PAY_OUT_TOOLTIP, new EventListener[] { new MouseAdapter() {
                    @Override
                    public void mouseDown(final MouseEvent e) {
                        onOutClicked();
                    }
                } });
        
        stopByDistanceButton = createStopButton(buttons);
    }
    
    private void createMoveToGroup(Composite parent) {
        moveToPositionPanel = RBRComposite.getColumned(parent, 1);
        GridData panelGD = (GridData) moveToPositionPanel.getLayoutData();
        panelGD.verticalAlignment = SWT.FILL;
        
        moveToPositionSpinner = RBRSpinner.getDouble(moveToPositionPanel, false,
                Messages.GlissandoManualPage_POSITION, 0.0, new EventListener[] {});
        moveToPositionSpinner.setMinimum(-POSITION_SPINNER_LIMIT);
        moveToPositionSpinner.setMaximum(POSITION_SPINNER_LIMIT);
        moveToPositionSpinner.addListener(SWT.Modify, e -> onWinchStateChanged());
        widenSpinner(moveToPositionSpinner);
        
        moveToDistanceSpeedSpinner = RBRSpinner
                .getDouble(moveToPositionPanel, true, Messages.WinchControlPage_LAUNCH_SPEED, glissando.getLowSpeedDown(),
                        SPEED_SPINNER_MAX, new EventListener[] { new ManualSpeedResetListener(glissando) });
        widenSpinner(moveToDistanceSpeedSpinner);
        moveToDistanceSpeedSpinner.addListener(SWT.Modify, e -> onWinchStateChanged());
        
        Composite buttons = RBRComposite.getColumned(moveToPositionPanel, 2);
        ((GridData) buttons.getLayoutData()).verticalIndent = 10;
        ((GridLayout) buttons.getLayout()).horizontalSpacing = BUTTON_SPACING;
        moveToButton = RBRButton.getPush(buttons, false, Messages.GlissandoManualPage_MOVE,
                Messages.GlissandoManualPage_MOVE_TO_TOOLTIP, new EventListener[] { new MouseAdapter() {
                    @Override
                    public void mouseDown(final MouseEvent e) {
                        onMoveToClicked();
                    }
                } });
        
        stopToPositionButton = createStopButton(buttons);
    }
    
    private void createMoveTypeSelector(Composite parent) {
        Composite column = RBRComposite.getColumned(parent, 1);
        moveTypeCombo = RBRCombo.getEmpty(column, Messages.GlissandoManualPage_MOVEMENT);
        moveTypeCombo.setItems(new String[] { Messages.GlissandoManualPage_MOVE_BY_DISTANCE,
                Messages.GlissandoManualPage_MOVE_TO_POSITION });
        moveTypeCombo.select(lastSelectedMoveType);
        // On macOS the combo width is fixed to its widest item plus room for the arrow, instead of
        // filling the column.
        if (RuntimeOptions.isMac()) {
            tightenComboToContent(moveTypeCombo);
        }
        
        moveTypeCombo.addListener(SWT.Selection, e -> {
            lastSelectedMoveType = moveTypeCombo.getSelectionIndex();
            showSelectedMoveType();
            updateState();
        });
    }
    
    private Button createStopButton(Composite parent) {
        return RBRButton.getPush(parent, false, Messages.WinchControlPage_STOP_BUTTON,
                Messages.WinchControlPage_CANCEL_BUTTON_TOOLTIP, new EventListener[] { new MouseAdapter() {
                    @Override
                    public void mouseDown(final MouseEvent e) {
                        executeMovement(() -> glissando.stopMovement());
                    }
                } });
    }
    
    /**
     * Warns that the speed is capped by the creep-speed limit near home.
     *
     * <p>Returns a warning when the requested speed is above the creep speed and either the current
     * position or the target position lies within the creep distance of home; {@code null} otherwise.
     */
    private String creepWarning(Spinner speedSpinner, Double targetPos, GlissandoState state) {
        double creepSpeed = state.getCreepSpeed();
        double creepLength = state.getCreepDistance();
        // The creep check is skipped when either creep value is zero or negative, or when the
        // requested speed (selection/10 m/s) is already at or below the creep speed.
        if (creepSpeed <= 0 || creepLength <= 0 || speedSpinner.getSelection() / 10.0 <= creepSpeed) {
            return null;
        }
        // Near home means within the creep distance on either side of zero, by the current
        // position or, for an absolute move, the target.
        boolean nearHome = Math.abs(glissando.getPosition()) <= creepLength
                || (targetPos != null && Math.abs(targetPos) <= creepLength);
        if (!nearHome) {
            return null;
        }
        return String.format("Within %.2f m of home the speed is limited to the creep speed of %.1f m/s.",
                creepLength, creepSpeed);
    }
    
    private void equalizeMovePanelWidths() {
        if (!(moveByDistancePanel.getLayoutData() instanceof GridData)
                || !(moveToPositionPanel.getLayoutData() instanceof GridData)) {
            return;
        }
        
        int width = Math.max(moveByDistancePanel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
                moveToPositionPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        ((GridData) moveByDistancePanel.getLayoutData()).widthHint = width;
        ((GridData) moveToPositionPanel.getLayoutData()).widthHint = width;
    }
    
    /**
     * Runs a movement command and surfaces a server rejection in the warnings box instead of letting
     * the exception abort the UI.
     */
    private void executeMovement(final MovementAction action) {
        try {
            action.run();
            // A successful command hides any earlier failure text.
            setStatusWarningsVisibility(false);
        } catch (ApiException e) {
            LOG.error("Movement failed: " + e.getMessage(), e);
            // Falls back to the exception's class name when the exception has no message, so the
            // label is never left blank.
            setStatusWords("Move failed: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            setStatusWarningsVisibility(true);
        }
    }
    
    private void onInClicked() {
        rememberByDistanceCommand();
        // The distance is the selection scaled by the spinner digits, so it comes out in
        // metres; haul in sends it negated and pay out sends it positive.
        double length = RBRSpinner.doubleFromSelection(moveLengthSpinner);
        executeMovement(() -> glissando.moveRelative(-length, parseSpeed(moveByDistanceSpeedSpinner)));
        lastMovementActivityMs = System.currentTimeMillis();
        setButtonStatus(true, true, true);
    }
    
    private void onMoveToClicked() {
        // One spinner unit is 1/10 m; a selection of -35 moves to -3.5 m.
        double position = moveToPositionSpinner.getSelection() / 10.0; // slider units to meters
        rememberToPositionCommand();
        executeMovement(() -> glissando.moveAbsolute(position, parseSpeed(moveToDistanceSpeedSpinner)));
        lastMovementActivityMs = System.currentTimeMillis();
        setButtonStatus(true, true, true);
    }
    
    private void onOutClicked() {
        rememberByDistanceCommand();
        double length = RBRSpinner.doubleFromSelection(moveLengthSpinner);
        executeMovement(() -> glissando.moveRelative(length, parseSpeed(moveByDistanceSpeedSpinner)));
        lastMovementActivityMs = System.currentTimeMillis();
        setButtonStatus(true, true, true);
    }
    
    /** Spinner value as a request speed; {@code null} when the spinner is at the default low speed. */
    private Double parseSpeed(final Spinner spinner) {
        // Leaving the spinner at the default low speed sends a null speed, so the request carries
        // no explicit speed. Any other value is sent as the selection scaled by the spinner digits.
        if (spinner.getSelection() == RBRSpinner.digitsFromDouble(glissando.getLowSpeedDown())) {
            return null;
        }
        return RBRSpinner.doubleFromSelection(spinner);
    }
    
    /**
     * Reports a target position beyond the cable length; {@code null} when the position is acceptable
     * or the cable length is unknown.
     */
    private String positionError(double position, final GlissandoState state) {
        float cableLength = state.getCableLength();
        // A cable length of zero or less counts as unknown and never blocks the move; otherwise
        // |position| must not exceed it in either direction.
        if (cableLength > 0 && Math.abs(position) > cableLength) {
            return String.format("Position exceeds the line length of %.2f m.", cableLength);
        }
        return null;
    }
    
    private void rememberByDistanceCommand() {
        commandedDistance = moveLengthSpinner.getSelection();
        commandedByDistanceSpeed = moveByDistanceSpeedSpinner.getSelection();
    }
    
    private void rememberToPositionCommand() {
        commandedPosition = moveToPositionSpinner.getSelection();
        commandedToPositionSpeed = moveToDistanceSpeedSpinner.getSelection();
    }
    
    private void restoreCommandedValues() {
        if (commandedDistance != null) {
            moveLengthSpinner.setSelection(commandedDistance);
        }
        if (commandedPosition != null) {
            moveToPositionSpinner.setSelection(commandedPosition);
        }
        if (commandedByDistanceSpeed != null) {
            moveByDistanceSpeedSpinner.setSelection(commandedByDistanceSpeed);
        }
        if (commandedToPositionSpeed != null) {
            moveToDistanceSpeedSpinner.setSelection(commandedToPositionSpeed);
        }
    }
    
    private void setButtonStatus(boolean ready, boolean controlsLocked, boolean moveInProgress) {
        // setControlsEnabled runs only when readiness changes, so the per-control states set
        // further down are not reset on every refresh.
        if (lastControlsEnabled == null || lastControlsEnabled != ready) {
            lastControlsEnabled = ready;
            setControlsEnabled(ready);
        }
        // Keep the warning strip usable even when the rest of the page is locked.
        if (warningsBottomComposite != null && !warningsBottomComposite.isDisposed()) {
            warningsBottomComposite.setEnabled(true);
            setEnabledRecursive(warningsBottomComposite, true);
        }
        
        GlissandoState state = (GlissandoState) glissando.getWinchState();
        // Set home is only enabled while the winch is connected, PC-controlled and idle.
        boolean controllable = glissando.isConnected() && glissando.isPcControlled();
        // Set home follows its own rule, not the ready flag, which is false exactly when the
        // effective state is idle. It therefore has to work while the rest of the page is
        // disabled.
        setSetHomeEnabled(controllable && "idle".equalsIgnoreCase(glissando.getEffectiveState()));
        if (!ready) {
            showMoveMessage(null, false);
            return;
        }
        
        // Moves are allowed once movement has settled and no status blocks the controls.
        boolean canMove = !controlsLocked && !GlissandoStatusMessages.blocksControls(glissando);
        
        double currentPos = glissando.getPosition();
        boolean inputsEditable = !controlsLocked;
        setEnabledIfChanged(moveLengthSpinner, inputsEditable);
        setEnabledIfChanged(moveByDistanceSpeedSpinner, inputsEditable);
        setEnabledIfChanged(moveToPositionSpinner, inputsEditable);
        setEnabledIfChanged(moveToDistanceSpeedSpinner, inputsEditable);
        // Move buttons need canMove and no range error; range errors are also shown in the message slot.
        String haulInError = speedError(moveByDistanceSpeedSpinner, true);
        String payOutError = speedError(moveByDistanceSpeedSpinner, false);
        // Haul in is offered only while the rounded position is above zero, so at home (or at a
        // reading that rounds to 0.00 m) the winch cannot be hauled further in.
        setEnabledIfChanged(inButton, canMove && Math.round(currentPos * 100) / 100.0 > 0 && haulInError == null);
        setEnabledIfChanged(outButton, canMove && !state.isLinePaidOut() && payOutError == null);
        
        // Dead-band in centimeters: the spinner is 1/10 m, the position display 1/100 m.
        double targetPos = moveToPositionSpinner.getSelection() / 10.0;
        // The direction is chosen by comparing target and current position: a target below the
        // current position is checked against the haul-in limits, otherwise against the pay-out
        // limits.
        String moveSpeedError = speedError(moveToDistanceSpeedSpinner, (targetPos < currentPos));
        String posError = positionError(targetPos, state);
        // Rounding to whole centimetres keeps jitter below half a centimetre from enabling the
        // move button when the winch already sits at the target.
        long currentPosCm = Math.round(currentPos * 100);
        // Compared in centimetres: one spinner unit is 1/10 m, so 10 cm each; a spinner at 123
        // (12.3 m) gives 1230 and matches a current position that rounds to 12.30 m.
        long targetPosCm = (long) moveToPositionSpinner.getSelection() * 10L;
        setEnabledIfChanged(moveToButton, canMove && currentPosCm != targetPosCm && moveSpeedError == null && posError == null);
        setEnabledIfChanged(goHomeButton, canMove && !state.isHomed());
        
        // Stop is only enabled while a manual move (not a deployment) is in progress.
        boolean canStop = moveInProgress;
        setEnabledIfChanged(stopByDistanceButton, canStop);
        setEnabledIfChanged(stopToPositionButton, canStop);
        
        String rangeError = visibleRangeError(haulInError, payOutError, moveSpeedError, posError);
        if (rangeError != null) {
            showMoveMessage(rangeError, true);
        } else if (moveTypeCombo.getSelectionIndex() == 1) {
            showMoveMessage(creepWarning(moveToDistanceSpeedSpinner, targetPos, state), false);
        } else {
            showMoveMessage(creepWarning(moveByDistanceSpeedSpinner, null, state), false);
        }
    }
    
    private void setSetHomeEnabled(boolean enabled) {
        if (setHomeButton == null || setHomeButton.isDisposed()) {
            return;
        }
        if (enabled) {
            // Enables each ancestor up to the body, because an enabled button inside a disabled
            // composite still cannot be clicked.
            Control current = setHomeButton;
            while (current != null && current != body) {
                current.setEnabled(true);
                current = current.getParent();
            }
        } else {
            setHomeButton.setEnabled(false);
        }
    }
    
    private void showControlsDisabledReason() {
        String alert = GlissandoStatusMessages.activeError(glissando);
        String reason = alert != null ? alert : GlissandoStatusMessages.activeWarnings(glissando);
        // When the winch is connected and idle and there is no error or warning to show, the
        // message tells the user to enable movements. An active error takes priority over warnings
        // and is shown in the error colour.
        if (reason == null && glissando.isConnected() && "idle".equalsIgnoreCase(glissando.getEffectiveState())) {
            reason = Messages.GlissandoManualPage_CONTROLS_ENABLE_MOVEMENTS;
        }
        
        if (reason != null) {
            setStatusWords(reason);
            statusWarningLabel
                .setForeground(alert != null ? WidgetPreferences.ERROR_LABEL_COLOR : WidgetPreferences.WARNING_LABEL_COLOR);
            setStatusWarningsVisibility(true);
            controlsDisabledShown = true;
        } else if (controlsDisabledShown) {
            setStatusWarningsVisibility(false);
            controlsDisabledShown = false;
        }
    }
    
    @FunctionalInterface
    private interface MovementAction {
        void run() throws ApiException;
    }
    
    /**
     * Shows the invalid-move error (out-of-range speed or position) or creep warning; hides it when
     * there is no message.
     */
    private void showMoveMessage(final String message, final boolean error) {
        if (speedWarningLabel == null || speedWarningLabel.isDisposed()) {
            return;
        }
        // Only a changed message re-packs the layout, because this runs on every refresh.
        boolean unchanged = message == null ? shownMoveMessage == null : message.equals(shownMoveMessage);
        if (unchanged) {
            return;
        }
        shownMoveMessage = message;
        if (message != null) {
            speedWarningLabel.setText(message);
            speedWarningLabel.setForeground(error ? WidgetPreferences.ERROR_LABEL_COLOR : WidgetPreferences.WARNING_LABEL_COLOR);
            speedWarningLabel.setVisible(true);
            speedWarningLabelGD.exclude = false;
        } else {
            speedWarningLabel.setVisible(false);
            speedWarningLabelGD.exclude = true;
        }
        // Mirror setStatusWarningsVisibility: changing visibility alone does not re-pack the bottom strip.
        if (warningsBottomComposite != null && !warningsBottomComposite.isDisposed()) {
            warningsBottomComposite.pack();
        }
    }
    
    /** Display only the panel matching the combo selection; hide the other (excluded from layout too). */
    private void showSelectedMoveType() {
        // Any index other than 1, including -1 for no selection, shows the move-by-distance panel.
        boolean byDistance = moveTypeCombo.getSelectionIndex() != 1;
        setPanelVisible(moveByDistancePanel, byDistance);
        setPanelVisible(moveToPositionPanel, !byDistance);
        if (body != null && !body.isDisposed()) {
            body.layout(true, true);
        }
    }
    
    /**
     * Flags a manual speed above the device-reported maximum or below the manual minimum for the given
     * direction. {@code haulSpeed} selects the haul-in limits; otherwise the pay-out limits are used.
     * Returns {@code null} when the value is acceptable.
     *
     * <p>A spinner at the default low speed is never flagged.
     */
    private String speedError(final Spinner speedSpinner, boolean haulSpeed) {
        // Same default-speed test as parseSpeed: a request that sends no speed is never
        // range-checked.
        if (speedSpinner.getSelection() == RBRSpinner.digitsFromDouble(glissando.getLowSpeedDown())) {
            return null;
        }
        
        // Example: a selection of 25 is 2.5 m/s.
        double speed = speedSpinner.getSelection() / 10.0; // slider units are 1/10 m/s
        String direction = haulSpeed ? "Haul in" : "Pay out";
        if (speedLimits != null) {
            double max = haulSpeed ? speedLimits.getHaulIn() : speedLimits.getPayOut();
            // A maximum of zero or less is ignored, so the upper bound applies only when the
            // device reports a positive value.
            if (max > 0 && speed > max) {
                return String.format("%s speed exceeds the maximum of %.1f m/s.", direction, max);
            }
        }
        if (manualSpeeds != null) {
            double min = haulSpeed ? manualSpeeds.getInLow() : manualSpeeds.getOutLow();
            if (speed < min) {
                return String.format("%s speed is below the minimum of %.1f m/s.", direction, min);
            }
        }
        return null;
    }
    
    private String visibleRangeError(final String haulInError, final String payOutError, final String moveSpeedError,
            final String posError) {
        String first;
        String second;
        if (moveTypeCombo.getSelectionIndex() == 1) {
            first = posError;
            second = moveSpeedError;
        } else {
            first = haulInError;
            second = payOutError;
        }
        // When both messages apply they are joined on separate lines. The pair shown depends on
        // the mode selected, so errors from the hidden panel are never shown.
        if (first != null && second != null) {
            return first + "\n" + second;
        }
        return first != null ? first : second;
    }
}
