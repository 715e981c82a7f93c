/*
 * Draws a colored banner across the top of a certificate page: a filled band, the facility logo, a
 * fixed short text line, the title, and a right-aligned two-column table of instrument fields. The
 * seven constructor strings are held unchanged; getInstrumentInformation turns them into label and
 * value rows, and render measures those rows to size and place the table. render draws onto the
 * render context's content stream and ends by moving the context cursor below the table, so body
 * content has to be rendered after it.
 */
package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.swt.ImageUtils;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.rcp.Activator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

public class PdfHeader {
    private final String certificateNo;
    private final String facility;
    private final String marketingName;
    private final String partNumber;
    private final String pressureRating;
    private final String serialId;
    private final String title;

    protected record HeaderField(String label, String value) {
        /**
         * Appends the colon used both when measuring the label column and when drawing it, so the
         * measured and drawn widths agree.
         */
        String displayLabel() {
            return label + ":";
        }
    }

    /**
     * Null or empty values show as "N/A", so every row has visible text to measure and draw.
     */
    protected static String formatString(String value) {
        return StringUtilities.isNullOrEmpty(value) ? "N/A" : value;
    }

    protected static String pressureUnit(String pressureRating) {
        return StringUtilities.isNullOrEmpty(pressureRating) ? "" : " dbar";
    }

    public PdfHeader(String certificateNo, String facility, String marketingName, String partNumber, String pressureRating, String serialId, String title) {
        this.certificateNo = certificateNo;
        this.facility = facility;
        this.marketingName = marketingName;
        this.partNumber = partNumber;
        this.pressureRating = pressureRating;
        this.serialId = serialId;
        this.title = title;
    }

    public String getCertificateNo() {
        return certificateNo;
    }

    public void render(PdfRenderContext renderContext, PDDocument doc) throws IOException {
        // Nothing is drawn for a document without pages, because the page size is read from the
        // first page; the cursor is then left unchanged.
        if (doc.getDocumentCatalog().getPages().getCount() < 1) return;

        PDRectangle mediaBox = doc.getDocumentCatalog().getPages().get(0).getMediaBox();
        float width = mediaBox.getWidth();
        float height = mediaBox.getHeight();

        List<HeaderField> instrumentInfo = getInstrumentInformation();

        float lineSpacing = 14f;
        // The band grows only when rows need more than 85 points; with the six rows from
        // getInstrumentInformation, 14 * 6 = 84, so the height stays 85.
        float headerHeight = Math.max(85f, lineSpacing * instrumentInfo.size());

        float padding = 10f;
        float currentX = padding;

        // Draw header background
        PDPageContentStream contentStream = renderContext.getContentStream();
        contentStream.setNonStrokingColor(PdfCertificate.getHeaderColor());
        // The rectangle spans the full page width from the top edge down by headerHeight, since
        // PDF y values run upward from the bottom.
        contentStream.addRect(0, mediaBox.getHeight() - headerHeight, mediaBox.getWidth(), headerHeight);
        contentStream.fill();

        // Constants for the facility logo
        float rbrDesiredHeight = 30f;
        float rbrDesiredWidth = 80f;
        // Places the 80 by 30 logo 10 points in from the left, with its top 10 points below the
        // page top.
        float rbrY = mediaBox.getHeight() - rbrDesiredHeight - padding;

        // The logo bytes come from runtime options and pass through convertBlackToWhite before
        // being embedded as a lossless image on each render.
        BufferedImage modifiedImage = ImageUtils.convertBlackToWhite(ImageIO.read(new ByteArrayInputStream(RuntimeOptions.getFacilityLogo())));
        PDImageXObject pdImage = LosslessFactory.createFromImage(doc, modifiedImage);
        contentStream.drawImage(pdImage, padding, rbrY, rbrDesiredWidth, rbrDesiredHeight);

        // Start writing text
        contentStream.setNonStrokingColor(java.awt.Color.WHITE);
        // Both fonts are loaded into doc again on every render call.
        PDFont font = getAsciiSafeFont(doc, false);
        PDFont boldFont = getAsciiSafeFont(doc, true);

        // Write website URL (small font)
        contentStream.beginText();
        contentStream.setFont(font, 10);
        contentStream.newLineAtOffset(currentX, height - 60);
        contentStream.showText("vendor.example");
        contentStream.endText();

        // Write headline (big, bold font)
        contentStream.beginText();
        contentStream.setFont(boldFont, 15);
        // The title starts right of the logo at 10 + 80 + 2 * 10 = 110 points from the left, with
        // its baseline 30 points below the top.
        contentStream.newLineAtOffset(currentX + rbrDesiredWidth + padding * 2, height - rbrDesiredHeight);
        contentStream.showText(title);
        contentStream.endText();

        float colRight = width - padding;
        float lineY = height - padding - 5;

        float columnGap = 12f;
        float lineHeight = 12f;

        // Size 10 must match the fixed size textWidth multiplies by, or the measured columns would
        // not fit the drawn text; renderInstrumentInformation sets no font, so the rows use this
        // one.
        contentStream.setFont(font, 10);

        // Compute column widths (max label and max value)
        float labelColumnWidth = 0f;
        float valueColumnWidth = 0f;
        for (HeaderField f : instrumentInfo) {
            labelColumnWidth = Math.max(labelColumnWidth, textWidth(font, f.displayLabel()));
            valueColumnWidth = Math.max(valueColumnWidth, textWidth(font, f.value()));
        }

        // Right-aligns the table so the value column ends at colRight. For example, labels up to
        // 80 wide and values up to 60 wide on a 600-wide page give labelX = 590 - 152 = 438 and
        // valueX = 438 + 80 + 12 = 530.
        float labelX = colRight - (labelColumnWidth + columnGap + valueColumnWidth);
        float valueX = labelX + labelColumnWidth + columnGap;

        float y = lineY;
        // Rows start 15 points below the top and step down 12 each; after six rows y is 87 points
        // below the top, so the cursor ends 97 points below it.
        for (HeaderField instrument : instrumentInfo) {
            renderInstrumentInformation(contentStream, instrument, labelX, valueX, y);
            y -= lineHeight;
        }

        // Update cursor
        renderContext.getCursor().setLocation(currentX, y - padding);

        // Reset graphics state
        contentStream.setNonStrokingColor(java.awt.Color.BLACK);
    }

