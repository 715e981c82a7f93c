/*
 * Produces the barometer variant of the verification certificate, reusing the parent's body
 * layout, equation and sign-off. Only the title and the as-left table change, and the factory
 * builds the certificate before returning it.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.pdf.certificates.tables.Paa10AsLeftCoefficientsTable;

import java.io.IOException;

public class Paa10VerificationCertificate extends Pa10VerificationCertificate {

  public static Paa10VerificationCertificate getPaa10VerificationCertificate(
      Paa10PcalPdfCertificateInformation information) throws IOException {
    Paa10VerificationCertificate certificate = new Paa10VerificationCertificate(information);
    certificate.buildCertificate();
    return certificate;
  }

  protected Paa10VerificationCertificate(Paa10PcalPdfCertificateInformation information) {
    super(information);
  }

  @Override
  public String getTitle() {
    return "Barometer Verification and Offset Certificate";
  }

  @Override
  protected void addAsLeftTable() {
    var table = new Paa10AsLeftCoefficientsTable();
    table.add(information.getCorrectionCoefficients());
    table.setWidthPercentage(22);
    table.setAbsolutePosition(550, 150);
    add(table);
  }
}
