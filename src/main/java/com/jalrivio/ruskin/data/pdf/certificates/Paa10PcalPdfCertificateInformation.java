/*
 * Gives the barometer certificate its own information type, with the same fields and constructors
 * as its parent and nothing added.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

public class Paa10PcalPdfCertificateInformation extends Pa10PcalPdfCertificateInformation {

  public Paa10PcalPdfCertificateInformation() {}

  public Paa10PcalPdfCertificateInformation(GeneralCalibrationCertificateInformation information) {
    super(information);
  }
}
