/*
 * Base table whose appearance comes from PdfTableFormat getters that subclasses override. The
 * first text cell added triggers a one-time setup that applies spacing and alignment and inserts
 * the title and column headings, so these always come before the data. Every text cell is then
 * built with the configured font, alignment, vertical alignment, border and bottom padding.
 */
package com.jalrivio.ruskin.data.pdf.certificates.tables;

import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfRenderContext;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.format.PdfTableFormat;

import java.io.IOException;

public class FormattedPdfTable extends PdfTable implements PdfTableFormat
{
	/**
	 * Set once the title and headings are in place and never reset, so they are added at most once
	 * per table.
	 */
	private boolean structureInserted = false;

	public FormattedPdfTable(final float[] columnWidths)
	{
		super(columnWidths);
	}

	public FormattedPdfTable(final int columnCount)
	{
		super(columnCount);
	}

	@Override
	public void addCell(final String content)
	{
		ensureStructureInserted();

		// Null content becomes an empty cell instead of failing.
		super.addCell(createFormattedCell(content != null
										  ? content
										  : ""));
	}

	/**
	 * The alignment given here reaches only the paragraph; the cell itself still takes
	 * getTableCellHorizontalAlignment.
	 */
	public void addCell(final String content, int alignment)
	{
		ensureStructureInserted();

		super.addCell(createFormattedCell(content != null
										  ? content
										  : "",
										  alignment));
	}

	@Override
	public void addCells(final String... contents)
	{
		// A null array adds nothing. Each element goes through addCell, so null elements become
		// empty cells.
		if (null == contents)
		{
			return;
		}
		for (String content : contents)
		{
			addCell(content);
		}
	}

	@Override
	public void render(final PdfRenderContext renderContext) throws IOException
	{
		super.render(renderContext);
	}

	/**
	 * With no headings here and a null title below, a subclass that overrides neither gets only
	 * data cells.
	 */
	protected String[] getColumnHeadings()
	{
		return new String[0];
	}

	protected String getTableTitle()
	{
		return null;
	}

	/* Adds the title and column headings once, before the first cell */
	private void ensureStructureInserted()
	{
		if (structureInserted)
		{
			return;
		}

		setSpacingAfter(getTableSpacing());
		setSpacingBefore(getTableSpacing());
		// The table's own horizontal alignment is taken from the cell alignment at this point,
		// replacing any value set earlier in a constructor.
		setHorizontalAlignment(getTableCellHorizontalAlignment());

		String title = getTableTitle();
		if (title != null && !title.trim().isEmpty())
		{
			PdfTableCell cell = new PdfTableCell(new PdfParagraph(title, getTableTitleFont()));
			cell.setAlignment(getTableTitleAlignment());
			cell.setPaddingBottom(getTableTitleBottomPadding());
			// The title spans every column, so it forms a row of its own.
			cell.setColspan(getNumberOfColumns());
			addCell(cell);
		}

		String[] headings = getColumnHeadings();
		if (headings != null && headings.length > 0)
		{
			for (int x = 0; x < headings.length; x++)
			{
				String heading = headings[x];
				// Null or blank headings get no cell. The index x is still passed on, so a
				// subclass can align each column separately.
				if (heading != null && !heading.trim().isEmpty())
				{
					addCell(createFormattedHeaderCell(heading, getHeaderHorizontalAlignment(x)));
				}
			}
		}

		structureInserted = true;
	}

	private PdfTableCell createFormattedCell(String contents)
	{
		return createFormattedCell(contents, getTableCellHorizontalAlignment());
	}

	private PdfTableCell createFormattedCell(String content, int horizontalAlignment)
	{
		PdfParagraph paragraph = new PdfParagraph(content, getTableCellFont(), horizontalAlignment, 0);
		PdfTableCell cell = new PdfTableCell(paragraph);
		cell.setHorizontalAlignment(getTableCellHorizontalAlignment());
		cell.setVerticalAlignment(getTableCellVerticalAlignment());
		cell.setBorder(getTableCellBorder());
		cell.setPaddingBottom(getTableCellBottomPadding());
		return cell;
	}

	protected int getHeaderHorizontalAlignment(int columnIndex)
	{
		return getTableCellHorizontalAlignment();
	}

	private PdfTableCell createFormattedHeaderCell(String content, int horizontalAlignment)
	{
		PdfParagraph paragraph = new PdfParagraph(content, getTableHeaderFont(), horizontalAlignment, 0);
		paragraph.setBorder(getTableHeaderBorder());
		PdfTableCell cell = new PdfTableCell(paragraph);
		cell.setHorizontalAlignment(horizontalAlignment);
		cell.setVerticalAlignment(getTableCellVerticalAlignment());
		cell.setPaddingBottom(getTableCellBottomPadding());
		return cell;
	}
}
