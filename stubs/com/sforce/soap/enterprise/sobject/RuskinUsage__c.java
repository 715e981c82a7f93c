/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A RuskinUsage__c record.
 */
public class RuskinUsage__c extends SObject {

	public String getArchitecture__c() {
		return (String) get("Architecture__c");
	}

	public void setArchitecture__c(String value) {
		set("Architecture__c", value);
	}
	public String getChannel_1__c() {
		return (String) get("Channel_1__c");
	}

	public void setChannel_1__c(String value) {
		set("Channel_1__c", value);
	}
	public String getChannel_2__c() {
		return (String) get("Channel_2__c");
	}

	public void setChannel_2__c(String value) {
		set("Channel_2__c", value);
	}
	public String getChannel_3__c() {
		return (String) get("Channel_3__c");
	}

	public void setChannel_3__c(String value) {
		set("Channel_3__c", value);
	}
	public String getChannel_4__c() {
		return (String) get("Channel_4__c");
	}

	public void setChannel_4__c(String value) {
		set("Channel_4__c", value);
	}
	public String getChannel_5__c() {
		return (String) get("Channel_5__c");
	}

	public void setChannel_5__c(String value) {
		set("Channel_5__c", value);
	}
	public String getCity__c() {
		return (String) get("City__c");
	}

	public void setCity__c(String value) {
		set("City__c", value);
	}
	public String getCountry__c() {
		return (String) get("Country__c");
	}

	public void setCountry__c(String value) {
		set("Country__c", value);
	}
	public String getFeatureCodes__c() {
		return (String) get("FeatureCodes__c");
	}

	public void setFeatureCodes__c(String value) {
		set("FeatureCodes__c", value);
	}
	public String getFile_Type__c() {
		return (String) get("File_Type__c");
	}

	public void setFile_Type__c(String value) {
		set("File_Type__c", value);
	}
	public Boolean getHas_Fast__c() {
		return (Boolean) get("Has_Fast__c");
	}

	public void setHas_Fast__c(Boolean value) {
		set("Has_Fast__c", value);
	}
	public Boolean getHas_Tides__c() {
		return (Boolean) get("Has_Tides__c");
	}

	public void setHas_Tides__c(Boolean value) {
		set("Has_Tides__c", value);
	}
	public Boolean getHas_Waves__c() {
		return (Boolean) get("Has_Waves__c");
	}

	public void setHas_Waves__c(Boolean value) {
		set("Has_Waves__c", value);
	}
	public Double getLatitude__c() {
		return (Double) get("Latitude__c");
	}

	public void setLatitude__c(Double value) {
		set("Latitude__c", value);
	}
	public Double getLongitude__c() {
		return (Double) get("Longitude__c");
	}

	public void setLongitude__c(Double value) {
		set("Longitude__c", value);
	}
	public String getMac_Address__c() {
		return (String) get("Mac_Address__c");
	}

	public void setMac_Address__c(String value) {
		set("Mac_Address__c", value);
	}
	public String getModel__c() {
		return (String) get("Model__c");
	}

	public void setModel__c(String value) {
		set("Model__c", value);
	}
	public String getName() {
		return (String) get("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}
	public String getOperating_System__c() {
		return (String) get("Operating_System__c");
	}

	public void setOperating_System__c(String value) {
		set("Operating_System__c", value);
	}
	public String getPrivate_IP__c() {
		return (String) get("Private_IP__c");
	}

	public void setPrivate_IP__c(String value) {
		set("Private_IP__c", value);
	}
	public Double getProcessors__c() {
		return (Double) get("Processors__c");
	}

	public void setProcessors__c(Double value) {
		set("Processors__c", value);
	}
	public String getPublic_IP__c() {
		return (String) get("Public_IP__c");
	}

	public void setPublic_IP__c(String value) {
		set("Public_IP__c", value);
	}
	public String getRecordTypeId() {
		return (String) get("RecordTypeId");
	}

	public void setRecordTypeId(String value) {
		set("RecordTypeId", value);
	}
	public String getSerial__c() {
		return (String) get("Serial__c");
	}

	public void setSerial__c(String value) {
		set("Serial__c", value);
	}
	public Double getSession_Duration__c() {
		return (Double) get("Session_Duration__c");
	}

	public void setSession_Duration__c(Double value) {
		set("Session_Duration__c", value);
	}
	public String getState__c() {
		return (String) get("State__c");
	}

	public void setState__c(String value) {
		set("State__c", value);
	}
	public java.util.Calendar getTimestamp__c() {
		return (java.util.Calendar) get("Timestamp__c");
	}

	public void setTimestamp__c(java.util.Calendar value) {
		set("Timestamp__c", value);
	}
	public Double getTotalMemory__c() {
		return (Double) get("TotalMemory__c");
	}

	public void setTotalMemory__c(Double value) {
		set("TotalMemory__c", value);
	}
	public String getVersion__c() {
		return (String) get("Version__c");
	}

	public void setVersion__c(String value) {
		set("Version__c", value);
	}
}
