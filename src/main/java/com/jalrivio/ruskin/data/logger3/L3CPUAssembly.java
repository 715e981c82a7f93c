/*
 * Maps Logger3 CPU front-end modules to channel keys: the one channel a module defaults to, and
 * the full set of channels it supports. Callers get the shared object from getInstance.
 * getSupportedChannels picks a helper by module type: a temperature helper, a pressure helper, or
 * a generic scan of the channel enum. The firmware version and firmware type arguments are not
 * read by any method here.
 */
package com.jalrivio.ruskin.data.logger3;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.assembly.IAssembly;
import com.jalrivio.ruskin.data.sensors.ModuleType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains Logger3-specific functions for assembly of CPU modules.
 */
public class L3CPUAssembly implements IAssembly {
	/**
	 * Shared instance, created on the first getInstance call and returned on every later call.
	 */
	private static L3CPUAssembly instance;

	public static L3CPUAssembly getInstance() {

		if (instance == null) {
			instance = new L3CPUAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
		

		// L3_TEMP modules are told apart by address against the max addresses of the two
		// correction types. Types without a case, like the battery monitor, get
		// VOLTAGE_L3_BATT_MONITOR.
		switch (module.getType()) {
			case L3_TEMP:
				//special temperature channels
				if (module.getAddress() == ModuleType.L2_C_COR_T.getMaxAddress()){
					return L2ChannelKeyEnum.TEMPERATURE_CPU_G_COND_COR;
				}
				else if (module.getAddress() == ModuleType.L2_P_COR_T.getMaxAddress()){
					return L2ChannelKeyEnum.TEMPERATURE_CPU_G_PRES_COR;
				}
				else{
					return L2ChannelKeyEnum.TEMPERATURE_CPU_G;
				}
			case L3_PRES:
				// Hardware version 10 gives PRESSURE_CORRECTED5_KMM. Any other version, for
				// example 9, falls through to PRESSURE_CORRECTED2_CPU_I.
				if(module.getHardwareVersion() == 10){
				return L2ChannelKeyEnum.PRESSURE_CORRECTED5_KMM;
				}
				return L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_I;
			case L3_PRES_TEMP:
				// The same hardware-version-10 split as pressure. Here it yields the bridge
				// resistance channel instead of the pressure-correction temperature.
				if(module.getHardwareVersion() == 10){
					return L2ChannelKeyEnum.KELLER_BRIDGE_RESISTANCE;
					}
				return L2ChannelKeyEnum.TEMPERATURE_CPU_G_PRES_COR;
			case L3_COND_TEMP:
				return L2ChannelKeyEnum.TEMPERATURE_CPU_G_COND_COR;
			case L3_BATTERY_MONITOR:
				return L2ChannelKeyEnum.VOLTAGE_L3_BATT_MONITOR;
			default:
				return L2ChannelKeyEnum.VOLTAGE_L3_BATT_MONITOR;
			}
		
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion,
			L2FirmwareType loggerFirmwareType) {
		
		// L3_PRES_TEMP, L3_COND_TEMP and every other type go to the private overload, which
		// matches channels by module type.
		switch (module.getType()) {
			case L3_TEMP:{
				return getSupportedTemperatureChannels(module);
			}
			case L3_PRES:{ //pressure module
				return getSupportedPressureChannels(module);
			}
			default:{
				return getSupportedChannels(module);
			}
		}
	}

	private L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module) {
		

		List<L2ChannelKeyEnum> channels = new ArrayList<L2ChannelKeyEnum>();

		ModuleType type = module.getType();
		
		// Kept in step with getDefaultModuleChannel, so that for this module the default is also
		// its only supported channel.
		if (module.getHardwareVersion() == 10 && type.equals(ModuleType.L3_PRES_TEMP))
		{
			channels.add(L2ChannelKeyEnum.KELLER_BRIDGE_RESISTANCE);
			return channels.toArray(new L2ChannelKeyEnum[channels.size()]);
		}

		// Collects each enum constant whose module type equals the module's, in declaration order.
		// If none match, the result is an empty array.
		for (L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {

			if (channel.getModuleType().equals(type) ) {

					channels.add(channel);
				

			}
		}
		
		

		return channels.toArray(new L2ChannelKeyEnum[channels.size()]);
	}
	
	private L2ChannelKeyEnum[] getSupportedPressureChannels(AbstractFEModule module) {

		List<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
		// Agrees with the default channel for hardware version 10, so the default always appears
		// in this list.
		if(module.getHardwareVersion() == 10){
			supportedChannelList.add(L2ChannelKeyEnum.PRESSURE_CORRECTED5_KMM);
			return supportedChannelList.toArray(new L2ChannelKeyEnum[supportedChannelList.size()]);
		}
		
		supportedChannelList.add(L2ChannelKeyEnum.PRESSURE_CORRECTED2_CPU_I);
		supportedChannelList.add(L2ChannelKeyEnum.DISSOLVED_O2_OXYGUARD_SAT_CPU_I);
		return supportedChannelList.toArray(new L2ChannelKeyEnum[supportedChannelList.size()]);
	}
	
	
	private L2ChannelKeyEnum[] getSupportedTemperatureChannels(AbstractFEModule module) {
		
		List<L2ChannelKeyEnum> supportedChannelList = new ArrayList<L2ChannelKeyEnum>();
		
		for(L2ChannelKeyEnum channel : L2ChannelKeyEnum.values()) {
			// Only constants tagged L2_TEMP are considered, even though the module type here is
			// L3_TEMP.
			if(channel.getModuleType().equals(ModuleType.L2_TEMP)) {
				
				// At a correction base address, only the matching correction channel is added, and
				// the scan stops there.
				if(module.getAddress() == ModuleType.L2_C_COR_T.getBaseAddress()){
					if(channel.equals(L2ChannelKeyEnum.TEMPERATURE_CPU_G_COND_COR)){
						supportedChannelList.add(channel);
						break;
					}
				}
				else if(module.getAddress() == ModuleType.L2_P_COR_T.getBaseAddress()){
					if(channel.equals(L2ChannelKeyEnum.TEMPERATURE_CPU_G_PRES_COR)){
						supportedChannelList.add(channel);
						break;
					}
				}
				else{
					// At any other address, up to six fixed channels are kept, in enum declaration
					// order. The scan runs to the end of the enum.
					if(channel.equals(L2ChannelKeyEnum.TEMPERATURE_CPU_G) ||
					channel.equals(L2ChannelKeyEnum.TEMPERATURE_STREAMLINE) ||
					channel.equals(L2ChannelKeyEnum.TEMPERATURE_CT_FAST) ||
					channel.equals(L2ChannelKeyEnum.TEMPERATURE_CT_REGULAR) ||
					channel.equals(L2ChannelKeyEnum.TEMPERATURE_TI_CT_MARINE_FAST) ||
					channel.equals(L2ChannelKeyEnum.TEMPERATURE_TI_CT_MARINE_REGULAR)){
						supportedChannelList.add(channel);
					}
				}

			}
		}
		return supportedChannelList.toArray(new L2ChannelKeyEnum[supportedChannelList.size()]);
	}
}
