package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A temperature calibration certificate derived from stored {@link TcalCalibration} values.
 *
 * @see TemperatureCalibrationCertificate
 */
public class TcalPDFCertificate extends AbstractTcalCertificate {

    /**
     * Residual limits tried in ascending order; the first one above the measured maximum is used.
     * The order must stay ascending or a larger step would be picked before a smaller one.
     */
    private static final List<Double> THRESHOLDS = new ArrayList<>(Arrays.asList(
                0.002, 0.005, 0.05, 0.5));

    private final double[] coefficients;
    protected TcalCalibration calibration;
    protected TcalImmersion immersion;

    /**
     * Returns a non-null certificate instance for the specified calibration.
     *
     * @param calibration the calibration to use to generate the certificate
     * @return a non-null certificate
     * @throws IOException if resources to be embedded cannot be loaded correctly
     */
    public static TcalPDFCertificate getCertificate(TcalCalibration calibration) throws IOException {
        TcalPDFCertificate certificate = new TcalPDFCertificate(calibration);
        certificate.buildCertificate();
        return certificate;
    }

    /** Constructor from a stored calibration. */
    private TcalPDFCertificate(TcalCalibration calibration) {
        this.calibration = calibration;
        // Set before buildCertificate runs, because the base class reads these fields while
        // building.
        this.dataStartTime = calibration.getTstamp();
        immersion = calibration.getImmersion();
        coefficients = calibration.getCoefficients();
        // Channel index is formatted as given, so its numbering (zero or one based) is whatever
        // the immersion reports.
        instrumentInfo = String.format("Logger ID: %s    Serial No: %s    Channel No: %s",
                                       immersion.getLoggerModel(),
                                       immersion.getLoggerSerialNumber(),
                                       immersion.getChannelIndex());
    }

    /** {@inheritDoc} Returns the ID of the {@link TcalCalibration} as a {@link String}. */
    @Override
    protected String getCalibrationID() { return Integer.toString(calibration.getID()); }

    /** {@inheritDoc} Returns a {@link PdfParagraph} to display the equation information. */
    @Override
    protected PdfParagraph getCalibrationInfo() {
        // Sorts the list returned by the calibration in place, so the calibration's own marker
        // order is changed too.
        final List<TcalMarker> markers = calibration.getMarkers();
        Collections.sort(markers);
        return getCalibrationInfo(coefficients, markers);
    }

    /**
     * Override to find the maximum residual absolute value from the marker list, rounded up to the next
     * threshold when it exceeds the preferred vertical range.
     */
    @Override
    protected double calculateVerticalLimits() {
        // The preferred range is the floor: with no markers, or all residuals inside it, the
        // preference is returned unchanged.
        double limit = RBRPreferences.getTemperatureCalibrationGraphVerticalRange();

        for (final TcalMarker marker : calibration.getMarkers()) {
            limit = Math.max(limit, Math.abs(marker.getResidual()));
        }

        // Only a limit above the preference is snapped up. For example, a residual of 0.03 becomes
        // 0.05. A residual of 0.6 is above every threshold and is returned as is.
        if (limit > RBRPreferences.getTemperatureCalibrationGraphVerticalRange()) {
            for (final double limitValue : THRESHOLDS) {
                if (limit < limitValue) {
                    limit = limitValue;
                    break;
                }
            }
        }
        return limit;
    }
}
