/*
 * Builds a complete coefficients table in the constructor: a title cell spanning both columns,
 * then one label/value row for each C coefficient, followed by one for each X coefficient. It adds
 * its cells directly through PdfTable, so no title or heading is inserted lazily.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.util.Locale;

public class CoefficientsTable extends PdfTable
{
	private static final float[] COLUMN_WIDTHS = {1, 2};
	private static final String TITLE = "Coefficients";
	private static final PdfFont FONT = new PdfFont(1, 8, 1);

	public CoefficientsTable(double[] coefficients_c, double[] coefficients_x)
	{
		super(COLUMN_WIDTHS);

		configure();
		createTableTitle(TITLE);
		createCoefficients("C", coefficients_c);
		createCoefficients("X", coefficients_x);

	}

	private void addCoefficientCell(String data)
	{
		PdfParagraph paragraph = new PdfParagraph(data, FONT);
		paragraph.setLeading(1.5f);
		PdfTableCell cell = new PdfTableCell(paragraph, 2, 0);
		addCell(cell);
	}

	private void configure()
	{
		setWidthPercentage(100);
		setHorizontalAlignment(2);
	}

	/**
	 * A null array adds no rows. Each label is the letter plus its index, so two C values give
	 * "C0:" and "C1:". Values are cast to float before formatting, so digits beyond float
	 * precision are dropped.
	 */
	private void createCoefficients(String label, double[] coefficients)
	{
		if (null == coefficients)
		{
			return;
		}

		for (int x = 0; x < coefficients.length; x++)
		{
			addCoefficientCell(label + x + ":");
			addCoefficientCell(L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat((float)coefficients[x], Locale.ENGLISH));
		}
	}

	private void createTableTitle(String title)
	{
		PdfTableCell tableCell = new PdfTableCell(new PdfParagraph(title, PdfDocument.HELVETICA_10_BOLD), 2, 2);
		tableCell.setColspan(COLUMN_WIDTHS.length);
		addCell(tableCell);
	}
}
