/*
 * Edits a winch profile configuration in an SWT tab and drives a WinchProfileRunner that runs on
 * its own thread. createTabContent builds a repeat-type row, five stage groups (deploy, drop,
 * haul, emerge, recover) and a button row. Focus-out listeners on each group's spinners write
 * speed, length and time into the shared WinchProfileConfig, capping lengths at the cable length
 * and times at a preference maximum. Subscribed events drive the display: profile events move the
 * highlighted stage and reset the controls when a run ends, and winch state events revalidate the
 * values and gate the Run button. Profiles can be exported to and loaded from JSON through
 * Jackson, and handleWinchProfileEvent uses widgets that only exist after createTabContent.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.winch.WinchProfileEvent;
import com.jalrivio.ruskin.common.events.winch.WinchStateChangedEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.file.FileDialog;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.swt.widgets.Spinner;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.winch.GlissandoProfile;
import com.jalrivio.ruskin.winch.WinchProfileConfig;
import com.jalrivio.ruskin.winch.WinchProfileRepeat;
import com.jalrivio.ruskin.winch.WinchProfileRunner;
import com.jalrivio.ruskin.winch.WinchProfileState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * The listener classes are inner (non-static) classes, so they read and change this instance's
 * widgets, config, runner and run flags directly.
 */
public class WinchProfilingTab {

    private static final Logger LOG = Logger.getLogger(WinchProfilingTab.class);

    /**
     * Mirrors the Pause/Resume toggle; it is reset when a run starts and forced true by
     * setButtonsStateProfileRunning when the runner reports a pause.
     */
    private boolean isPaused;
    /**
     * Set on every profile event and cleared when an event reports completion; it also picks the
     * Run/Pause labels when the button row is built and sets the minimum of the repeat spinner.
     */
    private boolean isRunning;
    /**
     * Cleared when a run starts; while true, the next profile event ends the run and
     * markRunComplete shows the stopped status instead of complete.
     */
    private boolean isStopped;
    /**
     * While true, enableRunButton keeps Run disabled whatever it is asked; the flag is only
     * recorded here and takes effect on the next enableRunButton call.
     */
    private boolean isLaunchRunning;
    /**
     * The five stage groups in display order, filled by createStageGroups; resetStageGroups and
     * highlightGroup walk it to clear the highlight on every group.
     */
    private List<StageGroup> groups = new ArrayList<StageGroup>();
    private Composite body;
    private Label warningLabel;
    private Composite warningsBottomComposite;
    private Label statusWarningLabel;
    /**
     * Layout data of the status warning label; its exclude flag is toggled with visibility so that
     * a hidden label takes no space in the bottom panel.
     */
    private GridData statusWarningLabelGD;

    // Delivers the subscribed events to this tab.
    private final EventManager eventManager = new EventManager(this);

    // The Winch to be configured in the tab.
    private final Winch winch;

    // Config
    private final WinchProfileConfig config;

    /**
     * Taken from the winch at construction so a tab opened during a run shows that run; replaced
     * when Run starts, nulled on Stop, and adopted from the next profile event when null.
     */
    private WinchProfileRunner runner;

    /**
     * Holds the name of the last WinchProfileState shown, or a status message after a run ends;
     * handleWinchProfileEvent compares it with the runner's stage to skip redundant highlight
     * updates.
     */
    private String currentStage = Messages.WinchProfilingTab_STATUS_READY;

    // Buttons
    private Button completeProfileButton;
    private Button pauseButton;
    private Button recoverInstrumentButton;
    private Button runButton;

    // Listeners
    private MouseAdapter runProfileListener = new RunProfileListener();
    /**
     * The Run and Pause listeners are kept in fields and handed to the buttons when
     * createButtonRowControls builds them.
     */
    private MouseAdapter pauseProfileListener = new PauseProfileListener();

    // Stage Groups
    private StageGroup deployGroup;
    private StageGroup dropGroup;
    private StageGroup haulGroup;
    private StageGroup emergeGroup;
    private StageGroup recoverGroup;

    /**
     * Shows repetitions beyond the first run, so the config's cycle count is always selection + 1;
     * for example, selection 2 means 3 cycles.
     */
    private Spinner repeatCount;

    private Button continuousIterationCheckbox;
    private Combo repetitionTypeCombo;

    private Group repetitionsGroup;

    /**
     * Builds no widgets; runner stays null when the winch has no profile runner yet.
     */
    public WinchProfilingTab (Winch winch, WinchProfileConfig config) {
        this.winch = winch;
        this.config = config;
        runner = winch.getProfileRunner();
    }

    /**
     * Order matters: createTopRowControls calls markRepeatGroups before any stage group exists, so
     * the groups are only marked by the second call inside createStageGroups.
     */
    public void createTabContent (Composite body) {
        this.body = body;
        body.setLayout(new GridLayout(1, true));
        createTopRowControls(body);
        createStageGroups(body);
        createButtonRowControls(body);

        // Restore the state of a profile that is already running.
        if (runner != null) {
            // The highlight is queued through asyncExec inside updateCurrentState, so it is
            // applied after the widgets built above are in place.
            updateCurrentState(runner.getCurrentStage());
            // An in-progress runner puts Run into its Stop state and shows the Recover and
            // Complete buttons; otherwise the idle button state is queued.
            if (runner.isInProgress())
                setButtonsStateProfileRunning();
            else
                resetPlayButtons();
        }

        // The status warning label starts excluded from layout, so it takes no space until
        // setStatusWarningsVisibility(true) is called.
        warningsBottomComposite = RBRComposite.getBottomPanel(body, 1, 3);
        statusWarningLabel = RBRLabel.getWarning(warningsBottomComposite);
        statusWarningLabelGD = (GridData) statusWarningLabel.getLayoutData();
        statusWarningLabelGD.exclude = true;
    }

    /**
     * Releases the event subscriptions made by the EventManager created for this tab.
     */
    public void dispose() {
        eventManager.dispose();
    }

