/*
 * Packs a channel's status into an int of five single-bit flags and converts between those bits
 * and the words "hidden"/"visible" and "on"/"off". The readers test one bit with a mask, and each
 * setter returns a new int with one bit set or cleared, leaving the other bits as they were, so
 * callers must store the result. Only the concealed and user-off bits have a string form.
 */
package com.jalrivio.ruskin.data.logger2;

public class ChannelStatus {

	/*
	 * Flags
	 */
	private static final int CONCEALED  = 0b00001;  // Hidden
	/**
	 * Each flag is a distinct bit, so any mix fits in the low five bits; for example, hidden and
	 * off together is 0b10001 = 17.
	 */
	private static final int IGNORED    = 0b00010;
	private static final int TRANSIENT  = 0b00100;
	private static final int QUIET      = 0b01000;
	private static final int USEROFF    = 0b10000;	// Off (disabled by user)
	
	public static String[] getFactoryVisibilityOptions() {
		return new String[] {"visible", "hidden"}; 
	}
	
	public static boolean isConcealed(int statusBits) {
		return ((statusBits & CONCEALED) == CONCEALED ? true : false);
	}

	public static boolean isDisabled(int statusBits) {
		return ((statusBits & USEROFF) == USEROFF ? true : false);
	}

	public static boolean isIgnored(int statusBits) {
		return ((statusBits & IGNORED) == IGNORED ? true : false);
	}
	
	public static boolean isQuiet(int statusBits) {
		return ((statusBits & QUIET) == QUIET ? true : false);
	}

	public static boolean isTransient(int statusBits) {
		return ((statusBits & TRANSIENT) == TRANSIENT ? true : false);
	}

	public static boolean isVisible(String visbile) {
		return ("visible".equalsIgnoreCase(visbile));
	}
	
	public static boolean isVisible(int statusBits) {
		return (isConcealed(statusBits) ? false : true);
	}
	
	public static String getUserLoggerStatusString(int statusBits) {
		return (isDisabled(statusBits) ? "off" : "on");
	}
	
	public static String getFactoryLoggerStatusString(int statusBits) {
		return (isConcealed(statusBits) ? "hidden" : "visible");
	}
	
	/**
	 * Visibility and on/off are checked separately, case-insensitively, so 17 matches both
	 * "hidden" and "off", while 0 matches "visible" and "on"; an unknown or null string gives
	 * false.
	 */
	public static boolean doBitsMatchString(int statusBits, String status) {
		if ( 
				(("hidden".equalsIgnoreCase(status)  && isConcealed(statusBits)) ||
				("visible".equalsIgnoreCase(status)  && !isConcealed(statusBits)) ||
				("off".equalsIgnoreCase(status)  && isDisabled(statusBits)) ||
				("on".equalsIgnoreCase(status)  && !isDisabled(statusBits)))
			) {
			return true;
		}
		else {
			return false;
		}
		
	}
	/**
	 * Yields at most one flag: "hidden" gives 1, "off" gives 16, and anything else, including
	 * "visible", "on" or null, gives 0.
	 */
	public static int getStatusFromString(String statusMessage) {
		int state = 0;
		if ("hidden".equalsIgnoreCase(statusMessage)) {
			state += CONCEALED;
		}
		else if ("off".equalsIgnoreCase(statusMessage)) {
			state += USEROFF;
		}
		return state;
	}
	
	
	private ChannelStatus() {
		
	}
	
	/**
	 * Setting uses OR and clearing uses AND with the complement, so repeating a call with the same
	 * argument changes nothing.
	 */
	public static int setTransient(boolean isTransient, int statusBits) {
		
		if (isTransient) {
			return statusBits | TRANSIENT;
		}
		else {
			return statusBits & ~TRANSIENT;
		}
	}
	
	public static int setIgnored(boolean isIgnored, int statusBits) {
		
		if (isIgnored) {
			return statusBits | IGNORED;
		}
		else {
			return statusBits & ~IGNORED; 
		}
	}
	
	public static int setQuiet(boolean isQuiet, int statusBits) {
		
		if (isQuiet) {
			return statusBits | QUIET;
		}
		else {
			return statusBits & ~QUIET;
		}
	}
	
	public static int setConcealed(boolean isConcealed, int statusBits) {
		
		if (isConcealed) {
			return statusBits | CONCEALED;
		}
		else {
			return statusBits & ~CONCEALED;
		}
	}
	
	public static int setDisabled(boolean isDisabled, int statusBits) {
		
		if (isDisabled) {
			return statusBits | USEROFF;
		}
		else {
			return statusBits & ~USEROFF;
		}
	}
	
	public static boolean isEnabled(String enabled) {
		return ("on".equalsIgnoreCase(enabled));
	}

}
