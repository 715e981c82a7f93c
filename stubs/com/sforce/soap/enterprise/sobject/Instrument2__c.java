/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

import com.sforce.soap.enterprise.QueryResult;

/**
 * A Instrument2__c record.
 */
public class Instrument2__c extends SObject {

	public Double getAcquisition__c() {
		return (Double) get("Acquisition__c");
	}

	public void setAcquisition__c(Double value) {
		set("Acquisition__c", value);
	}
	public Boolean getAggregate__c() {
		return (Boolean) get("Aggregate__c");
	}

	public void setAggregate__c(Boolean value) {
		set("Aggregate__c", value);
	}
	public String getArenaPartNumber__c() {
		return (String) get("ArenaPartNumber__c");
	}

	public void setArenaPartNumber__c(String value) {
		set("ArenaPartNumber__c", value);
	}
	public String getAssembly_technician__c() {
		return (String) get("Assembly_technician__c");
	}

	public void setAssembly_technician__c(String value) {
		set("Assembly_technician__c", value);
	}
	public String getBattery_carriages__c() {
		return (String) get("Battery_carriages__c");
	}

	public void setBattery_carriages__c(String value) {
		set("Battery_carriages__c", value);
	}
	public String getBattery_endcap__c() {
		return (String) get("Battery_endcap__c");
	}

	public void setBattery_endcap__c(String value) {
		set("Battery_endcap__c", value);
	}
	public String getBody_type__c() {
		return (String) get("Body_type__c");
	}

	public void setBody_type__c(String value) {
		set("Body_type__c", value);
	}
	public String getCPU_type__c() {
		return (String) get("CPU_type__c");
	}

	public void setCPU_type__c(String value) {
		set("CPU_type__c", value);
	}
	public Double getCalibratedPressureRange__c() {
		return (Double) get("CalibratedPressureRange__c");
	}

	public void setCalibratedPressureRange__c(Double value) {
		set("CalibratedPressureRange__c", value);
	}
	public Double getCellCount__c() {
		return (Double) get("CellCount__c");
	}

	public void setCellCount__c(Double value) {
		set("CellCount__c", value);
	}
	public QueryResult getChannels__r() {
		return (QueryResult) get("Channels__r");
	}

	public void setChannels__r(QueryResult value) {
		set("Channels__r", value);
	}
	public String getComment__c() {
		return (String) get("Comment__c");
	}

	public void setComment__c(String value) {
		set("Comment__c", value);
	}
	public String getCorporate_owner__c() {
		return (String) get("Corporate_owner__c");
	}

	public void setCorporate_owner__c(String value) {
		set("Corporate_owner__c", value);
	}
	public Account getCorporate_owner__r() {
		return (Account) get("Corporate_owner__r");
	}

	public void setCorporate_owner__r(Account value) {
		set("Corporate_owner__r", value);
	}
	public String getCorporate_owner_contact__c() {
		return (String) get("Corporate_owner_contact__c");
	}

	public void setCorporate_owner_contact__c(String value) {
		set("Corporate_owner_contact__c", value);
	}
	public Contact getCorporate_owner_contact__r() {
		return (Contact) get("Corporate_owner_contact__r");
	}

	public void setCorporate_owner_contact__r(Contact value) {
		set("Corporate_owner_contact__r", value);
	}
	public String getFEBaud__c() {
		return (String) get("FEBaud__c");
	}

	public void setFEBaud__c(String value) {
		set("FEBaud__c", value);
	}
	public String getFacility__c() {
		return (String) get("Facility__c");
	}

	public void setFacility__c(String value) {
		set("Facility__c", value);
	}
	public String getFactory_description__c() {
		return (String) get("Factory_description__c");
	}

	public void setFactory_description__c(String value) {
		set("Factory_description__c", value);
	}
	public Boolean getFeatures_Regimes__c() {
		return (Boolean) get("Features_Regimes__c");
	}

	public void setFeatures_Regimes__c(Boolean value) {
		set("Features_Regimes__c", value);
	}
	public Boolean getFeatures_Twist__c() {
		return (Boolean) get("Features_Twist__c");
	}

	public void setFeatures_Twist__c(Boolean value) {
		set("Features_Twist__c", value);
	}
	public Boolean getFeatures_averaging__c() {
		return (Boolean) get("Features_averaging__c");
	}

	public void setFeatures_averaging__c(Boolean value) {
		set("Features_averaging__c", value);
	}
	public Boolean getFeatures_bursting__c() {
		return (Boolean) get("Features_bursting__c");
	}

	public void setFeatures_bursting__c(Boolean value) {
		set("Features_bursting__c", value);
	}
	public Boolean getFeatures_directional__c() {
		return (Boolean) get("Features_directional__c");
	}

	public void setFeatures_directional__c(Boolean value) {
		set("Features_directional__c", value);
	}
	public Boolean getFeatures_fast_averaging__c() {
		return (Boolean) get("Features_fast_averaging__c");
	}

	public void setFeatures_fast_averaging__c(Boolean value) {
		set("Features_fast_averaging__c", value);
	}
	public Boolean getFeatures_fast_bursting__c() {
		return (Boolean) get("Features_fast_bursting__c");
	}

	public void setFeatures_fast_bursting__c(Boolean value) {
		set("Features_fast_bursting__c", value);
	}
	public Boolean getFeatures_fast_tides__c() {
		return (Boolean) get("Features_fast_tides__c");
	}

