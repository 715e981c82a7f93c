package com.jalrivio.ruskin.server.rbrinstrument.logger;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.cal.RinkoDisolvedOxygenCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCalibrationEpisodeDoesNoteExistException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RBRPhysicalLogger implements IRBRLogger, IProtocol{
	private static final Logger LOG = Logger.getLogger(RBRPhysicalLogger.class);

	public RBRCommandHandler commandhandler;
	protected Integer numberOfChannels;
	protected String[] channels;

	/*
	 * Private members
	 */
	private ICalibration[] calibration;
	private long mostRecentCalDate;

	private ArrayList<Object> CalHistoryTimeStamp = new ArrayList<Object>();
	protected Boolean iscalibrated;
	private boolean isFactoryMode = false;

	
	// Progress of the calibration expiry check
	private IOProgressEventType calibrationExpiryCheckProgress;

	@Override
	public final synchronized Object[] getCalibrationAllEpisode()throws InstrCommException{
		ArrayList<Object> History = new ArrayList<Object>();
		String rtnstr;
		int value_len = 1;
		int ndxCalibrationEvent = 0;
		while (true){	
			try {
				rtnstr = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(ndxCalibrationEvent, 2), "00");
			} catch (InstrCommException e) {
				LOG.error("YUCK - problem here " + e.getMessage());
				throw new InstrCommException("No idea...");
			} catch (RBRIllegalArgumentException e) {
				LOG.error("Code fault");
				throw new InstrCommException("Code fault");
			}
			// Characters 7..8 of the reply hold a hex length. Subtracting one means a value of 1
			// or less is read as an empty record, and that ends the scan.
			int time_len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7, 9), 2) - 1);
			LOG.debug("Timelen: " + time_len);
			if(time_len > 0){
				double[]tmpDoubleArray = null;
				// Slot 0 holds the time stamp and slot i+1 holds channel i's calibration. A
				// channel not filled in stays null.
				Object[]calibrationEvent = new Object[channels.length +1];
				rtnstr = commandhandler.send_ACK_OK_get();
				// pick out the calibration time stamp
				try {
					calibrationEvent[0] = RBRUtilities.convertRBRStringToDate(rtnstr.substring(3, 15), true);
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}
				commandhandler.send_ACK_OK_get();
				commandhandler.send_ACK_OK_put();
				for(int channelIndex = 0; channelIndex < channels.length; channelIndex++) {
					LOG.debug("	**Adding channel " + channelIndex);
					try {
						rtnstr = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(ndxCalibrationEvent, 2),
								RBRUtilities.toHexStringLSFirstLeadingZeros(channelIndex + 1, 1));
					} catch (RBRIllegalArgumentException e) {
						throw new InstrCommException(e.getMessage());
					}
					value_len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7,9),2)-1);
					// If value_len <= 0 then this channel is not calibrated 
					if(value_len<=0)
						break;
					int index;
					if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
						tmpDoubleArray = new double[8];
						index = 4;
					} else {
						tmpDoubleArray = new double[4];
						index = 8;
					}
					for(int half = 0; half < 2; half++){
						char[]calCoeffsPack = commandhandler.sendAndReceiveFixedLengthRBR(
								(RBRCommandHandler.ACK).toString(),
								350, //minDelayBetweenCharacters, 
								16, //maxLengthOfData,
								1   //minimumLengthOfData
								).toCharArray();
						if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
							// With index 4, a 16-byte pack holds 4 floats, so two packs fill the
							// 8-slot Rinko array. With index 8, a pack holds 2 doubles, so two
							// packs fill the 4-slot generic array.
							for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

								int word = 0;
								// Seeding the word with the sign-extended first byte is harmless:
								// every shift that follows pushes it out, so only the low 32 bits
								// (8 for the long path) from the packed bytes remain.
								word = (byte)calCoeffsPack[valueIndex*index];
								// Bytes are assembled from the highest offset down, so the pack is
								// little-endian. Example: bytes 00 00 80 3F at offsets 0..3 give
								// word 0x3F800000, which is 1.0f.
								for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
									word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index + byteIndex]);
								}	
								// The slot is half*16/index + valueIndex. For Rinko, half 1 and
								// value 2 give 1*16/4+2 = 6. For a generic channel, half 1 and
								// value 1 give 1*16/8+1 = 3.
								tmpDoubleArray[half*16/index + valueIndex] = (Float.valueOf(Float.intBitsToFloat(word))).doubleValue();
							}
						} else{
							for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

								long word = 0;
								word = (byte)calCoeffsPack[valueIndex*index];
								for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
									word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index + byteIndex]);
								}
								tmpDoubleArray[half*16/index + valueIndex] = Double.longBitsToDouble(word );
							}
						}
					}
					commandhandler.send_ACK_OK_get();
					commandhandler.send_ACK_OK_put();
					// Store coefficients for the current channel
					if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
						calibrationEvent[channelIndex+1] = new RinkoDisolvedOxygenCalibration(tmpDoubleArray);
					}else{

						calibrationEvent[channelIndex+1] = new GenericCalibration(tmpDoubleArray);
					}
				}
				History.add(calibrationEvent);
				LOG.debug("	**Added calibration event " + ndxCalibrationEvent);

			} else {
				break;
			}
			ndxCalibrationEvent++;
		}
		// The final put is best-effort. Any failure is swallowed so the history already read is
		// still returned.
		try {
			commandhandler.send_ACK_OK_put();
		} catch (Exception e) {}
		return History.toArray();
	}

	@Override
	public synchronized ICalibration[] getCalibrationCoefficients() throws InstrCommException{
		// Outside factory mode the cached coefficients are reused. A clone is returned so callers
		// cannot replace entries in the cache.
		if(calibration != null && !isFactoryMode){		
			return calibration.clone();
		}
		String tmp = commandhandler.command_V("0000", "00");
		Integer len = (int) (RBRUtilities.hexToInt(tmp.substring(7, 9), 2) - 1);
		if(len.intValue()>0){
			tmp = commandhandler.send_ACK_OK_get();
			if(tmp.substring(0, 3).equalsIgnoreCase("CAL")){ // A CAL prefix marks the calibration time stamp
				// The latest calibration date is only recorded the first time; later reads keep
				// the first value.
				if(mostRecentCalDate == 0){
					try {
						mostRecentCalDate = (RBRUtilities.convertRBRStringToDate(tmp.substring(3,15), true));
					} catch (RBRIllegalArgumentException e) {
						LOG.error(e.getMessage());
					}
				}
				commandhandler.send_ACK_OK_singlecharacter();
				commandhandler.send_ACK_OK_put();
				iscalibrated = true;
			}else{
				commandhandler.send_ACK_OK_singlecharacter();
				commandhandler.send_ACK_OK_put();
				iscalibrated = false;
			}
		}else{
			iscalibrated = false;
		}
		double[] tempcoefficients = null;
		Integer index;
		// The cache is rebuilt from scratch on each read, so entries from an earlier read cannot
		// survive.
		calibration = new ICalibration[numberOfChannels];
		StringBuffer strbuf = new StringBuffer();
		// This loop bounds itself by numberOfChannels but indexes channels. The two must agree in
		// length or the array access fails.
		for(int channelIndex = 0; channelIndex < numberOfChannels; channelIndex++){
			if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
				tempcoefficients = new double[8];
				index = 4;
			} else {
				tempcoefficients = new double[4];
				index = 8;
			}
			// Without a CAL stamp every channel gets default coefficients and the instrument is
			// not queried per channel.
			if(iscalibrated){ // We had a CAL time stamp
				tmp = null; len = null;
				try {
					tmp = commandhandler.command_V("0000", RBRUtilities.toHexStringLSFirstLeadingZeros(channelIndex + 1, 1));
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}
				len = (int) (RBRUtilities.hexToInt(tmp.substring(7, 9), 2) - 1);
				if(len.intValue()>0){
					// Read the coefficients in two 16-byte packs
					for(int half = 0; half < 2; half++){
						char[]calcoefs = commandhandler.sendAndReceiveFixedLengthRBR(
								(RBRCommandHandler.ACK).toString(),
								1000, //minDelayBetweenCharacters, 
								16, //maxLengthOfData,
								1   //minimumLengthOfData
								).toCharArray();
						strbuf.append(calcoefs);
						LOG.info("Length of calcoefs: " + calcoefs.length);
						/*
						 * Rinko dissolved oxygen coefficients are stored as floats
						 */
						if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
							for(int valueIndex = 0; valueIndex < (16/index.intValue()); valueIndex++ ){

								int word = 0;
								word = (byte)calcoefs[valueIndex*index.intValue()];
								for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){

									word = (word << 8) | (0xff & (byte)calcoefs[valueIndex*index.intValue() + byteIndex]);
								}	
								Float floatValue = Float.intBitsToFloat(word);
								// Going through the float's decimal string gives a double such as
								// 0.1 rather than the exact binary widening 0.10000000149011612.
								BigDecimal formatedFloat = new BigDecimal(floatValue.toString());
								tempcoefficients[half*16/index.intValue() + valueIndex] = formatedFloat.doubleValue();
							}
						} else { 

							for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

								long word = 0;
								word = (byte)calcoefs[valueIndex*index];
								for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){

									word = (word << 8) | (0xff & (byte)calcoefs[valueIndex*index + byteIndex]);
								}
								tempcoefficients[half*16/index + valueIndex] = Double.longBitsToDouble(word );
							}
						}
					}
					commandhandler.send_ACK_OK_singlecharacter();
					commandhandler.send_ACK_OK_put();
					// Store coefficients for the current channel
					if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
						calibration[channelIndex] = new RinkoDisolvedOxygenCalibration(tempcoefficients);
					}
					else{
						calibration[channelIndex] = new GenericCalibration(tempcoefficients);	
					}
				} else { // Use factory defaults.

					LOG.warn("INSTRUMENT NOT CALIBRATED - Using default calibration coefficients");
					if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
						calibration[channelIndex] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(channelIndex));
					}
					else{
						calibration[channelIndex] = new GenericCalibration(getDefaultCalibrationCoefficients(channelIndex));	
					}
					// Only a put is sent here, because no coefficient packs were read for this
					// channel.
					commandhandler.send_ACK_OK_put();

				}	
			} else { // Use factory defaults. Instrument is not calibrated
				LOG.warn("INSTRUMENT NOT CALIBRATED - Using default calibration coefficients");
				if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
					calibration[channelIndex] = new RinkoDisolvedOxygenCalibration(getDefaultCalibrationCoefficients(channelIndex));
				}
				else{
					calibration[channelIndex] = new GenericCalibration(getDefaultCalibrationCoefficients(channelIndex));	
				}
			}
		} // END channels for
		return calibration.clone();
	}

	@Override
	public final synchronized Object[] getCalibrationEpisode(Integer episode) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException{
		int value_len = 1;
		double[]tmpDoubleArray = null;
		Object[]calibrationEvent = new Object[channels.length +1];
		int len = 0;
		String rtnstr = null;
		try {
			String str = RBRUtilities.toHexStringLSFirstLeadingZeros(episode.intValue(), 2);
			rtnstr = commandhandler.command_V(str, "00");
			len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7, 9), 2) - 1);
		} catch (InstrCommException e) {
			LOG.error("YUCK - problem here " + e.getMessage());
			throw new InstrCommException("No idea...");
		} catch (RBRIllegalArgumentException e) {
			LOG.error("Code fault");
			throw new InstrCommException("Code fault");
		}
		// The put closes the exchange before the exception reaches the caller.
		if(len <= 0){
			commandhandler.send_ACK_OK_put();
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}
		rtnstr = commandhandler.send_ACK_OK_get();
		// pick out the calibration time stamp
		try {
			calibrationEvent[0] = (RBRUtilities.convertRBRStringToDate(rtnstr.substring(3, 15), true));
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}				
		commandhandler.send_ACK_OK_singlecharacter();
		commandhandler.send_ACK_OK_put();
		for(int channelIndex = 0; channelIndex < channels.length; channelIndex++) {
			LOG.debug("	**Adding channel " + channelIndex);

			try {
				rtnstr = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode.intValue(), 2),
						RBRUtilities.toHexStringLSFirstLeadingZeros(channelIndex + 1, 1));
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}
			value_len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7,9),2)-1);
			// If value_len <= 0 then this channel is not calibrated 
			if(value_len<=0)
				break;

			Integer index;
			if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
				tmpDoubleArray = new double[8];
				index = 4;
			} else {
				tmpDoubleArray = new double[4];
				index = 8;
			}
			for(int half = 0; half < 2; half++){
				char[]calCoeffsPack = commandhandler.sendAndReceiveFixedLengthRBR(
						(RBRCommandHandler.ACK).toString(),
						350, //minDelayBetweenCharacters, 
						16, //maxLengthOfData,
						1   //minimumLengthOfData
						).toCharArray();
				if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
					for(int valueIndex = 0; valueIndex < (16/index.intValue()); valueIndex++ ){

						int word = 0;
						word = (byte)calCoeffsPack[valueIndex*index.intValue()];
						for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
							word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index.intValue() + byteIndex]);
						}	
						Float floatValue = Float.intBitsToFloat(word);
						BigDecimal formatedFloat = new BigDecimal(floatValue.toString());
						tmpDoubleArray[half*16/index.intValue() + valueIndex] = formatedFloat.doubleValue();
					}
				} else{
					for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

						long word = 0;
						word = (byte)calCoeffsPack[valueIndex*index];
						for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
							word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index + byteIndex]);
						}
						tmpDoubleArray[half*16/index + valueIndex] = Double.longBitsToDouble(word );
					}
				}
			}
			commandhandler.send_ACK_OK_singlecharacter();
			commandhandler.send_ACK_OK_put();
			// Store coefficients for the current channel
			if(channels[channelIndex].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
				calibrationEvent[channelIndex+1] = new RinkoDisolvedOxygenCalibration(tmpDoubleArray);
			}else{

				calibrationEvent[channelIndex+1] = new GenericCalibration(tmpDoubleArray);
			}
		}
		return calibrationEvent;

	}

	public final synchronized ICalibration getCalibrationEpisode(Integer episode, Integer channel) throws InstrCommException{
		int value_len = 1;
		double[]tmpDoubleArray = null;
		String rtnstr = null;
		try {
			rtnstr = commandhandler.command_V(RBRUtilities.toHexStringLSFirstLeadingZeros(episode.intValue(), 2),
					RBRUtilities.toHexStringLSFirstLeadingZeros(channel + 1, 1));
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}
		value_len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7,9),2)-1);
		// If value_len <= 0 then this channel is not calibrated 
		if(value_len<=0){
			commandhandler.send_ACK_OK_put();
			return null;
		}
		
		Integer index;
		// The channel is used as an array index, so it must lie within channels.
		if(channels[channel].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
			tmpDoubleArray = new double[8];
			index = 4;
		} else {
			tmpDoubleArray = new double[4];
			index = 8;
		}
		for(int half = 0; half < 2; half++){
			char[]calCoeffsPack = commandhandler.sendAndReceiveFixedLengthRBR(
					(RBRCommandHandler.ACK).toString(),
					350, //minDelayBetweenCharacters, 
					16, //maxLengthOfData,
					1   //minimumLengthOfData
					).toCharArray();
			if(channels[channel].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
				for(int valueIndex = 0; valueIndex < (16/index.intValue()); valueIndex++ ){

					int word = 0;
					word = (byte)calCoeffsPack[valueIndex*index.intValue()];
					for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
						word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index.intValue() + byteIndex]);
					}	
					Float floatValue = Float.intBitsToFloat(word);
					BigDecimal formatedFloat = new BigDecimal(floatValue.toString());
					tmpDoubleArray[half*16/index.intValue() + valueIndex] = formatedFloat.doubleValue();
				}
			} else{
				for(int valueIndex = 0; valueIndex < (16/index); valueIndex++ ){

					long word = 0;
					word = (byte)calCoeffsPack[valueIndex*index];
					for(int byteIndex = index - 1; byteIndex >= 0 ; byteIndex--){
						word = (word << 8) | (0xff & (byte)calCoeffsPack[valueIndex*index + byteIndex]);
					}
					tmpDoubleArray[half*16/index + valueIndex] = Double.longBitsToDouble(word );
				}
			}
		}	
		commandhandler.send_ACK_OK_singlecharacter();
		commandhandler.send_ACK_OK_put();

		// Store coefficients for the current channel
		if(channels[channel].equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
			return new RinkoDisolvedOxygenCalibration(tmpDoubleArray);
		}else{
			return new GenericCalibration(tmpDoubleArray);
		}
	}

	
	public final synchronized long getCalibrationEpisodeTime(Integer episode) throws InstrCommException, InstrCalibrationEpisodeDoesNoteExistException{
		int len = 0;
		String rtnstr = null;
		LOG.info("Reading episode time for episode: "+episode);
		try {
			String str = RBRUtilities.toHexStringLSFirstLeadingZeros(episode.intValue(), 2);
			rtnstr = commandhandler.command_V(str, "00");
			len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7, 9), 2) - 1);
		} catch (InstrCommException e) {
			LOG.error("YUCK - problem here " + e.getMessage());
			throw new InstrCommException("No idea...");
		} catch (RBRIllegalArgumentException e) {
			LOG.error("Code fault");
			throw new InstrCommException("Code fault");
		}catch(Exception e){
			LOG.error(e.getMessage());
			throw new InstrCommException(e.getMessage());
		}
		if (len <= 0) {
			commandhandler.send_ACK_OK_put();
			LOG.error("Calibration episode does not exist");
			throw new InstrCalibrationEpisodeDoesNoteExistException();
		}
		rtnstr = commandhandler.send_ACK_OK_get();
		try {
			// A NACK ends the exchange after the stamp line, so the rest of the record is never
			// read.
			commandhandler.send_NACK_put();
			// The date is parsed from characters 3..14 of the reply, which is assumed to start
			// with a three-letter tag.
			return (RBRUtilities.convertRBRStringToDate(rtnstr.substring(3,15), true));
		} catch (RBRIllegalArgumentException e) {
			throw new InstrCommException(e.getMessage());
		}		
	}


	@Override
	public IOProgressEventType getCalibrationExpiryCheckProgress() {
		return calibrationExpiryCheckProgress;
	}
	
	@Override
	public final synchronized Integer getCalibrationHistoryNumberOfEpisodes() throws InstrCommException
	{
		// Episodes are probed in order until the first empty record. The index is sent as two
		// bytes, so 65535 is the highest that can be probed.
		int i=0;
		do{
			int len = 0;
			String rtnstr=null;
			try {
				// Read the calibration event
				String str = RBRUtilities.toHexStringLSFirstLeadingZeros(i, 2);
				rtnstr = commandhandler.command_V(str, "00");
				len = (int) (RBRUtilities.hexToInt(rtnstr.substring(7, 9), 2) - 1);
			} catch (InstrCommException e) {
				LOG.error("YUCK - problem here " + e.getMessage());
				throw new InstrCommException("No idea...");
			} catch (RBRIllegalArgumentException e) {
				LOG.error("Code fault");
				throw new InstrCommException("Code fault");
			}
			if(len > 0){ // If data exists
				rtnstr = commandhandler.send_ACK_OK_get();
				// pick out the calibration time stamp
				try {
					// Every count adds the stamps again, so repeated calls accumulate duplicate
					// entries in this list.
					CalHistoryTimeStamp.add(Long.valueOf(RBRUtilities.convertRBRStringToDate(rtnstr.substring(3,15), true)));
				} catch (RBRIllegalArgumentException e) {
					throw new InstrCommException(e.getMessage());
				}				
				commandhandler.send_ACK_OK_get();
				commandhandler.send_ACK_OK_put();
			} else { // No more entries
				LOG.debug("Found " + i + " history etries.");
				return Integer.valueOf(i);
			}
		}while(++i<=65535);
		throw new InstrCommException("Max number of calibration history entries reached.");
	}

	@Override
	public String getChannelPolarity(Integer channel) {
		return null;
	}

}
