/*
 * Coefficient table with 10:15 column widths, titled "As Found Coefficients" and drawn with a full
 * border; its rows come from the inherited add method.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.pdf.Border;

public class AsFoundCoefficientsTable extends CoreCoefficientsTable
{
	public AsFoundCoefficientsTable()
	{
		super(new float[]
				  {
					  10,
					  15
				  });
	}

	@Override
	protected String getTableTitle()
	{
		return "As Found Coefficients";
	}

	@Override
	public Border getBorder()
	{
		return Border.FULL;
	}

}
