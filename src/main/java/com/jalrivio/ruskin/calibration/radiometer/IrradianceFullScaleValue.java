/*
 * Maps a channel key to a full-scale setting for PAR, quadrante PAR, radiometer and quadrante
 * radiometer channels. Each setting holds a raw full-scale value and an integer lower threshold.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

public enum IrradianceFullScaleValue {
    PAR(1.1,5000), QUADRANTE_PAR(0.1,5000), RAD(1.2,400), QUADRANTE_RAD(0.001,200);

    public static IrradianceFullScaleValue get(L2ChannelKeyEnum key) {
        // Checks the kinds in a fixed order: PAR analog or serial, then PAR quadrante, then
        // radiometer analog or serial, then radiometer quadrante.
        if (key.isParAnalogChannel() || key.isParSerialChannel()) {
            return PAR;
        }
        if (key.isParQuadranteChannel()) {
            return QUADRANTE_PAR;
        }
        if (key.isRadiometerAnalogChannel() || key.isRadiometerSerialChannel()) {
            return RAD;
        }
        if (key.isRadiometerQuadranteChannel()) {
            return QUADRANTE_RAD;
        }

        // A key of none of these kinds gives null, so callers must handle null.
        return null;
    }

	private final double raw;
	private final int lowerThreshold;

	IrradianceFullScaleValue(double raw, int lowerThreshold) {
		this.raw = raw;
		this.lowerThreshold = lowerThreshold;
	}

	public int getLowerThreshold() {
		return lowerThreshold;
	}

	public double getRaw() {
        return raw;
    }
}
