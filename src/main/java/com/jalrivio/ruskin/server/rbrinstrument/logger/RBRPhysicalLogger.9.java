package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationFailedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InstrumentWriteResponses;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.StartCharacteristic;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Thresholding;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.WaveConst;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol
{

    private final static Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);
    private Integer startCharacteristics = null;
    private long averagingDurationInSeconds = 0;
    private Boolean thresholdEnabled = null;
    private Boolean wavesEnabled = null;
    private ITransport transport;
    private Map<Thresholding, Object> thresholdingParameter = new EnumMap<Thresholding, Object>(Thresholding.class);
    private Map<WaveConst, Object> wavesParameter = new EnumMap<WaveConst, Object>(WaveConst.class);
    
    public RBRCommandHandler commandhandler;
    private AutoRangingInfo[] autoranginginfo = null;
    
    // instrument capabilities
    protected Integer   capabilities[] = null; // capabilities shown as integer values
    private boolean isFactoryMode = false;
    private char[] modem_configuration_table = null;

    protected Integer numberOfChannels;
    protected String[] channels;
    private ICalibration[] calibration;
    private long mostRecentCalDate;
    protected Boolean iscalibrated;
    private boolean[] isCalibrationRequired;
    private Object[] frontEndCards;
    
    protected synchronized void readInstrumentCapabilities() throws InstrCommException
    {
        // read CAP00
        capabilities = new Integer[0x21];
        String instrReturn = commandhandler.command_I0("00");
        try {
            // CAP00 is the bitmask of which further capabilities the instrument reports. If it
            // cannot be parsed, capabilities is reset to null so no half-filled table stays
            // behind.
            capabilities[Caps.NULL.Address()] = RBRUtilities.hexStringLSFirstToInteger(instrReturn, "CAP00\r\n");
        } catch (RBRIllegalArgumentException e) {
            LOG.warn(transport.getName() + ": Could not read instrument capabilities");
            capabilities = null;
            throw new InstrCommException("Unable to parse: "+ instrReturn);
        }
        // read CAP(nn) for nn != 0
        LOG.trace("Number of host supported capabilities: " +Caps.values().length);
        int bitmask=capabilities[Caps.NULL.Address()];
        // The loop keeps going while unread bits remain in the CAP00 mask, or until every
        // capability the host knows has a slot. A CAP(x) command is sent only when bit x-1 of
        // CAP00 is set; every other slot is stored as 0. The array has 0x21 slots, so a mask whose
        // bits reach past index 0x20 would overrun it.
        for(int x=1; bitmask!=0 || x < Caps.values().length; x++,bitmask>>=1) {
            Integer Status = 0;
            if( (bitmask & 0x01) == 1 ) {
                String arg = null;
                try {
                    arg = RBRUtilities.toHexStringLSFirstLeadingZeros(x,1);
                } catch (RBRIllegalArgumentException e) {
                    LOG.error(e.getMessage());
                }
                String tmp = commandhandler.command_I0(arg);
                try {
                    // If parsing fails, Status stays 0 and the capability is treated as
                    // unsupported instead of aborting the whole read.
                    Status = RBRUtilities.hexStringLSFirstToInteger(tmp,"CAP"+arg+"\r\n");
				} catch (RBRIllegalArgumentException e) {
					LOG.error(e.getMessage());
				}
                capabilities[x]=Status;
            } else {
                capabilities[x] = Status;
            }
            try {
                Caps curCaps = Caps.valueOfAddress(x);
                LOG.info("[CAP #" + x + "] - " + curCaps + " = " + Status);
            } catch (IllegalArgumentException e) {
                LOG.warn("[CAP #" + x + "] - *** NB: unrecognized capability ");
            }           
        }
        LOG.trace("done capabilities");
    }
    
    
   /**
     * Get the current modem configuration table
     * @throws InstrCommException
     */
   @Override
   public synchronized void readModemConfigurationTable() throws InstrCommException
   {
       try{
           modem_configuration_table = commandhandler.command_R_CharArray("0800");
       } catch (InstrCommException e){
           LOG.error(e.getMessage());
       }
 
       // If the read fails or returns nothing, a 6-entry all-zero table is used instead, so later
       // readers never see null.
       if(modem_configuration_table == null){
           modem_configuration_table = new char[6];
           
           for(int i = 0; i < modem_configuration_table.length; i++){
               modem_configuration_table[i] = 0;
           }
           
           return;

       }
   }    
    
    /**
     * Read the start characteristic of the instrument.
     * @return An integer with the instrument start characteristics bits, or null if reading failed.
     */
    protected synchronized Integer readStartCharacteristics()
    {
        Integer iStartCharacteristics;
        String  strStartCharacteristics;
        try {
            strStartCharacteristics = commandhandler.command_I2();
        } catch (Exception e) {
            LOG.error("Couldn't read instruments start characteristics: "+e.toString());
            return null;            
        }
        
        // Only the first 8 hex characters are parsed. This call fails if the response is shorter
        // than 8 characters.
        iStartCharacteristics = new BigInteger(strStartCharacteristics.substring(0, 8), 16).intValue();
        LOG.debug("Start characteristic: 0x"+strStartCharacteristics.trim()+" [b"+Integer.toBinaryString(iStartCharacteristics) +"]");

        LOG.debug("Finished reading startCharacteristics");
        return iStartCharacteristics;
    }
    
    @Override
    public final void readStreamingData() throws InstrCommNullReturnException {
        if(isBinaryOutputStreamingEnabled() ) // set to binary output
            readAndStoreBinaryStreamingData();
        else
            readAndStoreEngineeringStreamingData();
        return;
    }
    
    /**
     * Read the instrument thresholding parameters
     * @throws InstrCommException
     */
    protected synchronized void readThresholdingSettings() throws InstrCommException
	{
		if( hasThresholding() )
		{
			String paramString = commandhandler.command_IL();
			String mode = null;
			String modeInt = paramString.substring(1,2);
			
			// Modes 1 to 3 are folded to 0 before the two-digit hex alias is built. For example,
			// "3" becomes "00".
			if( modeInt.equals("1") || modeInt.equals("2") || modeInt.equals("3"))
			{
				modeInt = "0";
			}
			
			mode= "0"+modeInt;
			
			
			Integer channel = new BigInteger( paramString.substring(2,4), 16 ).intValue();
			
			// An out-of-range channel index falls back to channel 0, and in that case the mode is
			// left unmodified. The mode is only rewritten for valid channels that are not
			// temperature.
			if( channel >= this.channels.length){
			    LOG.error("Thresholding channel " + channel + " doesn't exist. Using first channel" );
			    channel = 0;
			} else if(!this.channels[channel].equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
			    mode = getModifiedMode(mode);
			} 
			
			// The response layout is: mode at index 1, channel in hex at 2-3, high limit at 4-9,
			// low limit at 10-15. The string must be at least 16 characters long.
			Integer hvalue = new BigInteger( paramString.substring(4,10), 16 ).intValue();
			Integer lvalue = new BigInteger( paramString.substring(10,16), 16 ).intValue();
			
			try {
			    thresholdingParameter.put( Thresholding.MODE, Thresholding.MODES.modeOfHexAlias(mode) );
			} catch (IllegalArgumentException e) {
			    LOG.error("Failed to convert/interpret thresholding mode. IllegalArgumentException: " +mode );
			    LOG.error("Set Threshold mode to undefined");
			    thresholdingParameter.put( Thresholding.MODE, Thresholding.MODES.UNDEFINED );
			}
			
			thresholdingParameter.put(Thresholding.CHANNEL, channel);
			
			double c_hvalue = convertThresholdLimitToDouble(hvalue);
			thresholdingParameter.put( Thresholding.HLIMIT, c_hvalue );
			
			double c_lvalue = convertThresholdLimitToDouble(lvalue);
			thresholdingParameter.put( Thresholding.LLIMIT, c_lvalue );
						
			// A mode that cannot be decoded is stored as UNDEFINED, and that counts as disabled
			// thresholding.
			Thresholding.MODES modes = (Thresholding.MODES) thresholdingParameter.get( Thresholding.MODE );
			if( modes.equals(Thresholding.MODES.DISABLED) || modes.equals(Thresholding.MODES.UNDEFINED) )
			{
				this.thresholdEnabled = false;
			}
			else
			{
				this.thresholdEnabled = true;
			}
			
		}
	}
    
    /**
     * Read the instrument waves parameters
     * @throws InstrCommException
     */
    protected synchronized void readWavesParameters() throws InstrCommException
    {
        if( this.hasWaves() )
        {
            String strInstrHeight = commandhandler.command_IZ().substring(0,16);
            Double instrHeight = null;
            try {
                instrHeight = RBRUtilities.hexStringLSFirstToDouble(strInstrHeight, 16);
                wavesParameter.put( WaveConst.LOGGER_HEIGHT, instrHeight );
            } catch (RBRIllegalArgumentException e) {
                throw new InstrCommException("Garbled response from instrument during readWaveParameter: "+strInstrHeight);
            }

            
            String strWaveInfo = commandhandler.command_I7();
            String str_wbLength = strWaveInfo.substring(0,4);
            Integer i_wbLength;
            try {
                // The text "EOT" is appended so the parser has a terminator it can strip. This
                // follows the same pattern as the CAPnn reads.
                i_wbLength = RBRUtilities.hexStringLSFirstToInteger(str_wbLength+"EOT", "EOT");
                wavesParameter.put( WaveConst.WAVES_BURST_LENGTH,  i_wbLength);
            } catch (RBRIllegalArgumentException e) {
                throw new InstrCommException("Garbled response from instrument during readWaveParameter: "+str_wbLength);
            }
            
            String spWave = strWaveInfo.substring(4,10);
            Integer i_spWave = null;
            try {
                i_spWave = RBRUtilities.convertRBRSampleRateStringtoDate(spWave);
                wavesParameter.put( WaveConst.SAMPLING_PERIOD_WAVE,  i_spWave);
            } catch (RBRIllegalArgumentException e) {
                throw new InstrCommException("Garbled response from instrument during readWaveParameter: "+spWave);
            }
            
            // Waves count as enabled only when both the burst length and the wave sampling period
            // are nonzero.
            if(i_wbLength != 0 && i_spWave != 0) {
                this.wavesEnabled = true;
            } else {
                this.wavesEnabled = false;
            }
                       
            Integer hrFreq = null;
            try {
                hrFreq = getHighRateSamplingFrequency();
                wavesParameter.put( WaveConst.SAMPLE_FREQ_TIDE_WAVE, hrFreq );
            } catch (InstrCapabilityUnsupportedException e) {
                throw new InstrCommException("Unable to get high rate frequency from instrument during readWaveParameter" + e);
            }
        }
        else
        {
            LOG.warn("Instrument does not support waves feature.");
            this.wavesEnabled = false;
        }
    }
    
    
    @Override
    public void resetStartCharacteristics()
    {
        startCharacteristics = 0;
    }
    
    
    @Override
    public Object[] retrieveFrontEndCardDetails() throws InstrCommNullReturnException 
    {
        if(frontEndCards==null)
            throw new InstrCommNullReturnException("No cards present at address");

        // A clone is returned so callers cannot replace entries in the internal array.
        return frontEndCards.clone();
    }
    


    @Override
    public final synchronized void set6HzProfilingEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException, InstrCapabilityException {
        if( this.isFactoryMode() && this.factoryIsCapableRealtime() )
            setStartCharacteristicsBit( StartCharacteristic.SIX_HERTZ_PROFILING, ON_OFF );
        else {
            // Outside the factory realtime path, 6Hz profiling requires the PROFILING capability
            // and cannot be turned on while averaging is active. The two features exclude each
            // other.
            if(capabilities[Caps.PROFILING.Address()] == 0)
                throw new InstrCapabilityUnsupportedException(Caps.PROFILING.Alias());
            try {
                if(ON_OFF && isAveragingEnabled())
                    throw new InstrCapabilityException("The instruments Averaging feature is enabled. To use 6Hz profiling disable averaging first.");
            } catch (InstrCommException e) {
                throw new InstrCapabilityException("Unable to verify Averaging settings.");
            }
            setStartCharacteristicsBit( StartCharacteristic.SIX_HERTZ_PROFILING, ON_OFF );
        }
    }
    

    @Override
    public void setAutomaticPowerOnEnabled(boolean enable) throws InstrCapabilityUnsupportedException {
        // A STARTCHAR capability of 1 or higher is required for auto power-on.
        if( !(capabilities[Caps.STARTCHAR.Address()]>=1) ) {
            throw new InstrCapabilityUnsupportedException("Instrument does not support Auto-Power-On feature. CAP0F = "+capabilities[Caps.STARTCHAR.Address()]);
        }
        setStartCharacteristicsBit( StartCharacteristic.AUTORUN, enable );

    }


    @Override
    public void setAutoRangingFixedgain( int channel, int value ) throws InstrCapabilityUnsupportedException {
        if( !hasAutoranging() )
            throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
        // The channel index and value are not range-checked here. An out-of-range value throws
        // from the array or enum lookup.
        autoranginginfo[channel].setNumericFixedGain(value);
    }
    

    @Override
    public void setAutoRangingGainSwitchingMode( int channel, int value ) throws InstrCapabilityUnsupportedException {
        if( !hasAutoranging() )
            throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
        autoranginginfo[channel].setGainSwitchingMode(AutoRangingInfo.GainSwitchingMode.values()[value]);
    }
    

    @Override
    public void setAutoRangingSensorType(int channel, int value) throws InstrCapabilityUnsupportedException {
        if( !hasAutoranging() )
            throw new InstrCapabilityUnsupportedException("This instrument does not support Autoranging.");
        autoranginginfo[channel].setSensorType(AutoRangingInfo.SensorType.values()[value]);
    }


    @Override
    public final synchronized void setAutoRun(boolean ON_OFF) {
        setStartCharacteristicsBit( StartCharacteristic.AUTORUN, ON_OFF );
    }


    @Override
    public final synchronized void setAveragingEnabled(boolean enable) throws InstrCommException, InstrCapabilityException {
        if( !hasAveraging() ) {
            LOG.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
            throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());
        }
        if( this.isLoggingEnabled() )
            throw new InstrCapabilityException("The instrument is enabled for logging. Stop it first to change averaging parameter!");
        if( enable ) {
            if( is6HzProfilingEnabled() )
                throw new InstrCapabilityException("The instruments 6Hz profiling feature is enabled. In this mode the instrument cannot average. Disable 6Hz profiling in order to use averaging");
            if(averagingDurationInSeconds == 0) {
                throw new InstrCapabilityException("Use setAveragingDurationInSeconds prior to enabling averaging");
            }
            Integer highRateSamplingFreq = getHighRateSamplingFrequency();
            // The stored value changes here from seconds into a count of high-rate samples. For
            // example, 10 s at 4 Hz becomes 40, so calling this twice multiplies it again.
            this.averagingDurationInSeconds*=highRateSamplingFreq;
        }
        else {
            // Disabling averaging sets the count to 1 and writes it to the instrument as a 2-byte
            // little-endian hex value.
            this.averagingDurationInSeconds = 1;
            try {
                commandhandler.command_W(RBRUtilities.toHexStringLSFirstLeadingZeros((int)this.averagingDurationInSeconds,2));
            } catch (RBRIllegalArgumentException e) {
                throw new InstrCommException(e.toString());
            }
        }
    }
    

    @Override
    public final synchronized void setAveragingDurationInSeconds(long duration) throws InstrCapabilityUnsupportedException, InstrCommException {
        if( !hasAveraging() ) {
            LOG.debug("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
            throw new InstrCapabilityUnsupportedException(Caps.BURST.Alias());
        }
        long hr = getHighRateSamplingFrequency();
        long nSamples = duration*hr;
        long sp = getLoggingSamplingPeriod();
        // The sample count must fit in 16 bits. For example, at 8 Hz the limit is 0xFFFF/8 = 8191
        // s. The duration must also be strictly shorter than the logging sampling period.
        if(nSamples>0xFFFF) {
            throw new IllegalArgumentException("Averaging period can not be bigger than "+(0xFFFF/hr)+" sec");
        }
        if(sp<=duration) {
            throw new IllegalArgumentException("Averaging period can not be greater or equal than current sample period. " +
                    "Sampling Period: "+sp+" secs - Averaging Period: "+duration+" secs");
        }
        averagingDurationInSeconds = duration;
    }
    

    @Override
    public final synchronized void setBatteryVoltageDuringRealtimeEnabled(boolean ON_OFF) throws InstrCapabilityUnsupportedException {
        if( this.isFactoryMode() && this.factoryIsCapableBatteryReadout() )
            setStartCharacteristicsBit( StartCharacteristic.REALTIME_INC_BATTERY, ON_OFF );
        else {
            if( !hasBatteryVoltageDuringRealtime() )
                throw new InstrCapabilityUnsupportedException("Instrument does not support battery voltage addition during streaming.");
            setStartCharacteristicsBit( StartCharacteristic.REALTIME_INC_BATTERY, ON_OFF );
        }
    }
    
    
    @Override
    public synchronized void setCalibrationCoefficients(ICalibration[] cals)
            throws InstrCommException, InstrCalibrationFailedException
    {
        // The number of new calibrations must equal the channel count, and this is checked before
        // anything is sent to the instrument.
        if( numberOfChannels != cals.length)
            throw new InstrCalibrationFailedException();
        
        // The old coefficients are copied so that, once the write succeeds, the code can tell
        // which channels actually changed.
        ICalibration[] oldCals = new ICalibration[calibration.length];
        for(int i=0;i<calibration.length;i++) {
            oldCals[i]=calibration[i];
        }

        calibration = new ICalibration[cals.length];
        for(int i=0;i<cals.length;i++) {
            calibration[i] = cals[i];
        }
        
        /*
         * Save the existing instrument time and set the instrument to host time
         */
        Boolean timeDiffers = false;
        long instrTime = 0;
        long hostTime = 0;
        
        // The instrument clock is set to host time while the coefficients are written, and
        // afterwards it is restored to the time read here. If a step fails in between, the
        // instrument is left on host time.
        instrTime = getTime();
        hostTime = System.currentTimeMillis();
        timeDiffers=true;
        try
        {
            setTime(hostTime, true);
        }
        catch (RBRIllegalArgumentException e)
        {
            LOG.error("Error while setting instrument to host time before written new calibration coefficients");
            throw new InstrCalibrationFailedException();
        }
        
        
        double[][] coefficients = new double[cals.length][];
        for(int n=0;n<cals.length;n++)
            coefficients[n]=cals[n].getCoefficients();
        int chks=0;
        
        // prep coefficients
        
        byte[][] coeffs = new byte[coefficients.length][(4*8)+2];            // 4 doubles and checksum bytes...
        // Each channel packs into 34 bytes: 32 coefficient bytes, a zero byte at 32 and the
        // checksum at 33. A non-O2 channel holds 4 doubles of 8 bytes each (4*8 = 32). An O2
        // channel holds 8 floats of 4 bytes each, which also fills 32 bytes.
        for(int i=0; i<coefficients.length; i++) {    // loop through the channels
            chks=0;                                 // initialize checksum
            if (channels[i].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) //is this cal for O2
            {
                //O2 SPECIAL CASE - 8 floats
                for(int x=0; x<8;x++){    // loop through the coefficients
                    byte[] b = new byte[4];
                    // On the O2 path each coefficient is narrowed to a float, so precision beyond
                    // a float is lost. This path reads 8 entries, so getCoefficients() must return
                    // at least 8 values for this channel.
                    Float bla = (float)coefficients[i][x];
                    Integer a = Float.floatToRawIntBits(bla);
                    for(int y=0; y<4;y++){ // write the coefficient low byte first
                        b[y] = (byte)a.byteValue();
                        coeffs[i][(x*4)+y] = (byte)b[y];
                        chks += a.byteValue();
                        a = Integer.rotateRight(a, 8);        
                    }
                }
            }  else {
                for(int x=0; x<4;x++){    // loop through the coefficients
                    byte[] b = new byte[8];
                    // The raw bits keep NaN payloads exactly as they are. The loop emits the low
                    // byte first and rotates right by 8, so after 8 rounds every byte of the
                    // double has gone out once.
                    Long a = Double.doubleToRawLongBits(coefficients[i][x]);
                    for(int y=0; y<8;y++){ // write the coefficient low byte first
                        b[y] = (byte)a.byteValue();
                        coeffs[i][(x*8)+y] = (byte)b[y];
                        chks += a.byteValue();
                        a = Long.rotateRight(a, 8);        
                    }
                }       
            }
            // The checksum is 0xA5 minus the sum of the signed coefficient bytes, and only its low
            // byte is sent. For example, if the bytes sum to 0x10, 0xA5 - 0x10 = 0x95 is written
            // at index 33.
            chks = 0xA5-chks;
            coeffs[i][32] = 0;        // zero byte before the checksum
            coeffs[i][33] = (byte)chks;        // cal checksum
        }
        
        String rtn = null; 
        // The calibration write is bracketed by U "02" "0000" here and again after the per-channel
        // loop. Both must be acknowledged.
        rtn = commandhandler.command_U("02", "0000", 1);
        
        if (rtn.charAt(0) != RBRCommandHandler.ACK)
        {
            LOG.error("ACK OK in response to U000002 failed");
            throw new InstrCalibrationFailedException();
        }
        
        try {
            rtn = commandhandler.sendAndReceiveRegExpRBR("Ad", 350, "(.*"+RBRCommandHandler.ACK+")", 2);
        } catch (InstrCommNullReturnException e) {
            throw new InstrCalibrationFailedException();
        }

        for(int i=0; i<coefficients.length; i++) {    // loop through the channels
            try {
                // Channel numbers sent to the instrument start at 1, not 0.
                rtn = commandhandler.command_U("22",RBRUtilities.toHexStringLSFirstLeadingZeros(i+1, 2),1);
            } catch (RBRIllegalArgumentException e) {
                LOG.error("code fault");
                throw new InstrCommException(e.getMessage());
            }    //send individual cal cmd
            if (rtn.charAt(0) != RBRCommandHandler.ACK)
            {
                LOG.error("ACK OK in response to U000002 failed");
                throw new InstrCalibrationFailedException();
            }
            
            // Send the 34 byte cal package in three parts
            commandhandler.setWakeupFirst(false);
            // The 34-byte package goes out in three writes: bytes 0-15, bytes 16-31, then bytes
            // 32-33 (the zero byte and the checksum). Each write must be acknowledged, and any
            // other reply aborts the whole calibration.
            for (int x=0; x<3; x++) { // loop through packages 1,2,3
                LOG.info("Write cal coeffs channel [" + (i+1) + "] package [" + (x+1) + "]");
                if (x<2) // package 1 & 2
                    rtn = commandhandler.genericCommand(RBRUtilities.getSubByteArray(coeffs[i], x*16, (x*16)+16), 1, 300, 1);
                else // package 3
                    rtn = commandhandler.genericCommand(RBRUtilities.getSubByteArray(coeffs[i], 32, 34), 1, 100, 1);
                if (rtn.charAt(0) != RBRCommandHandler.ACK) {
                    try {
                        LOG.error("Error Write Cal Coeffs- Instrument return: " + InstrumentWriteResponses.hexToStringEquivalnet( (int)rtn.charAt(0)));
                    } catch (RBRIllegalArgumentException e) {
                        LOG.error(e.toString());
                    }
                    throw new InstrCalibrationFailedException();
                }
           }
            rtn = null;
            LOG.info("Write success!");
        }
        LOG.info("Finishing cal writing!");
        // finish writing
        rtn = commandhandler.command_U("02", "0000", 1);
        
        if (rtn.charAt(0) != RBRCommandHandler.ACK)
        {
            throw new InstrCalibrationFailedException();
        }
        
        
        // read the channel flags reported by the instrument
        rtn = commandhandler.genericCommand("Z"+Character.toString((char)0x4B), 1, 2050, "(.*"+RBRCommandHandler.ACK+")");
        int ChannelFlags;

        try {
            ChannelFlags = RBRUtilities.hexStringLSFirstToInteger(rtn, RBRCommandHandler.ACK.toString());
        } catch (RBRIllegalArgumentException e) {
            throw new InstrCalibrationFailedException();
        }
        // Any nonzero channel flag reported after the write counts as a failed calibration.
        if(ChannelFlags != 0)
            throw new InstrCalibrationFailedException();
        
        if( timeDiffers )
        {
            try
            {
                setTime(instrTime, false);
            }
            catch (RBRIllegalArgumentException e)
            {
                LOG.error("Error while setting instrument to original time after written new calibration coefficients");
                throw new InstrCalibrationFailedException();
            }
        }
        this.iscalibrated = true;
        mostRecentCalDate = System.currentTimeMillis();
        if(isCalibrationRequired!=null) {
        for(int i=0;i<isCalibrationRequired.length;i++) {
            if(!isCalibrationRequired[i])
                continue;
            // A channel's required flag is cleared only when its coefficients really differ from
            // the previous ones. Writing the same values again leaves the flag set.
            if( !Arrays.equals(calibration[i].getCoefficients(), oldCals[i].getCoefficients()) )
                isCalibrationRequired[i]=false;
        }
        }
    }
}
