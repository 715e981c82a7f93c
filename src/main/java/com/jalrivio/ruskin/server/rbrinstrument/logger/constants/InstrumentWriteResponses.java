package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.util.HashMap;
import java.util.Map;

public enum InstrumentWriteResponses {
	INSTRUMENT_TIMOUT(21,"Instrument Timeout"), INSTRUMENT_ACK_OK(6,"Acknowledgement OK");

	/*  The inner "HexAliases" class holds the reverse map from hex alias to   */
	/*  text.  It is a separate class so that the map already exists when the  */
	/*  enum constructors fill it.  Looking up an alias that is not defined    */
	/*  throws an exception.                                                   */
	private static final class HexAliases {
		static final Map<Integer, String> map=new HashMap<Integer, String>();
	}

	/**
	 * Throws when the code is not 21 or 6. A null argument is looked up first, so it fails on
	 * hex.toString() with a NullPointerException rather than the enum's own exception.
	 */
	public static String hexToStringEquivalnet(Integer hex) throws RBRIllegalArgumentException {
		String constant=HexAliases.map.get(hex);
		if(constant==null)throw new RBRIllegalArgumentException("Undefined Instrument response constant for: "+hex.toString());
		return constant;
	}

	/**
	 * Each constant puts its own entry into the reverse map, so adding a constant here is enough
	 * to make hexToStringEquivalnet accept its code.
	 */
	InstrumentWriteResponses(Integer hexAlias,String strEquivalent) {
		HexAliases.map.put(hexAlias, strEquivalent);
		this.hexAlias=hexAlias;
		this.strEquivalent=strEquivalent;
	}

	private Integer hexAlias;
	private String strEquivalent;
	/**
	 * Unboxes the stored Integer.
	 */
	public int hexAlias(){return hexAlias;}
	public String strEquivalent(){return strEquivalent;}

}
