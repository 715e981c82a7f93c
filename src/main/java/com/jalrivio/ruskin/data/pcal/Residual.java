/*
 * Immutable holder of two residual figures, dbar and percentFS, both set at construction.
 */
package com.jalrivio.ruskin.data.pcal;

public class Residual {
	private final double dbar;
	private final double percentFS;

	public Residual(double dbar, double percentFS) {
		this.dbar = dbar;
		this.percentFS = percentFS;
	}

	public double getDbar() {
		return dbar;
	}

	public double getPercentFS() {
		return percentFS;
	}
}
