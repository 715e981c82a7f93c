/*
 * Fills the certificate header for Keller loggers with six fields of its own, passing only the
 * certificate number and report title up to PdfHeader and blank strings for the other values.
 * getInstrumentInformation supplies those fields in display order, each formatted by formatString,
 * and appends a pressure unit to the transducer rating and the calibrated range.
 */
package com.jalrivio.ruskin.data.pdf;

import java.util.List;

/**
 * A {@link PdfHeader} placed at the top of pdf certificate documents for Keller loggers.
 */
public class KellerPdfHeader extends PdfHeader {
	private String productNumber;
	private String type;
	private String serialNumber;
	private String transducerRating;
	private String calibratedRange;

	public KellerPdfHeader(String certificateNo, String productNumber, String type, String serialNumber,
			String transducerRating, String calibratedRange, String reportTitle) {
		super(certificateNo, "", "", "", "", "", reportTitle);
		this.productNumber = productNumber;
		this.type = type;
		this.serialNumber = serialNumber;
		this.transducerRating = transducerRating;
		this.calibratedRange = calibratedRange;
	}

	@Override
	protected List<HeaderField> getInstrumentInformation() {
		// List.of gives an immutable list whose order is the row order of the header.
		return List.of(
				new HeaderField("Certificate no.", formatString(getCertificateNo())),
				new HeaderField("Product number", formatString(productNumber)),
				new HeaderField("Type", formatString(type)),
				new HeaderField("Serial number", formatString(serialNumber)),
				new HeaderField("Transducer rating", formatString(transducerRating) + pressureUnit(transducerRating)),
				new HeaderField("Calibrated range", formatString(calibratedRange) + pressureUnit(calibratedRange)));
	}
}
