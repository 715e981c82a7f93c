/*
 * Coefficient table with 10:15 columns, small 8-point cell text, an underlined bold title font and
 * a full border. It keeps the inherited "Coefficients" title and add method.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfFont;

public class BorderedCoefficientsTable extends CoreCoefficientsTable
{
	public BorderedCoefficientsTable()
	{
		super(new float[]
				  {
					  10,
					  15
				  });
		// Width is set to 14 percent, a narrow table that fits two short columns.
		setWidthPercentage(14);
	}

	@Override
	public Border getBorder()
	{
		return Border.FULL;
	}

	@Override
	public PdfFont getTableCellFont()
	{
		return PdfDocument.TABLE_VALUE_SMALL_TEXT_8;
	}

	@Override
	public PdfFont getTableTitleFont()
	{
		return PdfDocument.HELVETICA_10_BOLD_UNDERLINE;
	}
}
