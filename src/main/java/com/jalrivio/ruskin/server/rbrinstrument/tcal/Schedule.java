/*
 * Runs a calibration sequence of temperature plateaus one at a time, moving through the states
 * INACTIVE, RUNNING and COMPLETE. Each ReferenceSample passed to addSample goes into a rolling
 * buffer of the last 100, which the active plateau uses to update its own state. A caller checks
 * isCurrentPlateauComplete and then calls advance. advance moves to the next enabled plateau,
 * wraps to the first with a higher iteration count when repeating, or finishes the schedule.
 * Plateau indices are 1-based throughout.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.util.ArrayList;
import java.util.List;

public class Schedule {
	
	private enum State {
		
		INACTIVE,
		RUNNING,
		COMPLETE;
	
		public boolean isRunning() {
			return RUNNING.equals(this);
		}

		public boolean isComplete() {
			return COMPLETE.equals(this);
		}
	}
	
	/**
	 * Fifteen plateaus are built from these. With eight enabled by default, the run covers -5, 0,
	 * 6, 12, 18, 24, 30 and 35, and the remaining 35 entries start disabled.
	 */
	private static final double[] DEFAULT_PLATEAU_SET_POINTS = { -5.0, 0.0, 6.0, 12.0, 18.0, 24.0, 30.0, 35.0, 35.0, 35.0, 35.0, 35.0, 35.0, 35.0, 35.0 };
	private static final long DEFAULT_PLATEAU_DWELL_TIME = RBRPreferences.getTemperatureCalibrationSettlingTime();
	private static final int DEFALT_PLATEAUS_TO_ENABLE = 8;
	
	private static final int sampleSize = 100;
	/**
	 * Holds the most recent 100 samples. isPlateauStable reports false until the buffer is full,
	 * and each plateau's minimum sample size is set to the same 100.
	 */
	private FixedLengthFIFO<ReferenceSample> samples = new FixedLengthFIFO<>( sampleSize );
	
	private double restTemperature = -5.3;
	private boolean repeateSchedule = false;
	private int loopIteration = 1;
	
	private List<SchedulePlateau> plateaus = new ArrayList<>();							//Each step / plateau of the validation schedule
	/**
	 * 1-based; getPlateau subtracts one to reach the list.
	 */
	private int currentPlateauIndex = 1;
	
	private State state = State.INACTIVE;
	
	public Schedule() {
		initialize();
	}
	
	private void initialize() {	
		
		for ( double setPoint : DEFAULT_PLATEAU_SET_POINTS ) {
			
			SchedulePlateau plateau = new SchedulePlateau();
			plateau.setSetPoint(setPoint);
			plateau.setDwellTime(DEFAULT_PLATEAU_DWELL_TIME);
			
			// A plateau is enabled only while fewer than eight were added before it, so the first
			// eight are enabled.
			plateau.setEnabled( plateaus.size() < DEFALT_PLATEAUS_TO_ENABLE );
			plateau.setMinimumSampleSize( sampleSize );
			
			plateaus.add(plateau);
		}
	}
	public boolean isActive() {
		return state.isRunning();
	}
	
	public boolean isComplete() {
		return state.isComplete();
	}
	
	/**
	 * The active plateau is stopped and then also terminated. Samples are cleared so a later run
	 * begins with an empty buffer.
	 */
	public void terminate() {
		
		getActivePlateau().stop();
		transitionToInactive();
		samples.clear();
		state = State.INACTIVE;
	}
	
	public void start() {
		
		if ( isRunning() ) {
			throw new UnsupportedOperationException("Schedule is already active");
		}
					
		// Scans from plateau 1 for the first enabled one. For example, with plateaus 1 and 2
		// disabled, the run starts on plateau 3.
		currentPlateauIndex = 1;
		
		while ( (currentPlateauIndex <= plateaus.size()) && !isPlateauEnabled(currentPlateauIndex)) {			
			++currentPlateauIndex;
		}
		
		if ( currentPlateauIndex > plateaus.size() ) {//No enabled plateau could be found
			throw new IllegalArgumentException("Cannot start schedule! There are no enabled plateaux");
		}
				
		transitionToRunning();
	}
	
	public double getRestTemperature() {
		return restTemperature;
	}
	
	public void setRestTemperature(double restTemperature) {
		
		if ( isRunning() ) {
			throw new UnsupportedOperationException("Schedule cannot be modified while active");
		}
		
		this.restTemperature = restTemperature;
	}
	
	public boolean isLoopEnabled() {
		return repeateSchedule;
	}
	
	public void setScheduleRepeat(boolean repeateSchedule) {
		
		if ( isRunning() ) {
			throw new UnsupportedOperationException("Schedule cannot be modified while active");
		}
		
		this.repeateSchedule = repeateSchedule;
	}
	
	public boolean isScheduleRepeatEnabled() {
		return repeateSchedule;
	}
	
	public ReferenceSample getCurrentSample() {
		return samples.getLast();
	}
	
	public int getIteration() {
		return loopIteration;
	}
		
	public SchedulePlateau getActivePlateau() {
		return getPlateau(currentPlateauIndex);
	}
	
	public boolean isPlateauStable() { 
		
		if ( !samples.isFull() ) {
			return false;
		}
		
		return getActivePlateau().isStable();
	}
	
	/**
	 * Samples are buffered even when the schedule is not running, but only a running schedule
	 * forwards the buffer to the active plateau.
	 */
	public void addSample(ReferenceSample sample) {
		
		samples.offer(sample);
				
		if ( isRunning() ) {
			getActivePlateau().updateState(samples);
		}
	}
	
	public boolean isCurrentPlateauComplete() {
		return getActivePlateau().isComplete();
	}
		
	private boolean isPlateauEnabled(int index) {
		return getPlateau(index).isEnabled();
	}
	
	/**
	 * Example with five plateaus, where 2 and 4 are enabled, the current one is 4 and repeat is
	 * on. The scan passes 5 and runs past the end, wraps to 1, increments the iteration, and the
	 * second scan stops at 2. Without repeat the schedule just becomes COMPLETE and the current
	 * plateau is left as it is.
	 */
	public void advance() {
		
		int nextPlateau = currentPlateauIndex;
		
		while ( (++nextPlateau <= plateaus.size()) && (!isPlateauEnabled(nextPlateau)) );
		
		if ( (nextPlateau > plateaus.size()) ) {
			
			if ( !repeateSchedule ) {
				transitionToComplete();
				return;
			}
			
			nextPlateau = 1;
			++loopIteration;
		}
		
		while ( (nextPlateau <= plateaus.size()) && (!isPlateauEnabled(nextPlateau)) ) {
			nextPlateau++;
		}
		
		// Clearing drops readings from the previous set point, so the new plateau's statistics use
		// only its own samples.
		samples.clear();
		activatePlateau(nextPlateau);
	}
	
	private void activatePlateau(int index) {
				
		if ( getActivePlateau().isRunning() ) {
			getActivePlateau().terminate();//terminate the current plateau
		}
		
		currentPlateauIndex = index;
		getActivePlateau().activate();
	}
	
	public int getNumberOfEnabledPlateaus() {
		
		int index = 0;
		for(SchedulePlateau plateau : plateaus ) {
			
			if ( plateau.isEnabled() ) {
				index++;
			}
		}
		
		return index;
	}
	
	private void transitionToComplete() {
		state = State.COMPLETE;
	}
	
	private void transitionToInactive() {
		state = State.INACTIVE;
		getActivePlateau().terminate();	
	}
	
	private void transitionToRunning() {
		state = State.RUNNING;
		loopIteration=1;
		getActivePlateau().activate();
	}
	
	/**
	 * Enables the first numberOfPlateaus in list order and disables the rest. For example, 3
	 * enables plateaus 1 to 3, while 0 disables all, so start would then throw.
	 */
	public void enablePlateaus(int numberOfPlateaus) {
		
		if ( isRunning() ) {
			throw new UnsupportedOperationException("Schedule cannot be modified while active");
		}
		
		for(SchedulePlateau plateau : plateaus) {
			
			int index = plateaus.indexOf(plateau);
			plateau.setEnabled(index < numberOfPlateaus );
		}
	}
	
	public long getPlateauTimeRemaing() {		
		return getActivePlateau().getDwellTimeRemaining();
	}
	
	public SchedulePlateau getPlateau(int index) {
		return plateaus.get(index - 1);
	}
	
	public List<SchedulePlateau> getAllPlateaus() {
		return plateaus;
	}
	
	public double getCurrentSetPoint() {
		return getActivePlateau().getSetPoint();
	}
	
	public String getStatusString() {
		return state.toString();
	}
	
	public boolean isRunning() {
		return state.isRunning();
	}
	
	public void hold() {
		getActivePlateau().hold();
	}
	
	public void resume() {
		getActivePlateau().resume();
	}
}
