/*
 * One regime entry: a long period with an integer boundary and size.
 */
package com.jalrivio.ruskin.data.refactor;

public interface Regime {
	long getPeriod();
	int getBoundary();
	int getSize();
}
