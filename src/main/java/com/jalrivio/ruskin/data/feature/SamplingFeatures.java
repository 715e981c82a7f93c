/*
 * Routes a sampling feature to one of three implementer hooks and decides whether the
 * direction-dependent feature must be dropped.
 */
package com.jalrivio.ruskin.data.feature;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;

public interface SamplingFeatures {

	/**
	 * Tide is tested before wave, and wave before fast, so the first match wins. Only the fast
	 * branch keeps the direction-dependent feature, and any unmatched feature is replaced by NONE2
	 * as the fast feature.
	 */
	public default void addFeature(final SamplingFeature feature) {

		if (feature.isTide()) {

			addTideFeature(feature);
			removeDirectionDependentSamplingFeature();

		} else if (feature.isWave()) {

			addWaveFeature(feature);
			removeDirectionDependentSamplingFeature();

		} else if (feature.isFast()) {

			addFastFeature(feature);

		} else {

			addFastFeature(SamplingFeature.NONE2);
			removeDirectionDependentSamplingFeature();
		}
	}

	public default void addFeature(final String featureString) {
		addFeature(SamplingFeature.get(featureString));
	}

	public void removeDirectionDependentSamplingFeature();

	public void addTideFeature(SamplingFeature feature);

	public void addWaveFeature(SamplingFeature feature);

	public void addFastFeature(SamplingFeature feature);

}
