/*
 * Helpers for facility documents: stamping a technician's signature onto the first page, fetching
 * that signature through a technician lookup, and supplying a footer and a document size from
 * runtime options. getSignatureBytes feeds addSignature, which skips empty input, so a missing
 * technician leaves the page unsigned.
 */
package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SalesforceManager;

import java.io.IOException;
import java.util.Locale;

import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;

@SuppressWarnings("Duplicates")
public class PdfUtils {

    public static void addSignature(PDDocument document,
                                    byte[] signature,
                                    int x,
                                    int y,
                                    float heightInPoints) throws IOException {
        // Null or empty bytes, which getSignatureBytes returns for a blank or unknown technician,
        // leave the document untouched.
        if (signature == null || signature.length == 0) return;
        try (PDDocument signatureDocument = PDDocument.load(signature)) {
            // Appends to the page's existing content with compression and a reset graphics state,
            // so earlier transforms don't shift the signature.
            try (PDPageContentStream contents = new PDPageContentStream(document, document.getPage(0),
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                LayerUtility layerUtility = new LayerUtility(document);
                PDFormXObject form = layerUtility.importPageAsForm(signatureDocument, 0);
                float height = form.getBBox().getHeight();
                // Scales uniformly to the requested height: a form 200 high drawn at 50 points
                // uses 0.25 on both axes.
                float scaling = heightInPoints / height;
                // Translating before scaling keeps x and y in unscaled page units.
                Matrix matrix = Matrix.getTranslateInstance(x, y);
                matrix.concatenate(Matrix.getScaleInstance(scaling, scaling));
                contents.transform(matrix);
                contents.drawForm(form);
            }
        }
    }

    public static PdfFooter getStandardFooter() {
        return new PdfFooter(new PdfParagraph(getFacilityFooterText(), PdfDocument.HELVETICA_10_NORMAL));
    }

    public static SFTechnician getTechnician(String technician) throws IOException {
        try {
            // The name is lower-cased with the root locale and stripped of dots before the lookup,
            // so "A.B" is looked up as "ab".
            return SalesforceManager.getTechnician(technician.toLowerCase(Locale.ROOT).replace(".", ""));
        } catch (SalesforceException e) {
            // Only the message is carried into the IOException.
            throw new IOException(e.getMessage());
        }
    }

    public static byte[] getSignatureBytes(String technician) throws IOException {
        if (technician == null || technician.isBlank()) return new byte[0];
        SFTechnician tech = getTechnician(technician);
        if (tech == null) return new byte[0];
        return tech.getSignature();
    }

    public static String getFacilityDocumentSize() {
        return RuntimeOptions.getFacilityDocumentSize();
    }

    private static String getFacilityFooterText() {
        // Configured footer text takes precedence; otherwise the built-in default is used.
        if (RuntimeOptions.getFacilityFooterText() != null) return RuntimeOptions.getFacilityFooterText();
        return "Example Instruments Inc., 100 Sample Road, Sampletown, Country | +1.555.010.0000 | www.instruments.example";
    }

}
