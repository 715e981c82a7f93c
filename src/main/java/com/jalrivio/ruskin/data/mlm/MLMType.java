package com.jalrivio.ruskin.data.mlm;

/**
 * Each type carries the serial baud rate the programmer sets before talking to it: 19200 for SSM
 * and 115200 for HEM.
 */
public enum MLMType {
	SSM(19200),
	HEM(115200);

	private final int baud;

	private MLMType(int b) {
		baud = b;
	}

	/**
	 * Converts a string into an Mlm object.
	 * Default value of MLM is SSM
	 * @param name name in string format of MLM type
	 * @return The Mlm Object of this Mlm type
	 */
	public static MLMType get(String name) {
		// The match ignores case, so "hem" and "HEM" both give HEM. Null or an unknown name falls
		// through to SSM.
		for (MLMType type : MLMType.values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}

		// Default to SSM
		return SSM;
	}

	public int getBaud() {
		return baud;
	}

	public boolean isHEM() {
		return this.equals(HEM);
	}

	public boolean isSSM() {
		return this.equals(SSM);
	}
}
