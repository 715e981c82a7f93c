package com.jalrivio.ruskin.data.quality;

import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.List;

public class SalesforceToInstrumentCheck
{	
	/**
	 * Runs all of the tests
	 * 
	 * @param sfInstrument instrument from Salesforce
	 * @param instrument instrument description
	 * @throws Exception
	 */
	public static void compare(SFInstrument sfInstrument, L2Description instrument) throws Exception
	{	
		// Skipped serials return without any exception, so callers see them the same as a passed
		// check.
		if (!isValidSerial(instrument)) {
			return;
		}
		
		compareChannels(sfInstrument, instrument);
	}

	/**
	 * Compare the channels.
	 * 
	 * Compare channel count, then compare:
	 * 	- type
	 * 	- status (hidden / visible)
	 * 
	 * @param sfInstrument
	 * @param instrument
	 * @throws Exception
	 */
	private static void compareChannels(SFInstrument sfInstrument, L2Description instrument) throws Exception 
	{
		List<SFChannel> sfChannels = sfInstrument.getChannels();
		L2RuskinChannel[] instrumentChannels = instrument.getChannels();
		
		// The counts must match first, because the loop below indexes both lists by the same
		// position.
		if (sfChannels.size() != instrumentChannels.length)
		{
			String errorMessage = "Number of channels do not match.\n\n";
			errorMessage += "Salesforce has " + sfChannels.size() + " channel(s) and the instrument has " + instrumentChannels.length + " channel(s)";
			throw new Exception(errorMessage);
		}
		
		// Channels are paired by position, so the same channels in a different order fail the key
		// check.
		for (int i = 0; i < sfChannels.size(); i++) 
		{
			SFChannel sfChannel = sfChannels.get(i);
			L2RuskinChannel channel = instrumentChannels[i];
			
			// This throws a NullPointerException if the Salesforce channel name is null; a null
			// instrument key only reads as a mismatch.
			if (!sfChannel.getName().equals(channel.getTypeKey())) 
			{
				String errorMessage = "Channel keys don't match for channel " + (i + 1) + "\n";
				errorMessage += "Salesforce says " + sfChannel.getName() + "\n";
				errorMessage += "Instrument says " + channel.getTypeKey();				
				throw new Exception(errorMessage);
			}
			
			// The XOR is true when exactly one side reports the channel as hidden, so any
			// hidden/visible disagreement fails.
			if (sfChannel.isHidden() ^ channel.isStatusConcealed()) 
			{
				String errorMessage = "Channel status doesn't match for channel " + (i + 1) + "\n";
				errorMessage += "Salesforce says " + (sfChannel.isHidden() ? "Hidden" : "Visible") + "\n";
				errorMessage += "Instrument says " + (channel.isStatusConcealed() ? "Hidden" : "Visible");				
				throw new Exception(errorMessage);				
			}
			
		}
	}
	
	/**
	 * Six-character serials starting with a 9 are not checked; for those the
	 * quality check is assumed successful.
	 */
	private static boolean isValidSerial(L2Description instrument)
	{
		// A serial is skipped only when it is exactly six characters and starts with "9"; for
		// example "912345" is skipped, while "91234" and "9123456" are checked.
		if ((instrument.getSerialID().length() == 6) && (instrument.getSerialID().startsWith("9"))) {
			return false;
		}
		return true;
	}
}
