/*
 * Lays out a landscape pressure certificate from a Pa10PcalPdfCertificateInformation. It shows
 * as-found coefficients, reference standards, measurement results from the full scale adjustment
 * readings, the adjusted flag, as-left coefficients, the correction equation and a signature
 * block. The static factory constructs the certificate and calls buildCertificate before returning
 * it. Each table and the equation image are placed at fixed absolute positions, and subclasses
 * change the title and the as-left table by overriding getTitle and addAsLeftTable.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.latex.LaTeX;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.CalibrationSignatureBlock;
import com.jalrivio.ruskin.data.pdf.PdfImage;
import com.jalrivio.ruskin.data.pdf.certificates.tables.AdjustedTable;
import com.jalrivio.ruskin.data.pdf.certificates.tables.AsFoundCoefficientsTable;
import com.jalrivio.ruskin.data.pdf.certificates.tables.AsLeftCoefficientsTable;
import com.jalrivio.ruskin.data.pdf.certificates.tables.Pa10MeasurementResultsTable;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsTable;

import java.io.IOException;
import java.util.Objects;

public class Pa10VerificationCertificate extends LandscapePdfCertificate {

  public static Pa10VerificationCertificate getPa10VerificationCertificate(
      Pa10PcalPdfCertificateInformation information) throws IOException {
    Pa10VerificationCertificate certificate = new Pa10VerificationCertificate(information);
    certificate.buildCertificate();
    return certificate;
  }

  /**
   * Rendered as an image by addEquation; any subclass that keeps addEquation shows this same
   * polynomial.
   */
  protected static final String EQUATION = "P_c = C_0 + C_1 P_m + C_2 P_m^2 + C_3 P_m^3";

  protected final Pa10PcalPdfCertificateInformation information;

  protected Pa10VerificationCertificate(Pa10PcalPdfCertificateInformation information) {
    super(
            information.getCertificateId(),
            RuntimeOptions.getFacilityName(),
            information.getMarketingName(),
            information.getLoggerModel(),
            information.getGaugePressure(),
            information.getSerialNumber());

    // The super call above already reads from information, so a null argument fails there before
    // this check is reached.
    this.information = Objects.requireNonNull(information);
  }

  @Override
  public void createBody() throws IOException {
    addAsFoundTable();
    addReferenceStandardTable();
    addMeasurementTable();
    addAdjustedTable();
    addAsLeftTable();
    addEquation();
    addSignOffDetails();
  }

  @Override
  public String getTitle() {
    return "Pressure Offset and Full Scale Certificate";
  }

  protected void addSignOffDetails() {
    add(
            new CalibrationSignatureBlock(
                    getDocument(),
                    information.getMeasurementDate(),
                    information.getIssueDate(),
                    information.getFileName(),
                    information.getOperator(),
                    information.getApprover()
            ));
  }

  private void addAdjustedTable() {
    var table = new AdjustedTable(information.isOffsetAdjusted());
    table.setWidthPercentage(22);
    table.setAbsolutePosition(550, 180);
    add(table);
  }

  private void addAsFoundTable() {
    var table = new AsFoundCoefficientsTable();
    table.add(information.getCoefficients());
    table.setWidthPercentage(22);
    table.setAbsolutePosition(550, 500);
    add(table);
  }

  protected void addAsLeftTable() {
    // The as-left table receives the core head list, which falls back to the single core head when
    // no list was set.
    var table = new AsLeftCoefficientsTable(information.getCoreHeadsInMillimeters());
    table.add(information.getCorrectionCoefficients());
    table.setWidthPercentage(22);
    table.setAbsolutePosition(550, 150);
    add(table);
  }

  protected void addEquation() {
    var equation = LaTeX.getEquation(EQUATION, 40);
    var pdfEquation = new PdfImage(equation);
    pdfEquation.setScale(0.5f);
    // Centres the half-scale image horizontally. For a page 842 wide and an equation image 400
    // wide, the scaled width is 200 and x is (842 - 200) / 2 = 321.
    pdfEquation.setAbsolutePosition(
            (int) ((getDocument().getPage(0).getMediaBox().getWidth() - (int) (equation.getWidth() * 0.5) ) / 2f),
            250);
    add(pdfEquation);
  }

  private void addMeasurementTable() {
    var table =
            new Pa10MeasurementResultsTable(
                    hasTemperatureData(),
                    information.getPressureRating(),
                    information.getFullScalePressure());
    // Reads the full scale adjustment data, which must have been set, or List.copyOf in the getter
    // throws.
    table.add(information.getFullScaleAdjustmentData());
    table.setAbsolutePosition(0, 405);
    add(table);
  }

  private void addReferenceStandardTable() {
    var table = new ReferenceStandardsTable();
    table.setWidthPercentage(60);
    table.add(information.getReferenceStandards().toArray(new ReferenceStandardEquipment[0]));
    table.setAbsolutePosition(25, 500);
    add(table);
  }

  private boolean hasTemperatureData() {
    // True when at least one reading carries a real temperature; an empty list or all-NaN
    // temperatures gives false, and the result is passed to the measurement table's constructor.
    return information.getFullScaleAdjustmentData().stream()
            .anyMatch(d -> !Double.isNaN(d.getTemperature()));
  }
}
