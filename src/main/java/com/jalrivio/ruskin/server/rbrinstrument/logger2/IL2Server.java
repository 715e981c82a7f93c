package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.msp43xflash.firmware.FirmwareImage;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentSchedule;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.detection.IRBRIntrumentDetection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Interface containing commands/properties that all L2 servers should support.
 *
 */
public interface IL2Server extends IRBRIntrumentDetection {

  /**
   * Clear streaming buffer.
   */
  void clearStreamingBuffer();

  /**
   * Deletes all channels off an InstrumentDescription.
   *
   * @throws InstrCommException
   */
  void deleteAllChannels() throws InstrCommException;

  /**
   * Restores factory settings on the connected instrument; throws InstrCommException on comms
   * errors.
   */
  void factoryResetInstrument() throws InstrCommException;

  /**
   * Erase the dataset on the logger. May fail if there is a tether or deployment issue.
   *
   * @throws RBRFatalException   when not allowed to perform this action in the current deployment state (deployment is
   *                             waiting, sampling, ended)
   * @throws RBRWarningException if an call to the logger fails, and the call is done via an object that implements
   *                             IFSMObject
   * @throws RBRErrorException   unrecognized error
   */
  void eraseMemory() throws RBRFatalException, RBRWarningException, RBRErrorException;

  /**
   * Gets the data container key.
   *
   * @return  The data container key.
   */
  String getContainerKey();

  /**
   * Returns the address currently being interrogated while front-end modules are scanned.
   */
  int getCurrentInterrogationAddress();

  /**
   * Returns the local copy of the L2 description.
   */
  L2Description getDescription();

  /**
   * Gets the download progress as a percentage.
   *
   * @return the download percentage.
   *
   * @throws RBRWarningException in an error preventing this value to be computed.
   */
  double getDownloadProgress() throws RBRWarningException;

  /**
   * Returns the number of seconds required to download all remaining data.
   *
   * @return  integer value corresponding to the number of seconds remaining to
   *          end this download.
   * @throws RBRWarningException in an error prevents the value to be computed.
   */
  int getDownloadSecondsRemaining() throws RBRWarningException;

  /**
   * Returns the message of the most recent error reported by this server.
   */
  String getErrorMessage();

  /**
   * Modules that provide measurement channels, as found during interrogation.
   */
  List<AbstractFEModule> getChannelModuleList();

  /**
   * Modules that support the instrument but provide no channels.
   */
  List<AbstractFEModule> getSupportingModuleList();

  /**
   * Gets data present in the streaming buffer given a timestamp.
   * 
   * @param lastUpdate    Timestamp to query data from.
   * @return              An array with the data.
   */
  Object[] getFetchedData(long lastUpdate);

  /**
   * Finite-state model that gates which commands are allowed in each deployment state.
   */
  IFSMModel getFSM();

  /**
   * Throws RBRFatalException when the state cannot be determined.
   */
  L2State getInstrumentState() throws RBRFatalException;

  /**
   * Timestamp of the last response received from the instrument.
   */
  long getLastHeardFrom();

  /**
   * Timestamp of the last command sent to the instrument.
   */
  long getLastSpokenTo();

  /**
   * Returns the communication link in use for this instrument.
   */
  Link getLink();

  /**
   * Scheduled end time of logging.
   */
  long getLoggingEndTime();

  /**
   * Sampling period currently configured for logging.
   */
  int getLoggingSamplingPeriod();

  /**
   * Gets the memory used by the working dataset or downloading dataset.
   * 
   * @return the memory used
   * @throws RBRErrorException
   *             thrown on comms errors
   * @throws RBRFatalException
   *             thrown on state errors
   */
  int getMemoryUsed() throws RBRFatalException, RBRErrorException;

  /**
   * Get the memory used depending on the dataset type.
   * 
   * @param datasetType
   *            The requested {@link DownloadDatasetType }
   * @return the memory used
   * @throws InstrCommException
   *             thrown on state or comms errors
   */
  int getMemoryUsed(DownloadDatasetType datasetType)
      throws InstrCommException;

  /**
   * Model name as reported by the instrument.
   */
  String getModel();

  /**
   * Name of the port the instrument is connected on.
   */
  String getPort();

