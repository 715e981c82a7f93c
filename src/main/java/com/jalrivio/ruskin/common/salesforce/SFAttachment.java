package com.jalrivio.ruskin.common.salesforce;

import com.sforce.soap.enterprise.sobject.Attachment;

/**
 * A file kept with a Salesforce record: a classic attachment and, once the file has been moved to
 * Salesforce Files, the id of its content document.
 */
public class SFAttachment {

	/**
	 * The Attachment is held by reference: the setters write straight into it, so whoever passed
	 * it in sees every change.
	 */
	private final Attachment attachment;

	/**
	 * Stays null for a classic attachment and is set only once the file lives in Salesforce Files.
	 */
	private String documentId;

	/**
	 * An empty attachment, filled with the setters.
	 */
	public SFAttachment() {
		this(new Attachment());
	}

	public SFAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public SFAttachment(Attachment attachment, String documentId) {
		this.attachment = attachment;
		this.documentId = documentId;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public byte[] getBody() {
		return attachment.getBody();
	}

	public void setBody(byte[] body) {
		attachment.setBody(body);
	}

	public String getId() {
		return attachment.getId();
	}

	public String getName() {
		return attachment.getName();
	}

	public void setName(String name) {
		attachment.setName(name);
	}

	/**
	 * @return the content document id, or null while the file is only a classic attachment
	 */
	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}
}
