/*
 * Five-column table of pH calibration points. Each addPoint call writes one row: label, batch,
 * reference pH with tolerance, temperature with tolerance, and raw signal. The base class inserts
 * the title "Calibration" and the headings before the first cell, and the raw-signal column takes
 * its own alignment.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.util.Locale;

public class OpHCalibrationConditionsTable extends FormattedPdfTable
{

	private static final PdfFont VALUE_FONT = new PdfFont(1, 10, 0);
	private static final PdfFont HEADER_FONT = new PdfFont(0, 10, 1);
	private static final PdfFont TITLE_FONT = new PdfFont(0, 12, 1);
	private static final String[] COLUMN_HEADINGS = {"Calibration point\u2074", "Batch #", "Reference pH", "Temperature (\u00b0C)", "Raw Signal (counts)"};
	private static final int RAW_SIGNAL_COLUMN = 4;
	private static final double REFERENCE_PH_TOLERANCE = 0.05;
	private static final double TEMPERATURE_TOLERANCE = 0.002;
	/**
	 * Shown when the batch number is null, empty or only whitespace.
	 */
	private static final String UNKNOWN_BATCH = "######";

	public OpHCalibrationConditionsTable()
	{
		super(new float[] {1.4f, 1, 1, 1.2f, 1});
		setWidthPercentage(92);
		setHorizontalAlignment(1);
	}

	/**
	 * A reference pH of 7 gives " 7.00 ± 0.05", since width 5 pads with a space, and a temperature
	 * of 25 gives "25.000 ± 0.002". The English locale keeps the decimal point.
	 */
	public void addPoint(String pointLabel,
						 String batchNumber,
						 double referencePh,
						 double temperatureCelsius,
						 String rawSignal)
	{
		/* Calibration point */
		addCell(pointLabel);
		/* Batch number */
		addCell(batchNumber != null && !batchNumber.isBlank() ? batchNumber : UNKNOWN_BATCH );
		/* Reference pH */
		addCell(String.format(Locale.ENGLISH, "%5.2f \u00B1 %.2f", referencePh, REFERENCE_PH_TOLERANCE));
		/* Temperature */
		addCell(String.format(Locale.ENGLISH, "%6.3f \u00B1 %.3f", temperatureCelsius, TEMPERATURE_TOLERANCE));
		/* Raw signal */
		PdfTableCell cell = new PdfTableCell(new PdfParagraph(rawSignal == null ? "" : rawSignal, VALUE_FONT),
											 2,
											 getTableCellVerticalAlignment());
		// The raw-signal cell is built directly with 2 instead of through addCell(String), so its
		// border and padding are copied here by hand. The four text cells before it have already
		// triggered the title and headings.
		cell.setBorder(getTableCellBorder());
		cell.setPaddingBottom(getTableCellBottomPadding());
		addCell(cell);
	}

	@Override
	protected String[] getColumnHeadings()
	{
		return COLUMN_HEADINGS;
	}

	@Override
	protected int getHeaderHorizontalAlignment(int columnIndex)
	{
		// The header of column 4 gets 2, the same value given to the raw-signal cells.
		return columnIndex == RAW_SIGNAL_COLUMN
			   ? 2
			   : super.getHeaderHorizontalAlignment(columnIndex);
	}

	@Override
	public int getTableCellHorizontalAlignment()
	{
		return 0;
	}

	@Override
	public int getTableSpacing()
	{
		return 18;
	}

	@Override
	public PdfFont getTableCellFont()
	{
		return VALUE_FONT;
	}

	@Override
	public PdfFont getTableHeaderFont()
	{
		return HEADER_FONT;
	}

	@Override
	public String getTableTitle()
	{
		return "Calibration";
	}

	@Override
	public PdfFont getTableTitleFont()
	{
		return TITLE_FONT;
	}
}
