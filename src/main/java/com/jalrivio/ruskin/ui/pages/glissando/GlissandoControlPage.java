/*
 * Builds the control page for a Glissando winch on top of the shared winch control page. It has a
 * status panel of caption/value labels with an enable/disable button, and five tabs, each handed
 * to its own page object that the constructor builds around the same GlissandoV2 instance. Each
 * updateContent call refreshes the Manual tab, the operation-mode line, whether the Deployment,
 * Instrument and Config tabs are enabled, and the status labels, then notifies the Deployment and
 * Config tabs. The widget fields are null until createStatusPanel and createTabs run, and the
 * update methods check for that. Enabling or disabling the winch runs on a background thread and
 * comes back to the UI thread only on failure.
 */
package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.glissando.GlissandoState;
import com.jalrivio.ruskin.data.glissando.GlissandoV2;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.glissando.ApiException;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.pages.winch.AbstractWinchControlPage;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * Custom control page for Glissando winch. Extends {@link AbstractWinchControlPage} with
 * workflow-oriented tabs:
 * <ul>
 *   <li>Manual</li>
 *   <li>Deployment</li>
 *   <li>Instrument</li>
 *   <li>Datasets</li>
 *   <li>Config</li>
 * </ul>
 */
public class GlissandoControlPage extends AbstractWinchControlPage {

	private static final Logger LOG = Logger.getLogger(GlissandoControlPage.class);
	private static final int HEADER_FONT_HEIGHT = 18;
	/**
	 * The Mac status group is 235 pixels wide, and 195 elsewhere.
	 */
	private static final int STATUS_GROUP_WIDTH_HINT = RuntimeOptions.isMac() ? 235 : 195;
	/**
	 * Applied only on Mac, so the caption and value columns sit with no gap between them.
	 */
	private static final int STATUS_COLUMN_SPACING = 0;
	private static final int VALUE_WIDTH_HINT = 65;

	private final GlissandoV2 glissando;

	private final GlissandoManualPage manualTab;
	private final GlissandoDeploymentPage deploymentTab;
	private final GlissandoInstrumentPage instrumentTab;
	private final GlissandoDatasetsPage datasetsTab;
	private final GlissandoConfigPage configTab;

	/**
	 * Starts true, so the first updateGlissandoTabsActive call changes nothing unless the tabs
	 * must be disabled; restoreState is then not called on that first pass.
	 */
	private boolean glissandoTabsActive = true;
	/**
	 * Kept so updateGlissandoTabsActive can gate these tabs; the Manual and Datasets composites
	 * stay local because they are never gated.
	 */
	private Composite deploymentTabComposite;
	private Composite configTabComposite;
	private Composite instrumentTabComposite;

	// Status panel labels
	private Label stateLabel;
	private Label deploymentLabel;
	private Label stageLabel;
	private Label distanceLabel;
	private Label timerLabel;
	private Label iterationLabel;

	private Button winchEnableButton;

	public GlissandoControlPage(FormEditor editor, String id, String title, Winch winch) {
		super(editor, id, title, winch);
		// The winch must be a GlissandoV2, or this cast throws ClassCastException and the page is
		// not built.
		this.glissando = (GlissandoV2) winch;
		this.manualTab = new GlissandoManualPage(glissando);
		this.deploymentTab = new GlissandoDeploymentPage(glissando);
		this.instrumentTab = new GlissandoInstrumentPage(glissando);
		this.datasetsTab = new GlissandoDatasetsPage(glissando);
		this.configTab = new GlissandoConfigPage(glissando);

		// Config manual speeds applied → refresh Manual tab speed fields
		configTab.setOnManualSpeedsApplied(manualTab::applyManualSpeeds);

		// Config speed limits applied → refresh Manual tab
		configTab.setOnSpeedLimitsApplied(manualTab::applySpeedLimits);
	}

	// --- Override layout ---

	@Override
	protected Composite createHeaderContainer(Composite panel) {
		// A single-column header, because the operation-mode label is placed in the status panel
		// rather than in the header.
		return RBRComposite.getColumned(panel, 1);
	}

	// --- Abstract method implementations ---

	@Override
	protected void createOperationModeLabel(Composite headerColumn) {
		// Operation mode label is created inside the status panel instead
	}

