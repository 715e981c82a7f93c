package com.jalrivio.ruskin.database.sqlite.usage;

/**
 * Class that extends the RuskinUsage and represents a SessionUsageEvent.
 *
 */
public class SessionRuskinUsage extends RuskinUsage {
	
	public SessionRuskinUsage() {
		this.ruskinUsageEnum = RuskinUsageEnum.SESSION;
	}
	
	/**
	 * Method for ending the session.
	 */
	public void endSession() {
		this.sessionFinish = System.currentTimeMillis();
		// Duration is in whole seconds, truncated; startSession must run first or the start is
		// still unset.
		this.duration = (this.sessionFinish - sessionStart) / 1000;
	}
	
	/**
	 * Method for starting the session.
	 */
	public void startSession() {
		this.sessionStart = System.currentTimeMillis();
	}
}
