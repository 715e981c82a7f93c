/*
 * Four-column table for the sensing foil: sensor code, pKa, foil lot and measurement range. add
 * writes one row and replaces missing text with N/A. The title "Sensing Foil" and the headings are
 * inserted before that row, with spacing 18 before and after the table.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.pdf.PdfFont;

import java.util.Locale;

public class OpHFoilInformationTable extends FormattedPdfTable
{

	private static final PdfFont VALUE_FONT = new PdfFont(1, 10, 0);
	private static final PdfFont HEADER_FONT = new PdfFont(0, 10, 1);
	private static final PdfFont TITLE_FONT = new PdfFont(0, 12, 1);
	private static final String[] COLUMN_HEADINGS = {"Sensor Code",
													 "pKa",
													 "Foil Lot No",
													 "Measurement Range"};

	public OpHFoilInformationTable()
	{
		super(new float[] {1.3f, 0.8f, 1.3f, 1.3f});
		setWidthPercentage(92);
		setHorizontalAlignment(1);
	}

	public void add(String sensorType,
					double pKa,
					String lotNumber,
					String measurementRange)
	{
		// Each text field passes through orNotApplicable, which gives "N/A" whenever
		// StringUtilities.isNullOrEmpty accepts the value.
		addCell(orNotApplicable(sensorType));
		// pKa is always printed, to three decimals in English format, so 7.5 gives "7.500".
		addCell(String.format(Locale.ENGLISH, "%.3f", pKa));
		addCell(orNotApplicable(lotNumber));
		addCell(orNotApplicable(measurementRange));
	}

	private static String orNotApplicable(String value)
	{
		return StringUtilities.isNullOrEmpty(value) ? "N/A" : value;
	}

	@Override
	protected String[] getColumnHeadings()
	{
		return COLUMN_HEADINGS;
	}

	@Override
	public int getTableCellHorizontalAlignment()
	{
		return 1;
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
		return "Sensing Foil";
	}

	@Override
	public PdfFont getTableTitleFont()
	{
		return TITLE_FONT;
	}
}
