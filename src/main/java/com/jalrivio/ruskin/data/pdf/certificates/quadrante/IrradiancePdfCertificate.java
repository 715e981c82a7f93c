/*
 * Builds the shared body of PAR and radiometer calibration certificates from one
 * IrradianceCalibrationData object kept for the certificate's life. The inherited certificate
 * framework calls the overridden hooks: getInstrumentInfo assembles the instrument header and the
 * reference-standard table, getCalibrationInfo wraps createResultsTable, and getPlots draws
 * temperature residuals. Subclasses supply units, table headings, equations and the title. The
 * results table is filled in a fixed order: temperature-correction rows, coefficients, a break,
 * optical-power rows, then the immersion note.
 */
package com.jalrivio.ruskin.data.pdf.certificates.quadrante;

import com.jalrivio.ruskin.calibration.radiometer.CalibrationPoint;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.PortraitPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsWithIdTable;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ResultsTable;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Optional;

/**
 * Baseclass for PAR sensors and radiometers that provide most of the certificate contents on a one-size-fits-all basis.
 * <p>
 * The <i>wavelength</i> of the instruments is for radiometers is optional. Therefore a {@literal null} value should be
 * handled gracefully.
 * <p>
 * Note: Derived classes must invoke {@link PdfCertificate#buildCertificate()} in order to build a certificate!
 */
public abstract class IrradiancePdfCertificate extends PortraitPdfCertificate {
    // Strings to display in the PDF headers and tables of the certificate:
    private static final String CORE_DATA_TABLE_TITLE = "Optical Power Calibration";
    private static final String TEMP_CORRECTION_TABLE_TITLE = "Dark Offset Temperature Calibration";
    /**
     * In addStaticImmersionCoefficient the %s is replaced by the third core coefficient; the 1.000
     * in the text is fixed and does not come from the data.
     */
    private static final String IMMERSION_COEFFICIENT_LABEL = "Instrument is calibrated in air, " +
            "and measurement results reported herein are calculated " +
            "utilizing a static immersion coefficient (C2) value of 1.000. " +
            "Post-calibration, the instrument is configured with a C2 " +
            "value of %s for use in water.";
    /**
     * Used twice in the instrument header: 0.02 prints as "± 2.0% of reading", and multiplied by
     * the nominal range gives the absolute figure, e.g. a range of 2500 yields 50.000 in channel
     * units.
     */
    private static final double NOMINAL_ACCURACY_TOLERANCE = 0.02; // Fraction to apply to the measured value.

    /**
     * Every hook and helper reads this through getData(); it is held by reference, not copied.
     */
    private final IrradianceCalibrationData data;

    /**
     * Baseclass for the PAR and Irradiance PDF certificates. Constructs the majority of the two certificates using the
     * provided parameter class.
     *
     * @param data
     *         object containing relevant properties for building a calibration certificate.
     */
    protected IrradiancePdfCertificate( final IrradianceCalibrationData data ) {
        this.data = data;
    }

    @Override
    protected String getCalibrationID() {
        return getData().getCalibrationId();
    }

    @Override
    protected PdfParagraph getCalibrationInfo() throws IOException {
        PdfParagraph paragraph = new PdfParagraph( HELVETICA_8_NORMAL );

        // A one-column outer table holds the whole results table at 90% width; the
        // ParPdfCertificate override repeats these steps with larger spacing after.
        PdfTable table = new PdfTable( 1 );
        table.setWidthPercentage( 90 );
        table.setHorizontalAlignment( 1 );
        table.addCell( createResultsTable() );
        paragraph.add( table );
        paragraph.setSpacingAfter( 20f );

        return paragraph;
    }

    /**
     * The set of column headings to use for core calibration data table.
     */
    protected abstract String[] getCoreDataTableHeaders();

    /**
     * Subclasses read calibration values through this accessor, e.g. the radiometer's equation
     * type.
     */
    protected IrradianceCalibrationData getData() {
        return data;
    }

