/*
 * Builds and drives an SWT panel for a Glissando winch's deployments: a selector combo, a
 * repetition settings group, one group of speed, length and dwell spinners per stage, the
 * Deploy/Abort, Update, Pause/Resume and Finish buttons, and a bottom warning line. The deployment
 * list is fetched on a daemon thread through the GlissandoV2 object and handed to the UI thread,
 * where applyDeployments fills the combo and re-renders repetitions, stages and buttons for the
 * chosen entry. Shared fields tie the parts together: the deployments list is indexed in step with
 * the combo items, deploymentStates caches execution states by deployment id, pendingSelectedIndex
 * carries a selection across a reload, and deploymentDirty tracks unsaved edits. createTabContent
 * must run first, because the other methods either guard against unbuilt widgets or assume they
 * exist. onWinchStateChanged handles winch updates and decides whether to reload the list or only
 * re-render the buttons.
 */
package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.common.widget.preferences.WidgetPreferences;
import com.jalrivio.ruskin.data.glissando.GlissandoState;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentRequest;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentResponse;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentStage;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentStateDetails;
import com.jalrivio.ruskin.server.glissando.dto.Deployments;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.swt.widgets.Spinner;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Home tab shown when the connected winch is a Glissando. Displays the deployments that exist on the
 * winch and lets the operator view and edit them by opening the editor dialog, and deploy/abort a
 * single deployment from this panel. The deployment list is fetched from the winch asynchronously and
 * rendered when it arrives.
 */
public class GlissandoDeploymentPage {

    /**
     * Receives a warning for each failed winch API call; the page logs the failure and leaves the
     * widgets as they were.
     */
    private static final Logger LOG = Logger.getLogger(GlissandoDeploymentPage.class);

    /**
     * Pixel width hint for the label paired with each stage spinner, applied by
     * applyStageWidthHints.
     */
    private static final int STAGE_LABEL_WIDTH_HINT = 85;

    /**
     * Pixel width hint for each stage spinner, so stage groups built side by side keep an even
     * width.
     */
    private static final int STAGE_SPINNER_WIDTH_HINT = 44;

    /**
     * Repeat types double as indices into the type combo, so their order must match
     * repeatTypeItems; any value above 0 means the deployment repeats. For example,
     * REPEAT_TYPE_DROP_TO_EMERGE (2) loops from the DROP stage to the EMERGE stage.
     */
    private static final int REPEAT_TYPE_NONE = 0;
    private static final int REPEAT_TYPE_DROP_TO_HAUL = 1;
    private static final int REPEAT_TYPE_DROP_TO_EMERGE = 2;
    private static final int REPEAT_TYPE_FULL = 3;
    /**
     * Stage names are compared with String.equals against the names the winch reports, so a match
     * must be exact, including case.
     */
    private static final String STAGE_DEPLOY = "DEPLOY";
    private static final String STAGE_DROP = "DROP";
    private static final String STAGE_HAUL = "HAUL";
    private static final String STAGE_EMERGE = "EMERGE";
    private static final String STAGE_RECOVER = "RECOVER";

    /**
     * Source of every winch reading (state, velocity, connection, control authority) and target of
     * every deployment API call on this page.
     */
    private final GlissandoV2 glissando;

    /**
     * Kept so applyDeployments can re-layout the whole page and openEditor can parent its dialog
     * to the page's shell.
     */
    private Composite body;

    private Combo deploymentsCombo;
    /**
     * Element i is the deployment behind combo item i; applyDeployments replaces the list as a
     * whole, and an empty list stands in for a failed or empty fetch.
     */
    private List<DeploymentResponse> deployments = new ArrayList<>();
    /**
     * Execution states keyed by deployment id. Each load clears it and stores only the active
     * deployment's state; deploy, abort, pause, resume and finish add the state each call returns.
     * stateFor yields null for other ids, which the button logic treats as not running.
     */
    private final Map<Integer, DeploymentStateDetails> deploymentStates = new HashMap<>();
    /** When set, the combo selects this index on the next load. */
    private Integer pendingSelectedIndex;
    /**
     * Opens the editor dialog for the selected deployment; it starts disabled and is enabled once
     * a load returns at least one deployment.
     */
    private Button viewOrUpdateButton;

    private Composite repetitionsWrapper;
    private Group repetitionsGroup;
    private Combo typeCombo;
    private Label countLabel;
    private Spinner iterationsSpinner;
    private Button continuousCheckbox;
    /**
     * Set by applyRepetitions while it sets the repetition widgets from code, so the listeners
     * those changes trigger do not mark the deployment dirty.
     */
    private boolean applyingRepetitions;
    /** True while revertEdits() re-applies the deployment, so the resulting widget events don't re-enter editing. */
    private boolean reverting;

    /**
     * Emptied and rebuilt by applyStages on each render, holding one group per stage in a single
     * row.
     */
    private Composite stagesContainer;
    /**
     * Kept in the same order as the stage groups in stagesContainer; buildUpdateRequest, the loop
     * indicators and the sort-index lookups all read it.
     */
    private final List<StageWidgets> stageWidgets = new ArrayList<>();
    /**
     * Action buttons; each has its own GridData so the visibility setters can exclude a hidden
     * button from the layout.
     */
    private Button deployAbortButton;
    private Button updateButton;
    private Button pauseResumeButton;
    private Button finishButton;
    /** True while the shown repetition settings and stage parameters no longer match the loaded deployment. */
    private boolean deploymentDirty;

    /** Last observed idle state, to detect the winch leaving idle. */
    private boolean wasIdle = true;
    /** Last observed connection state, to detect a reconnect. */
    private boolean wasConnected = true;
    /** True after Finish was requested, until the winch reports idle again. */
    private boolean awaitingStop = false;
    /**
     * Last observed active deployment id; null when nothing is running. Used to detect a change of the
     * active deployment between state-change callbacks.
     */
    private Integer lastKnownActiveDeploymentId;

    /**
     * Bottom warning line; warningLabelGD is kept so setWarning can toggle exclude and a hidden
     * label takes no space.
     */
    private Composite warningBottomComposite;
    private Label warningLabel;
    private GridData warningLabelGD;
    /** True while a reason from showControlsDisabledReason() is shown. */
    private boolean controlsDisabledShown;

    /**
     * Only stores the winch; no widgets exist until createTabContent is called.
     */
    public GlissandoDeploymentPage(GlissandoV2 glissando) {
        this.glissando = glissando;
    }

