/*
 * Stand-in for the Salesforce enterprise API generated from the maker's org (com.sforce.soap.enterprise),
 * which can't be had: the record type as a plain bean with the fields Ruskin reads and writes.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * A ContentDocumentLink record.
 */
public class ContentDocumentLink extends SObject {

	public String getContentDocumentId() {
		return (String) get("ContentDocumentId");
	}

	public void setContentDocumentId(String value) {
		set("ContentDocumentId", value);
	}
	public String getLinkedEntityId() {
		return (String) get("LinkedEntityId");
	}

	public void setLinkedEntityId(String value) {
		set("LinkedEntityId", value);
	}
	public String getShareType() {
		return (String) get("ShareType");
	}

	public void setShareType(String value) {
		set("ShareType", value);
	}
	public String getVisibility() {
		return (String) get("Visibility");
	}

	public void setVisibility(String value) {
		set("Visibility", value);
	}
}