    @Override
    protected String getFileName() {
        return getData().getFilename();
    }

    @Override
    protected PdfContent getInstrumentInfo() {
        PdfParagraph paragraph = new PdfParagraph();
        // The instrument text is added before the reference-standard table, which gives their
        // order in the paragraph.
        addLoggerInformation( paragraph );
        addReferenceStandardEquipmentInformation( paragraph );
        return paragraph;
    }

    @Override
    protected String getInstrumentInfoString() {
        IrradianceCalibrationData data = getData();
        StringBuilder builder = new StringBuilder();
        // With every optional field set the text has four lines: name and s/n, the sensor line,
        // "Channel ID: 2    Wavelength: 490"-style channel line, then the accuracy line; without a
        // sensor serial or wavelength those parts are left out.
        builder.append( data.getInstrumentName() ).append( "    " );
        builder.append( "s/n:" ).append( data.getInstrumentSerialId() ).append( "    " );
        builder.append( System.lineSeparator() );
        // The sensor line is written only when a sensor serial is set; the sensor name is not
        // checked here.
        Optional.ofNullable( data.getSensorSerial() ).ifPresent( ( sensorSerial ) -> {
            builder.append( "Sensor: " ).append( data.getSensor() );
            builder.append( " s/n: " ).append( data.getSensorSerial() );
            builder.append( System.lineSeparator() );
        } );
        builder.append( "Channel ID: " ).append( data.getChannelIndex() );
        Optional.ofNullable( data.getWavelength() ).ifPresent( ( wavelength ) -> {
            builder.append( "    " ).append( "Wavelength: " ).append( wavelength );
        } );
        builder.append( System.lineSeparator() );
        builder.append( String.format(
                "Nominal accuracy: ± %.1f%% of reading", NOMINAL_ACCURACY_TOLERANCE * 100 ) );
        // The absolute tolerance is the nominal range times the fraction, shown to three decimals
        // in the subclass's units, e.g. range 100 gives " or 2.000 µW/cm²/nm" for a radiometer.
        builder.append( String.format(
                " or %.3f %s", data.getNominalRange() * NOMINAL_ACCURACY_TOLERANCE, getChannelUnits() ) );
        return builder.toString();
    }

    @Override
    protected long getIssueDate() {
        return getData().getCalibrationDate();
    }

    @Override
    protected long getMeasurementDate() {
        return getData().getMeasurementDate();
    }

    @Override
    protected String getMetadataTitle() {
        return null;
    }

    @Override
    protected PdfPlot getPlots() {
        // Plot the temperature calibration residuals against temperature
        double[] temperatureArray = getData().getTemperatureCalibrationPoints().stream()
                .mapToDouble( CalibrationPoint::getTemperature ).toArray();
        // Residuals are the y values, paired index by index with the temperatures above, since
        // both arrays come from the same list in its iteration order.
        double[] voltageArray = getData().getTemperatureCalibrationPoints().stream()
                .mapToDouble( CalibrationPoint::getResidual ).toArray();

        // The plot is sized 500 by 150, and its vertical range from
        // getVerticalRangeOfTemperaturePlot is never below the residual threshold.
        return PdfPlot.getPlot( temperatureArray, voltageArray, "Offset Calibration Error vs. Temperature",
                "Temperature (°C)", String.format( "Error (%s)", getChannelUnits() ),
                500, 150, getVerticalRangeOfTemperaturePlot() );
    }

    @Override
    protected String getSubject() {
        return null;
    }

    /**
     * Headings for the three-column temperature-correction table; their count must match the three
     * columns filled in addTemperatureCalibrationPoints.
     */
    protected abstract String[] getTempCorrectionTableHeaders();

