/*
 * Builds the manual winch control tab in SWT and drives the winch from it. A move group jogs in or
 * out at a spinner velocity, a launch group sends the winch to a target position at a clamped
 * speed, a home group sets or returns to home, and developer mode adds throttling preference
 * spinners. createTabContent must run first, because updateState does nothing until the widgets
 * exist; updateState then enables controls from the winch state and the launcher flag and
 * refreshes the warning panel. Jogs run a WinchMover and launches run a Launcher, each on its own
 * thread; starting either stops any running mover, and a launch also stops the previous launcher.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.data.winch.Winch.Direction;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.texts.StoredDoublePreferenceListener;
import com.jalrivio.ruskin.winch.CommandFactory;
import com.jalrivio.ruskin.winch.Launcher;
import com.jalrivio.ruskin.winch.WinchProfileConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class WinchManualTab {
	private final static Logger LOG = Logger.getLogger(WinchManualTab.class);

	private final Winch winch;

	private final WinchProfileConfig config;

	/**
	 * Callback handed to the set-home button listener; this class never runs it itself.
	 */
	private final Runnable afterSetHome;

	private Spinner payInVelocitySpinner;
	private Spinner payOutVelocitySpinner;
	private Spinner launchTargetSpinner;
	private Spinner launchVelocitySpinner;
	private Spinner toleranceSpinner;
	private Spinner throttleSpinner;
	private Spinner highSpeedSliceSpinner;
	private Spinner firstSliceSpinner;
	private Spinner secondSliceSpinner;
	private Spinner lastSliceSpinner;

	private Button payOutButton;
	private Button launchButton;
	private Button windInButton;
	private Button setHomeButton;
	private Button goHomeButton;

	private Label spinnerWarningLabel;

	private Composite warningsBottomComposite;

	private Label statusWarningLabel;
	private GridData statusWarningLabelGD;

	/**
	 * The latest jog, replaced on each new jog after the old one is stopped, and never reset to
	 * null.
	 */
	private WinchMover mover;
	private Thread moverThread;

	private Launcher launcher;
	private Thread launcherThread;
	/**
	 * manualControl is true from a jog start until the jog stops or go-home runs;
	 * isLauncherRunning is set by launch, cleared by cancelLaunch and refreshed from the launcher
	 * by syncLauncherState.
	 */
	private boolean manualControl = false;
	private boolean isLauncherRunning = false;

	public WinchManualTab(final Winch winch, final WinchProfileConfig config, final Runnable afterSetHome) {
		this.winch = winch;
		this.config = config;
		this.afterSetHome = afterSetHome;
		// Picks up a launcher already attached to the winch, so getDistanceRemaining and
		// syncLauncherState reflect it before any launch starts from this tab.
		this.launcher = winch.getLauncher();
	}

	public void createTabContent(final Composite parent) {

		addMoveGroup(parent);
		createLaunchContent(parent);
		createHomeContent(parent);
		createThrottlingPreferencesContent(parent);

		warningsBottomComposite = RBRComposite.getBottomPanel(parent, 1, 3);
		spinnerWarningLabel = RBRLabel.getWarning(warningsBottomComposite);
		statusWarningLabel = RBRLabel.getWarning(warningsBottomComposite);
		statusWarningLabelGD = ((GridData) statusWarningLabel.getLayoutData());
		statusWarningLabelGD.exclude = true;
	}

	public void dispose() {
		// Only the jog is stopped; a running launch is left as it is.
		stopMove();
	}

	public float getDistanceRemaining() {
		// Gives 0 when no launcher has been attached yet.
		return launcher != null ? (float) launcher.getDistanceRemaining() : 0;
	}

	public boolean isCreated() {
		// True only after createTabContent and while both the first-built spinner and the
		// last-built label exist and are undisposed, so updateState skips work before the widgets
		// exist or after they are disposed.
		return !(payInVelocitySpinner == null || payInVelocitySpinner.isDisposed()) && statusWarningLabel != null
				&& !statusWarningLabel.isDisposed();
	}

	public boolean isLauncherRunning() {
		return isLauncherRunning;
	}

	public boolean isManualControl() {
		return this.manualControl;
	}

	public void setStatusWarningsVisibility(final boolean value) {
		// Shows or hides the status label
		if (statusWarningLabel != null && !statusWarningLabel.isDisposed()) {
			statusWarningLabel.setVisible(value);
			// Setting exclude together with visibility makes the hidden label give up its space in
			// the grid layout.
			statusWarningLabelGD.exclude = !value;
		}
		// Repacks the bottom composite
		if (warningsBottomComposite != null && !warningsBottomComposite.isDisposed()) {
			warningsBottomComposite.pack();
		}
	}

	public void setStatusWords(final String text) {
		if (statusWarningLabel != null && !statusWarningLabel.isDisposed()) {
			statusWarningLabel.setText(text);
		}
	}

	public void syncLauncherState() {
		// The flag follows the launcher's own state rather than only the calls to launch and
		// cancelLaunch.
		this.isLauncherRunning = launcher != null && launcher.isRunnable();
	}

	public void updateState() {
		if (!isCreated()) {
			return;
		}
		// Controls need a winch that is ready and PC controlled, with no profile in progress.
		final boolean status = !winch.isProfileInProgress() && winch.getReadyState() && winch.isPcControlled();

		// The launch button stays enabled during a launch because it then serves as the stop
		// button; set home likewise ignores the launcher flag.
		launchButton.setEnabled(status);
		windInButton.setEnabled(status && !isLauncherRunning);
		payOutButton.setEnabled(status && !isLauncherRunning);
		goHomeButton.setEnabled(status && !isLauncherRunning);
		setHomeButton.setEnabled(status);

		// Spinners lock while a launch runs, and the warnings are recomputed on every update.
		setEnableSpinners(status && !isLauncherRunning);
		validateSpinners();

		// Label and tooltip switch between stop and go only once a launcher exists.
		if (launcher != null) {
			launchButton.setText(isLauncherRunning ? Messages.WinchControlPage_STOP_BUTTON
					: Messages.WinchControlPage_ENABLE_BUTTON);
			launchButton.setToolTipText(isLauncherRunning ? Messages.WinchControlPage_CANCEL_BUTTON_TOOLTIP
					: Messages.WinchControlPage_GO_BUTTON_TOOLTIP);
			launchButton.pack();
		}

	}

	void cancelLaunch() {
		if (launcher != null) {
			launcher.stop();
		}
		// The flag is cleared even with no launcher; the launcher reference is kept, so
		// getDistanceRemaining still reads from it.
		this.isLauncherRunning = false;

		launchButton.setText(Messages.WinchControlPage_ENABLE_BUTTON);
		launchButton.setToolTipText(Messages.WinchControlPage_GO_BUTTON_TOOLTIP);
	}

	void goHome() {
		// Home is target 0, so the launch takes the wind-in branch whenever the position is above
		// 0 and is clamped to the wind-in maximum.
		launchTargetSpinner.setSelection(0);
		launch();
		// Go-home counts as a launch, not as manual control.
		this.manualControl = false;
	}

	void launch() {
		float speed = (float) RBRSpinner.doubleFromSelection(launchVelocitySpinner);

		// Direction comes from the parsed target text in metres. For example, position 25 and
		// target 10 winds in, so a launch speed of 3.0 is cut to the wind-in maximum when that
		// maximum is lower.
		if (winch.getPosition() > normalizeInMeters(launchTargetSpinner)) { // Wind-in
			speed = Math.min(speed, WinchPreferences.getMaxWindInSpeedInMetersPerSecond());
		} else { // Pay-out
			speed = Math.min(speed, WinchPreferences.getMaxPayOutSpeedInMetersPerSecond());
		}

		// The clamped speed is used, and the target is the selection scaled by the spinner digits.
		doLaunch((float) RBRSpinner.doubleFromSelection(launchTargetSpinner), speed);
		// Set only after the launcher thread has been started.
		this.isLauncherRunning = true;

		launchButton.setText(Messages.WinchControlPage_STOP_BUTTON);
		launchButton.setToolTipText(Messages.WinchControlPage_CANCEL_BUTTON_TOOLTIP);
		launchButton.pack();
	}

	void startManualMove(final Direction direction) {
		// Each direction has its own velocity spinner; the value reaches moveAtVelocity as text
		// and is parsed back there.
		final Spinner spinner = direction.isIn() ? payInVelocitySpinner : payOutVelocitySpinner;
		moveAtVelocity(direction, Float.toString((float) RBRSpinner.doubleFromSelection(spinner)));
		this.manualControl = true;
	}

	void stopManualMove() {
		stopMove();
		this.manualControl = false;
	}

	private void addMoveGroup(final Composite parent) {
		final Group moveGroup = RBRGroup.getFormFitting(parent, Messages.WinchControlPage_MOVE_GROUP);

		payInVelocitySpinner = RBRSpinner.getDouble(moveGroup, false, Messages.WinchControlPage_VELOCITY,
				WinchPreferences.getPayInVelocity(),
				new StoredDoublePreferenceListener("com.jalrivio.ruskin.data.winch.payInVelocity"),
				new FocusAdapter() {
					@Override
					public void focusLost(final FocusEvent e) {
						// The config is written only when focus leaves the spinner;
						// Double.parseDouble throws NumberFormatException if the text is not a
						// number, and the same holds for the other focus handlers.
						config.setPayInVelocity(Double.parseDouble(payInVelocitySpinner.getText()));
					}
				});
		windInButton = RBRButton.getPush(moveGroup, false, Messages.WinchControlPage_MOVE_WIND_IN_BUTTON,
				Messages.WinchControlPage_PAY_IN_BUTTON_TOOLTIP,
				new ManualMoveButtonListener(this, Direction.IN));
		RBRLabel.getSeparator(moveGroup);
		payOutVelocitySpinner = RBRSpinner.getDouble(moveGroup, false, Messages.WinchControlPage_VELOCITY,
				WinchPreferences.getPayOutVelocity(),
				new StoredDoublePreferenceListener("com.jalrivio.ruskin.data.winch.payOutVelocity"),
				new FocusAdapter() {
					@Override
					public void focusLost(final FocusEvent e) {
						config.setPayOutVelocity(Double.parseDouble(payOutVelocitySpinner.getText()));
					}
				});
		payOutButton = RBRButton.getPush(moveGroup, false, Messages.WinchControlPage_MOVE_PAY_OUT_BUTTON,
				Messages.WinchControlPage_PAY_OUT_BUTTON_TOOLTIP,
				new ManualMoveButtonListener(this, Direction.OUT));
	}

	private void createHomeContent(final Composite parent) {
		final Group group = RBRGroup.getFormFitting(parent, Messages.WinchControlPage_HOME_GROUP);
		final GridData gd = ((GridData) group.getLayoutData());
		gd.widthHint = 85;

		setHomeButton = RBRButton.getPush(group, false, Messages.WinchControlPage_SET_HOME,
				Messages.WinchControlPage_SET_HOME_TOOL_TIP, new ManualSetHomeButtonListener(winch, afterSetHome));
		goHomeButton = RBRButton.getPush(group, false, Messages.WinchControlPage_GO_HOME,
				Messages.WinchControlPage_GO_HOME_TOOL_TIP, new ManualGoHomeButtonListener(this));
	}

	private void createLaunchContent(final Composite parent) {
		final Group group = RBRGroup.getFormFitting(parent, Messages.WinchControlPage_LAUNCH_GROUP);

		launchTargetSpinner = RBRSpinner.getDouble(group, Messages.WinchControlPage_LAUNCH_GO_TO,
				WinchPreferences.getLaunchTarget(),
				new StoredDoublePreferenceListener("com.jalrivio.ruskin.data.winch.launchTarget"), new FocusAdapter() {
					@Override
					public void focusLost(final FocusEvent e) {
						config.setLaunchTarget(Double.parseDouble(launchTargetSpinner.getText()));
					}
				});
		launchVelocitySpinner = RBRSpinner.getDouble(group, Messages.WinchControlPage_LAUNCH_SPEED,
				WinchPreferences.getLaunchVelocity(),
				new StoredDoublePreferenceListener("com.jalrivio.ruskin.data.winch.launchVelocity"),
				new FocusAdapter() {
					@Override
					public void focusLost(final FocusEvent e) {
						config.setLaunchVelocity(Double.parseDouble(launchVelocitySpinner.getText()));
					}
				});
		launchButton = RBRButton.getPush(group, Messages.WinchControlPage_ENABLE_BUTTON,
				Messages.WinchControlPage_GO_BUTTON_TOOLTIP, new ManualLaunchListener(this));
	}

	private void createThrottlingPreferencesContent(final Composite parent) {
		// These spinners exist only in developer mode; setEnableSpinners checks the same flag
		// because the fields stay null otherwise.
		if (RuntimeOptions.isDeveloper()) {
			final Group group = RBRGroup.getFormFitting(parent, "Throttling preferences");

			toleranceSpinner = RBRSpinner.getDoubleTwoDigits(group, /* title */"Tolerance", /* precision */2,
					WinchPreferences.getTolerance() * 10, new MouseAdapter() {
						@Override
						public void mouseDown(final MouseEvent e) {
							WinchPreferences.setTolerance(Double.parseDouble(toleranceSpinner.getText()));
						}
					});

			throttleSpinner = RBRSpinner.getInteger(group, /* title */"Throttle Period",
					WinchPreferences.getThrottlePeriod(), new MouseAdapter() {
						@Override
						public void mouseDown(final MouseEvent e) {
							WinchPreferences.setThrottlePeriod(Integer.parseInt(throttleSpinner.getText()));
						}
					});

			highSpeedSliceSpinner = RBRSpinner.getInteger(group, /* title */"High Speed Slice",
					WinchPreferences.getHighSpeedSlice(), new MouseAdapter() {
						@Override
						public void mouseDown(final MouseEvent e) {
							WinchPreferences.setHighSpeedSlice(Integer.parseInt(highSpeedSliceSpinner.getText()));
						}
					});

			firstSliceSpinner = RBRSpinner.getInteger(group, /* title */"First Slice",
					WinchPreferences.getFirstSlice(), new MouseAdapter() {
						@Override
						public void mouseDown(final MouseEvent e) {
							WinchPreferences.setFirstSlice(Integer.parseInt(firstSliceSpinner.getText()));
						}
					});
			secondSliceSpinner = RBRSpinner.getInteger(group, /* title */"Second Slice",
					WinchPreferences.getSecondSlice(), new MouseAdapter() {
						@Override
						public void mouseDown(final MouseEvent e) {
							WinchPreferences.setSecondSlice(Integer.parseInt(secondSliceSpinner.getText()));
						}
					});

			// Last Slice reads and writes the third-slice preference.
			lastSliceSpinner = RBRSpinner.getInteger(group, /* title */"Last Slice", WinchPreferences.getThirdSlice(),
					new MouseAdapter() {
						@Override
						public void mouseDown(final MouseEvent e) {
							WinchPreferences.setThirdSlice(Integer.parseInt(lastSliceSpinner.getText()));
						}
					});

		}
	}

	private void doLaunch(final float target, final float velocity) {
		// Stops any jog and the earlier launcher before the new launcher is created and attached
		// to the winch.
		stopMove();
		stopCurrentLauncher();

		launcher = new Launcher(winch, velocity, target);
		winch.setLauncher(launcher);

		// With velocity 1.5 and target 20, the thread is named "Winch launch 1.5 m/s to 20.0 m".
		launcherThread = new Thread(launcher,
				String.format("Winch launch %.1f m/s to %.1f m", velocity, target));

		launcherThread.start();
	}

	private float getJogVelocity(final Direction direction, final String velocityString) {
		// Clamps to the maximum for the direction before applying the winch's direction modifier.
		// For example, 2.0 requested inward with a wind-in maximum of 1.5 gives 1.5 times the
		// modifier.
		final float unsignedVelocity = direction.isIn()
				? Math.min(Float.parseFloat(velocityString), WinchPreferences.getMaxWindInSpeedInMetersPerSecond())
				: Math.min(Float.parseFloat(velocityString), WinchPreferences.getMaxPayOutSpeedInMetersPerSecond());
		final float velocity = unsignedVelocity * winch.getDirectionModifier(direction.isOut());
		return velocity;
	}

	private void moveAtVelocity(final Direction direction, final String velocityString) {
		final float velocity = getJogVelocity(direction, velocityString);

		// A new mover and thread are created for each jog; the previous mover's loop ends once its
		// flag is cleared.
		stopMove();
		mover = new WinchMover(winch, CommandFactory.move(velocity));
		moverThread = new Thread(mover);

		moverThread.start();
	}

	private double normalizeInMeters(final Spinner spinner) {
		// Falls back to the selection in tenths when the text cannot be parsed
		try {
			return Double.parseDouble(spinner.getText());
		} catch (final Exception e) {
			// For example, a selection of 125 gives 12.5.
			return spinner.getSelection() / 10.0;
		}
	}

	private void setEnableSpinners(final boolean enabled) {
		payInVelocitySpinner.setEnabled(enabled);
		payOutVelocitySpinner.setEnabled(enabled);
		launchTargetSpinner.setEnabled(enabled);
		launchVelocitySpinner.setEnabled(enabled);

		if (RuntimeOptions.isDeveloper()) {
			toleranceSpinner.setEnabled(enabled);
			throttleSpinner.setEnabled(enabled);
			highSpeedSliceSpinner.setEnabled(enabled);
			firstSliceSpinner.setEnabled(enabled);
			secondSliceSpinner.setEnabled(enabled);
			lastSliceSpinner.setEnabled(enabled);
		}
	}

	private void stopCurrentLauncher() {
		if (launcher != null) {
			launcher.stop();
			// Detaching the launcher from the winch changes what winch.getLauncher returns; the
			// old thread is also interrupted while it is alive.
			winch.setLauncher(null);
		}

		if (launcherThread != null && launcherThread.isAlive()) {
			launcherThread.interrupt();
		}
	}

	private void stopMove() {
		// The mover is stopped but kept, and its loop exits after the current pause.
		if (mover != null) {
			mover.stop();
		}
	}

	private void validateSpinners() {
		final List<String> warnings = new ArrayList<>();

		if (normalizeInMeters(payInVelocitySpinner) > WinchPreferences.getMaxWindInSpeedInMetersPerSecond()) {
			warnings.add(String.format(Messages.WinchConfigurationTab_WIND_IN_SPEED_VALIDATION,
					WinchPreferences.getMaxWindInSpeedInMetersPerSecond()));
		}
		if (normalizeInMeters(payOutVelocitySpinner) > WinchPreferences.getMaxPayOutSpeedInMetersPerSecond()) {
			warnings.add(String.format(Messages.WinchConfigurationTab_PAY_OUT_SPEED_VALIDATION,
					WinchPreferences.getMaxPayOutSpeedInMetersPerSecond()));
		}

		// The launch speed limit depends on whether the launch winds in or pays out
		final double position = winch.getPosition();
		// Equal position and target counts as wind-in here. For example, position 30 and target 10
		// checks the launch speed against the wind-in maximum.
		if (position >= normalizeInMeters(launchTargetSpinner) && normalizeInMeters(
				launchVelocitySpinner) > WinchPreferences.getMaxWindInSpeedInMetersPerSecond()) {
			warnings.add(String.format(Messages.WinchConfigurationTab_LAUNCH_SPEED_VALIDATION,
					Messages.WinchControlPage_Winch_WIND_IN_WARNING_LABEL,
					WinchPreferences.getMaxWindInSpeedInMetersPerSecond()));

		} else if (position < normalizeInMeters(launchTargetSpinner) && normalizeInMeters(
				launchVelocitySpinner) > WinchPreferences.getMaxPayOutSpeedInMetersPerSecond()) {
			warnings.add(String.format(Messages.WinchConfigurationTab_LAUNCH_SPEED_VALIDATION,
					Messages.WinchControlPage_Winch_PAY_OUT_WARNING_LABEL,
					WinchPreferences.getMaxPayOutSpeedInMetersPerSecond()));
		}

		// A target beyond the winch's maximum pay-out cable length adds a length warning.
		if (normalizeInMeters(launchTargetSpinner) > winch.getMaxPayOutCableLength()) {
			warnings.add(String.format(Messages.WinchConfigurationTab_SPINNER_VALIDATION, "Length",
					winch.getMaxPayOutCableLength()));
		}

		// The label is shown only when some warning is non-blank.
		spinnerWarningLabel.setVisible(warnings.stream().anyMatch(s -> !s.isBlank()));
		// Warnings are joined with %n and passed through String.format, which turns each %n into
		// the platform line separator.
		spinnerWarningLabel.setText(String.format(warnings.stream()
				.filter(s -> !s.isBlank())
				.collect(Collectors.joining("%n"))));
		// Asks the parent to lay the label out again after its text and visibility change.
		spinnerWarningLabel.requestLayout();
	}
}