    /**
     * Linear scan for the stage whose sort index equals index; returns the first match, or null
     * when either argument is null or nothing matches.
     */
    private static String findStageNameByIndex(List<DeploymentStage> stages, Integer index) {
        if (index == null || stages == null) return null;
        for (DeploymentStage s : stages) {
            if (index == s.getSortIndex()) return s.getName();
        }
        return null;
    }

    /**
     * Indents a widget within the repetitions grid.
     */
    private static void indent(Control control) {
        // Replaces any layout data already on the control with a fresh GridData indented 20
        // pixels.
        GridData gd = new GridData();
        gd.horizontalIndent = 20;
        control.setLayoutData(gd);
    }

    /** The {@code repeatFrom} stage name implied by the repeat type; null when not repeating. */
    private static String repeatFromName(int type) {
        // For example, REPEAT_TYPE_FULL yields DEPLOY, while REPEAT_TYPE_NONE or any unknown value
        // yields null.
        switch (type) {
            case REPEAT_TYPE_DROP_TO_HAUL:
            case REPEAT_TYPE_DROP_TO_EMERGE: return STAGE_DROP;
            case REPEAT_TYPE_FULL: return STAGE_DEPLOY;
            default: return null;
        }
    }

    /** The {@code repeatTo} stage name implied by the repeat type; null when not repeating. */
    private static String repeatToName(int type) {
        // Paired with repeatFromName: REPEAT_TYPE_DROP_TO_HAUL gives the loop DROP to HAUL, and
        // REPEAT_TYPE_FULL gives DEPLOY to RECOVER.
        switch (type) {
            case REPEAT_TYPE_DROP_TO_HAUL: return STAGE_HAUL;
            case REPEAT_TYPE_DROP_TO_EMERGE: return STAGE_EMERGE;
            case REPEAT_TYPE_FULL: return STAGE_RECOVER;
            default: return null;
        }
    }

    /** The repeat-type combo entries, indexed by the {@code REPEAT_TYPE_*} values. */
    private static String[] repeatTypeItems() {
        // Entry order must follow the REPEAT_TYPE_* values, because the combo's selection index is
        // read directly as the repeat type.
        return new String[] {
            Messages.GlissandoDeploymentPage_REPEAT_TYPE_NONE,
            Messages.GlissandoDeploymentPage_REPEAT_TYPE_DROP_TO_HAUL,
            Messages.GlissandoDeploymentPage_REPEAT_TYPE_DROP_TO_EMERGE,
            Messages.GlissandoDeploymentPage_REPEAT_TYPE_FULL
        };
    }