    /**
     * Adds one row per enabled core point, writing cells in column order; the switch covers five
     * columns, matching the count passed in createResultsTable, and any extra column would get an
     * empty cell.
     */
    private void addCoreDataPoints( final PdfTable table ) {
        IrradianceCalibrationData data = getData();

        for ( CalibrationPoint point : data.getCoreCalibrationPoints() ) {
            // don't print disabled calibration points
            if ( !point.isEnabled() ) {
                // Disabled points are skipped entirely, so they neither appear in the table nor
                // leave a blank row.
                continue;
            }
            // Don't change the order of the calls to addCell(). Columns appear ordered
            // as added to the table.
            for ( int i = 0; i < table.getNumberOfColumns(); i++ ) {
                String dataString;
                switch ( i ) {
                    case 0:
                        dataString = String.format( "%.3f", point.getReferenceValue() );
                        break;
                    case 1:
                        // The voltage ratio uses L2CalibrationUtil's engineering format rather
                        // than a fixed number of decimals.
                        dataString = String.format( "%s",
                                L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat( point.getVoltageRatio() ) );
                        break;
                    case 2:
                        dataString = String.format( "%.3f", point.getTemperature() );
                        break;
                    case 3:
                        dataString = String.format( "%.9f", point.getCalculatedValue() );
                        break;
                    case 4:
                        // The error comes from the inherited getCalibrationError, given the
                        // calculated and reference values with 9 for each of its other arguments,
                        // and is printed to nine decimals.
                        dataString = String.format( "%.9f", getCalibrationError(
                                point.getCalculatedValue(), 9, point.getReferenceValue(), 9, 9
                        ) );
                        break;
                    default:
                        dataString = "";
                }
                // Every cell is built the same way, so only its column position decides which
                // value it holds.
                PdfTableCell cell = new PdfTableCell( new PdfParagraph(
                        dataString, TABLE_VALUE_SMALL_TEXT_8 ), 2, 1 );
                table.addCell( cell );
            }
        }
    }

    private void addLoggerInformation( final PdfParagraph paragraph ) {
        // The header text comes from getInstrumentInfoString, so its line breaks are
        // System.lineSeparator().
        PdfParagraph loggerInfoParagraph = new PdfParagraph( this.getInstrumentInfoString(), HELVETICA_10_BOLD,
                1, 0.0f );
        paragraph.add( loggerInfoParagraph );
    }

    private void addReferenceStandardEquipmentInformation( final PdfParagraph paragraph ) {
        // An empty, indented paragraph acts as the container for the reference table.
        PdfParagraph referenceParagraph = new PdfParagraph( "", null, 1, 0.0f );
        referenceParagraph.setIndentationLeft( 10f );
        ReferenceStandardsAndMaterialsWithIdTable table = new ReferenceStandardsAndMaterialsWithIdTable();
        table.setWrapLimit( 100 );

        // Fall back to a default reference standard when none has been set.
        table.add( Optional.ofNullable( getData().getReferenceEquipment() )
                .orElse( ReferenceStandardEquipment.OPTRONIC_LABS_F1891_IRRADIANCE ) );
        referenceParagraph.add( table );

        paragraph.add( referenceParagraph );
    }

    private void addStaticImmersionCoefficient( final PdfTable table ) {
        // The blank cell is added first, then the label spanning two columns, so the note follows
        // an empty cell in the results table.
        PdfTableCell blankCell = new PdfTableCell( new PdfParagraph( "", TABLE_VALUE_SMALL_TEXT_8 ) );
        table.addCell( blankCell );

        // Reads index 2 of the core coefficients, so the array must hold at least three values or
        // an ArrayIndexOutOfBoundsException is thrown; an unset array throws NullPointerException.
        String immersionCoefficient = String.format( IMMERSION_COEFFICIENT_LABEL,
                getData().getCoreCoefficients()[ 2 ] );

        PdfTableCell tableCell = new PdfTableCell( new PdfParagraph( immersionCoefficient, TABLE_VALUE_SMALL_TEXT_8 ) );
        tableCell.setPaddingTop( 10 );
        tableCell.setColspan( 2 );
        tableCell.setAlignment( 1 );
        table.addCell( tableCell );
    }

