/*
 * Drives a winch to a target position by sending a move command every movePeriod milliseconds
 * until the target is reached or a stop condition ends the loop: disconnection, loss of PC
 * control, a limit switch in the direction of travel, a wire error, or stop(). The commanded speed
 * is first capped by the direction's maximum, then stepped down as the remaining distance shrinks.
 * A marker event is posted at launch start and on completion, and a state-changed event after
 * every launch. moveSynchronous blocks its caller; run() lets the same launch run on its own
 * thread.
 */
package com.jalrivio.ruskin.winch;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.instrument.ChartableMarkerReceivedEvent;
import com.jalrivio.ruskin.common.events.winch.WinchStateChangedEvent;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.data.winch.WinchPreferences;

import org.apache.log4j.Logger;

public class Launcher implements Runnable {

    private static final Logger LOG = Logger.getLogger(Launcher.class);
    private static final EventManager EVENT_MANAGER = new EventManager();
    /**
     * Fixed at construction, like throttlePeriod and tolerance, so reusing this instance through
     * moveSynchronous(double, double) keeps them.
     */
    private final int movePeriod;

    private final int throttlePeriod;
    /**
     * Cleared by stop(), possibly from another thread while the move loop runs; volatile so the
     * loop sees the change.
     */
    private volatile boolean runnable = true;
    private boolean targetReached;
    private double start;
    private float target;
    /**
     * Overwritten whenever throttling lowers it, so each later throttle check starts from the
     * already reduced speed.
     */
    private float velocity;
    private final Winch winch;
    private double remaining;
    private double previousPosition;
    /**
     * Sign factor from the winch for the travel direction; every move command's speed is
     * multiplied by it.
     */
    private float directionModifier;
    private boolean isDescending;
    private boolean paused;
    private boolean isHighSpeedLaunch;
    /**
     * Counts checks where a descending winch did not move while near the end of its cable; reset
     * only when a launch starts.
     */
    private int numWastedMoveCommands;
    private static final int MAX_NUM_WASTED_MOVE_COMMANDS = 4;
    private final double tolerance;
    
    public Launcher(Winch winch, double velocity, double position) {
        this.winch = winch;
        this.velocity = (float) velocity;
        this.target = (float) position;
        this.start = winch.getPosition();
        isDescending = position > start;
        // Start is rounded to centimetres before the difference is taken, e.g. start 12.346 and
        // target 10 give 12.35 - 10 = 2.35.
        this.remaining = Math.abs(Math.round(start * 100d) / 100f - target);
        tolerance = WinchPreferences.getTolerance();
        directionModifier = winch.getDirectionModifier(isDescending);
        movePeriod = winch.isSimulated() ? WinchPreferences.getSimulatedMovePeriodMillis() : WinchPreferences.getMovePeriodMillis();
        throttlePeriod = WinchPreferences.getThrottlePeriod();
        // Above 6, an extra throttle band further from the target applies.
        isHighSpeedLaunch = velocity > 6d;
    }

    public Launcher(Winch winch) {
        this(winch, 0, 0);
    }

    public double getDistanceRemaining() {
        return remaining;
    }

    public boolean isRunnable() {
        return winchIsRunnable();
    }

    public boolean isTargetReached() {
        return targetReached;
    }

    /**
     * A target at or above the current position means winding in, so the wind-in maximum applies;
     * otherwise the pay-out maximum does.
     */
    private float limitVelocity(double currentPosition, float targetPosition, float velocity) {

        if (currentPosition >= targetPosition) {
            return Math.min(WinchPreferences.getMaxWindInSpeedInMetersPerSecond(), velocity);
        }
        return Math.min(WinchPreferences.getMaxPayOutSpeedInMetersPerSecond(), velocity);
    }

