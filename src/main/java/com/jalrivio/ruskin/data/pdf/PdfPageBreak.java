/*
 * Marks a page break in the content flow. It takes no space and ignores position and alignment;
 * rendering it only asks the document to insert a new page, so the content after it starts there.
 */
package com.jalrivio.ruskin.data.pdf;

import java.io.IOException;

public class PdfPageBreak implements PdfContent {

	@Override
	public int getAlignment() {
		return 0;
	}

	@Override
	public double getHeight(PdfRenderContext context) {
		return 0;
	}

	@Override
	public double getWidth() {
		return 0;
	}

	@Override
	public void setAbsolutePosition(int newXValue, int newYValue) {
		// ignore
	}

	@Override
	public void setAlignment(int newValue) {
		//ignore
	}

	@Override
	public void render(PdfRenderContext renderContext) throws IOException {
		// create a new page for the remainder of the content
		renderContext.getDocument().insertNewPage(renderContext);
	}

}
