package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.StartCharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {

  private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);
  private static final String CHECKING_FOR_TRANSFERS_IN_PROGRESS =
      Messages.RBRPhysicalLogger_CHECKING_FOR_TRANSFERS_IN_PROGRESS;
  private Integer instrSampleConversationDelay;
  private Integer startCharacteristics = null;
  private Map<Thresholding, Object> thresholdingParameter = new EnumMap<Thresholding, Object>(
      Thresholding.class);
  public RBRCommandHandler commandhandler;
  private RBRCommandHandler ms310PumpCommandHandler;
  private FixedLengthFIFO<Object[]> streamingBuffer;
  private FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;
  private FixedLengthFIFO<Object[]> streamingWaveBurstBuffer;
  protected Integer numberOfChannels;
  private Short state;
  protected String[] channels;
  private char[] channelAddress;
  protected Integer[] capabilities = null;
  private RBRInstrCapabilitiesBitmask capabilitiesBitMask = null;
  private ICalibration[] calibration;
  protected Boolean iscalibrated;
  private boolean isFactoryMode = false;
  private IPortIO portIO;
  private char[] basic_configuration_table = null;
  private char[] advancedFeatureBitMask = null;
  private char[] suppression_mask_table = null;
  private ArrayList<String> metaTableRetrievalStatusMessages;
  private volatile boolean metatableActionComplete = false;
  private Integer currentPicInterrogationAddress = null;
  private volatile boolean finishedInterrogation = true;

  private FrontEndCommsInterrogation frontEndCommsInterrogation;

  protected void configureMetaTable(String channel) throws InstrCommException {

    String results = null;

    metaTableRetrievalStatusMessages.add(CHECKING_FOR_TRANSFERS_IN_PROGRESS);
    // Poll until the status reply is "0000" or "00" followed by this channel; any other reply
    // means another transfer is still running. A null reply keeps the loop going, so there is no
    // timeout if the instrument never answers that way.
    while (results == null || !(results.equals("0000") || results.equals("00" + channel))) {
      results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
      metaTableRetrievalStatusMessages.add(parseX00Response("05", results));
      LOG.info("RESULTS: " + results);
    }

    // Reset so the second loop polls at least once; otherwise the idle reply from the first loop
    // would end it straight away.
    results = null;
    commandhandler.command_IX03(channel);
    // the status of the previous poll is recorded before polling again
    while (results == null || !(results.equals("0000") || results.equals("00" + channel))) {
      // On the first pass results is null, so the parsed status comes from a null response before
      // any poll has been made.
      metaTableRetrievalStatusMessages.add(parseX00Response("03", results));
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        LOG.error(e.getMessage());
      }
      // The same status poll as the first loop, paced one second apart while the meta table
      // transfer for this channel runs.
      results = portIO.sendAndReceiveRegExp("!X0000", 1500, "(.*)MTS\r\n", 2);
    }
    // Set only after both loops end; readers of this volatile flag see completion only once the
    // instrument reports idle or done for this channel.
    metatableActionComplete = true;
  }

  protected synchronized double convertThresholdLimitToDouble(Integer ivalue) {
    double[] calCoeffs = null;

    // Unboxing throws if no CHANNEL entry has been stored in the thresholding parameters, so a
    // channel must be set before converting a limit.
    int channelIndex = (Integer) thresholdingParameter.get(Thresholding.CHANNEL);
    if (iscalibrated) {
      calCoeffs = calibration[channelIndex].getCoefficients();
    } else {
      // Otherwise set default calibration
      calCoeffs =
          getDefaultCalibrationCoefficients((Integer) thresholdingParameter
              .get(Thresholding.CHANNEL));
    }

    double dvalue;
    int tmp = ((Integer) thresholdingParameter.get(Thresholding.CHANNEL)).intValue();
    // Temperature channels use their own calibration form; every other channel uses the generic
    // one. Both take the first four coefficients, so the coefficient array needs at least four
    // entries.
    if (channels[tmp].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
      dvalue =
          new TemperatureCalibration(calCoeffs[0], calCoeffs[1], calCoeffs[2], calCoeffs[3])
              .computeValueFromInt(ivalue.intValue());
    } else {
      dvalue =
          new GenericCalibration(calCoeffs[0], calCoeffs[1], calCoeffs[2], calCoeffs[3])
              .computeValueFromInt(ivalue.intValue());
    }
    return dvalue;
  }

  public final synchronized void doPrimarySetup() throws InstrCommException {

    LOG.info("**Starting readPrimaryInstrumentParameters");
    // clear the streamingBuffer
    streamingBuffer = new FixedLengthFIFO<Object[]>(3600);
    streamingBatteryVoltageBuffer = new FixedLengthFIFO<Object[]>(3600);
    streamingWaveBurstBuffer = new FixedLengthFIFO<Object[]>(3600);
    if (isSupported()) {
      LOG.info("\treadAutoRangingInformation");
      try {
        // Auto-ranging is read first; its failure is only logged so that the rest of setup still
        // runs.
        readAutoRangingInformation(); // Test to determine if AutoRanging
      } catch (InstrCommException e) {
        LOG.warn("Autoranging info not handled properly yet - RSK-306");
      }
      // a failure to read the auto-ranging configuration is only logged
      LOG.info("\treadConfigurationTable");
      try {
        // A configuration table read failure is fatal except in factory mode, where a blank or
        // partly set up logger must still be accepted.
        readConfigurationTable();
      } catch (InstrCommException e) {
        if (!isFactoryMode) {
          throw new InstrCommException(e.getMessage());
        }
      }
      LOG.info("\treadStartCharacteristics");
      // Start characteristics and capabilities are read after the configuration table. In factory
      // mode the capabilities are needed below to build the bit mask.
      startCharacteristics = readStartCharacteristics();
      LOG.info("\treadInstrumentCapabilities");
      readInstrumentCapabilities();
      if (isFactoryMode) {
        RBRInstrumentState state = getInstrumentState();
        // Logging is disabled before the suppression mask and the extended tables are read. The
        // loop then polls once a second until the instrument leaves the logging state.
        setLoggingEnabled(false);
        // wait until the instrument has stopped logging
        while (state == RBRInstrumentState.STATE_LOGGING) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            // restore the interrupt flag
            LOG.error(e.getMessage(), e);
            // The interrupt flag is set again but the loop keeps polling, so an interrupt does not
            // end the wait.
            Thread.currentThread().interrupt();
          }
          state = getInstrumentState();
        }
        // adjust the capabilities according to the suppression
        // mask table
        factoryReadSuppressionMaskForCapabilities();
        // Packs the first four suppression mask chars little-endian into one int: chars
        // {0x01,0x02,0x03,0x04} give 0x04030201.
        int suppresstionBlock = 0x000000000;
        suppresstionBlock += suppression_mask_table[3] << 24;
        suppresstionBlock += suppression_mask_table[2] << 16;
        suppresstionBlock += suppression_mask_table[1] << 8;
        suppresstionBlock += suppression_mask_table[0];
        // A set bit in the suppression block suppresses that capability. Inverting it and OR-ing
        // with capabilities[0] turns suppressed bits on in the mask. With an all-0xFF mask the
        // inverse is 0, so capabilities[0] stays as it is.
        capabilitiesBitMask =
            new RBRInstrCapabilitiesBitmask(capabilities[0] | (~suppresstionBlock));
        // NB the bit mask may not have been set if this is new logger
        // Here we create a dummy place-holder bit mask
        // This will be updated when a card is created
        advancedFeatureBitMask = new char[5];
        // catch in the case the response from the logger is null
        try {
          // A null reply here is ignored so that a logger without this table still completes
          // setup.
          readExtendedPerChannelConfigTable();
        } catch (InstrCommNullReturnException e) {
          // ignored
        }
        readModemConfigurationTable();
      } else {
        // Calibration expiry is checked only outside factory mode, and only when the preference
        // allows it.
        if (RBRPreferences.isCalibrationExpiryCheckEnabled()) {
          checkIsCalibrationRequired();
        } else {
          LOG.info("NOT CHECKING CALIBRATION EXPIRY");
        }
      }
      initHasGenericCard();
      LOG.info("**Finished readPrimaryInstrumentParameters");
    }
  }

  @Override
  public void enableEthernetMode(boolean enable) throws InstrCommException {
    ms310PumpCommandHandler.ms310GPIOControl("09", enable);
  }

  @Override
  public void enableMS310PumpMotor(boolean enable) throws InstrCommException {
    ms310PumpCommandHandler.ms310GPIOControl("14", enable);
  }

  @Override
  public void enableMS310StandardSampleValve(boolean sample) throws InstrCommException {
    ms310PumpCommandHandler.ms310GPIOControl("04", sample);
    if (sample) {
      LOG.error("MicroSalinometer - Sample chamber ");
    } else {
      LOG.error("MicroSalinometer - Standard chamber ");
    }
  }

  @Override
  public void enableSoftwarePumpControl(boolean enable) throws InstrCommException {
    // The GPIO line is driven with the inverse of the argument, so enabling software control
    // clears it.
    ms310PumpCommandHandler.ms310GPIOControl("07", !enable);
  }

  @Override
  public void eraseCalibrationMemory() {
    LOG.error("NO CODE!!");
  }

  @Override
  public Integer factoryGetAdvancedCommsLevel() {
    return capabilities[Caps.ADVANCED.Address()];
  }

  @Override
  public Integer factoryGetAveragingLevel() {
    return capabilities[Caps.BURST.Address()];
  }

  @Override
  public Integer factoryGetCurrentPicInterrogationAddress() {
    return currentPicInterrogationAddress;
  }

  @Override
  public Integer factoryGetEngUnitsLevel() {
    return capabilities[Caps.ENGUNITS.Address()];
  }

  public Integer factoryGetExpressLevel() {
    return capabilities[Caps.EXPRESS.Address()];
  }

  public Integer factoryGetHysteresisLevel() {
    return capabilities[Caps.HYSTERESIS.Address()];
  }

  @Override
  public Integer factoryGetMaxDownloadBaud() {
    Integer cap = factoryGetExpressLevel();
    // The lower 24 bits of the express capability hold the baud rate; the top byte is masked off.
    // For example, 0x0101C200 gives 115200.
    Integer baud = cap & 0x00FFFFFF;
    return baud;
  }

  @Override
  public Integer factoryGetModemCtrLevel() {
    return capabilities[Caps.MODEM.Address()];
  }

  @Override
  public Integer factoryGetRSCommLevel() {
    return capabilities[Caps.RSCOMM.Address()];
  }

  @Override
  public Integer factoryGetStartCharLevel() {
    return capabilities[Caps.STARTCHAR.Address()];
  }

  @Override
  public Integer factoryGetThresholdingLevel() {
    return capabilities[Caps.THRESHOLDING.Address()];
  }

  @Override
  public boolean factoryGHasTestingCapability() {
    if (capabilities[Caps.TEST.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public boolean factoryHasHysteresis() {
    if (capabilities[Caps.HYSTERESIS.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public boolean factoryHasMultiDrop() {
    if (capabilities[Caps.MULTIDROP.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public boolean factoryHasPuck() {
    if (capabilities[Caps.MBARI_PUCK.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public boolean factoryHasUVComms() {
    if (capabilities[Caps.UVCOMM.Address()] > 0) {
      return true;
    }
    return false;
  }

  @Override
  public synchronized void factoryInterrogateFrontEndCards() {
    // check if we not already running
    if (frontEndCommsInterrogation == null || !frontEndCommsInterrogation.isAlive()) {
      frontEndCommsInterrogation = new FrontEndCommsInterrogation();
      frontEndCommsInterrogation.start();
      // Cleared after start(), so the thread may already be running before this flag shows that
      // interrogation is in progress.
      finishedInterrogation = false;
    }
  }

  public boolean factoryIsCapableAdvancedFeatures() {
    return capabilitiesBitMask.isCapableAdvancedFeatures();
  }

  @Override
  public boolean factoryIsCapableAveraging() {
    return capabilitiesBitMask.isCapableAveraging();
  }

  @Override
  public boolean factoryIsCapableBatteryReadout() {
    return capabilitiesBitMask.isCapableBatteryReadout();
  }

  /**
   * if this is true, the factory can do certain diagnostic testing
   */
  @Override
  public boolean factoryIsCapableDiagnosticTests() {
    return capabilitiesBitMask.isCapableDiagnosticTests();
  }

  @Override
  public boolean factoryIsCapableEngUnits() {
    return capabilitiesBitMask.isCapableEngUnits();
  }

  @Override
  public boolean factoryIsCapableExtPower() {
    return capabilitiesBitMask.isCapableExtPower();
  }

  @Override
  public boolean factoryIsCapableFrontEndComms() {
    return capabilitiesBitMask.isCapableFrontEndComms();
  }

  @Override
  public boolean factoryIsCapableHFsampling() {
    return capabilitiesBitMask.isCapableHFsampling();
  }

  @Override
  public boolean factoryIsCapableHysteresis() {
    return capabilitiesBitMask.isCapableHysteresis();
  }

  @Override
  public boolean factoryIsCapableModemCtr() {
    return capabilitiesBitMask.isCapableModemCtr();
  }

  @Override
  public boolean factoryIsCapableMultiDropRS485() {
    return capabilitiesBitMask.isCapableMulti485();
  }

  @Override
  public boolean factoryIsCapableProfiling() {
    return capabilitiesBitMask.isCapableProfiling();
  }

  @Override
  public boolean factoryIsCapablePuck() {
    return capabilitiesBitMask.isCapablePuck();
  }

  @Override
  public boolean factoryIsCapableRealtime() {
    return capabilitiesBitMask.isCapableRealtime();
  }

  @Override
  public boolean factoryIsCapableThresholding() {
    return capabilitiesBitMask.isCapableThresholding();
  }

  @Override
  public boolean factoryIsCapableWaves() {
    return capabilitiesBitMask.isCapableWaves();
  }

  @Override
  public void factoryOpenFrontEndCommsChannel() throws InstrCommIOException {
    commandhandler.command_I3("00000");
  }

  /**
   * Reads the suppression mask used to inhibit capabilities that were not selected as options.
   * If it cannot be read and no mask is known yet, the logger is assumed to be blank and all
   * capabilities are enabled.
   */
  protected synchronized void factoryReadSuppressionMaskForCapabilities()
      throws InstrCommException {
    try {
      // On a read failure, a mask already read earlier is kept. Only when none exists is an
      // all-enabled mask made.
      suppression_mask_table = commandhandler.command_R_CharArray("0200");
    } catch (InstrCommException e) {
      // if no suppression mask is returned, the assumption is made
      // that this is a new logger.
      // ie a blank logger
      if (suppression_mask_table == null) {
        LOG.warn("Virgin logger detected");
        // we enable ALL captabilites
        suppression_mask_table = new char[33];
        for (int i = 0; i < suppression_mask_table.length; i++) {
          suppression_mask_table[i] = 0xFF;
        }
      }
    }
  }

  /**
   * Resets the calibration coefficients, sending the given serial ID (at most 6 characters) to
   * the calibration table.
   */
  @Override
  public synchronized void factoryResetCalibrationCoefficients(String serialID)
      throws InstrCommException, InstrCalibrationFailedException {

    // Serial IDs longer than six characters are rejected without any error and without changing
    // the table.
    if (serialID.length() > 6) {
      return;
    }
    // set table pointer
    String rtn = null;
    // Sets the table pointer first; anything but an ACK stops before the reset command is sent.
    rtn = commandhandler.command_U("09", "0000", 1);
    if (rtn.charAt(0) != RBRCommandHandler.ACK.charValue()) {
      LOG.error("ACK OK in response to U000009 failed");
      throw new InstrCalibrationFailedException();
    }
    // The command is 'R', the serial ID and a NUL, followed by one checksum byte taken from the
    // low 8 bits of the checksum. If the checksum fails, the command is sent without it.
    String command = "R" + serialID + "\0";
    try {
      command += (char) (RBRUtilities.calculateChks(command) & 0xFF);
    } catch (RBRIllegalArgumentException e1) {
      LOG.error(e1.getMessage());
    }
    try {
      // Waits for a 1-character reply. A null return is reported as a calibration failure.
      commandhandler.sendAndReceiveFixedLengthRBR(command, Integer.valueOf(2050),
          Integer.valueOf(1), Integer.valueOf(1));
    } catch (InstrCommNullReturnException e) {
      throw new InstrCalibrationFailedException();
    }
  }

  protected synchronized void factorySetAsciiData(Boolean isAsciiData) {
    if (isAsciiData) {
      // Bits 2 and 3 of the first advanced feature byte are always opposite: ASCII sets bit 3 and
      // clears bit 2, binary does the reverse.
      advancedFeatureBitMask[0] = (char) RBRUtilities.clearBit(advancedFeatureBitMask[0], 2);
      advancedFeatureBitMask[0] = (char) RBRUtilities.setBit(advancedFeatureBitMask[0], 3);
    } else {
      advancedFeatureBitMask[0] = (char) RBRUtilities.setBit(advancedFeatureBitMask[0], 2);
      advancedFeatureBitMask[0] = (char) RBRUtilities.clearBit(advancedFeatureBitMask[0], 3);
    }
  }

  @Override
  public void factorySetBasicConfigurationTable(char[] table) {
    basic_configuration_table = table.clone();
    // reset variables
    this.numberOfChannels = (int) basic_configuration_table[0];
    this.channelAddress = new char[this.numberOfChannels];
    for (int x = 0; x < this.numberOfChannels; x++) {
      this.channelAddress[x] = basic_configuration_table[x * 2 + 6];
    }
  }

  /**
   * Sets this bit. Does nothing if not capable.
   */
  @Override
  public void factorySetCapableAveraging(boolean set) {
    if (factoryIsCapableAveraging()) {
      if (set) {
        capabilitiesBitMask.setAveragingBit();
      } else {
        capabilitiesBitMask.clearAveragingBit();
      }
    }
  }

  /**
   * Sets this bit. Does nothing if not capable.
   */
  @Override
  public void factorySetCapableDiagnosticTests(boolean set) {
    if (factoryIsCapableDiagnosticTests()) {
      if (set) {
        capabilitiesBitMask.setDiagnosticTestsBit();
      } else {
        capabilitiesBitMask.clearDiagnosticTestsBit();
      }
    }
  }

  /**
   * Sets this bit. Does nothing if not capable.
   */
  @Override
  public void factorySetCapableEngUnits(boolean set) {
    if (factoryIsCapableEngUnits()) {
      if (set) {
        capabilitiesBitMask.setEngUnitsBit();
      } else {
        capabilitiesBitMask.clearEngUnitsBit();
      }
    }
  }

  /**
   * Sets this bit.
   */
  @Override
  public void factorySetCapableExtendedDataRange(boolean set) {
    // Unlike the other setters, this one does not check the capability first.
    if (set) {
      capabilitiesBitMask.setExtendedDataRangeBit();
    } else {
      capabilitiesBitMask.clearExtendedDataRangeBit();
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableExtPower(boolean set) {
    if (factoryIsCapableExtPower()) {
      if (set) {
        capabilitiesBitMask.setExtPowerBit();
      } else {
        capabilitiesBitMask.clearExtPowerBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableFrontEndComms(boolean set) {
    if (factoryIsCapableFrontEndComms()) {
      if (set) {
        capabilitiesBitMask.setFrontEndCommsBit();
      } else {
        capabilitiesBitMask.clearFrontEndCommsBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableHFsampling(boolean set) {
    if (factoryIsCapableHFsampling()) {
      if (set) {
        capabilitiesBitMask.setHFsamplingBit();
      } else {
        capabilitiesBitMask.clearHFsamplingBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableHysteresis(boolean set) {
    if (factoryIsCapableHysteresis()) {
      if (set) {
        capabilitiesBitMask.setHysteresisBit();
      } else {
        capabilitiesBitMask.clearHysteresisBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableModemCtr(boolean set) {
    if (factoryIsCapableModemCtr()) {
      if (set) {
        capabilitiesBitMask.setModemCtrBit();
      } else {
        capabilitiesBitMask.clearModemCtrBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableMultiDropRS485(boolean set) {
    if (factoryIsCapableMultiDropRS485()) {
      if (set) {
        capabilitiesBitMask.setMulti485Bit();
      } else {
        capabilitiesBitMask.clearMulti485Bit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableProfiling(boolean set) {
    if (factoryIsCapableProfiling()) {
      if (set) {
        capabilitiesBitMask.setProfilingBit();
      } else {
        capabilitiesBitMask.clearProfilingBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapablePuck(boolean set) {
    if (factoryIsCapablePuck()) {
      if (set) {
        capabilitiesBitMask.setPuckBit();
      } else {
        capabilitiesBitMask.clearPuckBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableRealtime(boolean set) {
    if (factoryIsCapableRealtime()) {
      if (set) {
        capabilitiesBitMask.setRealtimeBit();
      } else {
        capabilitiesBitMask.clearRealtimeBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableThresholding(boolean set) {
    if (factoryIsCapableThresholding()) {
      if (set) {
        capabilitiesBitMask.setThresholdingBit();
      } else {
        capabilitiesBitMask.clearThresholdingBit();
      }
    }
  }

  /**
   * Sets this bit if logger is capable.
   */
  @Override
  public void factorySetCapableWaves(boolean set) {
    if (factoryIsCapableWaves()) {
      if (set) {
        capabilitiesBitMask.setWavesBit();
      } else {
        capabilitiesBitMask.clearWavesBit();
      }
    }
  }

  public void factorySetChannel(Integer index, String channel) {
    channels[index] = channel;
    basic_configuration_table[5 + (2 * index)] = channel.charAt(0);
  }

  /**
   * Enable or disable the logging of Engineering Units. Before attempting to set anything we check
   * that the instrument is capable of enabling this feature.
   */
  @Override
  public final synchronized void factorySetEngineeringUnitsOutputEnabled(boolean ON_OFF)
      throws InstrCapabilityUnsupportedException, InstrCommException {

    if (factoryIsCapableEngUnits()) {
      setStartCharacteristicsBit(StartCharacteristic.ENGINEERING_UNITS, ON_OFF);
    }
  }

  /**
   * Set - set's the bit in the Advanced Comms Settings register to say that a card is present
   */
  @Override
  public synchronized void factorySetHasGenericSerial(boolean hasGenericSerial) {
    if (hasGenericSerial) {
      advancedFeatureBitMask[0] = (char) RBRUtilities.setBit(advancedFeatureBitMask[0], 1);
    } else {
      advancedFeatureBitMask[0] = (char) RBRUtilities.clearBit(advancedFeatureBitMask[0], 1);
    }
    // ASCII data mode always follows the card flag, so a generic serial card implies ASCII output.
    factorySetAsciiData(hasGenericSerial);
  }

  @Override
  public void factorySetLoggerConversionTime(Integer conversionTime) {
    // The full value is kept here, while the table stores it divided by 100 as a little-endian
    // 16-bit value. For example, 25600 becomes 256, giving byte 3 = 0x00 and byte 4 = 0x01.
    // Anything under 100 is stored as zero.
    instrSampleConversationDelay = conversionTime;
    conversionTime = conversionTime / 100;
    basic_configuration_table[3] = (char) conversionTime.byteValue();
    conversionTime = conversionTime >> 8;
    basic_configuration_table[4] = (char) conversionTime.byteValue();
  }
}