    public void moveSynchronous() {
        long t0 = System.currentTimeMillis();
        numWastedMoveCommands = 0; // reset counter
        velocity = limitVelocity(winch.getPosition(), target, velocity);
        String startMessage = String.format("Launching winch %s to %.3f m at %.2f m/s. Winch is at %.3f m. PING/MOVE: %d/%d", 
                                                    isDescending ? "DOWN" : "UP", target, velocity, winch.getPosition(), WinchPreferences.getPingPeriodMillis(), movePeriod);
        double distance = Math.abs(target - winch.getPosition());

        LOG.info(startMessage);
        sendLaunchStartEvent(startMessage);
        start();
        boolean interrupted = false;
        while (winchIsRunnable()) {
            // Recorded before the command so isPayOutLimitedByWinch can tell whether the winch
            // moved during the sleep.
            previousPosition = winch.getPosition();
            sendMoveCommand();

            try {
                Thread.sleep(movePeriod);
            } catch (InterruptedException e) {
                // The interrupt flag is restored after the loop, which still ends only through
                // winchIsRunnable().
                interrupted = true;
            }

            // Limit switches are checked before the target test so a switch stop ends the loop
            // even when the target is not reached.
            checkLimitSwitches();
            targetReached = targetReached();
            // The loop also ends because winchIsRunnable requires targetReached to be false; the
            // explicit zero move is only sent to winches that support it.
            if (targetReached && winch.hasStopCommand()) {
                sendMoveZeroCommand();
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // Connection and PC control are still both true only if the loop ended for another reason,
        // so this branch treats the launch as completed.
        if (isConnected() && isPcControlled()) {
            double timeInSeconds = (System.currentTimeMillis() - t0) / 1000f;
            double travelled = Math.abs(start - winch.getPosition());
            String completed = String.format("Launch of %.3f completed in %.3f s. Winch is at %.3f m. Avg velocity %.2f m/s", distance,
                                             timeInSeconds, winch.getPosition(), travelled / timeInSeconds);
            LOG.info(completed);
            sendLaunchCompleteEvent(completed);
            
        } else {
            stop();
            LOG.warn(String.format("Launch to %.3f m aborted. Winch is at %.3f m (Winch disconnected)",
                    target, winch.getPosition()));
        }
        // Cleared in both outcomes so getDistanceRemaining reads 0 once a launch has ended.
        remaining = 0;
        EVENT_MANAGER.send(new WinchStateChangedEvent(this, winch));
    }


    /**
     * Resets the per-launch state so one instance can run successive launches; the wasted-move
     * counter is reset inside moveSynchronous().
     */
    public void moveSynchronous(double velocity, double position) {
        this.velocity = (float) velocity;
        this.target = (float) position;
        this.targetReached = false;
        this.start = winch.getPosition();
        this.isDescending = position > this.start;
        this.directionModifier = winch.getDirectionModifier(isDescending);
        this.remaining = Math.abs(Math.round(start * 100d) / 100f - target);
        this.isHighSpeedLaunch = velocity > 6d;
        moveSynchronous();
    }
    
    @Override
    public void run() {
        moveSynchronous();
    }

    public void setPaused(boolean isPaused) {
        this.paused = isPaused;
    }

    public void stop() {
        runnable = false;
    }

    public void start() {
        runnable = true;
    }

    public boolean isConnected() {
        return winch.isConnected();
    }

    public boolean isPcControlled() {
        return winch.isPcControlled();
    }

    /**
     * Bands are tested from closest to farthest, so the strongest reduction wins. With velocity 2,
     * remaining 2.5 and a first-slice distance of 3, the result is max(min(1.8, 2.5), winch
     * minimum) = 1.8. The third slice uses >= while the others use >.
     */
    float getThrottledVelocity() {
        if (velocity == 0f) {
            return 0f;
        }

        if (winch.hasSlowThrottle() && travelledDistanceForPeriod(WinchPreferences.getThirdSlice()) >= remaining) {
            return winch.getMinimumVelocity();
        }

        if (travelledDistanceForPeriod(WinchPreferences.getSecondSlice()) > remaining) {
            return getSecondThrottledVelocity();
        }

        if (travelledDistanceForPeriod(WinchPreferences.getFirstSlice()) > remaining) {
            return getInitialThrottledVelocity();
        }

        if (isHighSpeedLaunch && travelledDistanceForPeriod(WinchPreferences.getHighSpeedSlice()) > remaining) {
            return getInitialThrottledVelocity();
        }

        return velocity;
    }

    private boolean allTheWayOut() {
        return winch.getLimitSwitchLeft() && isDescending;
    }

    private boolean allTheWayIn() {
        return winch.getLimitSwitchRight() && !isDescending;
    }

    private void checkLimitSwitches() {
        if (allTheWayIn()) {
            LOG.warn(String.format("Winch right limit switch engaged. Target: %.3f. " +
                    "Current position: %.3f.", target, winch.getPosition()));
            stop();
        } else if (allTheWayOut()) {
            LOG.warn(String.format("Winch left limit switch engaged. Target: %.3f. " +
                    "Current position: %.3f.", target, winch.getPosition()));
            stop();
        }
    }

    /**
     * Distance covered at the current speed over period throttle periods, e.g. 2 * 3 * 500 / 1000
     * = 3.
     */
    private double travelledDistanceForPeriod(int period) {
        return (velocity * period * throttlePeriod) / 1000f;
    }

    /**
     * Cuts to 20% of the current speed, but never above the remaining distance nor below the winch
     * minimum.
     */
    private float getSecondThrottledVelocity() {
        return getMinimumVelocity(Math.min(velocity * 0.2, remaining));
    }

    /**
     * Cuts to 90% of the current speed; because velocity is overwritten each time, repeated hits
     * compound, e.g. 2, 1.8, 1.62.
     */
    private float getInitialThrottledVelocity() {
        return getMinimumVelocity(Math.min(velocity * 0.9, remaining));
    }

    private float getMinimumVelocity(double c) {
        return (float) Math.max(c, winch.getMinimumVelocity());
    }

    private void sendLaunchStartEvent(String message) {
        new EventManager().post(new ChartableMarkerReceivedEvent(this, "999999", 
                                                                    System.currentTimeMillis(), 1, L2EventType.WINCH_LAUNCH_START, message));
    }
    
    private void sendLaunchCompleteEvent(String message) {
        new EventManager().post(new ChartableMarkerReceivedEvent(this, "999999", 
                                                                    System.currentTimeMillis(), 1, L2EventType.WINCH_LAUNCH_COMPLETE, message));
    }

    private void sendMoveCommand() {
        // While paused, the loop keeps sleeping and checking but sends nothing, so the launch
        // stays alive.
        if (paused || !winchIsRunnable()) {
            return;
        }
        float throttledVelocity = getThrottledVelocity();

        if (velocity != throttledVelocity) {
            LOG.info(String.format("Winch throttled from %.3f to %.3f m/s at %.2f with %.2f m to go.",
                                   velocity, throttledVelocity,
                                   winch.getPosition(), remaining));

            velocity = throttledVelocity;
        }
        
        winch.sendCommand(CommandFactory.move(velocity * directionModifier));
    }

    private void sendMoveZeroCommand() {
        LOG.info(String.format("Sending winch STOP command with %.3f m to go.", remaining));
        winch.sendCommand(CommandFactory.move(0f));
    }

    /**
     * Position is rounded to centimetres as in the constructor. Reaching or passing the target in
     * the direction of travel also counts, so overshoot ends the launch.
     */
    private boolean targetReached() {
        double position = Math.round(winch.getPosition() * 100d) / 100f;
        remaining = Math.abs(position - target);

        return targetWithinTolerance() || isPayOutLimitedByWinch()
                || isDescending && position >= target
                || !isDescending && position <= target;
    }

    /**
     * Applies only when paying out. A check counts when the position is unchanged since before the
     * last command and the unspent cable, cable length minus (position + offset / 1000), is within
     * the pay-out tolerance. The fourth such check ends the launch; the checks need not be
     * consecutive.
     */
    private boolean isPayOutLimitedByWinch() {
        if (!isDescending) {
            return false;
        }
        if (previousPosition == winch.getPosition()) {
            if ((winch.getCableLength() - (winch.getPosition() + winch.getCableOffset() / 1000f))
                 <= WinchPreferences.getMaxPayoutTolerance()) {
                
                numWastedMoveCommands++;
                if (numWastedMoveCommands >= MAX_NUM_WASTED_MOVE_COMMANDS) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean targetWithinTolerance() {
        if (remaining <= tolerance) {
            LOG.info(String.format("Remaining [%.3f] within tolerance [%.3f]", remaining, tolerance));
        }
        return remaining <= tolerance;
    }

    /**
     * Every condition must hold; any one failing ends the move loop.
     */
    private boolean winchIsRunnable() {
        return isConnected() && isPcControlled() && !targetReached && runnable && !allTheWayIn() && !allTheWayOut() && !winch.getWireError();
    }



}
