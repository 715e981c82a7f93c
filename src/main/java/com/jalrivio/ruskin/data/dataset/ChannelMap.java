/*
 * Builds one shared lookup table of channel types, each reachable under both its key and its short
 * name, and records which channels each derived channel is built from. The constructor registers
 * plain sensor channels first, then the Turner channels, then derived channels whose parents are
 * fetched from the partly filled map, and finally the UNKNOWN entry. Once construction is
 * finished, get returns that UNKNOWN entry instead of null for any key it cannot find. getInstance
 * creates the table on its first call and returns the same object afterwards.
 */
package com.jalrivio.ruskin.data.dataset;

import java.util.HashMap;

/**
 * Because this is a HashMap, put, remove and clear stay public, so callers holding the shared
 * instance can change the table after the constructor has filled it.
 */
public class ChannelMap extends HashMap<String, ChannelType> implements IChannelMap {

	/**
	 * Fixed serialization id, needed because HashMap is Serializable.
	 */
	private static final long serialVersionUID = 8361044603680554679L;
	/**
	 * Stays null until the first getInstance call, then holds the one table that every later call
	 * returns.
	 */
	private static ChannelMap instance;

	/**
	 * The null check makes the first call run the whole constructor; each later call returns the
	 * stored object without rebuilding.
	 */
	public static ChannelMap getInstance() {
		if (instance == null) {
			instance = new ChannelMap();
		}
		return instance;
	}

	/**
	 * Public constant that no code in this class reads.
	 */
	public static final String EXTENDED_DATA_RANGE = "01EBEFE7E9E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E3E33E";

	/**
	 * Private, so getInstance is the only way to obtain a table, and registration order matters:
	 * every parent is looked up with get while the map is still being filled.
	 */
	private ChannelMap() {
		ChannelType tmp;
		
		//Raw data
		tmp = new ChannelType(ChannelKeyEnum.GENERIC); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		// Each entry goes in twice, under getKey() and getShortName(), so one map answers both
		// kinds of name; if two channels shared a name, the later put would silently replace the
		// earlier mapping.
		tmp = new ChannelType(ChannelKeyEnum.RAW); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.FLUOROMETRY_RHODAMINE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.FLUOROMETRY_PHYCOERYTHRIN); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.PH); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.FLUOROMETRY_UV); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.PAROSCIENTIFIC); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.VOLTAGE_UNIPOLAR); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TRANSMITTANCE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.PRESSURE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.PAR); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TEMPERATURE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.VOLTAGE_BIPOLAR); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURBIDITY); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		// the Rinko temperature must be registered before it can be looked up as a parent
		tmp = new ChannelType(ChannelKeyEnum.RINKO_TEMPERATURE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		// RINKO_DISOLVED_O2 is put first and then given its two parents, both of which were
		// registered above; adding a parent after the put still changes the stored entry, since
		// the map holds the same object.
		tmp = new ChannelType(ChannelKeyEnum.RINKO_DISOLVED_O2); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp.addCParent(get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey()));
		tmp.addCParent(get(ChannelKeyEnum.PRESSURE.getKey()));
		
		//raw turner data
		tmp = new ChannelType(ChannelKeyEnum.TURNER_CHLOROPHYLL_A); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_CDOM); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_CRUDE_OIL); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_CYANOBACTERIA); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_RHODAMINE_DYE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_TURBIDITY); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_REFINED_FUELS); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_BTEX); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_PHYCOCYANIN); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_PHYCOERYTHRIN); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TURNER_GENERIC); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		
		//Derived data
		tmp = new ChannelType(ChannelKeyEnum.DEPTH); tmp.addRParent(get(ChannelKeyEnum.PRESSURE.getKey())); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		// Both conductivity variants are listed as parents together with TEMPERATURE, so this
		// channel is tied to whichever conductivity sensor is present.
		tmp = new ChannelType(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY); 
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		// DENSITY_ANOMOLY, SALINITY and the three speed-of-sound channels below each take the same
		// four parents: both conductivity variants, TEMPERATURE and PRESSURE.
		tmp = new ChannelType(ChannelKeyEnum.DENSITY_ANOMOLY);
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.PRESSURE.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.SALINITY); 
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.PRESSURE.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		// SALINITY_AVERAGED depends on the derived SALINITY entry just above, so it forms a
		// two-level chain; moving it above SALINITY would make get return null for that parent,
		// because the UNKNOWN fallback is itself only added at the end.
		tmp = new ChannelType(ChannelKeyEnum.SALINITY_AVERAGED); 
			tmp.addCParent(get(ChannelKeyEnum.SALINITY.getKey()));
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TEMPERATURE_AVERAGED); 
			tmp.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO); 
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.PRESSURE.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO); 
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.PRESSURE.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.SPEED_OF_SOUND_WILSON); 
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.TEMPERATURE.getKey()));
			tmp.addCParent(get(ChannelKeyEnum.PRESSURE.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		// The dissolved oxygen derived channels point at the raw oxygen channels registered
		// earlier, and the Rinko one points at RINKO_DISOLVED_O2, which in turn depends on Rinko
		// temperature and pressure.
		tmp = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_CON_DERIVED); 
			tmp.addCParent(get(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON_DERIVED); 
			tmp.addCParent(get(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey())); 
			tmp.addCParent(get(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED); 
			tmp.addCParent(get(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.DISOLVED_02_RINKO_CON_DERIVED);
			tmp.addCParent(get(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())); 
			put(tmp.getKey(),tmp); put(tmp.getShortName(),tmp);
		//Wave height data
		tmp = new ChannelType(ChannelKeyEnum.SIGNIFICANT_WAVE_HEIGHT); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.MAX_WAVE_HEIGHT); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.AVG_WAVE_HEIGHT); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.ONETENTH_WAVE_HEIGHT); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.WAVE_ENERGY); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.TIDAL_SLOPE); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		//conductivity corrections
		tmp = new ChannelType(ChannelKeyEnum.CONDUCTIVITY_CORRECTION_C); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		tmp = new ChannelType(ChannelKeyEnum.CONDUCTIVITY_CORRECTION_S); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
		//undefined
		tmp = new ChannelType(ChannelKeyEnum.UNKNOWN); put(tmp.getKey(),tmp);put(tmp.getShortName(),tmp);
	}

	/**
	 * The String parameter matches the get(String) declared above HashMap, so the fallback applies
	 * where this overload is chosen at compile time; a call made through Map's get(Object) reaches
	 * HashMap's own lookup and returns null on a miss.
	 */
	@Override
	public ChannelType get(String key){
		ChannelType ret = super.get(key);
		// For example, get("no-such-channel") misses here and returns the UNKNOWN entry; a null
		// key also misses and gets the same result.
		if(ret == null){
			ret = super.get(ChannelKeyEnum.UNKNOWN.getKey());
		}
		return ret;
	}
}
