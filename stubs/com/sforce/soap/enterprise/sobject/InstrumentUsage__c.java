/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A InstrumentUsage__c record.
 */
public class InstrumentUsage__c extends SObject {

	public Double getBattery_voltage_external__c() {
		return (Double) get("Battery_voltage_external__c");
	}

	public void setBattery_voltage_external__c(Double value) {
		set("Battery_voltage_external__c", value);
	}
	public Double getBattery_voltage_internal__c() {
		return (Double) get("Battery_voltage_internal__c");
	}

	public void setBattery_voltage_internal__c(Double value) {
		set("Battery_voltage_internal__c", value);
	}
	public Double getBursting_count__c() {
		return (Double) get("Bursting_count__c");
	}

	public void setBursting_count__c(Double value) {
		set("Bursting_count__c", value);
	}
	public Double getC0__c() {
		return (Double) get("C0__c");
	}

	public void setC0__c(Double value) {
		set("C0__c", value);
	}
	public Double getC1__c() {
		return (Double) get("C1__c");
	}

	public void setC1__c(Double value) {
		set("C1__c", value);
	}
	public Double getC2__c() {
		return (Double) get("C2__c");
	}

	public void setC2__c(Double value) {
		set("C2__c", value);
	}
	public Double getC3__c() {
		return (Double) get("C3__c");
	}

	public void setC3__c(Double value) {
		set("C3__c", value);
	}
	public Double getChannel_Index__c() {
		return (Double) get("Channel_Index__c");
	}

	public void setChannel_Index__c(Double value) {
		set("Channel_Index__c", value);
	}
	public java.util.Calendar getDeployment_end_time__c() {
		return (java.util.Calendar) get("Deployment_end_time__c");
	}

	public void setDeployment_end_time__c(java.util.Calendar value) {
		set("Deployment_end_time__c", value);
	}
	public java.util.Calendar getDeployment_start_time__c() {
		return (java.util.Calendar) get("Deployment_start_time__c");
	}

	public void setDeployment_start_time__c(java.util.Calendar value) {
		set("Deployment_start_time__c", value);
	}
	public Double getDownload_duration__c() {
		return (Double) get("Download_duration__c");
	}

	public void setDownload_duration__c(Double value) {
		set("Download_duration__c", value);
	}
	public Double getDownload_size__c() {
		return (Double) get("Download_size__c");
	}

	public void setDownload_size__c(Double value) {
		set("Download_size__c", value);
	}
	public String getExport_format__c() {
		return (String) get("Export_format__c");
	}

	public void setExport_format__c(String value) {
		set("Export_format__c", value);
	}
	public Double getFirmware__c() {
		return (Double) get("Firmware__c");
	}

	public void setFirmware__c(Double value) {
		set("Firmware__c", value);
	}
	public String getGate_source__c() {
		return (String) get("Gate_source__c");
	}

	public void setGate_source__c(String value) {
		set("Gate_source__c", value);
	}
	public String getIP_private__c() {
		return (String) get("IP_private__c");
	}

	public void setIP_private__c(String value) {
		set("IP_private__c", value);
	}
	public String getIP_public__c() {
		return (String) get("IP_public__c");
	}

	public void setIP_public__c(String value) {
		set("IP_public__c", value);
	}
	public String getInstrument__c() {
		return (String) get("Instrument__c");
	}

	public void setInstrument__c(String value) {
		set("Instrument__c", value);
	}
	public String getLink_type__c() {
		return (String) get("Link_type__c");
	}

	public void setLink_type__c(String value) {
		set("Link_type__c", value);
	}
	public Double getLocation__Latitude__s() {
		return (Double) get("Location__Latitude__s");
	}

	public void setLocation__Latitude__s(Double value) {
		set("Location__Latitude__s", value);
	}
	public Double getLocation__Longitude__s() {
		return (Double) get("Location__Longitude__s");
	}

	public void setLocation__Longitude__s(Double value) {
		set("Location__Longitude__s", value);
	}
	public java.util.Calendar getLogger_Clock__c() {
		return (java.util.Calendar) get("Logger_Clock__c");
	}

	public void setLogger_Clock__c(java.util.Calendar value) {
		set("Logger_Clock__c", value);
	}
	public Double getMemory_usage__c() {
		return (Double) get("Memory_usage__c");
	}

	public void setMemory_usage__c(Double value) {
		set("Memory_usage__c", value);
	}
	public Double getPrevious_firmware__c() {
		return (Double) get("Previous_firmware__c");
	}

	public void setPrevious_firmware__c(Double value) {
		set("Previous_firmware__c", value);
	}
	public String getRecordTypeId() {
		return (String) get("RecordTypeId");
	}

	public void setRecordTypeId(String value) {
		set("RecordTypeId", value);
	}
	public String getSampling_mode__c() {
		return (String) get("Sampling_mode__c");
	}

	public void setSampling_mode__c(String value) {
		set("Sampling_mode__c", value);
	}
	public Double getSampling_period__c() {
		return (Double) get("Sampling_period__c");
	}

	public void setSampling_period__c(Double value) {
		set("Sampling_period__c", value);
	}
	public String getStatus__c() {
		return (String) get("Status__c");
	}

	public void setStatus__c(String value) {
		set("Status__c", value);
	}
	public String getThresholding_channel__c() {
		return (String) get("Thresholding_channel__c");
	}

	public void setThresholding_channel__c(String value) {
		set("Thresholding_channel__c", value);
	}
	public Double getThresholding_interval__c() {
		return (Double) get("Thresholding_interval__c");
	}

	public void setThresholding_interval__c(Double value) {
		set("Thresholding_interval__c", value);
	}
	public String getThresholding_operator__c() {
		return (String) get("Thresholding_operator__c");
	}

	public void setThresholding_operator__c(String value) {
		set("Thresholding_operator__c", value);
	}
	public Double getThresholding_value__c() {
		return (Double) get("Thresholding_value__c");
	}

	public void setThresholding_value__c(Double value) {
		set("Thresholding_value__c", value);
	}
	public java.util.Calendar getTimestamp__c() {
		return (java.util.Calendar) get("Timestamp__c");
	}

	public void setTimestamp__c(java.util.Calendar value) {
		set("Timestamp__c", value);
	}
}
