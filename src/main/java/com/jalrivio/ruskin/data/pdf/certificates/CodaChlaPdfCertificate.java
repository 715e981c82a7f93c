package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.calibration.OpticalFluorometerCalibrationData;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsWithIdTable;

import java.io.IOException;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Chlorophyll characterisation sheet for CODA loggers: a five-column data table, a residual plot,
 * dates, reference equipment and procedure notes.
 */
public class CodaChlaPdfCertificate  extends FluorometerPDFCertificate {

	/**
	 * Set once in the constructor and read when building the data table and the plot, so the third
	 * coefficient's presence is checked in one place.
	 */
	private boolean hasScalingCoefficient = false;

	/**
	 * Return a chlorophyll/chla certificate for CODA loggers.
	 */
	public static CodaChlaPdfCertificate getCertificate(OpticalFluorometerCalibrationCertificateInformation calibSheet) throws IOException {
		// The instance is fully built before it is returned, so callers never get a certificate
		// with no content.
		var certi = new CodaChlaPdfCertificate(calibSheet);
		certi.buildCertificate();
		return certi;
	}

	/** The headings for the CORE data table */
	private final String[] coreDataHeadings = {
		"Reference method", "Reference Value (\u00b5g/L)", "Measured (\u00b5g/L)", "Error (\u00b5g/L)", "Voltage Ratio, Vr"
	};

	/** Fluorometer calibration sheet information */
	private final OpticalFluorometerCalibrationCertificateInformation calibrationInfo;

	/**
	 * Sole constructor.
	 * 
	 * @param calibration Fluorometer calibration sheet information
	 */
	protected CodaChlaPdfCertificate(OpticalFluorometerCalibrationCertificateInformation calibration) {
		super(calibration);
		calibrationInfo = calibration;
		// A third coefficient (index 2) is treated as a scaling factor; with only two coefficients
		// every value is multiplied by 1 instead.
		hasScalingCoefficient = getCalibrationInformation().getCoefficients().length > 2;
	}

