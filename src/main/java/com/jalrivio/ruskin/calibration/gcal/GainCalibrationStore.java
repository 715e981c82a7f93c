package com.jalrivio.ruskin.calibration.gcal;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.calibration.GainCalibrationStatusEvent;
import com.jalrivio.ruskin.common.events.salesforce.SFCalibrationChannelOutcome;
import com.jalrivio.ruskin.common.events.salesforce.SFCalibrationOutcome;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.database.salesforce.SFCalibrationStage;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.CalibrationFileManager;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Persists the result of a gain calibration adjustment: the new coefficients on the instrument and
 * the new calibration records in Salesforce.
 */

public final class GainCalibrationStore {

  private static final Logger LOG = Logger.getLogger(GainCalibrationStore.class);

  /** The deployment comment is written to the first dataset of the calibration file. */
  private static final int CALIBRATION_DATASET_ID = 1;

  private GainCalibrationStore() {
  }

  public static String describeSaveTargets() {
    return "Save will store the calibration on the instrument and in Salesforce.";
  }

  /**
   * Restores the snapshots and files each channel in Salesforce as approved or rejected, depending
   * on whether its coefficients pass the Opt26 checks.
   */
  public static void reportFailedRun(ClientL2Model instrument, List<GainCalibrationSnapshot> snapshots, String calibrationFilePath,
      boolean offsetsOnly) {
    // With no channels there is nothing to file or record.
    if (snapshots.isEmpty()) {
      return;
    }

    // Restores the coefficients first, so the checks and Salesforce see the values from before the
    // run.
    List<L2RuskinChannel> channels = GainCalibrationSnapshot.channelsOf(snapshots);
    List<SFCalibrationChannelOutcome> outcomes = new ArrayList<>();
    for (L2RuskinChannel channel : channels) {
      outcomes.add(new SFCalibrationChannelOutcome(channel,
          Opt26CoefficientValidator.passes(channel, offsetsOnly) ? SFCalibrationOutcome.APPROVED : SFCalibrationOutcome.REJECTED));
    }
    writeToSalesforce(instrument.getSerialID(), outcomes, calibrationFilePath);
  }
  
  /**
   * Restores the snapshots, stores the coefficients on the instrument and registers them in
   * Salesforce. The instrument write happens first: the Salesforce records are only written once the
   * instrument accepts the coefficients. A null instrument means no instrument is connected, so only
   * Salesforce is updated.
   */
  public static GainCalibrationSaveResult save(ClientL2Model instrument, List<GainCalibrationSnapshot> snapshots,
      String calibrationFilePath, String serialId) {
    // Restoring here makes the snapshots, not the channels' current state, the values that are
    // saved.
    snapshots.forEach(GainCalibrationSnapshot::restore);

    List<L2RuskinChannel> channels = snapshots.stream().map(GainCalibrationSnapshot::channel).collect(Collectors.toList());
    if (instrument != null) {
      IL2Calibration[] calibrations = channels.stream().map(L2RuskinChannel::getCalibration).toArray(IL2Calibration[]::new);
      try {
        if (!instrument.setCalibrationCoefficients(calibrations)) {
          LOG.error(String.format("Instrument: %s - refused the gain calibration coefficients", serialId));
          return GainCalibrationSaveResult.failure("The instrument did not accept the calibration.");
        }
      } catch (RBRFatalException | RBRWarningException | RBRErrorException e) {
        LOG.error(String.format("Instrument: %s - failed to write gain calibration coefficients", serialId), e);
        return GainCalibrationSaveResult.failure(String.format("The instrument did not accept the calibration: %s", e.getMessage()));
      }
    }

    // An instrument that accepted the write is marked STORED. With no instrument the record is
    // only APPROVED, and it has no stored date.
    SFCalibrationOutcome outcome = instrument == null ? SFCalibrationOutcome.APPROVED : SFCalibrationOutcome.STORED;
    if (!writeToSalesforce(serialId, SFCalibrationChannelOutcome.of(channels, outcome), calibrationFilePath)) {
      return instrument == null ? GainCalibrationSaveResult.failure("The calibration was not recorded in Salesforce.")
          : GainCalibrationSaveResult.failure("Saved to the instrument, but the calibration was not recorded in Salesforce.");
    }

    if (instrument == null) {
      return GainCalibrationSaveResult.success(
          "Saved in Salesforce. The instrument is not connected, so the coefficients were not written to it.");
    }
    return GainCalibrationSaveResult.success("Saved to the instrument and in Salesforce.");
  }

