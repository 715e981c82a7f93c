package com.jalrivio.ruskin.data.logger2;

/**
 * Twist activation of a logger: whether the logger has the feature and whether it is enabled.
 */
public class L2TwistActivationInformation {

	/**
	 * Fixed at construction. setIsEnabled does not check it.
	 */
	private final boolean hasTwistActivation;
	private boolean isEnabled;

	/**
	 * @param hasTwistActivation whether the logger has twist activation; it starts disabled
	 */
	public L2TwistActivationInformation(boolean hasTwistActivation) {
		this.hasTwistActivation = hasTwistActivation;
	}

	/**
	 * Copy constructor.
	 */
	public L2TwistActivationInformation(L2TwistActivationInformation other) {
		// Both fields are primitives, so the copy is independent.
		this.hasTwistActivation = other.hasTwistActivation;
		this.isEnabled = other.isEnabled;
	}

	public boolean hasTwistActivation() {
		return hasTwistActivation;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
}
