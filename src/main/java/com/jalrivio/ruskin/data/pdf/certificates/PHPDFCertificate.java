/*
 * Builds a portrait pH calibration certificate from a PHCalibrationCertificateInformation given at
 * construction. getCertificate constructs the object and calls the inherited buildCertificate
 * before returning it, and the overridden protected methods supply the instrument block, equation
 * image, results section, residual plot and metadata. The results section puts a four-column data
 * table beside a coefficient table, and the plot draws calibration error against reference pH from
 * the same data object. Every text and number comes from that one information object, which the
 * instance keeps for its lifetime.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.PHCalibrationData;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsTable;

import java.io.IOException;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PHPDFCertificate extends PortraitPdfCertificate {

    private static final String         TITLE_TEXT         = "pH Calibration Certificate";
    private static final String         plotTitle     = "Calibration error vs. pH";
    private static final String         plotXAxisLabel     = "pH ";
    private static final String         plotYAxisLabel     = "Error (pH)";
    /**
     * Heading order must match the column switch in createCoreDataTable: reference pH, voltage
     * ratio, measured pH, then error.
     */
    private final String[] coreDataHeadings = new String[] { "Reference\npH\n", "Voltage\nRatio, Vr\n", "Measured\npH\n", "Calibration\nError (pH)\n" };

    private final PHCalibrationCertificateInformation calibrationInfo;


    static public PHPDFCertificate getCertificate( PHCalibrationCertificateInformation calibration ) throws IOException {
        PHPDFCertificate certificate = new PHPDFCertificate( calibration );
        certificate.buildCertificate();
        return certificate;
    }

    private PHPDFCertificate( PHCalibrationCertificateInformation calibration ) {
        calibrationInfo = calibration;
    }

    /**
     * Produce a simple table containing the coefficient names and values - a two column table.
     *
     * @return The 2 column table of Coefficient names and values.
     */
    private PdfTable createCoefficientsTable() {
        // Borderless 1.5:1 name/value table that fills its parent cell, with the title spanning
        // both columns.
        float[] colsWidth = { 1.5f, 1.0f };
        PdfTable table = new PdfTable( colsWidth, Border.NONE );
        table.setWidthPercentage( 100 );
        table.setHorizontalAlignment( 2 );

        //Add the table headers
        final PdfParagraph tableHeading1 = new PdfParagraph( "Coefficients", HELVETICA_10_BOLD );
        PdfTableCell title1 = new PdfTableCell( tableHeading1, Border.NONE );
        title1.setHorizontalAlignment( 2 );
        title1.setVerticalAlignment( 0 );
        title1.setPaddingBottom( 5 );
        title1.setColspan( 2 );
        table.addCell( title1 );

        // Both coefficient blocks are always added here, with a spacer between them, whether or
        // not correction coefficients were set.
        addCoefficients( table, "C", calibrationInfo.getCoefficients() );
        addCoefficientSpacer( table, COEFFICIENT_SMALL_TEXT );

        addCoefficients( table, "X", calibrationInfo.getCorrectionCoefficients() );

        return table;
    }

    private PdfTable createCoreDataTable() {

        // Set up the table with 4 columns
        final float[] colsWidth = { 1f, 1f, 1f, 1f };
        final PdfTable table = new PdfTable( colsWidth );
        table.setWidthPercentage( 100 );
        table.setHorizontalAlignment( 0 );

        // Add the table headers
        for( final String heading : coreDataHeadings ) {
            final PdfTableCell title = new PdfTableCell( new PdfParagraph( heading, HELVETICA_12_BOLD ), Border.NONE );
            title.setHorizontalAlignment( 2 );
            title.setVerticalAlignment( 2 );
            title.setPaddingBottom( 5 );
            table.addCell( title );
        }

        // Populate the table with data
        final PHCalibrationData data = calibrationInfo.getData();
        final PdfFont font = TABLE_VALUE_SMALL_TEXT;
        // The row count comes from the reference pH array, so the voltage ratio and measured pH
        // arrays must be at least that long or indexing throws.
        for( int i = 0; i < data.getReferencePH().length; i++ ) {
            for( int j = 0; j < colsWidth.length; j++ ) {
                String dataString;

                switch( j ) {
                    case 0:
                        dataString = String.format( "%.2f", data.getReferencePH()[i] );
                        break;
                    case 1:
                        // Seven decimals, so a ratio of 0.12345678 prints as 0.1234568.
                        dataString = String.format( "%.7f", data.getVoltageRatio()[i] );
                        break;
                    case 2:
                        dataString = String.format( "%.3f", data.getMeasuredPH()[i] );
                        break;
                    default:
                        // The error is recomputed from measured and reference pH here rather than
                        // read from the stored calibration error array that the plot uses.
                        dataString = String.format( "%.3f", getCalibrationError( data.getMeasuredPH()[i], 3, data.getReferencePH()[i], 3, 3 ) );
                        break;
                }

                PdfTableCell cell = new PdfTableCell( new PdfParagraph( dataString, font ), Border.NONE );
                cell.setHorizontalAlignment( 2 );
                cell.setVerticalAlignment( 1 );
                table.addCell( cell );
            }
        }

        // Add the calibration temperature underneath the data and spanning the columns
        final PdfParagraph p = new PdfParagraph( "\nTemperature: " + String.format( "%.1f", calibrationInfo.getTemperature() ) + " \u00B0C", font );
        PdfTableCell cell = new PdfTableCell( p, Border.NONE );
        cell.setHorizontalAlignment( 0 );
        cell.setVerticalAlignment( 1 );
        // Spanning all four columns puts the temperature on its own row below the data; 25.04
        // prints as "Temperature: 25.0 °C".
        cell.setColspan( colsWidth.length );
        table.addCell( cell );

        return table;
    }

    /**
     * Get the key calibration residual plot pre-cropped for inclusion in the certificate.
     *
     * @return the calibration residual plot, ready to add to the document.
     */
    private PdfPlot getCoreResidualPlot() {
        return PdfPlot.getPlotWithDecimalAxis( getXyDataset(), plotTitle, plotXAxisLabel, plotYAxisLabel, 500, 150, 0.1 );
    }

    private XYDataset getXyDataset() {

        final PHCalibrationData data = calibrationInfo.getData();

        final XYSeries series = new XYSeries( "Residuals" );

        // The loop is bounded by the calibration error array, so the reference pH array must be at
        // least as long. Each point is (reference pH, stored error).
        for( int i = 0; i < data.getCalibrationError().length; i++ ) {
            series.add( data.getReferencePH()[i], data.getCalibrationError()[i] );
        }

        return new XYSeriesCollection( series );
    }

    private PdfTable createResultsTable() {

        // Borderless outer table at 80 percent width: the data table takes two thirds and the
        // coefficients one third.
        float[] colsWidth = { 2, 1 };
        PdfTable table = new PdfTable( colsWidth, Border.NONE );
        table.setWidthPercentage( 80 );
        table.setSpacingAfter( 10 );

        table.addCell( createCoreDataTable() );
        table.addCell( createCoefficientsTable() );

        return table;
    }

    /**
     * Get the pdf document as a byte array.
     *
     * @return Gets the PDF document as an Array of bytes, containing the pdf contents in binary form.
     * @throws java.io.IOException if the pdf document contents cannot be retrieved.
     */

    @Override
    public byte[] getBytes() throws IOException {
        return super.getBytes();
    }

    @Override
    protected PdfContent getEquations() throws IOException {
        // Loads the equation as PDF content from a fixed resource path, passing 0.25 to
        // getEquation.
        return getEquation( "icons/factory/certificate/pH_Equation.pdf", 0.25f );
    }

    @Override
    protected PdfParagraph getCalibrationInfo() {

        final PdfParagraph calibrationParagraph = new PdfParagraph( HELVETICA_12_BOLD );

        // Embed the tabulated results within the section
        calibrationParagraph.add( createResultsTable() );

        return calibrationParagraph;
    }

    @Override
    protected PdfContent getPlots() {
        return getCoreResidualPlot();
    }

    @Override
    protected String getFileName() {
        return calibrationInfo.getFileName();
    }

    @Override
    protected PdfParagraph getInstrumentInfo() {

        // Logger details come first, followed by the reference standards table.
        final PdfParagraph paragraph = new PdfParagraph();
        paragraph.add( addLoggerInformation() );
        paragraph.add( addReferenceStandardEquipmentInformation() );

        return paragraph;
    }

    protected PdfParagraph addLoggerInformation() {
        return new PdfParagraph( getInstrumentInfoString(), HELVETICA_10_BOLD, 1, 0 );
    }

    protected PdfParagraph addReferenceStandardEquipmentInformation() {
        // Empty text with a null font only serves as a container for the standards table, indented
        // 60 from the left.
        PdfParagraph referenceParagraph = new PdfParagraph( "", null, 1, 0 );
        referenceParagraph.setIndentationLeft( 60 );

        ReferenceStandardsAndMaterialsTable table = new ReferenceStandardsAndMaterialsTable();
        // The same three reference entries are listed for every certificate, whatever the
        // calibration data.
        table.add( ReferenceStandardEquipment.OAKTON_UZ_05942_22 );
        table.add( ReferenceStandardEquipment.OAKTON_UZ_05942_42 );
        table.add( ReferenceStandardEquipment.OAKTON_UZ_05942_62 );

        referenceParagraph.add( table );
        return referenceParagraph;
    }

    @Override
    protected String getInstrumentInfoString() {
        StringBuilder sb = new StringBuilder();
        sb.append( calibrationInfo.getMarketingName() ).append( "    s/n: " ).append( calibrationInfo.getSerialNumber() ).append( "\n" );
        sb.append( "Sensor: " ).append( calibrationInfo.getSensor() );
        // A sensor serial of "0" is treated as absent, and its s/n is left out.
        if( !calibrationInfo.getSensorSerial().equals( "0" ) )
            sb.append( "    s/n: " ).append( calibrationInfo.getSensorSerial() );
        sb.append( "\n" );
        sb.append( "Channel: " ).append( calibrationInfo.getChannelIndex() ).append( "\n" );
        // Range and accuracy are fixed text, not taken from channelRanging.
        sb.append( "    Calibrated range: 4-10pH" ).append( "\n" );
        sb.append( "Accuracy: \u00B1 0.1pH" );
        return sb.toString();
    }


    @Override
    protected long getMeasurementDate() {
        return calibrationInfo.getMeasurementDate();
    }

    @Override
    protected long getIssueDate() {
        return calibrationInfo.getIssueDate();
    }

    @Override
    protected String getMetadataTitle() {
        // Metadata title and subject build the same text, so serial 12345 gives "12345 pH
        // calibration".
        return calibrationInfo.getSerialNumber() +" pH calibration";
    }

    @Override
    public String getOperator() {
        return calibrationInfo.getOperator();
    }

    @Override
    protected String getSubject() {
        return calibrationInfo.getSerialNumber() +" pH calibration";
    }

    @Override
    public String getTitle() {
        return TITLE_TEXT;
    }

}
