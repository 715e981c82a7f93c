package com.jalrivio.ruskin.data.logger2.calibration;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.channel.Channel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The calibration equations of logger2 datasets, by equation name ("deri_depth", "raw_..." and
 * so on). They are the equations of {@link com.jalrivio.ruskin.data.model.sample.SampleEquations},
 * evaluated for a dataset channel with a given calibration; an unknown name gives 0.
 */
public class SampleEquations {

    /** One equation context per dataset, dropped with the dataset. */
    private static final Map<RSKDataset, DatasetChartingModel> MODELS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * @param key the equation name
     * @return the equation
     */
    public static SampleEquation getEquation(String key) {
        // The equation is resolved once per getEquation call, outside the lambda, so each
        // evaluation skips the name lookup.
        final com.jalrivio.ruskin.data.model.sample.SampleEquation equation =
                com.jalrivio.ruskin.data.model.sample.SampleEquations.getEquation(key);
        return (dataset, channel, calibration, sample) -> {
            // Weak keys let a dataset's model go with the dataset. The synchronized wrapper makes
            // computeIfAbsent atomic, so concurrent callers share one model per dataset.
            DatasetChartingModel model = MODELS.computeIfAbsent(dataset, DatasetChartingModel::forEquations);
            // The dynamic correction parameters move on with every sample the dataset engineers.
            model.setDynamicCorrectionParams(dataset.getDynamicCorrectionParams());
            // A new channel on each call ensures the calibration passed in is the one evaluated.
            Channel modelChannel = Channel.createFromL2RuskinChannel(channel.getIndex(), channel, calibration);
            return equation.calculate(model, modelChannel, sample);
        };
    }

    /**
     * Depth from sea pressure. The simple equation divides by density and gravity; otherwise the
     * UNESCO (Saunders and Fofonoff) equation is used with gravity from the latitude.
     *
     * @param seaPressure   sea pressure in dbar
     * @param isSimpleDepth whether the simple equation is used
     * @param density       water density, for the simple equation
     * @param gravity       gravity, for the simple equation
     * @param latitude      latitude in degrees, for the UNESCO equation
     * @return depth in metres, NaN when the sea pressure is not finite
     */
    public static double calculateDepth(double seaPressure, boolean isSimpleDepth, double density, double gravity, double latitude) {
        if (!Double.isFinite(seaPressure)) {
            return Double.NaN;
        }
        if (isSimpleDepth) {
            // Density and gravity are not checked; a zero product gives an infinite or NaN depth.
            return seaPressure / (density * gravity);
        }
        // sin² of the latitude; 0 at the equator, so there g0 = 9.780318 + 0.000001092 * p.
        final double x0 = Math.pow(Math.sin(Math.PI * latitude / 180d), 2);
        final double g0 = 9.780318 * (1 + (0.0052788 + 0.0000236 * x0) * x0) + 0.000001092 * seaPressure;
        // The pressure polynomial in Horner form. At 1000 dbar and latitude 0, the numerator is
        // 9704.30 and g0 is 9.78141, giving about 992.12 m.
        return ((((-0.00000000000000182 * seaPressure + 0.0000000002279) * seaPressure - 0.000022512) * seaPressure + 9.72659) * seaPressure) / g0;
    }

    private SampleEquations() {
        // static-only
    }
}
