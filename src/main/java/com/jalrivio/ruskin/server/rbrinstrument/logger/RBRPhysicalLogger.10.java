package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrSettingFailedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Baudrates;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InstrumentWriteResponses;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.StartCharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol {
    private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);
    private Integer instrSampleLatency;
    private Baudrates streamingBaud = Baudrates.BAUD_DEFAULT;
    private long averagingDurationInSeconds = 0;
    private Boolean thresholdEnabled=null;
    private Boolean thresholdingHysteresisEnabled=null;
    private Boolean wavesEnabled=null;
    private StringBuilder thresholdConfigString = new StringBuilder();
    private ITransport transport;
    private Map<Thresholding, Object> thresholdingParameter = new EnumMap<Thresholding, Object>(Thresholding.class);
    private Map<WaveConst, Object> wavesParameter = new EnumMap<WaveConst, Object>(WaveConst.class);
    public RBRCommandHandler commandhandler;
    private AutoRangingInfo autoranginginfo[] = null;
    private FixedLengthFIFO<Object[]> streamingBuffer;
    private FixedLengthFIFO<Object[]> streamingBatteryVoltageBuffer;
    protected Integer numberOfChannels;
    private Integer instrSamplePeriod;
    private Short state;
    protected String[] channels;
    protected Integer[] capabilities = null;
    protected boolean fullspeeddownload;
    private boolean isFactoryMode = false;
    private volatile boolean enablingLogger = false;
    private volatile boolean finishedErasingMemory = false;
    private boolean isPingingEnabled = true;
    
    
    @Override
    public void setCondCorrCoefficients(Double[] coeffs) throws RBRIllegalArgumentException, 
                                                    InstrCapabilityUnsupportedException, 
                                                    InstrCommException  //rscomm setting
    {
       
        // The spare storage area needs an RSCOMM capability level of at least 8. Anything lower is
        // rejected before any command reaches the instrument.
        if (this.capabilities[Caps.RSCOMM.Address()] < 8){
            throw new InstrCapabilityUnsupportedException("Instrument does not support a spare storage area for cond corr coeffs."); 
        }
        
        String rtn = null; 
       
        
        //Tt is assumed we will always send all 4 numbers at the same time.
        if (coeffs.length !=4)     {
            throw new RBRIllegalArgumentException("Number od correction coefficients needs to be 4.");
        }
        
        // The length sent with the S0600 header is 34, which is the total payload size that is
        // split across the three packages below.
        String strlen = RBRUtilities.toHexStringLeadingZeros(34,1);
        try {
            //RS232/USB/others - enter prime user space
            //program  S command (no packages)
            rtn = this.commandhandler.command_S("0600",strlen);
            if (rtn.charAt(0) != (char)RBRCommandHandler.ACK.charValue()) {
                LOG.error("ACK OK in response to U000002 failed");
                throw new InstrCommException("Instrument response to S0600 failed. Should be 0x06, is: "+rtn.charAt(0));
            }
            
            //preparing to send user backup data to logger in 3 packages:
            //package 1: 16 bytes
            //package 2: 16 bytes
            //package 3: 2 bytes
            

            byte[] bcoeffs = new byte[34];
            //first byte is 0x01 for the sal-MicroLogger, otherwise 0x02
            byte chks = 0x00;
            // The type byte set here is included in the checksum, so it must be assigned before
            // chks is seeded from it.
            if(this.isMicroSalinometer()) {
                bcoeffs[0]= 0x01; 
            } else       {
                bcoeffs[0] = 0x02; 
            }           
            chks = bcoeffs[0]; //add thois to the check sum
            //convert the 4 parameter to bytes 
            for (int i=0; i<4; i++){
                //first convert double to a "Ruskin long" - 8 bytes raw binary data.
                Long coeffBits = (Double.doubleToRawLongBits(coeffs[i]));
                byte[] byteBuf = new byte[8];
                //The conversion is LSB first so let's rotate through the long and fill the array with one byte at a time.
                for (int y = 0; y < 8; y++) {
                    // The coefficient goes out least significant byte first: the low byte is
                    // taken, then the long is rotated right by 8 so the next byte moves into the
                    // low position. After 8 rotations the value is back where it started.
                    byteBuf[y] = coeffBits.byteValue();
                    // The layout is byte 0 for the instrument type, bytes 1-32 for the four
                    // coefficients at 8 bytes each, and byte 33 for the checksum. This offset puts
                    // coefficient i at bytes i*8+1 to i*8+8.
                    bcoeffs[i*8+y+1] = byteBuf[y];
                    //add each byte to the check sum.
                    chks +=coeffBits.byteValue();
                    coeffBits = Long.rotateRight(coeffBits, 8);
                }                
            }//end for        
            //finally calculate the check sum byte
            chks = (byte)(0xA5 - chks);
            bcoeffs[33]=chks;
            //switch off the wakeup for the following packages
            this.commandhandler.setWakeupFirst(false);
            //split up the packages into blocks of different sizes, send them all individually.
            for (int x=0 ; x<3; x++){
                LOG.info("Write correction coeffs package ["+(x+1)+"]");
                if (x <2)    {     
                    // Packages 1 and 2 cover bytes 0-15 and 16-31, with a 300 ms response timeout
                    // each. Package 3 covers the last 2 bytes, 32-33, with a 150 ms timeout.
                    byte[] subByte = RBRUtilities.getSubByteArray(bcoeffs, x*16+0, x*16+16);
                    rtn = this.commandhandler.genericCommand(subByte, 1, 300, 1);
                } else {                  
                    byte[] subByte = RBRUtilities.getSubByteArray(bcoeffs, x*16+0, x*16+2);
                    rtn = this.commandhandler.genericCommand(subByte, 1, 150, 1);
                }
                // Every package must be acknowledged. The first non-ACK response stops the
                // transfer, and the remaining packages are not sent.
                if (rtn.charAt(0) != (char)RBRCommandHandler.ACK.charValue()) {
                    try {
                        LOG.error("Error Write Conductivity Correction Coeffs- Instrument return: " + 
                                InstrumentWriteResponses.hexToStringEquivalnet(Integer.valueOf(rtn.charAt(0))));
                    }
                    catch (RBRIllegalArgumentException e) {
                        LOG.error(e.toString());
                    }
                    throw new InstrCommException("Error Write Conductivity Correction Coeffs- Instrument return: " + 
                            InstrumentWriteResponses.hexToStringEquivalnet(Integer.valueOf(rtn.charAt(0))));
                }
            }
        }
        catch (InstrCommException e){
            // Any communication failure, including the non-ACK thrown just above, is wrapped
            // again, so callers always see this message prefix.
            throw new InstrCommException("Error Write Conductivity Correction Coeffs. Instrument response: "+e.toString());
        }
        LOG.debug("Write correction coeffs package: Success!");
    }
    
    @Override
    public final void setConnectionSpeed(Integer baud) throws InstrCommException, RBRIllegalArgumentException, InstrSettingFailedException {
        if(this.transport instanceof RS232Transport) {
            if(this.isLoggingEnabled()) {
                throw new InstrSettingFailedException("Cannot change baud rate while streaming is enabled.");
            }
            
            Integer curBaud = getConnectionSpeed();
            // streamingBaud is updated even when the rate is unchanged, so it always reflects the
            // last rate requested through this method.
            this.streamingBaud = Baudrates.baudToBaudrate(baud);
            if(curBaud.equals(baud)) {
                LOG.info("Current baud rate already at: " + ((RS232Transport)this.transport).getBaud() +" no need to change.");
            }
            else {
                try {
                    // The factory default is written and verified first. Only then is the
                    // temporary rate switched, because after that switch the connection runs at
                    // the new rate.
                    setFactoryDefaultConnectionSpeed(baud);
                    setInstrumentTempBaudRate(baud);
                }
                catch (InstrCommException e) {
                    throw new InstrCommException(e.getMessage());
                }
                catch (RBRIllegalArgumentException e) {
                    throw new RBRIllegalArgumentException(e.getMessage());
                }
                LOG.info("Set new Baud rate: " + ((RS232Transport)this.transport).getBaud());
            }
        }
        else {
            LOG.error("Cannot change baud of non-RS232 transport");
        }
    }   
    
    @Override
    public final synchronized void setEngineeringUnitsOutputEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException, InstrCommException 
    {
        if(this.capabilities[Caps.ENGUNITS.Address()] == 0) {
            throw new InstrCapabilityUnsupportedException(Caps.ENGUNITS.Alias());
        }
        if (this.isLoggingEnabled()) {
            throw new InstrCommException("Cannot change data output format while instrument is enabled. Please diable instrument first.");
        }
        setStartCharacteristicsBit(StartCharacteristic.ENGINEERING_UNITS, ON_OFF);
    }
    
    @Override
    public void setFactoryDefaultConnectionSpeed(Integer Baud) throws RBRIllegalArgumentException, InstrCommException {
        LOG.info("Set new factory default baud rate: " + Baud);
        int       baud =0;
        
        try {
            baud = Baudrates.baudToHexValue(Baud);
        }
        catch (RBRIllegalArgumentException e) {
            throw new RBRIllegalArgumentException("Cannot set required factory default Baud rate: "+e.toString());
        }
        
        byte[] cmd_arg = new byte[2];
        //new baudrate
        cmd_arg[0] = (byte)baud;
        //check sum
        cmd_arg[1] = (byte)(0xA5  - baud);
        
        String rtn;
        try {
            //send S0300
            rtn = this.commandhandler.command_S("0300","02");
        } catch (InstrCommException e)    {
            throw new InstrCommException("Failed to set new factory default Baud rate."+e.toString());
        }
        
        if (rtn.charAt(0) != (char)RBRCommandHandler.ACK.charValue()) {
            throw new InstrCommException("ACK OK in response to S0300XX (setting factory default Baud) failed.");
        }
                    
        //If we get here we are allowed to send the payload (2 bytes) 
        this.commandhandler.genericCommand(cmd_arg, 1, 200, 1);
    
        
        //read back the factory default from the instrument to verify it
        Baudrates nBaud = getFactoryDefaultConnectionSpeed();
        LOG.error("Baud: "+  Baud + "  nBaud: " + nBaud );
        
        if(nBaud.equals(Baudrates.baudToBaudrate(Baud))) {
            LOG.info("New Factory Default Baud: " + nBaud);
        }
        else {
            throw new InstrCommException("Failed to set new factory default Baud rate. Verification check mismatch.");
        }
    }
    
    @Override
    public void setFSMOKToPing(boolean enablePing) {
        this.isPingingEnabled = enablePing;
    }
    
    public final void setFullSpeedDownload(boolean fullspeeddownload){
        this.fullspeeddownload = fullspeeddownload;
    };
    
    @Override
    public final synchronized void setHighRateSamplingFrequency(Integer Freq) throws InstrCapabilityException, InstrCommException, RBRIllegalArgumentException {
        if(this.capabilities[Caps.WAVES.Address()] > 0 && this.capabilities[Caps.HI_RATE.Address()] > 0) { //hi-Rate is Capability not User setting
            // Only 1, 2 or 4 Hz are accepted. Both the WAVES and HI_RATE capabilities must be
            // non-zero before the value is even checked.
            if(Freq != 1 && Freq != 2 && Freq != 4) { 
                throw new InstrCapabilityException("Only High Rate Sampling at 1,2 or 4Hz supported.");
            }
            else {
                // The frequency is encoded as a single byte, least significant first.
                String param = RBRUtilities.toHexStringLSFirstLeadingZeros(Freq.intValue(), 1);
                this.commandhandler.command_I4(param);
                //read the frequency back from the instrument
                this.getHighRateSamplingFrequency();
                LOG.debug("Set High Rate Sampling Frequency to "+ Freq +"Hz");
            }
        }
        else {
            throw new InstrCapabilityUnsupportedException("High Rate Sampling Frequency not user selectable.");
        }
    }
    
    @Override
    public final synchronized void setInhibitDataStorageEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException {
        // In factory mode a realtime-capable instrument bypasses the REALTIME capability check.
        // Both branches set the same bit.
        if (this.isFactoryMode() && factoryIsCapableRealtime()) {
            setStartCharacteristicsBit(StartCharacteristic.INHIBIT_DATA_STORAGE, ON_OFF);
        }
        else { 
            if(this.capabilities[Caps.REALTIME.Address()] == 0) {
                throw new InstrCapabilityUnsupportedException(Caps.REALTIME.Alias());
            }
            setStartCharacteristicsBit(StartCharacteristic.INHIBIT_DATA_STORAGE, ON_OFF);
        }
    }
    
    protected synchronized void setInstrumentAdvancedFeatures() {
        
        //Averaging
        if(this.hasAveraging() && this.averagingDurationInSeconds > 1) {
            Integer isValue = null;
            try {
                this.commandhandler.command_W(RBRUtilities.toHexStringLSFirstLeadingZeros((int)this.averagingDurationInSeconds,2));
                isValue = getAveraginglongInSamples();
            }
            catch (InstrCommIOException e) {
                LOG.error("Unable to write Averging settings to instrument: " + e.getMessage());
            }
            catch (RBRIllegalArgumentException e)
            {
                LOG.error("Unable to verify Averging settings: " + e);
            }
            catch (InstrCommException e) {
                LOG.error("Unable to write Averging settings to instrument: " + e.getMessage());
            }
            // Averaging failures are only logged and never thrown, so that the remaining advanced
            // features are still written.
            if(isValue == null || isValue.longValue() != this.averagingDurationInSeconds)
            {
                LOG.error("Unable to set averaging!!");
            }
        }
        //Thresholding
        if(this.hasThresholding() && this.thresholdEnabled)
        {
            // If the hysteresis count cannot be encoded, instrParString stays null and is still
            // passed to command_IH.
            if(this.thresholdingHysteresisEnabled){
                String instrParString = null;
                try {
                    instrParString = RBRUtilities.toHexStringLSFirstLeadingZeros((Long)this.thresholdingParameter.get(Thresholding.HYSCOUNT), 2);
                }
                catch (ClassCastException | RBRIllegalArgumentException e)                
                {
                    LOG.error("Unable to write hysteresis settings to instrument: " + e.getMessage(), e);
                }
                try {
                    this.commandhandler.command_IH(instrParString);
                }
                catch (InstrCommException e)
                {
                    LOG.error("Unable to write hysteresis settings to instrument: " + e.getMessage(), e);
                }
            }
            try {
                // The thresholding parameters must be stored as Long. Any other type causes a
                // ClassCastException, which is only logged.
                this.commandhandler.command_IK(RBRUtilities.convertIntegertoRBRSamplePeriodString((Long)thresholdingParameter.get(Thresholding.POWERSAVESAMPLEPERIOD)));
                this.commandhandler.command_IA(this.thresholdConfigString.toString());
            }
            catch (ClassCastException | InstrCommException | RBRIllegalArgumentException e)                
            {
                LOG.error("Unable to write Threshold settings to instrument: " + e.getMessage(), e);
            }
            
        }
        
        //AutoRanging
        if(this.hasAutoranging()) {
            // The autoranging block is 26 characters: the slowest-channel index, 24 per-channel
            // settings, and a checksum. This matches the 0x1A length in the S0500 header.
            char[] autorangingchararray = new char[26];
            try {
                autorangingchararray[0] = (char)this.getSlowestChannelIndex().byteValue();
                LOG.info("New slowest channel index for Autoranging: " + autorangingchararray[0]);
                for (int i=0;i<24;i++) {
                    // This loop expects autoranginginfo to hold at least 24 entries.
                    autorangingchararray[i+1] = (char)this.autoranginginfo[i].getAutoRangingSettingsByteRepresentative();
                    LOG.info("Autoranging setting ch["+ (i+1) + "] " + autorangingchararray[i+1]);                        
                }                                
                // The checksum is calculated over all 26 characters, and at that point position 25
                // still holds 0.
                autorangingchararray[25] = (char)RBRUtilities.calculateChks(new String(autorangingchararray));
                
                //S0500
                String rtn = this.commandhandler.command_S( "0500","1A");
                //send the first batch
                if (rtn.charAt(0) == (char)RBRCommandHandler.ACK.charValue()) {
                    // The block is sent in two batches, characters 0-15 and 16-25. Each batch is
                    // sent only if the previous response was an ACK.
                    rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(autorangingchararray,0,16), 1, 200, 1);
                }
                //send the second batch
                if (rtn.charAt(0) == (char)RBRCommandHandler.ACK.charValue()) {
                    rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(autorangingchararray,16,26), 1, 200, 1);
                }
                
                if (rtn.charAt(0) != (char)RBRCommandHandler.ACK.charValue()) {
                    LOG.error("ACK OK in response to S0500XX failed");
                    LOG.error("Unable to write Autoranging settings to instrument: ACK OK in response to S0500XX failed");
                }
            }
            catch (InstrCommException e) {
                LOG.error("Unable to write Autoranging settings to instrument: " + e);
            }
            catch (RBRIllegalArgumentException e) {
                LOG.error("Unable to write Autoranging settings to instrument: "+ e);
            }
        }
        
        //Waves
        if (hasWaves()) {
            try {
                String samPeriod;
                String lenWaveBurst;
                if (wavesEnabled) {
                    samPeriod = RBRUtilities.convertIntegertoRBRSamplePeriodString(((Integer)this.wavesParameter.get(WaveConst.SAMPLING_PERIOD_WAVE)).intValue());
                    lenWaveBurst = RBRUtilities.toHexStringLSFirstLeadingZeros(((Integer)this.wavesParameter.get(WaveConst.WAVES_BURST_LENGTH)).intValue(),2);
                    
                    // The logger height is sent as the raw IEEE-754 bits of the double, with the
                    // hex characters reordered to least significant first.
                    Long lLoggerHeight = Double.doubleToLongBits((Double)this.wavesParameter.get(WaveConst.LOGGER_HEIGHT));
                    String strLoggerHeight;
                    // A zero value is padded to the full 16 characters. A non-zero hex string is
                    // not padded.
                    if (lLoggerHeight == 0) {
                        //zero is sent as the full 16 characters
                        strLoggerHeight="0000000000000000";
                    } else {
                        //mind: the double/long values are LSB order
                        strLoggerHeight = RBRUtilities.revertCharASCIIString(Long.toHexString(lLoggerHeight).toUpperCase(Locale.ENGLISH));
                    }
                    // The high-rate frequency is applied through the same validated setter, so an
                    // unsupported value makes it throw InstrCapabilityException here. In that case
                    // I6 is not sent.
                    setHighRateSamplingFrequency((Integer)this.wavesParameter.get(WaveConst.SAMPLE_FREQ_TIDE_WAVE));
                    this.commandhandler.command_IY(strLoggerHeight);
                } else {
                    //disable waves by sending a zero sample period and burst length
                    samPeriod = RBRUtilities.toHexStringLSFirstLeadingZeros(0L, 3);
                    lenWaveBurst = RBRUtilities.toHexStringLSFirstLeadingZeros(0L, 2);
                }
                this.commandhandler.command_I6(lenWaveBurst,samPeriod);
            }
            catch (RBRIllegalArgumentException e) {
                LOG.error("Unable to write wave settings to instrument: "+ e.toString());
            }
            catch (InstrCommException e) {
                LOG.error("Unable to write wave settings to instrument: "+ e.toString());
            }
            catch (InstrCapabilityException e) {
                LOG.error("Unable to write wave settings to instrument: "+ e.toString());
            }
        }
        //Maybe set the instrument always ON flag based on calculation
        if (isPowerAlwaysOnRequired(this.instrSamplePeriod, this.instrSampleLatency, this.channels)) {
            setPowerAlwaysOn(true);
        }else {
            setPowerAlwaysOn(false);
        }
    }
    
    @Override
    public final synchronized void setInstrumentTempBaudRate(Integer newTempBaudRate) throws InstrCommException, RBRIllegalArgumentException {
        if(this.transport instanceof RS232Transport) {
            String baud="00";
            // If the port is already at the requested rate, no command is sent. Only streamingBaud
            // is updated.
            if(((RS232Transport)transport).getBaud() == newTempBaudRate.intValue()) {
                LOG.info("baud rate already set to "+newTempBaudRate);
                this.streamingBaud = Baudrates.baudToBaudrate(newTempBaudRate);
                return;
            }
            
            //if we get here we will need to change the baudrate.
            try {
                baud = Baudrates.baudToHexString(newTempBaudRate);
            }
            catch (RBRIllegalArgumentException e) {
                LOG.error("BaudRate not supported by Instrument");
                throw new RBRIllegalArgumentException("Unsupported baud");
            }
            this.streamingBaud = Baudrates.baudToBaudrate(newTempBaudRate);
            // The instrument is switched first, then the local serial port. If the port cannot
            // follow, the instrument is sent "00" so the two sides stay able to talk to each
            // other.
            this.commandhandler.command_IE(baud);  
            //switch the serial port as well; fall back to "00" on the instrument if that fails
            try {
                ((RS232Transport)this.transport).setBaud(newTempBaudRate);
            } 
            catch (IOException e) { 
                this.commandhandler.command_IE("00");
                LOG.error("Cannot set Serial Port Baud Rate to: "+ newTempBaudRate.toString());
            }
            
        } else {
            LOG.error("Cannot change baud of non-RS232 transport!");
        }
    }    
    
    
    @Override
    public final synchronized void setLoggingEnabled(boolean enabled) throws InstrCommException {
        if(enabled) {
            RBRInstrumentState state = this.getInstrumentState();
            switch(state) {
                case STATE_UNINITIALIZED:
                case STATE_INDIVIDUAL_MEASUREMENT:
                case STATE_SCHEDULED:
                case STATE_WAITING_FOR_ALIGNMENT:
                case STATE_LOGGING_INHIBITED:
                case STATE_DEMO_MODE:
                    LOG.info("Start instrument");
                    // The streaming buffers are cleared before erasing, so samples from an earlier
                    // run never mix with the new run.
                    this.streamingBuffer.clear();
                    this.streamingBatteryVoltageBuffer.clear();
                    // Erasing memory can take a long time, so the erase and start sequence runs on
                    // its own thread. This method returns as soon as the thread has started. Any
                    // errors on that thread are only logged.
                    Thread t = new Thread("EraseMemory") {
                        @Override
                        public void run () {
                            try {
                                RBRPhysicalLogger.this.commandhandler.command_N(); // start erasing
                                RBRPhysicalLogger.this.enablingLogger = true;
                                
                                // The loop polls every 500 ms until the state leaves
                                // ERASING_MEMORY or finishedErasingMemory is set from elsewhere.
                                // If the thread is interrupted, the flag is restored and polling
                                // continues.
                                while(!RBRPhysicalLogger.this.finishedErasingMemory && RBRPhysicalLogger.this.getInstrumentStateValue().equals(RBRInstrumentState.STATE_ERASING_MEMORY.getHexValue())) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt(); 
                                    }
                                    LOG.info("Status: Erasing memory...");
                                }
                                
                                // The order matters. Advanced features and start characteristics
                                // must be written only after the erase has finished, followed by
                                // the P command and then the output-format command.
                                RBRPhysicalLogger.this.setInstrumentAdvancedFeatures();
                                //if as expected, erasing is finished we can setting all user settings incl. CONTINUOUS start
                                RBRPhysicalLogger.this.setNewStartCharacteristics();
                                RBRPhysicalLogger.this.commandhandler.command_P();
                                try {
                                    if(RBRPhysicalLogger.this.isEngineeringUnitsOutputEnabled()) {
                                        RBRPhysicalLogger.this.commandhandler.command_F00_engineering();
                                    }
                                    else {
                                        RBRPhysicalLogger.this.commandhandler.command_F00_raw(RBRPhysicalLogger.this.numberOfChannels);
                                    }
                                } catch (InstrCommBusyException e) {
                                	LOG.info(e.getMessage());
                                } catch (InstrNotCalibratedException e) {
                                	LOG.error(e.getMessage());
                                }
                                
                                LOG.info("Memory cleared -> STARTING INSTRUMENT NOW");
                            }
                            catch (InstrCommException e) {
                                LOG.error("Unable to erase memory!!" + e.getMessage());
                            }
                            finally {
                                // Both flags are reset whether the start succeeded or failed, so
                                // that a later enable can run again.
                                RBRPhysicalLogger.this.enablingLogger = false;
                                RBRPhysicalLogger.this.finishedErasingMemory = false;
                            }
                        }
                    };
                    t.start();
                break;
                
                // If the instrument is already running, downloading or logging, nothing is done
                // and nothing is thrown.
                case STATE_INSTRUMENT_ALREADY_RUNNING:
                case STATE_DOWNLOADING_DATA:
                case STATE_LOGGING:
                break;
                
                // While an erase is in progress, a second enable is rejected with a busy exception
                // rather than starting another erase.
                case STATE_ERASING_MEMORY:
                    throw new InstrCommBusyException("Erasing memory");
                
                case STATE_UNKNOWN:
                default:
                    LOG.error("INSTRUMENT STATE UNKNOWN");
                    throw new InstrCommException("CANNOT ENABLE INSTRUMENT: INSTRUMENT STATE UNKNOWN");
            }
        }
        else {
            this.commandhandler.command_I9(); //turn off
            LOG.info("Instrument stopped");
        }
    }
    
    
    @Override
    public final synchronized void setLoggingEndTime(long endtime) throws InstrCommException {
    	LOG.info("Set End Time: " + endtime);
    	LOG.warn("No verification that endtime was set correctly yet");
        this.commandhandler.command_M(RBRUtilities.convertLocalDateTimetoRBRString(endtime));
        
    }

}
