/*
 * Builds the winch control page: a launch-status block, a winch-status LED group with a
 * wire-tangle reset button, and manual, profiling and configuration tabs, each created through
 * hooks of AbstractWinchControlPage. On each updateContent the page refreshes the tabs and
 * compares the winch's status words with the last set seen. It then sets the error, readiness and
 * limit-switch LEDs and fills the launch-status labels from whichever of the profiling or manual
 * tab is active. Status-word changes are logged, and shown as warnings only in developer mode. A
 * live dataset starts a GPS download thread that disposeSideThreads closes once the winch is
 * disconnected.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rcp.util.LedImages;
import com.jalrivio.ruskin.server.cervello.CervelloGPSDownloadRunnable;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.winch.CommandFactory;
import com.jalrivio.ruskin.winch.ControlCommand;
import com.jalrivio.ruskin.winch.WinchProfileConfig;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.editor.FormEditor;

public class WinchControlPage extends AbstractWinchControlPage {

	private static final Logger LOG = Logger.getLogger(WinchControlPage.class);

	// Tabs
	private final WinchManualTab    manualTab;
	private final WinchProfilingTab profilingTab;
	private final WinchConfigurationTab  configTab;

	// Winch Status
	private Label                      winchReady;
	private Label                      limitSwitchRight;
	private Label                      limitSwitchLeft;
	private Label                      limitSwitchOverride;
	private Label                      genericError;
	private Label                      wireError;
	/**
	 * Shown only while the winch reports a wire error; see updateContent.
	 */
	private Button                     resetWireErrorButton;

	// Launch Status
	private Label                      statusLabel;
	private Label                      statusLabelLED;
	private Label                      stageLabel;
	private Label                      distanceLabel;
	private Label                      timerLabel;
	private Label                      timerLabelLED;
	private Label                      iterationLabel;

	// Layout
	private Group                      launchStatusGroup;
	private GridData                   launchStatusGD;

	/**
	 * Kept so disposeSideThreads can close the download started for the latest live dataset.
	 */
	private CervelloGPSDownloadRunnable gpsDownloadRunnable;

	private List statusWordsList;

	/**
	 * Last status words seen; updateStatusWords compares against it so only changes are logged. It
	 * starts empty, so the first non-empty list counts as a change.
	 */
	private java.util.List<String> oldStatusWords = new ArrayList<>();

	public WinchControlPage(FormEditor editor, String id, String title, Winch winch) {
		super(editor, id, title, winch);

		// The manual and profiling tabs receive the same default configuration object.
		WinchProfileConfig defaultConfig = WinchProfileConfig.getDefaultConfig();

		// Assigned before the manual tab because that tab's callback reads configTab, and a final
		// field must be assigned before a lambda in the constructor may read it.
		this.configTab = new WinchConfigurationTab(winch);
		this.manualTab = new WinchManualTab(winch, defaultConfig, () -> configTab.asyncUpdate());
		this.profilingTab = new WinchProfilingTab(winch, defaultConfig);
	}

	@Override
	protected void createStatusPanel(Composite body) {
		// Launch information is created before the status group, so it sits first in the body.
		createLaunchInformationContent(body);
		addStatusPanel(body);
	}

	@Override
	protected void createTabs(TabFolder formTabs) {
		// Tabs appear in creation order: manual, profiling, configuration.
		Composite composite = createNewTab(formTabs, Messages.WinchControlPage_MANUAL);
		manualTab.createTabContent(composite);

		Composite profilingComposite = createNewTab(formTabs, Messages.WinchControlPage_PROFILING_TAB);
		profilingTab.createTabContent(profilingComposite);

		Composite configurationComposite = createNewTab(formTabs, Messages.WinchControlPage_CONFIG_TAB);
		configTab.createFormContent(configurationComposite);
	}

	@Override
	protected boolean isContentCreated() {
		// Content counts as created only when the status panel's ready LED exists and isn't
		// disposed and the manual tab reports itself created.
		if (winchReady != null && !winchReady.isDisposed()) {
			if (manualTab.isCreated()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String disconnectedText() {
		return Messages.WinchControlPage_WINCH_DISCONNECTED;
	}

	@Override
	protected void onWinchStateEvent() {
		manualTab.syncLauncherState();
	}

	@Override
	protected void onLiveDatasetCreated(RskFile rskFile) {
		// Each live dataset starts its own download thread; the runnable is kept so it can be
		// closed later.
		gpsDownloadRunnable = new CervelloGPSDownloadRunnable(rskFile);
		Thread gpsDownloadThread = new Thread(gpsDownloadRunnable);
		gpsDownloadThread.start();
	}

	@Override
	protected void disposeContent() {
		manualTab.dispose();
		configTab.dispose();
		profilingTab.dispose();
	}

	@Override
	protected void disposeSideThreads() {
		// The download is closed only once the winch is disconnected; while connected it keeps
		// running.
		if (!winch.isConnected()) {
			if (gpsDownloadRunnable != null) {
				gpsDownloadRunnable.close();
			}
		}
	}

	@Override
	protected void updateContent() {
		// Tabs are refreshed first, then status words, the error LEDs and finally readiness and
		// launch status.
		manualTab.updateState();
		configTab.asyncUpdateLastUpdatedTextBox();
		updateOperationMode();

		updateStatusWords(winch.getStatusWords());

		this.genericError.setImage(ledRedGrey(winch.getGenricError()));
		this.wireError.setImage(ledRedGrey(winch.getWireError()));

		// The reset button is visible only while a wire error is reported.
		if (this.resetWireErrorButton != null) {
			this.resetWireErrorButton.setVisible(winch.getWireError());
		}

		updateWinchLedsAndStatus();
	}
	
	private void addStatusPanel(Composite body) {
		Group panel = RBRGroup.get(body, Messages.WinchControlPage_STATUS_GROUP);
		winchReady = RBRLabel.getLed(panel, Messages.WinchControlPage_STATUS_WINCH_READY, LedImages.GREY_LED);

		limitSwitchRight = RBRLabel.getLed(panel, Messages.WinchControlPage_STATUS_INSTRUMENT_IN_BELL_MOUTH, LedImages.GREY_LED);
		limitSwitchLeft = RBRLabel.getLed(panel, Messages.WinchControlPage_STATUS_LINE_FULLY_PAID_OUT, LedImages.GREY_LED);
		limitSwitchOverride = RBRLabel.getLed(panel, Messages.WinchControlPage_STATUS_LIMIT_SWITCH_OVERRIDE_ACTIVE, LedImages.GREY_LED);
		genericError = RBRLabel.getLed(panel, Messages.WinchControlPage_STATUS_ERROR, LedImages.GREY_LED);
		wireError = RBRLabel.getLed(panel, Messages.WinchControlPage_STATUS_LINE_TANGLED, LedImages.GREY_LED);

		resetWireErrorButton = ButtonBuilder.getBuilder(panel, SWT.PUSH)
				.withText(Messages.WinchControlPage_STATUS_CLEAR_LINE_TANGLE_BUTTON)
				.withToolTip(Messages.WinchControlPage_CLEAR_BUTTON_TOOLTIP)
				.withGD(new GridData(SWT.CENTER, SWT.CENTER, false, false)).build();

		// Listens to MouseDown rather than selection, so the reset command is sent as soon as the
		// button is pressed.
		resetWireErrorButton.addListener(SWT.MouseDown, event -> {
			ControlCommand winchResetWireError = CommandFactory.resetWireError();
			winch.sendCommand(winchResetWireError);
		});
		return;
	}
	
	private void createLaunchInformationContent(Composite body) {
		launchStatusGroup = RBRGroup.get(body, null);
		
		launchStatusGD = (GridData) launchStatusGroup.getLayoutData();

		// Three columns per row: caption, value, then an LED or an empty placeholder cell that
		// keeps the next caption in column one.
		Composite separated = RBRComposite.getColumned(launchStatusGroup, 3);
		GridData gd = (GridData) separated.getLayoutData();
		gd.grabExcessHorizontalSpace = true;

		RBRLabel.get(separated, false, Messages.WinchControlPage_STATUS, "");
		statusLabel = RBRLabel.get(separated, false, "", Messages.WinchControlPage_IDLE);
		statusLabelLED = RBRLabel.getLed(separated, false, null, LedImages.GREEN_LED);
		GridData statusLabelLD = (GridData) statusLabel.getLayoutData();
		// The minimum width keeps the value column from collapsing when the text is as short as
		// "-".
		statusLabelLD.minimumWidth = 56;
		statusLabelLD.grabExcessHorizontalSpace = true;

		RBRLabel.get(separated, false, Messages.WinchProfilingTab_STATUS_STAGE, "");
		stageLabel = RBRLabel.get(separated, false, "", "-");
		RBRLabel.get(separated, false, null, null, new EventListener[0]); // empty cell
		GridData stageLabelLD = (GridData) stageLabel.getLayoutData();
		stageLabelLD.minimumWidth = 56;
		stageLabelLD.grabExcessHorizontalSpace = true;

		RBRLabel.get(separated, false, Messages.WinchControlPage_LAUNCH_DISTANCE_LEFT, "");
		distanceLabel = RBRLabel.get(separated, false, "", "-");
		RBRLabel.get(separated, false, null, null, new EventListener[0]); // empty cell
		GridData distanceLabelLD = (GridData) distanceLabel.getLayoutData();
		distanceLabelLD.minimumWidth = 56;
		distanceLabelLD.grabExcessHorizontalSpace = true;

		RBRLabel.get(separated, false, Messages.WinchProfilingTab_STATUS_TIMER, "");
		timerLabel = RBRLabel.get(separated, false, "", "-");
		timerLabelLED = RBRLabel.getLed(separated, false, null, LedImages.GREEN_LED);

		// The last row has only two cells, so no placeholder follows.
		RBRLabel.get(separated, false, Messages.WinchProfilingTab_STATUS_ITERATION, "");
		iterationLabel = RBRLabel.get(separated, false, "", "-");
	}
	
	/**
	 * Drops duplicates and any word that isn't a key of warningFlagsMap, keeping first-seen order;
	 * e.g. [FAULT_PRESENT, OTHER, FAULT_PRESENT] gives [FAULT_PRESENT].
	 */
	private java.util.List<String> getStatusWarningsList(java.util.List<String> statusWords) {
		return statusWords.stream().distinct()
				.filter(warningFlagsMap.keySet()::contains)
				.collect(Collectors.toList());
	}

	private String getStatusWarningsString(java.util.List<String> statusWords) {
		// Localised warning texts, one per line; empty when no known warning is present.
		return String.join("\n", getStatusWarningsList(statusWords).stream().map(w -> warningFlagsMap.get(w)).collect(Collectors.toList()));
	}

	private String getStatusWarningsTooltip(java.util.List<String> statusWords) {
		// Raw warning keys with underscores turned into spaces, e.g. ALARM_ACTIVE becomes "ALARM
		// ACTIVE"; updateStatusWords also uses it to tell whether the shown warnings changed.
		return String.join("\n", getStatusWarningsList(statusWords)).replace("_", " ");

	}
	
	/**
	 * These helpers map a flag to its on or off image: amber/grey for limit switches, green/amber
	 * for readiness, red/grey for errors.
	 */
	private Image ledAmberGrey(boolean state) {
		return state ? LedImages.AMBER_LED : LedImages.GREY_LED;
	}
	
	private Image ledGreenAmber(boolean state) {
		return state ? LedImages.GREEN_LED : LedImages.AMBER_LED;
	}
	
	private Image ledRedGrey(boolean state) {
		return state ? LedImages.RED_LED : LedImages.GREY_LED;
	}

	/**
	 * On a click, shows the currently selected entry of statusWordsList as that list's tooltip.
	 */
	public class FlagsToolTipsListener implements Listener {
		@Override
		public void handleEvent(Event event) {
			if (event.type == SWT.MouseDown) {
				// Show the selected status word as the tooltip
				int sl = statusWordsList.getSelectionIndex();
				statusWordsList.setToolTipText(statusWordsList.getItem(sl));
				return;
			}

		}
	}

	/**
	 * Sends the same warning text to all three tabs so each one shows it.
	 */
	private void setStatusWarningLabelsText(String statusWarningsString) {
		manualTab.setStatusWords(statusWarningsString);
		profilingTab.setStatusWords(statusWarningsString);
		configTab.setStatusWords(statusWarningsString);
	}

	/**
	 * Hiding also sets exclude, so the layout drops the inherited warning LED's space instead of
	 * leaving a gap; the tabs are kept in step.
	 */
	private void setStatusWarningsVisibility(boolean visibility) {
		statusWarningsLed.setVisible(visibility);
		statusWordsAlertLedGD.exclude = !visibility;
		
		manualTab.setStatusWarningsVisibility(visibility);
		profilingTab.setStatusWarningsVisibility(visibility);
		configTab.setStatusWarningsVisibility(visibility);
	}

	private void updateStatusWords(java.util.List<String> newStatusWords) {
		// Nothing happens until the manual tab exists, and oldStatusWords isn't updated meanwhile,
		// so the first change after creation is still logged.
		boolean contentCreated = manualTab.isCreated();
		
		if (!contentCreated) {
			return;
		}
		
		// List equality is order-sensitive: the same words in a new order count as a change and
		// are logged.
		if (!oldStatusWords.equals(newStatusWords)) {
			LOG.warn("Status words changed: " + String.join(", ", newStatusWords));
			// Removed words are old minus new; new words are new minus old.
			LOG.warn("Removed words: " + removeAll(oldStatusWords, newStatusWords));
			LOG.warn("New words: " + removeAll(newStatusWords, oldStatusWords));
			oldStatusWords = newStatusWords;
			
			// Outside developer mode changes are only logged; the warning LED and the tab labels
			// stay as they are.
			if (!RuntimeOptions.isDeveloper()) {
				return;
			}
			
			String statusWordsString = getStatusWarningsString(newStatusWords);
			String tooltip = getStatusWarningsTooltip(newStatusWords);
	
			if (statusWordsString == null || statusWordsString.isEmpty()) {
				setStatusWarningsVisibility(false);
			} else {
				// Labels are rewritten only when the tooltip differs, so a word-list change that
				// leaves the known warnings the same resends nothing.
				if (statusWarningsLed.getToolTipText() == null || !statusWarningsLed.getToolTipText().equals(tooltip)) {
					statusWarningsLed.setToolTipText(tooltip);
					setStatusWarningLabelsText(statusWordsString);
				}
				setStatusWarningsVisibility(true);
			}
		}
	}

	private void updateWinchLedsAndStatus() {		
		winchReady.setImage(ledGreenAmber(winch.getReadyState()));
		limitSwitchLeft.setImage(ledAmberGrey(winch.getLimitSwitchLeft()));
		limitSwitchRight.setImage(ledAmberGrey(winch.getLimitSwitchRight()));
		limitSwitchOverride.setImage(ledAmberGrey(winch.getLimitSwitchOverrideEnabled()));
		
		if (profilingTab == null) {
			return;
		}
		
		// The launch status mode is picked in priority order: running or paused profile, then
		// manual launch, then manual control, else idle.
		if (profilingTab.isProfileRunning() || profilingTab.isProfilePaused()) {
			statusLabel.setText(profilingTab.getCurrentStatusString());

			distanceLabel.setText(profilingTab.getDistanceRemainingString());
			stageLabel.setText(profilingTab.getCurrentStageString());
			timerLabel.setText(profilingTab.getCurrentTimeString());
			iterationLabel.setText(profilingTab.getIterationsString());

			// pack resizes the label to fit its new text.
			iterationLabel.pack();

			// While the timer runs the distance is replaced by "-"; otherwise the timer shows "-",
			// so only one of the two carries a value.
			if (profilingTab.isTimerRunning()) {
				distanceLabel.setText("-");
				timerLabelLED.setImage(LedImages.GREEN_LED);
				timerLabel.pack();
			} else {
				timerLabel.setText("-");
				timerLabelLED.setImage(LedImages.GREY_LED);
			}
			// Amber means paused, green means running.
			statusLabelLED.setImage(profilingTab.isProfilePaused() ? LedImages.AMBER_LED : LedImages.GREEN_LED);
		}
		else if (manualTab.isLauncherRunning()) {
			statusLabel.setText(Messages.WinchControlPage_LAUNCHING_GROUP);
			distanceLabel.setText(String.format("%.1f", manualTab.getDistanceRemaining()));
			statusLabelLED.setImage(LedImages.GREEN_LED);
			timerLabelLED.setImage(LedImages.GREY_LED);

			// Tells the profiling tab a manual launch is in progress, and the idle branch clears
			// it; stage, timer and iteration keep their previous text here.
			profilingTab.setLaunchRunning(true);
		}
		else if (manualTab.isManualControl()) {
			// Only the status text and LED change; the other labels keep what they last showed.
			statusLabel.setText("Manual");
			statusLabelLED.setImage(LedImages.GREEN_LED);
		}
		else {
			statusLabel.setText(Messages.WinchControlPage_IDLE);
			distanceLabel.setText("-");
			stageLabel.setText("-");	
			timerLabel.setText("-");
			iterationLabel.setText("-");

			statusLabelLED.setImage(LedImages.GREY_LED);
			timerLabelLED.setImage(LedImages.GREY_LED);

			profilingTab.setLaunchRunning(false);
		}
	}

	/**
	 * Returns the elements of list not found in toRemoveFrom, keeping order and duplicates; e.g.
	 * [A, B, C] against [B] gives [A, C].
	 */
	private static java.util.List<String> removeAll(java.util.List<String> list, java.util.List<String> toRemoveFrom) {
		return list.stream().filter(e -> !toRemoveFrom.contains(e)).collect(Collectors.toList());
	}

	/**
	 * The four status words treated as warnings, mapped to their localised texts. An instance
	 * initializer fills it, so it is ready before the constructor body runs, and the TreeMap keeps
	 * the keys sorted.
	 */
	private Map<String, String> warningFlagsMap = new TreeMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("ALARM_MOTOR_OVERTEMPERATURE", Messages.WinchControlPage_ALARM_MOTOR_OVERTEMPERATURE);
			put("THERMAL_POWER_UNIT_OVERLOAD", Messages.WinchControlPage_THERMAL_POWER_UNIT_OVERLOAD);
			put("FAULT_PRESENT", Messages.WinchControlPage_FAULT_PRESENT);
			put("ALARM_ACTIVE", Messages.WinchControlPage_ALARM_ACTIVE);
		}
	};
}