    /**
     * Each event marks the tab as running and, when the runner's stage name differs from
     * currentStage, queues a new highlight. A completed event, or a set isStopped flag, ends the
     * run: the runner is stopped, the completion status and idle button and group states are
     * queued, and the repetition controls are re-enabled. The final line leaves the repetition
     * controls disabled while a run continues and enabled once it has ended.
     */
    @Subscribe
    public void handleWinchProfileEvent (WinchProfileEvent event) {
        if (event == null) return;
        // Adopting the event's runner lets a tab created before the run starts follow it.
        if (runner == null) runner = event.getRunner();
        isRunning = true;
        // After a run ends, currentStage holds a status message that never equals a stage name, so
        // the first event of the next run always triggers a highlight.
        if (currentStage != null && !runner.getCurrentStage().name().equals(currentStage))
            updateCurrentState(runner.getCurrentStage());
        if (event.isComplete() || isStopped) {
            // stop is called on natural completion as well as on a stopped run.
            runner.stop();
            markRunComplete();
            resetPlayButtons();
            resetStageGroups();
            if(!repetitionsGroup.isDisposed()) {
                enableRepetitionsGroup(true);
                repetitionsGroup.setToolTipText(Messages.WinchProfilingTab_REPETITION_TYPE_GROUP);
            }
            isRunning = false;
        }
        enableRepetitionsGroup(!isRunning);
    }

    /**
     * Returns early until the top row exists, then does all of its work on the display thread
     * through asyncExec; the disposal check is repeated inside because the tab can be disposed
     * before the runnable executes.
     */
    @Subscribe
    public void handleWinchStateEvent (WinchStateChangedEvent event) {
        if(repeatCount == null) return;
        Display.getDefault().asyncExec(() -> {
            if(!repeatCount.isDisposed()){
                // validateSpinners returns an ArrayList, so the speed warnings can be appended to
                // it.
                List<String> warnings = validateSpinners();
                warnings.addAll(validateSpeed(config));
                displayWarnings(warnings);

                // Run is enabled only when the winch is both under PC control and ready, and
                // enableRunButton still keeps it disabled while a launch is running.
                boolean isWinchReadyWithPCControlledOn = winch.isPcControlled() && winch.getReadyState();
                enableRunButton(isWinchReadyWithPCControlledOn);

                // During a run the spinner cannot go below the repetitions already reached; for
                // example, at iteration 3 the minimum is 2, which keeps the cycle count at 3 or
                // more.
                if (runner != null && isRunning)
                    repeatCount.setMinimum(runner.getIterationCount() - 1);
                else
                    repeatCount.setMinimum(0);
            }
        });
    }

    /**
     * The combo follows value alone, the checkbox also needs a repeat type other than NONE, and
     * the count spinner also needs continuous to be unchecked. For example, FULL with continuous
     * checked and value true enables the combo and the checkbox but not the count.
     */
    private void enableRepetitionsGroup (boolean value) {
        boolean isRepeating = !config.getProfileRepeat().equals(WinchProfileRepeat.NONE);
        repetitionTypeCombo.setEnabled(value);
        repetitionTypeCombo.getPairedLabel().setEnabled(value);
        repeatCount.setEnabled(isRepeating && !continuousIterationCheckbox.getSelection() && value);
        repeatCount.getPairedLabel().setEnabled(isRepeating && !continuousIterationCheckbox.getSelection() && value);
        continuousIterationCheckbox.setEnabled(isRepeating && value);
    }

    /**
     * A blank string from a validator means no problem. The rest are joined with "%n", which
     * String.format turns into the platform line separator, and the label is hidden when every
     * entry is blank.
     */
    private void displayWarnings (List<String> warnings) {
        boolean warningFound = warnings.stream().anyMatch(s -> !s.isBlank());
            if (WidgetUtilities.isAccessible(warningLabel)) {
                warningLabel.setText(String.format(warnings.stream().filter(s -> !s.isBlank())
                    .collect(Collectors.joining("%n"))));
                warningLabel.setVisible(warningFound);
                warningLabel.requestLayout();
            }
        }

    /**
     * Returns five warnings in stage order. Haul, emerge and recover are checked over fixed
     * segments: park to download, download to steam, and steam to store.
     */
    private List<String> validateSpeed(WinchProfileConfig config) {
        /* The deploy and drop speed validation is calculated differently while a profile is in progress than
         before starting a profile. */
        return new ArrayList<String>(Arrays.asList(validateDeploySpeed(config),
            validateDropSpeed(config),
            getSpeedWarning(Messages.WinchProfilingTab_HAUL_GROUP,
            config.getParkPosition(),
            config.getDownloadPosition(),
            haulGroup.getSpeed()),
            getSpeedWarning(Messages.WinchProfilingTab_EMERGE_GROUP,
            config.getDownloadPosition(),
            config.getSteamPosition(),
            emergeGroup.getSpeed()),
            getSpeedWarning(Messages.WinchProfilingTab_RECOVER_GROUP,
            config.getSteamPosition(),
            config.getStorePosition(),
            recoverGroup.getSpeed())));
    }

    /**
     * During a run the deploy start point depends on where a repeat cycle begins. DEPLOY_AND_STEAM
     * starts from the steam position, FULL from the store position, and any other type from the
     * winch's current position. Before a run, the start is always the current position, and the
     * target is always the soak position.
     */
    private String validateDeploySpeed(WinchProfileConfig config) {
        String warning = "";
        if(runner != null && runner.isInProgress()) {
            switch(getSelectedRepetition()) {
                case DEPLOY_AND_STEAM :
                    warning = getSpeedWarning(Messages.WinchProfilingTab_DEPLOY_GROUP,
                        config.getSteamPosition(),
                        config.getSoakPosition(),
                        deployGroup.getSpeed());
                    break;
                case FULL :
                    warning = getSpeedWarning(Messages.WinchProfilingTab_DEPLOY_GROUP,
                        config.getStorePosition(),
                        config.getSoakPosition(),
                        deployGroup.getSpeed());
                    break;
                default:
                    warning = getSpeedWarning(Messages.WinchProfilingTab_DEPLOY_GROUP,
                        winch.getPosition(),
                        config.getSoakPosition(),
                        deployGroup.getSpeed());
                }
        } else {
            warning = getSpeedWarning(Messages.WinchProfilingTab_DEPLOY_GROUP,
                winch.getPosition(),
                config.getSoakPosition(),
                deployGroup.getSpeed());
        }
        return warning;
    }

