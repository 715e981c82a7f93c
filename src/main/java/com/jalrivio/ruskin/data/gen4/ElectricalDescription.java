package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.List;

/**
 * Represents the hardware description of a Gen4 device.
 */
public interface ElectricalDescription {

	/**
	 * Get the data storage type.
	 * 
	 * @return Get the data storage type.
	 */
	public DataStorageType getDataType();

	/**
	 * Get the firmware type.
	 * 
	 * @return Get the firmware type.
	 */
	public FirmwareType getFirmwareType();
	
	/**
	 * Get the Gen4 module list.
	 * 
	 * @return Get the Gen4 module list.
	 */
	public List<AbstractFEModule> getGen4ModuleList();
	
	/**
	 * Get the list of PCBAs.
	 * 
	 * @return List of PCBAs
	 */
	public List<PCBA> getPcbaList();
	
	/**
	 * Get the model of the power.
	 * 
	 * @return Get the model of the power.
	 */
	public PowerModel getPowerModel();
	
	/**
	 * Get the remaining battery capacity.
	 * 
	 * @return Get the remaining battery capacity.
	 */
	public long getRemainingBatteryCapacity();
	
	/**
	 * Get the remaining external battery capacity.
	 * 
	 * @return Get the remaining external battery capacity.
	 */
	public long getRemainingExternalBatteryCapacity();
	
	/**
	 * Get the list of active sampling schedules.
	 * 
	 * @return Get the list of active sampling schedules.
	 */
	public List<SamplingSchedule> getActiveSamplingSchedules();

	/**
	 * Get the sensors.
	 * 
	 * @return Get the sensors.
	 */
	public List<Sensor> getSensors();

	/**
	 * Get the storage.
	 * 
	 * @return Get the storage.
	 */
	public Storage getStorage();
	
	/**
	 * Get the firmware version.
	 * 
	 * @return Get the firmware version.
	 * 
	 */
	public FirmwareVersion getFirmwareVersion();
}
