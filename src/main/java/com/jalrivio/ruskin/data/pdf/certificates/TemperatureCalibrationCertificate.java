package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationDataPoint;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;

import java.io.IOException;
import java.util.List;

/**
 * Temperature calibration certificate that includes instrument information & model, calibration information, calibration
 * data markers and the coefficients for the temperature calibration equation.
 *
 */
public class TemperatureCalibrationCertificate extends AbstractTcalCertificate {

    /**
     * The list is kept by reference and not copied, so later changes by the caller show up in a
     * certificate built afterwards.
     */
    private final List<? extends CalibrationDataPoint> calibrationData;
    private final double[] coefficients;

    /**
     * Returns a non-null certificate instance for the specified data.
     *
     * @param instrumentInfo instrument information to add to the certificate
     * @param instrumentModel the sensor model
     * @param dataStartTime the start date of the cal
     * @param calibrationData a list of markers
     * @param coefficients calculated coefficients
     * @return a non-null certificate
     * @throws IOException if resources to be embedded cannot be loaded correctly
     */
    public static TemperatureCalibrationCertificate getCertificate(final String instrumentInfo, final String instrumentModel, final long dataStartTime, final List<? extends CalibrationDataPoint> calibrationData,
                                    final double[] coefficients) throws IOException {
        TemperatureCalibrationCertificate certificate = new TemperatureCalibrationCertificate(instrumentInfo, instrumentModel, dataStartTime, calibrationData, coefficients);
        certificate.buildCertificate();
        return certificate;
    }

    /** Clone the coefficient array for future generation from different threads without fear of corruption of the running calibration. */
    private TemperatureCalibrationCertificate(final String instrumentInfo, final String instrumentModel, final long dataStartTime, final List<? extends CalibrationDataPoint> calibrationData, final double[] coefficients) {
        this.calibrationData = calibrationData;
        this.instrumentInfo  = instrumentInfo;
        this.dataStartTime   = dataStartTime;
        this.instrumentModel = instrumentModel;
        // Cloned so later changes to the caller's array cannot alter this certificate. A null
        // array throws here.
        this.coefficients    = coefficients.clone();
    }

    /**
     * No stored calibration backs this certificate, so there is no ID to show.
     */
    @Override
    protected String getCalibrationID() { return null; }

    /** {@inheritDoc} Returns a {@link PdfParagraph} to display the equation information. */
    @Override
    protected PdfParagraph getCalibrationInfo() {
        return getCalibrationInfo(coefficients, calibrationData);
    }

    /**
     * Returns null rather than a name, so whatever uses this must cope with null.
     */
    @Override
    protected String getFileName() {
        return null;
    }

    @Override
    protected PdfParagraph getInstrumentInfo() {
        return new PdfParagraph(getInstrumentInfoString(), HELVETICA_12_BOLD, 1, 20);
    }

    /** Override to find the maximum residual from the calibration data, but no less than the temperature tolerance. */
    @Override
    protected double calculateVerticalLimits() {
        // Starts at zero and compares signed residuals, so only positive residuals can raise the
        // limit. Negative errors larger than the tolerance are not widened for.
        double limit = 0;
        double tolerance = RuntimeOptions.getTemperatureTolerance();
        for (CalibrationDataPoint entry : calibrationData) {
            limit = Math.max(limit, entry.getCalibrationResidual());
        }
        // The tolerance is the floor. For example, residuals of at most 0.001 with a tolerance of
        // 0.002 give 0.002.
        return Math.max(limit, tolerance);
    }
}
