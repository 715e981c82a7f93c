/*
 * Lays out a landscape pH calibration certificate from an OpHPhCalibrationCertificateInformation.
 * The factory constructs it and runs buildCertificate, which sets a header built from the
 * information and the title, then calls createBody. The body adds, in order, an empty paragraph,
 * the foil table, the two-point calibration table, the footnotes and the signature block. It adds
 * the coefficients table last, and only when the information holds coefficients. The signature
 * block and the coefficients table are given fixed page coordinates.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.pdf.CalibrationSignatureBlock;
import com.jalrivio.ruskin.data.pdf.OpHPhPdfHeader;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.certificates.tables.OpHAdjustedCoefficientsTable;
import com.jalrivio.ruskin.data.pdf.certificates.tables.OpHCalibrationConditionsTable;
import com.jalrivio.ruskin.data.pdf.certificates.tables.OpHFoilInformationTable;

import java.io.IOException;

/**
 * PDF certificate builder for an OpH pH calibration certificate.
 */
public class OpHPhCalibrationCertificate extends LandscapePdfCertificate {

	/**
	 * Returned by getTitle and passed into the header, so the header and the title always carry
	 * the same text.
	 */
	private static final String TITLE_TEXT = "pH Calibration Certificate";

	/** Calibration range advertised on the certificate. */
	public static final String CALIBRATION_RANGE = "7 to 9 pH";
	/** Initial accuracy advertised on the certificate. */
	public static final String INITIAL_ACCURACY = "\u00B1 0.05 pH";

	/** Label for the low calibration point. */
	private static final String LOW_POINT_LABEL = "Citric Acid";
	/** Label for the high calibration point. */
	private static final String HIGH_POINT_LABEL = "Sodium Carbonate";

	/** Footnotes printed beneath the calibration tables. */
	private static final String[] FOOTNOTES = { //
			"1. This calibration is valid only with the sensing foil with which the instrument was shipped."
					+ " Recalibration immediately prior to deployment is recommended.", //
			"2. The measurement range is sensor-foil dependent. Replacing or reconfiguring the foil"
					+ " clears the calibration and requires recalibration.", //
			"3. The calibration points are independent of the measurement range; they fix the asymptotes"
					+ " of the sensor response - see RBRcoda OpH Equations (PN: 0020973).", //
			"4. See Ruskin User Guide for exact calibration point chemical concentrations and NaCl additions." //
	};

	/**
	 * Spacing before the foil table and before the footnotes, respectively.
	 */
	private static final float BODY_TOP_MARGIN = 10f;
	private static final float FOOTNOTES_TOP_MARGIN = 40f;
	private static final PdfFont FOOTNOTE_FONT = new PdfFont(0, 9, 0);

	/**
	 * Fixed coordinates passed to setAbsolutePosition for the signature block and, below, for the
	 * coefficients table, which also takes 22 percent of the width.
	 */
	private static final int SIGNOFF_X = 40;
	private static final int SIGNOFF_Y = 130;

	private static final int COEFFICIENTS_X = 600;
	private static final int COEFFICIENTS_Y = 215;
	private static final int COEFFICIENTS_WIDTH_PERCENTAGE = 22;

	private final OpHPhCalibrationCertificateInformation info;

	/**
	 * Builds and returns a laid-out OpH pH calibration certificate.
	 *
	 * @param info calibration certificate inputs
	 * @return the built certificate
	 * @throws IOException if building the certificate fails
	 */
	public static OpHPhCalibrationCertificate getCertificate(OpHPhCalibrationCertificateInformation info)
			throws IOException {
		// The constructor is private, so every certificate returned here has already been built;
		// an IOException from building reaches the caller.
		OpHPhCalibrationCertificate result = new OpHPhCalibrationCertificate(info);
		result.buildCertificate();
		return result;
	}

