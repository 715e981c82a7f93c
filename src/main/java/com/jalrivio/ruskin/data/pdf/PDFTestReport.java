/*
 * Lays out a test certificate as a PDF and returns its bytes with the operator's signature image
 * stamped on. Subclasses supply the title, body, subject, operator, measurement time and optional
 * calibration ID through the abstract getters. createCertificate adds the logo, title, body, the
 * date and ID table, the document metadata and a fixed signature block, and then renders. getBytes
 * must run createCertificate before it reads the byte array, because the signature is stamped onto
 * output that has already been rendered.
 */
package com.jalrivio.ruskin.data.pdf;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;

import java.io.IOException;

public abstract class PDFTestReport extends PdfDocument {
  /**
   * Centre point, in PDF points, where the operator signature image is placed on the rendered
   * page; only addOperatorSignatureToCurrentDocument uses it.
   */
  private static final int operatorSignatureCenterX = 179;
  private static final int operatorSignatureCenterY = 57;
  private static final String OPERATOR_SIGNATURE_LABEL = "Operator:";
  private static final String SIGNATURE_LINE = " _________________ ";
  private static final String APPROVER_SIGNATURE_LABEL = "Approver:";
  private static final String TEST_DATE_LABEL = "Test performed on:";
  private static final String CALIBRATION_ID = "Calibration ID: ";

  public PDFTestReport() {
    // Page size comes from the facility runtime options, and the four 10s are passed unchanged to
    // PdfDocument's constructor.
    super(RuntimeOptions.getFacilityDocumentSize(), 10, 10, 10, 10);
  }

  public byte[] addOperatorSignatureToCurrentDocument(byte[] inputFile, String tech) throws IOException {
    // Looks up the signature image for the named technician and stamps it onto inputFile,
    // returning new bytes, so inputFile must already be a rendered PDF.
    return addSignature(operatorSignatureCenterX, operatorSignatureCenterY, inputFile, PdfUtils.getSignatureBytes(tech), tech);
  }

  public void createCertificate() throws IOException {
    setFooter(PdfUtils.getStandardFooter());

    //Logo
    add(getFacilityLogo());

    //Title
    PdfParagraph title = new PdfParagraph(getTitle(), HELVETICA_20_BOLD, PdfContent.ALIGN_CENTER, 20.0F);
    add(title);

    //Main body
    getReportDetails();

    //Signature info
    add(getSignatureInfo());

    //Document info
    addAuthor(getOperator());
    addCreator("RBR");
    addSubject(getSubject());
    addTitle(getMetadataTitle());

    //Signature line
    PdfColumnText signatureBlock = new PdfColumnText();
    // The column starts at x 0 and y 40 and is 600 wide and 70 high. The absolute position set
    // below replaces the x/y offset at render time, so the block is drawn with its cursor at (90,
    // 50) and horizontal bounds from 90 to 690.
    signatureBlock.setSimpleColumn(0, 40, 600, 70);
    signatureBlock.addElement(createSignatureTable());
    signatureBlock.setAbsolutePosition(90, 50);
    add(signatureBlock);

    renderContent();
  }


  protected PdfTable createSignatureTable() {
    // Four columns in the ratio 1:2:2:2 hold, in order, the operator label, its blank line, the
    // approver label and its line, so the four cells fill exactly one row; each label is right
    // aligned against its line.
    float[] colsWidth = {1, 2, 2, 2};
    PdfTable table = new PdfTable(colsWidth);
    table.setWidthPercentage(70);
    table.setHorizontalAlignment(PdfContent.ALIGN_CENTER);
    table.setSpacingAfter(10);
    PdfParagraph p = new PdfParagraph(OPERATOR_SIGNATURE_LABEL, HELVETICA_10_NORMAL);
    PdfTableCell cell = new PdfTableCell(p);
    cell.setHorizontalAlignment(PdfContent.ALIGN_RIGHT);
    cell.setVerticalAlignment(PdfContent.ALIGN_MIDDLE);
    table.addCell(cell);
    p = new PdfParagraph(SIGNATURE_LINE, HELVETICA_10_NORMAL);
    cell = new PdfTableCell(p);
    cell.setHorizontalAlignment(PdfContent.ALIGN_CENTER);
    cell.setVerticalAlignment(PdfContent.ALIGN_MIDDLE);
    table.addCell(cell);
    p = new PdfParagraph(APPROVER_SIGNATURE_LABEL, HELVETICA_10_NORMAL);
    cell = new PdfTableCell(p);
    cell.setHorizontalAlignment(PdfContent.ALIGN_RIGHT);
    cell.setVerticalAlignment(PdfContent.ALIGN_MIDDLE);
    table.addCell(cell);
    p = new PdfParagraph(SIGNATURE_LINE, HELVETICA_10_NORMAL);
    cell = new PdfTableCell(p);
    cell.setHorizontalAlignment(PdfContent.ALIGN_CENTER);
    cell.setVerticalAlignment(PdfContent.ALIGN_MIDDLE);
    table.addCell(cell);
    return table;
  }

  public byte[] getBytes() throws IOException {
    createCertificate();
    // The operator is read twice: once for the PDF author metadata and once here to pick the
    // signature image.
    return addOperatorSignatureToCurrentDocument(getByteArray(), getOperator());
  }

  protected abstract Integer getCalibrationID();

  protected abstract long getMeasurementDate();

  protected abstract String getMetadataTitle();

  public abstract String getOperator();

  protected abstract PdfParagraph getReportDetails();

  protected abstract String getSubject();

  protected abstract String getTitle();

  /**
   * Builds a two-column table. The first row holds the padded test date plus an empty cell that
   * completes the row; a second row, spanning both columns, holds the calibration ID only when one
   * is present.
   */
  private PdfTable getSignatureInfo() {
    float[] colsWidth = {1, 1};
    PdfTable table = new PdfTable(colsWidth);
    table.setWidthPercentage(80);
    table.setHorizontalAlignment(PdfContent.ALIGN_LEFT);
    table.setSpacingAfter(0);

    long measurementDate = getMeasurementDate();
    String date = TimeUtils.formatInstantForCalibrationCertificate(measurementDate);
    // %1$-20s left-justifies the label in 20 characters, so the 18-character label gets two
    // trailing spaces before the date.
    String content = String.format("%1$-20s", TEST_DATE_LABEL) + date;

    PdfTableCell cell = new PdfTableCell(new PdfParagraph(content, HELVETICA_10_NORMAL));
    cell.setHorizontalAlignment(PdfContent.ALIGN_LEFT);
    cell.setVerticalAlignment(PdfContent.ALIGN_MIDDLE);

    table.addCell(cell);
    content = "";
    PdfTableCell cell2 = new PdfTableCell(new PdfParagraph(content, HELVETICA_10_NORMAL));
    cell2.setHorizontalAlignment(PdfContent.ALIGN_LEFT);
    cell2.setVerticalAlignment(PdfContent.ALIGN_MIDDLE);
    table.addCell(cell2);

    Integer calibrationID = getCalibrationID();
    if (calibrationID != null) {
      // The 16-character label is padded to 23 characters, so seven spaces come before the ID, and
      // colspan 2 makes this cell a full row.
      PdfTableCell cell3 = new PdfTableCell(new PdfParagraph(String.format("%1$-23s", CALIBRATION_ID) + calibrationID.toString(), HELVETICA_10_NORMAL));
      cell3.setHorizontalAlignment(PdfContent.ALIGN_LEFT);
      cell3.setVerticalAlignment(PdfContent.ALIGN_MIDDLE);
      cell3.setColspan(2);
      table.addCell(cell3);
    }
    return table;
  }
}
