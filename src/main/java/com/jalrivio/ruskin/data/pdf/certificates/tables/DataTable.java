/*
 * Table with equally weighted columns whose constructor at once adds a title cell and a row of
 * bold column headers. The caller then adds the data cells through PdfTable.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import java.util.Arrays;

public class DataTable extends PdfTable
{
	/**
	 * Gives every column weight 1 so that all widths are equal; a count of 3 yields {1, 1, 1}.
	 */
	private static float[] columnsOf(int count)
	{
		float[] columnSizes = new float[count];
		Arrays.fill(columnSizes, 1);
		return columnSizes;
	}

	private final String title;
	private final String[] columnHeaders;

	public DataTable(final String title, final String[] columnHeaders, final int columns)
	{
		super(columnsOf(columns));
		this.title = title;
		this.columnHeaders = columnHeaders;

		configure();
	}

	private void addTableColumnHeaders(final String[] simpleColumnHeaders)
	{
		for (String item : simpleColumnHeaders)
		{
			PdfTableCell cell = new PdfTableCell(new PdfParagraph(item, PdfDocument.HELVETICA_8_BOLD));
			cell.setHorizontalAlignment(2);
			cell.setVerticalAlignment(2);
			addCell(cell);
		}
	}

	private void addTableTitle()
	{
		PdfTableCell cell = new PdfTableCell(new PdfParagraph(title, PdfDocument.HELVETICA_10_BOLD));
		// The span uses the number of headers, not the column count passed to the constructor, so
		// the two must match.
		cell.setColspan(columnHeaders.length);
		cell.setAlignment(1);

		addCell(cell);
	}

	private void configure()
	{
		setSpacingAfter(25);
		setWidthPercentage(90);
		setHorizontalAlignment(1);

		addTableTitle();
		addTableColumnHeaders(columnHeaders);
	}
}
