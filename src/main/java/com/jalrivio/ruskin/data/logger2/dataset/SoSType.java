/*
 * Speed-of-sound calculation methods, each carrying a display name.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

public enum SoSType {
	UNESCO("UNESCO"),
	DELGROSO("Del Grosso"),
	WILSON("Wilson");
	
	private String name;
	
	/**
	 * Matches the display name exactly, so "Del Grosso" gives DELGROSO; null gives UNESCO, and an
	 * unmatched name gives null.
	 */
	public static SoSType getType(String name) {
		if(name == null) {
			return UNESCO;
		}else {
			for(SoSType type: values()) {
				if(name.equals(type.name)) {
					return type;
				}
			}
		}
		return null;
	}
	
	private SoSType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	

}
