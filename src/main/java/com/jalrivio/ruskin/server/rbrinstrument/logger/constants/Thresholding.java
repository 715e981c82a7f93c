/*
 * Names the threshold settings as constants, and MODES turns a two-digit hex alias from the
 * instrument into a threshold mode. Each MODES constructor registers its alias in a shared map.
 * modeOfHexAlias looks the alias up directly and, if that fails, retries after clearing bits 6 and
 * 7.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/*  Thresholding constants, used in more than one class                      */
public enum Thresholding {
	MODE,
	CHANNEL,
	POWERSAVESAMPLEPERIOD,
	HLIMIT,
	LLIMIT,
	HYSCOUNT,

	;
	/*  Threshold modes, keyed by their two digit hex alias.                    */
	public enum MODES {
		/**
		 * UNDEFINED is registered under a null key, so a null alias resolves to it.
		 */
		UNDEFINED                     (null,"Undefined"),
		DISABLED                      ("00","Disabled"),
		CON_BETWEEN_LO_HI             ("04","Continuous thresholding, between low and high"),
		CON_OUTSIDE_LO_HI             ("05","Continuous thresholding, outside low and high"),
		PSAVE_BETWEEN_LO_HI           ("06","Power-save thresholding, between low and high"),
		PSAVE_OUTSIDE_LO_HI           ("07","Power-save thresholding, outside low and high")
		;

		static final class  HexToMode{
			static final Map <String,MODES>  map=new HashMap<String,MODES>(10,.75F);
		}

		public static MODES modeOfHexAlias(String HexAlias) throws IllegalArgumentException {
			MODES constant=HexToMode.map.get(HexAlias);
			if (constant==null) {
				// Input that is not hex makes BigInteger throw NumberFormatException, which is
				// itself an IllegalArgumentException.
				Integer intValue=new BigInteger(HexAlias,16).intValue();
				if (intValue<64)throw new IllegalArgumentException("Undefined threshold mode for constant for: "+HexAlias);
				// Example: "45" is 69, which is not below 64, and clearing bit 6 leaves 5,
				// formatted as "05", which is CON_OUTSIDE_LO_HI. Bits above 7 are kept, so "145"
				// becomes "105" and is rejected.
				intValue&=  ~(1<<6);//mask out 6th bit
				intValue&=  ~(1<<7);//mask out 7th bit
				//this will be an appropriate hex alias we defined here
				constant = HexToMode.map.get(String.format("%02x", intValue));
				if (constant==null)throw new IllegalArgumentException("Undefined threshold mode for constant [0x"+Integer.toHexString(intValue) +"] (converted from [0x"+HexAlias +"])");
			}
			return constant;
		}

		MODES(String hexmode,String mStringMode) {HexToMode.map.put(hexmode,this); this.hexMode=hexmode;this.modeString=mStringMode;}
		private final String hexMode;
		private final String modeString;

		public String getHexMode()   {return hexMode;}
		public String getModeString(){return modeString;}
	}
}
