package com.jalrivio.ruskin.data.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

/**
 * Wrapping of paragraph text that is wider than the page.
 */
public class PdfParagraphTest {

	@Test
	public void lineEndingInWideGlyphsIsWrapped() {
		// The break length is estimated from the narrow start, so the wide remainder is shorter than it.
		String input = "i".repeat(60) + "W".repeat(12);
		List<String> lines = new PdfParagraph().wrapText(input, 100f, PDType1Font.HELVETICA, 10);
		// No character may be lost or doubled at a break, so the joined lines equal the input.
		assertEquals(input, String.join("", lines));
	}
}
