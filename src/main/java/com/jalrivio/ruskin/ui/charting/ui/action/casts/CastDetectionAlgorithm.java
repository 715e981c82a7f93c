package com.jalrivio.ruskin.ui.charting.ui.action.casts;

import com.jalrivio.ruskin.data.logger2.L2EventType;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The Cast Detection Algorithm class.
 * <p>
 * Consists of methods for detecting upcasts and downcasts of profiles.
 *
 */
public class CastDetectionAlgorithm {
	/** NOTE: Used for better parameterized method call readability. **/
	private static final boolean IS_IN_DOWNCAST = true;
	private static final boolean IS_IN_UPCAST = false;
	/** NOTE: Used for better parameterized method call readability. **/
	private static final boolean IS_IN_CAST = true;
	/**
	 * The end of a cast needs a reversal of at least 5% of the pressure range seen so far, e.g.
	 * 0.05 * (100 - 20) = 4, but never less than the provider's pressure threshold.
	 */
	private static final double STEP = 0.05;

	@FunctionalInterface
	interface StateStrategy {
		void execute(final int idx, final CastDetectionDataProvider data);
	}

	private enum State {
		UNKNOWN,
		UPCAST,
		DOWNCAST,
		OUT_OF_WATER
	}

	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative; both extremes are
	 * reset by initializeState before use.
	 */
	private double pmax = Double.MIN_VALUE;
	private double pmin = Double.MAX_VALUE;
	private int nmax = 0;
	private int nmin = 0;
	private int n = 0;
	private List<AbstractMap.SimpleEntry<Integer, L2EventType>> events = new ArrayList<>();

	private final Map<State, StateStrategy> stateStrategies = new HashMap<>();
	private StateStrategy state;

	public CastDetectionAlgorithm() {
		stateStrategies.put(State.UNKNOWN, stateUnknown);
		stateStrategies.put(State.UPCAST, stateUpcast);
		stateStrategies.put(State.DOWNCAST, stateDowncast);
		stateStrategies.put(State.OUT_OF_WATER, stateOutOfWater);
	}

	/**
	 * No direction is known yet; the first reversal larger than the threshold decides whether a
	 * downcast or upcast starts.
	 */
	StateStrategy stateUnknown = (final int idx, final CastDetectionDataProvider data) -> {
		if (detectLowConductivity(idx, data, !IS_IN_CAST)) {
			return;
		}

		updatePressure(idx, data);

		detectFirstCast(idx, data);
	};

	StateStrategy stateUpcast = (final int idx, final CastDetectionDataProvider data) -> {
		if (detectLowConductivity(idx, data, IS_IN_CAST)) {
			return;
		}

		updatePressure(idx, data);

		// In an upcast pressure falls, so the cast ends once pressure rises above the running
		// minimum by more than the threshold.
		detectEndOfCast(idx, data, data.getPressure(idx) - pmin, IS_IN_UPCAST, IS_IN_CAST);
	};

	StateStrategy stateDowncast = (final int idx, final CastDetectionDataProvider data) -> {
		if (detectLowConductivity(idx, data, IS_IN_CAST)) {
			return;
		}

		updatePressure(idx, data);

		// In a downcast pressure rises, so the cast ends once pressure falls below the running
		// maximum by more than the threshold.
		detectEndOfCast(idx, data, pmax - data.getPressure(idx), IS_IN_DOWNCAST, IS_IN_CAST);
	};

	StateStrategy stateOutOfWater = (final int idx, final CastDetectionDataProvider data) -> {
		if (detectLowConductivity(idx, data, !IS_IN_CAST)) {
			return;
		}

		// Back in water, the pressure extremes restart from this sample so earlier casts do not
		// affect the range.
		initializeState(idx, data);
	};