	@Override
	protected void createStatusPanel(Composite body) {
		Group group = RBRGroup.get(body, Messages.WinchControlPage_STATUS_GROUP);
		((GridData) group.getLayoutData()).widthHint = STATUS_GROUP_WIDTH_HINT;
		// Two columns, so each pair of RBRLabel.get calls below fills one row: an empty-valued
		// caption cell, then a caption-less value cell.
		Composite grid = RBRComposite.getColumned(group, 2);
		GridData gridGD = (GridData) grid.getLayoutData();
		gridGD.grabExcessHorizontalSpace = true;
		if (RuntimeOptions.isMac()) {
			((GridLayout) grid.getLayout()).horizontalSpacing = STATUS_COLUMN_SPACING;
		}

		RBRLabel.get(grid, false, Messages.GlissandoControlPage_STATE, "");
		stateLabel = RBRLabel.get(grid, false, "", Messages.WinchControlPage_IDLE);
		// The state value's parent area is widened to fill the row, so the button added to that
		// same parent can sit against its right edge.
		GridData stateValueAreaGD = (GridData) stateLabel.getParent().getLayoutData();
		stateValueAreaGD.grabExcessHorizontalSpace = true;
		stateValueAreaGD.horizontalAlignment = SWT.FILL;

		// Enable/Disable button packed into the state value canvas (right-justified)
		GridData enableButtonGD = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		// The parent is the state label's parent, not the grid, so the button shares the state
		// cell and takes no grid cell of its own.
		winchEnableButton = ButtonBuilder.getBuilder(stateLabel.getParent(), SWT.PUSH)
				.withText(Messages.WinchControlPage_ENABLE_BUTTON)
				.withGD(enableButtonGD)
				.build();
		winchEnableButton.addListener(SWT.Selection, evt -> toggleWinchEnabled());

		RBRLabel.get(grid, false, Messages.GlissandoControlPage_DEPLOYMENT, "");
		deploymentLabel = RBRLabel.get(grid, false, "", "-");
		// Only the deployment value fills and grabs spare width; its full text is also copied into
		// the tooltip in onWinchStateChanged.
		GridData gdDeploy = (GridData) deploymentLabel.getLayoutData();
		gdDeploy.widthHint = VALUE_WIDTH_HINT;
		gdDeploy.horizontalAlignment = SWT.FILL;
		gdDeploy.grabExcessHorizontalSpace = true;

		RBRLabel.get(grid, false, Messages.WinchProfilingTab_STATUS_STAGE, "");
		stageLabel = RBRLabel.get(grid, false, "", "-");
		GridData gd2 = (GridData) stageLabel.getLayoutData();
		gd2.widthHint = VALUE_WIDTH_HINT;

		RBRLabel.get(grid, false, Messages.WinchControlPage_LAUNCH_DISTANCE_LEFT, "");
		distanceLabel = RBRLabel.get(grid, false, "", "-");
		GridData gd3 = (GridData) distanceLabel.getLayoutData();
		gd3.widthHint = VALUE_WIDTH_HINT;

		RBRLabel.get(grid, false, Messages.WinchProfilingTab_STATUS_TIMER, "");
		timerLabel = RBRLabel.get(grid, false, "", "-");
		GridData gd4 = (GridData) timerLabel.getLayoutData();
		gd4.widthHint = VALUE_WIDTH_HINT;

		RBRLabel.get(grid, false, Messages.WinchProfilingTab_STATUS_ITERATION, "");
		iterationLabel = RBRLabel.get(grid, false, "", "-");
		GridData gd5 = (GridData) iterationLabel.getLayoutData();
		gd5.widthHint = VALUE_WIDTH_HINT;

		// Operation mode label spans both columns
		operationModeLabel = RBRLabel.get(grid, false, "", Messages.WinchControlPage_OPERATION_MODE);
		((GridData) operationModeLabel.getParent().getLayoutData()).horizontalSpan = 2;
	}

