/*
 * Classifies logger events by a marker code. SIMPLE, EXTENDED and REVG each carry a fixed code.
 * EMBEDDED has none, so getClassification never matches it and returns null for any unknown code.
 */
package com.jalrivio.ruskin.data.logger2;

public enum L2EventClassification {
	SIMPLE(Integer.valueOf(0xf7)), 
	EXTENDED(Integer.valueOf(0xf5)), 
	REVG(Integer.valueOf(0xf3)), 
	EMBEDDED;
	
	public static L2EventClassification getClassification(int value) {
		for(L2EventClassification classification : values()) {
			if (classification.getCode() == null) {
				continue;
			}
			// The int is boxed, so the comparison is by value, not by reference.
			if (classification.getCode().equals(value)) {
				return classification;
			}
		}
		return null;
	}

	private Integer code = null;

	private L2EventClassification() {
	}// Embedded

	private L2EventClassification(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return this.code;
	}
	
	public boolean isExtended() {
		return EXTENDED.equals(this);
	}
}
