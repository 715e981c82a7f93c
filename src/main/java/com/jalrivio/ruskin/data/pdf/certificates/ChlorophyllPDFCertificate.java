/*
 * Chlorophyll form of the fluorometer certificate: it keeps the parent's layout and changes only
 * the title.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import java.io.IOException;

public class ChlorophyllPDFCertificate extends FluorometerPDFCertificate {

  /**
   * The constructor is protected, so other callers use this factory, which builds the certificate
   * before it returns it.
   */
  public static ChlorophyllPDFCertificate getCertificate(FluorometerCalibrationCertificateInformation calibrationInfo) throws IOException {
    ChlorophyllPDFCertificate certificate = new ChlorophyllPDFCertificate(calibrationInfo);
    certificate.buildCertificate();
    return certificate;
  }

  protected ChlorophyllPDFCertificate(FluorometerCalibrationCertificateInformation calibration) {
    super(calibration);
  }

  @Override
  public String getTitle() {
    return "Chlorophyll Calibration Certificate";
  }
}
