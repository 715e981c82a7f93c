/*
 * Uploads one temperature calibration to Salesforce and returns a short status string for the
 * caller to show. The calibration's PDF certificate is rendered first; the operator and the
 * certificate bytes taken from it fill the record, along with the timestamp and coefficients. The
 * record is then matched to the instrument's channel by index and inherits correction channels
 * from that channel's active calibration. IOException and ConnectionException are logged and
 * turned into the failure string; other exceptions propagate.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.pdf.certificates.TcalPDFCertificate;
import com.sforce.ws.ConnectionException;

import java.io.IOException;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Utilities for storing calibrations in Salesforce.
 *
 */
public class TCalSalesforceUtils {

  private static final Logger LOG = Logger.getLogger(TCalSalesforceUtils.class);
  
  /**
   * Stores a calibration in Salesforce
   * @param calibration the calibration to store in Salesforce
   * @param storedInLogger whether the calibration has been stored in the logger
   * @return " Stored in SF" or " Failed SF store"
   */
  public static String addCalibrationToSalesforce(TcalCalibration calibration, boolean storedInLogger) {
    
    // The immersion supplies the logger serial number and channel index used in the lookups.
    final TcalImmersion immersion = calibration.getImmersion();
    
    // Send cal to salesforce
    try {
      TcalPDFCertificate pdf = TcalPDFCertificate.getCertificate(calibration);

      pdf.renderContent();
      byte[] bytes = pdf.getBytes();

      final SFCalibration sfCalibration = new SFCalibration();
      // The operator name printed on the certificate is used to look up the technician record,
      // whose id is stored.
      sfCalibration.setOperator(SalesforceManager.getTechnician(pdf.getOperator()).getId());

      sfCalibration.setCalibrationDate(calibration.getTstamp());
      sfCalibration.setCoreCoefficients(calibration.getCoefficients());
      sfCalibration.setCertificateBody(bytes);
      
      if (storedInLogger) {
        // The stored-in-logger date is the time of this upload; if the calibration was not stored
        // in the logger, the date is left unset.
        sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
      }

      // The instrument is looked up by the serial number as a decimal string.
      SFInstrument sfInstrument = SalesforceManager
          .getSFDescription(Integer.toString(immersion.getLoggerSerialNumber()));

      // Throws IOException if the instrument has no channel with this index. That
      // exception is among those caught below.
      final SFChannel sfchannel = sfInstrument.getChannels().stream()
          .filter(c -> c.getChannelIndex() == immersion.getChannelIndex()).findAny()
          .orElseThrow(() -> new IOException("No channel with index " + immersion.getChannelIndex()));

      
      // Correction channels are copied only when the channel has an active calibration and its
      // list is not null; otherwise they are left unset.
      Optional.ofNullable(sfchannel.getActiveCalibration()).map(SFCalibration::getCorrectionChannels)
          .ifPresent(sfCalibration::setCorrectionChannels);
      
      String channelName = sfchannel.getName();
      // The equation type is taken from the full channel name, before that name is shortened for
      // the file name.
      sfCalibration.setEquationType(Channel.get(channelName).getEquationType());
      
      if (channelName.length() < 4) {
        channelName = channelName.substring(channelName.length() - 1);
      }
      else {
        // Longer names keep their first four characters, for example "temperature" becomes "temp".
        channelName = channelName.substring(0, 4);
      }
      
      // For example, serial 12345, name "temp" and index 1 give "12345_temp_1_" followed by the
      // formatted timestamp and ".pdf".
      String certificateName = immersion.getLoggerSerialNumber() + "_" + 
                                   channelName + "_" + 
                                   sfchannel.getChannelIndex() + "_" + 
                                   TimeUtils.formatInstantForFilename(calibration.getTstamp())+ ".pdf";
      sfCalibration.setCertificateName(certificateName);                

      // The upload happens only after every field is filled; any lookup failure before this point
      // skips it.
      SalesforceManager.addCalibration(sfInstrument, sfchannel, sfCalibration);
      
      return " Stored in SF";
      
    } catch (IOException | ConnectionException e) {
      LOG.error(e.getMessage(), e);
      return " Failed SF store";
    }
  }
  
}
