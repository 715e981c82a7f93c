/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

import com.sforce.soap.enterprise.QueryResult;

/**
 * A Channel__c record.
 */
public class Channel__c extends SObject {

	public String getActive_Calibration_ID__c() {
		return (String) get("Active_Calibration_ID__c");
	}

	public void setActive_Calibration_ID__c(String value) {
		set("Active_Calibration_ID__c", value);
	}
	public java.util.Calendar getActive_calibration_date__c() {
		return (java.util.Calendar) get("Active_calibration_date__c");
	}

	public void setActive_calibration_date__c(java.util.Calendar value) {
		set("Active_calibration_date__c", value);
	}
	public QueryResult getCalibrations__r() {
		return (QueryResult) get("Calibrations__r");
	}

	public void setCalibrations__r(QueryResult value) {
		set("Calibrations__r", value);
	}
	public String getCard_address__c() {
		return (String) get("Card_address__c");
	}

	public void setCard_address__c(String value) {
		set("Card_address__c", value);
	}
	public String getCard_part_number__c() {
		return (String) get("Card_part_number__c");
	}

	public void setCard_part_number__c(String value) {
		set("Card_part_number__c", value);
	}
	public String getCard_serial_number__c() {
		return (String) get("Card_serial_number__c");
	}

	public void setCard_serial_number__c(String value) {
		set("Card_serial_number__c", value);
	}
	public Double getChannel_index__c() {
		return (Double) get("Channel_index__c");
	}

	public void setChannel_index__c(Double value) {
		set("Channel_index__c", value);
	}
	public String getConductivity_type__c() {
		return (String) get("Conductivity_type__c");
	}

	public void setConductivity_type__c(String value) {
		set("Conductivity_type__c", value);
	}
	public String getFoilBatch__c() {
		return (String) get("FoilBatch__c");
	}

	public void setFoilBatch__c(String value) {
		set("FoilBatch__c", value);
	}
	public FoilBatch__c getFoilBatch__r() {
		return (FoilBatch__c) get("FoilBatch__r");
	}

	public void setFoilBatch__r(FoilBatch__c value) {
		set("FoilBatch__r", value);
	}
	public String getFull_name__c() {
		return (String) get("Full_name__c");
	}

	public void setFull_name__c(String value) {
		set("Full_name__c", value);
	}
	public Boolean getHidden__c() {
		return (Boolean) get("Hidden__c");
	}

	public void setHidden__c(Boolean value) {
		set("Hidden__c", value);
	}
	public String getInstrument__c() {
		return (String) get("Instrument__c");
	}

	public void setInstrument__c(String value) {
		set("Instrument__c", value);
	}
	public Instrument2__c getInstrument__r() {
		return (Instrument2__c) get("Instrument__r");
	}

	public void setInstrument__r(Instrument2__c value) {
		set("Instrument__r", value);
	}
	public String getLabel__c() {
		return (String) get("Label__c");
	}

	public void setLabel__c(String value) {
		set("Label__c", value);
	}
	public Double getLatency__c() {
		return (Double) get("Latency__c");
	}

	public void setLatency__c(Double value) {
		set("Latency__c", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public PCBA__c getPCBA__r() {
		return (PCBA__c) get("PCBA__r");
	}

	public void setPCBA__r(PCBA__c value) {
		set("PCBA__r", value);
	}
	public String getPressure_rating__c() {
		return (String) get("Pressure_rating__c");
	}

	public void setPressure_rating__c(String value) {
		set("Pressure_rating__c", value);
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
	public String getSensor__c() {
		return (String) get("Sensor__c");
	}

	public void setSensor__c(String value) {
		set("Sensor__c", value);
	}
	public Sensor__c getSensor__r() {
		return (Sensor__c) get("Sensor__r");
	}

	public void setSensor__r(Sensor__c value) {
		set("Sensor__r", value);
	}
	public String getThermistor_type__c() {
		return (String) get("Thermistor_type__c");
	}

	public void setThermistor_type__c(String value) {
		set("Thermistor_type__c", value);
	}
	public String getTime_constant__c() {
		return (String) get("Time_constant__c");
	}

	public void setTime_constant__c(String value) {
		set("Time_constant__c", value);
	}
}