	/**
	 * Tabs appear in creation order. Manual and Deployment build through createTabContent, while
	 * the other three build through createFormContent.
	 */
	@Override
	protected void createTabs(TabFolder folder) {
		// Create Manual tab
		Composite manualTabComposite = createNewTab(folder, Messages.WinchControlPage_MANUAL);
		manualTab.createTabContent(manualTabComposite);

		// Create Deployment tab
		deploymentTabComposite = createNewTab(folder, Messages.GlissandoDeploymentPage_TAB);
		deploymentTab.createTabContent(deploymentTabComposite);

		// Create Instrument tab
		instrumentTabComposite = createNewTab(folder, Messages.GlissandoInstrumentPage_TITLE);
		instrumentTab.createFormContent(instrumentTabComposite);

		// Create Datasets tab
		Composite datasetsTabComposite = createNewTab(folder, Messages.GlissandoDatasetsPage_TITLE);
		datasetsTab.createFormContent(datasetsTabComposite);

		// Create Config tab
		configTabComposite = createNewTab(folder, Messages.WinchControlPage_CONFIG_TAB);
		configTab.createFormContent(configTabComposite);
	}

	// --- Template method overrides ---

	@Override
	protected String disconnectedText() {
		return "Glissando disconnected";
	}

	@Override
	protected int headerFontHeight() {
		// 18-point header font on Mac, and the base class size on other platforms.
		return RuntimeOptions.isMac() ? HEADER_FONT_HEIGHT : super.headerFontHeight();
	}

	@Override
	protected boolean isContentCreated() {
		// True only when the status panel exists and is not disposed and the Manual tab reports
		// its content as created.
		return stateLabel != null && !stateLabel.isDisposed()
				&& manualTab.isCreated();
	}

	@Override
	protected String reconnectingText() {
		return Messages.GlissandoControlPage_RECONNECTING;
	}

	@Override
	protected int sidePanelTopIndent() {
		return 0;
	}

	@Override
	protected void updateContent() {
		// Order matters here: tab gating runs before the status labels and before the Deployment
		// and Config tabs are notified of the state change.
		manualTab.updateState();
		updateOperationMode();
		updateGlissandoTabsActive();
		onWinchStateChanged();
		deploymentTab.onWinchStateChanged();
		configTab.onWinchStateChanged();
	}

	@Override
	protected void updateOperationMode() {
		// May run before createStatusPanel has assigned the label, or after disposal.
		if (operationModeLabel == null || operationModeLabel.isDisposed()) {
			return;
		}
		if (!glissando.isConnected()) {
			operationModeLabel.setText(disconnectedText());
			operationModeLabel.setForeground(Colours.RED);
		} else if (glissando.isPcControlled()) {
			// Under PC control the line is blanked; any red foreground from an earlier branch
			// stays but shows no text.
			operationModeLabel.setText("");
		} else {
			operationModeLabel.setText(Messages.GlissandoControlPage_MANUAL_CONTROLLED);
			operationModeLabel.setForeground(Colours.RED);
		}
		// The text length changes between branches, so the layout is asked to recompute.
		operationModeLabel.requestLayout();
	}

	@Override
	protected boolean usesDisconnectedPlaceholder() {
		return true;
	}

	// --- Private methods ---

	private void onWinchStateChanged() {
		updateWinchEnableButton();

		// getWinchState must return a GlissandoState here, or the cast throws.
		GlissandoState gs = (GlissandoState) glissando.getWinchState();
		String effectiveState = glissando.getEffectiveState();
		// Anything but "idle" (any case) counts as active, including "ready". For example, "ready"
		// shows as "Ready" with the distance, timer and iteration values filled in, while "IDLE"
		// shows the localised idle text and dashes.
		boolean active = !"idle".equalsIgnoreCase(effectiveState);

		// State — capitalise first letter for display
		stateLabel.setText(active
				? Character.toUpperCase(effectiveState.charAt(0)) + effectiveState.substring(1)
				: Messages.WinchControlPage_IDLE);

		// Deployment name
		String deploymentName = gs.getDeploymentName();
		Integer deploymentId = gs.getActiveDeploymentId();
		// With no active deployment id the label shows "-", even if a name is present.
		if (deploymentId == null) {
			deploymentLabel.setText("-");
		} else if (deploymentName != null && !deploymentName.isEmpty()) {
			deploymentLabel.setText(deploymentName);
		} else {
			// Fallback to numeric ID if name not yet resolved
			deploymentLabel.setText(String.valueOf(deploymentId));
		}
		deploymentLabel.setToolTipText(deploymentLabel.getText());

		// Stage
		stageLabel.setText(gs.getDeploymentStage() != null ? gs.getDeploymentStage() : "-");

		// Distance remaining (show only when active)
		distanceLabel.setText(active ? String.format("%.2f", gs.getRemaining()) : "-");

		// Timer remaining (show only when active)
		timerLabel.setText(active && gs.getDeploymentTimer() != null
				? String.format("%.0f", gs.getDeploymentTimer()) : "-");

		// Iteration (show only when active)
		iterationLabel.setText(active ? String.valueOf(gs.getDeploymentIteration()) : "-");
	}

