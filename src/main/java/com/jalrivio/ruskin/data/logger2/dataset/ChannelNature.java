/*
 * Classifies a channel as raw, system, measured or derived, matching the JSON strings without
 * regard to case.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

public enum ChannelNature {
	RAW("raw"), SYSTEM("system"), MEASURED("measured"), DERIVED("derived");

	/**
	 * A null or unknown string matches no constant, so it ends in the IllegalArgumentException
	 * below instead of a default.
	 */
	public static ChannelNature get(final String channelNatureString) {
		for (final ChannelNature type : ChannelNature.values()) {
			if (type.getString().equalsIgnoreCase(channelNatureString)) {
				return type;
			}
		}
	    throw new IllegalArgumentException("Invalid channel nature");
	}

	private String channelNature;

    private ChannelNature(final String channelNature) {
        this.channelNature = channelNature;
    }

    public String getString() {
        return channelNature;
    }

	public boolean isDerived() {
        return equals(DERIVED);
	}

	public boolean isMeasured() {
        return equals(MEASURED);
	}

	public boolean isRaw() {
        return equals(RAW);
	}

	public boolean isSystem() {
        return equals(SYSTEM);
	}
}