	/**
	 * Add text specific to the logger.
	 * <p>
	 * Gives logger's model, serial number, and last calibration date.
	 * 
	 * @param paragraph Paragraph to add info to
	 */
	protected void addLoggerInformation(PdfParagraph paragraph) {
		// Alignment value 1 here matches the one used by the title paragraph.
		PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_10_BOLD, 1,0);
		paragraph.add(loggerInfoParagraph);
	}

	protected void addReferenceStandardEquipmentInformation(PdfParagraph paragraph) {
		// An empty container paragraph is used so the left indentation applies to the whole
		// reference table.
		PdfParagraph referenceParagraph = new PdfParagraph("", null, 1,0);
		referenceParagraph.setIndentationLeft(10);
		ReferenceStandardsAndMaterialsWithIdTable table = new ReferenceStandardsAndMaterialsWithIdTable();
		// The chlorophyll standard and the UV spectrophotometer are always listed first, followed
		// by whatever equipment the calibration sheet records.
		table.add(ReferenceStandardEquipment.SIGMA_ALDRICH_CHLOROPHYLL, ReferenceStandardEquipment.ALIGENT_UV_SPECTROPHOTOMETER,getCalibrationInformation().getReferenceEquipment());
		referenceParagraph.add(table);
		paragraph.add(referenceParagraph);
	}

	/**
	 * Create table with the CORE calibration data.
	 * 
	 * @return Filled in table
	 */
	@Override
	protected PdfTable createCoreDataTable() {
		// The first column is 1.5 times wider because it holds text descriptions rather than
		// numbers.
		float[] colsWidth = { 1.5f, 1, 1, 1, 1 };
		PdfTable table = new PdfTable(colsWidth);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(0);
				
		// Insert headings for each column
		for (String heading : coreDataHeadings) {
			PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_8_BOLD);
			PdfTableCell title = new PdfTableCell(columnTitle);
			title.setHorizontalAlignment(2);
			title.setVerticalAlignment(2);
			title.setPaddingBottom(5);
			table.addCell(title);
		}
		// Reference, measured and error values are all multiplied by the same factor so they stay
		// consistent; for example, with a coefficient of 0.1, a reference of 50.000 is shown as
		// 5.000.
		double scalingCoefficient = hasScalingCoefficient?getCalibrationInformation().getCoefficients()[2]:1;

		OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
		// The row count comes from the reference array, so the measured and voltage ratio arrays
		// must be at least that long.
		for (int rowNum = 0; rowNum < data.getReference().length; ++rowNum) {
			for (int columnNum = 0; columnNum < colsWidth.length; ++columnNum) {
				String dataString;
				switch (columnNum) {
				case 0:
					dataString = getReferenceType(rowNum);
					break;
				case 1:
					dataString = String.format("%.3f",data.getReference()[rowNum]*scalingCoefficient);
					break;
				case 2:
					dataString = String.format("%.3f",data.getMeasured()[rowNum]*scalingCoefficient);
					break;
				case 3:
					// The error is calculated from the already scaled values, so it is in the same
					// units as the two columns before it.
					dataString = String.format("%.3f",getCalibrationError(data.getMeasured()[rowNum]*scalingCoefficient,3,data.getReference()[rowNum]*scalingCoefficient,3,3));
					break;
				case 4:
					// The voltage ratio is never scaled and is printed with seven decimal places.
					dataString = String.format("%.7f",data.getVoltageRatio()[rowNum]);
					break;
				default:
					dataString = "";
					break;
				}
				PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8));
				cell.setHorizontalAlignment(2);
				cell.setVerticalAlignment(1);
				table.addCell(cell);
			}

		}
		return table;
	}

	@Override
	protected OpticalFluorometerCalibrationCertificateInformation getCalibrationInformation() {
		return calibrationInfo;
	}

	/**
	 * Returns nothing here; the range line in getInstrumentInfoString places this text just before
	 * the units.
	 */
	protected String getCalibrationMaterialNote() {
		return "";
	}

	@Override
	protected String getChannelUnits() {
		return "\u00b5g/L";
	}

	@Override
	protected PdfTable getDateOfCalInfo() {
		PdfTable table = new PdfTable(2);
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(1);
		// The negative spacing draws the content that follows up into this table's area.
		table.setSpacingAfter(-100);
		PdfFont font = HELVETICA_10_NORMAL;

	
		// MEASUREMENT Date
		String measruementDate = TimeUtils.formatInstantForCalibrationCertificate(getMeasurementDate());
		// Padding the label to 25 characters, against 32 for the labels below, lines up the values
		// in a proportional font.
		String content = String.format("%1$-25s", "Characterisation Date:") + measruementDate;
		PdfTableCell cell = new PdfTableCell(new PdfParagraph(content, font), 0, 1);
		table.addCell(cell);
		// Fill the rest of the row with an empty cell.
		table.addCell(new PdfTableCell(new PdfParagraph("", font), 0, 1));

		// ISSUE Date
		String certificateDate = TimeUtils.formatInstantForCalibrationCertificate(getIssueDate());
		content = String.format("%1$-32s", "Issue Date:") + certificateDate;
		table.addCell(new PdfTableCell(new PdfParagraph(content, font), 0, 1));
		// Fill the rest of the row with an empty cell.
		table.addCell(new PdfTableCell(new PdfParagraph("", font), 0, 1));
		// Add calibration ID to file 
		String calibrationID = getCalibrationID();
		// The calibration ID row is left out entirely when the ID is null or only whitespace.
		if (calibrationID != null && !calibrationID.isBlank()) {
			content = String.format("%1$-32s", "Calibration ID: ") + calibrationID;
			cell = new PdfTableCell(new PdfParagraph(content, font), Border.NONE);
			cell.setHorizontalAlignment(0);
			cell.setVerticalAlignment(1);
			cell.setColspan(2);
			table.addCell(cell);
		}

		// Add file name.
		String filename = getFileName();
		// The file name row is left out when the name is null or empty.
		if (filename != null && !filename.isEmpty()) {
			content = String.format("%1$-32s", "File Name:") + filename;
			cell = new PdfTableCell(new PdfParagraph(content, font), Border.NONE);
			cell.setHorizontalAlignment(0);
			cell.setVerticalAlignment(1);
			cell.setColspan(2);
			table.addCell(cell);
		}

		return table;
	}

	@Override
	protected PdfContent getFootnotes() {
	
		PdfTable table = new PdfTable();
		table.setWidthPercentage(90);
		table.setHorizontalAlignment(0);
	
		PdfParagraph columnTitle = new PdfParagraph("Characterisation Procedure", HELVETICA_10_BOLD);
		PdfTableCell title = new PdfTableCell(columnTitle);
		title.setVerticalAlignment(2);
		title.setPaddingBottom(5);
		table.addCell(title);
		
		PdfParagraph paragraph = new PdfParagraph("", HELVETICA_10_NORMAL);
		paragraph.add(" This instruments response was characterised by fitting a linear model relating its voltage ratio to a reference instrument using fluorescein dye. "
				+ "Reference instruments were evaluated using chl-a pigment in acetone, with spectrophotometrically quantified concentration (\u00b5g/L).   ");
		table.addCell(paragraph);

		columnTitle = new PdfParagraph("Notes and limitation:", HELVETICA_10_BOLD);
		title = new PdfTableCell(columnTitle);
		title.setVerticalAlignment(2);
		title.setPaddingTop(25);
		title.setPaddingBottom(5);
		table.addCell(title);
	
		paragraph = new PdfParagraph("",  HELVETICA_10_NORMAL);
		paragraph.add(
				" - C2 is set to 0.1 as a nominal scaling factor for the in vivo fluorescence response\n"
			 + " - Fluorescence yield is species and physiology dependent\n"
			 + " - Species-specific calibration is recommended to achieve the highest measurement accuracy");

		table.addCell(paragraph);

		return table;
	}

	
	@Override
	protected int getFootnoteYPosition() {
		// A fixed vertical position for the footnotes block on the page.
		return 350;
	}
	
	@Override
	protected PdfContent getEquations() throws IOException {
		// The path and the scale factor 0.35 are both fixed for this certificate.
		return getEquation("icons/factory/certificate/chla_deri_pulse3.pdf",0.35F);
	}
	
	/**
	 * Create information about the instrument.
	 * 
	 * @return Content with instrument information
	 */
	@Override
	protected PdfParagraph getInstrumentInfo() {
		PdfParagraph paragraph = new PdfParagraph();
		addLoggerInformation(paragraph);
		addReferenceStandardEquipmentInformation(paragraph);
		return paragraph;
	}
	
	/**
	 * Get text about the instrument.
	 * 
	 * @return Description of the logger followed by the characterisation range
	 */
	@Override
	protected String getInstrumentInfoString() {
		StringBuilder builder = new StringBuilder(super.getInstrumentInfoString());
	
		OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
		// The range always starts at 0, and the upper limit is the tolerance value from the data.
		builder.append("\n").append("Characterisation range: ").append("0-").append(String.valueOf(data.getToleranceValue())).append(" ").append(getCalibrationMaterialNote()).append(getChannelUnits());

		return builder.toString();
	}

	@Override
	protected PdfPlot getPlots() {
		OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
		// No plot is produced when data is missing or there are too few points; callers receive
		// null in that case.
		if (data == null || data.hasTooFewPlotPoints()) {
			return null;
		}
		double scalingCoefficient = hasScalingCoefficient?getCalibrationInformation().getCoefficients()[2]:1;

		XYSeries series= new XYSeries("Residuals");
		// The loop is bounded by the calibration error array, so the reference array must be at
		// least that long.
		for (int i=0; i<data.getCalibrationError().length;i++) {
			// Both axes are scaled so the plot matches the values shown in the table.
			series.add(data.getReference()[i]*scalingCoefficient, data.getCalibrationError()[i]*scalingCoefficient);
		}

		return PdfPlot.getPlot(new XYSeriesCollection(series), getPlotTitle(), getPlotXAxisLabel(),getPlotYAxisLabel(), 500, 150, 10.0);
	}

	/**
	 * Return a string explaining which reference measurement was used for the
	 * current row.
	 * <p>
	 * The default method uses a different string for the zero row(s), but can be
	 * overriden for other lookups.
	 * 
	 * @param rowNum Row number of the current row
	 * @return String explaining reference measurement
	 */
	protected String getReferenceType(int rowNum) {
		// Only row 0 is the dark reading; every other row is treated as fluorescein.
		return (rowNum == 0) ? "Black cover" : "Fluorescein solution";
	}

	/**
	 * Return the short title to be used on this certificate, to avoid duplication
	 * or simplify the title of the calibration PDF document.
	 * 
	 * @return Title of this particular certificate
	 */
	@Override
	public String getTitle() {
		return "Chlorophyll Characterisation Sheet";
	}
	
	/**
	 * Generate the main title information to be included on the calibration
	 * certificate.
	 * 
	 * @return Content with title (and subtitle if applicable) information
	 */
	@Override
	protected PdfContent getTitleInfo() {
		PdfParagraph title = new PdfParagraph(getTitle(), HELVETICA_15_BOLD, 1,0);
		// Pin the title to the top of the page.
		title.setAbsolutePosition(30, 760);
		return title;
	}
}