	/**
	 * Walks depth-first and sets each descendant control; the composite passed in is not itself
	 * changed.
	 */
	private void setEnabledRecursive(Composite composite, boolean enabled) {
		for (Control child : composite.getChildren()) {
			child.setEnabled(enabled);
			if (child instanceof Composite) {
				setEnabledRecursive((Composite) child, enabled);
			}
		}
	}

	/**
	 * When getReadyState returns true, enable is called with target "ready"; otherwise disable
	 * with target "idle". The flag is captured once, so the background thread acts on the value
	 * read at click time.
	 */
	private void toggleWinchEnabled() {
		// Read state on UI thread before any background work
		boolean enable = glissando.getReadyState(); // currently idle → we want ready

		// Optimistic update: show transitional state immediately to prevent double-clicks
		glissando.beginStateTransition(enable ? "ready" : "idle");
		// The button's enabled state depends on isStateTransitioning, so this refresh disables it
		// at once.
		updateWinchEnableButton();

		// The server call runs off the UI thread. On success, nothing here ends the transition or
		// refreshes the button.
		Thread thread = new Thread(() -> {
			try {
				if (enable) {
					glissando.enable();
				} else {
					glissando.disable();
				}
			} catch (ApiException e) {
				// Only ApiException is caught; any other exception ends the thread without
				// cancelling the transition.
				LOG.error("Failed to " + (enable ? "enable" : "disable") + " winch: " + e.getMessage(), e);
				// asyncExec because SWT widgets must only be touched from the UI thread
				Display.getDefault().asyncExec(() -> {
					// Cancels the transition first, so the button refresh that follows sees
					// isStateTransitioning as false again.
					glissando.cancelStateTransition();
					updateWinchEnableButton();
				});
			}
		}, "GlissandoEnableDisable");
		// A daemon thread, so a pending call does not keep the JVM alive at exit.
		thread.setDaemon(true);
		thread.start();
	}

	private void updateGlissandoTabsActive() {
		boolean tabsActive = glissando.isConnected() && glissando.isPcControlled();
		// Acts only when the gate flips, so restoreState runs once per switch to active and not on
		// every update.
		if (tabsActive == glissandoTabsActive) {
			return;
		}
		glissandoTabsActive = tabsActive;

		// Null until createTabs has run; each tab is gated and restored independently.
		if (deploymentTabComposite != null) {
			setEnabledRecursive(deploymentTabComposite, tabsActive);
			if (tabsActive) {
				deploymentTab.restoreState();
			}
		}

		if (configTabComposite != null) {
			setEnabledRecursive(configTabComposite, tabsActive);
			if (tabsActive) {
				configTab.restoreState();
			}
		}

		if (instrumentTabComposite != null) {
			setEnabledRecursive(instrumentTabComposite, tabsActive);
			if (tabsActive) {
				instrumentTab.restoreState();
			}
		}

		// Manual tab is not gated here.
	}

	private void updateWinchEnableButton() {
		if (winchEnableButton == null || winchEnableButton.isDisposed()) {
			return;
		}
		String winchState = glissando.getEffectiveState();
		boolean idle = "idle".equalsIgnoreCase(winchState);
		boolean ready = "ready".equalsIgnoreCase(winchState);
		boolean controllable = glissando.isConnected() && glissando.isPcControlled();
		// Shown only in the idle or ready state, labelled Enable when idle and Disable when ready.
		winchEnableButton.setVisible(idle || ready);
		winchEnableButton.setText(
				idle ? Messages.WinchControlPage_ENABLE_BUTTON : Messages.WinchControlPage_DISABLE_BUTTON);
		// A nonzero velocity of either sign blocks the button. For example, connected,
		// PC-controlled, "ready", velocity 0 and no transition gives an enabled Disable button,
		// while velocity -0.5 greys it out.
		boolean moving = glissando.getVelocity() != 0;
		winchEnableButton.setEnabled(controllable && (idle || ready) && !moving
				&& !glissando.isStateTransitioning());
		winchEnableButton.requestLayout();
	}
}
