/*
 * Declares what a calibration certificate document must do: build its content, stamp an operator
 * signature, and produce bytes or a file. Static helpers stamp an approver signature onto
 * already-rendered PDF bytes and supply the header colour.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfUtils;
import com.jalrivio.ruskin.ui.core.Colours;

import java.awt.Color;
import java.io.IOException;

import org.eclipse.swt.graphics.RGB;

public interface PdfCertificate {

    /**
     * These are the page coordinates for the approver and operator signature images. Both sit at
     * height 50, with the operator to the left at x 160 and the approver at x 400.
     */
    int APPROVER_SIGNATURE_X = 400;
    int APPROVER_SIGNATURE_Y = 50;
    int OPERATOR_SIGNATURE_X = 160;
    int OPERATOR_SIGNATURE_Y = 50;

    void addOperatorSignature(String technician) throws IOException;

    void buildCertificate() throws IOException;

    void createBody() throws IOException;

    byte[] getBytes() throws IOException;

    String getTitle();

    void renderContent() throws IOException;

    void write(String filename) throws IOException;

    static byte[] addApproverSignatureToCurrentDocument(byte[] inputFile, String tech) throws IOException {
        return PdfDocument.addSignature(APPROVER_SIGNATURE_X, APPROVER_SIGNATURE_Y, inputFile, PdfUtils.getSignatureBytes(tech), tech);
    }

    static byte[] addApproverSignatureToCurrentDocument(int x, int y, byte[] inputFile, String tech) throws IOException {
        return PdfDocument.addSignature(x, y, inputFile, PdfUtils.getSignatureBytes(tech), tech);
    }

    static Color getHeaderColor() {
        RGB rgb = Colours.VENETIAN_RED.getRGB();
        return new Color(rgb.red, rgb.green, rgb.blue);
    }

}