	/**
	 * Detect upcast or downcast.
	 * @param n - The index of the current sample.
	 * @param data - The data provider for getting pressure and conductivity values.
	 * @param pressureDifference -  The difference between maximum and the succeeding minimum pressures.
	 * @param isDownCast - A boolean indicating if cast is down or up.
	 * @param isInCast - A boolean indicating if the current state is inside a cast.
	 */
	private void detectEndOfCast(final int n,
	                             final CastDetectionDataProvider data,
	                             final double pressureDifference,
	                             final boolean isDownCast,
	                             final boolean isInCast) {
		double tmp = STEP * getDeltaP();

		if (tmp < data.getPressureThreshold()) {
			tmp = data.getPressureThreshold();
		}

		if (pressureDifference > tmp) {
			int i;
			State s;
			L2EventType e;

			if (isDownCast) {
				// The event is placed at the turning point (the extreme sample), not at the sample
				// where the reversal was detected.
				i = nmax;
				s = State.UPCAST;
				e = L2EventType.PROFILES_UPCAST;
			} else {
				i = nmin;
				s = State.DOWNCAST;
				e = L2EventType.PROFILES_DOWNCAST;
			}

			state = getState(s);

			if (isInCast) {
				events.add(new AbstractMap.SimpleEntry<>(i, L2EventType.PROFILES_END));
			}

			events.add(new AbstractMap.SimpleEntry<>(i, e));

			// The opposite extreme restarts at the current sample so the next cast measures its
			// reversal from here.
			if (isDownCast) {
				nmin = n;
				pmin = data.getPressure(n);
			} else {
				nmax = n;
				pmax = data.getPressure(n);
			}
		}
	}

	/**
	 * Detect the first upcast or downcast and update state.
	 * @param n - The index of the current sample.
	 * @param data - The data provider for getting pressure and conductivity values.
	 */
	private void detectFirstCast(final int n, final CastDetectionDataProvider data) {

		// If the minimum came after the maximum, pressure has been falling, i.e. the profile was
		// heading up; the result selects which extreme marks the turn.
		final boolean isDownCast = nmax < nmin;

		// Passes the full range as the difference, so the first cast begins once the range exceeds
		// the threshold.
		detectEndOfCast(n, data, getDeltaP(), isDownCast, !IS_IN_CAST);
	}

	/**
	 * Detect low conductivity (out of water) and update state, ending the current cast if inside one.
	 * @param n - The index of the current sample.
	 * @param data - The data provider for getting pressure and conductivity values.
	 * @param isInCast - A boolean indicating if the current state is inside a cast.
	 * @return Whether the conductivity is below the threshold.
	 */
	private boolean detectLowConductivity(final int n, final CastDetectionDataProvider data, final boolean isInCast) {

		final boolean isLow = data.isConductivityBelowThreshold(n);

		if (isLow) {
			state = getState(State.OUT_OF_WATER);

			if (isInCast) {
				events.add(new AbstractMap.SimpleEntry<>(n, L2EventType.PROFILES_END));
			}
		}

		return isLow;
	}

	/**
	 * Find peaks in data provided by {@link CastDetectionDataProvider}.
	 * @param data - The data provider for getting pressure and conductivity values.
	 * @return A list of cast events keyed by sample index.
	 */
	public List<AbstractMap.SimpleEntry<Integer, L2EventType>> findPeaks(final CastDetectionDataProvider data,
	                                                                     final IProgressMonitor monitor) {

		final SubMonitor submonitor = SubMonitor.convert(monitor != null ? monitor : new NullProgressMonitor(),
		                                                 data.getLength());
		submonitor.setTaskName("Finding peaks");

		// Events and state are reset on each call, so one instance can be reused but not shared
		// between threads.
		events = new ArrayList<>();

		this.n = data.getLength();

		initializeState(1, data);

		if (monitor != null) {
			monitor.beginTask("Detecting casts", n);
		}

		// Samples are treated as 1-based, running from 1 to getLength() inclusive.
		for (int i = 1; i <= n; ++i) {
			state.execute(i, data);
			submonitor.worked(1);
		}

		// A cast still open at the last sample is closed at index n.
		if (state == getState(State.UPCAST) || state == getState(State.DOWNCAST)) {
			events.add(new AbstractMap.SimpleEntry<>(n, L2EventType.PROFILES_END));
		}

		return events;
	}

	private double getDeltaP() {
		return pmax - this.pmin;
	}

	private StateStrategy getState(final State s) {
		return stateStrategies.get(s);
	}

	private void initializeState(final int n, final CastDetectionDataProvider data) {
		state = getState(State.UNKNOWN);

		pmax = data.getPressure(n);
		pmin = data.getPressure(n);

		nmax = n;
		nmin = n;
	}

	private void updatePressure(final int n, final CastDetectionDataProvider data) {

		final double p = data.getPressure(n);

		if (pmax < p) {
			nmax = n;
			pmax = p;
		}

		if (pmin > p) {
			nmin = n;
			pmin = p;
		}
	}
}
