/*
 * Groups a product's front-end module types by the sensor pack that feeds each channel. The array
 * overload builds one insertion-ordered map and runs the single-type overload once per module type
 * against it, so the sets build up across types. For each non-derived channel, the pack wrapper
 * becomes a key even when no module type matches, and its value stays null. A set is stored only
 * when the product can add the channel and the module type lists it. mapChannelsToFEModules reads
 * that map and skips the null entries.
 */
package com.jalrivio.ruskin.factory.product;

import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.data.sensors.ModuleTypeDetails;
import com.jalrivio.ruskin.factory.product.component.ChannelAssignment;
import com.jalrivio.ruskin.factory.product.component.SensorPackWrapper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FEConfiguration {
	protected Product product;
	protected InstrumentDescription description;
	
	public FEConfiguration(Product product) {
		this.product = product;
		this.description = product.description;
	}
	
	public void cancelProductConfiguration() {
		product.cancelProductConfiguration();
	}
	
	public Product getProduct() {
		return product;
	}
	
	public void mapChannelsToFEModules(ModuleType[] moduleTypes) {
		
		Map<SensorPackWrapper, Set<ModuleType>> map = mapFEModuleToSensorPack(moduleTypes);
		
		
		for (SensorPackWrapper sensorPackWrapper : map.keySet()) {
			Set<ModuleType> set = map.get(sensorPackWrapper);
			if (set == null) {
				continue;
			}
			set.stream().map(m -> m.getTypeString()).collect(Collectors.toSet());
		}

	}

	public void mapFEModuleToSensorPack(ModuleType moduleType, Map<SensorPackWrapper, Set<ModuleType>> map) {

		List<String> supportedFEModuleChannels = ModuleTypeDetails.get(moduleType.getTypeString()).getAssociatedChannels();
		for (Map<String, ChannelAssignment> channel: product.channels) {
			for (Map.Entry<String, ChannelAssignment> entry: channel.entrySet()) {
				Channel ch = Channel.get(entry.getKey());
	
				if (ch.isDerived()) {
					//skip derived channels
					continue;
				}
				SensorPackWrapper wrapper = entry.getValue().getSensorPackWrapper();
				// Every pack that is seen becomes a key, so anything that reads the map must
				// accept null sets.
				if (!map.containsKey(wrapper)) {
					map.put(wrapper, null);
				}
				
				if (product.canAddChannel(entry.getKey()))	{
					Set<ModuleType> associatedUniqueModuleTypes = map.get(wrapper);
					if (associatedUniqueModuleTypes == null) {
						// A new set is kept only if it is stored below. If it is not stored, the
						// key keeps its null value.
						associatedUniqueModuleTypes = new HashSet<ModuleType>();
					}
					if (supportedFEModuleChannels.contains(entry.getKey())) {
						associatedUniqueModuleTypes.add(moduleType);
						map.put(wrapper, associatedUniqueModuleTypes);
					}
				}
			}
		}
			
	}

	public Map<SensorPackWrapper, Set<ModuleType>> mapFEModuleToSensorPack(ModuleType[] moduleTypes) {
		// The LinkedHashMap keeps packs in the order their first channel was met.
		Map<SensorPackWrapper, Set<ModuleType>> map = new LinkedHashMap<>();
		
		for (ModuleType moduleType : moduleTypes) {
			mapFEModuleToSensorPack(moduleType, map);
		}
		
		return map;
	}
	
	
}