    /**
     * Adds one row per temperature point, with no check of isEnabled as in addCoreDataPoints;
     * cells are filled for the three columns given in createResultsTable.
     */
    private void addTemperatureCalibrationPoints( final PdfTable table ) {
        IrradianceCalibrationData data = getData();

        for ( CalibrationPoint plateau : data.getTemperatureCalibrationPoints() ) {
            // Don't change the order of the calls to addCell(). Columns appear ordered
            // as added to the table.
            for ( int i = 0; i < table.getNumberOfColumns(); i++ ) {
                String dataString;
                switch ( i ) {
                    case 0:
                        dataString = String.format( "%.3f", plateau.getTemperature() );
                        break;
                    case 1:
                        dataString = String.format( "%s", L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(
                                plateau.getVoltageRatio() ) );
                        break;
                    case 2:
                        dataString = String.format( "%.9f", plateau.getCalculatedValue() );
                        break;
                    default:
                        dataString = "";
                }
                PdfTableCell cell = new PdfTableCell( new PdfParagraph( dataString, TABLE_VALUE_SMALL_TEXT_8 ) );
                cell.setHorizontalAlignment( 2 );
                cell.setVerticalAlignment( 1 );
                table.addCell( cell );
            }
        }
    }

    //+ Requires temperatureCalibrationPoints, coreCoefficients, correctionCoefficients
    //+ Requires Optical Power Calibration array as defined by coreCalibrationPoints
    //+ Requires CoreDataTableHeaders
    //+ Requires TempCorrectionTableHeaders
    protected PdfTable createResultsTable() {
        // Both data tables, the coefficients and the immersion note go into one ResultsTable in
        // the order below; the column counts 3 and 5 must match the switch cases in the row
        // helpers and the header arrays in the subclasses.
        ResultsTable table = new ResultsTable();

        // TEMPERATURE CORRECTION
        PdfTable temperatureCorrectionTable =
                table.addDataTable(
                        TEMP_CORRECTION_TABLE_TITLE,
                        headersWithUnits( getTempCorrectionTableHeaders() ),
                        3 );
        addTemperatureCalibrationPoints( temperatureCorrectionTable );

        // COEFFICIENTS
        table.addCoefficientsTable(
                getData().getCoreCoefficients(),
                getData().getCorrectionCoefficients() );

        table.addBreak();

        // Optical Power Calibration
        PdfTable coreDataTable =
                table.addDataTable(
                        CORE_DATA_TABLE_TITLE,
                        headersWithUnits( getCoreDataTableHeaders() ),
                        5 );
        addCoreDataPoints( coreDataTable );

        // STATIC IMMERSION COEFFICIENT
        addStaticImmersionCoefficient( table );
        return table;
    }

    /**
     * Returns the larger of the residual threshold and the largest absolute residual, rounded up
     * at the sixth decimal. Example: threshold 0.001 with residuals -0.00341234 and 0.0021 gives
     * 0.00341234, formatted as 0.003413.
     */
    private double getVerticalRangeOfTemperaturePlot() {
        // make room for threshold
        double maxCalculatedVerticalPlotRange = getData().getTemperatureResidualThreshold();
        for ( CalibrationPoint calibrationPoint : getData().getTemperatureCalibrationPoints() ) {
            maxCalculatedVerticalPlotRange =
                    Math.max(
                            maxCalculatedVerticalPlotRange,
                            Math.abs( calibrationPoint.getResidual() )
                    );
        }

        // CEILING rounding means the range is never cut below the largest residual; e.g. 0.0000001
        // becomes 0.000001, and trailing zeros are dropped by the '#' digits.
        final DecimalFormat df = new DecimalFormat( "#.######", DecimalFormatSymbols.getInstance( Locale.ROOT ) );
        df.setRoundingMode( RoundingMode.CEILING );

        // The result is parsed back from the formatted text. The format always uses '.' as the
        // decimal separator, so parseDouble can read it.
        return Double.parseDouble( df.format( maxCalculatedVerticalPlotRange ) );
    }
}
