package com.jalrivio.ruskin.data.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/**
 * Placing the cells of a table row.
 */
public class PdfTableTest {

	/** Content as high as given, or twice that below 150 points of width (as text wraps), noting where it is drawn. */
	private static class Block implements PdfContent {
		private final double height;
		private double drawnAtY;

		Block(double height) {
			this.height = height;
		}

		@Override
		public double getHeight(PdfRenderContext context) {
			return context.getPageWidth() < 150 ? 2 * height : height;
		}

		@Override
		public void render(PdfRenderContext context) {
			drawnAtY = context.getCursor().getY();
		}

		@Override
		public double getWidth() {
			return 0;
		}

		@Override
		public int getAlignment() {
			return 0;
		}

		@Override
		public void setAbsolutePosition(int x, int y) {
		}

		@Override
		public void setAlignment(int alignment) {
		}
	}

	@Test
	public void bottomAlignedCellSitsAtTheFootOfTheRow() throws Exception {
		PdfRenderContext context = new PdfRenderContext(new PdfDocument(612, 792), null, null, new Point2D.Double(0, 500));
		context.setHorizontalBounds(new Point2D.Double(0, 300));
		PdfTable table = new PdfTable(2);
		table.addCell(new PdfTableCell(new Block(30)));
		Block bottom = new Block(20);
		table.addCell(new PdfTableCell(bottom, 0, PdfContent.ALIGN_BOTTOM));

		table.render(context);

		// each column is 150 wide: the row is 30 high, the bottom-aligned cell 20, so it starts 10 down
		assertEquals(490, bottom.drawnAtY, 1e-9);
	}
}
