package com.jalrivio.ruskin.common.salesforce;

import com.sforce.soap.enterprise.sobject.Account;
import com.sforce.soap.enterprise.sobject.Contact;

/**
 * A technician (Salesforce contact) who may sign in to the program: names, signature for
 * certificates, the rights granted to the account, and the facility (account) the technician works
 * for.
 */
public class SFTechnician {

	private final String id;
	private final String userName;
	private final String firstName;
	private final String lastName;
	private final byte[] signature;

	private final boolean factoryAuthorized;
	private final boolean developerAuthorized;
	private final boolean debugAuthorized;
	private final boolean calibrationAuthorized;

	private final String facilityId;
	private final String facilityName;
	private final String facilityFooterText;
	private final byte[] facilityLogo;
	private final String facilityDocumentSize;
	private final boolean calibrationFacility;
	private final Double temperatureTolerance;

	/**
	 * Reads a contact record; rights that are not set on the record are not granted.
	 */
	public SFTechnician(Contact contact) {
		this.id = contact.getId();
		this.userName = contact.getRuskin_Username__c();
		// Names default to empty strings, so getFullName() and toString() never show "null" for a
		// missing name.
		this.firstName = nonNull(contact.getFirstName());
		this.lastName = nonNull(contact.getLastName());
		// An empty signature is treated like a missing one, so callers only need to test for null.
		this.signature = nonEmpty(contact.getSignature__c());
		this.factoryAuthorized = Boolean.TRUE.equals(contact.getRuskin_Factory__c());
		this.developerAuthorized = Boolean.TRUE.equals(contact.getRuskin_Developer__c());
		// Debug rights are read from the Ruskin_QA__c field.
		this.debugAuthorized = Boolean.TRUE.equals(contact.getRuskin_QA__c());
		this.calibrationAuthorized = Boolean.TRUE.equals(contact.getRuskin_Calibration__c());
		final Account facility = contact.getAccount();
		// Without an account, the facility strings are empty and the optional values are null or
		// false. This matches an account with none of them set.
		if (facility == null) {
			this.facilityId = "";
			this.facilityName = "";
			this.facilityFooterText = "";
			this.facilityLogo = null;
			this.facilityDocumentSize = null;
			this.calibrationFacility = false;
			this.temperatureTolerance = null;
		} else {
			this.facilityId = nonNull(facility.getId());
			this.facilityName = nonNull(facility.getName());
			this.facilityFooterText = nonNull(facility.getCertificate_Footer__c());
			this.facilityLogo = nonEmpty(facility.getCertificate_Logo__c());
			// Page size and tolerance stay null when unset, as their getters document. The strings
			// become empty instead.
			this.facilityDocumentSize = facility.getCertificate_Page_Size__c();
			this.calibrationFacility = Boolean.TRUE.equals(facility.getCalibration_Facility__c());
			this.temperatureTolerance = facility.getTemperature_Tolerance__c();
		}
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	private static byte[] nonEmpty(byte[] data) {
		return data == null || data.length == 0 ? null : data;
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFullName() {
		// trim() drops the separating space when one part is empty, e.g. "" and "Smith" give
		// "Smith".
		return (firstName + " " + lastName).trim();
	}

	/**
	 * @return the PDF of the technician's signature, or null when none is on record
	 */
	public byte[] getSignature() {
		return signature;
	}

	public boolean isFactoryAuthorized() {
		return factoryAuthorized;
	}

	public boolean isDeveloperAuthorized() {
		return developerAuthorized;
	}

	public boolean isDebugAuthorized() {
		return debugAuthorized;
	}

	public boolean isCalibrationAuthorized() {
		return calibrationAuthorized;
	}

	public String getFacilityId() {
		return facilityId;
	}

	public String getFacilityName() {
		return facilityName;
	}

	public String getFacilityFooterText() {
		return facilityFooterText;
	}

	public byte[] getFacilityLogo() {
		return facilityLogo;
	}

	/**
	 * @return the page size name of the facility's certificates, or null when not set
	 */
	public String getFacilityDocumentSize() {
		return facilityDocumentSize;
	}

	public boolean isCalibrationFacility() {
		return calibrationFacility;
	}

	/**
	 * @return the facility's temperature residual tolerance, or null when not set
	 */
	public Double getTemperatureTolerance() {
		return temperatureTolerance;
	}

	@Override
	public String toString() {
		// Falls back to the user name. String.valueOf gives "null" when the contact has no user
		// name either.
		return getFullName().isEmpty() ? String.valueOf(userName) : getFullName();
	}
}
