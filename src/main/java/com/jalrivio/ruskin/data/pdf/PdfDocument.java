/*
 * Lays out and post-processes PDFs with PDFBox: a new document built from page size and margins
 * collects content, a header and a footer, and renderContent draws them top-down with automatic
 * page breaks, while static helpers merge, watermark and stamp signatures onto PDF byte arrays.
 * Rendering shares one PDDocument with a PdfRenderContext that carries the cursor and the current
 * page's content stream; insertNewPage and the footer loop replace that stream as pages change.
 * The expected order is add/setHeader/setFooter, then renderContent (directly or through the
 * temp-file methods), then getByteArray or write, then close. getByteArray and write save the
 * document as it stands and do not render.
 */
package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.common.RuntimeOptions;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.apache.pdfbox.util.Matrix;

public class PdfDocument
{
    protected static final Logger LOG = Logger.getLogger(PdfDocument.class);

    
	
    /**
     * Shared fonts reused by the helpers below, for example TABLE_VALUE_SMALL_TEXT for the
     * approver name and HELVETICA_10_NORMAL for usernames placed under signatures.
     */
    public static final PdfFont HELVETICA_0_BOLD                  = new PdfFont(0, 0, 1);
    public static final PdfFont HELVETICA_6_BOLD                  = new PdfFont(0, 6, 1);
    public static final PdfFont HELVETICA_8_NORMAL                = new PdfFont(0, 8, 0);
    public static final PdfFont HELVETICA_8_BOLD                  = new PdfFont(0, 8, 1);
    public static final PdfFont HELVETICA_10_NORMAL               = new PdfFont(0, 10, 0);
    public static final PdfFont HELVETICA_10_BOLD                 = new PdfFont(0, 10, 1);
    public static final PdfFont HELVETICA_10_BOLD_UNDERLINE       = new PdfFont(0, 10, 3);
    public static final PdfFont HELVETICA_12_NORMAL               = new PdfFont(0, 12, 0);
    public static final PdfFont HELVETICA_12_BOLD                 = new PdfFont(0, 12, 1);
    public static final PdfFont HELVETICA_12_BOLD_UNDERLINE       = new PdfFont(0, 12, 3);
    
    public static final PdfFont HELVETICA_14_BOLD                 = new PdfFont(0, 14, 1);
    public static final PdfFont HELVETICA_15_BOLD                 = new PdfFont(0, 15, 1);
    public static final PdfFont HELVETICA_15_BOLD_UNDERLINE       = new PdfFont(0, 15, 3);
    public static final PdfFont HELVETICA_18_BOLD                 = new PdfFont(0, 18, 1);
    public static final PdfFont HELVETICA_20_BOLD                 = new PdfFont(0, 20, 1);

    
    
    public static final PdfFont TABLE_VALUE_TEXT                  = new PdfFont(1, 12, 0);
    public static final PdfFont TABLE_VALUE_SMALL_TEXT            = new PdfFont(1, 10, 0);
    public static final PdfFont TABLE_VALUE_SMALL_TEXT_8          = new PdfFont(1, 8, 0);
    public static final PdfFont COEFFICIENT_TEXT                  = new PdfFont(1, 12, 1);
    public static final PdfFont COEFFICIENT_SMALL_TEXT            = new PdfFont(1, 10, 1);
    public static final PdfFont COEFFICIENT_SMALL_TEXT_8          = new PdfFont(1, 8, 1);

    public static final int ALIGN_LEFT      = 0;
    public static final int ALIGN_CENTER    = 1;
    public static final int ALIGN_RIGHT     = 2;
    public static final int ALIGN_TOP       = 0;
    public static final int ALIGN_MIDDLE    = 1;
    public static final int ALIGN_BOTTOM    = 2;

    public static final float PAGE_MARGIN = 10f;

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale is; the static
     * block pins the fraction digits so 1.5 prints as "1.50000" with five digits and "1.5000000"
     * with seven.
     */
    protected static final NumberFormat DECIMAL_FORMAT_5 = NumberFormat.getInstance(Locale.ROOT);
    protected static final NumberFormat DECIMAL_FORMAT_7 = NumberFormat.getInstance(Locale.ROOT);

