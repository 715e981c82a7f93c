/*
 * Holds the identity details reported for one module (its type name, firmware version, commit
 * revision, hardware revision and address), all set once in the constructor and exposed through
 * getters.
 */
package com.jalrivio.ruskin.data.gen4;

public class ChannelDiscovery {
	private final String moduleTypeName;
	private final String fwVersion;
	/**
	 * The Integer fields are boxed, so any of them stays null when the constructor is given null.
	 */
	private final Integer svnCommitRevision;
	private final Integer hwRevision;
	private final Integer moduleAddress;

	public ChannelDiscovery(String moduleTypeName, String fwVersion, Integer svnCommitRevision, Integer hwRevision,
			Integer moduleAddress) {
		this.moduleTypeName = moduleTypeName;
		this.fwVersion = fwVersion;
		this.svnCommitRevision = svnCommitRevision;
		this.hwRevision = hwRevision;
		this.moduleAddress = moduleAddress;
	}

	public String getModuleTypeName() {
		return this.moduleTypeName;
	}

	public String getFwVersion() {
		return this.fwVersion;
	}

	public Integer getSvnCommitRevision() {
		return this.svnCommitRevision;
	}

	public Integer getHwRevision() {
		return this.hwRevision;
	}

	public Integer getModuleAddress() {
		return this.moduleAddress;
	}
}