    /**
     * Builds the page top to bottom in a two-column grid: selector row, repetitions group, stage
     * container, action buttons and warning panel. The load starts last, so the UI-thread
     * rendering it schedules finds every widget already built.
     */
    public void createTabContent(Composite body) {
        this.body = body;
        body.setLayout(new GridLayout(2, false));

        Composite topRow = RBRComposite.getColumnedSpanning(body, 2, 2);
        deploymentsCombo = RBRCombo.getEmpty(topRow, Messages.GlissandoDeploymentPage_SELECT_DEPLOYMENT);
        // Choosing a deployment re-renders its repetitions, stages and buttons; applyStages
        // rebuilds the stage groups and clears deploymentDirty, so unsaved edits to the previous
        // deployment are dropped.
        deploymentsCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Bounds check guards against a selection index of -1 and against a combo that is
                // out of step with the list during a reload.
                int index = deploymentsCombo.getSelectionIndex();
                if (index >= 0 && index < deployments.size()) {
                    DeploymentResponse selected = deployments.get(index);
                    applyRepetitions(selected);
                    applyStages(selected);
                    applyButtonStates(selected, stateFor(selected));
                }
            }
        });
        // Starts disabled; applyDeployments or restoreState enables it once deployments are
        // present.
        viewOrUpdateButton = new Button(topRow, SWT.PUSH);
        viewOrUpdateButton.setText(Messages.GlissandoDeploymentPage_VIEW_OR_UPDATE_BUTTON);
        GridData buttonGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        buttonGD.horizontalIndent = 20;
        viewOrUpdateButton.setLayoutData(buttonGD);
        viewOrUpdateButton.setEnabled(false);
        viewOrUpdateButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openEditor();
            }
        });

        createRepetitionsGroup(body);

        // Left empty until applyStages fills it with one group per stage.
        stagesContainer = RBRComposite.getColumnedSpanning(body, 2, 2);
        createActionButtons(body);

        // The warning label starts hidden and excluded from layout, and setWarning reveals it only
        // when there is a message.
        warningBottomComposite = RBRComposite.getBottomPanel(body, 1, 2);
        warningLabel = RBRLabel.getWarning(warningBottomComposite);
        warningLabelGD = (GridData) warningLabel.getLayoutData();
        warningLabelGD.exclude = true;
        warningLabel.setVisible(false);

        // Runs the first fetch right away; the page shows an empty combo until the UI-thread
        // callback renders the result.
        loadDeploymentsAsync();
    }

    /**
     * Reacts to a winch state change: re-evaluates button availability and, when the active deployment
     * or the connection changes, or a deployment has just stopped, re-reads the deployments so the
     * repetitions and stages reflect the current values.
     */
    public void onWinchStateChanged() {
        // These three refreshes run on every state change, before the pc-control check, so the
        // warning line, Update button and repetition widgets follow the winch even when another
        // authority controls it.
        showControlsDisabledReason();
        refreshUpdateButtonState();
        updateRepetitionWidgetStates();

        if (!glissando.isPcControlled()) {
            return; // nothing relevant happens if another authority controls the winch
        }

        // Assumes the winch state of a Glissando is a GlissandoState; the cast would fail
        // otherwise.
        GlissandoState state = (GlissandoState) glissando.getWinchState();
        Integer activeDeploymentId = state.getActiveDeploymentId();
        // Objects.equals copes with null on either side, so both null→5 (a deployment started) and
        // 5→null (it ended) count as a change.
        boolean activeDeploymentChanged = !Objects.equals(activeDeploymentId, lastKnownActiveDeploymentId);
        lastKnownActiveDeploymentId = activeDeploymentId;

        // Lock deployment selection during any active deployment (e.g. while in recovery).
        // Only change when the enabled state actually flips.
        boolean selectionEnabled = activeDeploymentId == null;
        // Selection is locked while any deployment is active, and setEnabled is called only when
        // the enabled state actually changes.
        if (deploymentsCombo != null && !deploymentsCombo.isDisposed()
            && deploymentsCombo.getEnabled() != selectionEnabled) {
            deploymentsCombo.setEnabled(selectionEnabled);
        }

        // Reconnected after a drop: preserve the selection and reload.
        boolean reconnected = glissando.isConnected() && !wasConnected;
        // wasConnected starts true, so the first callback on a live connection does not count as a
        // reconnect; only a false→true transition triggers a reload.
        wasConnected = glissando.isConnected();

        // The reload re-renders everything, so the rest of the method would be redundant.
        if (reconnected) {
            preserveSelectionAndReload();
            return;
        }

        // enabledFromIdle is true only on the callback where the winch goes from idle to non-idle.
        boolean idle = isIdle();
        boolean enabledFromIdle = wasIdle && !idle;
        wasIdle = idle;

        // Leaving idle with unsaved edits: reload so the shown values match the winch.
        if (enabledFromIdle && deploymentDirty) {
            // Edits are only allowed while idle, so leaving idle with dirty edits reloads to throw
            // them away and show the winch's values.
            preserveSelectionAndReload();
            return;
        }

        // Outside idle: a change of active deployment forces a reload; with no active deployment
        // only the buttons are re-rendered; with an unchanged active deployment nothing more is
        // done. For example, active id going from null to 7 reloads so the running deployment is
        // selected.
        if (!idle) {
            if (activeDeploymentChanged) {
                preserveSelectionAndReload();
                return;
            }
            if (activeDeploymentId == null) {
                int index = deploymentsCombo != null && !deploymentsCombo.isDisposed() ? deploymentsCombo.getSelectionIndex() : -1;
                DeploymentResponse d = (index >= 0 && index < deployments.size()) ? deployments.get(index) : null;
                applyButtonStates(d, stateFor(d));
            }
            return;
        }

        // Back in idle: reload after a Finish request, while a deployment is still reported
        // active, or when the list is missing; otherwise only refresh the buttons for the current
        // selection.
        boolean notLoaded = deployments == null;
        boolean hasRunningDeployment = activeDeploymentId != null;
        if (awaitingStop || hasRunningDeployment || notLoaded) {
            // Cleared here so one Finish request triggers only one reload on returning to idle.
            awaitingStop = false;
            preserveSelectionAndReload();
        } else {
            int index = deploymentsCombo != null && !deploymentsCombo.isDisposed() ? deploymentsCombo.getSelectionIndex() : -1;
            DeploymentResponse d = (index >= 0 && index < deployments.size()) ? deployments.get(index) : null;
            applyButtonStates(d, stateFor(d));
        }
    }

    /**
     * Re-renders the page from the list already in memory, with no fetch; applyStages rebuilds the
     * stage groups, so unsaved edits are lost.
     */
    public void restoreState() {
        int index = deploymentsCombo != null && !deploymentsCombo.isDisposed() ? deploymentsCombo.getSelectionIndex() : -1;
        DeploymentResponse current = (index >= 0 && index < deployments.size()) ? deployments.get(index) : null;

        if (viewOrUpdateButton != null && !viewOrUpdateButton.isDisposed()) {
            viewOrUpdateButton.setEnabled(!deployments.isEmpty());
        }
        applyRepetitions(current);
        applyStages(current);
        applyButtonStates(current, stateFor(current));

        // Keep the continuous checkbox disabled after restoring.
        if (continuousCheckbox != null && !continuousCheckbox.isDisposed()) {
            // Runs after applyRepetitions and applyButtonStates, both of which can re-enable the
            // checkbox through updateRepetitionWidgetStates.
            continuousCheckbox.setEnabled(false);
        }
    }

    /**
     * Applies enable/disable rules for deployment action buttons. Logic:
     * <ul>
     *   <li>Winch idle: all action buttons are hidden.</li>
     *   <li>Winch not pc-controlled: Deploy/Abort shown but disabled, the others hidden.</li>
     *   <li>Manual winching or no deployment selected: Deploy/Abort disabled, the others hidden.</li>
     *   <li>
     *     Otherwise: Deploy/Abort by deployment state, Pause/Resume while running or paused, and Finish
     *     for repeat deployments.
     *   </li>
     * </ul>
     */
    private void applyButtonStates(DeploymentResponse deployment, DeploymentStateDetails deploymentState) {
        // Skips everything until createActionButtons has run or after the page is disposed.
        if (deployAbortButton == null || deployAbortButton.isDisposed()) {
            return;
        }

        // Refresh the update button and the repetition widgets.
        refreshUpdateButtonState();
        updateRepetitionWidgetStates();

        GlissandoState state = (GlissandoState) glissando.getWinchState();
        // Idle is checked before pc control, so in idle all three action buttons stay hidden no
        // matter who controls the winch.
        boolean idle = isIdle();

        if (idle) {
            // Hide all action buttons while idle.
            setDeployAbortButtonVisibility(false);
            setPauseResumeButtonVisibility(false);
            setFinishButtonVisibility(false);
            return;
        }

        setDeployAbortButtonVisibility(true);

        if (!glissando.isPcControlled()) {
            // Show the button disabled while another authority controls the winch.
            deployAbortButton.setEnabled(false);
            setPauseResumeButtonVisibility(false);
            setFinishButtonVisibility(false);
            return;
        }

        // A nonzero velocity with no active deployment means the winch is moving outside any
        // deployment, and that locks the deployment controls.
        boolean isMoving = glissando.getVelocity() != 0 && state.getActiveDeploymentId() == null;

        // If it's winching outside a deployment, or nothing is selected, disable the UI.
        if (isMoving || deployment == null) {
            // No deployment selected (for example an empty list) also lands here, leaving
            // Deploy/Abort visible but disabled.
            deployAbortButton.setEnabled(false);
            setPauseResumeButtonVisibility(false);
            setFinishButtonVisibility(false);
            return;
        }

        // Running means started and not yet stopped; a null state, as for any deployment the page
        // has not cached, counts as not running, so the button offers Deploy.
        boolean running = deploymentState != null && deploymentState.getStartedAt() != null
            && deploymentState.getStoppedAt() == null;
        // Finish was requested and a stage is still active.
        boolean finishing = deploymentState != null && deploymentState.isFinishing()
            && deploymentState.getCurrentStage() != null;
        // Paused is kept apart from running so Resume can still be reached while the deployment is
        // paused.
        boolean paused = deploymentState != null && deploymentState.isPaused();

        // Update label of button depending on deployment state
        deployAbortButton.setText(running
            ? Messages.GlissandoDeploymentPage_ABORT_BUTTON
            : Messages.GlissandoDeploymentPage_DEPLOY_BUTTON);
        deployAbortButton.setToolTipText(running
            ? Messages.GlissandoDeploymentPage_ABORT_BUTTON_TOOLTIP
            : null);
        // Worked cases: running and not finishing → Abort enabled; not running → Deploy enabled
        // only if blocksDeployment is false; finishing → disabled either way.
        deployAbortButton.setEnabled(!finishing &&
            (running || !GlissandoStatusMessages.blocksDeployment(glissando)));

        // Pause/Resume button
        pauseResumeButton.setText(paused
            ? Messages.WinchProfilingTab_RESUME
            : Messages.WinchProfilingTab_PAUSE);
        // Pause/Resume stays disabled while finishing, so an ending deployment is not paused
        // midway.
        pauseResumeButton.setEnabled((running || paused) && !finishing);
        // Also shown and enabled while paused, so Resume stays reachable.
        setPauseResumeButtonVisibility(running || paused);

        // Finish is offered only for repeat deployments. Its enabled test reads the label set just
        // above, so it holds only when running is true, and it also requires not finishing and not
        // paused.
        boolean displayStopButton = deployment.isRepeat();
        setFinishButtonVisibility(displayStopButton);
        if (displayStopButton) {
            // Only enable when the deployment is running, not finishing and not paused
            finishButton.setEnabled(deployAbortButton.getText().equals(Messages.GlissandoDeploymentPage_ABORT_BUTTON)
                && !finishing && !paused);
        }

        // Requests a relayout after the visibility changes above, since excluded buttons change
        // the row's size.
        deployAbortButton.requestLayout();
    }

    /**
     * Runs on the UI thread from loadDeploymentsAsync; it replaces the list, rebuilds the combo
     * items, picks a selection and renders it.
     */
    private void applyDeployments(List<DeploymentResponse> deployments) {
        if (deploymentsCombo == null || deploymentsCombo.isDisposed()) {
            return;
        }

        // A null fetch result becomes an empty list, so the bounds checks elsewhere can use size()
        // without a null check.
        this.deployments = deployments != null ? deployments : new ArrayList<>();
        deploymentsCombo.removeAll();
        for (DeploymentResponse d : this.deployments) {
            String name = d.getName();
            // Unnamed or blank-named deployments are labelled by id, for example "Deployment #12"
            // for id 12.
            deploymentsCombo.add(name != null && !name.isBlank() ? name : "Deployment #" + d.getId());
        }
        if (!this.deployments.isEmpty()) {
            // Finds the combo index of the active deployment by comparing ids, or leaves it at -1
            // when nothing is active or it is not in the list.
            Integer activeId = ((GlissandoState) glissando.getWinchState()).getActiveDeploymentId();
            int activeIndex = -1;
            if (activeId != null) {
                for (int i = 0; i < this.deployments.size(); i++) {
                    if (activeId.equals(this.deployments.get(i).getId())) {
                        activeIndex = i;
                        break;
                    }
                }
            }
            // Precedence: a pending index still within range, then the active deployment, then the
            // first entry. For example, pending 3 with only 2 deployments falls through to the
            // active one, or to index 0.
            int selectIndex = (pendingSelectedIndex != null && pendingSelectedIndex < this.deployments.size())
                ? pendingSelectedIndex
                : (activeIndex >= 0 ? activeIndex : 0);
            // The pending index is consumed on each load, so it affects only the next load.
            pendingSelectedIndex = null;

            // The renders below repeat what the combo's selection listener does, for the
            // deployment chosen here.
            deploymentsCombo.select(selectIndex);

            // Update widget states
            DeploymentResponse selected = this.deployments.get(selectIndex);
            applyRepetitions(selected);
            applyStages(selected);
            applyButtonStates(selected, stateFor(selected));
        } else {
            pendingSelectedIndex = null;
            applyButtonStates(null, null);
        }

        // The editor is only available when the winch is pc-controlled.
        viewOrUpdateButton.setEnabled(!this.deployments.isEmpty() && glissando.isPcControlled());

        // Lays out the whole page, because the combo items and the stage group count may have
        // changed.
        body.layout();
    }

    /**
     * Does nothing for a null deployment. The flag is reset in finally, so an exception cannot
     * leave later edits unable to mark the deployment dirty.
     */
    private void applyRepetitions(DeploymentResponse deployment) {
        if (deployment == null || repetitionsWrapper == null || repetitionsWrapper.isDisposed()) {
            return;
        }
        applyingRepetitions = true;
        try {
            // Items are reset before selecting, and the select index comes from
            // repeatTypeIndexFor, which matches the item order.
            typeCombo.setItems(repeatTypeItems());
            typeCombo.select(repeatTypeIndexFor(deployment));
            iterationsSpinner.setSelection(deployment.getIterations());
            continuousCheckbox.setSelection(deployment.isContinuous());
            updateRepetitionWidgetStates();
            repetitionsGroup.layout();
        } finally {
            applyingRepetitions = false;
        }
    }

    /**
     * Disposes and recreates every stage group, then clears deploymentDirty because the shown
     * values again equal the loaded deployment.
     */
    private void applyStages(DeploymentResponse deployment) {
        if (stagesContainer == null || stagesContainer.isDisposed()) {
            return;
        }

        // Rebuild the stage group widgets for the selected deployment
        for (Control child : stagesContainer.getChildren()) {
            child.dispose();
        }
        stageWidgets.clear();
        deploymentDirty = false;

        // A null deployment leaves the container empty with one column.
        List<DeploymentStage> stages = deployment != null ? deployment.getStages() : null;
        GridLayout layout = (GridLayout) stagesContainer.getLayout();
        // One column per stage so the groups sit in a single row, for example 5 columns for 5
        // stages, with 1 as the minimum.
        layout.numColumns = stages != null && !stages.isEmpty() ? stages.size() : 1;
        if (stages != null) {
            for (DeploymentStage stage : stages) {
                createStageGroup(stagesContainer, stage);
            }
        }
        // Runs after the groups are built, because the loop range is resolved from stageWidgets.
        updateStageRepeatIndicators();
        stagesContainer.requestLayout();
    }

    /**
     * Sets fixed width hints on a stage spinner and its paired label, merging into the layout data
     * already set on them.
     */
    private void applyStageWidthHints(Spinner spinner) {
        ((GridData) spinner.getLayoutData()).widthHint = STAGE_SPINNER_WIDTH_HINT;
        // The spinner's layout data is cast to GridData without a check; the paired label is only
        // resized when it has GridData.
        Label paired = spinner.getPairedLabel();
        if (paired != null && paired.getLayoutData() instanceof GridData) {
            ((GridData) paired.getLayoutData()).widthHint = STAGE_LABEL_WIDTH_HINT;
        }
    }

    /**
     * Builds an update request from the current (inactive-state) edits: deployment name preserved,
     * repetitions taken from the controls, and one stage per editable group with the edited values.
     */
    private DeploymentRequest buildUpdateRequest(DeploymentResponse current) {
        // The name is copied from the loaded deployment, since this page has no widget to edit it.
        DeploymentRequest request = new DeploymentRequest();
        request.setName(current.getName());

        // The combo index is the repeat type. Continuous is sent only for a repeating type, and
        // iterations are sent whatever the type.
        int type = typeCombo.getSelectionIndex();
        boolean repeat = type > 0;
        request.setRepeat(repeat);
        request.setContinuous(repeat && continuousCheckbox.getSelection());
        request.setIterations(iterationsSpinner.getSelection());
        // Loop ends are resolved from the stage names the type implies, falling back to the first
        // or last stage. For example, type 2 with DROP at sort index 1 and EMERGE at 3 sends from
        // 1 "DROP" and to 3 "EMERGE".
        if (repeat) {
            Integer fromIndex = resolvedFromIndex(type);
            Integer toIndex = resolvedToIndex(type);
            request.setRepeatFrom(stageNameBySortIndex(fromIndex));
            request.setRepeatFromIndex(fromIndex);
            request.setRepeatTo(stageNameBySortIndex(toIndex));
            request.setRepeatToIndex(toIndex);
        }

        // One stage per stage group, in display order, built from the current widget values.
        List<DeploymentStage> stages = new ArrayList<>();
        for (StageWidgets widgets : stageWidgets) {
            stages.add(widgets.toStage());
        }
        request.setStages(stages);
        return request;
    }

    private void createActionButtons(Composite parent) {
        // Four columns, one per action button, indented 15 pixels below the stage groups.
        Composite buttonsRow = RBRComposite.getColumnedSpanning(parent, 4, 2);
        ((GridData) buttonsRow.getLayoutData()).verticalIndent = 15;

        // Starts hidden and disabled; applyButtonStates decides visibility and state once a
        // deployment and winch state are known.
        deployAbortButton = new Button(buttonsRow, SWT.PUSH);
        deployAbortButton.setText(Messages.GlissandoDeploymentPage_DEPLOY_BUTTON);
        deployAbortButton.setLayoutData(new GridData());
        deployAbortButton.setEnabled(false);
        setDeployAbortButtonVisibility(false);
        deployAbortButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleDeployAbort();
            }
        });

        // Shown and enabled only by refreshUpdateButtonState, from pc control, idle state and the
        // dirty flag.
        updateButton = new Button(buttonsRow, SWT.PUSH);
        updateButton.setText(Messages.GlissandoDeploymentPage_UPDATE_BUTTON);
        updateButton.setToolTipText(Messages.GlissandoDeploymentPage_UPDATE_BUTTON_TOOLTIP);
        updateButton.setLayoutData(new GridData());
        updateButton.setEnabled(false);
        setUpdateButtonVisibility(false);
        updateButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleUpdate();
            }
        });

        // Its label switches between Pause and Resume in applyButtonStates.
        pauseResumeButton = new Button(buttonsRow, SWT.PUSH);
        pauseResumeButton.setText(Messages.WinchProfilingTab_PAUSE);
        pauseResumeButton.setLayoutData(new GridData());
        pauseResumeButton.setEnabled(false);
        setPauseResumeButtonVisibility(false);
        pauseResumeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handlePauseResume();
            }
        });

        // Starts disabled; applyButtonStates later shows it and enables it for repeat deployments.
        finishButton = new Button(buttonsRow, SWT.PUSH);
        finishButton.setText(Messages.GlissandoDeploymentPage_FINISH_BUTTON);
        finishButton.setToolTipText(Messages.GlissandoDeploymentPage_FINISH_BUTTON_TOOLTIP);
        finishButton.setLayoutData(new GridData());
        finishButton.setEnabled(false);
        finishButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleFinish();
            }
        });
    }

    /**
     * Five-column grid holding, in order: type label, type combo, count label, iterations spinner
     * and continuous checkbox.
     */
    private void createRepetitionsGroup(Composite parent) {
        repetitionsWrapper = RBRComposite.getColumnedSpanning(parent, 1, 2);
        repetitionsGroup = RBRGroup.get(repetitionsWrapper, Messages.WinchProfilingTab_REPEAT_TYPE_GROUP);

        Composite columned = RBRComposite.getColumned(repetitionsGroup, 5);

        Label typeLabel = new Label(columned, SWT.NONE);
        typeLabel.setText(Messages.WinchProfilingTab_REPETITION_TYPE_GROUP);

        typeCombo = new Combo(columned, SWT.DROP_DOWN | SWT.READ_ONLY);
        typeCombo.setItems(repeatTypeItems());
        // A type change enables the matching parameters, moves the stage loop indicators and marks
        // the edit dirty, or reverts it if the winch is not idle.
        typeCombo.addListener(SWT.Selection, e -> {
            updateRepetitionWidgetStates();
            updateStageRepeatIndicators();
            markRepetitionsDirty();
        });

        countLabel = new Label(columned, SWT.NONE);
        countLabel.setText(Messages.WinchProfilingTab_REPETITION_COUNT_GROUP);
        indent(countLabel);

        iterationsSpinner = new Spinner(columned, SWT.BORDER);
        // Iterations are limited to 1 through 9999.
        iterationsSpinner.setMinimum(1);
        iterationsSpinner.setMaximum(9999);
        GridData iterationsGD = new GridData();
        iterationsGD.widthHint = 30;
        iterationsSpinner.setLayoutData(iterationsGD);
        // Fires when applyRepetitions sets the value from code too; markRepetitionsDirty ignores
        // those events.
        iterationsSpinner.addListener(SWT.Modify, e -> markRepetitionsDirty());

        continuousCheckbox = new Button(columned, SWT.CHECK);
        continuousCheckbox.setText(Messages.WinchProfilingTab_CONTINUOUS_CHECKBOX);
        GridData continuousGD = new GridData();
        continuousGD.horizontalIndent = 20;
        continuousGD.widthHint = 100;
        continuousCheckbox.setLayoutData(continuousGD);
        // Toggling continuous enables or disables the iterations spinner, which is off whenever
        // continuous is checked.
        continuousCheckbox.addListener(SWT.Selection, e -> {
            updateRepetitionWidgetStates();
            markRepetitionsDirty();
        });
    }

    private void createStageGroup(Composite parent, DeploymentStage stage) {
        // A stage without a name gets an untitled group.
        Group group = RBRGroup.getFormFitting(parent, stage.getName() != null ? stage.getName() : "");
        GridLayout groupLayout = (GridLayout) group.getLayout();
        groupLayout.marginWidth = 5;
        groupLayout.marginHeight = 10;

        // Disabled check box that only shows whether the stage lies inside the repetition loop;
        // updateStageRepeatIndicators sets it.
        Button repeatIndicator = new Button(group, SWT.CHECK);
        repeatIndicator.setText(Messages.WinchProfilingTab_REPEAT);
        repeatIndicator.setEnabled(false);

        // Each spinner starts at the stage's value, and any change marks the deployment dirty, or
        // is reverted right away if the winch is not idle.
        Spinner speed = RBRSpinner.getDouble(group, Messages.WinchProfilingTab_SPEED, stage.getTargetSpeed());
        applyStageWidthHints(speed);
        speed.addListener(SWT.Modify, e -> markDeploymentDirty());

        Spinner length = RBRSpinner.getDouble(group, Messages.WinchProfilingTab_LENGTH, stage.getTargetLength());
        applyStageWidthHints(length);
        length.addListener(SWT.Modify, e -> markDeploymentDirty());

        Spinner dwell = RBRSpinner.getDouble(group, Messages.GlissandoDeploymentPage_DWELL_TIME_LABEL,
            stage.getDwellTime());
        applyStageWidthHints(dwell);
        dwell.addListener(SWT.Modify, e -> markDeploymentDirty());

        // The StageWidgets entry keeps the group, the source stage and its widgets together, in
        // the same order as the groups.
        stageWidgets.add(new StageWidgets(group, stage, repeatIndicator, speed, length, dwell));
    }

    /**
     * Returns the combo's selected deployment, or null when nothing is selected, the combo is
     * disposed or the index is out of range.
     */
    private DeploymentResponse currentDeployment() {
        int index = deploymentsCombo != null && !deploymentsCombo.isDisposed() ? deploymentsCombo.getSelectionIndex() : -1;
        return (index >= 0 && index < deployments.size()) ? deployments.get(index) : null;
    }

    /**
     * Smallest sort index among the shown stages, or null when there are none; for sort indices 2,
     * 0, 1 it returns 0.
     */
    private Integer firstStageSortIndex() {
        Integer min = null;
        for (StageWidgets widgets : stageWidgets) {
            if (min == null || widgets.sortIndex() < min) min = widgets.sortIndex();
        }
        return min;
    }

    /**
     * Calls the winch synchronously on the UI thread, choosing abort or start from the cached
     * state. On failure it only logs, and the buttons keep their previous state.
     */
    private void handleDeployAbort() {
        int index = deploymentsCombo.getSelectionIndex();
        if (index < 0 || index >= deployments.size()) {
            return;
        }

        DeploymentResponse current = deployments.get(index);
        DeploymentStateDetails currentState = stateFor(current);
        // Same running test as applyButtonStates, so the action matches the label the button
        // showed.
        boolean running = currentState != null && currentState.getStartedAt() != null && currentState.getStoppedAt() == null;

        try {
            DeploymentStateDetails updated = running
                ? glissando.abortDeployment(current.getId()) :
                glissando.startDeployment(current.getId());

            // Caches the returned state so the buttons, and the next click, see the new state
            // before any reload.
            deploymentStates.put(current.getId(), updated);
            applyButtonStates(current, updated);
        } catch (ApiException e) {
            LOG.warn("Failed to enable/disable deployment: " + e.getMessage(), e);
        }
    }

    /**
     * Requests that the selected deployment finish.
     */
    private void handleFinish() {
        int index = deploymentsCombo.getSelectionIndex();
        if (index < 0 || index >= deployments.size()) {
            return;
        }

        DeploymentResponse current = deployments.get(index);
        try {
            DeploymentStateDetails updated = glissando.finishDeployment(current.getId());
            deploymentStates.put(current.getId(), updated);
            applyButtonStates(current, updated);
            // Set only after the request succeeds; the next idle callback in onWinchStateChanged
            // then reloads and clears it.
            awaitingStop = true;
        } catch (ApiException e) {
            LOG.warn("Failed to finish deployment: " + e.getMessage(), e);
        }
    }

    private void handlePauseResume() {
        int index = deploymentsCombo.getSelectionIndex();
        if (index < 0 || index >= deployments.size()) {
            return;
        }

        DeploymentResponse current = deployments.get(index);
        DeploymentStateDetails currentState = stateFor(current);
        // Resumes when the cached state says paused and pauses otherwise, using the same state the
        // button label came from.
        boolean paused = currentState != null && currentState.isPaused();

        try {
            DeploymentStateDetails updated = paused ? glissando.resumeDeployment(current.getId()) : glissando.pauseDeployment(current.getId());
            deploymentStates.put(current.getId(), updated);
            applyButtonStates(current, updated);
        } catch (ApiException e) {
            LOG.warn("Failed to pause/resume deployment: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the edits synchronously. On success it clears the dirty flag and reloads with the same
     * combo index pending, so the updated deployment stays selected; on failure the edits and
     * dirty flag stay in place.
     */
    private void handleUpdate() {
        int index = deploymentsCombo.getSelectionIndex();
        if (index < 0 || index >= deployments.size()) {
            return;
        }

        DeploymentResponse current = deployments.get(index);
        try {
            glissando.updateDeployment(current.getId(), buildUpdateRequest(current));
            deploymentDirty = false;
            pendingSelectedIndex = index;
            loadDeploymentsAsync();
        } catch (ApiException e) {
            LOG.warn("Failed to update deployment: " + e.getMessage(), e);
        }
    }

    private boolean isIdle() {
        // Case-insensitive comparison; a null effective state counts as not idle.
        return "idle".equalsIgnoreCase(glissando.getEffectiveState());
    }

    /**
     * Largest sort index among the shown stages, or null when there are none.
     */
    private Integer lastStageSortIndex() {
        Integer max = null;
        for (StageWidgets widgets : stageWidgets) {
            if (max == null || widgets.sortIndex() > max) max = widgets.sortIndex();
        }
        return max;
    }

    /**
     * Fetches the deployment list from the winch in a background thread, then renders it on the UI
     * thread. On failure a warning is shown instead.
     */
    private void loadDeploymentsAsync() {
        // The winch calls run off the UI thread, and the results are handed to Display.asyncExec
        // because SWT widgets may only be touched on the UI thread.
        Thread thread = new Thread(() -> {
            try {
                Deployments result = glissando.getDeployments();
                List<DeploymentResponse> list = result != null ? result.getResults() : null;
                // Resolve the active deployment's execution state here, in the background fetch.
                Integer activeId = ((GlissandoState) glissando.getWinchState()).getActiveDeploymentId();
                // The active id is read at fetch time, and only that deployment's execution state
                // is fetched.
                DeploymentStateDetails activeState = activeId != null ? glissando.getDeploymentState(activeId) : null;
                // The cache is cleared and refilled on the UI thread just before rendering, so the
                // button logic never sees a half-updated map.
                Display.getDefault().asyncExec(() -> {
                    deploymentStates.clear();
                    if (activeId != null && activeState != null) {
                        deploymentStates.put(activeId, activeState);
                    }
                    applyDeployments(list);
                    // A successful load hides any warning, including one set by
                    // showControlsDisabledReason, until the next state change shows it again.
                    setWarning("", false);
                });
            } catch (ApiException e) {
                LOG.warn("Failed to load Glissando deployments: " + e.getMessage(), e);
                // The message is copied into a local so the UI-thread lambda can use it after the
                // catch block ends.
                String message = e.getMessage();
                Display.getDefault().asyncExec(() -> setWarning(Messages.GlissandoDeploymentPage_LOAD_FAILED + ": " + message, true));
            }
        });
        // Daemon thread, so a fetch still in progress does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void markDeploymentDirty() {
        // Ignores widget events caused by revertEdits itself, which would otherwise call back into
        // revertEdits.
        if (reverting) {
            return;
        }
        // Edits made outside idle are undone at once by re-applying the loaded values, so the
        // widgets cannot drift from the winch while a deployment may run.
        if (!isIdle()) {
            revertEdits();
            return;
        }
        // Idle edits only set the flag and refresh the Update button; nothing is sent until Update
        // is pressed.
        deploymentDirty = true;
        refreshUpdateButtonState();
    }

    /**
     * Filters out the events applyRepetitions causes while it fills the widgets from code.
     */
    private void markRepetitionsDirty() {
        if (!applyingRepetitions) {
            markDeploymentDirty();
        }
    }

    /**
     * Opens the editor dialog for the selected deployment; nothing happens when no deployment is
     * selected.
     */
    private void openEditor() {
        int index = deploymentsCombo.getSelectionIndex();
        if (index < 0 || index >= deployments.size()) {
            return;
        }
        DeploymentResponse selected = deployments.get(index);
        new GlissandoDeploymentEditorDialog(body.getShell(), selected).open();
    }

    /**
     * Reloads the deployment list, keeping the currently shown selection.
     */
    private void preserveSelectionAndReload() {
        // Records the current index only when something is selected; otherwise applyDeployments
        // falls back to the active deployment or the first entry.
        if (deploymentsCombo != null && !deploymentsCombo.isDisposed()) {
            int index = deploymentsCombo.getSelectionIndex();
            if (index >= 0) {
                pendingSelectedIndex = index;
            }
        }
        loadDeploymentsAsync();
    }

    /**
     * Updates the update button visibility and enable state.
     * Only shown when the winch is pc-controlled and idle.
     * Enables when edits are dirty.
     */
    private void refreshUpdateButtonState() {
        if (updateButton == null || updateButton.isDisposed()) {
            return;
        }
        // The button is visible only when pc-controlled and idle, and enabled only when it is
        // visible and there are unsaved edits.
        boolean idle = isIdle();
        boolean visible = glissando.isPcControlled() && idle;
        setUpdateButtonVisibility(visible);
        updateButton.setEnabled(visible && deploymentDirty);
    }

    /**
     * Maps the deployment's loop to a repeat type. A stage name wins over its index, and a
     * repeating deployment whose ends match no known pair shows as REPEAT_TYPE_NONE. For example,
     * from index 2 naming DROP and to "HAUL" gives REPEAT_TYPE_DROP_TO_HAUL (1).
     */
    private int repeatTypeIndexFor(DeploymentResponse deployment) {
        if (!deployment.isRepeat()) return REPEAT_TYPE_NONE;
        String from = deployment.getRepeatFrom() != null ? deployment.getRepeatFrom()
            : findStageNameByIndex(deployment.getStages(), deployment.getRepeatFromIndex());
        String to = deployment.getRepeatTo() != null ? deployment.getRepeatTo()
            : findStageNameByIndex(deployment.getStages(), deployment.getRepeatToIndex());
        if (STAGE_DROP.equals(from) && STAGE_HAUL.equals(to)) return REPEAT_TYPE_DROP_TO_HAUL;
        if (STAGE_DROP.equals(from) && STAGE_EMERGE.equals(to)) return REPEAT_TYPE_DROP_TO_EMERGE;
        if (STAGE_DEPLOY.equals(from) && STAGE_RECOVER.equals(to)) return REPEAT_TYPE_FULL;
        return REPEAT_TYPE_NONE;
    }

    /**
     * Null when not repeating or when no stages are shown; otherwise the sort index of the stage
     * named by the type, or the first stage's index if no stage has that name.
     */
    private Integer resolvedFromIndex(int type) {
        if (type <= 0 || stageWidgets.isEmpty()) return null;
        Integer named = stageIndexByName(repeatFromName(type));
        return named != null ? named : firstStageSortIndex();
    }

    /**
     * Mirror of resolvedFromIndex: the named end stage, or the last shown stage's index when none
     * matches.
     */
    private Integer resolvedToIndex(int type) {
        if (type <= 0 || stageWidgets.isEmpty()) return null;
        Integer named = stageIndexByName(repeatToName(type));
        return named != null ? named : lastStageSortIndex();
    }

    /**
     * Restores the repetition widgets and each stage's widgets to the loaded deployment. The
     * reverting flag is cleared in finally so a failure cannot block later edits, and the dirty
     * flag is not changed here.
     */
    private void revertEdits() {
        DeploymentResponse current = currentDeployment();
        if (current == null) return;
        reverting = true;
        try {
            applyRepetitions(current);
            for (StageWidgets widgets : stageWidgets) {
                widgets.revert();
            }
        } finally {
            reverting = false;
        }
    }

    /**
     * Each visibility setter pairs setVisible with GridData.exclude, so a hidden button leaves no
     * gap in the row, then asks for a relayout.
     */
    private void setDeployAbortButtonVisibility(boolean visible) {
        if (deployAbortButton == null || deployAbortButton.isDisposed()) return;
        deployAbortButton.setVisible(visible);
        if (deployAbortButton.getLayoutData() instanceof GridData) {
            ((GridData) deployAbortButton.getLayoutData()).exclude = !visible;
        }
        deployAbortButton.requestLayout();
    }

    private void setFinishButtonVisibility(boolean visible) {
        if (finishButton == null || finishButton.isDisposed()) return;
        finishButton.setVisible(visible);
        if (finishButton.getLayoutData() instanceof GridData) {
            ((GridData) finishButton.getLayoutData()).exclude = !visible;
        }
        finishButton.requestLayout();
    }

    private void setPauseResumeButtonVisibility(boolean visible) {
        if (pauseResumeButton == null || pauseResumeButton.isDisposed()) return;
        pauseResumeButton.setVisible(visible);
        if (pauseResumeButton.getLayoutData() instanceof GridData) {
            ((GridData) pauseResumeButton.getLayoutData()).exclude = !visible;
        }
        pauseResumeButton.requestLayout();
    }

    private void setUpdateButtonVisibility(boolean visible) {
        if (updateButton == null || updateButton.isDisposed()) return;
        updateButton.setVisible(visible);
        if (updateButton.getLayoutData() instanceof GridData) {
            ((GridData) updateButton.getLayoutData()).exclude = !visible;
        }
        updateButton.requestLayout();
    }

    /**
     * Sets the text and visibility together. It re-enables the bottom panel's widgets recursively
     * when a message is shown, and packs the panel so it fits the new text.
     */
    private void setWarning(String text, boolean visible) {
        if (warningLabel != null && !warningLabel.isDisposed()) {
            warningLabel.setText(text);
            warningLabel.setVisible(visible);
            warningLabelGD.exclude = !visible;
        }
        if (warningBottomComposite != null && !warningBottomComposite.isDisposed()) {
            if (visible) WidgetUtilities.setEnabledRecursive(warningBottomComposite, true);
            warningBottomComposite.pack();
        }
    }

    /**
     * Shows the active error from the winch, else its active warnings, else (when connected) a hint
     * whether deployment controls are enabled. Clears only a message this method showed itself.
     */
    private void showControlsDisabledReason() {
        // Priority order: the active error, then active warnings, then, when connected, an idle or
        // non-idle hint. Errors use the error colour; everything else uses the warning colour.
        String alert = GlissandoStatusMessages.activeError(glissando);
        String reason = alert != null ? alert : GlissandoStatusMessages.activeWarnings(glissando);
        if (reason == null && glissando.isConnected()) {
            boolean idle = isIdle();
            reason = idle
                ? Messages.GlissandoDeploymentPage_CONTROLS_ENABLE_DEPLOY
                : Messages.GlissandoDeploymentPage_CONTROLS_DISABLE_DEPLOY;
        }
        if (reason != null) {
            setWarning(reason, true);
            warningLabel.setForeground(alert != null
                ? WidgetPreferences.ERROR_LABEL_COLOR
                : WidgetPreferences.WARNING_LABEL_COLOR);
            controlsDisabledShown = true;
        } else if (controlsDisabledShown) {
            setWarning("", false);
            controlsDisabledShown = false;
        }
    }

    /**
     * Sort index of the first shown stage with exactly this name, or null when the name is null or
     * not found.
     */
    private Integer stageIndexByName(String name) {
        if (name == null) return null;
        for (StageWidgets widgets : stageWidgets) {
            if (name.equals(widgets.stageName())) return widgets.sortIndex();
        }
        return null;
    }

    /**
     * Name of the first shown stage with this sort index, or null when the index is null or not
     * found.
     */
    private String stageNameBySortIndex(Integer sortIndex) {
        if (sortIndex == null) return null;
        for (StageWidgets widgets : stageWidgets) {
            if (widgets.sortIndex() == sortIndex) return widgets.stageName();
        }
        return null;
    }

    /**
     * Null for a null deployment or one with no cached state; callers treat null as not running
     * and not paused.
     */
    private DeploymentStateDetails stateFor(DeploymentResponse deployment) {
        return deployment == null ? null : deploymentStates.get(deployment.getId());
    }

    /**
     * Enables the type-specific parameters only when a repeat type is selected (and the winch is
     * idle). Iterations is disabled while "continuous" is checked.
     */
    private void updateRepetitionWidgetStates() {
        // Skips everything until createRepetitionsGroup has run.
        if (typeCombo == null || typeCombo.isDisposed()) return;

        boolean idle = isIdle();
        boolean repeating = typeCombo.getSelectionIndex() > 0;

        // Outside idle the whole group becomes non-editable, and the enabled states below then
        // narrow what stays usable.
        WidgetUtilities.setEditableRecursive(repetitionsGroup, idle);

        typeCombo.setEnabled(idle);
        continuousCheckbox.setEnabled(idle && repeating);

        // Example: idle, type 1 and continuous checked → the checkbox is enabled but iterations
        // are disabled; type 0 disables both whatever the winch state.
        boolean countEnabled = idle && repeating && !continuousCheckbox.getSelection();
        iterationsSpinner.setEnabled(countEnabled);
        WidgetUtilities.setEditableRecursive(countLabel, countEnabled);

        // Stage spinners follow the idle state only, not the repeat type.
        for (StageWidgets widgets : stageWidgets) {
            widgets.setEnabled(idle);
        }
    }

    /** Marks the stage groups covered by the repetition loop. */
    private void updateStageRepeatIndicators() {
        // Treats a missing or disposed combo as no repetition, which clears every indicator.
        int type = typeCombo != null && !typeCombo.isDisposed() ? typeCombo.getSelectionIndex() : 0;
        Integer fromIndex = resolvedFromIndex(type);
        Integer toIndex = resolvedToIndex(type);

        for (StageWidgets widgets : stageWidgets) {
            // The range is inclusive on both ends by sort index; for example from 1 to 3 marks
            // stages 1, 2 and 3, while type 0 gives null ends and marks none.
            boolean inLoop = fromIndex != null && toIndex != null
                && widgets.sortIndex() >= fromIndex && widgets.sortIndex() <= toIndex;
            widgets.setInLoop(inLoop);
        }
    }
}
