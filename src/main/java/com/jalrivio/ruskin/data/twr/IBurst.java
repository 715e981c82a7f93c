/*
 * Read-only view of a burst's summary wave statistics, mean depth and time, implemented by Burst.
 */
package com.jalrivio.ruskin.data.twr;

public interface IBurst {

	double getAvgHeight();

	double getAvgPeriod();

	double getEnergy();

	double getMaxHeight();

	double getMaxPeriod();
	
	double getMeanDepth();

	double getSigHeight();

	double getSigPeriod();

	double getTenthHeight();

	double getTenthPeriod();

	long getTime();
}
