/*
 * Table of adjusted coefficients with "Coefficient" and "Value" headings and 1:1.5 column widths.
 * add writes one row per coefficient, and the title and headings are inserted before the first
 * row.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.pdf.PdfFont;

import java.util.Locale;

public class OpHAdjustedCoefficientsTable extends FormattedPdfTable
{

	private static final PdfFont VALUE_FONT = new PdfFont(1, 10, 0);
	private static final PdfFont HEADER_FONT = new PdfFont(0, 10, 1);
	private static final PdfFont TITLE_FONT = new PdfFont(0, 12, 1);
	private static final String[] COLUMN_HEADINGS = {"Coefficient", "Value"};

	public OpHAdjustedCoefficientsTable()
	{
		super(new float[] {1, 1.5f});
		setWidthPercentage(80);
		setHorizontalAlignment(1);
	}

	public void add(double[] coefficients_a)
	{
		// A null array adds nothing, and the title and headings are left out too, since no cell
		// triggers them.
		if (null == coefficients_a)
		{
			return;
		}

		for (int x = 0; x < coefficients_a.length; x++)
		{
			addCell(String.format(Locale.ENGLISH, "C%d", x));
			// Labels carry no colon, as in "C0" and "C1". Values are cast to float and written in
			// engineering format with English formatting.
			addCell(L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat((float) coefficients_a[x], Locale.ENGLISH));
		}
	}

	@Override
	protected String[] getColumnHeadings()
	{
		return COLUMN_HEADINGS;
	}

	@Override
	public int getTableCellHorizontalAlignment()
	{
		return 2;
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
		return "Adjusted coefficients";
	}

	@Override
	public PdfFont getTableTitleFont()
	{
		return TITLE_FONT;
	}
}