  /**
   * Files one calibration record per channel in Salesforce and records the outcome in the
   * calibration file. In developer mode nothing is filed and only the status is recorded. The status
   * is also recorded when only some channels were filed. Returns whether every channel was filed.
   */
  private static boolean writeToSalesforce(String serialId, List<SFCalibrationChannelOutcome> outcomes, String calibrationFilePath) {
    // Returns true without filing anything, so callers treat developer mode as a full success.
    if (RuntimeOptions.isDeveloper()) {
      LOG.warn("WARNING!! We are not updating SF because we are in developer mode");
      recordStatus(calibrationFilePath, GainCalibrationStatus.of(outcomes));
      return true;
    }

    List<GainCalibrationStatus.ChannelOutcome> recorded = new ArrayList<>();
    try {
      SFInstrument sfInstrument = SalesforceManager.getSFDescription(serialId);
      List<SFChannel> sfChannels = sfInstrument.getChannels();
      // Returns before recordStatus, so no comment is written in this case.
      if (sfChannels.isEmpty()) {
        LOG.error(String.format("Salesforce holds no channels for instrument %s", serialId));
        UserNotification.error("Salesforce update error",
            String.format("Salesforce holds no channel records for instrument %s, so the calibration was not filed.", serialId));
        return false;
      }

      // The same technician is recorded as both operator and approver.
      SFTechnician technician = SalesforceManager.getTechnician(RuntimeOptions.getOperator());
      long now = System.currentTimeMillis();
      for (SFCalibrationChannelOutcome channelOutcome : outcomes) {
        final L2RuskinChannel channel = channelOutcome.channel();
        SFCalibrationOutcome outcome = channelOutcome.outcome();
        // Salesforce channels are matched by position, one below the channel index.
        int sfChannelIndex = channel.getIndex() - 1;
        if (sfChannelIndex < 0 || sfChannelIndex >= sfChannels.size()) {
          LOG.error(String.format("Instrument: %s - channel %d has no Salesforce channel to file against", serialId, channel.getIndex()));
          // A skipped channel leaves recorded shorter than outcomes, so the method will return
          // false.
          continue;
        }

        SFChannel sfChannel = sfChannels.get(sfChannelIndex);
        SFCalibration sfCalibration = channel.getCalibration().toSFCalibration();
        sfCalibration.setOperator(technician.getId());
        sfCalibration.setApprover(technician.getId());
        sfCalibration.setDescription(calibrationFileName(calibrationFilePath));
        if (outcome.isStored()) {
          sfCalibration.setDateStoredInLogger(now);
        } else {
          // Not stored on the instrument, so the date stays empty and the stage names the outcome
          // instead.
          sfCalibration.setStage(outcome.getStage());
        }

        String calibrationId = SalesforceManager.addCalibration(sfInstrument, sfChannel, sfCalibration);
        LOG.info(String.format("Instrument: %s, Channel: %s - Added calibration to SF: %s", serialId, channel.getIndex(), calibrationId));
        // Each filed channel gets an entry, whatever its outcome.
        recorded.add(new GainCalibrationStatus.ChannelOutcome(GainCalibrationStatus.label(channel),
            outcome != SFCalibrationOutcome.REJECTED,
            SFCalibrationStage.fromString(sfCalibration.getStage()),
            retrieveCalibrationName(calibrationId)));
      }
    } catch (Exception e) {
      LOG.error(String.format("Failed to update salesforce: %s", e.getMessage()), e);
      UserNotification.error("Salesforce update error", e.getMessage());
    }

    // The saved flag comes from the requested outcomes, not from what Salesforce actually
    // accepted.
    recordStatus(calibrationFilePath, new GainCalibrationStatus(isStoredOnInstrument(outcomes), recorded));
    // Counts filed channels, so any channel that was skipped or failed makes the result false.
    return recorded.size() == outcomes.size();
  }

  /** Whether every channel's coefficients were stored on the instrument. */
  private static boolean isStoredOnInstrument(List<SFCalibrationChannelOutcome> outcomes) {
    return outcomes.stream().allMatch(outcome -> outcome.outcome().isStored());
  }

  /** The file name of the calibration file, without its path; empty when there is no file. */
  private static String calibrationFileName(String calibrationFilePath) {
    // No path gives an empty description instead of an exception.
    return calibrationFilePath == null || calibrationFilePath.isBlank() ? "" : Path.of(calibrationFilePath).getFileName().toString();
  }

  /** The Name of the record that was added. Returns the id when it cannot be read back. */
  private static String retrieveCalibrationName(String calibrationId) {
    if (calibrationId == null || calibrationId.isEmpty()) {
      return "";
    }

    try {
      SFCalibration created = SalesforceManager.retrieveCalibration(calibrationId);
      // Falls back to the id when no record or name comes back.
      return created == null || created.getName() == null ? calibrationId : created.getName();
    } catch (Exception e) {
      // The write itself has already happened, so not knowing the name must not block the calibration.
      LOG.error(String.format("Could not read back calibration record %s", calibrationId), e);
      return calibrationId;
    }
  }

  /** Records the formatted gain calibration status as the deployment comment of the calibration file. */
  public static void recordStatus(String calibrationFilePath, GainCalibrationStatus status) {
    // An empty status is never written, so a failed or empty filing leaves any earlier comment in
    // place.
    if (calibrationFilePath == null || calibrationFilePath.isBlank() || status.channels().isEmpty()) {
      return;
    }

    try {
      CalibrationFileManager manager = SQLiteDatasetManager.openCalibrationFile(calibrationFilePath);
      manager.updateDeploymentComment(CALIBRATION_DATASET_ID, status.format());
      LOG.info(String.format("Recorded the gain calibration status in %s", calibrationFilePath));
      // The event is sent only after the comment is written. Failing to send it is logged but does
      // not undo the write.
      if (!EventManager.async(new GainCalibrationStatusEvent(GainCalibrationStore.class, calibrationFilePath, status))) {
        LOG.warn(String.format("Could not announce the gain calibration status for %s", calibrationFilePath));
      }
    } catch (RuntimeException e) {
      LOG.error(String.format("Could not record the gain calibration status in %s", calibrationFilePath), e);
    }
  }
}