    /**
     * During a DROP_AND_HAUL repeat, a drop starts from the download position where the previous
     * haul ended; in every other case it runs from soak to park.
     */
    private String validateDropSpeed(WinchProfileConfig config) {
        String warning = "";
        if(runner != null && runner.isInProgress()) {
            if(getSelectedRepetition().is(WinchProfileRepeat.DROP_AND_HAUL))
                warning = getSpeedWarning(Messages.WinchProfilingTab_DROP_GROUP,
                    config.getDownloadPosition(),
                    config.getParkPosition(),
                    dropGroup.getSpeed());
            else warning = getSpeedWarning(Messages.WinchProfilingTab_DROP_GROUP,
                config.getSoakPosition(),
                config.getParkPosition(),
                dropGroup.getSpeed());
        }else warning = getSpeedWarning(Messages.WinchProfilingTab_DROP_GROUP,
            config.getSoakPosition(),
            config.getParkPosition(),
            dropGroup.getSpeed());
        return warning;
    }

    /**
     * The direction comes from comparing positions: a previous position greater than the current
     * one is checked against the wind-in limit, a smaller one against the pay-out limit, and equal
     * positions never warn. For example, previous 50, current 10, speed 1.2 and a wind-in limit of
     * 1.0 give the wind-in warning with the limit 1.0. A speed equal to the limit passes because
     * the test is strict.
     */
    private String getSpeedWarning(
        String groupName, double previousPosition, double currentPosition, double currentSpeed) {

        String warning = Messages.WinchProfilingTab_WinchProfilingTab_SPEED_VALIDATION;
        if(previousPosition > currentPosition && currentSpeed > WinchPreferences.getMaxWindInSpeedInMetersPerSecond())
            return String.format(warning,
                groupName,
                Messages.WinchControlPage_Winch_WIND_IN_WARNING_LABEL,
                WinchPreferences.getMaxWindInSpeedInMetersPerSecond());
        else if(previousPosition < currentPosition
            && currentSpeed > WinchPreferences.getMaxPayOutSpeedInMetersPerSecond())
            return String.format(warning,
                groupName,
                Messages.WinchControlPage_Winch_PAY_OUT_WARNING_LABEL,
                WinchPreferences.getMaxPayOutSpeedInMetersPerSecond());
        else return "";
    }

    /**
     * Each group checks its spinners against the winch's maximum pay-out cable length. The result
     * is wrapped in an ArrayList because the list from Arrays.asList is fixed-size and
     * handleWinchStateEvent appends to it.
     */
    private List<String> validateSpinners() {
        return new ArrayList<String>(Arrays.asList(deployGroup.validateSpinners(winch.getMaxPayOutCableLength()),
            dropGroup.validateSpinners(winch.getMaxPayOutCableLength()),
            haulGroup.validateSpinners(winch.getMaxPayOutCableLength()),
            emergeGroup.validateSpinners(winch.getMaxPayOutCableLength()),
            recoverGroup.validateSpinners(winch.getMaxPayOutCableLength())));
    }

    /**
     * This getter and the ones down to getCurrentStatusString dereference runner without a null
     * check, so callers need a runner to exist.
     */
    public String getCurrentStageString () {
        return runner.getCurrentStage().name();
    }

    public String getCurrentTimeString () {
        return Integer.toString(runner.getTimer());
    }

    /**
     * A distance of zero or less shows as "-"; otherwise one decimal in the default locale, for
     * example 12.345 becomes "12.3".
     */
    public String getDistanceRemainingString () {
        if(runner.getDistanceRemaining() <= 0)
            return "-";
        else return String.format( "%.1f" , runner.getDistanceRemaining() );
    }

    /**
     * True only for a strictly positive timer value.
     */
    public boolean isTimerRunning () {
        if(runner.getTimer() > 0) return true;
        return false;
    }

    /**
     * Order matters: paused is tested before plain in-progress so that a paused run reports
     * paused. Once the runner is not in progress, stopped takes precedence over complete, and
     * ready is the fallback.
     */
    public String getCurrentStatusString () {
        if(runner.isInProgress() && runner.isPaused())
            return Messages.WinchProfilingTab_STATUS_PAUSED;
        else if(runner.isInProgress())
            return Messages.WinchProfilingTab_PROFILING_GROUP;
        else if(runner.isStopped())
            return Messages.WinchProfilingTab_STATUS_STOPPED;
        else if(runner.isComplete())
            return Messages.WinchProfilingTab_STATUS_COMPLETE;
        else return Messages.WinchProfilingTab_STATUS_READY;
    }

    /**
     * Queued on the display thread, so the stopped/complete choice uses isStopped as it is when
     * the runnable runs.
     */
    private void markRunComplete () {
        Display.getDefault().asyncExec(() -> {
            currentStage = isStopped ? Messages.WinchProfilingTab_STATUS_STOPPED
                : Messages.WinchProfilingTab_STATUS_COMPLETE;
            });
    }

    public void setLaunchRunning (boolean value) {
        isLaunchRunning = value;
    }

    /**
     * Does nothing when the button is not accessible, which lets callers run before the button row
     * is built or after it is disposed.
     */
    private void enableRunButton (boolean value) {
        if(!WidgetUtilities.isAccessible(runButton)) {
            return;
        }
        if(isLaunchRunning) runButton.setEnabled(false);
        else runButton.setEnabled(value);
    }

