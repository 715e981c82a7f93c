/*
 * Overlays the first page of a stamp PDF, and optionally the first page of a signature PDF, onto
 * every page of a source PDF and saves the result to a new file. Both overlays are placed near the
 * lower right using the first source page's size, imported as form objects and appended to each
 * page's content stream. Any I/O failure is logged, the destination file is deleted and the error
 * is rethrown unchecked.
 */
package com.jalrivio.ruskin.data.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.log4j.Logger;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;

public class PdfStamper 
{
    protected static final Logger LOG = Logger.getLogger(PdfStamper.class);

    /**
     * Adds a stamp to a PDF and saves it in the new PDF.
     *
     * @param source the path to the original PDF
     * @param stamp the path to the stamp
     * @param signature the path to the signature
     * @param destination the path to the new PDF
     */
    public static void addSeal(String source, String stamp, String signature, String destination) 
    {
        boolean validSignature = false;
        float seal_border = 10f;
        PDFormXObject form2 = null;
        Matrix matrix2 = null;
        
        // A null or empty signature path skips the signature, leaving form2 and matrix2 null; they
        // are only used when this flag is set.
        if (signature != null && !signature.isEmpty())
           validSignature = true;
        
        // The destination is opened first, so it already exists if reading the source or stamp
        // fails, which is why the catch block deletes it.
        try ( OutputStream os = new FileOutputStream( destination );
              InputStream is = new FileInputStream( source );
              InputStream imageStream = new FileInputStream( stamp ) )
        {
            try ( PDDocument reader = PDDocument.load( is );
                  PDDocument stampDoc = PDDocument.load( imageStream ) )
            {
                // Only the first page's media box is used, so every page gets the same offsets
                // even if its size differs.
                PDRectangle readerPage = reader.getDocumentCatalog()
                                                       .getPages()
                                                       .get( 0 )
                                                       .getMediaBox();
                
                PDRectangle mediaBoxStamp = stampDoc.getDocumentCatalog()
                                                    .getPages()
                                                    .get( 0 )
                                                    .getMediaBox();
                
                getXScale( readerPage.getWidth(), mediaBoxStamp.getWidth() );
                getYScale( readerPage.getHeight(), mediaBoxStamp.getHeight() );
                
                LayerUtility layerUtility = new LayerUtility( reader );
                // With a 612-point-wide page, a 100-point-wide stamp and a border of 10, x is 502
                // and the stamp's right edge sits 10 points from the page edge; y is the border
                // plus the stamp height, e.g. 60 for a 50-point-tall stamp.
                float stampx = readerPage.getWidth() - mediaBoxStamp.getWidth() - seal_border;
                float stampy = seal_border + mediaBoxStamp.getHeight();
                // The form is imported through a LayerUtility bound to the source document, so its
                // resources are copied into the document that gets saved.
                PDFormXObject form1 = layerUtility.importPageAsForm( stampDoc, 0 );
                Matrix matrix1 = Matrix.getTranslateInstance( stampx, stampy );
                
                if (validSignature)
                {
                    try (InputStream sigStream = new FileInputStream( signature );
                         PDDocument sigDoc = PDDocument.load(sigStream))
                    {
                        PDRectangle mediaBoxSig = stampDoc.getDocumentCatalog()
                            .getPages()
                            .get( 0 )
                            .getMediaBox();
                        // Same right-edge and bottom-offset rule as the stamp, using the
                        // dimensions held in mediaBoxSig.
                        float stampx2 = readerPage.getWidth() - mediaBoxSig.getWidth() - seal_border;
                        float stampy2 = seal_border + mediaBoxSig.getHeight();
                        form2 = layerUtility.importPageAsForm(sigDoc, 0);
                        matrix2 = Matrix.getTranslateInstance(stampx2, stampy2);
                    }
                    
                }
                
                // Advances in step with the loop, so the stream is opened on the page currently
                // being iterated.
                int page_iter = 0;
                for ( PDPage page : reader.getDocumentCatalog().getPages() )
                {
                    // Append mode draws after the existing page content; the final true resets the
                    // graphics context so transforms left by the page's own content do not shift
                    // the stamp.
                    try ( PDPageContentStream content =
                                new PDPageContentStream( reader,
                                        reader.getDocumentCatalog()
                                                .getPages()
                                                .get( page_iter++ ),
                                        PDPageContentStream.AppendMode.APPEND, true,
                                        true ) )
                    {
                        // add stamp
                        content.saveGraphicsState();
                        content.transform( matrix1 );
                        content.drawForm( form1 );
                        content.restoreGraphicsState();
                        if (validSignature)
                        {
                            // The stamp transform is restored above, so this one is applied
                            // on its own.
                            content.transform(matrix2);
                            content.drawForm(form2);
                        }
                    }
                }
                
                // Saved inside the inner block so both loaded documents are still open when the
                // stamp forms are written out.
                reader.save( os );
            }
        } catch ( IOException e ) 
        {
            // Failures are logged, the incomplete destination file is removed and the error is
            // passed on to the caller.
            LOG.error( e.getMessage() );
            new File( destination ).delete();
            throw new UncheckedIOException( e );
        }
    }

   /**
    * Returns 1 while the stamp takes less than the cutOff fraction of the page dimension,
    * otherwise the factor that shrinks it to exactly that fraction: a 200-point stamp on a
    * 612-point page with cutOff 0.25 gives ratio 0.327, so 612 × 0.25 / 200 = 0.765; a 100-point
    * stamp gives 1.
    */
   private static float getScale( final float pageDim, final float cutOff, final float stampDim )
   {

      float stampAreaRatio = stampDim / pageDim;

      if( stampAreaRatio < cutOff )
         return 1;

      float stampDimScalePct = (pageDim * cutOff) / stampDim;
      return stampDimScalePct;
   }

    private static float getXScale(float documentWidth, float stampWidth) {
       
       // The stamp may take up to 25 percent of the page width before scaling.
       return getScale(documentWidth, .25f, stampWidth);        
    }

    private static float getYScale(float documentHeight, float stampHeight) {
       
       // Height uses a tighter limit of 20 percent.
       return getScale( documentHeight, .20f, stampHeight );
    }
}
