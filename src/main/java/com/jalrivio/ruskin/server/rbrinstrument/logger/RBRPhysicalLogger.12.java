package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrMemoryEmptyException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {

  private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);

  private static final String RETRIEVING_TABLE = Messages.RBRPhysicalLogger_RETRIEVING_TABLE;

  protected SerialInstrumentDataDownloadThread downloadThread       = new SerialInstrumentDataDownloadThread(this);
  
  /** File transfer level transport */
  private ITransport                           transport;
  
  /** Map of available waves parameters */
  private Map<WaveConst, Object> wavesParameter = new EnumMap<WaveConst, Object>(WaveConst.class);
  
  public boolean stopDownloading         = false;
  public RBRCommandHandler commandhandler;
  /** If MS310 support enabled, has the pump type transport */
  private ITransport                           ms310PumpTransport;
  /**
   * The auto ranging data.
   */
  private AutoRangingInfo[]                    autoranginginfo           = null;

  /**
   * True if connected via network, false if connected locally (via USB or serial).
   */
  private Boolean                              isConnectedViaNetwork;

  private FixedLengthFIFO<Object[]>          streamingBuffer;
  private FixedLengthFIFO<Object[]>          streamingBatteryVoltageBuffer;
  private FixedLengthFIFO<Object[]>          streamingWaveBurstBuffer;


  protected Integer[]                          capabilities              = null;
  protected byte[]                             memoryBuffer;
  protected boolean fullspeeddownload;

  /**
   * If started, this is the thread for the retrieval of metadata table on this logger.
   */
  private RetrieveMetaTableThread              retrieveMetaTableThread;

  /**
   * If started, this is the thread for the store of metadata table on this logger.
   */
  private StoreMetaTableThread                 storeMetaTableThread;

  /**
   * If started, this is the thread for configuring metadata table on this logger.
   */
  private ConfigureMetaTableThread             configureMetaTableThread;

  /**
   * If started, stores any messages generated during metadata table retrieval.
   */
  private ArrayList<String>                    metaTableRetrievalStatusMessages;
  
  /**
   * Is true once the metadata table retrieval, configuration or store has
   * completed.  False otherwise.
   */
  private volatile boolean metatableActionComplete       = false;

  private Integer                              currentPicInterrogationAddress      = null;

  private CalibrationExpiryCheckThread         calibrationExpiryCheckThread;

  private IOProgressEventType                  calibrationExpiryCheckProgress;

  
  private final ArrayList<InstrEquippedModuleInfo> modules                = new ArrayList<>();

  private Object[]                             frontEndCards;

  private ArrayList<Object[]> frontEndCardsList;

  private boolean isPingingEnabled = true;

  private volatile boolean finishedInterrogation = true;
  
  @Override
  public final void setWavesWaveBurstLength(Integer wbLength) throws InstrCapabilityUnsupportedException {
    if (! hasWaves()) {
      LOG.error("This instrument does not support waves sampling!");
      throw new InstrCapabilityUnsupportedException("waves");
    } else {
      // Accepts only 512, 1024, 2048 or 4096. Any other value is rejected, and the stored burst
      // length stays as it was.
      if (! ((wbLength == 512) || (wbLength == 1024) || (wbLength == 2048) || (wbLength == 4096))) {
        LOG.error("This instrument only supports wave burst lengths of 512, 1024, 2048, 4096");

        throw new InstrCapabilityUnsupportedException("Wave sampling burst length not supported. " +
            "Instrument only supports burst lengths of 512, 1024, 2048, 4096 for waves");
      }
    }

    wavesParameter.put(WaveConst.WAVES_BURST_LENGTH, wbLength);
  }

  @Override
  public final void setWavesWaveSamplingPeriod(Integer wavesSamplingPeriod)
      throws InstrCapabilityUnsupportedException, RBRIllegalArgumentException {
    if (! hasWaves()) {
      LOG.error("This instrument does not support waves sampling!");
      throw new InstrCapabilityUnsupportedException("waves");
    } else {
      // The period is checked against the burst length and frequency already stored. So those
      // should be set first, and the new period is stored only when the check passes.
      if (!checkWaveSettingsIntegrity(
                      (Integer) wavesParameter.get(WaveConst.WAVES_BURST_LENGTH),
                      (Integer) wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE),
                      wavesSamplingPeriod)) {
        throw new RBRIllegalArgumentException(
            "Wave sampling period is too small for the specified Burst Length and Frequency.");
      }
    }

    wavesParameter.put(WaveConst.SAMPLING_PERIOD_WAVE, wavesSamplingPeriod);
  }
  
  @Override
  public void shutdown() {
    LOG.warn("Instrument shutdown");

    downloadThread.shutdown(); 

    transport.instrumentDisconnected();
    // The pump transport and the main transport are disabled only on network connections. This
    // unboxes a Boolean, so shutting down before isConnectedViaNetwork is set throws a
    // NullPointerException.
    if (isConnectedViaNetwork) {
      if (ms310PumpTransport != null) {
        ms310PumpTransport.disable();
        ms310PumpTransport = null;
      }
      if (transport.isEnabled()) {
        transport.disable();
      }
    }   
  }
  
  @Override
  public void startCalibrationExpiryCheck() {
    // Only one expiry check is ever started. The thread field is never cleared here, so later
    // calls do nothing.
    if (calibrationExpiryCheckThread == null) {
      calibrationExpiryCheckProgress = IOProgressEventType.CHECKING_CAL_EXPIRY;
      calibrationExpiryCheckThread = new CalibrationExpiryCheckThread();
      calibrationExpiryCheckThread.start();
    }
  }

  @Override
  public final synchronized void startDownload(boolean fullspeed) throws InstrCommException, InstrMemoryEmptyException {
    // Reads the used memory size and adds the header size from the capability table, so a used
    // size of 1000 with 64 header bytes gives 1064 bytes to fetch. The instrument must already
    // have been interrogated, because capabilities is indexed here with no null check.
    int NumOfDataInMem = getMemoryUsed() + capabilities[Caps.HEADERBYTES.Address()];

    // Full speed is honoured only when the transport can change its baud rate. On any other
    // transport the download always runs at normal speed, whatever the caller asked for.
    if(transport.supportsVariableBaud())
    {
    	fullspeeddownload = fullspeed;
    }
    else{
    	fullspeeddownload = false;
    }
    // A new thread object is needed on every call because a Java Thread can be started only once.
    // Reusing the previous instance would throw when start is called.
    downloadThread = new SerialInstrumentDataDownloadThread(this);

    // When the used memory is zero or less, the total is no larger than the header alone, so the
    // memory counts as empty and the method throws. Nothing new is allocated and the download
    // thread is not started. The fresh thread object still replaces the old field, though.
    if (NumOfDataInMem <= (int) capabilities[Caps.HEADERBYTES.Address()])
      throw new InstrMemoryEmptyException();

    memoryBuffer = new byte[NumOfDataInMem];
    downloadThread.setAmountOfDataToDownload(NumOfDataInMem);
    // The stop flag must be cleared before the thread starts, or a stop from an earlier download
    // would end the new one at once.
    stopDownloading = false;
    downloadThread.start();
  }

  @Override
  public final synchronized void startDownloadFullMemory(boolean fullspeed) throws InstrMemoryEmptyException {
    // Same steps as startDownload, except that the size covers the whole memory capacity rather
    // than just the used part, plus the header.
    int NumOfDataInMem = getMemoryCapacity() + capabilities[Caps.HEADERBYTES.Address()];
    if(transport.supportsVariableBaud())
    {
    	fullspeeddownload = fullspeed;
    }
    else{
    	fullspeeddownload = false;
    }
    LOG.info("Memory size = " + NumOfDataInMem);

    downloadThread = new SerialInstrumentDataDownloadThread(this);

    if (NumOfDataInMem <= (int) capabilities[Caps.HEADERBYTES.Address()])
      throw new InstrMemoryEmptyException();

    memoryBuffer = new byte[NumOfDataInMem];
    downloadThread.setAmountOfDataToDownload(NumOfDataInMem);
    stopDownloading = false;
    downloadThread.start();
  }
  
  @Override
  public void startMetaTableRetrieval(String channel) {
    // Each metadata action clears the completion flag and replaces the message list before its
    // thread starts, so messages from a previous action are dropped.
    metatableActionComplete = false;
    metaTableRetrievalStatusMessages = new ArrayList<>();

    metaTableRetrievalStatusMessages.add(RETRIEVING_TABLE);

    retrieveMetaTableThread = new RetrieveMetaTableThread(this, channel);
    retrieveMetaTableThread.start();
  }

  @Override
  public void startMetaTableSensorConfiguration(String channel) {
    metatableActionComplete = false;
    metaTableRetrievalStatusMessages = new ArrayList<>();

    configureMetaTableThread = new ConfigureMetaTableThread(this, channel);
    configureMetaTableThread.start();
  }
  
  @Override
  public void startMetaTableStore(String table, String channel) {
    metatableActionComplete = false;
    metaTableRetrievalStatusMessages = new ArrayList<>();

    storeMetaTableThread = new StoreMetaTableThread(this, table, channel);
    storeMetaTableThread.start();
  }
  /** 
   * Stops the current data download.
   */
  @Override
  public final synchronized void stopDownload() {
    // The stop flag is public and is read by the download thread. Setting memoryBuffer to null
    // afterwards makes transferDownload fall into its null branch until the next download
    // allocates a buffer.
    stopDownloading = true;
    memoryBuffer = null;
  }

  /**
   * Store the streaming/realtime data.
   * 
   * @param values  the streaming sample values
   * @param batvalues  the battery voltage values, stored only when battery voltage during realtime is
   *                   supported and enabled
   */
  protected final void storeStreamingData(Object[] values, Object[] batvalues) {
    // Each buffer is locked separately while it is offered to. The battery voltage values are
    // stored only when the instrument supports battery voltage during realtime and that option is
    // enabled.
    synchronized (streamingBuffer) {
      streamingBuffer.offer(values);
    }

    if (hasBatteryVoltageDuringRealtime() && isBatteryVoltageDuringRealtimeEnabled()) {
      synchronized (streamingBatteryVoltageBuffer) {
        streamingBatteryVoltageBuffer.offer(batvalues);
      }
    }
    LOG.trace("sbuffer size: " + streamingBuffer.size());
  }

  /**
   * Stores a wave burst.
   * 
   * @param date
   *            Timestamp of the wave burst
   * @param burstData
   *            the burst datasets, stored after the timestamp
   */
  protected final void storeWaveBurst(Long date, ArrayList<?> burstData) {
    // Index 0 holds the timestamp as a string, and the burst datasets follow from index 1. A burst
    // of 3 datasets therefore gives an array of 4.
    Object[] values = new Object[burstData.size() + 1];
    values[0] = date.toString();

    for (int i = 0; i < burstData.size(); i++) {
      values[i + 1] = burstData.get(i);
    }

    synchronized (streamingWaveBurstBuffer) {
      streamingWaveBurstBuffer.offer(values);
    }

    LOG.trace("wbuffer size: " + streamingWaveBurstBuffer.size());
  }

  
  @Override
  public boolean supportsCondCorr() {
    // Conductivity correction is reported from an RSCOMM capability value of 8 or more.
    if (capabilities[Caps.RSCOMM.Address()] >= 8)
      return true;
    else
      return false;
  }

  /**
   * Returns a copy of the downloaded memory buffer and resets the download progress.
   */
  @Override
  public final byte[] transferDownload() {
    // With no buffer allocated, meaning before any download or after a stop, this returns a
    // one-byte array instead of null.
    if (memoryBuffer == null) {
      LOG.error("NOT YET IMPLEMENTED");
      return new byte[1];
    } else {
      // The progress is reset before the copy is returned. Callers get a clone, so the caller and
      // the download never share the same array.
      downloadThread.resetDownloadProgress();
      return (byte[]) memoryBuffer.clone();
    }
  }

  
  
  @Override
  public synchronized void writeAutorangingInformation() {
    // Frame layout is as follows. Byte 0 is the slowest channel index, bytes 1 to 24 hold one
    // autoranging setting per channel, and byte 25 is a checksum over the first 25 bytes, which
    // are filled before it.
    char[] autorangingchararray = new char[26];
    try {
      autorangingchararray[0] = (char) getSlowestChannelIndex().byteValue();
      LOG.info("New slowest channel index for Autoranging: " + autorangingchararray[0]);
      // Assumes autoranginginfo holds at least 24 entries. If the array is null or shorter, this
      // throws an exception that neither catch below handles.
      for (int i = 0; i < 24; i++) {
        // 1 offset for slow channel
        autorangingchararray[i + 1] = (char) autoranginginfo[i].getAutoRangingSettingsByteRepresentative();
        LOG.info("Autoranging setting ch[" + (i + 1) + "] " + autorangingchararray[i + 1]);
      }
      autorangingchararray[25] = (char) RBRUtilities.calculateChks(new String(autorangingchararray));// check sum
      // The write is three steps, and each one goes ahead only if the previous reply starts with
      // ACK. The frame is sent as bytes 0 to 15 and then bytes 16 to 25. The final check reports a
      // failure at whichever step stopped the sequence.
      String rtn = commandhandler.command_S("0500", "1A");
      if (rtn.charAt(0) == RBRCommandHandler.ACK.charValue())
        rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(autorangingchararray, 0, 16), 1, 200, 1);
      if (rtn.charAt(0) == RBRCommandHandler.ACK.charValue())
        rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(autorangingchararray, 16, 26), 1, 200, 1);
      if (rtn.charAt(0) != RBRCommandHandler.ACK.charValue()) {
        LOG.error("ACK OK in response to S0500XX failed");
        LOG.error("Unable to write Autoranging settings to instrument: ACK OK in response to S0500XX failed");
      }
    } catch (InstrCommException e) {
      LOG.error("Unable to write Autoranging settings to instrument: " + e.getMessage());
    } catch (RBRIllegalArgumentException e) {
      LOG.error("Unable to write Autoranging settings to instrument: " + e.getMessage());
    }
  }
  
  /**
   * Thread that stores a metadata table on the instrument.
   */
  private static class StoreMetaTableThread extends Thread {
    private RBRPhysicalLogger instrument;
    private String                               channel;
    private String                               table;

    StoreMetaTableThread(RBRPhysicalLogger instrument, String table, String channel) {
      this.instrument = instrument;
      this.channel = channel;
      this.table = table;
    }

    @Override
    public void run() {
      try {
        instrument.setMetaTable(table, channel);
      } catch (InstrCommException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Thread that reads a metadata table from the instrument.
   */
  private static class RetrieveMetaTableThread extends Thread {
    private RBRPhysicalLogger instrument;
    private String                               channel;

    RetrieveMetaTableThread(RBRPhysicalLogger instrument, String channel) {
      this.instrument = instrument;
      this.channel = channel;
    }

    @Override
    public void run() {
      try {
        instrument.getMetaTable(channel);
      } catch (InstrCommException e) {
        LOG.error(e.getMessage(), e);
      }
    }
  }

  private class FrontEndCommsInterrogation extends Thread {

    private volatile boolean stop = false;

    @Override
    public void run() {
      // Pinging is switched off before the scan starts and is never switched back on in this
      // method.
      finishedInterrogation = false;
      isPingingEnabled = false;
      frontEndCardsList = new ArrayList<>();
      // Polls each internal bus address from 1 to 87 in order. The stop flag is checked before
      // each address, so a stopped scan leaves frontEndCards as it was and finishedInterrogation
      // stays false.
      for(int moduleAddress = 1; moduleAddress <= 87; moduleAddress++)
      {
        if (stop) return;
        currentPicInterrogationAddress = moduleAddress;
        String response = commandhandler.internalBusCommand_SendModuleInfo(moduleAddress);
        InstrEquippedModuleInfo moduleInfo = null;
        // A null reply means no module answered at that address. A reply that cannot be parsed is
        // logged and skipped, and the scan goes on.
        if(null != response)
        {
          try {
            moduleInfo = new InstrEquippedModuleInfo(moduleAddress, response.toCharArray());
            // The modules list is final and is never cleared here, so running the scan again adds
            // every found module a second time.
            modules.add(moduleInfo);
            Object[] module = new Object[2];
            module[0] = moduleInfo.getKey();
            module[1] = moduleInfo.getAddress();
            frontEndCardsList.add(module);
            LOG.error("FOUND: " + response + " - " + moduleInfo.getAddress() + "  " + moduleInfo.getType() + "   " + moduleInfo.getFirmwareVersion());
          } catch (RBRIllegalArgumentException e) {
            LOG.error(e.getMessage());
          }
        }
      }
      // Each entry holds the module key and its bus address. The array is published before
      // finishedInterrogation is set, so a reader that waits on that volatile flag sees it
      // complete.
      frontEndCards = new Object[frontEndCardsList.size()];
      for(int i = 0; i<frontEndCards.length; i++){
        frontEndCards[i] = (frontEndCardsList.get(i));
      }
      finishedInterrogation = true;
    }

    public void stopInterrogation() {
      stop = true;
    }
  }

  /**
   * Thread that configures metadata table on the instrument.
   */
  private static class ConfigureMetaTableThread extends Thread {
    private RBRPhysicalLogger instrument;
    private String                               channel;

    ConfigureMetaTableThread(RBRPhysicalLogger instrument, String channel) {
      this.instrument = instrument;
      this.channel = channel;
    }

    @Override
    public void run() {
      try {
        instrument.configureMetaTable(channel);
      } catch (InstrCommException e) {
        LOG.error(e.getMessage(), e);
      }
    }
  }

  private class CalibrationExpiryCheckThread extends Thread {
    @Override
    public void run() {
      try {
        checkIsCalibrationRequired();
      } catch (InstrCommException e) {
        LOG.error(e.getMessage());
      }
    }
  }
}
