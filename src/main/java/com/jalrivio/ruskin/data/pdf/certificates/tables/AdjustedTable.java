/*
 * Builds a two-column table with a single row that pairs the "Adjusted:" label with Yes or No,
 * both cells added with alignment 2. The no-argument constructor always shows Yes.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.pdf.Border;

public class AdjustedTable extends FormattedPdfTable
{

	public AdjustedTable()
	{
		super(new float[]
				  {
					  10,
					  15
				  });

		addCell("Adjusted:", 2);
		addCell("Yes", 2);
	}

	public AdjustedTable(boolean isAdjusted)
	{
		super(new float[]
				  {
					  10,
					  15
				  });

		addCell("Adjusted:", 2);
		addCell(isAdjusted ? "Yes" : "No", 2);
	}

	@Override
	public Border getBorder()
	{
		return Border.FULL;
	}
}
