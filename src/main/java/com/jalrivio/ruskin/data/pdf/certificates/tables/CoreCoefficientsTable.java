/*
 * Two-column coefficient table in which add turns an array into rows of "Cn:" labels and formatted
 * values. The "Coefficients" title is supplied by FormattedPdfTable when the first cell is added.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;

public class CoreCoefficientsTable extends FormattedPdfTable
{

	private static final int COEFFICIENT_LABEL_MAX_CHAR = 4;

	private static final int COEFFICIENT_MAX_CHAR = 15;

	public CoreCoefficientsTable()
	{
		this(new float[]
				 {
					 COEFFICIENT_LABEL_MAX_CHAR,
					 COEFFICIENT_MAX_CHAR
				 });
	}

	public CoreCoefficientsTable(final float[] columnWidths)
	{
		super(columnWidths);
	}

	/**
	 * The index restarts at 0 on every call, so adding {1.5, 2.0} yields rows "C0:" and "C1:" each
	 * time. The column switch handles only columns 0 and 1, so a table with more columns throws
	 * when it reaches column 2.
	 */
	public void add(double[] coefficients)
	{
		if (null == coefficients || 0 == coefficients.length)
		{
			throw new IllegalArgumentException("Core coefficients cannot be null or empty");
		}

		int coefficientIndex = 0;
		for (double coefficient : coefficients)
		{
			String label = null;
			String value = null;

			for (int column = 0; column < getNumberOfColumns(); column++)
			{
				switch (column)
				{
					case 0:
					{
						label = String.format("C%d:", coefficientIndex++);
						break;
					}
					case 1:
					{
						value = L2CalibrationUtil.formatForTableEntry(coefficient);
						break;
					}
					default:
					{
						throw new IllegalArgumentException("No defined field for column " + column);
					}
				}
			}
			addCell(label, value);
		}
	}

	private void addCell(final String label, final String value)
	{
		// The label is aligned 2 and the value 0; this alignment reaches only the paragraph.
		addCell(label, 2);
		addCell(value, 0);
	}

	@Override
	public int getTableCellHorizontalAlignment()
	{
		return 2;
	}

	@Override
	protected String getTableTitle()
	{
		return "Coefficients";
	}
}