    /**
     * Queued on the display thread to return the controls to idle: Run gets its start label, Pause
     * is disabled and relabelled, and Recover and Complete are hidden. isPaused itself is reset
     * only when the next run starts.
     */
    private void resetPlayButtons () {
        Display.getDefault().asyncExec(() -> {
            if( !runButton.isDisposed() && !pauseButton.isDisposed() ) {
                enableRunButton(true);
                runButton.setText(Messages.WinchControlPage_ENABLE_BUTTON);
                pauseButton.setEnabled(false);
                pauseButton.setText(Messages.WinchProfilingTab_PAUSE);
                updateRecoverAndCompleteButtonVisibility(false);
            }
        });
    }

    private void resetStageGroups () {
        Display.getDefault().asyncExec(() -> {
            for(StageGroup group : groups) {
                if( !group.isDisposed() ){
                    group.setBackground(false);
                    group.enableSpinners();
                }
            }
        });
    }

    /**
     * Packing the parent re-lays out the button row after buttons are shown or hidden.
     */
    private void updateRecoverAndCompleteButtonVisibility (boolean isVisible) {
        recoverInstrumentButton.setVisible(isVisible);
        recoverInstrumentButton.setEnabled(isVisible);
        completeProfileButton.setVisible(isVisible);
        completeProfileButton.setEnabled(isVisible);
        recoverInstrumentButton.getParent().pack();
    }

    /**
     * Starts a run when Run shows the start label and stops it otherwise, so the button text
     * doubles as the run state and must stay in step with the runner.
     */
    public class RunProfileListener extends MouseAdapter {
        @Override
        public void mouseDown (MouseEvent e) {
            if(runButton.getText().equals(Messages.WinchControlPage_ENABLE_BUTTON)) {
                isStopped = false;
                isPaused = false;
                // Each run gets a fresh runner registered on the winch, which is how a newly
                // opened tab finds it through the constructor.
                runner = new WinchProfileRunner(config, winch);
                winch.setProfileRunner(runner);
                // The runner runs on its own named thread, so the profile does not block the UI
                // thread.
                Thread runnerThread = new Thread(runner, "WinchProfileRunner");
                runnerThread.start();
                runButton.setText(Messages.WinchControlPage_STOP_BUTTON);
                runButton.setToolTipText(Messages.WinchProfilingPage_STOP_BUTTON_TOOLTIP);
                pauseButton.setEnabled(true);
                // Passing false disables the repeat type, count and continuous controls for the
                // length of the run.
                enableRepetitionsGroup(!true);
                repetitionsGroup.setToolTipText(
                    Messages.WinchProfilingPage_PROFILE_REPEAT_TYPE_SELECTION_DISABLED_TOOLTIP);
                updateRecoverAndCompleteButtonVisibility(true);
            } else {
                // The stop branch drops the runner reference; stage groups are left for the next
                // profile event to reset.
                runner.stop();
                runner = null;
                resetPlayButtons();
            }
        }
    }

    /**
     * Proposes a default name in the winch files directory and returns when the dialog gives no
     * path. It writes indented JSON of a GlissandoProfile built from the current config, opens the
     * file in developer mode, and reports an IOException to the user.
     */
    public class SaveProfileListener extends MouseAdapter {
        @Override
        public void mouseDown (MouseEvent e) {
            String filePath = FileUtilities.saveAsDialog(
                RBRFileTypeID.JSON, "glissando-profile", RBRPreferences.getWinchFilesDirectory() );
            if(filePath == null || filePath.isEmpty()) {
                return;
            }
            LOG.info(String.format("Exporting Glissando profile template to %s.", filePath) );
            final ObjectMapper mapper = new ObjectMapper();
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            try {
                mapper.writeValue(new File(filePath), new GlissandoProfile(config));
                if(RuntimeOptions.isDeveloper()) FileUtilities.openFile(new File(filePath));
            } catch(IOException ex) {
                UserNotification.error(Messages.WinchProfilingTab_FailedToSaveProfile, ex.getMessage() );
            }
        }
    }

    /**
     * Starts the dialog in the working directory and ignores a blank or cancelled choice.
     * Jackson's parse errors are IOExceptions, so a bad file is reported through the same
     * notification as a read failure.
     */
    public class LoadProfileListener extends MouseAdapter {
        @Override
        public void mouseDown (MouseEvent e) {
            String filePath = FileDialog
                .getOpenFileDialog(body.getShell(), RBRFileTypeID.JSON, ".", Messages.WinchProfilingTab_OpenSavedProfile)
                .open();
            if( null == filePath || filePath.isBlank() ) {
                return;
            }
            final ObjectMapper mapper = new ObjectMapper();
            try {
                String json = FileUtilities.readFileAsString(filePath);
                GlissandoProfile prof = mapper.readValue(json, GlissandoProfile.class);
                LOG.info("Loading RBRglissando profile from " + filePath);
                // The loaded values are copied into the existing config object rather than
                // replacing it, so the runner and listeners that hold this config see them.
                config.set(prof.getConfig());
                updateWidgets(config);
            } catch(IOException ex) {
                UserNotification.error(Messages.WinchProfilingTab_FailedToLoadProfile, ex.getMessage());
            }
        }

        /**
         * markRepeatGroups, reached through updateStageGroups, can still change the loaded counts.
         * NONE resets the cycles to 1, and a repeating type loaded with 1 cycle is raised to 2.
         */
        private void updateWidgets (WinchProfileConfig config) {
            repeatCount.setSelection(config.getNumberOfCycles() - 1);
            continuousIterationCheckbox.setSelection(config.isContinuous());
            repetitionTypeCombo.select(config.getProfileRepeat().getIndex() );
            enableRepetitionsGroup(!isRunning);
            updateStageGroups(config);
        }

        private void updateStageGroups (WinchProfileConfig config) {
            deployGroup.update(config.getDeploy() );
            dropGroup.update(config.getDrop() );
            haulGroup.update(config.getHaul() );
            emergeGroup.update(config.getEmerge() );
            recoverGroup.update(config.getRecover() );
            markRepeatGroups(config.getProfileRepeat());
        }
    }

    /**
     * Converts the combo index to a repeat type and applies it to the config and the stage groups.
     */
    public class RepetitionComboListener extends SelectionAdapter {

        @Override
        public void widgetSelected (SelectionEvent e) {
            markRepeatGroups(getSelectedRepetition());
        }
    }

