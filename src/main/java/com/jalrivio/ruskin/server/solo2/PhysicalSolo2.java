package com.jalrivio.ruskin.server.solo2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.fixes.InstrumentsNeedingCalibrationUpdates;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2Power;
import com.jalrivio.ruskin.data.logger2.L2PowerSupply;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.solo2.PowerScheme;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2Utilities;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommParameterException;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.sforce.ws.ConnectionException;

import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class PhysicalSolo2 extends PhysicalL2 {

  private static final Logger LOG = Logger.getLogger(PhysicalSolo2.class);

  protected long connectionTime = -1;

  protected boolean initializeConnectionTime = false;

  public PhysicalSolo2(ITransport transport) {
    super(transport);
  }

  public PhysicalSolo2(ITransport transport, Map<String, String> id) {
    super(transport, id);
    description.setPowerCapacity(L2Power.Capacity.capSolo);
    description.setInternalBatteryCarriage(Carriage.SL2);
    try {
      description.insertInternalBattery(Battery.LITHIUM_THIONYL_CHLORIDE_AA);
    } catch (Exception e) {
      LOG.error(e.getMessage());
    }
    description.setPowerSupply(description.getPowerSupply());
    description.setPowerCapacity(description.getPowerCapacity());
    description.setInternalPowerCellCount(1);
    description.setMemoryHeaderLength(512);
    description.setIsFirmwareUpdateAllowed(true);
    description.setPCBVersion("C");
  }

  /**
   * check if the firmware is upgradable
   */
  @Override
  protected void checkFirmwareUpgradability() {
    if (Link.SERIAL.equals(Link.getLink(description.getLink())))
      description.setIsFirmwareUpdateAllowed(false);
  }

  /**
   * convert a value to an upper-case hex string
   *
   * @return hex String value
   */
  @Override
  protected String convertToHexString(long value) {
    return Long.toHexString(value).toUpperCase(Locale.ROOT);
  }

  /**
   * enter the instrument in a boot-strap loader mode, a mode allowing firmware upgrades.  The method to enter this mode is link specific. <br> <br>
   * On USB the command is #bsl<br> On RS232 the command is #sbsl <br>
   *
   * @param fwVersion     firmware version
   * @param l2FlashString flash string of the firmware
   * @param firmwareType  firmware type
   * @return returns true if the bsl mode was entered
   */
  @Override
  public boolean enterBSLMode(String fwVersion, String l2FlashString, int firmwareType) throws InstrCommException {
    switch (Link.getLink(description.getLink())) {
      case USB:
        return enterBSLMode("#bsl", getBSLMap(l2FlashString, firmwareType, fwVersion));
      case SERIAL:
        final boolean enteredBSLMode = enterBSLMode("#sbsl", getBSLMap(l2FlashString, firmwareType, fwVersion));
        if (enteredBSLMode)
          serverLoggerModel.instrumentLost();
        return enteredBSLMode;
    }
    return true;
  }

  /**
   * Generate a channel for a particular instrument <br>
   */
  @Override
  protected L2RuskinChannel generateMeasuredChannel(Map<String, String> channel, int measuredChannelLevel, AbstractFEModule channelModule, List<AbstractFEModule> lsl2Modules) {
    final L2RuskinChannel l2RuskinChannel = super.generateMeasuredChannel(channel, measuredChannelLevel, channelModule, lsl2Modules);

    if (channelModule.isVoltageModule()) {
      // Increase latency and don't allow the firmware upgrade on older firmware
      description.setLatency(description.getLatency() + 100);
      if (description.getFirmwareVersion().isOlderThan(FirmwareVersion.of("3.100")))
        description.setIsFirmwareUpdateAllowed(false);
    }
    return l2RuskinChannel;
  }

  private int getMinimumSamplingSpeedForBaud(int baud) {
    int bytesPerSecond = baud / 10;

    L2OutputFormat format = description.getOutputFormat();
    int enabledChannels = getStreamingChannelIndicesOrder(false).size();
    int bytesPerSample = format.getBytesPerSample(enabledChannels);

    // Integer division: at 9600 baud, 960 bytes/s over 24 bytes per sample gives 40 samples/s, so
    // a 25 ms period. If one sample is longer than bytesPerSecond, this is 0 and the next line
    // divides by zero.
    int actualSamplesPerSecond = (bytesPerSecond / bytesPerSample);
    int minimumSamplingPeriod = 1000 / actualSamplesPerSecond;

    SubSecondPeriod[] samplingRates = description.getSupportedSamplingRates();

    // Scan from the end of the supported rates back to the start; the first period at least as
    // long as the minimum wins, never shorter than the user period limit.
    for (int counter = samplingRates.length - 1; counter >= 0; counter--) {
      if (samplingRates[counter].getPeriod() >= minimumSamplingPeriod) {
        return Math.max(description.getUserPeriodLimit(), samplingRates[counter].getPeriod());
      }
    }

    // No supported rate is slow enough, so fall back to the raw minimum, still bounded by the user
    // period limit.
    return Math.max(description.getUserPeriodLimit(), minimumSamplingPeriod);
  }

  /**
   * get an ordered list of channel indices for parsing incoming data
   *
   * @param isFetching true if Fetching is occurring
   * @return List of Integer indices
   */
  @Override
  protected List<Integer> getStreamingChannelIndicesOrder(boolean isFetching) {
    if (isFetching && (isFactory() || isDeveloper())) {
      switch (description.getOutputFormat()) {
        case RAWTEXT01:
        case RAWTEXT02:
          // returns all measured channel numbers including quiet and concealed channels
          return Arrays.asList(description.getMeasuredChannels()).stream()
              .map(c -> c.getIndex())
              .collect(Collectors.toList());
        default:
          // returns enabled channel numbers, skipping quiet channels unless they are concealed
          return Arrays.asList(description.getChannels()).stream()
              .filter(c -> !c.isStatusDisabled()
                  && !c.isStatusIgnored()
                  && (!c.isStatusQuiet() || c.isStatusConcealed()))
              .map(c -> c.getIndex())
              .collect(Collectors.toList());
      }
    } else {
      if (isFetching) {
        try {
          lockOn();
        } catch (InstrCommException e) {
          LOG.error(e.getMessage());
        }
      }

      // returns all channel numbers excluding quiet and concealed channels
      return Arrays.asList(description.getChannels()).stream()
          .filter(c -> !c.isStatusQuiet() && !c.isStatusConcealed())
          .map(c -> c.getIndex())
          .collect(Collectors.toList());
    }
  }

  /**
   * reads the instrument time and initializes the connection time if it has not been set yet
   */
  @Override
  public long getTime() throws InstrCommException {
    try {
      return super.getTime();
    } finally {
      // Runs in finally, so the connection time is set on the first read even when super.getTime()
      // throws.
      if (connectionTime < 0) {
        initializeConnectionTime();
      }
    }
  }

  /**
   * initialize our connection time so that call lastNowTime is as close to the nowTime on the instrument
   */
  public void initializeConnectionTime() throws InstrCommException {
    synchronized (getTransport()) {
      // connectionTime is the wall-clock instant that matches instrument offset zero. CALTEXT06/08
      // samples carry an offset from the minimum logger time, so adding it to connectionTime gives
      // UTC.
      connectionTime = System.currentTimeMillis() - (streamer.getLastNowDate() - TimeUtils.getMinimumLoggerTime());
    }
    // Clears the flag that setSampling raises; the connection time has just been rebuilt.
    initializeConnectionTime = false;
  }

  /**
   * parse incoming data during a fetching or streaming operation.<br> While streaming, a sample whose time is not after the previous sample is moved forward by the
   * sampling period; CALTEXT06/CALTEXT08 samples older than the previous sample are dropped.<br> The last streamed sample date is passed on to the streamer.
   */
  @Override
  protected Sample parseIncomingData(String sample, boolean isFetching) {
    Sample newSample = null;
    long utcTime = 0;

    // Computed outside the transport lock because fetching in user mode calls lockOn(), which
    // talks to the instrument.
    final List<Integer> streamingChannelIndicesOrder = getStreamingChannelIndicesOrder(isFetching);

    // synchronized to the transport
    synchronized (getTransport()) {
      try {
        // The prompt may come before the first sample on a line; strip it before the format check
        // so it is not counted as a field.
        sample = (sample.replaceFirst("Ready: ", ""));

        String[] vals = null;
        final L2OutputFormat format = description.getOutputFormat();
        if (format.isOfExpectedStreamedFormat(sample, streamingChannelIndicesOrder.size())) {
          vals = sample.split(" ");
        } else {
          LOG.error("Streamed/Fetched data is not of expected format");
          return null;
        }

        // generate the UTC time based on the instruments time
        switch (format) {
          case RAWTEXT01:
            utcTime = L2Utilities.convertRBRLogger2RAWTEXT01StringToDate(vals[0] + " " + vals[1]);
            break;
          case CALTEXT06:
          case CALTEXT08:
            // These formats are comma separated with the millisecond offset first, so the earlier
            // space split is replaced.
            vals = sample.split(", ");
            // correlate the date we have streamed to the loggers nowtime
            streamer.setLastStreamedSampleDate(TimeUtils.getMinimumLoggerTime() + Long.parseLong(vals[0]));

            // generate the UTC time based on the instruments time received
            utcTime = connectionTime + Long.parseLong(vals[0]);

            // Only CALTEXT06/08 drop old samples while streaming; other formats are shifted
            // forward in the block below.
            if (utcTime < previousdatemillis && !isFetching) {
              // the sample is older than the previous one, drop it
              return null;
            }
            break;
          default:
            vals = sample.split(", ");
            // generate the UTC time based on the instruments time
            utcTime = L2Utilities.convertRBRLogger2RAWTEXT01StringToDate(vals[0]);
            break;
        }

        // While streaming, a repeated or earlier timestamp becomes previousdatemillis plus
        // multiple sampling periods. With a 250 ms period and two repeats of T, the samples get
        // T+250 and T+500. A later timestamp resets multiple to 1.
        if (!isFetching && !(format.equals(L2OutputFormat.CALTEXT06) || format.equals(L2OutputFormat.CALTEXT08))) {
          if (utcTime <= previousdatemillis) {
            // the utcTime is not after the previous sample, so add what we believe the sample rate is in MS
            utcTime += SubSecondPeriod.getRate(description.getLoggingSamplingPeriod()).computeMillis(multiple);
            multiple += 1;
          } else {
            previousdatemillis = utcTime;
            multiple = 1;
          }
        }

        // CALTEXT06/08 already passed their date to the streamer before the drop check, so only
        // the other formats pass it here, after any shift.
        if (!((format.equals(L2OutputFormat.CALTEXT06)) || (format.equals(L2OutputFormat.CALTEXT08)))) {
          // correlate the date we have streamed to the loggers nowtime
          streamer.setLastStreamedSampleDate(utcTime);
        }

        // place course value in the sample = UTC time
        newSample = new Sample(utcTime);

        // vals[0] holds the timestamp, so channel values start at index 1. RAWTEXT01 uses i+1
        // because its date and time take two fields.
        for (int i = 1; i <= streamingChannelIndicesOrder.size(); i++) {
          final int channelIndex = streamingChannelIndicesOrder.get(i - 1).intValue();

          try {
            // add the decimal value to the proper channel
            switch (description.getOutputFormat()) {
              case RAWTEXT01:

                newSample.setReading(channelIndex, Double.parseDouble(vals[i + 1]));
                break;
              case RAWTEXT02:
                newSample.setReading(channelIndex, Double.parseDouble(vals[i]));
                break;
              case CALTEXT02:
                // CALTEXT02 values may carry a trailing unit after a space; only the number is
                // kept.
                final String[] parts = vals[i].split(" ");
                newSample.setReading(channelIndex, Double.parseDouble(parts[0]));
                break;
              default:
                newSample.setReading(channelIndex, Double.parseDouble(vals[i]));
                break;
            }
          } catch (NumberFormatException e) {
            // the values isn't of type double, so let's find out why?
            final String upString = vals[i].toUpperCase(Locale.ENGLISH);

            // Order matters: '#' is checked before the error text. An "ERROR" field must look like
            // "ERROR-<code> ..." or parseInt/index access throws here, out of this catch.
            if (vals[i].contains("#"))
              newSample.setError(channelIndex, L2Error.CHANNEL_NOT_CALIBRATED);
            else if (upString.contains("ERROR"))
              newSample.setError(channelIndex, L2Error.getForInt(Integer.parseInt(vals[i].split(" ")[0].split("-")[1])));
            else if (upString.contains("INF"))
              newSample.setError(channelIndex, L2Error.RUSKIN_OUT_OF_RANGE);
            else if (upString.contains("NAN"))
              newSample.setError(channelIndex, L2Error.DATA_NAN);
            else {
              newSample.setError(channelIndex, L2Error.RUSKIN_UNKNOWN);

              // Any other unparseable value is flagged unknown for this channel only; the rest of
              // the sample is kept.
              LOG.error("Could not parse position: " + i + " ***" + sample.trim() + "***");
            }
          }
        }
      } catch (NumberFormatException | DateTimeException e) {
        LOG.error(e.getMessage());
      }
    }
    // Parsing, and its updates to the streamer and previousdatemillis, run even when streamed data
    // is ignored; only the returned sample is dropped.
    if (streamer.isIgnoreStreamedData())
      return null;
    else
      return newSample;
  }

  /**
   * Compares the stored channel calibrations with SF and upgrades them as necessary
   */
  private boolean performCalibrationUpgrades() throws InstrCommException {
    final ArrayList<L2RuskinChannel> channelsToUpgrade = new ArrayList<L2RuskinChannel>();
    boolean calibrationsUpgraded = false;

    // check to see if we aught to force upgrade this instrument
    if (!InstrumentsNeedingCalibrationUpdates.contains(description.getSerialID())) {
      return false;
    }

    for (L2RuskinChannel channel : description.getChannels()) {
      // Only channels whose stored equation is "tmp" and that are not concealed are candidates.
      if (channel.getCalibration().getEquation().equals("tmp") && !channel.isStatusConcealed()) {
        channelsToUpgrade.add(channel);
      }
    }

    // no channel calibrations to upgrade were found on the logger
    if (channelsToUpgrade.isEmpty()) {
      LOG.fatal("WE COULD NOT GET A CALIBRATION FROM THE LOGGER!!!!!");
      return false;
    }

    try {
      final SFInstrument sfInstrument = SalesforceManager.getSFDescription(description.getSerialID());
      if (sfInstrument.getChannels().isEmpty()) {
        return false;
      }

      for (L2RuskinChannel channel : channelsToUpgrade) {
        final IL2Calibration loggerCalibration = channel.getCalibration();
        // The logger channel index starts at 1 and the Salesforce channel list starts at 0.
        final SFChannel sfChannel = sfInstrument.getChannels().get(loggerCalibration.getChannelIndex() - 1);
        final List<SFCalibration> calibrations = sfChannel.getCalibrations();
        // The last element of the list is taken as the latest calibration; an empty list would
        // throw here.
        final SFCalibration latestSfCalibration = calibrations.get(calibrations.size() - 1); // the latest calibration

        // The Salesforce record is pushed only when writing to the logger succeeds.
        if (latestSfCalibration.getCalibrationDate() > loggerCalibration.getCalibrationTime()) {
          loggerCalibration.setCalibrationTime(System.currentTimeMillis());
          loggerCalibration.setCoreCoefficients(latestSfCalibration.getCoreCoefficients());
          if (loggerCalibration.isCorrectionRequired())
            loggerCalibration.setCorrectionCoefficients(latestSfCalibration.getCorrectionCoefficients());

          // write the new calibration to the logger
          if (setCalibrationCoefficients(new IL2Calibration[]{loggerCalibration})) {
            // upgradeMessage collects across channels and is shown to the user by performUpgrades.
            upgradeMessage += "* Updated " + channel.getName() + " calibration (channel " + loggerCalibration.getChannelIndex() + ")\n";

            latestSfCalibration.setDateStoredInLogger(System.currentTimeMillis());
            latestSfCalibration.setDescription(InstrumentsNeedingCalibrationUpdates.getDescription());
            latestSfCalibration.push();

            calibrationsUpgraded = true;
          } else {
            upgradeMessage += "* Failed " + L2ChannelKeyEnum.get(channel.getTypeKey()).getCalibrationName() + " calibration update (channel " + loggerCalibration.getChannelIndex() + ")\n";
          }
        }
      }
    } catch (SalesforceException e) {
      LOG.error(e.getMessage());
    } catch (ConnectionException e) {
      LOG.error(e.getMessage());
    }

    return calibrationsUpgraded;
  }

  /**
   * upgrade the instrument memory if it's physical size is less than the manufacturer expected size
   *
   * @return true if we updated the memory, or false otherwise
   */
  private boolean performMemoryUpgrade() throws InstrCommException {
    readFactoryMemoryInformation();

    // only newer firmware able to report the physical memory size is checked
    if (description.getFirmwareVersion().isOlderThan(FirmwareVersion.of("3.100")) || !description.isCapableMemoryPhysicalSize())
      return false;

    if (description.getMemoryPhysicalSize() < description.getMemoryType().getSize()) {
      try {
        // A copy holds the expected size so that description stays as read until setMemorySize
        // succeeds.
        final L2Description newFactoryDescription = description.copy();
        newFactoryDescription.setMemoryPhysicalSize(description.getMemoryType().getSize());
        setMemorySize(newFactoryDescription);
        return true;
      } catch (InstrCommException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * perform any neccesary upgrades for the logger
   */
  @Override
  protected void performUpgrades() throws InstrCommException {
    // Upgrades are skipped while the instrument is enabled, so a running deployment is never
    // changed.
    if (getInstrumentState().isEnabled()) {
      return;
    }
    boolean calibrationsUpgraded = false;

    // attempt a memory upgrade
    if (performMemoryUpgrade()) {
      // A memory resize only applies after a reboot, which drops the connection; the model is told
      // the instrument was lost.
      reboot();
      serverLoggerModel.instrumentLost();
    }

    // perform any necessary calibration upgrades
    if (performCalibrationUpgrades()) {
      calibrationsUpgraded = true;
    }

    // Re-locks before leaving, whether or not anything was upgraded.
    lockOn();

    // inform the user of their upgrades
    if (!calibrationsUpgraded) {
      return;
    }

    // let the user know we upgraded the calibrations
    Display.getDefault().asyncExec(() -> {
      final MessageBox message = new MessageBox(new Shell(SWT.NONE), SWT.OK | SWT.ICON_INFORMATION);
      message.setText(getInstrumentName());
      message.setMessage(upgradeMessage);
      message.open();
    });
  }

  /**
   * read the continuous, average, burst, wave and tide details and the logger features from the instrument
   */
  @Override
  protected void readFactoryConfiguration() throws InstrCommException {
    readContinuousDetails();
    readAverageDetails();
    readBurstDetails();
    readWaveDetails();
    readTideDetails();
    readLoggerFeatures();
  }

  @Override
  protected void readGatingDetails() throws InstrCommException {
    readThresholdingDetails();
  }

  /**
   * Read the memory format "newtype" key value from the instrument<br> Since Solo may have the ability to store a memory format that is not currently active we need to retrieve this from the logger<br> Set the
   * <code>newDataFormat</code> value of the description
   */
  protected void readMemformatNewType() throws InstrCommException {
    try {
      // memformat newtype can differ from the active format until the instrument reformats;
      // firmware without the key ends up in the catch below.
      String ret = readKeyFromLogger("memformat", "newtype", "(.*)\r\n", false, true);
      description.setNewDataFormat(L2DataFormat.stringToL2DataFormat(ret));
    } catch (InstrCommCommandException e) {
      // the key is not supported, fall back to the current data format
      description.setNewDataFormat(description.getDataFormat());
    }
  }

  /**
   * @see com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2#readMemoryFormatInformation()
   */
  @Override
  protected void readMemoryFormatInformation() throws InstrCommException {
    super.readMemoryFormatInformation();
    readMemformatNewType();
  }

  /**
   * Read the power status details from an instrument
   */
  @Override
  protected void readPowerInformation() throws InstrCommException {
    readPowerStatusInformation();
  }

  @Override
  public Map<String, String> readPowerStatusInformation() throws InstrCommException {
    final Map<String, String> values = super.readPowerStatusInformation();
    try {
      if (values.containsKey("source")) {
        final String psource = values.get("source");
        description.setPowerSource(L2Power.Source.stringToSource(psource));
      }
      if (values.containsKey("int")) {
        description.setInternalPower(convertPowerString(values.get("int")));
        // The converted values are written back so callers see the same numbers the description
        // holds.
        values.put("int", Double.toString(description.getInternalPower()));
      }
      if (values.containsKey("ext")) {
        description.setExternalPower(convertPowerString(values.get("ext")));
        values.put("ext", Double.toString(description.getExternalPower()));
      }
      if (values.containsKey("capacity")) {
        final String cell = values.get("capacity");
        final L2Power.Capacity pcap = L2Power.Capacity.doubleToCapacity(Double.parseDouble(cell));
        description.setPowerCapacity(pcap);
        description.setPowerSupply(L2PowerSupply.get(pcap));
      }
      if (values.containsKey("remaining")) {
        final String battery = values.get("remaining");
        description.setHasRemainingBatteryCapacityCapability(true);
        // The remaining capacity arrives as hex. Values above 33696000 are stored as 33696000, the
        // same full-battery figure used when resetting the counter.
        final long l = Long.parseLong(battery, 16);
        // cap the remaining capacity at the full battery capacity
        if (l <= 33696000L) {
          description.setRemainingBatteryCapacity(l);
        } else {
          description.setRemainingBatteryCapacity(33696000L);
        }
      }

    } catch (Exception e) {
      LOG.error(e.getMessage());
      // Any parse failure is rethrown as a communication error, so one bad field fails the whole
      // power status read.
      throw new InstrCommException(e.getMessage());
    }
    return values;
  }

  /**
   * reads the remaining battery capacity from the instrument
   */
  @Override
  protected void readRemainingBatteryCapacity() throws InstrCommException {
    try {
      String val = readKeyFromLogger("powerstatus", "remaining", "(.*)\r\n", false, true);
      description.setHasRemainingBatteryCapacityCapability(true);
      long remaining = Long.parseLong(val, 16);
      // Stored capacity is kept between 0 and 33696000.
      if (remaining < 0)
        remaining = 0;

      // cap the remaining capacity at the full battery capacity
      if (remaining <= 33696000L) {
        description.setRemainingBatteryCapacity(remaining);
      } else {
        description.setRemainingBatteryCapacity(33696000L);
      }

    } catch (InstrCommCommandException e) {
      // Firmware without the key has no battery counter; it is treated as full.
      description.setHasRemainingBatteryCapacityCapability(false);
      description.setRemainingBatteryCapacity(33696000L);
    }
  }

  /**
   * get the sampling details for a logger, this includes the following: the periods, the burst details and the user period limit
   */
  @Override
  protected void readSamplingDetails() throws InstrCommException {
    try {
      final Map<String, String> values = readMapFromLogger("sampling", "(.*)\r\n");

      if (values.containsKey("mode")) {
        description.setSamplingMode(SamplingMode.getSampleMode(values.get("mode")));
      } else {
        description.setSamplingMode(SamplingMode.CONTINUOUS);
      }

      // REGIMES turns on the regimes schedule; an unrecognised mode falls back to continuous.
      switch (description.getSamplingMode()) {
        case REGIMES:
          description.getRegimesSamplingSchedule().setIsEnabled(true);
          break;
        case UNKNOWN:
          description.setSamplingMode(SamplingMode.CONTINUOUS);
          break;
        default:
          break;
      }

      // our user period limit has changed or should be adjusted
      if (values.containsKey("userperiodlimit")) {
        description.setHasUserPeriodLimit(true);
        String value = values.get("userperiodlimit");
        description.setUserPeriodLimit(Integer.parseInt(value));
        // no fast sampling when the limit is one second or more
        if (description.getUserPeriodLimit() >= 1000) {
          description.setHasFastContinuous(false);
        }

        // query the sample limit imposed by the factory defaults
        readFactoryPeriodLimit();
      } else {
        description.setHasUserPeriodLimit(false);
        // With no limit reported, the default is the 6 Hz period when fast continuous is on and 1
        // Hz otherwise.
        description.setUserPeriodLimit(description.hasFastContinuous() ? SubSecondPeriod.SIX_HZ.getPeriod() : SubSecondPeriod.ONE_HZ.getPeriod());
        description.setHasFactoryPeriodLimit(false);
        description.setFactoryPeriodLimit(description.isCapableFastContinuous() ? SubSecondPeriod.SIX_HZ : SubSecondPeriod.ONE_HZ);
      }

      // this is the set of available sample rates for this instrument
      description.setSupportedSamplingRates(SubSecondPeriod.getUserRates(description.getUserPeriodLimit()));

      // limit the supported sampling rates
      description.setUserPeriodLimit(description.getUserPeriodLimit());

      if (values.containsKey("period")) {
        final String period = values.get("period");
        long secs;
        try {
          secs = Integer.parseInt(period);
          if (secs < 1000) {
            // A sub-second period is kept only when the current mode has its fast capability;
            // otherwise it is raised to 1000 ms.
            if ((!description.getSamplingMode().equals(SamplingMode.AVERAGE) || !description.hasFastAverage())
                && (!description.getSamplingMode().equals(SamplingMode.TIDE) || !description.hasFastTide())
                && (!description.getSamplingMode().equals(SamplingMode.BURST) || !description.hasFastBurst())
                && (!description.getSamplingMode().equals(SamplingMode.WAVE) || !description.hasFastWave())
                && (!description.getSamplingMode().equals(SamplingMode.CONTINUOUS) || !description.hasFastContinuous())) {
              LOG.info("Sampling period seems bogus so we are setting it to 1000ms");
              secs = 1000;
            }
          }
        } catch (NumberFormatException e) {
          // MIGHT BE FAST SAMPLING
          try {
            // A non-integer period is read as a rate string: whole seconds times 1000 plus the
            // sub-second milliseconds.
            secs = L2Utilities.convertRBRLogger2SampleRateStringtoInteger(period);
            secs *= 1000;
            // add the sub-second part
            secs += L2Utilities.convertRBRLogger2SampleRateStringtoSubSeccondInteger(period);
          } catch (RBRIllegalArgumentException e1) {
            throw new InstrCommException("Garbled response from instrument: " + period);
          }
        }

        // make sure our period is larger than the user period limit
        if (secs < description.getUserPeriodLimit()) {
          description.setLoggingSamplingPeriod(description.getUserPeriodLimit());
        } else {
          description.setLoggingSamplingPeriod(secs);
        }
      }

      if (values.containsKey("burstlength")) {
        final String burstsize = values.get("burstlength");
        description.setBurstingCount(Integer.parseInt(burstsize));
      }

      if (values.containsKey("burstinterval")) {
        final String value = values.get("burstinterval");
        Integer burstins = Integer.parseInt(value);

        // A negative burst interval resets to 1000 ms with a burst count of 2.
        if (burstins < 0) {
          burstins = 1000;
          LOG.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
          description.setBurstingCount(2L);
        } else if (burstins < 1000) {
          boolean ok = false;

          // A sub-second burst interval is kept only with fast continuous and a rate other than 1
          // Hz.
          if (description.hasFastContinuous() && !SubSecondPeriod.getRate(burstins.intValue()).equals(SubSecondPeriod.ONE_HZ))
            ok = true;

          if (!ok) {
            LOG.info("Burst interval seems bogus so we are setting it to 1000ms and count to 2");
            burstins = 1000;
            description.setBurstingCount(2L);
          }
        }

        description.setBurstingInterval(burstins.intValue());
      }
    } catch (InstrCommCommandException e) {
      // Error code 9 still marks the instrument as capable of fast continuous; fast continuous
      // itself is turned off either way.
      description.setCapableFastContinuous(e.getExceptionCode() == 9);
      description.allowFastContinuous(false);
      description.setHasFastContinuous(false);
    }
  }

  /**
   * reboot the instrument; when reconnecting, the reboot is done according to the link
   */
  @Override
  public void reboot(boolean waitForReconnect) throws InstrCommException {
    if (!waitForReconnect) {
      reboot();
      return;
    }

    switch (Link.getLink(description.getLink())) {
      case USB:
        // Over USB the instrument reboots after a 1000 ms delay.
        reboot(1000);
        break;
      case SERIAL:
        reboot();

        // wait for the logger to reset
        while (!isConnected()) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            LOG.error(e.getMessage());
          }
        }
        break;
    }
  }

  /**
   * reboot the instrument after the given delay in milliseconds
   */
  public void reboot(int milliseconds) throws InstrCommException {
    writeValueToLogger("reboot", Integer.toString(milliseconds), false, true, true);
    // Reads and discards the reply to the reboot command so it is not taken as the response to a
    // later command.
    throwAwayKey();
  }

  /**
   * reset the instrument's battery counter
   */
  @Override
  public boolean resetBatteryCounter() throws InstrCommException {
    if (!description.hasRemainingBatteryCapacityCapability())
      return false;

    description.setRemainingBatteryCapacity(33696000L);
    return setRemainingBatteryCapacity(description);
  }

  /**
   * set power, streaming and serial properties for a logger
   */
  @Override
  public boolean setExternalDetails(L2Description uiDescription) throws InstrCommException {
    if (!super.setExternalDetails(uiDescription))
      return false;

    if (uiDescription.isCapableSerialStreaming()) {
      if (uiDescription.isSerialStreamingAllowed()) {
        // When serial streaming is allowed the instrument streams CALTEXT06; otherwise the output
        // format is CALTEXT01.
        return setOutputFormat(L2OutputFormat.CALTEXT06);
      } else {
        return setOutputFormat(L2OutputFormat.CALTEXT01);
      }
    }

    return true;
  }

  @Override
  protected void setFirmwareType(Map<String, String> id) {
    // firmware newer than 3.010 uses the MAGIC power scheme
    if (FirmwareVersion.of("3.010").isOlderThan(getFirmwareVersion())) {
      description.setPowerScheme(PowerScheme.MAGIC);
    }

    if (id.containsKey("fwtype")) {
      // With no fwtype in the ID map, the firmware type is SOLO_2.
      description.setFirmwareType(FirmwareType.getFirmwareType(Integer.parseInt(id.get("fwtype"))));
    } else {
      description.setFirmwareType(FirmwareType.SOLO_2);
    }
  }

  /**
   * start or stop logging based on the parameter<br> When starting, the streaming buffer is cleared and the instrument is enabled, erasing its memory<br> If the
   * instrument is already enabled and still erasing, a busy exception is thrown
   */
  @Override
  public void setLoggingEnabled(boolean enable) throws InstrCommException {

    if (enable) {
      InstrumentState is = getInstrumentState();
      // Enabling an instrument that is already enabled does nothing, unless it is still erasing,
      // which throws a busy exception.
      if (is.isEnabled()) {
        if (is.isErasing())
          throw new InstrCommBusyException("Erasing memory");
        else
          return;
      }
      // The streaming buffer is cleared before enabling so earlier samples are not mixed in.
      clearStreamingBuffer();
      startInstrument();
    } else {
      stopInstrument();
    }
  }

  /**
   * Set the memory format to none
   */
  protected boolean setMemoryFormatNone() throws InstrCommException {
    final Map<String, String> results = new HashMap<>();
    results.put("newtype", L2DataFormat.NONE.name());
    if (results.isEmpty())
      return true;

    if (!writeMapToLogger("memformat", results, false, true)) {
      return false;
    }

    description.setDataFormat(L2DataFormat.NONE);
    return true;
  }

  /**
   * Set the memory format to RAWBIN00
   */
  protected boolean setMemoryFormatRawBin00() throws InstrCommException {
    final Map<String, String> results = new HashMap<>();
    results.put("newtype", L2DataFormat.RAWBIN00.name());
    if (results.isEmpty())
      return true;

    if (!writeMapToLogger("memformat", results, false, true)) {
      return false;
    }

    description.setDataFormat(L2DataFormat.RAWBIN00);
    return true;
  }

  /**
   * set the remaining battery capacity for the logger
   */
  @Override
  protected boolean setRemainingBatteryCapacity(L2Description uiDescription) throws InstrCommException {
    if (!uiDescription.hasRemainingBatteryCapacityCapability())
      return true;

    long remaining = uiDescription.getRemainingBatteryCapacity();
    if (remaining < 0)
      remaining = 0;

    // scale by 1000 before writing; the description keeps the unscaled value
    final String val = convertToHexString(remaining * 1000);
    // The capacity is sent in upper-case hex, the same base readRemainingBatteryCapacity parses.
    if (!writeKeyToLogger("powerstatus", "remaining", val, expectResponseFromSetCommands, false, true))
      return false;

    description.setRemainingBatteryCapacity(remaining);
    return true;
  }

  /**
   * Set the sampling details
   * <p>
   * The userperiodlimit is never changed here
   */
  @Override
  protected boolean setSampling(L2Description uiDescription) throws InstrCommException {
    final Map<String, String> results = new HashMap<>();

    // Only fields that differ from the current description are sent. Burst fields are sent only
    // when the new mode is not continuous.
    if (!description.getSamplingMode().equals(uiDescription.getSamplingMode())) {
      results.put("mode", uiDescription.getSamplingMode().toString().toLowerCase(Locale.ENGLISH));
    }
    if (description.getLoggingSamplingPeriod() != uiDescription.getLoggingSamplingPeriod()) {
      // update the value
      results.put("period", String.valueOf(uiDescription.getLoggingSamplingPeriod()));
    }

    if (!uiDescription.getSamplingMode().equals(SamplingMode.CONTINUOUS)) {
      if (description.getBurstingCount() != uiDescription.getBurstingCount()) {
        results.put("burstlength", String.valueOf(uiDescription.getBurstingCount()));
      }
      if (description.getBurstingInterval() != uiDescription.getBurstingInterval()) {
        // update the value
        results.put("burstinterval", String.valueOf(uiDescription.getBurstingInterval()));
      }
    }

    if (results.isEmpty())
      return true;

    if (!writeMapToLogger("sampling", results, expectResponseFromSetCommands))
      return false;

    description.setLoggingSamplingPeriod(uiDescription.getLoggingSamplingPeriod());
    description.setSamplingMode(uiDescription.getSamplingMode());
    description.setBurstingCount(uiDescription.getBurstingCount());
    description.setBurstingInterval(uiDescription.getBurstingInterval());
    // The caller sees this flag; after a sampling change the connection time should be rebuilt.
    initializeConnectionTime = true;
    return true;
  }

  /**
   * Set the serial connection speed if the instrument has serial and the speed has changed
   */
  @Override
  protected boolean setSerialDetails(L2Description uiDescription) throws RBRIllegalArgumentException, InstrCommException {
    if (!uiDescription.hasSerial())
      return true;

    if (uiDescription.getSerialConnectionSpeed() == description.getSerialConnectionSpeed()) {
      return true;
    }

    return setSerialConnectionSpeed(uiDescription.getSerialConnectionSpeed());
  }

  /**
   * sets the instruments clock time
   */
  @Override
  public boolean setTime(long instrumentTime) throws RBRIllegalArgumentException, InstrCommException {
    LOG.info("Time: " + instrumentTime);

    synchronized (getCommandHandler()) {
      // The timestamp goes through epochToLogger before formatting. The lock key, the streamer's
      // now date and the connection time all follow only a successful write.
      if (getCommandHandler().writeSingleValueToLogger("now", TimeUtils.formatInstantForLogger2(epochToLogger(instrumentTime)), expectResponseFromSetCommands)) {
        updateLockKey(instrumentTime);

        if (!expectResponseFromSetCommands)
          LOG.warn("No verification that currenttime was set correctly yet");

        streamer.setLastNowDate(instrumentTime);
        initializeConnectionTime();
        serverLoggerModel.getFSM().setTime(instrumentTime);

        return true;
      } else {
        LOG.warn("currenttime was not set correctly");
        return false;
      }
    }
  }

  /**
   * start data download
   */
  @Override
  public synchronized void startDownload(DownloadProperties properties) throws InstrCommException, InstrMemoryEmptyException {
    // correct the number of bytes in the properties
    properties.setNumberOfBytesToDownload(getMemoryUsed());

    // if our transport does not support a variable baud, then adjust the properties
    if (!getTransport().supportsVariableBaud())
      properties.setSupportsVariableBaudRates(false);

    // Only RAWBIN00 memory is downloaded; the NONE format stores nothing to download.
    switch (description.getDataFormat()) {
      case RAWBIN00:
        downloader.start(new Solo2DataDownloadThread(this, properties));
        break;
      case NONE:
        break;
    }
  }

  /**
   * Start the discovery for front end modules on an instrument
   */
  @Override
  protected void startFrontEndDiscovery() {
    // At most one interrogation thread runs at a time; a new one starts only if none is running.
    if (moduleInterrogationThread == null || !moduleInterrogationThread.isAlive()) {
      moduleInterrogationThread = new Solo2FEModuleInterrogationThread(this, getPort(), getCommandHandler(), serverLoggerModel.getFSM());
      moduleInterrogationThread.start();
    }
  }

  /**
   * enable the instrument and erase its memory, erasing and retrying up to three times on memory errors
   */
  private void startInstrument() throws InstrCommException {
    lifecycle.setErasingMemory(true);
    int attempts = 0;
    while (attempts < 3) {
      synchronized (getCommandHandler()) {
        try {
          if (startNow) {
            // With startNow, the start time is set five seconds ahead of the server clock to give
            // enable time to take effect.
            setLoggingStartTime(getServer().getFSM().getTime() + 5000L);
          }
          String response;
          // Instruments with more than one data format get the data format sent with enable and
          // erase.
          if (description.getSupportedDataFormats().length > 1) {
            response = getCommandHandler().sendEnableAndErase("(.*)\r\n", description.getDataFormat());
          } else {
            response = getCommandHandler().sendEnableAndErase("(.*)\r\n");
          }
          // The reply may hold more than the enable result, so parsing starts at "enable". If that
          // state is not enabled, the full reply is parsed again.
          String partialResponse = response.substring(response.indexOf("enable"));
          partialResponse = getCommandHandler().parseValueFromResponse("enable", partialResponse);
          if (!L2State.getState(partialResponse).isEnabled()) {
            getCommandHandler().parseValueFromResponse("enable", response);
          }
        } catch (InstrCommMemoryException e) {
          // On a memory error the memory is erased and enable is tried again, up to three times in
          // all. Other errors fail at once.
          eraseMemory();
          attempts++;
          continue;
        } catch (InstrCommException e) {
          LOG.error(e.getMessage(), e);
          throw new InstrCommException("Failed to enable logger: " + e.getMessage());
        } finally {
          // The finally block clears the erasing flag after the first attempt even when retries
          // follow; the flag is set only once, before the loop.
          lifecycle.setErasingMemory(false);
        }
        return;
      }
    }
    throw new InstrCommException("Failed to enable logger after " + attempts + " attempts");
  }

  @Override
  public void switchRTToCustomerMode() throws InstrCommException {
    synchronized (getCommandHandler()) {

      L2Description newDescription = null;

      try {
        // make a copy of our description so that we may write it all at once
        newDescription = description.copy();

        // set the period
        newDescription.setLoggingSamplingPeriod(newDescription.getUserPeriodLimit());

        newDescription.setSerialConnectionSpeed(9600);
        // In customer mode the baud is fixed at 9600 and the period is the fastest rate that 9600
        // baud can carry.
        final int period = getMinimumSamplingSpeedForBaud(9600);
        final SubSecondPeriod rate = SubSecondPeriod.getRate(period);
        newDescription.setLoggingSamplingPeriod(period);

        if (newDescription.hasWaves()) {
          newDescription.setSamplingMode(SamplingMode.WAVE);
          newDescription.setBurstingCount(512L);
          // The interval is the burst duration rounded up to the next whole second. At 4 Hz with
          // 512 samples: (512/4+1)*1000 = 129000 ms.
          newDescription.setBurstingInterval(((newDescription.getBurstingCount() / rate.getSamplesPerSecond() + 1L) * 1000L));
        } else if (newDescription.hasTides()) {
          newDescription.setSamplingMode(SamplingMode.TIDE);
          // A tide burst is 10 seconds of samples, e.g. 40 at 4 Hz, so the interval works out to
          // (10+1)*1000 = 11000 ms.
          newDescription.setBurstingCount(10 * rate.getSamplesPerSecond());
          newDescription.setBurstingInterval(((newDescription.getBurstingCount() / rate.getSamplesPerSecond() + 1L) * 1000L));
        } else {
          newDescription.setSamplingMode(SamplingMode.CONTINUOUS);
        }

        newDescription.setIsRS232StreamingEnabled(true);

        if (!writeDescriptionToLogger(newDescription))
          throw new InstrCommException("Failed to write customer mode description");
        // Memory is erased after the new description is written. A RAWBIN00 instrument is set to
        // format NONE and rebooted only if that write succeeds.
        eraseMemory();

        switch (newDescription.getDataFormat()) {
          case RAWBIN00:
            if (setMemoryFormatNone()) {
              reboot(true);
            }
            break;
          case NONE:
            reboot(true);
            break;
          default:
            break;
        }
      } catch (
          RBRIllegalArgumentException e1
      )

      {
        LOG.error(e1.getMessage());
      }
    }
  }

  @Override
  public void switchRTToFactoryMode() throws InstrCommException {
    synchronized (getCommandHandler()) {
      switch (description.getDataFormat()) {
        case NONE:
          // Factory mode goes back to RAWBIN00 memory. The reboot waits for the reconnect, and
          // memory information is then read again.
          if (setMemoryFormatRawBin00()) {
            reboot(true);
            readMemoryInformation();
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean updateSensors(IL2Sensor[] sensors) throws InstrCommException {
    return true;
  }

  /**
   * writes a description to the logger and verifies the resulting configuration<br> returns false if a setting could not be written
   */
  @Override
  public boolean writeDescriptionToLogger(L2Description uiDescription) throws InstrCommException, RBRIllegalArgumentException {
    // change the memoryformat if required
    if (description.getSupportedDataFormats().length > 1) {
      // The memory format is changed first; if that fails, nothing else is written.
      if (!setNewMemoryFormat(uiDescription.getDataFormat()))
        return false;
    }

    description.setDataFormat(uiDescription.getDataFormat());
    description.setNewDataFormat(uiDescription.getNewDataFormat());
    startNow = uiDescription.getStartNow();

    // Each setter runs in turn, and the first failure stops the rest, which leaves the instrument
    // partly configured.
    if (!(setChannelDetails(uiDescription)
        && setLoggingStartTime(uiDescription.getLoggingStartTime())
        && setLoggingEndTime(uiDescription.getLoggingEndTime())
        && setSampling(uiDescription)
        && setAltitude(uiDescription)
        && setGatingConditions(uiDescription)
        && setSettings(uiDescription)
        && setRegimes(uiDescription)
        && setPrompt(uiDescription)
        && setConfirmation(uiDescription)
        && setStreamingDetails(uiDescription)
        && setOutputFormat(uiDescription)
        && setSerialDetails(uiDescription)
        && setRemainingBatteryCapacity(uiDescription))) {
      return false;
    }

    try {
      final String val = readValueFromLogger("verify");
      final L2State state = L2State.getState(val);
      // Only an enabled state after verify counts as success; any other state returns false, so
      // description is not replaced and lockOn is not called.
      if (!state.isEnabled()) {
        return false;
      }
    } catch (InstrCommParameterException e) {
      // Error code 2 from verify is accepted as success. An errorlog complaint clears the receiver
      // and the error log before the second field of the message is checked for a logging or
      // pending state.
      if (e.getExceptionCode() == 2) {
        return true;
      } else if (e.getMessage().contains("errorlog")) {
        purgeReceiver();
        clearErrorLog();
      }
      final String[] responses = e.getMessage().split(",");
      if (responses.length > 1) {
        final String v = getCommandHandler().parseValueFromResponse("verify", responses[1]);
        final L2State state = L2State.getState(v);
        if (state.isLogging() || state.isPending()) {
          return true;
        }
      }
      throw e;
    } catch (InstrCommException e1) {
      return false;
    }

    // The instrument's description is replaced by the caller's object only when verify ends
    // without an exception and with an enabled state.
    description = uiDescription;
    lockOn();
    initializeConnectionTime = false;
    return true;
  }

  /**
   * Writes a collection of parameters of an L2 instrument description to the logger
   */
  @Override
  public boolean writeFactoryDescriptionToLogger(L2Description uiDescription) throws InstrCommException, RBRIllegalArgumentException {

    // Memory is erased before any factory parameter is written, so a failure partway through still
    // leaves it erased.
    eraseMemory();

    if (!setIDParameters(uiDescription)
        || !setChannels(uiDescription)
        || !setAveragePermission(uiDescription)
        || !setBurstPermission(uiDescription)
        || !setTidePermission(uiDescription)
        || !setWavePermission(uiDescription)
        || !setExternalDetails(uiDescription)
        || !setThresholdingPermission(uiDescription)
        || !setRegimesPermission(uiDescription)
        || !setMemorySize(uiDescription)
        || !setUserPeriodLimit(uiDescription)
        || !setSerialConnectionSpeed(uiDescription)) {
      return false;
    }

    if (description.hasRemainingBatteryCapacityCapability()) {
      // The battery counter is reset to full after factory settings are written, on instruments
      // that have one.
      description.setRemainingBatteryCapacity(33696000L);
      if (!setRemainingBatteryCapacity(description)) {
        return false;
      }
    }

    lockOn();
    return true;
  }

  /**
   * write the front end module table to a channel <br>
   */
  @Override
  protected boolean writeFETable(AbstractFEModule module) throws InstrCommException {
    if (!module.requiresConfiguration()) {
      return true;
    }

    for (int offset : module.getConfigurationTypes()) {
      // Configuration bytes are always written to channel address 1, whatever channel the module
      // belongs to.
      writeModuleConfigurationToChannelAddress(1, offset, module.getConfigurationBytes(offset));
    }

    if (module.getChannel() != null) {
      if (module.getChannel().isEnabled() && module.isVoltageModule()) {
        final int channelIndex = module.getChannel().getIndex();
        final Map<String, String> results = new HashMap<>();

        // Enabled voltage modules set gain to automatic when they can range, and set the channel's
        // read time otherwise.
        if (module.isCapableRanging()) {
          results.put("gain", L2RangingInformation.RangingMode.AUTOMATIC.getName().toLowerCase(Locale.ROOT));
        } else {
          results.put("readtime", Integer.toString(module.getChannel().getReadTime()));
        }

        if (!writeMapToLogger("channel", channelIndex, results, false, true)) {
          // re-read the channel information on failure
          readChannelInformation();
          return false;
        }
      }
    }
    return true;
  }
}
