package com.jalrivio.ruskin.data.gen4;

public enum Encoding {

	ASCII("ascii"),
	BINARY("binary");

	/**
	 * Lower-case text form. It is what of matches against and what get returns.
	 */
	private String type;

	private Encoding(String type) {
		this.type = type;
	}

	/**
	 * Get the encoding for the given type.
	 * 
	 * @param type encoding type
	 * @return Encoding
	 * @throws IllegalArgumentException Not a valid encoding
	 */
	public static Encoding of(String type) {
		for (Encoding state : values()) {
			// Case-insensitive, so "ASCII" and "ascii" both give ASCII. A null type matches
			// nothing and throws below.
			if (state.type.equalsIgnoreCase(type)) {
				return state;
			}
		}
		throw new IllegalArgumentException(
				String.format("Failed to get Encoding. Type %s does not exist.", type));
	}

	public String get() {
		return type;
	}
}
