/*
 * Holds the five values one status card shows: a status that picks the card's colours and icon
 * text, plus the title, value, description and notes strings, all fixed at construction without
 * null checks.
 */
package com.jalrivio.ruskin.ui.widgets.status;

/**
 * Represents the status item passed to a rendered <code>StatusCard</code>.
 */
public class StatusItem {
	
	public StatusItem(Status status, String title, String value, String description, String notes) {
		this.status = status;
		this.title = title;
		this.value = value;
		this.description = description;
		this.notes = notes;
	}

	public String getDescription() {
		return description;
	}

	public String getNotes() {
		return notes;
	}

	public Status getStatus() {
		return status;
	}
	
	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	private final Status status;
	private final String title;
	private final String value;
	private final String description;
	private final String notes;

}
