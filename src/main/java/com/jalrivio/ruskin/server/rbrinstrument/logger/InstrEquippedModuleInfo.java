/*
 * Parses the reply of one front-end module card into a record of its address, type, key, CRC,
 * firmware version and EEPROM page count. The constructor does all the parsing, and the getters
 * only return the fields it stored.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.InternalInstrModuleTypeIdentifier;

import java.util.Locale;

public class InstrEquippedModuleInfo
{
	private String type;
	private String key;
	private int address;
	private long crc;
	private FirmwareVersion fw;
	private long fc;
	private long EpromPages;
	
	public String getType() { return type; }
	
	public String getKey() { return key; }
	
	public int getAddress() { return address; }
	
	public long getCrc() { return crc; }
	
	public FirmwareVersion getFirmwareVersion() { return fw; }
	
	public long getFeatureCode() { return fc; }
	
	public long getEepromPages() { return EpromPages; }
	
	/**
	 * Parse the String that is retrieve from front-end module card
	 * 
	 * @throws RBRIllegalArgumentException 
	 */
	public InstrEquippedModuleInfo(Integer addr, char[] instReturnArray) throws RBRIllegalArgumentException
	{
		// A valid reply starts with '~' and then a zero char. Anything else raises
		// RBRIllegalArgumentException. If the array holds only a '~', indexing fails before the
		// check ends.
		if(instReturnArray[0] == '~' && instReturnArray[1] == 0) {
			this.address = addr;
			char[] c = RBRUtilities.getSubCharArray( instReturnArray, 2, 8);
			// The same six hex digits feed both the type-definition lookup and the key lookup.
			this.type = InternalInstrModuleTypeIdentifier.indentToDef( RBRUtilities.hexToInt( String.valueOf(c),6));
			this.key = InternalInstrModuleTypeIdentifier.indentToKey(RBRUtilities.hexToInt( String.valueOf( c ), 6));
			this.crc = RBRUtilities.hexToInt(String.valueOf(RBRUtilities.getSubCharArray( instReturnArray, 8, 12)), 4);
			// The two hex digits count thousandths, so 0x7D (125) becomes firmware "0.125".
			this.fw = FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", (( RBRUtilities.hexToInt( String.valueOf( RBRUtilities.getSubCharArray( instReturnArray, 12, 14)), 2 ))/1000.0)));
			this.EpromPages = RBRUtilities.hexToInt(String.valueOf( RBRUtilities.getSubCharArray( instReturnArray, 16, 18)),2);
		}
		else
			throw new RBRIllegalArgumentException("Instrument Modules return string inconsistent.");
	}
}