    /**
     * The list order is the top-to-bottom drawing order. The rating row gets its unit only when a
     * rating exists, so "600" becomes "600 dbar" while a missing rating shows just "N/A".
     */
    protected List<HeaderField> getInstrumentInformation() {
        List<HeaderField> info = new ArrayList<>();
        info.add(new HeaderField("Certificate No.", formatString(certificateNo)));
        info.add(new HeaderField("Facility", formatString(facility)));
        info.add(new HeaderField("Instrument", formatString(marketingName)));
        info.add(new HeaderField("Part number", formatString(partNumber)));
        info.add(new HeaderField("Serial number", formatString(serialId)));
        info.add(new HeaderField("Instrument rating", formatString(pressureRating) + pressureUnit(pressureRating)));
        return info;
    }

    /**
     * Returns a PDFont that supports safe handling of non ascii characters
     *
     * @param doc the pdf document the font is loaded into
     * @param isSemibold if the font should be bold or not
     * @return the safe handling font
     * @throws IOException if there is some issue reading the font resource
     */
    private PDFont getAsciiSafeFont(PDDocument doc, boolean isSemibold) throws IOException {
        // The flag only chooses which bundled TrueType file to load; PDType0Font.load embeds it
        // into doc, and the try block closes the stream once loading ends.
        String ttf = isSemibold ? "Roboto-Bold.ttf" : "Roboto-Regular.ttf";
        // Outside the platform (no bundle) the font is a class path resource, as in images.Activator.
        try (InputStream fontStream = Activator.getInstance() == null
                ? PdfHeader.class.getClassLoader().getResourceAsStream("resources/" + ttf)
                : FileLocator.openStream(
                Activator.getInstance().getBundle(),
                new Path("resources/", ttf),
                false)) {
            return PDType0Font.load(doc, fontStream);
        }
    }

    private void renderInstrumentInformation(
            PDPageContentStream stream,
            HeaderField field,
            float labelX,
            float valueX,
            float y) throws IOException {

        // Label and value are separate text objects placed at absolute coordinates, using whatever
        // font and fill color the caller last set.
        stream.beginText();
        stream.newLineAtOffset(labelX, y);
        stream.showText(field.displayLabel());
        stream.endText();

        stream.beginText();
        stream.newLineAtOffset(valueX, y);
        stream.showText(field.value());
        stream.endText();
    }

    /**
     * For example, a string 2000 glyph units wide measures 2000 / 1000 * 10 = 20 points.
     */
    private static float textWidth(PDFont font, String text) throws IOException {
        // width is in 1/1000 text space units; font size is 10 in this file
        return font.getStringWidth(text) / 1000f * 10f;
    }

}