    static
    {
        DECIMAL_FORMAT_5.setMaximumFractionDigits(5);
        DECIMAL_FORMAT_5.setMinimumFractionDigits(5);
        DECIMAL_FORMAT_7.setMaximumFractionDigits(7);
        DECIMAL_FORMAT_7.setMinimumFractionDigits(7);
    }
    
    /** Document in PDFBox Format */
    private PDDocument          document;
    private PdfFooter           footer;
    private PdfHeader 	        header;

    /**
     * Margins are in PDF points and are read by getStartingCursorLocation and
     * contentNeedsMoreRoom; the byte-array and width/height constructors leave them at zero.
     */
    String                      pageSize;
    
	int                         marginLeft;
    int                         marginRight;
    int                         marginTop;
    int                         marginBottom;
    private boolean             isLandscape;
    
    /** PDF Metadata */
    private String              author;
    private String              creator;
    private String              subject;
    private String              title;    
    
    /**
     * Queued content, drawn in insertion order only when renderContent runs; the list is never
     * cleared, so each renderContent call draws it again into the existing pages.
     */
    private List<PdfContent>    documentContent     = new ArrayList<PdfContent>();
    
    public static PdfDocument fromBytes(byte[] bytes) throws IOException 
    {
    	return new PdfDocument(bytes);
    }
    