	public void setFeatures_fast_tides__c(Boolean value) {
		set("Features_fast_tides__c", value);
	}
	public Boolean getFeatures_fast_waves__c() {
		return (Boolean) get("Features_fast_waves__c");
	}

	public void setFeatures_fast_waves__c(Boolean value) {
		set("Features_fast_waves__c", value);
	}
	public Boolean getFeatures_tides__c() {
		return (Boolean) get("Features_tides__c");
	}

	public void setFeatures_tides__c(Boolean value) {
		set("Features_tides__c", value);
	}
	public Boolean getFeatures_waves__c() {
		return (Boolean) get("Features_waves__c");
	}

	public void setFeatures_waves__c(Boolean value) {
		set("Features_waves__c", value);
	}
	public Double getFirmware_type__c() {
		return (Double) get("Firmware_type__c");
	}

	public void setFirmware_type__c(Double value) {
		set("Firmware_type__c", value);
	}
	public String getFirmware_version__c() {
		return (String) get("Firmware_version__c");
	}

	public void setFirmware_version__c(String value) {
		set("Firmware_version__c", value);
	}
	public String getForm_factor__c() {
		return (String) get("Form_factor__c");
	}

	public void setForm_factor__c(String value) {
		set("Form_factor__c", value);
	}
	public String getGeneration__c() {
		return (String) get("Generation__c");
	}

	public void setGeneration__c(String value) {
		set("Generation__c", value);
	}
	public Boolean getIs_Maestro__c() {
		return (Boolean) get("Is_Maestro__c");
	}

	public void setIs_Maestro__c(Boolean value) {
		set("Is_Maestro__c", value);
	}
	public Double getLatency__c() {
		return (Double) get("Latency__c");
	}

	public void setLatency__c(Double value) {
		set("Latency__c", value);
	}
	public java.util.Calendar getManufacture_date__c() {
		return (java.util.Calendar) get("Manufacture_date__c");
	}

	public void setManufacture_date__c(java.util.Calendar value) {
		set("Manufacture_date__c", value);
	}
	public Double getMaxInstrumentPressureRating__c() {
		return (Double) get("MaxInstrumentPressureRating__c");
	}

	public void setMaxInstrumentPressureRating__c(Double value) {
		set("MaxInstrumentPressureRating__c", value);
	}
	public String getMemory_size__c() {
		return (String) get("Memory_size__c");
	}

	public void setMemory_size__c(String value) {
		set("Memory_size__c", value);
	}
	public String getMemory_type__c() {
		return (String) get("Memory_type__c");
	}

	public void setMemory_type__c(String value) {
		set("Memory_type__c", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public QueryResult getPCBAs__r() {
		return (QueryResult) get("PCBAs__r");
	}

	public void setPCBAs__r(QueryResult value) {
		set("PCBAs__r", value);
	}
	public String getPart_number__c() {
		return (String) get("Part_number__c");
	}

	public void setPart_number__c(String value) {
		set("Part_number__c", value);
	}
	public String getPart_revision__c() {
		return (String) get("Part_revision__c");
	}

	public void setPart_revision__c(String value) {
		set("Part_revision__c", value);
	}
	public String getPressureVariant__c() {
		return (String) get("PressureVariant__c");
	}

	public void setPressureVariant__c(String value) {
		set("PressureVariant__c", value);
	}
	public String getProduct_type__c() {
		return (String) get("Product_type__c");
	}

	public void setProduct_type__c(String value) {
		set("Product_type__c", value);
	}
	public String getProgramming_technician__c() {
		return (String) get("Programming_technician__c");
	}

	public void setProgramming_technician__c(String value) {
		set("Programming_technician__c", value);
	}
	public Double getRead_time__c() {
		return (Double) get("Read_time__c");
	}

	public void setRead_time__c(Double value) {
		set("Read_time__c", value);
	}
	public RecordType getRecordType() {
		return (RecordType) get("RecordType");
	}

	public void setRecordType(RecordType value) {
		set("RecordType", value);
	}
	public String getRecordTypeId() {
		return (String) get("RecordTypeId");
	}

	public void setRecordTypeId(String value) {
		set("RecordTypeId", value);
	}
	public Double getSamplingRateMaximum__c() {
		return (Double) get("SamplingRateMaximum__c");
	}

	public void setSamplingRateMaximum__c(Double value) {
		set("SamplingRateMaximum__c", value);
	}
	public QueryResult getSensors__r() {
		return (QueryResult) get("Sensors__r");
	}

	public void setSensors__r(QueryResult value) {
		set("Sensors__r", value);
	}
	public String getSerial_baud__c() {
		return (String) get("Serial_baud__c");
	}

	public void setSerial_baud__c(String value) {
		set("Serial_baud__c", value);
	}
	public Boolean getStreaming_USB__c() {
		return (Boolean) get("Streaming_USB__c");
	}

	public void setStreaming_USB__c(Boolean value) {
		set("Streaming_USB__c", value);
	}
	public Boolean getStreaming_serial__c() {
		return (Boolean) get("Streaming_serial__c");
	}

	public void setStreaming_serial__c(Boolean value) {
		set("Streaming_serial__c", value);
	}
	public Boolean getThresholding__c() {
		return (Boolean) get("Thresholding__c");
	}

	public void setThresholding__c(Boolean value) {
		set("Thresholding__c", value);
	}
	public Boolean getWiFi__c() {
		return (Boolean) get("WiFi__c");
	}

	public void setWiFi__c(Boolean value) {
		set("WiFi__c", value);
	}
}
