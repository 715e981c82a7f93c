/*
 * Wraps an in-memory image as page content that can be scaled, indented or pinned to an absolute
 * position. Images come from the constructors, from encoded bytes, or from a key resolved through
 * the shared resourceLocator. render embeds the image into the context's document, draws it below
 * the context cursor or at the absolute position, and moves the cursor so that following content
 * starts after it.
 */
package com.jalrivio.ruskin.data.pdf;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfImage implements PdfContent {


	private BufferedImage bufferedImage;
	private int alignment=1;
	/**
	 * A factor, not a percentage: 1.0 draws one point per pixel and 0.5 draws at half that size.
	 */
	private float scalePercent = 1.0f;
	private float xCoord = 0.0f;
	private float yCoord = 0.0f;
	private Point2D absolutePosition;
	private float paddingAfter;
	private boolean isInline;
	private static ResourceLocator resourceLocator = new E3ResourceLocator();

	public PdfImage(BufferedImage bufferedImage) {
		this(bufferedImage, 1);
	}

	public PdfImage(BufferedImage bufferedImage, int alignment) {
		this.bufferedImage = bufferedImage;
		this.alignment = alignment;
	}

	public static PdfImage fromBytes(byte[] bytes) throws IOException {
		InputStream is = new ByteArrayInputStream(bytes);
		// ImageIO.read returns null when no reader recognizes the bytes; such an image renders
		// nothing and reports zero size.
		return new PdfImage(ImageIO.read(is));
	}

	public static PdfImage getImage(String imageKey, float scalePercent, int leftIndentation) throws IOException {
		BufferedImage bufferedImage = ImageIO.read( resourceLocator.getPathFor(imageKey));
		return new PdfImage(bufferedImage, 1);
	}

	@Override
	public void setAbsolutePosition(int newXValue, int newYValue ) {
		absolutePosition = new Point2D.Float( newXValue, newYValue);
	}

	/**
	 * @return the bufferedImage
	 */
	public BufferedImage getBufferedImage() {
		return bufferedImage;
	}

	public void setIndentationLeft(int i) {
		  // Adds to any earlier indentation rather than replacing it.
		  xCoord+=i;
	}

	@Override
	public int getAlignment() {
		return alignment;
	}

	/**
	 * @return the imageWidth
	 */
	public int getImageWidth() {
		return bufferedImage==null?0:bufferedImage.getWidth();
	}

	/**
	 * @return the imageHeight
	 */
	public int getImageHeight() {
		return bufferedImage==null?0:bufferedImage.getHeight();
	}

	public void setScale(float scale) {
		scalePercent = scale;
	}

	public void setPaddingAfter( int padding ) {
		paddingAfter = padding;
	}

	public PDImageXObject getPDImage( PDDocument pdDocument) throws IOException {
		return LosslessFactory.createFromImage(pdDocument, bufferedImage);
	}

	public float getScale() {
		return scalePercent;
	}

	@Override
	public void render(PdfRenderContext renderContext ) throws IOException {
		if (bufferedImage==null) {
			LOG.info("no buffered image");
			return;
		}

		// A new image object is embedded in the document on every render call.
		PDImageXObject pdImage = LosslessFactory.createFromImage(renderContext.getPdDocument(), bufferedImage);

		float width = pdImage.getWidth()*scalePercent;
		float height = pdImage.getHeight()*scalePercent;

		Point2D cursor = renderContext.getCursor();
		float x = getX(renderContext, xCoord);
		// The image hangs below the cursor, so its bottom edge is the cursor y minus yCoord minus
		// the scaled height.
		float y = (float) cursor.getY() - yCoord - height;
		if (absolutePosition != null) {
			x = (float) absolutePosition.getX();
			// An absolute position gives the top-left corner, so the height is subtracted to reach
			// the bottom edge; it overrides both the cursor and the indentation.
			y = (float) absolutePosition.getY() - height;
		}
		LOG.info(String.format(" Rendering image: %.0f%% size - %.0f x %.0f - X=%.0f Y=%.0f",
				scalePercent*100, width, height, x, y));
		renderContext.getContentStream().drawImage(pdImage, x, y, width, height);
		// Inline images leave the cursor at their bottom-right corner; otherwise the cursor goes
		// back to the image's left edge, paddingAfter below its bottom.
		if (isInline) {
			cursor.setLocation( x+ width, y);
		} else {
			cursor.setLocation( x , y-paddingAfter);
		}

	}

	@Override
	public double getWidth() {
		// Unscaled pixel width times the scale, the same width render draws.
		return getImageWidth()*scalePercent;
	}

	@Override
	public String toString() {
		return String.format("{IMAGE: %d x %f at %f%%}", getImageHeight(), getWidth(), scalePercent);
	}

	@Override
	public double getHeight(PdfRenderContext context) {
		return getImageHeight()*scalePercent;
	}

	@Override
	public void setAlignment(int newValue) {
		alignment = newValue;
	}



}