    /**
     * Each byte array is wrapped in an in-memory stream and merged in array order, with merge
     * buffers kept in main memory only; fewer than two inputs throw IllegalArgumentException
     * before anything is read.
     */
    public static byte[] merge(byte[][] pdfFiles) throws IOException
    {
        if (pdfFiles.length < 2)
        {
            throw new IllegalArgumentException("Requires at least 2 PDF documents to merge");
        }

        PDFMergerUtility pdfMerger = new PDFMergerUtility();
        List<InputStream> sources = new ArrayList<InputStream>();
        
        try (ByteArrayOutputStream mergedPDFOutputStream = new ByteArrayOutputStream())
        {
            for(int i = 0; i < pdfFiles.length; i++ )
            {
                sources.add(new ByteArrayInputStream(pdfFiles[i]));
            }
            pdfMerger.addSources(sources);
            pdfMerger.setDestinationStream(mergedPDFOutputStream);
            LOG.info("Merging " + sources.size() + " source documents into one PDF");
            pdfMerger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());  

            return mergedPDFOutputStream.toByteArray();
        }
    }

    public byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        document.save(byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
    
    /**
     * Serialises any PDDocument to a byte array; used by getByteArray and addDraftWatermark so
     * they save the same way.
     */
    private static byte[] toByteArray(PDDocument doc) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        doc.save(baos);
        return baos.toByteArray();
    }
    
    protected static PdfParagraph addBoldRecord(String data)
	{
		return new PdfParagraph(data, HELVETICA_10_BOLD);
	}
    
    /**
     * Draws the watermark image on every page using PREPEND mode, so it is painted before the
     * page's existing content and shows beneath it. The image is placed at (20, 20) and sized by
     * the watermark's own scale, so a 400x300 image at scale 0.5 covers 200x150 points.
     */
    protected static byte[] addDraftWatermark(byte[] document) throws IOException
    {
        PdfImage watermark = PdfImage.getImage("icons/factory/certificate/watermark.png", 90f, 10);
        watermark.setAbsolutePosition(-10, 100);
        float scale = watermark.getScale();
        PDDocument doc = PDDocument.load(document);
        PDImageXObject pdImage = watermark.getPDImage(doc);
        for (int i = 0; i < doc.getNumberOfPages(); ++i)
            try (PDPageContentStream contentStream = new PDPageContentStream(doc, doc.getPage(i), AppendMode.PREPEND, true, true))
            {
            	contentStream.drawImage(pdImage, 20, 20, pdImage.getWidth() * scale, pdImage.getHeight() * scale);
            }
        return toByteArray(doc);
    }
    
	protected static PdfParagraph addRecord(String data)
	{
		return new PdfParagraph(data, HELVETICA_10_NORMAL);
	}
	
	/**
	 * With non-empty signature bytes, the first page of that PDF is imported as a form and drawn
	 * on this document's first page translated to (x, y), followed by the username. With null or
	 * empty bytes, only the username is drawn, under the same translation.
	 */
	public void addSignatureToCurrentDocument(byte[] signatureBytes, String username, int x, int y) throws IOException
	{
	    if (signatureBytes != null && signatureBytes.length != 0)
	    {
	        try (PDDocument signature = PDDocument.load(signatureBytes))
	        {
    	        applySignature(x, y, username, document, signature);
	        }
	    }
	    else
	    {
	        try (PDPageContentStream contents = getContentStream())
	        {
	            Matrix matrix = Matrix.getTranslateInstance(x, y);
	            contents.transform(matrix);
	            placeUsername(x, y, username, contents);
            }
	    }
	}
	
	/**
	 * Returns the input unchanged when approverName is null. The first page's shape picks the
	 * stamp: when it is wider than tall, the name alone is written at a fixed spot and x, y and
	 * signatureBytes are ignored. Otherwise, a null signature returns the input unchanged, and any
	 * other signature is overlaid on the last page.
	 */
	public static byte[] addSignature (int x, int y, byte [] inputFile, byte [] signatureBytes, String approverName) throws IOException
	{
	    byte [] outputFile            = null;

	    if (approverName == null)
	    {
	        return inputFile;
	    }
	    
	    try (PDDocument         document                = PDDocument.load(inputFile);
	    )
	    {
	        ByteArrayOutputStream outputStream  = new ByteArrayOutputStream();
	        PDRectangle mediaBox = document.getPage( 0 ).getMediaBox();
	        if (mediaBox.getWidth() > mediaBox.getHeight())
	        {
	            outputFile = addApproverName(approverName, document, outputStream);
	        }
	        else
	        {
	            if (signatureBytes == null)
	            {
	                outputFile = inputFile;
	            }
	            else
	            {
	                outputFile = addApproverSignature(x, y, signatureBytes, approverName, document, outputStream);
	            }
	        }
	    }
	    return outputFile;
	}
	
	/**
	 * File-path wrapper around the byte-array addSignature: reads the whole input file, stamps it
	 * and writes the result to outputfile, replacing any existing file.
	 */
	protected static void addSignature(int signatureCenterX, int signatureCenterY, String inputFile, String outputfile,
            byte [] signatureBytes, String username) throws IOException
    {
	    byte [] inputBytes = Files.readAllBytes(new File(inputFile).toPath());

	    byte [] outputBytes = addSignature(signatureCenterX, signatureCenterY, inputBytes, signatureBytes, username);
        Files.write(new File(outputfile).toPath(), outputBytes);
    }

	/**
	 * Wraps an existing PDF as-is: no page is added, margins stay zero, and pageSize and
	 * isLandscape keep their defaults.
	 */
	public PdfDocument(byte[] bytes) throws IOException 
    {
        this.document = PDDocument.load(bytes);
    }
    
    /**
     * Creates a PdfDocument instance. In order to generate a PDF, you need to add either 
     * a header, table or paragraph to it.
     * 
     * @param pageSize Document size
     * @param marginLeft Left margin
     * @param marginRight Right margin
     * @param marginTop Top margin
     * @param marginBottom Bottom margin
     */
    public PdfDocument(String pageSize, int marginLeft, int marginRight, int marginTop, int marginBottom) 
    {
        this(pageSize, marginLeft, marginRight, marginTop, marginBottom, false);
    }
    
    /**
     * Adds the first page immediately, so renderContent always finds a page 0 to start on; its
     * size comes from getPage and depends only on isLandscape.
     */
    public PdfDocument(String pageSize, int marginLeft, int marginRight, int marginTop, int marginBottom, boolean isLandscape)
    {
        this.document = new PDDocument();
        this.pageSize = pageSize;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        this.isLandscape = isLandscape;
        document.addPage(getPage());
    }

    /**
     * Single page of an exact width and height in points, with zero margins; later pages added by
     * insertNewPage still come from getPage.
     */
    public PdfDocument(int width, int height) 
    {
        this.document = new PDDocument();
        document.addPage(new PDPage(new PDRectangle(width, height)));
    }

    public void add(PdfContent content) 
    {
        Objects.requireNonNull("cannot add null content.");
        documentContent.add(content);
    }
    
    public void addAuthor(String author)     { this.author = author; }
    
 // TODO: hook up these metadata fields to PDF metadata
    public void addCreator(String creator)   { this.creator = creator; }
    public void addSubject(String subject)   { this.subject = subject; }
    public void addTitle(String title)       { this.title = title; }

    public PDDocument getDocument()
    {
    	return document;
    }
    
    /**
     * Renders the content, then rasterises only the last page at 100 DPI as RGB into a PNG temp
     * file that is removed when the JVM exits, and returns that file's URL as a string.
     */
    public String getTempFileUrl() throws IOException 
    {
        renderContent();
        int dpi = 100;
        PDFRenderer pdfRenderer = new PDFRenderer(document);
        PDPageTree docCatalogPages = document.getDocumentCatalog().getPages();
        BufferedImage bim = pdfRenderer.renderImageWithDPI(docCatalogPages.getCount()-1, dpi, ImageType.RGB);
        File tempImageFile = File.createTempFile("calPDF", ".png");
        tempImageFile.deleteOnExit();
        try (FileOutputStream imgOut = new FileOutputStream(tempImageFile)) 
        {
            ImageIOUtil.writeImage(bim, "png", imgOut, dpi);
        }
        return tempImageFile.toURI().toURL().toExternalForm();
    }
    
    /**
     * Renders the content, saves the PDF to a temp file and returns the file's URL.
     */
    public String getTempPdfFileUrl() throws IOException 
    {
        renderContent();
        File tempFile = File.createTempFile("calPDF", ".pdf");
        tempFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(tempFile)) 
        {
            out.write(getByteArray());
        }
        return tempFile.toURI().toURL().toExternalForm();
    }

    public void setFooter(PdfFooter footer)
    {
        this.footer = footer;
    }

    public void setHeader(PdfHeader header)
    {
        this.header = header;
    }
    
    /**
     * Top-left corner inside the margins, in PDF coordinates where y grows upward: on a 612x792
     * page with marginLeft 30 and marginTop 20 the cursor starts at (30, 772).
     */
    private Point2D getStartingCursorLocation(PDPage page) 
    {
    	PDRectangle mediabox = page.getMediaBox();
    	float x = mediabox.getLowerLeftX() + marginLeft;
    	float y = mediabox.getUpperRightY() - marginTop;
    	return new Point2D.Float(x, y);
	}

	private boolean hasFooter() 
    {
       if (footer != null)
           return true;
       return false;
    }

    /**
     * Items are laid out downward from page 0's starting cursor, and a new page is inserted before
     * any item that would run past the bottom margin plus the footer height.
     */
    public void renderContent() throws IOException
	{
        Point2D beginingLocation = getStartingCursorLocation(document.getDocumentCatalog().getPages().get(0));
        Point2D cursorLocation = new Point2D.Double(beginingLocation.getX(), beginingLocation.getY());
		// The stream appends with compression and resets the graphics state, so earlier drawing on
		// page 0 keeps its effect and its transforms do not carry over.
		try (PDPageContentStream contentStream = new PDPageContentStream(document, document.getDocumentCatalog().getPages().get(0), AppendMode.APPEND, true, true);)
		{
    		PdfRenderContext context = new PdfRenderContext(this, document, contentStream, cursorLocation);
    		// The header is drawn only once, on the first page, before any content.
    		if (header != null)
            {
                header.render(context, this.document);
            }
    		
    		for (PdfContent content : documentContent) 
    		{
    			if (content != null) 
    			{
                    if (contentNeedsMoreRoom(content, context))
                    {
                        LOG.info("Inserting Page Break before " + content.toString());
                        insertNewPage(context);
                    }
                    
                    // A failing item is logged and skipped, so one bad item does not stop the
                    // remaining content or the footers from being drawn.
                    try
                    {
    			        content.render(context);
                    }
                    catch (Exception renderError)
                    {
                        LOG.error("Failed to render content. Skipping.");
                        renderError.printStackTrace();
                    }
    			    
    			    // After each item, x returns to the left margin while y keeps wherever the
    			    // item left it, so the next item starts on a new line below it.
    			    cursorLocation.setLocation(beginingLocation.getX(), cursorLocation.getY());
    			}
    		}
    		
		    // Footers are drawn after all content so that every page, including those added by
		    // page breaks, gets one; each page gets a fresh append stream because the context's
		    // stream can only write to one page.
		    if (hasFooter())
            {
                int pageIdx = 0;
                for (PDPage page : document.getDocumentCatalog().getPages())
                {
                    context.getContentStream().close();
                    context.setContentStream(new PDPageContentStream(document, document.getDocumentCatalog().getPages().get(pageIdx++), AppendMode.APPEND, true, true));
                    footer.render(context);
                }
            }
		    // Closes the stream of the last page the footer loop (or the content loop) was writing
		    // to.
		    context.getContentStream().close();
		}
	}

    /**
     * Adds a page with the same orientation rule as the first, swaps the context to a stream on it
     * and puts the cursor 30 points below the top margin, for example y = 792 - 20 - 30 = 742 on a
     * portrait Letter page with marginTop 20. This new stream is opened without compression.
     */
    public void insertNewPage(PdfRenderContext context) throws IOException
    {
        PDPage newPage = getPage();
        PDDocument document = context.getPdDocument();
        document.addPage(newPage);

        // The previous page's stream must be closed before another stream is opened on the
        // document.
        context.getContentStream().close();

        context.setContentStream(new PDPageContentStream(document, getLastPage(document), AppendMode.APPEND, true, false));
        Point2D cursor = getStartingCursorLocation(newPage);
        context.getCursor().setLocation(cursor.getX(), cursor.getY() - 30.0);
    }

    public boolean isLandscape() 
    {
    	return isLandscape;
    }

	public boolean isMultipage()
	{
	    if (document.getNumberOfPages() > 1)
	        return true;
	    return false;
	}

	protected void addNewPage()
	{
		add(new PdfPageBreak());
	}
	
	/**
	 * A logo wider than 110 pixels is scaled down to 110, so a 220-pixel logo gets scale 0.5; a
	 * narrower logo keeps its own scale.
	 */
	protected PdfImage getFacilityLogo() throws IOException
	{
	    PdfImage logo = PdfImage.fromBytes(RuntimeOptions.getFacilityLogo());
	    // this bad code will adjust the logo to make it no more than 110 pixels wide
	    if (logo.getImageWidth() > 110)
	    {
	        logo.setScale(110f/logo.getImageWidth());
	    }
		logo.setIndentationLeft(10);
        logo.setAlignment(ALIGN_LEFT);
        return logo;
	}
	
	public byte[] getByteArray() throws IOException
	{
        return toByteArray(document);
	}

	public void write(String filePath) throws IOException
	{
		try (FileOutputStream fos = new FileOutputStream(new File(filePath))) 
		{
			write(fos);
		}
	}
	
	/**
	 * Closing the buffered wrapper flushes it and also closes the given FileOutputStream.
	 */
	public void write(FileOutputStream fos) throws IOException
	{
		try (OutputStream out = new BufferedOutputStream(fos))
		{
            write(out);
		}
	}
	
	public void write(OutputStream out) throws IOException 
	{
        document.save(out);
    }
	
	/**
	 * Releases the PDDocument; the object should not be saved or rendered after this call.
	 */
	public void close() throws IOException
	{
		document.close();
	}
	
	/**
	 * Writes the name at the fixed offset (192, 52) from page 0's origin, saves the whole document
	 * into outputStream and returns those bytes.
	 */
	private static byte[] addApproverName(String approverName, PDDocument document, ByteArrayOutputStream outputStream) throws IOException 
	{
	    try (PDPageContentStream cs = new PDPageContentStream(document, document.getPage(0), AppendMode.APPEND, true, true)) 
	    {
	        cs.beginText();
	        cs.setFont(PdfDocument.TABLE_VALUE_SMALL_TEXT.getPDFont(), PdfDocument.TABLE_VALUE_SMALL_TEXT.getSize());
	        cs.newLineAtOffset(192, 52);
	        cs.showText(approverName);
	        cs.endText();
	    }
	    document.save(outputStream);
        return outputStream.toByteArray();
	}

    /**
     * Builds a throwaway one-page document holding only the signature and name, then overlays it
     * in the foreground onto the last page of the input alone; the empty map means no other page
     * gets a specific overlay.
     */
    private static byte[] addApproverSignature(int x, int y, byte[] signatureBytes, String approverName, PDDocument document, ByteArrayOutputStream outputStream) throws IOException 
    {
        PdfDocument signatureDocument = new PdfDocument(RuntimeOptions.getFacilityDocumentSize(), 30, 30, 20, 20);
        signatureDocument.addSignatureToCurrentDocument(signatureBytes, approverName, x, y);
        try (Overlay overlay = new Overlay())
        {
            overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
            overlay.setInputPDF(document);
        	overlay.setLastPageOverlayPDF(signatureDocument.getDocument());
	        PDDocument signed = overlay.overlay(new HashMap<>());
	        signed.save(outputStream);
        }
        signatureDocument.close();
        document.close();
        return outputStream.toByteArray();
    }
    
	/**
	 * Assumes at least one page; with zero pages, get(-1) would fail.
	 */
	private static PDPage getLastPage(PDDocument document) 
	{
        int numPages = document.getDocumentCatalog().getPages().getCount();
        return document.getDocumentCatalog().getPages().get(numPages - 1);
	}

	/**
	 * The translation by (x, y) moves the form's origin there, so the signature's own lower-left
	 * corner lands at (x, y) on the first page.
	 */
	private void applySignature(int x, int y, String username, PDDocument document, PDDocument signature) throws IOException
	{
		LayerUtility layerUtility = new LayerUtility(document);
		PDFormXObject form = layerUtility.importPageAsForm(signature, 0);
    	Matrix matrix = Matrix.getTranslateInstance(x, y);
		try (PDPageContentStream contents = getContentStream())
		{
    	    contents.transform(matrix);
            contents.drawForm(form);
            placeUsername(x, y, username, contents);
		}
	}

	/**
	 * Example: cursor y = 100, marginBottom = 20 and a footer 30 high leave 50 points; an item 60
	 * high forces a page break, while one exactly 50 high still fits.
	 */
	private boolean contentNeedsMoreRoom(PdfContent content, PdfRenderContext context) 
	{
		if (content.getHeight(context) > (context.getCursor().getY() - (marginBottom + getFooterHeight(context))))
			return true;
		return false;
	}

	/**
	 * Always targets the first page, appending with compression and a reset graphics state; used
	 * by the signature helpers.
	 */
	private PDPageContentStream getContentStream() throws IOException
	{
	    return new PDPageContentStream(document, document.getPage(0), AppendMode.APPEND, true, true);
	}

	private double getFooterHeight(PdfRenderContext context) 
	{
		return hasFooter() ? footer.getHeight(context) : 0.0;
	}

	/**
	 * Landscape swaps Letter's width and height to give 792x612 points; otherwise PDPage's default
	 * size is used, and pageSize is not consulted.
	 */
	private PDPage getPage() 
	{
		if (isLandscape) 
		{
            return new PDPage(new PDRectangle(PDRectangle.LETTER.getHeight(), PDRectangle.LETTER.getWidth()));
        }
        return new PDPage();
	}
	
	/**
	 * The text starts at (10, -20) in user space that the caller has already translated by (x, y),
	 * so with x = 100 and y = 200 the name's baseline begins at (110, 180) on the page; moveTo
	 * only starts a path and does not place the text.
	 */
	private void placeUsername(int x, int y, String username, PDPageContentStream contents) throws IOException 
	{
		contents.moveTo (x, y);
		contents.beginText();
		contents.setFont(HELVETICA_10_NORMAL.getPDFont(), HELVETICA_10_NORMAL.getSize());
		contents.newLineAtOffset(10, -20);
		contents.showText(username);
		contents.endText();
	}

}
