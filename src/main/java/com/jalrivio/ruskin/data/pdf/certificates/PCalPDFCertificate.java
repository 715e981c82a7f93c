/*
 * Builds a pressure-calibration certificate by supplying the instrument description and the
 * results and coefficient tables. getCertificate constructs the object and runs the inherited
 * buildCertificate before returning it, so the document is complete when the caller gets it. The
 * instrument block derives a numeric rating from the gauge-pressure text and uses it both for the
 * nominal accuracy and for picking the deadweight reference, while the database type decides which
 * reference instruments are listed. The coefficient table switches to a side-by-side layout when
 * the equation type is corr_pres5.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.io.IOException;

public class PCalPDFCertificate extends L1PCalPDFCertificate {

    static public PCalPDFCertificate getCertificate( L1PCalPDFCertificateInformation info ) throws IOException {
        PCalPDFCertificate certificate = new PCalPDFCertificate( info );
        certificate.buildCertificate();
        return certificate;
    }

    protected PCalPDFCertificate( L1PCalPDFCertificateInformation info ) {
        super( info );
    }

    @Override
    protected PdfParagraph getInstrumentInfo() {

        // Get the gauge pressure from the calibration info for reference
        int rating = Integer.parseInt( info.getGaugePressure().split( " " )[0].replace( ",", "" ) );

        // The rating parse just above takes the first space-separated token without commas, so
        // "2,000 dbar" gives 2000; a non-numeric token makes it throw NumberFormatException.
        String ratingString = info.getGaugePressure();

        final StringBuilder sb = new StringBuilder();
        sb.append( info.getMarketingName() );
        sb.append( System.lineSeparator() );
        sb.append( "s/n: " ).append( info.getLoggerSerial() );
        sb.append( System.lineSeparator() );
        sb.append( "Instrument rating: " ).append( ratingString );
        sb.append( System.lineSeparator() );
        // Example: a rating of 2000 gives 0.0005 * 2000, about 1.0 dbar, appended as a raw double.
        sb.append( "Nominal accuracy: 0.05%FS (" ).append( 0.0005 * rating ).append( " dbar)" );
        sb.append( System.lineSeparator() );

        // Deadweight calibrations list only a deadweight tester, deep calibrations list the
        // getParos transducer and then the getMensor reference, and every other type lists only
        // the getMensor reference.
        switch( info.getDbType() ) {
            case PCALDEADWEIGHT:
                sb.append( "Reference instrument: " );
                // Strictly above 1000 picks the first tester: 2000 takes this branch, while 1000
                // and 500 take the else branch.
                if( rating > 1000 ) {
                    sb.append( "DWT DH-Budenberg 580MW s/n: 30296 " );
                } else {
                    sb.append( "DWT Pressurements W1900/3 s/n: 13540-1 " );
                }
                break;

            case PCALDEEP: {
                // Paros
                sb.append( getParos() );
                sb.append( getMensor( info.getPcalSource() ) );
                break;
            }

            default:
                sb.append( getMensor( info.getPcalSource() ) );
                break;
        }

        // Add the instrument information paragraph
        PdfParagraph loggerInfoParagraph = new PdfParagraph( sb.toString(), HELVETICA_10_BOLD );
        loggerInfoParagraph.setAlignment( 1 );
        loggerInfoParagraph.setSpacingAfter( 10 );

        return loggerInfoParagraph;
    }

    private String getParos() {
        return "Reference instrument: Paroscientific Digiquartz\u00AE Pressure Transducer 415K-102 s/n: 145142\n";
    }

    /**
     * Outer two-column table at 90 percent width with a 9:6 column ratio. The core data goes on
     * the left and the coefficients on the right. createCoefficientsTable is overridable, so the
     * extended layout reaches this table too.
     */
    protected PdfTable createResultsTable() {

        float[] colsWidth = { 9, 6 };
        PdfTable table = new PdfTable( colsWidth );
        table.setWidthPercentage( 90 );
        table.setHorizontalAlignment( 1 );

        // Add the table cells
        PdfTableCell leftColumn = new PdfTableCell( createCoreDataTable() );
        table.addCell( leftColumn );
        PdfTableCell rightColumn = new PdfTableCell( createCoefficientsTable() );
        table.addCell( rightColumn );

        return table;
    }

    @Override
    protected PdfTable createCoefficientsTable() {

        // If this is the extended equation, add a special extended coefficient table.
        if( "corr_pres5".equals( info.getEquationType() ) ) {
            return createExtendedCoefficientTable();
        }

        float[] colsWidth = { 2, 3 };
        PdfTable table = new PdfTable( colsWidth );
        table.setWidthPercentage( 70 );
        table.setHorizontalAlignment( 2 );

        //Add the table headers
        PdfTableCell title1 = new PdfTableCell( new PdfParagraph( "\nCoefficients", HELVETICA_10_BOLD ), 1, 2 );
        title1.setPaddingBottom( 5 );
        title1.setColspan( 2 );
        table.addCell( title1 );

        // C coefficients are always listed first, in a 2:3 name/value layout under a title
        // spanning both columns.
        addCoefficients( table, "C", info.getCoefficients() );
        // The spacer and X rows are added only when correction coefficients exist and are
        // non-empty, so a null or empty array leaves just the C rows.
        if( info.getCorrectionCoefficients() != null && info.getCorrectionCoefficients().length > 0 ) {
            addCoefficientSpacer( table, COEFFICIENT_SMALL_TEXT_8 );
            addCoefficients( table, "X", info.getCorrectionCoefficients() );
        }

        return table;
    }

    /**
     * Builds the coefficient table for the extended equation.
     *
     * @return - the extended coefficient table
     */
    protected PdfTable createExtendedCoefficientTable() {

        // Create the table with 2 cells per row
        PdfTable table = new PdfTable( 2 );
        // Below the spanning title, the C and X coefficients sit side by side as two nested
        // tables, one per cell of the next row.
        table.setHorizontalAlignment( 2 );

        PdfTableCell title1 = new PdfTableCell( new PdfParagraph( "\nCoefficients", HELVETICA_10_BOLD ), 1, 2 );
        title1.setPaddingBottom( 5 );
        title1.setColspan( 2 );
        table.addCell( title1 );

        //Add the actual tables.
        table.addCell( createCoreCoefficientTable() );
        // This layout adds the correction table without the null/empty check used in the standard
        // layout.
        table.addCell( createCorrectionCoefficientTable() );

        return table;
    }

    /**
     * Nested name/value table with a 1:3 width ratio, holding only the C coefficients.
     */
    private PdfTable createCoreCoefficientTable() {
        //Create the table with two cells per row: coefficient name and value
        float relativeColWidths[] = { 1, 3 };

        PdfTable table = new PdfTable( relativeColWidths );
        table.setHorizontalAlignment( 2 );

        addCoefficients( table, "C", info.getCoefficients() );

        return table;
    }

    /**
     * Same 1:3 layout as the core table, holding only the X correction coefficients.
     */
    private PdfTable createCorrectionCoefficientTable() {

        //Create the table with two cells per row: coefficient name and value
        float relativeColWidths[] = { 1, 3 };

        PdfTable table = new PdfTable( relativeColWidths );
        table.setHorizontalAlignment( 2 );

        addCoefficients( table, "X", info.getCorrectionCoefficients() );

        return table;
    }
}
