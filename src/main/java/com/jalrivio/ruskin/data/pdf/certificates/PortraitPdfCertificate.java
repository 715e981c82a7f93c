/*
 * Lays out a portrait calibration certificate on top of PdfDocument. buildCertificate sets the
 * footer, then adds logo, title, instrument details, the body and a sign-off block in that order,
 * and subclasses supply the abstract pieces such as calibration info, dates and metadata. The body
 * adds calibration info, optional equations and plots, an extra-content hook, and footnotes pinned
 * at an absolute height. Helpers format coefficient rows, turn equation PDFs or PNGs into images,
 * and stamp signatures. getBytes adds the operator signature before returning the document bytes.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.latex.LaTeX;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.pdf.Border;
import com.jalrivio.ruskin.data.pdf.EquationImageProvider;
import com.jalrivio.ruskin.data.pdf.PdfColumnText;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfFont;
import com.jalrivio.ruskin.data.pdf.PdfImage;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.PdfUtils;
import com.jalrivio.ruskin.data.pdf.RcpEquationImageProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;

public abstract class PortraitPdfCertificate extends PdfDocument implements PdfCertificate {
    protected static final String OPERATOR_NAME = "                    ";
    protected static final String SIGNATURE_LINE = " _________________ ";
    protected static final String OPERATOR_SIGNATURE_LABEL = "Operator:";
    protected static final String APPROVER_SIGNATURE_LABEL = "Approver:";
    protected static final String ISSUE_DATE_LABEL = "Issue Date:";
    protected static final String MEASUREMENT_DATE_LABEL = "Calibration Date:";
    protected static final String FILENAME_LABEL = "File Name:";
    protected static final String CALIBRATIONID_LABEL = "Calibration ID: ";
    protected static final String SERIAL_NUMBER_LABEL = "s/n:";
    protected static final String REFERENCE_LABEL = "References: ";
    protected static final String COEFFICIENTS = "Coefficients";
    protected static final String TEMPERATURE = "Temperature: ";
    protected static final String TEMPERATURE_UNITS = "\u00b0C";
    /**
     * Shared by every instance, it resolves equation paths to streams or bytes for every equation
     * method below.
     */
    protected static final EquationImageProvider EQUATION_IMAGE_PROVIDER = new RcpEquationImageProvider();

    /**
     * LaTeX equations are rendered at size 40 and then scaled by 0.35, so they print at about 40 ×
     * 0.35 = 14 units.
     */
    protected static final int LATEX_EQUATION_FONT_SIZE = 40;
    protected static final float LATEX_EQUATION_SCALE = 0.35f;

    protected double verticalRange = 0;

    public PortraitPdfCertificate() {
        this(false);
    }

    /**
     * The page size comes from the runtime options, and the no-argument constructor passes false
     * for landscape.
     */
    public PortraitPdfCertificate(boolean isLandscape) {
        super(RuntimeOptions.getFacilityDocumentSize(), 30, 30, 20, 20, isLandscape);
    }

    public static PdfTableCell getHeaderCell(PdfContent text) {
        PdfTableCell cell = new PdfTableCell(text, 2, 2);
        cell.setPaddingBottom(5f);
        return cell;
    }

    /**
     * createBody calls this hook after plots and before footnotes. It is empty by default, so
     * extra content appears only when a subclass overrides it.
     */
    public void addSupplimentalContent() {
    }

    /**
     * By default the calibration coefficient is rounded to 5 decimals, the temperature coefficient
     * to 7, and the difference to 5.
     */
    public static double getCalibrationError(double calCoeff, double tempCoeff) {
        return getCalibrationError(calCoeff, 5, tempCoeff, 7, 5);
    }

    /**
     * Returns NaN if either input is NaN or infinite. Otherwise each input is rounded with
     * HALF_EVEN before subtracting, and the difference is rounded again. With the defaults, cal
     * 0.123456 becomes 0.12346 and temp 0.12 becomes 0.1200000, giving 0.00346. BigDecimal.valueOf
     * uses the double's shortest decimal string, so 0.1 rounds as written.
     */
    public static double getCalibrationError(double calCoeff, int calUnits, double tempCoeff, int tempUnits, int outputUnits) {
        if (!Double.isFinite(calCoeff) || !Double.isFinite(tempCoeff)) {
            return Double.NaN;
        }

        BigDecimal calBigD = BigDecimal.valueOf(calCoeff);
        calBigD = calBigD.setScale(calUnits, RoundingMode.HALF_EVEN);
        BigDecimal tempBigD = BigDecimal.valueOf(tempCoeff);
        tempBigD = tempBigD.setScale(tempUnits, RoundingMode.HALF_EVEN);

        return calBigD.subtract(tempBigD).setScale(outputUnits, RoundingMode.HALF_EVEN).doubleValue();
    }

    @Override
    public void addOperatorSignature(String tech) throws IOException {
        addSignatureToCurrentDocument(PdfUtils.getSignatureBytes(tech), tech, OPERATOR_SIGNATURE_X, OPERATOR_SIGNATURE_Y);
    }

    @Override
    public void renderContent() throws IOException {
        super.renderContent();
    }

    protected void addCoefficientCell(PdfTable table, PdfFont font, String text) {
        PdfParagraph phrase = new PdfParagraph(text, font);
        phrase.setLeading(1.5f);
        PdfTableCell cell = new PdfTableCell(phrase, 2, 0);
        table.addCell(cell);
    }

    /**
     * Adds two cells per coefficient: a label of prefix plus index plus colon (prefix "P" gives
     * "P0:", "P1:"), then the value. The value is narrowed to float before engineering formatting,
     * so digits beyond float precision are lost. An empty array adds nothing.
     */
    protected void addCoefficients(PdfTable table, String prefix, double[] coeffs) {
        for (int i = 0; i < coeffs.length; i++) {
            addCoefficientCell(table, COEFFICIENT_SMALL_TEXT_8, prefix + i + ":");
            addCoefficientCell(table, COEFFICIENT_SMALL_TEXT_8, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(Float.valueOf((float) coeffs[i]), Locale.ENGLISH));
        }
    }

    /**
     * Upper-cases the naming scheme's prefix for the group using the English locale, so the result
     * does not depend on the default locale.
     */
    protected String coefficientPrefix(IL2Calibration c, CoefficientGroup g) {
        return IGen4Calibration.namingOf(c).prefix(g).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Produce certificate rows for every core coefficient, marking the k-factor with
     * {@code (K)} when present.
     */
    protected void addCoreCoefficients(PdfTable table, IL2Calibration calib) {
        final double[] c = calib.getCoreCoefficients();
        final String corePrefix = coefficientPrefix(calib, CoefficientGroup.CORE);
        // The K marker is used only if the calibration supports a K-factor and its K-factor prefix
        // maps to the core group. An unrecognised prefix gives an empty Optional and so false.
        final boolean coreIsKFactor = calib.supportsKFactor()
                && CoefficientNaming.groupForPrefix(calib.getKFactorPrefix())
                    .map(g -> g == CoefficientGroup.CORE)
                    .orElse(false);

        for (int i = 0; i < c.length; i++) {
            final StringBuilder label = new StringBuilder();
            // With prefix P and K-factor index 1, the labels read P0, (K) P1, P2. If the K index
            // is outside 0..length-1, no row gets the marker.
            if (coreIsKFactor && i == calib.getKFactorIndex()) {
                label.append("(").append("K").append(")");
                label.append(" ");
            }
            label.append(corePrefix);
            label.append(i);

            addCoefficient(table, label.toString(), c[i]);
        }
    }

    /**
     * Makes the same label/value cell pair as addCoefficients, but the caller builds the name. A
     * colon is appended, and the value is also narrowed to float.
     */
    protected void addCoefficient(PdfTable table, String coefficientName, double coefficientData) {
        addCoefficientCell(table, COEFFICIENT_SMALL_TEXT_8, coefficientName + ":");
        addCoefficientCell(table, COEFFICIENT_SMALL_TEXT_8, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(Float.valueOf((float) coefficientData), Locale.ENGLISH));
    }

    /**
     * Fills one row across two columns with an empty borderless cell, leaving a blank gap between
     * coefficient groups.
     */
    protected void addCoefficientSpacer(PdfTable table, PdfFont font) {
        PdfParagraph spacer = new PdfParagraph("", font);
        PdfTableCell cell = new PdfTableCell(spacer, Border.NONE);
        cell.setHorizontalAlignment(2);
        cell.setVerticalAlignment(1);
        cell.setColspan(2);
        table.addCell(cell);
    }

    /**
     * Loads the PDF bytes, draws page 0 of the equation PDF onto page 0 as a form XObject
     * translated to (250, 250), and returns newly saved bytes. The input array is not modified.
     * The equation file must itself be a PDF because it is opened with PDDocument.load.
     */
    protected static byte[] addEquation(byte[] fileBytes, String imagepath, int x, int y) throws IOException {
        try (final PDDocument doc = PDDocument.load(fileBytes)) {
            LOG.info(String.format(" *** Adding Equation [%s] at X=%d Y=%d", imagepath, x, y));

            // Appends to page 0's content without compression and with resetContext true, so
            // earlier transforms on the page do not shift the drawn equation. All three resources
            // close before the document is saved.
            try (final PDPageContentStream contentStream = new PDPageContentStream(doc, doc.getPage(0), PDPageContentStream.AppendMode.APPEND, false, true);
                    FileInputStream sig = EQUATION_IMAGE_PROVIDER.getFileInputStream(imagepath);
                    PDDocument docSig = PDDocument.load(sig)) {

                final LayerUtility layerUtility = new LayerUtility(doc);
                final PDFormXObject form = layerUtility.importPageAsForm(docSig, 0);
                contentStream.saveGraphicsState();
                final Matrix matrix = Matrix.getTranslateInstance(250, 250);
                contentStream.transform(matrix);
                contentStream.drawForm(form);
                contentStream.restoreGraphicsState();
            }

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            doc.save(baos);
            return baos.toByteArray();
        }
    }

    protected PdfContent getEquation(String imagepath) throws IOException {
        return getEquation(imagepath, 0.4f);
    }

    /**
     * Dispatches on file extension. A PDF equation's first page is rasterized at 300 DPI, scaled
     * by percentage (0.4 by default) and given 20 units of padding after it. A PNG is returned
     * unscaled and without padding, and any other extension throws.
     */
    protected PdfContent getEquation(String imagepath, float percentage) throws IOException {
        if (isPdf(imagepath)) {
            try (PDDocument doc = PDDocument.load(EQUATION_IMAGE_PROVIDER.getFileBytes(imagepath))) {
                final PDFRenderer renderer = new PDFRenderer(doc);
                final BufferedImage awtImage = renderer.renderImageWithDPI(0, 300, ImageType.RGB);

                PdfImage image1 = new com.jalrivio.ruskin.data.pdf.PdfImage(awtImage);
                image1.setScale(percentage);
                image1.setPaddingAfter(20);

                return image1;
            }
        } else if (isImage(imagepath)) {
            return PdfImage.fromBytes(EQUATION_IMAGE_PROVIDER.getFileBytes(imagepath));
        } else {
            throw new IOException("Unsupported equation type for: " + imagepath);
        }

    }

    /**
     * This absolute-positioned variant uses scale 0.4 and no padding after the image.
     */
    protected PdfContent getEquation(String imagepath, int x, int y) throws IOException {
        return addEquation(imagepath, x, y, 0.4f, 0);
    }

    /**
     * Logs and returns null for invalid LaTeX, so callers must check the result before adding it.
     */
    protected PdfContent getLatexEquation(String equation) {
        if (!LaTeX.isValidLaTeX(equation)) {
            LOG.error("Refusing to render invalid LaTeX equation: " + equation);
            return null;
        }

        final PdfImage image1 = new PdfImage(LaTeX.getEquation(equation, LATEX_EQUATION_FONT_SIZE));
        image1.setScale(LATEX_EQUATION_SCALE);
        image1.setPaddingAfter(20);
        return image1;
    }

    /**
     * Pins a rendered PDF equation at absolute (x, y) with the given scale and spacing. The PNG
     * branch returns the image without applying x, y, scale or spacing.
     */
    protected PdfContent addEquation(String imagepath, int x, int y, float scale, int spacing) throws IOException {
        if (isPdf(imagepath)) {

            try (PDDocument doc = PDDocument.load(EQUATION_IMAGE_PROVIDER.getFileBytes(imagepath))) {
                final PDFRenderer renderer = new PDFRenderer(doc);

                final BufferedImage awtImage = renderer.renderImageWithDPI(0, 300, ImageType.RGB);
                PdfImage image1 = new com.jalrivio.ruskin.data.pdf.PdfImage(awtImage);
                image1.setScale(scale);
                image1.setAbsolutePosition(x, y);
                image1.setPaddingAfter(spacing);

                return image1;
            }
        } else if (isImage(imagepath)) {
            return PdfImage.fromBytes(EQUATION_IMAGE_PROVIDER.getFileBytes(imagepath));
        } else {
            throw new IOException("Unsupported equation type for: " + imagepath);
        }
    }

    /**
     * The check is case-insensitive and has no dot, so any name ending in these letters matches.
     * toLowerCase uses the default locale.
     */
    private boolean isImage(String imagepath) {
        return imagepath.toLowerCase().endsWith("png");
    }

    private boolean isPdf(String imagepath) {
        return imagepath.toLowerCase().endsWith("pdf");
    }

    @Override
    public void buildCertificate() throws IOException {
        // The footer is set before any content is added. Content then goes in page order, and the
        // sign-off details come last.
        setFooter(PdfUtils.getStandardFooter());
        add(getFacilityLogo());
        add(getTitleInfo());
        add(getInstrumentInfo());
        createBody();
        addSignOffDetails();
    }

    @Override
    public void createBody() throws IOException {
        // Equations and plots are added only when the subclass returns non-null. Footnotes are
        // always positioned and added, so getFootnotes must not return null. The default is an
        // empty paragraph at x 30, y 180.
        add(getCalibrationInfo());

        if (getEquations() != null) {
            add(getEquations());
        }

        if (getPlots() != null) {
            add(getPlots());
        }
        addSupplimentalContent();

        PdfContent footnotes = getFootnotes();
        footnotes.setAbsolutePosition(30, getFootnoteYPosition());
        add(footnotes);
    }

    protected PdfContent getFootnotes() {
        return new PdfParagraph("", HELVETICA_0_BOLD);
    }

    /**
     * The default heights stack the bottom blocks: footnotes at 180, the date block at 140 and
     * signatures at 50, which matches the signature image y in PdfCertificate.
     */
    protected int getFootnoteYPosition() {
        return 180;
    }

    protected int getDateBlockYPosition() {
        return 140;
    }

    protected int getSignatureBlockYPosition() {
        return 50;
    }

    /**
     * Builds one row of four columns with relative widths 1:2:2:2 across 70% of the width:
     * operator label, signature line, approver label, signature line.
     */
    protected PdfTable createSignatureTable() {
        final float[] colsWidth = {1.0F, 2.0F, 2.0F, 2.0F};
        final PdfTable table = new PdfTable(colsWidth, Border.NONE);
        table.setWidthPercentage(70);
        table.setHorizontalAlignment(1);
        table.setSpacingAfter(10);

        final PdfFont font = HELVETICA_10_NORMAL;
        PdfTableCell cell = new PdfTableCell(new PdfParagraph(OPERATOR_SIGNATURE_LABEL, font), 2, 1);
        table.addCell(cell);
        cell = new PdfTableCell(new PdfParagraph(SIGNATURE_LINE, font), 1, 1);
        table.addCell(cell);
        cell = new PdfTableCell(new PdfParagraph(APPROVER_SIGNATURE_LABEL, font), 2, 1);
        table.addCell(cell);
        cell = new PdfTableCell(new PdfParagraph(SIGNATURE_LINE, font), 1, 1);
        table.addCell(cell);

        return table;
    }

    @Override
    public byte[] getBytes() throws IOException {
        // If the runtime options name an operator, that operator's signature is stamped at the
        // operator position before the bytes are taken. With no operator, the document is returned
        // unsigned.
        if (getOperator() != null) {

            addSignatureToCurrentDocument(PdfUtils.getSignatureBytes(getOperator()), getOperator(), OPERATOR_SIGNATURE_X, OPERATOR_SIGNATURE_Y);
        }

        return getByteArray();
    }

    public String getOperator() {
        return RuntimeOptions.getOperator();
    }

    protected String getCalibrationID() {
        return "";
    }

    protected abstract PdfParagraph getCalibrationInfo() throws IOException;

    protected String getChannelUnits() {
        return "";
    }

    protected void addSignOffDetails() {
        // Document metadata is set first: the author is the runtime operator, the creator is the
        // facility name, and subclasses supply the subject and title. The date block and signature
        // table are then placed in fixed-size columns at positions from the overridable y methods.
        addAuthor(RuntimeOptions.getOperator());

        addCreator(getFacilityName());

        addSubject(getSubject());
        addTitle(getMetadataTitle());

        //Add Date
        final PdfColumnText columnText = new PdfColumnText();
        columnText.setSimpleColumn(0, 0, 500, 100);
        columnText.addElement(getDateOfCalInfo());
        columnText.setAbsolutePosition(30, getDateBlockYPosition());
        add(columnText);

        // Add Sign Off
        final PdfColumnText columnText2 = new PdfColumnText();
        columnText2.setSimpleColumn(0, 40, 600, 70);
        columnText2.addElement(createSignatureTable());
        columnText2.setAbsolutePosition(90, getSignatureBlockYPosition());
        add(columnText2);
    }

    protected PdfTable getDateOfCalInfo() {
        final PdfTable table = new PdfTable(2);
        table.setWidthPercentage(90);
        table.setHorizontalAlignment(1);
        // The second column stays empty on the date rows, and the negative spacing after pulls
        // following content upward.
        table.setSpacingAfter(-100);

        final PdfFont font = HELVETICA_10_NORMAL;

        // 1st Row Column 1: Calibration Date
        String measruementDate = TimeUtils.formatInstantForCalibrationCertificate(getMeasurementDate());
        // Pads the label to 20 characters before the date, so the 17-character "Calibration Date:"
        // gets 3 trailing spaces.
        String content = String.format("%1$-20s", MEASUREMENT_DATE_LABEL) + measruementDate;
        PdfTableCell cell = new PdfTableCell(new PdfParagraph(content, font), 0, 1);
        table.addCell(cell);

        // 1st Row Column 2: Unused space
        table.addCell(new PdfTableCell(new PdfParagraph("", font), 0, 1));

        // 2nd Row Column 1: Issue Date
        String certificateDate = TimeUtils.formatInstantForCalibrationCertificate(getIssueDate());
        // "Issue Date:" is 11 characters and is padded to 23, so 12 spaces come before the date.
        content = String.format("%1$-23s", ISSUE_DATE_LABEL) + certificateDate;
        table.addCell(new PdfTableCell(new PdfParagraph(content, font), 0, 1));

        // 2nd Row Column 2: Unused space
        table.addCell(new PdfTableCell(new PdfParagraph("", font), 0, 1));

        // 3rd row - Calibration ID
        String calibrationID = getCalibrationID();
        // This row spans both columns and is skipped for a null, empty or whitespace-only ID. The
        // default getCalibrationID returns an empty string, so the row is omitted unless a
        // subclass overrides it.
        if (calibrationID != null && !calibrationID.isBlank()) {
            content = String.format("%1$-23s", CALIBRATIONID_LABEL) + calibrationID;
            cell = new PdfTableCell(new PdfParagraph(content, font), Border.NONE);
            cell.setHorizontalAlignment(0);
            cell.setVerticalAlignment(1);
            cell.setColspan(2);
            table.addCell(cell);
        }

        // 4th row - Filename
        String filename = getFileName();
        // The check uses isEmpty rather than isBlank, so a whitespace-only file name still gets a
        // row.
        if (filename != null && !filename.isEmpty()) {
            content = String.format("%1$-23s", FILENAME_LABEL) + filename;
            cell = new PdfTableCell(new PdfParagraph(content, font), Border.NONE);
            cell.setHorizontalAlignment(0);
            cell.setVerticalAlignment(1);
            cell.setColspan(2);
            table.addCell(cell);
        }

        return table;

    }

    protected PdfContent getEquations() throws IOException {
        // default is no equations - certificate must override the method
        return null;
    }

    /**
     * Falls back to a fixed default name when the runtime options have no facility name. The
     * result is used as the PDF creator metadata.
     */
    private String getFacilityName() {
        if (RuntimeOptions.getFacilityName() != null) {
            return RuntimeOptions.getFacilityName();
        } else {
            return "Ottawa";
        }
    }

    protected abstract String getFileName();

    protected abstract PdfContent getInstrumentInfo();

    protected PdfContent getTitleInfo() {
        PdfParagraph p = new PdfParagraph(getTitle(), HELVETICA_15_BOLD, 1, 0);
        // The title is placed absolutely at x 10, y 760, independent of the flow position.
        p.setAbsolutePosition(10, 760);
        return p;
    }

    protected abstract String getInstrumentInfoString();

    protected abstract long getMeasurementDate();

    protected abstract long getIssueDate();

    protected abstract String getMetadataTitle();

    protected PdfContent getPlots() {
        // default is no plots - certificate must override the method
        return null;
    }

    protected abstract String getSubject();

    /**
     * Treats each header as a format string and substitutes the channel units. The clone leaves
     * the caller's array unchanged. For example, "Range (%s)" with units "m" gives "Range (m)",
     * and with the default empty units it gives "Range ()". A stray % in a header can make
     * String.format throw.
     */
    protected String[] headersWithUnits(String[] headers) {
        String[] newHeaders = headers.clone();

        for (int i = 0; i < newHeaders.length; i++) {
            newHeaders[i] = String.format(newHeaders[i], getChannelUnits());
        }

        return newHeaders;
    }
}
