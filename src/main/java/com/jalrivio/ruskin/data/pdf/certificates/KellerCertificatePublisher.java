package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.RBRSalesforceException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.pdf.PdfDocument;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

/**
 * Generates the Keller calibration certificate PDF and publishes it to the user
 * appropriately.
 * <p>
 * On a calibration facility machine, the certificate is uploaded to Salesforce.
 * On the developer installation, it is written to the last data directory and
 * opened once generated.
 * </p>
 */
public final class KellerCertificatePublisher {
  /** Instance of log4j logger. */
  private static final Logger LOG = Logger.getLogger(KellerCertificatePublisher.class);

  private KellerCertificatePublisher() {
  }

  /**
   * Only runs on a calibration facility machine (uploads) or a developer install (writes and opens
   * locally); otherwise it returns at once. Every failure is logged and swallowed, so callers
   * never see an exception.
   */
  public static void publish(final String loggerSerial, final int channelIndex) {
    final boolean upload = RuntimeOptions.isCalibrationFacility();
    if (!upload && !RuntimeOptions.isDeveloper()) {
      return;
    }

    try {
      final SFSensor sensor = resolveKellerSensor(loggerSerial, channelIndex);
      if (sensor == null) {
        return;
      }

      final PdfDocument keller = KellerPA10CertificateGenerator.generate(sensor, upload);
      if (keller == null) {
        // A null document also covers missing or incomplete calibration files.
        return; // no matching calibration data, this is not a Keller sensor
      }

      openLocallyAndClose(keller, upload, sensor.getSerialNumber());

    } catch (final Exception e) {
      LOG.error("Keller certificate generation failed: " + e.getMessage(), e);
    }
  }

  private static SFSensor resolveKellerSensor(final String loggerSerial, final int channelIndex) throws SalesforceException, RBRSalesforceException {
    final SFInstrument instrument = SalesforceManager.getSFDescription(loggerSerial);
    // channelIndex is 1-based here and converted to the 0-based index the lookup expects.
    final SFChannel channel = SalesforceManager.getChannelOnIndex(instrument, channelIndex - 1);
    return channel == null ? null : channel.getSensor();
  }

  /**
   * The document is always closed, even if writing or launching throws; when uploading, nothing is
   * written locally.
   */
  private static void openLocallyAndClose(final PdfDocument keller, final boolean upload, final String serial) throws IOException {
    try {
      if (!upload) {
        final String path = new File(RBRPreferences.getLastDataDirectory(), serial + "_keller.pdf").getAbsolutePath();
        keller.write(path);
        Program.launch(path);
      }
    } finally {
      keller.close();
    }
  }
}
