package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.ruskin.common.AutoRangingInfo;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import java.util.Locale;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol{

	private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);

	/** Sample latency in milliseconds. <p> 
	 * The configuration table stores it divided by 10, so up to 9ms may be lost through the division.
	 */
	private Integer instrSampleLatency;

	public RBRCommandHandler commandhandler;
	
	/** 
	 * Holds information for each channel of the instrument, for the corresponding auto-ranging information.<br/>
	 * An instance of each element in the array holds GainSwitchingMode, SensorType and FixedGain for the corresponding channel on the instrument.
	 */
	private AutoRangingInfo[] autoranginginfo = null;

	/**
	 * The number of channels on the instrument
	 */
	protected Integer numberOfChannels;

   /**
	* Sub-second sampling rates available in the instrument
	*/
	private Double [] availableSubSecondSamplingRates = {1D};
	
	/**
	 * The Channel Key strings 
	 */
	protected String [] channels;
	
	/**
	 * Stored information on the instrument capabilities
	 */
	protected Integer[] capabilities = null;
	private RBRInstrCapabilitiesBitmask capabilitiesBitMask = null;
	
	private  char []basic_configuration_table = null;

	private  char []extended_per_channel_config_table = null;
	private  char []advancedFeatureBitMask = null;
	private  char []suppression_mask_table = null;
	
	private char [] modem_configuration_table = null;
	private FrontEndCommsInterrogation frontEndCommsInterrogation;
	

	/**
	 * Set the logger sample latency in milliseconds.<br/>
	 * The value is written to the configuration table in units of 10ms.
	 */
	@Override
	public void factorySetLoggerLatency(Integer instrSampleLatencyMs){
		this.instrSampleLatency = instrSampleLatencyMs;
		instrSampleLatencyMs = instrSampleLatencyMs/10;
		// Little-endian split of the latency in 10ms units: 1250ms becomes 125, so byte 1 holds
		// 125 and byte 2 holds 0. Only the low 16 bits survive, and the remainder of the division
		// by 10 is dropped.
		this.basic_configuration_table[1] = (char)(instrSampleLatencyMs.byteValue());
		instrSampleLatencyMs = instrSampleLatencyMs >> 8;
		this.basic_configuration_table[2] = (char)(instrSampleLatencyMs.byteValue());
	}
	
	/**
	 * Set the MODEM Configuration Table Back Porch
	 */
	@Override
	public void factorySetLoggerModemBackPorch(Integer backPorchInSecs){
		// Stored in 5-second units, least significant byte first: 600 seconds becomes 120, so byte
		// 2 holds 120 and byte 3 holds 0. Any remainder below 5 seconds is dropped.
		backPorchInSecs = backPorchInSecs/5; //save it to the base 5.

		//Read the current condition of the configuration table.
		if(modem_configuration_table==null){
			try {
				this.readModemConfigurationTable();
			} catch (InstrCommException e) {
				LOG.error(e.getMessage());
			}
		}

		// If the table is still null after a failed read, the error has only been logged and this
		// store throws a NullPointerException.
		this.modem_configuration_table[2] = (char)backPorchInSecs.byteValue();
		backPorchInSecs = backPorchInSecs>>8;
		this.modem_configuration_table[3] = (char)backPorchInSecs.byteValue();
	}
	
	/**
	 * Set the MODEM Configuration Table Front Porch
	 */
	@Override
	public void factorySetLoggerModemFrontPorch(Integer frontPorchInSecs){
		// Stored in 5-second units, least significant byte first, in bytes 0 and 1, with the same
		// truncation as the back porch.
		frontPorchInSecs = frontPorchInSecs/5; //save it to the base 5.

		//Read the current condition of the configuration table.
		if(modem_configuration_table==null){
			try {
				this.readModemConfigurationTable();
			} catch (InstrCommException e) {
				LOG.error(e.getMessage());
			}
		}

		this.modem_configuration_table[0] = (char)frontPorchInSecs.byteValue();
		frontPorchInSecs = frontPorchInSecs>>8;
		this.modem_configuration_table[1] = (char)frontPorchInSecs.byteValue();
	}
	
	/**
	 * Assumes the modem table has already been read. Unlike the porch setters, this method does
	 * not load it first.
	 */
	@Override
	public void factorySetModemDTRLevels(Integer modemExternalDTRStateToActivateModem,Integer doModemInitOnInactiveDTRLevel){
		Integer dtrLevels = 0;
		// Only the two low bits of byte 4 are replaced and the upper six bits are kept. Bit 1 is
		// set when modem init on inactive DTR is requested, and bit 0 when an external DTR state
		// activates the modem. With the upper bits at 0x80 and both flags on, the result is 0x83.
		Integer origValue = (this.modem_configuration_table[4]&0xFC);

		if(doModemInitOnInactiveDTRLevel!=0){
			dtrLevels++;
		}

		dtrLevels = dtrLevels<<1;
		if(modemExternalDTRStateToActivateModem!=0){
			dtrLevels++;
		}
		dtrLevels += origValue;
		this.modem_configuration_table[4] = (char)dtrLevels.byteValue();

	}
	
	@Override
	public synchronized void factoryStopInterrogationOfFrontEndCards(){
		// Only a live interrogation thread is stopped. The reference is cleared so a later start
		// does not reuse the stopped thread.
		if(frontEndCommsInterrogation!=null && frontEndCommsInterrogation.isAlive()){
			frontEndCommsInterrogation.stopInterrogation();
			frontEndCommsInterrogation = null;
		}
	}

	@Override
	public synchronized void factoryWriteAdvancedFeatureConfigTable(){
		try {
			// Byte 4 holds the checksum of the five-byte table. It is computed over all five
			// bytes, including the old checksum in byte 4.
			advancedFeatureBitMask[4] = (char)(RBRUtilities.calculateChks(new String(advancedFeatureBitMask))&0XFF);

			String rtn = commandhandler.command_S("0700", "05");
			// The table bytes are sent only after the instrument ACKs the S0700 header announcing
			// 5 bytes. A NAK on either step is only logged.
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(advancedFeatureBitMask, 0, 5), 1, 200,1);
			}
			if(rtn.charAt(0) != RBRCommandHandler.ACK.charValue()){
				LOG.error("ACK OK in response to S0700XX failed");
				LOG.error("Unable to write Advanced feature settings to instrument: ACK OK in response to S0700XX failed");
			}
		} catch (InstrCommException e) {
			LOG.error("Unable to write Advanced feature settings to instrument: " + e);
		} catch (RBRIllegalArgumentException e) {
			LOG.error("Unable to write Advanced feature settings to instrument: " + e);
		}
	}
	
	@Override
	public void factoryWriteConfigurationTable() throws InstrCommException, RBRIllegalArgumentException {
		String loggerDetails;
		String rtn;

		loggerDetails = this.commandhandler.command_A(2);
		if (loggerDetails == null) {
			throw new InstrCommException("Could not detect instrument");
		} 

		//Force the checksum
		basic_configuration_table[ basic_configuration_table.length-1] = 0;		
		basic_configuration_table[ basic_configuration_table.length-1] = (char)(RBRUtilities.calculateChks(new String(basic_configuration_table))&0XFF);
		
		
		StringBuilder hexString = new StringBuilder();
		for(char element : basic_configuration_table){
			// Integer.toHexString never pads, so a value below 0x10 gets a leading zero to keep
			// every byte two hex digits wide in the logged dump, e.g. 0x5 is logged as "05".
			if(Integer.toHexString(element).length()<2){
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(element).toUpperCase(Locale.ENGLISH)).append(" ");
		}
		LOG.error(hexString.toString());
		
		Integer numOfBytes = basic_configuration_table.length;
		String numOfBytesHexString = Integer.toHexString(numOfBytes);
		// The byte count is sent as two hex digits. It must stay at or below 255, or a longer
		// string goes out. When padding applies, the digits are also uppercased.
		if(numOfBytesHexString.length()<2){
			numOfBytesHexString = "0".concat(numOfBytesHexString.toUpperCase(Locale.ENGLISH));
		}


		rtn = commandhandler.command_S("0100", numOfBytesHexString);
		Integer extraLoop = 0;
		// This is a ceiling division. For example, 37 bytes go out as blocks of 16, 16 and 5.
		if(numOfBytes%16!=0){
			extraLoop = 1;
		}

		//Send the table in blocks of 16 bytes
		for(int z=0; z<(numOfBytes/16)+extraLoop; z++){
			// Once any reply is not an ACK, the remaining blocks are skipped and the loop just
			// runs out, without throwing.
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				Integer start = z*16;
				Integer end;
				if(numOfBytes-start >=16){
					end = (z*16)+16;
				}else{
					end = numOfBytes;
				}
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(basic_configuration_table, start, end), 1, 400,1);
			}
		}

		// After writing, the channel count is re-derived from byte 0. Channel key characters are
		// read from byte 5 onward at every second byte.
		numberOfChannels = (int) this.basic_configuration_table[0];

		channels = new String[numberOfChannels];
		
		LOG.debug("instrument channels: ");
		for(int x=0; x< numberOfChannels;x++){
			channels[x] = Character.toString(basic_configuration_table[(x*2)+5]);
		}
	}
	
	
	@Override
	public void factoryWriteExtendedConfigurationTable() throws InstrCommException,RBRIllegalArgumentException {
		String loggerDetails;
		String rtn;

		loggerDetails = this.commandhandler.command_A(2);
		if (loggerDetails == null) {
			throw new InstrCommException("Could not detect instrument");
		} 
		
		if(extended_per_channel_config_table == null){
			// The table has one byte per channel plus a trailing checksum byte. Byte 0 is forced
			// to 0x01 and the other bytes default to 0xE3 before each channel's value is filled
			// in.
			extended_per_channel_config_table = new char[this.numberOfChannels+1];
		}		
		
		for(int j=0; j< extended_per_channel_config_table.length-1; j++){
			if(j == 0){
				extended_per_channel_config_table[j] = (char)0x01;
			}else{
				extended_per_channel_config_table[j] =(char)0xE3;
			}
		}
		
		int count = 0;
		
		// Extended-table index i is one ahead of the channel index count because byte 0 is the
		// header.
		for(int i=1; i <= channels.length; i++ ){
			
			//i is extended channel
			//count is normal channel
			String channelString = String.valueOf(channels[count]);	
			
			// RINKO Temperature
			if(( channelString.equals(ChannelKeyEnum.RINKO_TEMPERATURE.getKey())) || ( channelString.equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey()))){
			
				// The extended data range bit is added onto a fixed base: 242 for the RINKO
				// channels and 238 for temperature.
				this.extended_per_channel_config_table[i] = (char)(242+this.capabilitiesBitMask.getExtendedDataRangeBit());

			// Normal Temperature
			}else if ( channelString.equals(ChannelKeyEnum.TEMPERATURE.getKey()) ){
				this.extended_per_channel_config_table[i] = (char)(238+this.capabilitiesBitMask.getExtendedDataRangeBit());
			//Every other channel
			} else {
				ChannelKeyEnum loggerChannel = null;
				for(ChannelKeyEnum channel :ChannelKeyEnum.values()) {
						//if the channels match then set the loggerChannel to equal the one from ChannelKeys
						if(channel.getKey().equals(channelString)) { 
							loggerChannel = channel; 
							break;
						}
				}
				
				// The channel byte is built from the polarity, then the fixed gain bit, then the extended data range bit
				int value = 56;
				
				//get polarity and shift over
				if(loggerChannel.getPolarity().equals(ChannelType.Polarity.UNIPOLAR)){
					value += 0; //Fullscale
				} else if(loggerChannel.getPolarity().equals(ChannelType.Polarity.PERCENT875)){
					value += 1;
				} else if(loggerChannel.getPolarity().equals(ChannelType.Polarity.PERCENT99)){
					value += 2; 
					
				}
				//shift over
				value = value << 1;
				
				
				//get gain switching
				if(getAutoRangingGainSwitchingMode(count).equals(AutoRangingInfo.GainSwitchingMode.FIXED_GAIN.ordinal())){
					//set the mode
					value++;
				}
				
				//shift over
				value = value << 1;
				
				//get extended value
				value = value + capabilitiesBitMask.getExtendedDataRangeBit();
				
				// set the char for the table
				this.extended_per_channel_config_table[i] = (char) value;
			}
			
			//increase count
			count++;
		}

	
		//Force the checksum
		this.extended_per_channel_config_table[this.extended_per_channel_config_table.length-1] = (char)0;		//force the checksum to be zero to then calculate
		// Only the low byte of the checksum is kept, so it fits in one table byte.
		int checks = RBRUtilities.calculateChks(new String(this.extended_per_channel_config_table))&0XFF;
		this.extended_per_channel_config_table[this.extended_per_channel_config_table.length-1] = (char)(checks);
		
		
		//Debug Table
		
		StringBuilder hexString = new StringBuilder();
		for(char element : extended_per_channel_config_table){
			if(Integer.toHexString(element).length()<2){
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(element).toUpperCase(Locale.ENGLISH)).append(" ");
		}
		LOG.error(hexString.toString());

		Integer numOfBytes = this.extended_per_channel_config_table.length;
		String numOfBytesHexString = Integer.toHexString(numOfBytes);
		if(numOfBytesHexString.length()<2){
			numOfBytesHexString = "0".concat(numOfBytesHexString.toUpperCase(Locale.ENGLISH));
		}


		rtn = commandhandler.command_S("0400", numOfBytesHexString);
		Integer extraLoop = 0;
		if(numOfBytes%16!=0){
			extraLoop = 1;
		}
		// The same 16-byte block transfer as the basic table, written after an S0400 header.
		for(int z=0; z<(numOfBytes/16)+extraLoop; z++){
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				Integer start = z*16;
				Integer end  ;
				if(numOfBytes-start >=16){
					end = (z*16)+16;
				}else{
					end = numOfBytes;
				}
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(extended_per_channel_config_table, start, end), 1, 200,1);
			}
		}
	}
	
	@Override
	public void factoryWriteFactoryModemCtrl() throws RBRIllegalArgumentException, InstrCommException {
		//Force the checksum
		this.modem_configuration_table[this.modem_configuration_table.length-1] = 0;
		this.modem_configuration_table[this.modem_configuration_table.length-1] = (char)(RBRUtilities.calculateChks(new String(this.modem_configuration_table))&0XFF);

		for(char element : modem_configuration_table){
			Integer.toHexString(element).length();
		}

		Integer numOfBytes = this.modem_configuration_table.length;
		String numOfBytesHexString = Integer.toHexString(numOfBytes);
		if(numOfBytesHexString.length()<2){
			numOfBytesHexString = "0".concat(numOfBytesHexString.toUpperCase(Locale.ENGLISH));
		}

		// The modem table goes out after an S0800 header. A null table at this point throws before
		// anything is sent.
		String rtn = commandhandler.command_S("0800", numOfBytesHexString);
		Integer extraLoop = 0;
		if(numOfBytes%16!=0){
			extraLoop = 1;
		}
		for(int z=0; z<(numOfBytes/16)+extraLoop; z++){
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				Integer start = z*16;
				Integer end;
				if(numOfBytes-start >=16){
					end = (z*16)+16;
				}else{
					end = numOfBytes;
				}
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(modem_configuration_table, start, end), 1, 200,1);
			}
		}
	}

	@Override
	public void factoryWriteSuppresstionMask() throws RBRIllegalArgumentException, InstrCommException {
		Integer mask = capabilitiesBitMask.getNewMask();
		//Store the mask least significant byte first
		this.suppression_mask_table[3] = (char)((mask >> 24) & 0xFF);
		this.suppression_mask_table[2] = (char)((mask >> 16) & 0xFF);
		this.suppression_mask_table[1] = (char)((mask >> 8) & 0xFF);
		this.suppression_mask_table[0] = (char)(mask & 0xFF);

		//Force the checksum
		this.suppression_mask_table[this.suppression_mask_table.length-1] = 0;
		this.suppression_mask_table[this.suppression_mask_table.length-1] = (char)(RBRUtilities.calculateChks(new String(this.suppression_mask_table))&0XFF);

		StringBuilder hexString = new StringBuilder();
		for(char element : suppression_mask_table){
			if(Integer.toHexString(element).length()<2){
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(element).toUpperCase(Locale.ENGLISH)).append(" ");
		}
		LOG.error(hexString.toString());

		Integer numOfBytes = this.suppression_mask_table.length;
		String numOfBytesHexString = Integer.toHexString(numOfBytes);
		if(numOfBytesHexString.length()<2){
			numOfBytesHexString = "0".concat(numOfBytesHexString.toUpperCase(Locale.ENGLISH));
		}

		// The suppression mask goes out after an S0200 header, in the same 16-byte blocks.
		String rtn = commandhandler.command_S("0200", numOfBytesHexString);
		Integer extraLoop = 0;
		if(numOfBytes%16!=0){
			extraLoop = 1;
		}
		for(int z=0; z<(numOfBytes/16)+extraLoop; z++){
			if(rtn.charAt(0) == RBRCommandHandler.ACK.charValue()){
				Integer start = z*16;
				Integer end;
				if(numOfBytes-start >=16){
					end = (z*16)+16;
				}else{
					end = numOfBytes;
				}
				rtn = commandhandler.genericCommand(RBRUtilities.getSubCharArray(suppression_mask_table, start, end), 1, 200,1);
			}
		}
	}
	
	@Override
	public final Integer getAutoRangingFixedgain(int channel){
		return autoranginginfo[channel].getFixedGain();
	}

	@Override
	public final Integer getAutoRangingGainSwitchingMode(int channel){
		return autoranginginfo[channel].getGainSwitchingModeValue();
	}
	
	@Override
	public final Integer getAutoRangingSensorType(int channel){
		return autoranginginfo[channel].getSensorTypeValue();
	}

	@Override
	public final Double [] getAvailableSubSecondSamplingPeriods(){
		return this.availableSubSecondSamplingRates.clone();
	}

	@Override
	public final synchronized long getAveragingDurationInSeconds() throws InstrCommException {
		Integer hr = null;
		try {
			hr = this.getHighRateSamplingFrequency();
		} catch (InstrCapabilityUnsupportedException e) {
			LOG.warn("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
		    return 0L;
		}
		Integer period = null;
		// The duration is the number of averaged samples divided by the high-rate frequency,
		// rounded down but never below 1 second. For example, 10 samples at 16Hz gives 1 second,
		// and 64 samples at 16Hz gives 4 seconds.
		if (hr != 0) {
			period = this.getAveraginglongInSamples()/hr;
			if (period == 0){
				period++;
			}
		} else {
			LOG.error("getHighRateSampling() return ZERO ??");
			period = 0;
		}
		return period;
	}
	
	/**
	 * Returns the number of high-rate samples averaged over.
	 * @return Averaging Samples
	 * @throws InstrCommException when a communication error occurs
	 */
	public final synchronized Integer getAveraginglongInSamples() throws InstrCommException  {
		if (!hasAveraging()) {
			return 0;
		}

		Integer result=1;
		String instrString = null;
		try {
			instrString = commandhandler.command_X();
			// The X reply is decoded as hex with the least significant byte first. "BST\r\n" is
			// passed as the expected framing.
			result = RBRUtilities.hexStringLSFirstToInteger(instrString, "BST\r\n");
			return result;
		} catch ( InstrCommException e) {
			LOG.error("Cannot identify Averaging long in Seconds:"+e.toString());
			throw new InstrCommException("Cannot identify Averaging long In Samples: " + e.toString());
		} catch ( RBRIllegalArgumentException e) {
			throw new InstrCommException("Garbled response from instrument: " + instrString);
		}
	}
	/**
	 * Return the maximum duration of the averaging period in seconds
	 * @return duration
	 * @throws InstrCommException when a communication error occurs
	 */
	@Override
	public final synchronized long getAveragingMaxDurationInSeconds() throws InstrCommException {
		if (capabilities[Caps.BURST.Address()] == 0 ) {
			LOG.debug("The averaging feature is not supported by this instrument");
			return 0;
		}
		int hr;
		try {
			hr = this.getHighRateSamplingFrequency();
		} catch (InstrCapabilityUnsupportedException e) {
			return 0;
		}

		// This is the 0xFFFF sample ceiling divided by the rate. Results of 0x2AAA (6Hz) and
		// 0x3FFF (4Hz) are mapped to 10800 and 16200 seconds instead. A rate of 0 throws
		// ArithmeticException.
		int maxSecs = (int)(0xffff/hr);
		switch (maxSecs) {
			case 0x2AAA:
				return 10800;			
			case 0x3FFF:
				return 16200L;
			default:
				return maxSecs;
		}

	}
	/**
	 * Without the BURST capability this returns 1 sample, not 0.
	 */
	protected synchronized Integer getAveragingMaxlongInSamples()  {
		if (capabilities[Caps.BURST.Address()] == 0 ) {
			LOG.warn("This is a TR family instrument or similar, it does NOT support Averaging or High Rate Sampling");
			return 1;
		}
		return 0xffff;
	}
	/**
	 * Returns the battery voltage of the instrument.<br/>
	 * The instrument must support battery reporting.
	 *
	 * @return Battery voltage in millivolts
	 *
	 * @throws InstrCapabilityUnsupportedException : If the instrument does not have the required capability
	 * @throws InstrCommException : On communications error
	 */
	@Override
	public final synchronized Integer getBatteryVoltage() throws InstrCommException, InstrCapabilityUnsupportedException {
		if (!this.hasBatteryVoltage()) {
			throw new InstrCapabilityUnsupportedException("This model cannot report the battery voltage");
		}

		String instrString = commandhandler.command_ID();

		int iBatteryVolts=0;
		try {
			// The first two hex digits of the ID reply are the raw battery reading. On a parse
			// failure the reading stays 0, so the result is the 254mV offset rather than an
			// exception.
			iBatteryVolts = Integer.parseInt(instrString.substring(0, 2), 16);
		} catch (NumberFormatException e) {
			LOG.error(e.getMessage()+ " [" +instrString + "]", e);
		} catch (StringIndexOutOfBoundsException e) {
			LOG.error(e.getMessage()+ " [" +instrString + "]", e);
		}

		// This is a linear conversion to millivolts. For example, a raw value of 0x90 (144) gives
		// (144*0.0816485+0.25417)*1000, about 12011mV.
		Float fBattery = ((iBatteryVolts * 0.0816485F) + 0.25417F)*1000F;

		return fBattery.intValue();
	}

	
	
	
}
