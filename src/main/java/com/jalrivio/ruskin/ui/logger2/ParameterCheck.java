/*
 * Outcome of a parameter check, where only OKAY and WARNING count as valid.
 */
package com.jalrivio.ruskin.ui.logger2;

public enum ParameterCheck {
	ERROR, FORBIDDEN, WARNING, OKAY, UNKNOWN;

	public boolean isValid() {
		if (equals(ParameterCheck.OKAY) || equals(ParameterCheck.WARNING)) {
			return true;
		}
		return false;
	}
}
