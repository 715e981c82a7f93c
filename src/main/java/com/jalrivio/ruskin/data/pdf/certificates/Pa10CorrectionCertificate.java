/*
 * Produces a pressure correction certificate that reuses the verification certificate's content
 * and changes only the title and the equation image. The static factory constructs it and calls
 * buildCertificate before returning it.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.latex.LaTeX;
import com.jalrivio.ruskin.data.pdf.PdfImage;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class Pa10CorrectionCertificate extends Pa10VerificationCertificate {

	public Pa10CorrectionCertificate(Pa10PcalPdfCertificateInformation information) {
		super(information);
	}

	public static Pa10CorrectionCertificate getPa10CorrectionCertificate(
			Pa10PcalPdfCertificateInformation information) throws IOException {
		Pa10CorrectionCertificate certificate = new Pa10CorrectionCertificate(information);
		certificate.buildCertificate();

		return certificate;
	}

	@Override
	public String getTitle() {
		return "Pressure Correction Certificate";
	}

	@Override
	protected void addEquation() {
		// Renders the cubic mapping from measured pressure to corrected pressure as an image, then
		// scales it by 0.5 and pins it at a fixed position.
		final BufferedImage equation = LaTeX.getEquation("P_c = C_0 + C_1 P_m + C_2 P_m^2 + C_3 P_m^3", 40);
		final PdfImage pdfImage = new PdfImage(equation);
		pdfImage.setScale(0.5f);
		pdfImage.setAbsolutePosition(35, 170);
		add(pdfImage);
	}
}
