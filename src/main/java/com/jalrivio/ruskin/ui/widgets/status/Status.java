package com.jalrivio.ruskin.ui.widgets.status;

/**
 * Result shown on a status card: a symbol and a label.
 */
public enum Status {
	/**
	 * Each icon is one Unicode symbol. It shows only if the font has that glyph.
	 */
	VALID("\u2714", "Valid"), INVALID("\u2716", "Invalid"), WARNING("\u26A0", "Warning");

	private final String icon;
	private final String label;

	Status(String icon, String label) {
		this.icon = icon;
		this.label = label;
	}

	public String getIcon() {
		return icon;
	}

	public String getLabel() {
		return label;
	}
}
