/*
 * Maps a serial front-end module to the data-channel keys it produces, based on the module's type,
 * hardware version and channel offset from the module base. One lazily created shared instance
 * serves callers through the IAssembly contract. getDefaultModuleChannel picks a single key for a
 * channel. The public getSupportedChannels returns the keys allowed for that channel, and for many
 * types it delegates to a private overload that scans every channel key for a matching module
 * type. Neither method reads its firmware version or firmware type arguments.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;

public class L2SerialAssembly implements IAssembly {
	/**
	 * Holds the shared instance; it stays null until the first getInstance call.
	 */
	private static L2SerialAssembly instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static L2SerialAssembly getInstance() {
		if(instance == null) {
			instance = new L2SerialAssembly();
		}

		return instance;
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion,
			L2FirmwareType loggerFirmwareType) {
		// Only hardware version 0 has explicit mappings. Any other version goes straight to the
		// fallback switch at the end, so a version 1 STMS module yields the optode saturation key
		// rather than a turbidity key.
		switch(module.getHardwareVersion()) {
		case 0: //Version 1 hardware is default
			switch(module.getType()) {
			case FE_SLRT:
				// For the combined SLRT module the offset selects the key. Offsets above 8, or
				// negative ones, land on the temperature key.
				switch(module.getChannelOffsetFromModuleBase()) {
				case 0:
					return L2ChannelKeyEnum.TEMPERATURE_SERIAL_RT;
				case 1:
					return L2ChannelKeyEnum.PRESSURE_SERIAL_RT;
				case 2:
					return L2ChannelKeyEnum.DISSOLVED_O2_ODO;
				case 3:
					return L2ChannelKeyEnum.L2_ODO_CORRECTED_PHASE;
				case 4:
					return L2ChannelKeyEnum.L2_ODO_FOIL_AMPLITUDE;
				case 5:
					return L2ChannelKeyEnum.L2_ODO_FOIL_PHASE_COR;
				case 6:
					return L2ChannelKeyEnum.L2_ODO_REFERENCE_AMPLITUDE;
				case 7:
					return L2ChannelKeyEnum.L2_ODO_REFERENCE_PHASE;
				case 8:
					return L2ChannelKeyEnum.TRANSMITTANCE_CROVER;
				default:
					return L2ChannelKeyEnum.TEMPERATURE_SERIAL_RT;
				}
			// The per-channel SLRT types encode the channel in the type itself, so the offset is
			// not consulted here. CH9, CH10 and CH11 all map to the reference phase key.
			case FE_SLRT_CH0:
				return L2ChannelKeyEnum.TEMPERATURE_SERIAL_RT;
			case FE_SLRT_CH1:
				return L2ChannelKeyEnum.PRESSURE_SERIAL_RT;
			case FE_SLRT_CH2:
				return L2ChannelKeyEnum.TEMPERATURE_SERIAL_RT;
			case FE_SLRT_CH3:
				return L2ChannelKeyEnum.DISSOLVED_O2_ODO;
			case FE_SLRT_CH4:
				return L2ChannelKeyEnum.L2_ODO_CORRECTED_PHASE;
			case FE_SLRT_CH5:
				return L2ChannelKeyEnum.L2_ODO_FOIL_AMPLITUDE;
			case FE_SLRT_CH6:
				return L2ChannelKeyEnum.L2_ODO_FOIL_PHASE_COR;
			case FE_SLRT_CH7:
				return L2ChannelKeyEnum.L2_ODO_REFERENCE_AMPLITUDE;
			case FE_SLRT_CH8:
				return L2ChannelKeyEnum.L2_ODO_REFERENCE_PHASE;
			case FE_SLRT_CH9:
				return L2ChannelKeyEnum.L2_ODO_REFERENCE_PHASE;
			case FE_SLRT_CH10:
				return L2ChannelKeyEnum.L2_ODO_REFERENCE_PHASE;
			case FE_SLRT_CH11:
				return L2ChannelKeyEnum.L2_ODO_REFERENCE_PHASE;
			// A0A modules have no default channel, and the fallback below returns null for them as
			// well.
			case FE_SERIAL_A0A:
				return null;
			case FE_SERIAL_STMS:
				// Any offset other than 0 or 1 leaves this inner switch and returns the FTU key.
				switch(module.getChannelOffsetFromModuleBase()) {
				case 0:
					return L2ChannelKeyEnum.TURBIDITY_SEAPOINT_STMS_FTU;
				case 1:
					return L2ChannelKeyEnum.TURBIDITY_SEAPOINT_STMS_NTU;
				}
				return L2ChannelKeyEnum.TURBIDITY_SEAPOINT_STMS_FTU;
			case FE_CROVER:
				return L2ChannelKeyEnum.TRANSMITTANCE_CROVER;
			case FE_SERIAL_OCR504:
				switch(module.getChannelOffsetFromModuleBase()) {
				case 0:
					return L2ChannelKeyEnum.PAR_OCR;
				case 1:
					return L2ChannelKeyEnum.IRRADIANCE_OCR;
				case 2:
					return L2ChannelKeyEnum.IRRADIANCE_OCR;
				case 3:
					return L2ChannelKeyEnum.IRRADIANCE_OCR;
				}
				return L2ChannelKeyEnum.PAR_OCR;
			// For OBS501, phytoflash, attitude and optode modules, an unmatched offset breaks out
			// instead of returning. It then reaches the fallback, so an OBS501 at offset 5 yields
			// DISSOLVED_O2_OPTODE_SAT_SERIAL.
			case FE_SERIAL_OBS501:
				switch(module.getChannelOffsetFromModuleBase()) {
				case 0:
					return L2ChannelKeyEnum.TURBIDITY_CAMPBELL_OBS501_BACKSCATTER;
				case 1:
					return L2ChannelKeyEnum.TURBIDITY_CAMPBELL_OBS501_SUSP_SOLIDS;
				case 2:
					return L2ChannelKeyEnum.TEMPERATURE_CAMPBELL_OBS501;
				}
				break;
			case FE_SERIAL_PHYTOFLASH:
				switch(module.getChannelOffsetFromModuleBase()) {
				case 0:
					return L2ChannelKeyEnum.TURNER_PHYTOFLASH_MIN;
				case 1:
					return L2ChannelKeyEnum.TURNER_PHYTOFLASH_MAX;
				case 2:
					return L2ChannelKeyEnum.TURNER_PHYTOFLASH_VARIABLE;
				case 3:
					return L2ChannelKeyEnum.TURNER_PHYTOFLASH_YIELD;
				}
				break;
			case FE_ATTITUDE:
				switch(module.getChannelOffsetFromModuleBase()) {
				// The three acceleration offsets share one key. Offset 6 returns null, unlike
				// other unmatched attitude offsets, which reach the fallback.
				case 0:
				case 1:
				case 2:
					return L2ChannelKeyEnum.ATTITUDE_ACCELERATION;
				case 3:
					return L2ChannelKeyEnum.ATTITUDE_HEADING;
				case 4:
					return L2ChannelKeyEnum.ATTITUDE_ROLL;
				case 5:
					return L2ChannelKeyEnum.ATTITUDE_PITCH;
				case 6:
					return null;
				}
				break;
			case FE_TURNER_C3:
				return L2ChannelKeyEnum.TURNER_C3_CHLOROPHYLL_A;
			case FE_ECO_PUCK:
				// Any offset past 1 uses the plain chlorophyll key rather than the fallback.
				switch(module.getChannelOffsetFromModuleBase()) {
				case 0:
					return L2ChannelKeyEnum.ECO_PUCK_CHLOROPHYLL_3P;
				case 1:
					return L2ChannelKeyEnum.ECO_PUCK_BACKSCATTER_3P;
				default:
					return L2ChannelKeyEnum.ECO_PUCK_CHLOROPHYLL;
				}
			case FE_AADI_OPTODE:
				switch(module.getChannelOffsetFromModuleBase()) {
				case 0:
					return L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_SERIAL;
				case 1:
					return L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_SERIAL;
				case 2:
					return L2ChannelKeyEnum.TEMPERATURE_OPTODE_SERIAL;
				case 3:
					return L2ChannelKeyEnum.PHASE_OPTODE_SERIAL;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		//Fallback for unmatched hardware versions, types or channel offsets
		switch(module.getType()) {
		case FE_SERIAL_A0A:
			return null;
		default:
			// Every non-A0A module not matched above ends here with the optode saturation key,
			// whatever its type.
			return L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_SERIAL;
		}
		
	}

	@Override
	public L2ChannelKeyEnum [] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion,
			L2FirmwareType loggerFirmwareType) {
		// Hardware version plays no part here. Types listed with a channel switch return a
		// one-element array for their offset. The others get every key tagged with their type from
		// the private scan.
		switch(module.getType()) {
		case FE_SLRT_CH0:
		case FE_SLRT_CH1:
		case FE_SLRT_CH2:
		case FE_SLRT_CH3:
		case FE_SLRT_CH4:
		case FE_SLRT_CH5:
		case FE_SLRT_CH6:
		case FE_SLRT_CH7:
		case FE_SLRT_CH8:
		case FE_SLRT_CH9:
		case FE_SLRT_CH10:
		case FE_SLRT_CH11:
			// Each SLRT channel type is scanned on its own, so only keys tagged with that exact
			// type are returned.
			return getSupportedChannels(module.getType());
					
		case FE_CROVER:
			return getSupportedChannels(module.getType());
		case FE_SERIAL_A0A:
			// Returns an empty array, not null, so callers can tell "no channels" apart from an
			// unsupported offset.
			return new L2ChannelKeyEnum [0];
		case FE_ATTITUDE:
			switch(module.getChannelOffsetFromModuleBase()) {
			case 0:
			case 1:
			case 2:
				// The acceleration axes get an empty array even though their default channel is
				// ATTITUDE_ACCELERATION. Offset 6 and unmatched offsets fall through to the null
				// at the end.
				return new L2ChannelKeyEnum [0];
			case 3:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.ATTITUDE_HEADING};
			case 4:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.ATTITUDE_ROLL};
			case 5:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.ATTITUDE_PITCH};
			}
			break;
		case FE_SERIAL_STMS:
			switch(module.getChannelOffsetFromModuleBase()) {
			case 0:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TURBIDITY_SEAPOINT_STMS_FTU};
			case 1:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TURBIDITY_SEAPOINT_STMS_NTU};
			}
			break;
		case FE_SERIAL_OCR504:
			return getSupportedChannels(module.getType());
		case FE_SERIAL_OBS501:
			switch(module.getChannelOffsetFromModuleBase()) {
			case 0:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TURBIDITY_CAMPBELL_OBS501_BACKSCATTER};
			case 1:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TURBIDITY_CAMPBELL_OBS501_SUSP_SOLIDS};
			case 2:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TEMPERATURE_CAMPBELL_OBS501};
			}
			break;
		case FE_SERIAL_PHYTOFLASH:
			switch(module.getChannelOffsetFromModuleBase()) {
			case 0:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TURNER_PHYTOFLASH_MIN};
			case 1:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TURNER_PHYTOFLASH_MAX};
			case 2:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TURNER_PHYTOFLASH_VARIABLE};
			case 3:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TURNER_PHYTOFLASH_YIELD};
			}
			break;
		case FE_TURNER_C3:
			return getSupportedChannels(module.getType());
		case FE_ECO_PUCK:
			return getSupportedChannels(module.getType());
		case FE_AADI_OPTODE:
			switch(module.getChannelOffsetFromModuleBase()) {
			case 0:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_SAT_SERIAL};
			case 1:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_SERIAL};
			case 2:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.TEMPERATURE_OPTODE_SERIAL};
			case 3:
				return new L2ChannelKeyEnum [] {L2ChannelKeyEnum.PHASE_OPTODE_SERIAL};
			}
			break;
		default:
			// Any type not listed above, including the combined FE_SLRT type, gets the full type
			// scan.
			return getSupportedChannels(module.getType());
		}
		
		//Known module with an unsupported channel offset
		return null;
	}

	/**
	 * Walks every L2ChannelKeyEnum constant in declaration order and keeps those whose
	 * getModuleType equals the given type. A type with no tagged keys gives an empty array, never
	 * null.
	 */
	private L2ChannelKeyEnum [] getSupportedChannels(ModuleType type) {
		ArrayList<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
		for(L2ChannelKeyEnum channel: L2ChannelKeyEnum.values()) {
			if(channel.getModuleType().equals(type)) {
				supportedChannelList.add(channel);
			}
		}
		return supportedChannelList.toArray(new L2ChannelKeyEnum [supportedChannelList.size()]);
	}
}
