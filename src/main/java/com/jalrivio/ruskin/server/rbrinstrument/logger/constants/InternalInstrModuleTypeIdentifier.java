package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.util.HashMap;
import java.util.Map;

//
//                    MM (Memory Module)
//                       P1(Pressure module)
//                       C1(Electrode conductivity module)
//                       S1(Inductive conductivity module)
//                       T1(1 channel temperature module)
//                       V1(Voltage module)
//                      T8(8 channel temperature module)
//                      SD...(Smart Digital Module(s))
//                      PH (High impedance sensor module)
//

public enum InternalInstrModuleTypeIdentifier {
	/**
	 * Identifiers count down by one from 16777213 in declaration order. A new module needs an
	 * unused identifier, because a duplicate would silently overwrite the earlier entries in both
	 * reverse maps.
	 */
	T1(16777213L,"Single channel temperature",ChannelKeyEnum.TEMPERATURE.getKey()),
	P1(16777212L,"Pressure",ChannelKeyEnum.PRESSURE.getKey()),
	C1(16777211L,"Conductivity, resistive electrodes",ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()),
	V1(16777210L,"Voltage",ChannelKeyEnum.VOLTAGE_BIPOLAR.getKey()),
	T8(16777209L,"Eight channel temperature",ChannelKeyEnum.TEMPERATURE.getKey()),
	S1(16777208L,"Conductivity, inductive",ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()),
	PH(16777207L,"High impedance for pH etc.",ChannelKeyEnum.PH.getKey()),
	SD_P(16777206L,"Paroscientific pressure gauge",ChannelKeyEnum.PAROSCIENTIFIC.getKey()),
	SD_A(16777205L,"Anderaa Optode",ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey()),
	SD_G(16777204L,"Generic ASCII",ChannelKeyEnum.GENERIC.getKey()),
	/**
	 * Because MM's key is null, indentToKey throws for MM just as it does for an unknown
	 * identifier. Callers cannot tell the two cases apart.
	 */
	MM(16777203L,"Memory Module for mass storage",null); // no channel key
	/*                                                                          */
	/* Distill the id to other information.                                     */
	/* The reverse maps live as statics inside inner classes of the enum, so    */
	/* that they exist when the enum constructors fill them.  Looking up an     */
	/* identifier that is not defined throws an exception.                      */

	static final class cIndentToDef {
		static final Map<Long, String> map=new HashMap<Long, String>();
	}

	static final class cIndentToKey {
		static final Map<Long, String> map=new HashMap<Long, String>();
	}

	/**
	 * The lookup is by boxed Long. A null ident finds nothing and throws. The message reads
	 * "null", and no NullPointerException is raised.
	 */
	public static String indentToDef(Long ident) throws RBRIllegalArgumentException {
		String constant=cIndentToDef.map.get(ident);
		if(constant==null)throw new RBRIllegalArgumentException("Undefined definition constant for: "+ident);
		return constant;
	}

	public static String indentToKey(Long ident) throws RBRIllegalArgumentException {
		String constant=cIndentToKey.map.get(ident);
		if(constant==null)throw new RBRIllegalArgumentException("Undefined definition constant for: "+ident);
		return constant;
	}

	/**
	 * Both reverse maps are filled here, one entry per constant. A lookup only needs the
	 * identifier to exist; no definition is ever stored as null.
	 */
	InternalInstrModuleTypeIdentifier(long ident,String def,String key) {
		cIndentToDef.map.put(ident, def);
		cIndentToKey.map.put(ident, key);
		this.identifier=ident;
		this.definition=def;
		this.key=key;

	}

	private final long identifier;
	private final String definition;
	private final String key;

}
