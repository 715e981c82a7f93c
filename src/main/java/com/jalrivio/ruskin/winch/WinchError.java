/*
 * Checked exception type adding nothing beyond Exception's defaults.
 */
package com.jalrivio.ruskin.winch;

public class WinchError extends java.lang.Exception {

	private static final long serialVersionUID = 1L;

}
