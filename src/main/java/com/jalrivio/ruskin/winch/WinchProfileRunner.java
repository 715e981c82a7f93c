package com.jalrivio.ruskin.winch;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.winch.WinchProfileEvent;
import com.jalrivio.ruskin.data.winch.Winch;

import org.apache.log4j.Logger;

/**
 * Runs a winch profile.
 */
public class WinchProfileRunner implements Runnable {

	private static final Logger LOG = Logger.getLogger(WinchProfileRunner.class);

	/**
	 * A single static EventManager is shared by every runner.
	 */
	private static final EventManager EVENT_MANAGER = new EventManager();

	/**
	 * The abort flag is only checked at the top of the run loop, so the state already in progress
	 * finishes first.
	 */
	private boolean abort; // can abort a running profile only in between states
	private boolean complete;
	private final WinchProfileConfig config;
	private WinchProfileState currentState = WinchProfileState.STORED;
	private final Winch winch;
	private int timer;
	private boolean paused;
	private boolean stopped;

	private final Launcher launcher;
	/**
	 * Counting starts at 1, and shouldRepeat compares with "<". With numberOfCycles 3 the cycle
	 * repeats after iterations 1 and 2, so it runs three passes.
	 */
	private int iterationCount = 1;
	private boolean iterationOverride = false; // overrides iteration logic
	private boolean recoverInitiated = false; // recover state has been initiated

	/**
	 * Constructs object
	 * 
	 * @param config Config to use
	 * @param winch the winch
	 */
	public WinchProfileRunner(WinchProfileConfig config, Winch winch) {
		this.config = config;
		this.winch = winch;

		launcher = new Launcher(winch);
	}

	/**
	 * Aborts currently running profile. The profile will exit after finishing the current sequence state.
	 */
	public void abort() {
		abort = true;
	}

	/**
	 * @return profile config that was used
	 */
	public WinchProfileConfig getConfig() {
		return config;
	}

	/**
	 * @return current stage of profile
	 */
	public WinchProfileState getCurrentStage() {
		return currentState;
	}

	/**
	 * @return distance remaining
	 */
	public double getDistanceRemaining() {
		return launcher.getDistanceRemaining();
	}

	/**
	 * @return current iteration count
	 */
	public int getIterationCount() {
		return iterationCount;
	}

	public int getTimer() {
		return timer;
	}

	/**
	 * @return true if running profile has completed
	 */
	public boolean isComplete() {
		return complete;
	}

	/**
	 * @return true if profile is currently in progress
	 */
	public boolean isInProgress() {
		return (!stopped && !complete);
	}

	/**
	 * @return true if running profile has been paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @return true if running profile has been stopped
	 */
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Initiates recover routine
	 */
	public void recover() {
		// The override keeps shouldRepeat false from now on. Stopping the launcher lets a blocking
		// move return so the loop can switch to recover.
		setIterationOverride();
		recoverInitiated = true;
		launcher.stop();
	}

	@Override
	public void run() {
		complete = false;
		iterationCount = 1;

		while (!abort && !complete) {
			// The pending recover replaces the current state before the switch, so the next step
			// moves to the store position and then holds.
			if (recoverInitiated) {
				currentState = WinchProfileState.RECOVER;
				recoverInitiated = false;
			}

			currentState = moveToNextState();
			
			// stop() also sets complete, so the loop ends after this pass.
			if(stopped) {
				currentState = WinchProfileState.STOPPED;
			}
			
			// Losing the connection or PC control forces STOPPED and aborts. The event below is
			// still posted before the loop ends.
			if (!winch.isConnected() || !winch.isPcControlled()) {
				LOG.warn("Winch disconnected during profile. Current stage: " + currentState);
				currentState = WinchProfileState.STOPPED;
				abort();
			}

			EVENT_MANAGER.post(new WinchProfileEvent(this, winch));
		}

		// This final event is flagged true whether the run ended by abort, stop or completion.
		EVENT_MANAGER.post(new WinchProfileEvent(this, winch, true));
	}

	/**
	 * Overrides iteration logic
	 */
	public void setIterationOverride() {
		this.iterationOverride = true;
	}

	/**
	 * Sets the profile to paused state
	 * 
	 * @param isPaused true to pause, false to resume
	 */
	public void setPaused(boolean isPaused) {
		paused = isPaused;
		launcher.setPaused(isPaused);
		EVENT_MANAGER.post(new WinchProfileEvent(this, winch));
	}

	/**
	 * Stops currently running profile at the earliest time possible (will stop at the next timer and stop moving)
	 */
	public void stop() {
		// With stopped set, hold zeroes its timer and moveToNextState returns STOPPED.
		stopped = true;
		complete = true;
		launcher.stop();
	}