    public class RepeatCountSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected (SelectionEvent e) {
            // Stores selection + 1 cycles, matching the spinner's meaning of repetitions beyond
            // the first run.
            config.setNumberOfCycles(repeatCount.getSelection() + 1);
        }
    }

    public class RepeatCountFocusOutListener extends FocusAdapter {

        @Override
        public void focusLost (FocusEvent e) {
            // Repeats the same write when focus leaves the spinner, so the value left there at
            // that moment is also stored.
            config.setNumberOfCycles(repeatCount.getSelection() + 1);
        }
    }

    /**
     * Applies the repeat type given at construction whenever its widget is selected.
     */
    public class RepeatButtonSelectionListener extends SelectionAdapter {

        private final WinchProfileRepeat repeat;

        public RepeatButtonSelectionListener (WinchProfileRepeat repeat) {
            this.repeat = repeat;
        }

        @Override
        public void widgetSelected (SelectionEvent e) {
            markRepeatGroups(repeat);
        }
    }

    /**
     * Toggles the local flag and the runner's pause together, then swaps the label and tooltip
     * between Pause and Resume. setButtonsStateProfileRunning keeps Run in its Stop state and the
     * Recover and Complete buttons visible.
     */
    public class PauseProfileListener extends MouseAdapter {
        @Override
        public void mouseDown (MouseEvent e) {
            isPaused = !isPaused;
            runner.setPaused(isPaused);
            pauseButton.setText(isPaused ? Messages.WinchProfilingTab_RESUME : Messages.WinchProfilingTab_PAUSE);
            pauseButton.setToolTipText(isPaused
                ? Messages.WinchProfilingPage_RESUME_BUTTON_TOOLTIP
                : Messages.WinchProfilingPage_PAUSE_BUTTON_TOOLTIP);
            setButtonsStateProfileRunning();
        }
    }

    /**
     * Asks the runner to recover and disables both Recover and Complete. They are enabled again
     * only by updateRecoverAndCompleteButtonVisibility(true), when a run starts or a running
     * profile's buttons are restored.
     */
    public class RecoverInstrumentListener extends MouseAdapter{
        @Override
        public void mouseDown (MouseEvent e) {
            LOG.info("User has selected the recover instrument button.");
            runner.recover();
            recoverInstrumentButton.setEnabled(false);
            completeProfileButton.setEnabled(false);
        }
    }

    private void createTopRowControls (Composite parent) {
        // Create the RepeatType combo.
        Composite composite = RBRComposite.getColumned(parent, 1);
        repetitionsGroup = RBRGroup.get( composite, Messages.WinchProfilingTab_REPEAT_TYPE_GROUP );
        Composite columnedComposite = RBRComposite.getColumned(repetitionsGroup, 3);
        repetitionTypeCombo = createRepeatTypeCombo(columnedComposite);
        // Stores the repeat type in config; the stage groups do not exist yet, so their marking
        // waits for createStageGroups.
        markRepeatGroups(config.getProfileRepeat() );

        repeatCount = RBRSpinner.getInteger(
            columnedComposite,
            !true,
            Messages.WinchProfilingTab_REPETITION_COUNT_GROUP,
            config.getNumberOfCycles() - 1,
            1000,
            new RepeatCountSelectionListener(),
            new RepeatCountFocusOutListener());

        continuousIterationCheckbox = RBRButton.getCheck(
            columnedComposite,
            !true,
            Messages.WinchProfilingTab_CONTINUOUS_CHECKBOX,
            Messages.WinchProfilingPage_CONTINUOUS_CHECKBOX_TOOLTIP,
            config.isContinuous(),
            new ContinuousIterationSelectionListener());
        // The initial enablement follows the rule in enableRepetitionsGroup without the running
        // condition: the checkbox needs a repeat type, and the count also needs continuous to be
        // off.
        continuousIterationCheckbox.setEnabled(!config.getProfileRepeat().equals(WinchProfileRepeat.NONE));
        repeatCount.setEnabled(!config.getProfileRepeat().equals(WinchProfileRepeat.NONE)
            && !config.isContinuous());
    }

    /**
     * isRunning and isPaused are still false in a new tab, so the buttons start in their idle
     * labels; createTabContent switches them afterwards when the runner is already in progress.
     */
    private void createButtonRowControls (Composite parent) {
        Composite composite = RBRComposite.getBottomPanel(parent, 4, 3);

        Composite startStopPauseComposite = RBRComposite.getColumned(composite, 2);

        // Create the Run Profile button.
        runButton = RBRButton.getPushFilling(
            startStopPauseComposite,
            !true,
            isRunning ? Messages.WinchControlPage_STOP_BUTTON : Messages.WinchControlPage_ENABLE_BUTTON,
            isRunning ? Messages.WinchProfilingPage_STOP_BUTTON_TOOLTIP
                : Messages.WinchProfilingPage_RUN_BUTTON_TOOLTIP,
            runProfileListener);
        enableRunButton(!isRunning);

        // Create the Pause button.
        pauseButton = RBRButton.getPushFilling(
            startStopPauseComposite,
            !true,
            isPaused ? Messages.WinchProfilingTab_RESUME : Messages.WinchProfilingTab_PAUSE,
            isPaused ? Messages.WinchProfilingPage_RESUME_BUTTON_TOOLTIP
                : Messages.WinchProfilingPage_PAUSE_BUTTON_TOOLTIP,
            pauseProfileListener);
        pauseButton.setEnabled(isRunning);

        // Create the Recover Instrument button.
        recoverInstrumentButton = RBRButton.getPushFilling(
            startStopPauseComposite,
            !true,
            Messages.WinchProfilingTab_RECOVER,
            Messages.WinchProfilingTab_RECOVER_TOOLTIP,
            new RecoverInstrumentListener());

        // Create the Complete Profile button.
        completeProfileButton = RBRButton.getPushFilling(
            startStopPauseComposite,
            !true,
            Messages.WinchProfilingTab_COMPLETE,
            Messages.WinchProfilingTab_COMPLETE_TOOLTIP,
            new CompleteProfileListener());
        // Recover and Complete stay hidden and disabled until a run starts.
        updateRecoverAndCompleteButtonVisibility(false);

        // The validation warning label is placed in the parent of the bottom panel rather than in
        // the panel itself.
        warningLabel = RBRLabel.getWarning(composite.getParent());
        RBRButton.getPushFilling(startStopPauseComposite, !true, Messages.WinchProfilingTab_ExportProfile,
                Messages.WinchProfilingTab_ExportProfileToolTip, new SaveProfileListener());
        RBRButton.getPushFilling(startStopPauseComposite, !true, Messages.WinchProfilingTab_LoadProfile,
                Messages.WinchProfilingTab_LoadProfileToolTip, new LoadProfileListener());
    }

    /**
     * Calls setIterationOverride on the runner and disables both Complete and Recover for the rest
     * of the run.
     */
    public class CompleteProfileListener extends MouseAdapter{
        @Override
        public void mouseDown (MouseEvent e) {
            LOG.info("User has selected the complete profile button.");
            runner.setIterationOverride();
            completeProfileButton.setEnabled(false);
            recoverInstrumentButton.setEnabled(false);
        }
    }

    /**
     * The item order must match the indices in getSelectedRepetition and the getIndex values used
     * to select it; for example, index 2 is DEPLOY_AND_STEAM.
     */
    private Combo createRepeatTypeCombo (Composite group) {
        Combo combo = RBRCombo.get(
            group,
            Messages.WinchProfilingTab_REPETITION_TYPE_GROUP,
            new String[] {
                Messages.WinchProfilingTab_REPEAT_TYPE_NONE,
                Messages.WinchProfilingTab_REPEAT_TYPE_DROP_AND_HAUL,
                Messages.WinchProfilingTab_REPEAT_TYPE_DEPLOY_AND_STEAM,
                Messages.WinchProfilingTab_REPEAT_TYPE_FULL
            },
            new RepetitionComboListener());

        combo.select(config.getProfileRepeat().getIndex());
        return combo;
    }

    /**
     * Writes the repeat type into config and adjusts the repeat count, then clears every group's
     * repeat flag and sets them by nesting. DROP_AND_HAUL marks drop and haul, DEPLOY_AND_STEAM
     * adds deploy and emerge, FULL adds recover, and NONE marks none.
     */
    private void markRepeatGroups (WinchProfileRepeat repeat) {
        // Set the repeat flag.
        config.setProfileRepeat(repeat);
        initializeRepeatCount(repeat);
        // Only deployGroup is checked because createStageGroups creates all five groups before it
        // calls this method.
        if (deployGroup != null) {
            deployGroup.setRepeat(false);
            dropGroup.setRepeat(false);
            haulGroup.setRepeat(false);
            emergeGroup.setRepeat(false);
            recoverGroup.setRepeat(false);

            // Turn drop and haul on.
            if (repeat.equals(WinchProfileRepeat.DROP_AND_HAUL)
                || repeat.equals(WinchProfileRepeat.DEPLOY_AND_STEAM)
                || repeat.equals(WinchProfileRepeat.FULL)) {
                dropGroup.setRepeat(true);
                haulGroup.setRepeat(true);
            }

            // Turn deploy and emerge on.
            if (repeat.equals(WinchProfileRepeat.DEPLOY_AND_STEAM)
                || repeat.equals(WinchProfileRepeat.FULL)) {
                deployGroup.setRepeat(true);
                emergeGroup.setRepeat(true);
            }

            // Turn recover on.
            if (repeat.equals(WinchProfileRepeat.FULL)) {
                recoverGroup.setRepeat(true);
            }
        }
    }

    /**
     * The add order sets the order of the groups list and of the five columns.
     */
    private void createStageGroups (Composite parent) {
        Composite composite = RBRComposite.getColumned(parent, 5);
        groups.add(addDeployGroup(composite));
        groups.add(addDropGroup(composite));
        groups.add(addHaulGroup(composite));
        groups.add(addEmergeGroup(composite));
        groups.add(addRecoverGroup(composite));
        // Mark the StageGroups based on the current repeat type.
        markRepeatGroups(config.getProfileRepeat() );
    }

    /**
     * Caps length at the cable length with no lower bound; for example, 120 with a 100 cable gives
     * 100.
     */
    private float validateLength (float length) {
        return length > winch.getCableLength() ? winch.getCableLength() : length;
    }

    /**
     * Caps time at the preference maximum with no lower bound.
     */
    private int validateTime (int time) {
        return time > WinchPreferences.getMaxTime() ?
            WinchPreferences.getMaxTime() : time;
    }

    /**
     * Adds the Deploy Stage to the Group.
     *
     * @param composite - The composite to add this stage to.
     */
    private StageGroup addDeployGroup (Composite composite) {
        this.deployGroup =
            new StageGroup(composite, Messages.WinchProfilingTab_DEPLOY_GROUP);
        // Spinners start from the deploy velocity, soak position and soak time in config.
        this.deployGroup.initializeWidgets(config.getDeployVelocity(),
            config.getSoakPosition(), config.getSoakTimeSeconds(),
            Messages.WinchProfilingTab_SOAK_TIME);

        // Values reach config only on focus-out, so a value still being edited has not yet been
        // written there.
        this.deployGroup.getSpeedSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.type == SWT.FocusOut)
                    config.setDeployVelocity(deployGroup.getSpeed());
            }
        });
        this.deployGroup.getLengthSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                // Deploy reads its length through getLength, while the other groups parse the
                // length spinner's text.
                if(event.type == SWT.FocusOut)
                    config.setSoakPosition(validateLength( deployGroup.getLength() ));
            }
        });
        this.deployGroup.getTimeSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                // The soak time is parsed from the spinner text and capped by validateTime before
                // it is stored.
                if(event.type == SWT.FocusOut)
                    config.setSoakTimeSeconds(validateTime(
                        Integer.parseInt(deployGroup.getTimeSpinner().getText())));
            }
        });
        return deployGroup;
    }

    /**
     * Adds the Drop Group to the composite.
     *
     * @param composite - The composite to add this group to.
     */
    private StageGroup addDropGroup (Composite composite) {
        this.dropGroup = new StageGroup(composite, Messages.WinchProfilingTab_DROP_GROUP);
        this.dropGroup.initializeWidgets(config.getDropVelocity(),
            config.getParkPosition(), config.getParkTimeSeconds(),
            Messages.WinchProfilingTab_PARK_TIME);

        this.dropGroup.getSpeedSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.type == SWT.FocusOut)
                    config.setDropVelocity(dropGroup.getSpeed());
            }
        });
        this.dropGroup.getLengthSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                // Park position is parsed from the spinner text and clamped to the cable length.
                if(event.type == SWT.FocusOut)
                    config.setParkPosition(
                        validateLength( Float.parseFloat(dropGroup.getLengthSpinner().getText())) );
            }
        });
        this.dropGroup.getTimeSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.type == SWT.FocusOut)
                    config.setParkTimeSeconds(validateTime(
                        Integer.parseInt(dropGroup.getTimeSpinner().getText())));
            }
        });
        return dropGroup;
    }

    /**
     * Adds the Haul group to a composite.
     *
     * @param composite - The composite to add this group to.
     */
    private StageGroup addHaulGroup (Composite composite) {
        this.haulGroup = new StageGroup(composite, Messages.WinchProfilingTab_HAUL_GROUP);
        this.haulGroup.initializeWidgets(
            config.getHaulVelocity(),
            config.getDownloadPosition(),
            config.getDownloadTimeSeconds(),
            Messages.WinchProfilingTab_DOWNLOAD_TIME);

        this.haulGroup.getSpeedSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.type == SWT.FocusOut)
                    config.setHaulVelocity(haulGroup.getSpeed());
            }
        });
        this.haulGroup.getLengthSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                // Download position is parsed from the spinner text and clamped to the cable
                // length.
                if(event.type == SWT.FocusOut)
                    config.setDownloadPosition(
                        validateLength( Float.parseFloat(haulGroup.getLengthSpinner().getText())) );
            }
        });
        this.haulGroup.getTimeSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.type == SWT.FocusOut)
                    config.setDownloadTimeSeconds(validateTime(
                        Integer.parseInt(haulGroup.getTimeSpinner().getText())));
            }
        });

        return haulGroup;
    }

    /**
     * Adds the Emege Group to the composite.
     *
     * @param composite - The composite to add this group to.
     */
    private StageGroup addEmergeGroup (Composite composite) {
        this.emergeGroup = new StageGroup(composite, Messages.WinchProfilingTab_EMERGE_GROUP);
        this.emergeGroup.initializeWidgets(config.getEmergeVelocity(),
            config.getSteamPosition(), config.getSteamTimeSeconds(),
            Messages.WinchProfilingTab_STEAM_TIME);

        this.emergeGroup.getSpeedSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.type == SWT.FocusOut)
                    config.setEmergeVelocity(emergeGroup.getSpeed());
            }
        });
        this.emergeGroup.getLengthSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                // Steam position is parsed from the spinner text and clamped to the cable length.
                if(event.type == SWT.FocusOut)
                    config.setSteamPosition(
                        validateLength( Float.parseFloat(emergeGroup.getLengthSpinner().getText())) );
            }
        });
        this.emergeGroup.getTimeSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.type == SWT.FocusOut)
                    config.setSteamTimeSeconds(validateTime(
                        Integer.parseInt(emergeGroup.getTimeSpinner().getText())));
            }
        });
        return emergeGroup;
    }

    /**
     * Adds the Recover Group to a composite.
     *
     * @param composite - The composite to add this to.
     */
    private StageGroup addRecoverGroup (Composite composite) {
        this.recoverGroup = new StageGroup(composite, Messages.WinchProfilingTab_RECOVER_GROUP);
        this.recoverGroup.initializeWidgets(config.getRecoverVelocity(),
            config.getStorePosition(),
            config.getStoreTimeSeconds(),
            Messages.WinchProfilingTab_STORE_TIME);

        this.recoverGroup.getSpeedSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.type == SWT.FocusOut)
                    config.setRecoverVelocity(recoverGroup.getSpeed());
            }
        });
        this.recoverGroup.getLengthSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                // Store position is parsed from the spinner text and clamped to the cable length.
                if(event.type == SWT.FocusOut)
                    config.setStorePosition(
                        validateLength(Float.parseFloat(recoverGroup.getLengthSpinner().getText())) );
            }
        });
        this.recoverGroup.getTimeSpinner().addListener(SWT.FocusOut, new Listener() {
            @Override
            public void handleEvent (Event event) {
                if(event.type == SWT.FocusOut)
                    config.setStoreTimeSeconds(validateTime(
                        Integer.parseInt(recoverGroup.getTimeSpinner().getText())));
            }
        });
        return recoverGroup;
    }

    /**
     * Queued on the display thread; it records the state name before highlighting so later events
     * can compare against it.
     */
    private void updateCurrentState (WinchProfileState winchProfileState) {
        Display.getDefault().asyncExec(() -> {
            currentStage = winchProfileState.name();
            updateGroupPanels(winchProfileState);
        });
    }

    /**
     * NONE forces a single cycle and clears continuous in both the widgets and the config. Any
     * other type enables the checkbox and, unless continuous is on, the count. A selection below 2
     * is set to 1, which stores 2 cycles, so a repeating profile always has at least one
     * repetition.
     */
    private void initializeRepeatCount(WinchProfileRepeat repeat) {
        if( !WidgetUtilities.isAccessible(repeatCount) ) {
            return;
        }
        if( repeat == WinchProfileRepeat.NONE ) {
            repeatCount.setSelection(0);
            repeatCount.setEnabled(false);
            config.setNumberOfCycles(1);
            continuousIterationCheckbox.setEnabled(false);
            continuousIterationCheckbox.setSelection(false);
            config.setContinuous(false);
        } else {
            repeatCount.setEnabled(!config.isContinuous() );
            continuousIterationCheckbox.setEnabled(true);
            if (repeatCount.getSelection() < 2) {
                repeatCount.setSelection(1);
                config.setNumberOfCycles(2);
            }
        }
    }

    /**
     * Only sets the text; setStatusWarningsVisibility controls whether it is shown.
     */
    public void setStatusWords(String label){
        statusWarningLabel.setText(label);
    }

    /**
     * Visibility and layout exclusion change together, and the panel is repacked so the space
     * opens or closes.
     */
    public void setStatusWarningsVisibility(boolean value) {
        if (WidgetUtilities.isAccessible(statusWarningLabel)) {
            statusWarningLabel.setVisible(value);
            statusWarningLabelGD.exclude = !value;
            warningsBottomComposite.pack();
        }
    }

    /**
     * Each pair of move and hold states maps to one group, for example DROP and PARK to the drop
     * group. highlightGroup returns at once on null, so STORED and unlisted states leave the
     * highlight unchanged.
     */
    private void updateGroupPanels (WinchProfileState currentStage) {
        switch(currentStage) {
            case STORED:
                highlightGroup(null);
                break;
            case DEPLOY:
            case SOAK:
                highlightGroup(deployGroup);
                break;
            case DROP:
            case PARK:
                highlightGroup(dropGroup);
                break;
            case HAUL:
            case DOWNLOAD:
                highlightGroup(haulGroup);
                break;
            case EMERGE:
            case STEAM:
                highlightGroup(emergeGroup);
                break;
            case RECOVER:
            case STORE:
                highlightGroup(recoverGroup);
                break;
            default:
                break;
        }
    }

    /**
     * The group is identified by its title text and its position and time spinners are reloaded
     * from config. It is then highlighted and locked while every other group is cleared and
     * unlocked. For example, during PARK the drop group shows the park position and time, locked,
     * and the other four stay editable.
     */
    private void highlightGroup (StageGroup group) {
        if( group == null ) return;

        if(group.getText().equals(Messages.WinchProfilingTab_DEPLOY_GROUP))
            group.updateSpinnerSelections(config.getSoakPosition(), config.getSoakTimeSeconds());
        else if(group.getText().equals(Messages.WinchProfilingTab_DROP_GROUP))
            group.updateSpinnerSelections(config.getParkPosition(), config.getParkTimeSeconds());
        else if(group.getText().equals(Messages.WinchProfilingTab_HAUL_GROUP))
            group.updateSpinnerSelections(config.getDownloadPosition(), config.getDownloadTimeSeconds());
        else if(group.getText().equals(Messages.WinchProfilingTab_EMERGE_GROUP))
            group.updateSpinnerSelections(config.getSteamPosition(), config.getSteamTimeSeconds());
        else if(group.getText().equals(Messages.WinchProfilingTab_RECOVER_GROUP))
            group.updateSpinnerSelections(config.getStorePosition(), config.getStoreTimeSeconds());

        group.setBackground(true);
        group.disableSpinners();

        // Compared by identity, so only the same group instance is skipped.
        for(StageGroup unfocused : groups.stream().filter(g -> !(g == group))
            .collect(Collectors.toList())) {
            unfocused.setBackground(false);
            unfocused.enableSpinners();
        }
    }

    /**
     * Maps combo indices 0 to 3 to the repeat types; no selection (-1) or any other index falls
     * back to NONE.
     */
    private WinchProfileRepeat getSelectedRepetition () {
        WinchProfileRepeat repeat;
        switch(repetitionTypeCombo.getSelectionIndex()) {
            case 0:
                repeat = WinchProfileRepeat.NONE;
                break;
            case 1:
                repeat = WinchProfileRepeat.DROP_AND_HAUL;
                break;
            case 2:
                repeat = WinchProfileRepeat.DEPLOY_AND_STEAM;
                break;
            case 3:
                repeat = WinchProfileRepeat.FULL;
                break;
            default:
                repeat = WinchProfileRepeat.NONE;
                break;
        }
        return repeat;
    }

    /**
     * Disables the count spinner while continuous is on, stores the flag in both WinchPreferences
     * and config, and rewrites the cycle count from the spinner.
     */
    public class ContinuousIterationSelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected (SelectionEvent e) {
            repeatCount.setEnabled(!continuousIterationCheckbox.getSelection() );
            repeatCount.getPairedLabel().setEnabled(!continuousIterationCheckbox.getSelection() );
            WinchPreferences.setContinuous(continuousIterationCheckbox.getSelection() );
            config.setContinuous(continuousIterationCheckbox.getSelection() );
            config.setNumberOfCycles(repeatCount.getSelection() + 1);
        }
    }

    /**
     * Shows "-" with no run in progress, "3/-" for iteration 3 of a continuous run, and "3/5" when
     * 5 cycles are configured.
     */
    public String getIterationsString () {
        if( runner == null || !runner.isInProgress() ) {
            return "-";
        }
        if( config.isContinuous() ) {
            return String.format("%d/%s", runner.getIterationCount(), "-");
        } else {
            return String.format("%d/%d", runner.getIterationCount(), config.getNumberOfCycles());
        }
    }

    public boolean isProfileRunning() {
        if( runner == null || !runner.isInProgress() ) {
            return false;
        }
        return true;
    }

    /**
     * True only when a run is in progress and the runner reports a pause.
     */
    public boolean isProfilePaused() {
        if( isProfileRunning() && runner.isPaused() ) {
            return true;
        }
        return false;
    }

    /**
     * Touches widgets directly rather than through asyncExec, so it must be called on the display
     * thread. It only ever sets isPaused to true, and the Pause label changes only when the runner
     * reports a pause.
     */
    private void setButtonsStateProfileRunning() {
        runButton.setText(Messages.WinchControlPage_STOP_BUTTON);
        if( runner.isPaused() ) {
            isPaused = true;
            pauseButton.setText(Messages.WinchProfilingTab_RESUME);
        }
        pauseButton.setEnabled(true);
        updateRecoverAndCompleteButtonVisibility(true);
    }

}
