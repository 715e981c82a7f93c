package com.jalrivio.ruskin.data.pdf;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * A PdfFooter contains page elements that are positioned at the bottom of the page
 * after all other content on that page has been added
 *  
 * This implementation is a pared down version, supporting only paragraphs with alignment
 *
 */
public class PdfFooter implements PdfContent {

	private PdfParagraph paragraph;

	
	public PdfFooter(PdfParagraph paragraph) {
		// A null paragraph is replaced by an empty one, so every later call can use paragraph
		// without a null check; alignment is then forced to 1 whatever the caller set.
		this.paragraph = (paragraph == null) ?  new PdfParagraph("") : paragraph;
		this.paragraph.setAlignment(1);
	}

	@Override
	public int getAlignment() {
		return paragraph.getAlignment();		
	}

	@Override
	public double getHeight(PdfRenderContext renderContext) {

		return paragraph.getHeight(renderContext);
	}

	@Override
	public double getWidth() {

		return paragraph.getWidth();
	}

	@Override
	public void render(PdfRenderContext renderContext) throws IOException {
		PDPageContentStream contentStream = renderContext.getContentStream();
		// draw the line
		double paragraphHeight = paragraph.getHeight(renderContext);
		double offset = 10; // line offset above
		// The rule sits 10 units above the paragraph's height, measured up from the page bottom,
		// and runs from x 0 to 1000 so it spans any normal page width.
		contentStream.moveTo( 0, (float)(paragraphHeight+offset));
		contentStream.lineTo(1000, (float)(paragraphHeight+offset));
		contentStream.stroke();
		// draw text below the line
		paragraph.setAbsolutePosition(10,  (int)(paragraphHeight+offset-15));
		// Clearing the bounds lets the paragraph lay out across the full page instead of
		// inheriting limits left by earlier content.
		renderContext.setHorizontalBounds(null);
		paragraph.render(renderContext);
	}

	@Override
	public void setAbsolutePosition(int newXValue, int newYValue) {

		paragraph.setAbsolutePosition(newXValue, newYValue);
	}

	@Override
	public void setAlignment(int newValue) {
		paragraph.setAlignment(newValue);
	}
	
	@Override
	public String toString() {
		return "[FOOTER:"+paragraph+"]";
	}


}
