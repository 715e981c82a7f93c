/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A ContentVersion record.
 */
public class ContentVersion extends SObject {

	public String getContentDocumentId() {
		return (String) get("ContentDocumentId");
	}

	public void setContentDocumentId(String value) {
		set("ContentDocumentId", value);
	}
	public java.util.Calendar getCreatedDate() {
		return (java.util.Calendar) get("CreatedDate");
	}

	public void setCreatedDate(java.util.Calendar value) {
		set("CreatedDate", value);
	}
	public String getFileExtension() {
		return (String) get("FileExtension");
	}

	public void setFileExtension(String value) {
		set("FileExtension", value);
	}
	public String getPathOnClient() {
		return (String) get("PathOnClient");
	}

	public void setPathOnClient(String value) {
		set("PathOnClient", value);
	}
	public String getTitle() {
		return (String) get("Title");
	}

	public void setTitle(String value) {
		set("Title", value);
	}
	public byte[] getVersionData() {
		return (byte[]) get("VersionData");
	}

	public void setVersionData(byte[] value) {
		set("VersionData", value);
	}
}