	private OpHPhCalibrationCertificate(OpHPhCalibrationCertificateInformation info) {
		// The information also goes to the superclass constructor; the local field keeps it typed
		// for the OpH-specific getters.
		super(info);
		this.info = info;
	}

	@Override
	public void buildCertificate() throws IOException {
		setHeader(new OpHPhPdfHeader(
				info.getCertificateNo(),
				info.getFacility(),
				info.getMarketingName(),
				info.getPartNumber(),
				info.getPressureRating(),
				info.getSerialNumber(),
				getTitle(),
				info.getInitialAccuracy()));
		createBody();
	}

	@Override
	public void createBody() throws IOException {
		// An empty paragraph in the footnote font is added first, ahead of the foil table and its
		// spacing of 10.
		add(new PdfParagraph("", FOOTNOTE_FONT, 0, 0.0f));
		add(createFoilTable());
		add(createCalibrationTable());
		add(createFootnotes());
		add(createSignatureBlock());
		// Coefficients are optional: a null or empty array skips the table entirely.
		if (info.hasCoefficients()) {
			add(createCoefficientsTable());
		}
	}

	@Override
	public String getTitle() {
		return TITLE_TEXT;
	}

	private OpHCalibrationConditionsTable createCalibrationTable() {
		OpHCalibrationConditionsTable table = new OpHCalibrationConditionsTable();
		// The low point row goes first, then the high one; the labels are fixed constants, and the
		// raw signals become decimal text, so 123456 becomes "123456".
		table.addPoint(
				LOW_POINT_LABEL,
				info.getLowBatch(),
				info.getLowReferencePh(),
				info.getLowTemperatureCelsius(),
				Long.toString(info.getLowRawSignal()));
		table.addPoint(
				HIGH_POINT_LABEL,
				info.getHighBatch(),
				info.getHighReferencePh(),
				info.getHighTemperatureCelsius(),
				Long.toString(info.getHighRawSignal()));
		return table;
	}

	/**
	 * Builds the coefficients table at a fixed position on the page.
	 */
	private OpHAdjustedCoefficientsTable createCoefficientsTable() {
		OpHAdjustedCoefficientsTable table = new OpHAdjustedCoefficientsTable();
		table.add(info.getCoefficients());
		table.setWidthPercentage(COEFFICIENTS_WIDTH_PERCENTAGE);
		table.setAbsolutePosition(COEFFICIENTS_X, COEFFICIENTS_Y);
		return table;
	}

	private OpHFoilInformationTable createFoilTable() {
		OpHFoilInformationTable table = new OpHFoilInformationTable();
		// The sensor code, pKa, foil serial and calibration range go in one call, and the range
		// comes from the information object.
		table.add(
				info.getFoilSensorCode(),
				info.getFoilPKa(),
				info.getFoilSerialNumber(),
				info.getCalibrationRange());
		table.setSpacingBefore(BODY_TOP_MARGIN);
		return table;
	}

	private PdfParagraph createFootnotes() {
		// The four footnotes become one paragraph with one footnote per line, since they are
		// joined with "\n".
		PdfParagraph footnotes = new PdfParagraph(
				String.join("\n", FOOTNOTES),
				FOOTNOTE_FONT,
				0,
				0.0f);
		footnotes.setSpacingBefore(FOOTNOTES_TOP_MARGIN);
		return footnotes;
	}

	/**
	 * Builds the signature block, pinned to {@link #SIGNOFF_X}/{@link #SIGNOFF_Y}.
	 */
	private CalibrationSignatureBlock createSignatureBlock() {
		// The block receives the document itself, along with the dates, file name, operator and
		// approver from the information object.
		CalibrationSignatureBlock block = new CalibrationSignatureBlock(
				getDocument(),
				info.getMeasurementDate(),
				info.getIssueDate(),
				info.getFileName(),
				info.getOperator(),
				info.getApprover());
		block.setAbsolutePosition(SIGNOFF_X, SIGNOFF_Y);
		return block;
	}
}
