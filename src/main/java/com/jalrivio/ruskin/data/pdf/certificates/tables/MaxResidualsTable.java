/*
 * Two-column table of maximum residuals, with one row per pressure and its percent-of-full-scale
 * value, titled with the temperature. add checks the paired arrays and adds cells row by row. The
 * first cell also inserts the title and the "dbar" and "%FS" headings, so any call to
 * setTableTitle must come before add.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfFont;

public class MaxResidualsTable extends FormattedPdfTable
{

	/* Temperature value is required so as to allow modification of table title */
	private final int temperature;

	/* Table title format string (%d will be replaced with temperature) */
	private String tableTitle = "Max Residuals at %d\u00B0C";

	public MaxResidualsTable(int temperature)
	{
		super(2);

		this.temperature = temperature;

		setWidthPercentage(21);
	}

	public void add(final double[] pressureValuesInDecibars, final double[] fsValues)
	{
		if (null == pressureValuesInDecibars || 0 == pressureValuesInDecibars.length)
		{
			throw new IllegalArgumentException("Pressure values cannot be null or empty");
		}
		if (fsValues == null || 0 == fsValues.length)
		{
			throw new IllegalArgumentException("fs values cannot be null or empty");
		}
		// Pairs are matched by index, so arrays of different lengths are rejected instead of cut
		// short.
		if (pressureValuesInDecibars.length != fsValues.length)
		{
			throw new IllegalArgumentException("Pressure values and fs values must have the same length");
		}

		for (int x = 0; x < pressureValuesInDecibars.length; x++)
		{
			String value = null;
			for (int column = 0; column < getNumberOfColumns(); column++)
			{
				switch (column)
				{
					case 0:
					{
						value = L2CalibrationUtil.formatForTableEntry(pressureValuesInDecibars[x]);
						break;
					}
					case 1:
					{
						value = L2CalibrationUtil.formatForTableEntry(fsValues[x]);
						break;
					}
					default:
					{
						throw new IllegalArgumentException("No defined field for column " + column);
					}
				}
				// Cells are added in column order, pressure and then fs, so each pass over x fills
				// exactly one row.
				addCell(value);
			}
		}
	}

	@Override
	protected String[] getColumnHeadings()
	{
		return new String[]
				   {
					   "dbar",
					   "%FS"
				   };
	}

	@Override
	public Border getBorder()
	{
		return Border.FULL;
	}

	@Override
	public int getTableCellHorizontalAlignment()
	{
		return 1;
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

	@Override
	public PdfFont getTableHeaderFont()
	{
		return PdfDocument.HELVETICA_8_BOLD;
	}

	@Override
	protected String getTableTitle()
	{
		// Any title that contains % is passed to String.format with the temperature, so a literal
		// percent sign must be written as %%. A title without % is used as it is.
		return tableTitle.contains("%")
			   ? String.format(tableTitle, temperature)
			   : tableTitle;
	}

	public void setTableTitle(String tableTitle)
	{
		this.tableTitle = tableTitle;
	}
}