  /**
   * Serial identifier of the instrument.
   */
  String getSerialID();

  /**
   * Queries the instrument state; throws InstrCommException on comms or state errors.
   */
  L2State getState() throws InstrCommException;

  /**
   * Returns streamed samples newer than the given fetch timestamp.
   */
  Object[] getStreamedData(long lastFetch);

  /**
   * Reads the instrument clock; throws RBRErrorException when the read fails.
   */
  long getTime() throws RBRErrorException;

  /**
   * Timestamp of the newest sample received through streaming.
   */
  long getTimeOfLastStreamedSample();

  /**
   * Reads and then returns the updated power information
   *
   * @return The updated power information.
   *
   * @throws InstrCapabilityUnsupportedException If the required capability is not supported by the instrument.
   * @throws InstrCommException If a communication problem prevented getting the information.
   */
  Map<String, String> getUpdatedPowerInformation() throws InstrCapabilityUnsupportedException, InstrCommException;

  /**
   * Reports whether the server currently holds a connection.
   */
  boolean isConnected();

  boolean isDownloading();

  boolean isFetching();

  /**
   * True while the connection is still being set up.
   */
  boolean isInitialising();

  /**
   * True while front-end modules are being scanned.
   */
  boolean isInterrogatingFEModules();

  boolean isLoggingEnabled();

  boolean isRS232StreamingEnabled();

  /**
   * True when the instrument is simulated rather than physical.
   */
  boolean isSimulated();

  /**
   * True when this instrument model is handled by this server.
   */
  boolean isSupported();

  boolean isUSBStreamingEnabled();

  /**
   * True when the instrument holds no prior configuration.
   */
  boolean isVirgin();

  /**
   * Starts the attitude self-calibration utility with the given calibration interval.
   */
  void openAttitudeSelfCalibrationUtility(int calibrationInterval);

  /**
   * Reads the power information.
   *
   * @return The power information
   *
   * @throws InstrCommException If there is a comms problem.
   */
  Map<String, String> readPowerInformation() throws InstrCommException;

  /**
   * Reads pending streaming data into the streaming buffer.
   */
  void readStreamingData();

  /**
   * Reboots the CPU board.
   * 
   * @throws InstrCommException
   *             in case of comms errors
   */
  void reboot() throws InstrCommException;

  /**
   * Reboots the RT board.
   * 
   * @throws InstrCommException
   *             in case of comms errors
   */
  void rebootRT() throws InstrCommException;

  /**
   * Resets the battery counter
   * 
   * @return the state of the battery counter
   * 
   * @throws InstrCommException
   *             in case of comms errors
   */
  boolean resetBatteryCounter() throws InstrCommException;

  /**
   * Takes one sample from every channel and returns the values.
   */
  Object[] sampleAllChannels() throws RBRWarningException, RBRFatalException, RBRErrorException;

  /**
   * Writes the calibrations to the logger and reports whether it succeeded.
   */
  boolean setCalibrationCoefficients(IL2Calibration[] calibrations) throws RBRErrorException;

  /**
   * Enables or disables logging; throws RBRFatalException when the deployment state forbids it.
   */
  void setLoggingEnabled(boolean enable) throws RBRErrorException, RBRFatalException;

  /**
   * Sets the output format and reports whether it succeeded.
   */
  boolean setOutputFormat(L2OutputFormat format) throws RBRErrorException;

  /**
   * Update the date and time in the logger, may fail if there is a tether or deployment issue.
   *
   * @param time Time and date to set.
   *
   * @return True if operation succeeded otherwise False.
   *
   * @throws RBRFatalException   when not allowed to perform this action in the current deployment state (deployment is 
   *                             waiting, sampling, ended)
   * @throws RBRWarningException if an call to the logger fails, and the call is done via an object that implements
   *                             IFSMObject
   * @throws RBRErrorException   unrecognised error
   */
  boolean setTime(long time) throws RBRFatalException, RBRWarningException, RBRErrorException;

  /**
   * Starts a download using the given properties for file path and name.
   */
  void startDownload(DownloadProperties downloadProperties)
      throws RBRErrorException, RBRFatalException;

  /**
   * Starts periodic fetching of streamed data.
   */
  void startFetching();

  /**
   * Stops an active download.
   */
  void stopDownload();