	private WinchProfileState deploy(WinchProfileConfig config) {
		move(config.getDeployVelocity(), config.getSoakPosition());
		return WinchProfileState.SOAK;
	}

	private WinchProfileState download(WinchProfileConfig config) {
		hold(config.getDownloadTimeSeconds());
		if (shouldRepeat(WinchProfileRepeat.DROP_AND_HAUL)) {
			iterationCount++;
			EVENT_MANAGER.post(new WinchProfileEvent(this, winch));
			return WinchProfileState.DROP;
		} else {
			return WinchProfileState.EMERGE;
		}
	}

	private WinchProfileState drop(WinchProfileConfig config) {
		move(config.getDropVelocity(), config.getParkPosition());
		return WinchProfileState.PARK;
	}

	private WinchProfileState emerge(WinchProfileConfig config) {
		move(config.getEmergeVelocity(), config.getSteamPosition());
		return WinchProfileState.STEAM;
	}

	private WinchProfileState haul(WinchProfileConfig config) {
		move(config.getHaulVelocity(), config.getDownloadPosition());
		return WinchProfileState.DOWNLOAD;
	}

	private void hold(int seconds) {
		// The timer drops by one per second only while not paused, so pausing stretches the hold.
		// An event is posted every second, and an interrupt does not end the hold.
		timer = seconds;
		boolean interrupted = false;

		EVENT_MANAGER.post(new WinchProfileEvent(this, winch));
		while (timer > 0) {
			try {
				// sleep 1 second
				if (!stopped) {
					Thread.sleep(1000);

					if (!paused) {
						timer--;
					}

					EVENT_MANAGER.post(new WinchProfileEvent(this, winch));
				} else {
					timer = 0;
					break;
				}
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private void move(double velocity, double position) {
		EVENT_MANAGER.post(new WinchProfileEvent(this, winch));
		launcher.moveSynchronous(velocity, position);
	}

	private WinchProfileState moveToNextState() {
		if (stopped) {
			return WinchProfileState.STOPPED;
		}

		// The cycle order is STORED, DEPLOY, SOAK, DROP, PARK, HAUL, DOWNLOAD, EMERGE, STEAM,
		// RECOVER, STORE. DOWNLOAD, STEAM and STORE may loop back depending on the repeat mode.
		return switch (currentState) {
			case STORED ->
				stored(config);
			case DEPLOY ->
				deploy(config);
			case SOAK ->
				soak(config);
			case DROP ->
				drop(config);
			case PARK ->
				park(config);
			case HAUL ->
				haul(config);
			case DOWNLOAD ->
				download(config);
			case EMERGE ->
				emerge(config);
			case STEAM ->
				steam(config);
			case RECOVER ->
				recover(config);
			case STORE ->
				store(config);
			case STOPPED ->
				WinchProfileState.STOPPED;
		};
	}

	private WinchProfileState park(WinchProfileConfig config) {
		hold(config.getParkTimeSeconds());
		return WinchProfileState.HAUL;
	}

	private WinchProfileState recover(WinchProfileConfig config) {
		move(config.getRecoverVelocity(), config.getStorePosition());		
		return WinchProfileState.STORE;
	}

	private boolean shouldRepeat(WinchProfileRepeat repeat) {
		// A repeat happens only when the configured mode matches this point in the cycle,
		// iterations remain or continuous is set, and no override is active. Continuous ignores
		// numberOfCycles.
		return ((config.getProfileRepeat() == repeat) && ((iterationCount < config.getNumberOfCycles()) || config
				.isContinuous())) && !iterationOverride;
	}

	private WinchProfileState soak(WinchProfileConfig config) {
		hold(config.getSoakTimeSeconds());
		return WinchProfileState.DROP;
	}

	private WinchProfileState steam(WinchProfileConfig config) {
		hold(config.getSteamTimeSeconds());
		if (shouldRepeat(WinchProfileRepeat.DEPLOY_AND_STEAM)) {
			iterationCount++;
			EVENT_MANAGER.post(new WinchProfileEvent(this, winch));
			return WinchProfileState.DEPLOY;
		} else {
			return WinchProfileState.RECOVER;
		}
	}

	private WinchProfileState store(WinchProfileConfig config) {
		hold(config.getStoreTimeSeconds());
		if (shouldRepeat(WinchProfileRepeat.FULL)) {
			iterationCount++;
			EVENT_MANAGER.post(new WinchProfileEvent(this, winch));
			return WinchProfileState.DEPLOY;
		} else {
			// no more repeats, the profile is finished
			complete = true;
			// Setting complete here ends the run loop with the state back at STORED.
			return WinchProfileState.STORED;
		}
	}

	private WinchProfileState stored(WinchProfileConfig config) {
		// nothing to do before deploying
		return WinchProfileState.DEPLOY;
	}
}
