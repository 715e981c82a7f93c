/*
 * Holds the state shared while content is laid out on one PDF page: the wrapper document, the
 * PDFBox document, the current content stream, a mutable cursor, and optional absolute position
 * and horizontal bounds. The page size is fixed once, at construction, from the document's
 * orientation. Content objects read the cursor, draw through the content stream, then move the
 * cursor so the next object starts below them.
 */
package com.jalrivio.ruskin.data.pdf;

import java.awt.geom.Point2D;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfRenderContext 
{
    private final PdfDocument       pdfDocument;
    private final PDDocument        pdDocument;
    private PDPageContentStream     contentStream;
    /**
     * Final reference, but the point itself is changed in place by renderers, so every holder of
     * this object sees the moved cursor.
     */
    private final Point2D           cursor;
    private final PDPage            page;
    private Point2D                 absolutePosition;
    private Point2D                 horizontalBounds;

    public PdfRenderContext( final PdfDocument pdfDocument, 
                             final PDDocument pdDocument, 
                             final PDPageContentStream contentStream, 
                             final Point2D cursor )
    {
        this.pdfDocument = pdfDocument;
        this.pdDocument = pdDocument;
        this.contentStream = contentStream;
        this.cursor = cursor;
        // Runs after pdfDocument is assigned, because getPage reads its orientation.
        page = getPage();
    }
    
    public PdfRenderContext copy()
    {
        // The copy shares the same cursor object and content stream, so cursor moves made through
        // it also move the original; absolute position and horizontal bounds are not carried over.
        return new PdfRenderContext( pdfDocument, pdDocument, contentStream, cursor );
    }

    public Point2D getAbsolutePosition()
    {
        return absolutePosition;
    }

    public PDPageContentStream getContentStream() 
    {
        return contentStream;
    }

    public Point2D getCursor() 
    {
        return cursor;
    }

    public PdfDocument getDocument() 
    {
        return pdfDocument;
    }
    
    public Point2D getHorizontalBounds()
    {
        return horizontalBounds;
    }
    
    /**
     * Returns the height of the PDF page.
     * 
     * @return height of PDF page dimensions
     */
    public float getPageHeight()
    {
        return page.getMediaBox().getHeight();
    }
    
    /**
     * Returns the width of the PDF page.
     * 
     * @return width of PDF page dimensions
     */
    public float getPageWidth()
    {
      // Bounds hold the left edge in x and the right edge in y, so (50, 300) gives a usable width
      // of 250 instead of the full media box width.
      if( horizontalBounds != null )
         return (float) ( horizontalBounds.getY() - horizontalBounds.getX() );
      
      return page.getMediaBox().getWidth();
    }

    public PDDocument getPdDocument() 
    {
        return pdDocument;
    }
    
    public boolean hasAbsolutePosition()
    {
        if( absolutePosition != null )
            return true;

        return false;
    }

    public void setAbsolutePosition( Point2D point )
    {
        absolutePosition = point;
    }
    
    public void setContentStream( PDPageContentStream pdPageContentStream )
    {
        contentStream = pdPageContentStream;
    }
    
    public void setHorizontalBounds( Point2D horizontalBounds )
    {
       this.horizontalBounds = horizontalBounds;
    }

    private PDPage getPage()
    {
        if( pdfDocument.isLandscape() )
          return new PDPage( new PDRectangle( PDRectangle.LETTER.getHeight(), PDRectangle.LETTER.getWidth() ) );

        return new PDPage();
    }
}