  /**
   * Stops periodic fetching of streamed data.
   */
  void stopFetching();

  /**
   * Switches the real time mcu to customer firmware.
   * 
   * @throws InstrCommException
   *             in case of comms errors
   */
  void switchRTToCustomerMode() throws InstrCommException;

  /**
   * Switches the real time mcu to factory firmware.
   * 
   * @throws InstrCommException
   *             in case of comms errors
   */
  void switchRTToFactoryMode() throws InstrCommException;

  /**
   * Sync the date and time in the logger, may fail if there is a tether or deployment issue.
   *
   * @param clockSync Time and date to use to calculate clock offset.
   *
   * @return True if operation succeeded otherwise False.
   * @throws RBRFatalException   when not allowed to perform this action in the current deployment state (deployment is
   *                             waiting, sampling, ended)
   * @throws RBRWarningException if an call to the logger fails, and the call is done via an object that implements
   *                             IFSMObject
   * @throws RBRErrorException   unknown error
   */
  boolean syncTime(ClockSync clockSync) throws RBRFatalException, RBRWarningException, RBRErrorException;

  /**
   * Applies the given parameters to this server.
   */
  void udpateParameters(L2Parameters params);

  /**
   * Update the channel status of the logger.
   *
   * @return int array containing status at each channel index
   *
   * @throws  InstrCommException on comms errors.
   */
  int[] updateChannelStatus() throws InstrCommException;

  /**
   * Writes a new CPU firmware image to the instrument.
   */
  void updateCPUFirmware(FirmwareImage fw) throws InterruptedException, IOException;

  /**
   * Writes firmware to the module at index ndx.
   */
  void updateModuleFirmware(int ndx, FirmwareImage fw)
      throws InterruptedException, IOException;

  /**
   * Writes sensor definitions and reports whether it succeeded.
   */
  boolean updateSensors(IL2Sensor[] extractRuskinSensor) throws RBRErrorException;

  /**
   * True when the last download was canceled.
   */
  boolean wasDownloadCanceled();

  /**
   * Update the logger with new instrument description or wipe it clean.
   *
   * @param description an instance of {@link L2Description} with updated information.
   * @return true if the operation succeeded, false otherwise.
   * @throws RBRFatalException   wrong state of deployment
   * @throws RBRWarningException error communicating with the logger (via an IFSMObject only)
   * @throws RBRErrorException   unknown error
   */
  boolean writeDescriptionToLogger(L2Description description)
      throws RBRFatalException, RBRWarningException, RBRErrorException;

  /**
   * Responsible for writing the factory description to the logger.
   *
   * @param description an instance of {@link L2Description} with updated information.
   * @return true if the operation succeeded, false otherwise.
   * @throws RBRFatalException   wrong state of deployment
   * @throws RBRWarningException error communicating with the logger (via an IFSMObject only)
   * @throws RBRErrorException   unknown error
   */
  boolean writeFactoryDescriptionToLogger(L2Description description)
          throws RBRFatalException, RBRWarningException, RBRErrorException;

  /**
   * Moves the valve to the requested position and returns the response.
   */
  String moveValvePosition(String valvePosition) throws RBRFatalException, RBRWarningException, RBRErrorException;

  /**
   * Resumes sampling and returns the resulting state.
   */
  L2State resumeSampling() throws RBRInstrumentException;
  /**
   * Pauses sampling and returns the resulting state.
   */
  L2State pauseSampling() throws RBRInstrumentException;
  /**
   * Pauses the instrument and returns the resulting state.
   */
  L2State pause() throws InstrCommException;

  /**
   * Reads the valve position from the logger.
   *
   * @return A string with the position.
   *
   * @throws InstrCommException If a comms issue occurs.
   */
  String getValvePosition() throws InstrCommException;

  /**
   * Reads the valve's time to episode from the logger.
   *
   * @return The time to episode.
   *
   * @throws InstrCommException If a comms issue occurs.
   */
  long getValveTimeToEpisode() throws InstrCommException;

  /**
   * Returns the valve position read from the logger.
   *
   * @return A string with the position.
   */
  String readValvePosition();

  /**
   * Returns the valve's time to episode read from the logger.
   *
   * @return The time to episode.
   */
  long readValveTimeToEpisode();

}
