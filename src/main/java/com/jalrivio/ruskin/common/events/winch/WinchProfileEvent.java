package com.jalrivio.ruskin.common.events.winch;

import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.winch.WinchProfileRunner;

/**
 * <p>
 * Event used for the profile of winch instruments.
 * </p>
 */
@Topic(topic = "com/jalrivio/ruskin/events/winch/profile")
public class WinchProfileEvent extends WinchEvent {

	/**
	 * Holds the same object as the source, kept with its concrete type so callers need no cast.
	 */
	private WinchProfileRunner runner;
	private boolean isComplete;

	/**
	 * @param source
	 *            the {@code WinchProfileRunner} that generated this event
	 * @param winch
	 *            the {@code Instrument} for which the event has been generated
	 */
	public WinchProfileEvent(WinchProfileRunner source, Winch winch) {
		// An event built this way always reports the profile as not complete.
		this(source, winch, false);
	}

	/**
	 * @param runner
	 *            the {@code WinchProfileRunner} that generated this event
	 * @param winch
	 *            the {@code Instrument} for which the event has been generated
	 * @param isComplete
	 *            indicates whether the profile is complete
	 */
	public WinchProfileEvent(WinchProfileRunner runner, Winch winch, boolean isComplete) {
		// The runner is passed as the source, so getSource and getRunner return the same object.
		super(runner, winch);
		this.runner = runner;
		this.isComplete = isComplete;
	}

	public WinchProfileRunner getRunner() {
		return runner;
	}

	public boolean isComplete() {
		return isComplete;
	}

}
