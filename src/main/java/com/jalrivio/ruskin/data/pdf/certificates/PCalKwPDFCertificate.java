/*
 * Builds a pressure-calibration certificate whose instrument block lists a fixed set of reference
 * transducers, instead of choosing references by database type as the parent does. The static
 * factory constructs the object and calls buildCertificate before returning it, so callers get a
 * finished document. A gauge pressure that cannot be parsed leaves the rating at zero instead of
 * throwing.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.pdf.PdfParagraph;

import java.io.IOException;

public class PCalKwPDFCertificate extends PCalPDFCertificate {

    public static PCalKwPDFCertificate getCertificate( L1PCalPDFCertificateInformation info ) throws IOException {
        PCalKwPDFCertificate certificate = new PCalKwPDFCertificate( info );
        certificate.buildCertificate();
        return certificate;
    }

    private PCalKwPDFCertificate( L1PCalPDFCertificateInformation info ) {
        super( info );
    }

    @Override
    protected PdfParagraph getInstrumentInfo() {
        String ratingString = info.getGaugePressure();
        int rating = 0;

        // Takes the text before the first space and strips commas, so "1,000 dbar" gives 1000; any
        // exception, including one from a null gauge pressure or a non-numeric first token, is
        // swallowed and the rating stays 0.
        try {
            rating = Integer.parseInt( ratingString.split( " " )[0].replace( ",", "" ) );
        } catch( Exception e ) {
        }

        final StringBuilder sb = new StringBuilder();
        sb.append( info.getMarketingName() );
        sb.append( System.lineSeparator() );
        sb.append( "s/n: " ).append( info.getLoggerSerial() );
        sb.append( System.lineSeparator() );
        sb.append( "Instrument rating: " ).append( ratingString );
        sb.append( System.lineSeparator() );
        // 0.05% of full scale: a rating of 1000 prints about 0.5 dbar as a raw double, and a
        // rating of 0 prints 0.0 dbar.
        sb.append( "Nominal accuracy: 0.05%FS (" ).append( 0.0005 * rating ).append( " dbar)" );
        sb.append( System.lineSeparator() );

        sb.append( getAllParosReferences() );

        // The getMensor reference follows the transducer list, whatever the database type.
        sb.append( getMensor( info.getPcalSource() ) );

        // Add the instrument information paragraph
        PdfParagraph loggerInfoParagraph = new PdfParagraph( sb.toString(), HELVETICA_10_BOLD );
        loggerInfoParagraph.setAlignment( 1 );
        loggerInfoParagraph.setSpacingAfter( 10 );

        return loggerInfoParagraph;
    }

    private String getAllParosReferences() {
        return "Reference instruments: Paroscientific Digiquartz\u00AE Pressure Transducer 415K-102\n s/n: 155274, 153980, 154145, 161407, 160565\n";
    }

}
