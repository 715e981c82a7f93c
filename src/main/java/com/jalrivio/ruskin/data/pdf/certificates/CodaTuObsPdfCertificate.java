package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;

import java.io.IOException;

/** Handles the generation of Turbidity (OBS) calibration sheet PDF files */
public class CodaTuObsPdfCertificate extends CodaTuPdfCertificate {

	/**
	 * Sole constructor.
	 * 
	 * @param calibration Turbidity (OBS) calibration sheet information
	 */
	protected CodaTuObsPdfCertificate(Stm32TurbidityCalibrationCertificateInformation calibration) {
		// All state is held by the parent class; this subclass only changes labels, the range and
		// the footnote.
		super(calibration);
	}

	/**
	 * Return a turbidity (OBS) certificate for CODA CTDs.
	 */
	public static CodaTuObsPdfCertificate getCertificate(Stm32TurbidityCalibrationCertificateInformation calibSheet) throws IOException {
		var certi = new CodaTuObsPdfCertificate(calibSheet);
		certi.buildCertificate();
		return certi;
	}

	@Override
	protected PdfContent getFootnotes() {
		// An empty paragraph stands in for the parent's black tape footnote, because no row here
		// is labelled with that footnote's marker.
		return new PdfParagraph("", HELVETICA_0_BOLD);
	}

	@Override
	protected String getMinimumCalibrationRange() { 
		// The range line in the instrument information then starts at 1000 instead of 0.
		return "1000";
	}

	/**
	 * Every row of an OBS calibration uses Formazin solution as the reference.
	 * 
	 * @param data   Current calibration data information
	 * @param rowNum Current row number
	 * @return String explaining which reference measurement was used
	 */
	@Override
	protected String getReferenceType(TurbidityCalibrationData data, int rowNum) {
		// This replaces the parent's NTU and black cover labels, so the data's own reference type
		// values are ignored.
		return "Formazin solution";
	}

	/**
	 * Return the short title to be used on this certificate, to avoid duplication
	 * or simplify the title of the calibration PDF document.
	 * 
	 * @return Title of this particular certificate
	 */
	@Override
	public String getTitle() {
		return "Turbidity (Optical Backscatter)\n Calibration Certificate"; // Title is split over two lines
	}
}
