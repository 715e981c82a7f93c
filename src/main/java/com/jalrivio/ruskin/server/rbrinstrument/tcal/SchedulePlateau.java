/*
 * Tracks one set point of a schedule through a state machine. It is PENDING when enabled and
 * SLEWING toward the set point. It becomes STABILIZING once the latest bath reading is within 10
 * mK, and DWELLING once the buffered bath and thermometer readings are steady. It becomes COMPLETE
 * after the dwell time runs out. updateState drives the early steps from each new sample buffer,
 * while a background DwellTimeMonitor thread counts down the dwell and makes the final transition
 * itself. stop, terminate or an interrupted timer move the plateau to TERMINATED.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SchedulePlateau {
	
	private enum State {
		
		INACTIVE,
		PENDING,
		SLEWING,
		STABILIZING,
		DWELLING,
		COMPLETE,
		TERMINATED;
	
		/**
		 * Any state other than INACTIVE counts as enabled, including COMPLETE and TERMINATED.
		 */
		public boolean isEnabled() {
			return !INACTIVE.equals(this);
		}
		
		public boolean isRunning() {
			return isSlewing() || isStabilizing() || isDwelling();
		}

		public boolean isPending() {
			return PENDING.equals(this);			
		}
		
		public boolean isSlewing() {
			return SLEWING.equals(this);
		}
		
		public boolean isComplete() {
			return COMPLETE.equals(this);
		}
		
		public boolean isDwelling() {
			return DWELLING.equals(this);
		}
		
		public boolean isStabilizing() {
			return STABILIZING.equals(this);
		}
		
		public boolean isTerminated() {
			return TERMINATED.equals(this);
		}
	}
	
	private static final Logger LOG = Logger.getLogger(SchedulePlateau.class);
	
	private static final double BATH_AVG_STABILITY_THRESHOLD = 0.01;//10mK
	private static final double BATH_STD_STABILITY_THRESHOLD = 0.001;//1mK
	
	/**
	 * Counts down dwellTime in one-second steps and pauses while held. Started by
	 * transitionToDwelling, it reads the plateau's state, dwellTime and dwellingStartTime
	 * directly.
	 */
	private class DwellTimeMonitor extends Thread {
		
		private volatile long timeRemaining;
		private volatile boolean held;
				
		private DwellTimeMonitor() {
			timeRemaining = dwellTime;
			held=false;
		}
				
		@Override
		public void run() {
			
			LOG.info("Dwell timer started - " + dwellTime );
			dwellingStartTime = System.currentTimeMillis();
			long holdStartTime = 0;
			
			try {
				while ( state.isDwelling() && (timeRemaining > 0) ) {
					Thread.sleep(1000);
					
					// While held, the countdown is frozen. On release the start time is pushed
					// forward by the held span, so 30 s held adds 30 s to dwellingStartTime and
					// those seconds do not count. Hold time is measured only at the one-second
					// wake-ups.
					if ( held ) {
						if ( holdStartTime == 0 ) {
							holdStartTime = System.currentTimeMillis();
						}
						continue;						
					} else if ( holdStartTime != 0 ) {
						dwellingStartTime += ( System.currentTimeMillis() - holdStartTime );
						holdStartTime = 0;
					}
					
					// For example, dwellTime 600000 ms with 599500 ms elapsed leaves 500 ms. The
					// max keeps the result from going negative.
					timeRemaining = Math.max( 0, dwellTime - ( System.currentTimeMillis() - dwellingStartTime ) );
				}
				
				// The loop also ends if the state leaves DWELLING. transitionState completes the
				// plateau only if it is still dwelling with no time left.
				dwellingEndTime = System.currentTimeMillis();				
				transitionState();						
			} catch ( InterruptedException e ) {
				LOG.error( e.getMessage(), e );		
				transitionToTerminated();
			}
			
			
			LOG.error("----- Timer Thread stopped ------");
		}
		
		public long getTimeRemaining() {
			return timeRemaining;
		}
		
		public void setHeld(boolean held) {
			this.held = held;
		}
	}
		
	private double setPoint = Double.NaN;//Bath temperature setpoint

	private long dwellTime = 0L;//Milliseconds
	private State state = State.INACTIVE;
	
	private long dwellingStartTime = 0L;
	private long dwellingEndTime = 0L;
	
	private int minimumSampleSize = 0;//Determined by schedule
	private boolean isBathStable = false;
	private boolean isBathAtSetPoint = false;
	private boolean isSPRTStable = false;
	
	private DwellTimeMonitor dwellTimeMonitor;
	
	
	public boolean isEnabled() {
		return state.isEnabled();
	}
	
	public void setEnabled(boolean isEnabled) {
		state = isEnabled ? State.PENDING : State.INACTIVE; 
	}
	
	/**
	 * Clears all stability flags so readings from an earlier activation cannot carry over, then
	 * goes straight to SLEWING.
	 */
	public void activate() {
		isBathStable = false;
		isSPRTStable = false;
		isBathAtSetPoint = false;
		state = State.SLEWING;
	}
	
	public void terminate() {
		state = State.TERMINATED;
	}
	
	public double getSetPoint() {
		return setPoint;
	}
	
	public boolean isRunning() {
		return state.isRunning();	
	}
	
	public boolean isComplete() {
		return state.isComplete();
	}
	
	public void setSetPoint(double setPoint) {
		
		if ( isRunning() ) {
			throw new UnsupportedOperationException("Plateaud cannot be modified while active");
		}
		
		this.setPoint = setPoint;
	}
	
	public long getDwellTime() {
		return dwellTime;
	}
	
	public void setDwellTime(long dwellTime) {
		this.dwellTime = dwellTime;
	}
	
	public State getCurrentStatus() {
		return state;
	}
	
	public String getCurrentStatusString() {
		return state.toString();
	}
	
	public void setCurrentStatus(State currentStatus) {
		this.state = currentStatus;
	}
	
	public long getDwellingStartTime() {
		return dwellingStartTime;
	}
	
	public long getDwellingEndTime() {
		return dwellingEndTime;
	}
	
	public void setDwellingEndTime(long dwellingEndTime) {
		this.dwellingEndTime = dwellingEndTime;
	}
	
	public boolean isStable() {
		return state.isDwelling();
	}

	/**
	 * The set-point check uses only the newest sample. For example, with set point 12.0, a bath
	 * reading of 12.008 is within 0.01 but 12.02 is not. Stability is recomputed only when the
	 * bath is at set point with at least minimumSampleSize samples; otherwise the flags keep their
	 * previous values.
	 */
	public void updateState(FixedLengthFIFO<ReferenceSample> samples) {
				
		isBathAtSetPoint = ( Math.abs( (samples.getLast().getBathTemperature() - setPoint) ) <= BATH_AVG_STABILITY_THRESHOLD );
		
		if ( isBathAtSetPoint && (samples.size() >= minimumSampleSize) ) {//We have enough samples to determine stability and we are at set point			
			
			List<Double> bathTemps = new ArrayList<>();
			List<Double> thermometerTemps = new ArrayList<>();
			
			for ( ReferenceSample sample : samples ) {
				bathTemps.add( sample.getBathTemperature() );
				thermometerTemps.add( sample.getThermometerTemperature() );
			}
						
			Statistics bathStats = new Statistics(bathTemps);
			Statistics thermometerStats = new Statistics(thermometerTemps);
			
			// The bath is stable when its mean is within 10 mK of the set point and its standard
			// deviation is at most 1 mK. The thermometer needs a deviation within 1 mK, and counts
			// as stable only when the bath is stable.
			isBathStable = ( (Math.abs(bathStats.getMean() - setPoint) <= BATH_AVG_STABILITY_THRESHOLD) && (bathStats.getStandardDeviation() <= BATH_STD_STABILITY_THRESHOLD) );
			
			isSPRTStable = ( (isBathStable) && ( thermometerStats.getStandardDeviation() <= BATH_STD_STABILITY_THRESHOLD) );
		} 		
		
		transitionState();
				
		if ( state.isPending() ) {        
			 transitionToSlewing();
		}
		
		if ( state.isSlewing() && isBathAtSetPoint ) { 
			transitionToStabalizing();
		} 
		
		if ( state.isStabilizing() && isBathStable && isSPRTStable ) {        
			transitionToDwelling();
		}
		
		LOG.debug( state );
	}

	/**
	 * The checks run in order, so one call can move several steps at once. For example, a PENDING
	 * plateau goes through SLEWING to STABILIZING when the bath is already at set point.
	 */
	private void transitionState() {
		
		if ( state.isPending() ) {        
			 transitionToSlewing();
		}
		
		if ( state.isSlewing() && isBathAtSetPoint ) { 
			transitionToStabalizing();
		} 
		
		if ( state.isStabilizing() && isBathStable && isSPRTStable ) {        
			transitionToDwelling();
		}
		
		// Right after dwelling starts, the timer reports the full dwellTime, so this completes at
		// once only when dwellTime is zero or less.
		if ( state.isDwelling() && getDwellTimeRemaining() <= 0 ) {//Only transition to complete if you are dwelling...
			transitionToComplete();
		}
	}
		
	private void startTimer() {
		dwellTimeMonitor = new DwellTimeMonitor();
		dwellTimeMonitor.start();
	}
	
	public void setMinimumSampleSize(int samplesize) {
		minimumSampleSize = samplesize;
	}
		
	/**
	 * Returns 0 outside DWELLING, which getDwellTimeRemainingString shows as "--".
	 */
	public long getDwellTimeRemaining() {
		
		if ( state.isDwelling() && (dwellTimeMonitor != null) ) {
			return dwellTimeMonitor.getTimeRemaining();
		}

		return 0L;
	}
	
	public String getDwellTimeRemainingString() {
		
		if ( getDwellTimeRemaining() <= 0 ) {
			return "--";
		}
		
		return TimeUtils.formatDuration(getDwellTimeRemaining());
	}
	
	public void stop() {
		state = State.TERMINATED;
	}
	
	private void transitionToComplete() {
		state = State.COMPLETE;
	}
	
	private void transitionToTerminated() {
		state = State.TERMINATED;
	}
	
	private void transitionToSlewing() {
		state = State.SLEWING;
	}
	
	private void transitionToStabalizing() {
		state = State.STABILIZING;
	}
	
	private void transitionToDwelling() {
		state = State.DWELLING;
		startTimer();
	}
	
	/**
	 * hold and resume act only while dwelling with a timer; in any other state they do nothing.
	 */
	public void hold() {
		if ( state.isDwelling() && (dwellTimeMonitor != null) ) {
			dwellTimeMonitor.setHeld(true);
		}
	}
	
	public void resume() {
		if ( state.isDwelling() && (dwellTimeMonitor != null) ) {
			dwellTimeMonitor.setHeld(false);
		}
	}
}
