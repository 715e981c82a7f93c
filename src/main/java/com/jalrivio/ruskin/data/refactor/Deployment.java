/*
 * Read-only deployment configuration that combines the power, feature-flag and default-parameter
 * views through inherited interfaces. It adds sampling intervals, schedule times, threshold
 * settings, directional-dependent sampling settings and regimes.
 */
package com.jalrivio.ruskin.data.refactor;

public interface Deployment extends Power, DeploymentFeatures, DeploymentParameters {	
	enum DatasetFormat {
		RAWBIN00,
		CALBIN00
	}

	enum LoggerStatus {
		PENDING,
		LOGGING,
		GATED
	}

	/**
	 * This enum and RegimesDirection declare the same two constants but are distinct types, so a
	 * value of one cannot be assigned to the other without converting it.
	 */
	enum DirectionalDependentSamplingDirection {
		ASCENDING,
		DESCENDING
	}
	
	enum RegimesReference {
		ABSOLUTE,
		SEA_PRESSURE
	}
	
	enum RegimesDirection {
		ASCENDING,
		DESCENDING
	}
	
	enum ThresholdCondition {
		BELOW,
		ABOVE
	}
	
	DatasetFormat getDatasetFormat();
	LoggerStatus getLoggerStatus();
	long getMeasurementInterval();
	long getBurstInterval();
	long getBurstLength();
	long getThresholdInterval();
	long getLoggerDateTime();
	int getThresholdChannelIndex();
	long getSimulatedDataCyclePeriod();
	long getDirectionalDependendentSamplingFastPeriod();
	long getDirectionalDependentSamplingSlowPeriod();
	double getDirectionalDependentSamplingFastThreshold();
	double getDirectionalDependentSamplingSlowThreshold();
	DirectionalDependentSamplingDirection getDirectionDependentSamplingDirection();
	double getReferencePressureForWifiModule();
	long getScheduleStartTime();
	long getScheduleEndTime();
	long getOffsetFromUTC();
	ThresholdCondition getThresholdCondition();
	double getThresholdValue();
	/**
	 * The interface sets no rule on the order of these regimes, or on whether the array may be
	 * empty or null.
	 */
	Regime[] getRegimes();
	RegimesReference getRegimesReference();
	RegimesDirection getRegimesDirection();
}
