/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A Sensor__c record.
 */
public class Sensor__c extends SObject {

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
	public Double getD1__c() {
		return (Double) get("D1__c");
	}

	public void setD1__c(Double value) {
		set("D1__c", value);
	}
	public Double getD2__c() {
		return (Double) get("D2__c");
	}

	public void setD2__c(Double value) {
		set("D2__c", value);
	}
	public String getInstrument2__c() {
		return (String) get("Instrument2__c");
	}

	public void setInstrument2__c(String value) {
		set("Instrument2__c", value);
	}
	public Boolean getJunked__c() {
		return (Boolean) get("Junked__c");
	}

	public void setJunked__c(Boolean value) {
		set("Junked__c", value);
	}
	public java.util.Calendar getManufacturerCalibrationDate__c() {
		return (java.util.Calendar) get("ManufacturerCalibrationDate__c");
	}

	public void setManufacturerCalibrationDate__c(java.util.Calendar value) {
		set("ManufacturerCalibrationDate__c", value);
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
	public String getPart_number_c__c() {
		return (String) get("Part_number_c__c");
	}

	public void setPart_number_c__c(String value) {
		set("Part_number_c__c", value);
	}
	public Double getPressure_rating__c() {
		return (Double) get("Pressure_rating__c");
	}

	public void setPressure_rating__c(Double value) {
		set("Pressure_rating__c", value);
	}
	public Double getR1__c() {
		return (Double) get("R1__c");
	}

	public void setR1__c(Double value) {
		set("R1__c", value);
	}
	public Double getR2__c() {
		return (Double) get("R2__c");
	}

	public void setR2__c(Double value) {
		set("R2__c", value);
	}
	public Double getR3__c() {
		return (Double) get("R3__c");
	}

	public void setR3__c(Double value) {
		set("R3__c", value);
	}
	public Double getR4__c() {
		return (Double) get("R4__c");
	}

	public void setR4__c(Double value) {
		set("R4__c", value);
	}
	public Double getT1__c() {
		return (Double) get("T1__c");
	}

	public void setT1__c(Double value) {
		set("T1__c", value);
	}
	public Double getT2__c() {
		return (Double) get("T2__c");
	}

	public void setT2__c(Double value) {
		set("T2__c", value);
	}
	public Double getT3__c() {
		return (Double) get("T3__c");
	}

	public void setT3__c(Double value) {
		set("T3__c", value);
	}
	public Double getT4__c() {
		return (Double) get("T4__c");
	}

	public void setT4__c(Double value) {
		set("T4__c", value);
	}
	public Double getT5__c() {
		return (Double) get("T5__c");
	}

	public void setT5__c(Double value) {
		set("T5__c", value);
	}
	public Double getU0__c() {
		return (Double) get("U0__c");
	}

	public void setU0__c(Double value) {
		set("U0__c", value);
	}
	public Double getY1__c() {
		return (Double) get("Y1__c");
	}

	public void setY1__c(Double value) {
		set("Y1__c", value);
	}
	public Double getY2__c() {
		return (Double) get("Y2__c");
	}

	public void setY2__c(Double value) {
		set("Y2__c", value);
	}
	public Double getY3__c() {
		return (Double) get("Y3__c");
	}

	public void setY3__c(Double value) {
		set("Y3__c", value);
	}
}
